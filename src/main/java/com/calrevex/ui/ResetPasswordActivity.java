/*
 * Shows the password reset layout, with its toolbar used as the action bar and the Up arrow turned
 * on.
 */
package com.calrevex.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.calrevex.R;

/**
 * Hosts the password reset fragment, which handles the Up button.
 */
public class ResetPasswordActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// getSupportActionBar returns non-null only after setSupportActionBar, so this call must
		// stay after that one.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
