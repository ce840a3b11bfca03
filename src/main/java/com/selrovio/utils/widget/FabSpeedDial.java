/*
 * Builds its views in code: a hidden column of rows, then the main button below it, which shows or
 * hides the column on each click. setMenu only stores the menu; updateMenu then rebuilds the rows.
 * Colour lists are matched to buttons by index and can be set before or after the rebuild.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A main floating action button that opens a column of mini buttons above it, one per item of a
 * SpeedDialMenu (its icon, and its title as a label when it has one). A click on a mini button
 * closes the column and reports the item.
 */
public class FabSpeedDial extends LinearLayout {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionButton miniFab, TextView label, int itemId);
    }

    /**
     * Holds the rows; its visibility is the open or closed state.
     */
    private final LinearLayout menuLayout;
    private final FloatingActionButton mainFab;
    /**
     * Kept in the same order as the menu's items, so applyColors can pair buttons with colours by
     * index.
     */
    private final List<FloatingActionButton> miniFabs = new ArrayList<>();
    private SpeedDialMenu menu;
    private List<ColorStateList> miniFabColors;
    private OnMenuItemClickListener listener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(VERTICAL);
        menuLayout.setGravity(Gravity.END);
        menuLayout.setVisibility(GONE);
        addView(menuLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mainFab = new FloatingActionButton(context);
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(menuLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        // Added after the column so the main button sits below it.
        addView(mainFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public FloatingActionButton getMainFab() {
        return mainFab;
    }

    public void setMenu(SpeedDialMenu menu) {
        this.menu = menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the mini buttons from the menu's items, in their order.
     */
    public void updateMenu() {
        // Cleared before the null check, so a null menu leaves the column empty.
        menuLayout.removeAllViews();
        miniFabs.clear();
        if (menu == null)
            return;

        // 8 dp in pixels: at density 2 this is 16.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);

            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            final TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            // A null or empty title hides the label, but the row still holds it.
            label.setVisibility(item.getTitle() == null || item.getTitle().length() == 0 ? GONE : VISIBLE);
            row.addView(label);

            final FloatingActionButton miniFab = new FloatingActionButton(getContext());
            miniFab.setSize(FloatingActionButton.SIZE_MINI);
            miniFab.setImageDrawable(item.getIcon());
            miniFab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed before the listener runs, so the listener can reopen it.
                    closeMenu();
                    if (listener != null)
                        listener.onMenuItemClick(miniFab, label, item.getItemId());
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // There is no top margin, so only the bottom margin spaces the buttons apart.
            params.setMargins(margin, 0, margin, margin);
            row.addView(miniFab, params);

            menuLayout.addView(row);
            miniFabs.add(miniFab);
        }
        // The buttons are new, so the colours must be applied again.
        applyColors();
    }

    /**
     * One colour list per mini button, in the menu's order.
     */
    public void setMiniFabBackgroundColorList(List<ColorStateList> colors) {
        miniFabColors = colors;
        applyColors();
    }

    public void closeMenu() {
        menuLayout.setVisibility(GONE);
    }

    private void applyColors() {
        if (miniFabColors == null)
            return;
        // Extra entries on either side are ignored: with three buttons and two colours, the third
        // button keeps its default tint.
        for (int i = 0; i < miniFabs.size() && i < miniFabColors.size(); ++i)
            miniFabs.get(i).setBackgroundTintList(miniFabColors.get(i));
    }
}
