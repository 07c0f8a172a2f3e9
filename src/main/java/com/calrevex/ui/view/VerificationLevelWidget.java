/*
 * Text row with an icon whose drawable level reflects a verification level. Both the two-argument
 * and three-argument constructors inflate verif_level_prefs_layout and find the same two views,
 * and setVerificationLevel passes its value straight to the image level.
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
 * Simple internal widget. Text with verification level icon
 */

public class VerificationLevelWidget extends RelativeLayout {

    /**
     * Values meant for setVerificationLevel. Which picture each level shows is up to the icon's
     * drawable.
     */
    public static final int VERIFICATION_LEVEL_BAD = 1;
    public static final int VERIFICATION_LEVEL_NORMAL = 2;
    public static final int VERIFICATION_LEVEL_GOOD = 3;

    private ImageView ivVerifLevel;
    private TextView tvText;


    public VerificationLevelWidget(Context context) {
        this(context, null);
    }

    /**
     * Calls super directly instead of chaining, so it repeats the inflation and view lookup done
     * by the three-argument constructor.
     */
    public VerificationLevelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.verif_level_prefs_layout, this);
        setupViewItems();
    }

    public VerificationLevelWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.verif_level_prefs_layout, this);
        setupViewItems();
    }

    private void setupViewItems() {
        tvText = (TextView) findViewById(R.id.verif_level_prefs_header);
        ivVerifLevel = (ImageView) findViewById(R.id.iv_verif_level);
    }

    /**
     * Accepts any int without a range check, and the drawable decides what an unlisted level looks
     * like.
     */
    public void setVerificationLevel(int level) {
        ivVerifLevel.setImageLevel(level);
    }

    public void setText(String text) {
        tvText.setText(text);
    }
}
