/*
 * Builds the about screen, shown either as a dialog through onCreateDialog or embedded through
 * onCreateView, and both paths fill the same layout in setupViews. That fills in the version text
 * and turns three menu resources into NavigationMenu sections, each drawn by a
 * NavigationMenuPresenter into a RecyclerView. Taps on the items come back through the
 * MenuBuilder.Callback, where the host activity's AboutListener takes some entries and
 * BarometerApp takes the rest. While resumed, the fragment listens for user-level changes so that
 * the pro label and the buy-pro entry follow the paid state.
 */
package com.selrovio.barometer.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.DrawableViewUtils;
import com.google.android.material.internal.NavigationMenu;
import com.google.android.material.internal.NavigationMenuPresenter;

/**
* About page with the app version and the menus for feedback, notices and other apps.
* It can be shown embedded or as a dialog.
*/
public class AboutFragment extends DialogFragment
        implements MenuBuilder.Callback, Settings.UserLevelListener {

    /**
     * Set in onAttach only when the activity implements AboutListener, so it stays null otherwise
     * and every forwarding case checks it first.
     */
    private AboutListener listener = null;
    private long lastTime = 0;
    private int counter = 0;
    /**
     * Assigned in setupViews; updateProState reads feedbackHolder, so the views must be set up
     * before that runs.
     */
    private MenuHolder feedbackHolder = null;
    private MenuHolder noticeHolder = null;
    private MenuHolder appsHolder = null;
    private ScrollView scrollView = null;
    private ColorStateList tintList;


    /**
     * Implemented by the host activity to handle the menu entries it owns.
     */
    public interface AboutListener {
        void onCreditsClicked();
        void onFeedbackClicked();
        void onAppInviteClicked();
        void onPrivacyClicked();
    }

    public AboutFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_about, null);
        setupViews(root);
        Dialog dlg = builder.setView(root).create();
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, null);
        setupViews(root);
        return root;
    }

    /**
     * Shared by both display modes: the dialog and embedded paths each inflate fragment_about and
     * pass the root here, so every view lookup below is relative to that root.
     */
    private void setupViews(View root) {
        Activity activity = getActivity();

        String appVersion = ARLabsApp.getVersionName();
        ((TextView)root.findViewById(R.id.about_ver_txt)).setText(String.format(getResources().getString(R.string.about_version), appVersion));



        tintList = buildTintList();

        // Feedback and notice icons take the theme-derived tint from buildTintList.
        feedbackHolder = createMenuSection((ViewGroup) root.findViewById(R.id.feedback_frame), R.menu.about_feedback, tintList);
        noticeHolder = createMenuSection((ViewGroup) root.findViewById(R.id.notice_frame), R.menu.about_notice, tintList);
        // The other-apps section passes a null tint list, unlike the two sections above.
        appsHolder = createMenuSection((ViewGroup) root.findViewById(R.id.otherApps_frame), R.menu.about_apps, null);
        boolean isPro = Settings.getInstance().getUserLevel().isPaid();
        root.findViewById(R.id.about_pro_label).setVisibility(isPro ? View.VISIBLE : View.INVISIBLE);
        // Paid users do not see the buy-pro row; this has to happen before the height fitting
        // below so the feedback list is sized without it.
        feedbackHolder.menu.findItem(R.id.about_buypro).setVisible(!isPro);
        DrawableViewUtils.fitHeightToContent(feedbackHolder.menuView);
        DrawableViewUtils.fitHeightToContent(noticeHolder.menuView);
        DrawableViewUtils.fitHeightToContent(appsHolder.menuView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause; the immediate updateProState picks up any
        // level change made while the fragment was not listening.
        Settings.getInstance().addUserLevelListener(this);
        updateProState();
    };

    @Override
    public void onPause() {
        Settings.getInstance().removeUserLevelListener(this);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AboutListener)
            listener = (AboutListener)activity;
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener instanceof Activity)
            listener = null;
    };

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Each handled id returns true; unknown ids return false so the menu framework can handle
        // them.
        switch(item.getItemId()) {
            case R.id.about_rateapp:
                BarometerApp.openStoreListing(getActivity());
                return true;
            case R.id.about_feedback:
                if (listener != null)
                    listener.onFeedbackClicked();
                return true;
            case R.id.about_privacy:
                if (listener != null)
                    listener.onPrivacyClicked();
                return true;
            case R.id.about_buypro:
                // The remove-then-add sequence leaves this fragment registered as a user-level
                // listener before the flow is handed to BarometerApp.onActivityStart.
                Settings.getInstance().removeUserLevelListener(this);
                Settings.getInstance().addUserLevelListener(this);
                BarometerApp.getInstance().onActivityStart(getActivity());
                return true;
            case R.id.about_credits:
                if (listener != null)
                    listener.onCreditsClicked();
                return true;
            case R.id.about_appinvite:
                if (listener != null)
                    listener.onAppInviteClicked();
                return true;
            case R.id.about_altimeter:
                // The altimeter entry names the Google Play store explicitly, while the
                // magic-bubbles entry uses openMarketPage without a store argument.
                BarometerApp.openMarketPageInStore(getActivity(),
                        getResources().getString(R.string.altimeter_package),
                        ARLabsApp.Store.GooglePlay);
                return true;
            case R.id.about_magicbubble:
                BarometerApp.openMarketPage(getActivity(),
                        getResources().getString(R.string.magicbubbles_package));
                return true;
            case R.id.about_beta:
                BarometerApp.openBetaPage(getActivity());
                return true;
            default:
                return false;
        }
    }

    /**
     * Needs a non-null view and feedbackHolder; it is only reached from onResume and from
     * onUserLevelChanged while resumed. Example: a free user upgrades, isPro becomes true and the
     * item is still visible, so !isPro (false) differs from true, the row is hidden and the list
     * height is fitted again.
     */
    private void updateProState() {
        boolean isPro = Settings.getInstance().getUserLevel().isPaid();
        View root = getView();
        root.findViewById(R.id.about_pro_label).setVisibility(isPro ? View.VISIBLE : View.INVISIBLE);
        MenuItem item = feedbackHolder.menu.findItem(R.id.about_buypro);
        if (!isPro != item.isVisible()) {
            item.setVisible(!isPro);
            DrawableViewUtils.fitHeightToContent(feedbackHolder.menuView);
        }
    }

    @Override
    public void onUserLevelChanged(Settings.UserLevel newLevel) {
        // Level changes that arrive outside the resumed state are ignored here and picked up by
        // the next onResume.
        if (isResumed())
            updateProState();
    }

    /**
     * Builds one menu section: the presenter is configured and attached before inflating, the
     * items are inflated with updates suspended, then the presenter's RecyclerView is added to
     * rootView at full width and content height.
     */
    private MenuHolder createMenuSection(ViewGroup rootView, int menuResources, ColorStateList tintList) {
        NavigationMenu menu = new NavigationMenu(getActivity());
        NavigationMenuPresenter menuPresenter = new NavigationMenuPresenter();
        menuPresenter.setId(0);
        menuPresenter.initForMenu(getActivity(), menu);
        menuPresenter.setItemIconTintList(tintList);
        menuPresenter.setItemHorizontalPadding(getResources().getDimensionPixelSize(R.dimen.about_item_horizontal_padding));
        menuPresenter.setItemIconPadding(getResources().getDimensionPixelSize(R.dimen.about_item_icon_padding));
        // Material 1.2 rows draw no text until their line count is set (NavigationView sets 1).
        menuPresenter.setItemMaxLines(1);
        menu.addMenuPresenter(menuPresenter);

        // Suspending updates stops the presenter from rebuilding for every inflated item; the
        // single updateMenuView call afterwards builds the rows once.
        menuPresenter.setUpdateSuspended(true);
        new SupportMenuInflater(getContext()).inflate(menuResources, menu);
        menuPresenter.setUpdateSuspended(false);
        menuPresenter.updateMenuView(false);

        // Routes item clicks from this menu to onMenuItemSelected.
        menu.setCallback(this);

        RecyclerView menuView= (RecyclerView) menuPresenter.getMenuView(rootView);
        // Scrolling of the list itself is switched off; the section's height is set to its content
        // in setupViews instead.
        menuView.setNestedScrollingEnabled(false);
        menuView.setVerticalScrollBarEnabled(false);
        menuView.setScrollContainer(true);
        rootView.addView(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return new MenuHolder(menu, menuView);

    }

    /**
     * Pairs a section's menu, used to find and toggle items, with the RecyclerView whose height
     * must be refitted after such changes.
     */
    private static class MenuHolder {
        public NavigationMenu menu;
        public RecyclerView menuView;

        MenuHolder(NavigationMenu menu, RecyclerView menuView) {
            this.menu = menu;
            this.menuView = menuView;
        }
    }

    /**
     * Both branches build the same three state specs: disabled, checked, then the empty spec as a
     * catch-all. ColorStateList takes the first spec that matches, so the empty one must come
     * last. The theme branch is used on Lollipop and later when both colorAccent and colorPrimary
     * resolve. Its disabled color is the accent list's disabled color, checked is colorPrimary and
     * everything else is the accent default.
     */
    private ColorStateList buildTintList() {
        TypedValue value = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            ColorStateList csl = AppCompatResources.getColorStateList(getContext(), value.resourceId);
            if (getContext().getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                int colorPrimary = value.data;
                int defaultColor = csl.getDefaultColor();
                return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                                          new int[]{csl.getColorForState(new int[]{-android.R.attr.state_enabled}, defaultColor),
                                                    colorPrimary,
                                                    defaultColor});
            }
        }
        // Fallback path, also taken when colorAccent resolves but colorPrimary does not:
        // color_primary_light for disabled, color_accent for checked and default.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.color_accent);
        int secondaryTextDefaultColor = ContextCompat.getColor(getContext(), R.color.color_primary);
        int secondaryTextDisabledColor = ContextCompat.getColor(getContext(), R.color.color_primary_light);
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                                  new int[]{secondaryTextDisabledColor, defaultColor, defaultColor});

    }
}
