/*
 * Keeps the row view from its latest bind and restyles its icon and label on each bind and
 * whenever a parent or dependency change alters isEnabled().
 */
package com.selrovio.barometer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;

/**
 * Dims the calibration icon and label whenever isEnabled() is false. The label is shown only while
 * Settings reports isSupported() as false.
 */
public class CalibratePreference extends Preference {

	/**
	 * Null until the first bind, so update calls made before then return without effect.
	 */
	View holderView = null;
	public CalibratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalibratePreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		this.holderView = view.itemView;
		this.updateIconState();
		this.updateLabelState();
	}
	
	public void updateLabelState() {
		if (this.holderView == null)
			return;
		// A layout without this view is left untouched, and so is one without the icon below.
		View labelView = holderView.findViewById(R.id.calib_pro_label);
		if (labelView != null) {
			boolean enabled = this.isEnabled();
			boolean editable = Settings.getInstance().isSupported();
			// INVISIBLE rather than GONE keeps the label's space in the row.
			labelView.setVisibility(editable ? View.INVISIBLE : View.VISIBLE);
			labelView.setEnabled(enabled);
			labelView.setAlpha(enabled ? 1 : 0.3f);	
		}
	}

	public void updateIconState() {
		if (this.holderView == null)
			return;
		View iconView = holderView.findViewById(R.id.calib_icon);
		if (iconView != null) {
			boolean enabled = this.isEnabled();
			iconView.setEnabled(enabled);
			iconView.setAlpha(enabled ? 1 : 0.3f);
		}
	}

	@Override
	public void onParentChanged(Preference p, boolean disableDependent) {
		// super updates the flag isEnabled() reads, so restyling must come after it.
		super.onParentChanged(p, disableDependent);
		this.updateIconState();
		this.updateLabelState();
	}

	@Override
	public void onDependencyChanged(Preference p, boolean disable) {
		// Same order as onParentChanged: super sets the dependency flag before isEnabled() is
		// read.
		super.onDependencyChanged(p, disable);
		this.updateIconState();
		this.updateLabelState();
	}
}
