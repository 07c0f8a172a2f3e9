/*
 * Preference row with a title and a summary. Each constructor chains to the three-argument one,
 * which inflates two_lines_prefs_layout into this view and keeps both text views, and setTitle and
 * setSummary write into them.
 */
package com.calrevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrevex.R;

/**
 * Simple internal widget. Preference line with title and summary
 */

public class TwoLinesPrefsWidget extends RelativeLayout {


    private TextView tvTitle;
    private TextView tvSummary;

    public TwoLinesPrefsWidget(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TwoLinesPrefsWidget(Context context) {
        this(context, null);
    }

    public TwoLinesPrefsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must come before setupViewItems, since the text views exist only after inflation
        // attaches them as children.
        li.inflate(R.layout.two_lines_prefs_layout, this);
        setupViewItems();
    }

    private void setupViewItems() {
        tvTitle = (TextView) findViewById(R.id.two_lines_prefs_title);
        tvSummary = (TextView) findViewById(R.id.two_lines_prefs_summary);
    }


    public void setTitle( String text) {
        tvTitle.setText(text);
    }

    public void setSummary( String text) {
        tvSummary.setText(text);
    }
}
