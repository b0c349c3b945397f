/*
 * Publishes one dynamic launcher shortcut on API 25 and later, once per process start in onCreate.
 * The shortcut's intent opens StartTrackingShortcutDummyActivity with the start action.
 */
package com.at.ewalk.application;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.at.ewalk.R;
import com.at.ewalk.activity.StartTrackingShortcutDummyActivity;

import java.util.Collections;

abstract public class CoreApplication extends Application {

    /**
     * Shortcut id given to ShortcutInfo.Builder; the action strings below are set on the
     * shortcut's intent.
     */
    public static final String SHORTCUT_TRACKING = "SHORTCUT_TRACKING";
    public static final String SHORTCUT_TRACKING_ACTION_START = "SHORTCUT_TRACKING_ACTION_START";
    public static final String SHORTCUT_TRACKING_ACTION_STOP = "SHORTCUT_TRACKING_ACTION_STOP";

    @Override
    public void onCreate() {
        super.onCreate();
        // ShortcutManager and ShortcutInfo exist only from API 25, so older devices skip shortcut
        // setup entirely.
        if (Build.VERSION.SDK_INT >= 25) {
            // Creates dynamic shortcuts associated with the app for Nougat 7.1
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // getSystemService may return null, and in that case no shortcut is published.
            if (shortcutManager != null) {
                Intent shortcutIntent = new Intent(this, StartTrackingShortcutDummyActivity.class);
                shortcutIntent.setAction(SHORTCUT_TRACKING_ACTION_START);
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, SHORTCUT_TRACKING)
                        .setShortLabel(getString(R.string.shortcut_start_tracking_short_label_start))
                        .setLongLabel(getString(R.string.shortcut_start_tracking_long_label_start))
                        .setDisabledMessage(getString(R.string.shortcut_start_tracking_disabled_message))
                        .setIcon(Icon.createWithResource(this, R.mipmap.ic_action_rec_adaptive_grey))
                        .setIntent(shortcutIntent)
                        .build();
                // setDynamicShortcuts replaces the app's whole dynamic shortcut list, so running
                // on every start leaves exactly this one shortcut instead of piling up copies.
                shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcutInfo));
            }
        }
    }
}
