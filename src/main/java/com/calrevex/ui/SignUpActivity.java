package com.calrevex.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.calrevex.R;

/**
 * Hosts the create-account fragment; it ends with RESULT_OK once the account is made.
 */
public class SignUpActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}
}
