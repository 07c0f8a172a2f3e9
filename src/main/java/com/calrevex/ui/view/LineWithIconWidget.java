/*
 * Row view with an icon and a text line. Each constructor chains to the three-argument one, which
 * inflates the settings_item layout into this view and keeps its image and text views for setIcon
 * and setText.
 */
package com.calrevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrevex.R;

/**
 * Simple internal widget. Line with icon and text
 */

public class LineWithIconWidget extends RelativeLayout {

    private ImageView ivIcon;
    private TextView tvText;

    public LineWithIconWidget(Context context, AttributeSet attrs) {
        // Passes -1 on to the parent constructor as the default style attribute.
        this(context, attrs, -1);
    }

    public LineWithIconWidget(Context context) {
        this(context, null);
    }

    public LineWithIconWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as children, which lets
        // setupViewItems find them, so it must run first.
        li.inflate(R.layout.settings_item, this);
        setupViewItems();
    }

    private void setupViewItems() {
        ivIcon = (ImageView) findViewById(R.id.ivSettingsItemIcon);
        tvText = (TextView) findViewById(R.id.tvSettingsItemHeader);
    }

    public void setIcon(int id){
        ivIcon.setImageResource(id);
    }

    public void setText(String text){
        tvText.setText(text);
    }
}
