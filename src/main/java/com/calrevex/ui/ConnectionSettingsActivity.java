/*
 * Hosts the connection settings layout under a toolbar whose title and back arrow are tinted with
 * the theme's secondary color. Both the toolbar arrow and the action bar home item close the
 * screen. onResume starts a Flurry session and sends a screen view to the app's analytics tracker,
 * and onPause ends the Flurry session.
 */
package com.calrevex.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevex.R;
import com.calrevex.VpnChatApp;

public class ConnectionSettingsActivity extends ActionBarActivity {

    public static final String EXTRA_NO_SERVERS = "no_servers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connections_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        int color = getResources().getColor(R.color.theme_secondary_primary_color);
        toolbar.setTitleTextColor(color);
        // mutate gives this activity its own drawable state, so the color filter does not tint
        // other users of the same icon.
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home item is handled the same way as the toolbar's navigation click: the activity
        // simply finishes.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        FlurryAgent.onPageView();
        Tracker tracker = ((VpnChatApp)getApplication()).getTracker();
        // The class's simple name is sent as the screen name.
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlurryAgent.onEndSession(this);
    }
}
