/*
 * Dialog for setting the pressure calibration offset. A wheel shows the sensor's raw pressure plus
 * the offset, and turning it stores the difference from the raw reading as the new offset.
 * onCreate takes a snapshot of the raw pressure and the stored offset. A Handler then re-reads the
 * sensor every two seconds and refreshes the raw, altitude and sea-level texts while the offset
 * stays fixed. Reset and OK are wired after the dialog shows so that they can keep it open. OK
 * writes the offset, or its removal, into Settings and Status, shifts the stored stats by the
 * change and notifies the listener, and the refresh loop stops when the dialog is dismissed.
 */
package com.selrovio.barometer.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerUnits;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.PressureSensorReader;
import com.selrovio.barometer.PressureStats;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.utils.MessageDialogFragment;
import com.selrovio.utils.widget.FloatNumberPicker;

public class CalibrationFragment extends DialogFragment
{
    /**
     * Callback for the hosting activity, run at the end of applyCalibration after the new offset
     * has been written.
     */
    public interface OnCalibrationAppliedListener
    {
        void onApplied();
    }

    /**
     * Set in onAttach only when the activity implements the interface; otherwise it stays null and
     * applyCalibration skips the callback.
     */
    OnCalibrationAppliedListener mListener = null;

    // Update interval in ms
    private static final int DEFAULT_UPDATE_INTERVAL = 2000;

    private static final String KEY_MANUAL = "manual";

    private static final String KEY_OFFSET = "offset";

    private static final String KEY_CLEARED = "cleared";

    /**
     * Latest raw sensor pressure, in the same unit as the offset (hPa, as logged in
     * applyCalibration); the wheel shows this value plus mOffset.
     */
    private float mRawPressure;
    private View mDialogView;
    private AlertDialog mDialog;
    private Handler mHandler;
    private long mLastUpdateTime = 0;
    private boolean mManual;
    private FloatNumberPicker mPressureWheel;
    private FloatNumberPicker.OnValueChangeListener mValueChangedListener;
    private TextView mSensorPressureView;
    private TextView mAltitudeView;
    private TextView mMslPressureView;
    private int mTickCount = 3;
    // Current value of calibration offset
    private float mOffset;
    // If user requested to clear the calibration value
    private boolean mCleared;
    // Temporary computed sea level pressure
    private float mSeaLevelPressure;

