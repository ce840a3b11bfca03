/*
 * Builds a row with the field and its unit, and a Scale view under it; both show the single value
 * field, refreshed through showValue. A user changes the value by typing, which reports each
 * parsable edit through onValueEdit without changing the value. The value changes when the edit is
 * committed by the done action, by losing focus or by clearFocus, or when the scale is dragged.
 * Both paths go through changeValue, which rounds, clamps and notifies. settingText keeps the
 * picker's own text writes from being reported as edits.
 */
package com.selrovio.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a float between a minimum and a maximum: typed in the field, or by dragging the scale
 * under it, which moves by the edit step and has a label every number step with the given count
 * of ticks between labels. setValue only shows a value; the listener hears the user's changes.
 */
public class FloatNumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(FloatNumberPicker picker, float oldVal, float newVal);
        void onValueEdit(FloatNumberPicker picker, float value);
    }

    private final EditText editText;
    private final TextView unitView;
    private final Scale scale;
    private OnValueChangeListener listener;
    private float value;
    /**
     * changeValue clamps to the bounds; the scale hides ticks outside them.
     */
    private float minValue = 0;
    private float maxValue = 100;
    /**
     * Spacing between labelled ticks.
     */
    private float numStep = 10;
    /**
     * The rounding unit for committed values, the amount one drag step moves, and the source of
     * the number of decimals shown.
     */
    private float editStep = 1;
    /**
     * The number of unlabelled ticks between labels: numStep 10 with count 1 puts ticks every 5.
     */
    private int ticksCount = 1;
    /**
     * True only while showValue writes the field.
     */
    private boolean settingText;

    public FloatNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setGravity(Gravity.CENTER);
        row.addView(editText);
        unitView = new TextView(context);
        row.addView(unitView);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scale = new Scale(context);
        addView(scale, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that does not parse, such as a lone "-", is not reported.
                Float typed = parse(s.toString());
                if (!settingText && typed != null && listener != null)
                    listener.onValueEdit(FloatNumberPicker.this, typed);
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitEdit();
                // Returning false leaves the action to the editor's default handling.
                return false;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    commitEdit();
            }
        });
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setMeasureUnit(String unit) {
        unitView.setText(unit);
    }

    public void setNumStep(float step) {
        numStep = step;
        scale.invalidate();
    }

    public void setEditStep(float step) {
        editStep = step;
        // The value is shown again because the step sets the number of decimals.
        showValue();
    }

    public void setMinValue(float min) {
        minValue = min;
        scale.invalidate();
    }

    public void setMaxValue(float max) {
        maxValue = max;
        scale.invalidate();
    }

    public void setTicksCount(int count) {
        ticksCount = count;
        scale.invalidate();
    }

    /**
     * Shows the value; the listener is not called. A value that is already shown leaves the field,
     * and what the user is typing in it, alone.
     */
    public void setValue(float value) {
        // Compared as formatted text: with step 0.1, 1.02 and 1.04 both show as "1.0", so the
        // field is left alone.
        boolean shown = format(value, editStep).equals(format(this.value, editStep));
        this.value = value;
        if (shown)
            scale.invalidate();
        else
            showValue();
    }

    /**
     * A typed value is committed before the focus goes.
     */
    @Override
    public void clearFocus() {
        commitEdit();
        super.clearFocus();
    }

    private void commitEdit() {
        String text = editText.getText().toString();
        // Text that still matches the value is not rounded or reported again.
        if (text.equals(format(value, editStep)))
            return;
        Float typed = parse(text);
        if (typed != null)
            changeValue(typed);
        else
            showValue();
    }

    private void changeValue(float newValue) {
        // Rounds to the nearest step: with step 0.5, 2.3 gives round(4.6) = 5, which is 2.5.
        newValue = Math.round(newValue / editStep) * editStep;
        // Clamping comes after rounding, so the bounds win: with max 100, a typed 103 becomes 100.
        newValue = Math.max(minValue, Math.min(maxValue, newValue));
        float oldValue = value;
        value = newValue;
        showValue();
        // The listener hears only an actual change.
        if (oldValue != newValue && listener != null)
            listener.onValueChange(this, oldValue, newValue);
    }

    private void showValue() {
        settingText = true;
        editText.setText(format(value, editStep));
        settingText = false;
        scale.invalidate();
    }

    private static Float parse(String text) {
        try {
            // A comma is accepted as the decimal separator, so "1,5" reads as 1.5.
            return Float.parseFloat(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(float v, float step) {
        // The number of decimals comes from the step: 0.1 gives 1, while 1 and 10 give 0. The 1e-3
        // margin matters because 0.01f is a little under 0.01, so -log10 is about 2.00000001,
        // which would round up to 3 without it.
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-3));
        // Locale.US always writes a dot, which matches parse and the text comparisons.
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * The scale under the field: the value under its centre mark, dragged sideways one edit step
     * every few pixels.
     */
    private class Scale extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One edit step spans 8 dp of the scale.
         */
        private final float stepPx = dp(8);
        private float lastX;
        /**
         * Holds the part of the drag that is not yet a full step.
         */
        private float dragPx;

        Scale(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(12));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // For example, a 16 px step with editStep 0.5 gives 32 px per unit.
            float pxPerUnit = stepPx / editStep;
            float centre = getWidth() / 2f;
            float minor = numStep / (ticksCount + 1);
            // The value at the left edge, rounded up to a multiple of the minor spacing, is where
            // the ticks start.
            float first = (float) Math.ceil((value - centre / pxPerUnit) / minor) * minor;
            paint.setColor(0xff606060);
            paint.setStrokeWidth(dp(1));
            for (float v = first; v <= value + centre / pxPerUnit; v += minor) {
                // Ticks more than half a spacing beyond the range are skipped.
                if (v < minValue - minor / 2 || v > maxValue + minor / 2)
                    continue;
                float x = centre + (v - value) * pxPerUnit;
                double labels = v / numStep;
                // The tolerance absorbs float error from adding the minor spacing over and over.
                boolean major = Math.abs(labels - Math.round(labels)) < 1e-3;
                canvas.drawLine(x, 0, x, major ? dp(16) : dp(8), paint);
                if (major)
                    canvas.drawText(format(v, numStep), x, dp(32), paint);
            }
            paint.setColor(0xffd04040);
            paint.setStrokeWidth(dp(2));
            // The centre mark is drawn last so that it lies over the ticks.
            canvas.drawLine(centre, 0, centre, dp(20), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a parent such as a scroll view from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    lastX = event.getX();
                    dragPx = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragPx += event.getX() - lastX;
                    lastX = event.getX();
                    // Truncates toward zero: with a 16 px step, a 40 px drag gives 2 steps and
                    // leaves 8 px for the next move.
                    int steps = (int) (dragPx / stepPx);
                    if (steps != 0) {
                        dragPx -= steps * stepPx;
                        // Dragging right lowers the value, so the scale follows the finger.
                        changeValue(value - steps * editStep);
                    }
                    return true;
                default:
                    // Every other event is consumed, so this view keeps receiving the gesture.
                    return true;
            }
        }
    }
}
