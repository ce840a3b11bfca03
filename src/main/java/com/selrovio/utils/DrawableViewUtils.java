/*
 * Static view helpers with no shared state besides the log tag. One walks a drawable's wrapper and
 * container layers to start any frame animations nested inside. One splits the combined current
 * height of a set of child views among them by weight. One measures a RecyclerView without
 * constraints and fixes its height to that size. The height split reads getHeight, so those views
 * must already have been laid out.
 */
package com.selrovio.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class DrawableViewUtils {
    private static String LOG_TAG = "UIUtils";

    public static void startAnimations(Drawable d) {
        if (d == null) {
            return;
        }

        // For state and level lists only the currently shown drawable is visited, so animations
        // belonging to other states are not started.
        if (d instanceof StateListDrawable || d instanceof LevelListDrawable) {
            startAnimations(d.getCurrent());
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                startAnimations(ld.getDrawable(i));
            }
        } else if (d instanceof InsetDrawable) {
            // The inner drawable of an InsetDrawable is only reached on KitKat and later; on older
            // versions it is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startAnimations(((InsetDrawable) d).getDrawable());
            }
        } else if (d instanceof ScaleDrawable) {
            startAnimations(((ScaleDrawable) d).getDrawable());
        } else if (d instanceof RotateDrawable) {
            startAnimations(((RotateDrawable) d).getDrawable());
        } else if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }

    public static void distributeHeightByWeight(ViewGroup container, int[] resIds, float[] weights) {
        int count = resIds.length;
        // Extra weights are ignored, but fewer weights than ids logs a warning and changes
        // nothing.
        if (count > weights.length) {
            Log.w(LOG_TAG, "distributeHeightwithWeight: weigths MUST be at least many as resIds");
            return;
        }

        // Ids not found in the container add neither height nor weight, and both passes skip them.
        int heightToDistribute = 0;
        double totalProportion = 0;
        for (int i = 0; i < count; i++) {
            View view = container.findViewById(resIds[i]);
            if (view == null) {
                continue;
            }

            heightToDistribute += view.getHeight();
            totalProportion += weights[i];
        }

        // The remaining height and weight shrink after each view, so rounding leftovers fall to
        // later views. For 100 px and weights 1,1,1 the heights are (int)(100/3)=33, then
        // (int)(67/2)=33, then 34/1=34, totalling 100. If the weights sum to zero, the loop never
        // runs, which avoids dividing by zero.
        for (int i = 0; i < count && totalProportion > 0; i++) {
            View view = container.findViewById(resIds[i]);
            if (view == null) {
                continue;
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = (int) ((double) heightToDistribute * (double) weights[i] / totalProportion);
            heightToDistribute -= lp.height;
            totalProportion -= weights[i];
            view.setLayoutParams(lp);
        }
    }

    public static void fitHeightToContent(RecyclerView recyclerView) {
        // Both specs are 0, which is MeasureSpec.UNSPECIFIED, so the list measures to its full
        // content height.
        recyclerView.measure(0, 0);
        int height = recyclerView.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = height;
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.requestLayout();
    }
}
