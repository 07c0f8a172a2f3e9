package com.calrevex.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.calrevex.R;

/**
 * Launcher screen: hosts the sign-in fragment, which goes on to the map screen when a valid account is stored.
 */
public class LoginActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}
}
