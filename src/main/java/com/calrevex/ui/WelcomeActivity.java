/*
 * Entry screen that opens only for a signed-in user whose status is OK; any other user is sent to
 * the login screen in a fresh task, and this activity finishes. For a valid user it sets the
 * layout, swaps the toolbar's title and home icon for a custom inflated view, and starts the app's
 * data sync. onResume and onPause bracket a Flurry session, and onResume also reports a screen
 * view and checks for Google Play services. Back presses go to the map fragment first.
 */
package com.calrevex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.ui.fragment.WelcomeMapFragment;

public class WelcomeActivity extends ActionBarActivity {

	public static final String IS_NEED_ACTIVATE_VPN = "IS_NEED_ACTIVATE_VPN";

	/**
	 * The boolean is stored as an extra under IS_NEED_ACTIVATE_VPN.
	 */
	public static Intent getIntent(Context context, boolean needActivateVPN) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.putExtra(IS_NEED_ACTIVATE_VPN, needActivateVPN);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VpnChatApp app = (VpnChatApp) getApplication();
		User user = app.getUserAccount();
		if (user == null || VpnChatStatus.OK != user.getStatus()) {
			// no valid account: go to the login screen
			Intent intent = new Intent(this, LoginActivity.class);
			// setFlags replaces any earlier flags, and then NEW_TASK is added. CLEAR_TASK only
			// works together with NEW_TASK, so the login screen becomes the only activity in the
			// task and Back cannot return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Finishing also keeps the welcome layout from ever being set for an invalid user.
			finish();
		} else {
			setContentView(R.layout.welcome_activity);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// The title, home icon and navigation icon are hidden so that the custom toolbar view
			// inflated below fills the bar; attachToRoot is true, so it is added straight to the
			// toolbar.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			toolbar.setNavigationIcon(null);
			getLayoutInflater().inflate(R.layout.toolbar_welcome, toolbar, true);

			app.syncData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This session is ended in onPause, so each visible period gets its own session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();

		Tracker tracker = ((VpnChatApp) getApplication()).getTracker();
		tracker.setScreenName(getClass().getSimpleName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			// If Play services is missing or out of date, the platform error dialog for that code
			// is shown; -1 is passed as the request code.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, -1);
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		WelcomeMapFragment fragment = (WelcomeMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.welcomeStep1Fragment);
		// The fragment returns true when it handled Back itself; only otherwise does the default
		// Back behaviour run.
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

}
