/*
 * A MenuBuilder whose one-argument add numbers each new item by the menu's current size plus one,
 * so items added in turn get ids 1, 2, 3.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * The menu of a FabSpeedDial. Items get the ids 1..n in the order they are added.
 */
public class SpeedDialMenu extends MenuBuilder {

    public SpeedDialMenu(Context context) {
        super(context);
    }

    @Override
    public MenuItem add(CharSequence title) {
        return add(0, size() + 1, 0, title);
    }
}