    public CalibrationFragment()
    {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static CalibrationFragment newInstance()
    {
        CalibrationFragment fragment = new CalibrationFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Snapshot of the raw reading; refreshSensorReadings replaces it on every tick.
        mRawPressure = Status.get().mRawMeasuredPressure;
        mHandler = new Handler();
        // Self-rescheduling runnable: each run refreshes the readings and posts itself again, so
        // it repeats every DEFAULT_UPDATE_INTERVAL until onDismiss removes all callbacks.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshSensorReadings();
                mHandler.postDelayed(this, DEFAULT_UPDATE_INTERVAL);
            }
        }, DEFAULT_UPDATE_INTERVAL);

        // Copy the calibration offset
        mOffset = Settings.getInstance().getCalibrationOffset();

        // After recreation the saved offset and Reset flag take precedence over Settings, so an
        // unconfirmed edit or Reset survives a configuration change.
        if (savedInstanceState != null)
        {
            mManual = savedInstanceState.getBoolean(KEY_MANUAL);
            mCleared = savedInstanceState.getBoolean(KEY_CLEARED);
            mOffset = savedInstanceState.getFloat(KEY_OFFSET);
        }
        else
        {
            mManual = false;
            // With no stored calibration the dialog starts cleared, so pressing OK without
            // touching the wheel changes nothing in Settings, Status or the stats.
            mCleared = !Settings.getInstance().hasCalibration();
        }

        // Initial sea-level estimate from the corrected pressure; updateMslPressure recomputes it
        // whenever the wheel or the readings change.
        mSeaLevelPressure = PressureSensorReader.seaLevelPressure(mRawPressure + mOffset,
                Status.get().mCurrentAltitude);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnCalibrationAppliedListener)
            mListener = (OnCalibrationAppliedListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        inflateDialogView();
        setupPickers();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

        builder.setView(mDialogView);
        // Not cancelable: back presses and outside touches don't close it, so only its buttons end
        // it.
        builder.setCancelable(false);
        // The null listeners are replaced in onShow by handlers set directly on the button views,
        // which overrides AlertDialog's default handling that would dismiss on click. Cancel keeps
        // the default and closes without applying anything.
        builder.setPositiveButton(R.string.dialog_ok, null)
                .setNeutralButton(R.string.dialog_calib_reset, null)
                .setNegativeButton(R.string.dialog_cancel, null);

        // Create the AlertDialog object and return it
        mDialog = builder.create();
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The button views only exist once the dialog is shown, which is why they are
                // wired here.
                AlertDialog dialog = (AlertDialog) dialogInterface;

                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reset only marks the request and zeroes the local offset. Settings is
                        // not touched until OK. A typed value is committed first, so that the
                        // wheel shows the sensor's value again.
                        mPressureWheel.clearFocus();
                        mCleared = true;
                        mOffset = 0;
                        updatePickerValue();
                    }
                });

                // OK closes the dialog only when confirm allows it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onOkClicked();
                    }
                });
            }
        });

        return mDialog;
    }

    private void onOkClicked()
    {
        // As with Reset, a value still being typed is committed before confirm reads mOffset.
        mPressureWheel.clearFocus();
        confirm();
    }

    private void confirm()
    {
        // Removing the calibration is always allowed, and setting one needs isSupported().
        // Otherwise the dialog stays open and BarometerApp.onActivityStart is called with the
        // activity instead.
        if (mCleared || Settings.getInstance().isSupported())
        {
            applyCalibration();
            dismiss();
        }
        else
        {
            BarometerApp.getInstance().onActivityStart(getActivity());
        }
    }

    /**
     * Apply the calibration offset
     */
    private void applyCalibration()
    {
        Settings settings = Settings.getInstance();
        Status status = Status.get();
        // Change from the stored offset, applied to the saved stats so that past readings match
        // the new calibration. Example: stored 2.5 and new 1.0 give -1.5; clearing a stored 2.5
        // gives -2.5.
        float diffOffset;

        // Three outcomes: clear an existing calibration, set a new offset, or (cleared with
        // nothing stored) leave Settings, Status and stats untouched while the listener is still
        // notified.
        if (mCleared && settings.hasCalibration())
        {
            // Store the old offset value
            diffOffset = -settings.getCalibrationOffset();
            // Clear calibration
            status.mCorrectedPressure = status.mRawMeasuredPressure;
            // Sea-level pressure is derived only when the altitude is not Invalid; otherwise it
            // becomes NaN.
            status.mSeaLevelPressure = (status.mAltitudeGoodness != Status.Goodness.Invalid) ?
                    PressureSensorReader.seaLevelPressure(status.mCorrectedPressure,
                            status.mCurrentAltitude) : Float.NaN;
            settings.resetCalibration();
            // Update user properties
            Settings.getInstance().updateUserProperties();
            // Correct the stats
            PressureStats.getInstance().applyOffset(diffOffset);
            // Force save
            PressureStats.getInstance().requestSave();

            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            {
                Log.d("CalibFragment", "applyCalibration: CLEARED");
            }
        }
        else if (!mCleared)
        {
            // Store the old offset value
            diffOffset = mOffset - settings.getCalibrationOffset();

            // Status is rebuilt from the current raw reading so that the corrected values reflect
            // the new offset immediately.
            status.mCorrectedPressure = status.mRawMeasuredPressure + mOffset;
            status.mSeaLevelPressure = (status.mAltitudeGoodness != Status.Goodness.Invalid) ?
                    PressureSensorReader.seaLevelPressure(status.mCorrectedPressure,
                            status.mCurrentAltitude) : Float.NaN;
            settings.setCalibrationOffset(mOffset);
            // Update user properties
            Settings.getInstance().updateUserProperties();
            // Correct the stats
            PressureStats.getInstance().applyOffset(diffOffset);
            // Force save
            PressureStats.getInstance().requestSave();

            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            {
                Log.d("CalibFragment", String.format("applyCalibration: %.1f hPa Offset", mOffset));
            }
        }

        ((MainActivity) getActivity()).getBarometerService();

        if (mListener != null)
        {
            mListener.onApplied();
        }
    }

    private void showHelp()
    {
        MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIcons(
                R.string.dialog_calib_description, R.drawable.ic_help_24dp, R.string.dialog_calib_title);
        dialog.show(getFragmentManager(), "info_dialog");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys mirror the restore in onCreate. The saved offset is the unconfirmed local
        // value, not the one in Settings.
        outState.putBoolean(KEY_MANUAL, mManual);
        outState.putBoolean(KEY_CLEARED, mCleared);
        outState.putFloat(KEY_OFFSET, mOffset);
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Removing all callbacks stops the two-second refresh loop, which would otherwise keep
        // posting itself after the dialog is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void refreshSensorReadings()
    {
        // Re-reads the raw pressure while updatePickerValue keeps the offset fixed, so the wheel
        // follows the sensor. Example: raw 1000.0 with offset 3.0 shows 1003.0; if raw rises to
        // 1001.0, the wheel moves to 1004.0.
        mRawPressure = Status.get().mRawMeasuredPressure;

        updateSensorPressure();
        updateAltitude();
        updatePickerValue();
    }

    private View inflateDialogView()
    {
        // Get the layout inflater
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_calibration, null);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) mDialogView.findViewById(R.id.calib_toolbar);
        toolbar.inflateMenu(R.menu.help);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                showHelp();

                // Returning false leaves the menu click unconsumed after the help dialog is shown.
                return false;
            }
        });

        return mDialogView;
    }

    /**
     * Set up widget.
     */
    private void setupPickers()
    {

        // Without support the label is shown, and confirm refuses to apply a new offset.
        boolean isLocked = !Settings.getInstance().isSupported();

        mDialogView.findViewById(R.id.calib_pro_label).setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);

        mPressureWheel = (FloatNumberPicker) mDialogView.findViewById(R.id.calib_manual_pressure_wheel);

        float modifiedPressure = mRawPressure;
        // Get unit scale
        int unit = Settings.getInstance().getPressureUnit();
        float unitScale = BarometerUnits.getPressureScale();
        mPressureWheel.setMeasureUnit(BarometerUnits.getPressureUnit());

        // The coarse step is ten times the unit scale and the fine edit step is one unit scale,
        // both taken from BarometerUnits.
        mPressureWheel.setNumStep(10.0f * unitScale);
        mPressureWheel.setEditStep(unitScale);
        // The wheel range is the raw pressure ±30 at setup time, converted to the display unit,
        // and later ticks that change mRawPressure don't move it. Example: raw 1013.0 gives 983.0
        // to 1043.0 before conversion.
        mPressureWheel.setMinValue(BarometerUnits.toPressureUnit(modifiedPressure - 30));
        mPressureWheel.setMaxValue(BarometerUnits.toPressureUnit(modifiedPressure + 30));

        // Units 0, 1 and 2 get three ticks, and any other unit gets two.
        mPressureWheel.setTicksCount(unit == 0 || unit == 1 || unit == 2 ? 3 : 2);

        mValueChangedListener = new FloatNumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(FloatNumberPicker picker, float oldVal, float newVal)
            {
                // Any wheel change cancels a pending Reset.
                mCleared = false;
                // The offset is the wheel value, converted back from the display unit, minus the
                // raw reading. Example: raw 1000.0 and a wheel value equal to 1002.5 give an
                // offset of 2.5.
                mOffset = BarometerUnits.fromPressureUnit(newVal) - mRawPressure;
                updateMslPressure();
            }

            @Override
            public void onValueEdit(FloatNumberPicker picker, float value)
            {
                // Starting to type also cancels Reset; the offset itself changes only when
                // onValueChange fires.
                mCleared = false;
            }
        };
        mPressureWheel.setOnValueChangedListener(mValueChangedListener);

        mSensorPressureView = (TextView) mDialogView.findViewById(R.id.calib_manual_sensor_pressure);
        mAltitudeView = (TextView) mDialogView.findViewById(R.id.calib_manual_ref_altitude);
        mMslPressureView = (TextView) mDialogView.findViewById(R.id.calib_manual_msl_pressure);


        mDialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                // Removed at once so that the sizing runs only on the first layout.
                mDialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Fixed sample strings set each text view's width, so changing readings don't
                // resize the row; the trailing space leaves extra room for the pressure texts.
                String pressure = BarometerUnits.UnitFormatter.formatConvertedPressure(1215.9F) + " ";
                fitTextWidth(mSensorPressureView, pressure);
                fitTextWidth(mMslPressureView, pressure);
                String altitude = BarometerUnits.UnitFormatter.formatAltitude(3000);
                fitTextWidth(mAltitudeView, altitude);
            }
        });

        updateSensorPressure();
        updateAltitude();
        updatePickerValue();
    }


    private void updateSensorPressure()
    {
        String strPressure = BarometerUnits.UnitFormatter.formatConvertedPressure(mRawPressure);
        mSensorPressureView.setText(strPressure);
    }

    /**
     * Update the value of the manual pressure slider.
     */
    private void updatePickerValue()
    {
        // The wheel shows the corrected pressure (raw plus offset) in the display unit; after
        // Reset the offset is 0, so it shows the raw reading.
        float modifiedPressure = mRawPressure + mOffset;
        mPressureWheel.setValue(BarometerUnits.toPressureUnit(modifiedPressure));

        updateMslPressure();
    }

    private void updateAltitude()
    {
        Status status = Status.get();
        String strAltitude;

        // A minus-sign placeholder replaces the altitude when it is Invalid or NaN.
        if (status.mAltitudeGoodness != Status.Goodness.Invalid
                && !Float.isNaN(status.mCurrentAltitude))
        {
            strAltitude = BarometerUnits.UnitFormatter.formatAltitude(status.mCurrentAltitude);
            mAltitudeView.setText(strAltitude);
        }
        else
        {
            mAltitudeView.setText(BarometerUnits.getMinusSign());
        }
    }

    private void updateMslPressure()
    {
        String strPressure;
        Status status = Status.get();
        if (status.mAltitudeGoodness != Status.Goodness.Invalid
                && !Float.isNaN(status.mCurrentAltitude))
        {
            // Recomputed from the corrected pressure on every call, so it follows both wheel moves
            // and sensor ticks; it keeps its last value while the altitude is unusable.
            mSeaLevelPressure = PressureSensorReader.seaLevelPressure(mRawPressure + mOffset,
                    Status.get().mCurrentAltitude);
            strPressure = BarometerUnits.UnitFormatter.formatConvertedPressure(mSeaLevelPressure);
            mMslPressureView.setText(strPressure);
        }
        else
        {
            mMslPressureView.setText(BarometerUnits.getMinusSign());
        }
    }

    // Sizes the view so that the given text fits in it
    private void fitTextWidth(TextView view, String text)
    {
        // Measured text width plus two pixels, rounded up. Example: 57.3 becomes 59.3, then 60.
        float width = view.getPaint().measureText(text) + 2.0f;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) Math.ceil(width);
        view.setLayoutParams(params);
    }
}
