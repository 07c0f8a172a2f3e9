package com.calrevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.calrevex.R;

/**
 * Simple internal widget. Preference line with title, summary and a switch
 */

public class SwitchPrefsWidget extends FrameLayout implements Checkable {

    private TextView tvTitle;
    private TextView tvSummary;
    private Switch swSwitcher;
    private CompoundButton.OnCheckedChangeListener mCheckListener;
    private View.OnClickListener mOnClickListener;
    /**
     * Set by a forced setChecked so the next change callback is not passed to mCheckListener.
     */
    private boolean isNeedIgnore;


    public SwitchPrefsWidget(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SwitchPrefsWidget(Context context) {
        this(context, null);
    }

    public SwitchPrefsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.switch_prefs_layout, this);
        setupViewItems();
    }

    private void setupViewItems() {
        tvTitle = (TextView) findViewById(R.id.switch_prefs_title);
        tvSummary = (TextView) findViewById(R.id.switch_prefs_summary);
        swSwitcher = (Switch) findViewById(R.id.switch_prefs_switch);

        // Forced (programmatic) changes are not reported to the listener
        swSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
                if (mCheckListener != null && !isNeedIgnore) {
                    mCheckListener.onCheckedChanged(compoundButton, checked);
                }
                // Cleared after every change event, so one forced call suppresses at most one
                // callback.
                isNeedIgnore = false;
            }
        });
    }


    public void setTitle(String text) {
        tvTitle.setText(text);
    }

    public void setSummary(String text) {
        tvSummary.setText(text);
    }

    /**
     * When isForce is true the change is hidden from the listener; when false it is reported.
     * A value the switch already has makes no change event, so it sets no flag either.
     * checked is unboxed, so it must not be null.
     */
    public void setChecked(Boolean checked, boolean isForce) {
        isNeedIgnore = isForce && checked != swSwitcher.isChecked();
        swSwitcher.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The switch is enabled and disabled with the widget, so it cannot be flipped while the
        // widget is disabled.
        swSwitcher.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return swSwitcher.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        // The Checkable path is always forced. Changes made here, and through toggle, never reach
        // the listener.
        setChecked(checked, true);
    }

    @Override
    public void toggle() {
        setChecked(!swSwitcher.isChecked());
    }

    /**
     * The listener receives only user or non-forced changes; null removes it.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckListener = listener;
    }
}
