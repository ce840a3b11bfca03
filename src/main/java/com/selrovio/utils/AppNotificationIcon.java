/*
 * Draws an announcement icon, with an animated ray bitmap behind it while a promo should be
 * highlighted, and opens a promo app list dialog when tapped. Visibility follows PromoConfigCache:
 * the view registers as its listener while attached, and each data change reruns updateVisibility.
 * The dialog reports back through onRemindLater, which stores the current time in default shared
 * preferences, and updateVisibility reads that time to decide whether the rays are drawn.
 */
package com.selrovio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import com.selrovio.utils.TimeUtils.DayDate;

public class AppNotificationIcon extends View implements PromoConfigCache.CacheListener, AppListDialogFragment.RemindListener
{
    private ShowPromoClickListener clickListener;

    private BitmapDrawable announcementIcon;
    private BitmapDrawable raysIcon;
    /**
     * Stays null until the first onSizeChanged, so onDraw skips the icon until the view has a
     * size.
     */
    private Matrix iconMatrix = null;
    private Animation raysAnimation;
    private Transformation transformation = new Transformation();
    private boolean showPromo = false;

    public AppNotificationIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        announcementIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_action_announcement);
        raysIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_rays);

        // The layout editor gets the drawables only; the animation and click handling are set up
        // at runtime alone.
        if (isInEditMode())
            return;

        raysAnimation = AnimationUtils.loadAnimation(context, R.anim.rays_animation);
        startRayAnimation();

        clickListener = new ShowPromoClickListener();
        setOnClickListener(clickListener);
    }

    @Override
    public void onDataChanged() {
        updateVisibility();
    }

    public void updateVisibility() {
        boolean hasPromo = PromoConfigCache.getInstance().hasUnseenPromos();
        // GONE rather than INVISIBLE, so the view takes no layout space when every promo has been
        // seen.
        setVisibility(hasPromo ? View.VISIBLE : View.GONE);

        if (hasPromo) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
            // The stored value defaults to 0 when no reminder was ever saved. Rays show only when
            // DayDate.daysSince reports a positive count for that time, so a reminder set today
            // keeps them off until a later day.
            DayDate remindTime = new DayDate(prefs.getLong("promoicon_remind_later_time", 0));
            showPromo = DayDate.daysSince(remindTime) > 0;
            invalidate();
        }
    }

    @Override
    public void onRemindLater() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("promoicon_remind_later_time", Calendar.getInstance().getTimeInMillis());
        editor.commit();
        // Clears the flag without changing visibility, so the icon stays but the rays stop on the
        // next draw.
        showPromo = false;
    }

    private class ShowPromoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fm = null;

            // Only a FragmentActivity context has a support FragmentManager; with any other
            // context a tap does nothing.
            if (getContext() instanceof FragmentActivity)
                fm = ((FragmentActivity) getContext()).getSupportFragmentManager();

            if (fm != null) {
                AppListDialogFragment dialog = AppListDialogFragment.newInstance(false);
                dialog.setListener(AppNotificationIcon.this);
                dialog.show(fm, "promo_apps");
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility();
        // Refreshes first so the view matches the cache as it is now, then listens for later
        // changes; onDetachedFromWindow removes the listener again.
        PromoConfigCache.getInstance().addPromoListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        PromoConfigCache.getInstance().removePromoListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres the announcement bitmap: for a 96-pixel-wide view and a 48-pixel icon, imageX =
        // (96 - 48) / 2 = 24.
        float imageX = (float) (w - announcementIcon.getIntrinsicWidth())/2;
        float imageY = (float) (h - announcementIcon.getIntrinsicHeight())/2;
        iconMatrix = new Matrix();
        iconMatrix.reset();
        iconMatrix.postTranslate(imageX, imageY);
    }

    void startRayAnimation()
    {
        raysAnimation.initialize(
                raysIcon.getIntrinsicWidth(),
                raysIcon.getIntrinsicHeight(),
                getWidth(),
                getHeight());

        raysAnimation.reset();
        raysAnimation.startNow();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for room for the larger of the two bitmaps, e.g. a 48x48 icon and 96x96 rays give
        // 96x96, unless the suggested minimum is larger.
        int width = Math.max(announcementIcon.getIntrinsicWidth(), raysIcon.getIntrinsicWidth());
        width = Math.max(width, getSuggestedMinimumWidth());

        int height = Math.max(announcementIcon.getIntrinsicHeight(), raysIcon.getIntrinsicHeight());
        height = Math.max(height, getSuggestedMinimumHeight());

        // Older platforms take the computed size as is and ignore the parent's measure specs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            width = resolveSizeAndState(width, widthMeasureSpec, 0);
            height = resolveSizeAndState(height, heightMeasureSpec, 0);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode())     // in designer
        {
            raysIcon.draw(canvas);
            announcementIcon.draw(canvas);
            return;
        }

        if (showPromo) {
            // Samples the animation at the current time and draws the rays with its matrix.
            // Invalidating here asks for another frame, so the rays keep moving for as long as
            // showPromo is true.
            raysAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            canvas.drawBitmap(raysIcon.getBitmap(), transformation.getMatrix(), null);
            invalidate();
        }

        if (iconMatrix != null)
            canvas.drawBitmap(announcementIcon.getBitmap(), iconMatrix, null);
    }
}
