/*
 * Header-and-value row inflated from two_lines_connections_layout. Header and value text and
 * colours are set separately, and an empty value is shown as a placeholder so the row never
 * appears blank.
 */
package com.calrevex.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrevex.R;

/**
 * Simple internal widget. Header line and value line
 */

public class TwoLinesWidget extends RelativeLayout {

    /**
     * Shown by setValue in place of a null or empty value.
     */
    private static final String DEF_VALUE = "N/A";

    private TextView tvInfoHeader;
    private TextView tvInfoValue;


    public TwoLinesWidget(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TwoLinesWidget(Context context) {
        this(context, null);
    }

    public TwoLinesWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.two_lines_connections_layout, this);
        setupViewItems();
    }

    private void setupViewItems() {
        tvInfoHeader = (TextView) findViewById(R.id.info_header);
        tvInfoValue = (TextView) findViewById(R.id.info_value);
    }

    public void setHeader(String text) {
        tvInfoHeader.setText(text);
    }

    public void setHeaderColor(int color) {
        tvInfoHeader.setTextColor(color);
    }


    public void setValue(String text) {
        // For example, setValue(null) and setValue("") both display "N/A", while " " is not empty
        // and is shown as given.
        tvInfoValue.setText(TextUtils.isEmpty(text) ? DEF_VALUE : text);
    }

    public void setValueColor(int color) {
        tvInfoValue.setTextColor(color);
    }
}
