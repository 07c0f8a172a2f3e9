/*
 * Checks three pieces directly under Robolectric, without the host: a SwitchPrefsWidget still
 * reports a click after a forced setChecked(false), AppUtils.getAppMain reaches the application
 * through a ContextWrapper, and CacheUtils treats a context whose getExternalFilesDir gives null
 * as having zero external space.
 */
package com.calrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Switch;

import com.calrevex.ui.view.SwitchPrefsWidget;
import com.calrevex.utils.AppUtils;
import com.calrevex.utils.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The utilities and the switch line that no job uses yet, with the inputs that broke them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsAndWidgetsTest {

    /**
     * The application Robolectric built from the manifest; the cast fails the whole class if the
     * manifest names another application type.
     */
    private final VpnChatApp app = (VpnChatApp) RuntimeEnvironment.getApplication();

    @Test
    public void aForcedSetCheckedThatChangesNothingHidesNoLaterChange() {
        SwitchPrefsWidget line = new SwitchPrefsWidget(app);
        List<Boolean> reported = new ArrayList<>();
        line.setOnCheckedChangeListener((button, checked) -> reported.add(checked));
        // The forced set happens before any click, so the list must end holding exactly one true,
        // from the later click that toggles the inner switch from off to on.
        line.setChecked(false);
        ((Switch) line.findViewById(R.id.switch_prefs_switch)).performClick();
        assertEquals(Collections.singletonList(true), reported);
    }

    @Test
    public void theAppIsFoundFromAWrappedContext() {
        assertSame(app, AppUtils.getAppMain(new ContextWrapper(app)));
    }

    @Test
    public void noExternalStorageMeansNoSpace() {
        // Overrides only getExternalFilesDir to return null, as when no external storage is
        // available; every other call reaches the real application.
        Context noStorage = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(0, CacheUtils.getExternalAvailableSpace(noStorage));
        assertFalse(CacheUtils.isExternalAvailableSpace(noStorage));
    }
}
