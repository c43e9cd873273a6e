/*
 * Ties the game's Java plug-ins to this activity's lifecycle. onCreate builds them with Utils
 * first and gives InApps its validator right after constructing it, then reports which store
 * installed the app. onResume and onPause store a foreground flag in shared preferences.
 * onActivityResult and onDestroy pass billing events to the single InApps instance.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsarix.appodeal.AdsPlugin;
import com.lorsarix.extensions.InApps;
import com.lorsarix.extensions.NotificationsPlugin;
import com.lorsarix.extensions.Utils;
import com.lorsarix.extensions.ValidatePurchase;
import com.stereo7games.syndicate3.R;

/**
 * The game's activity: creates the plug-ins that native code calls and hands them the activity's
 * events.
 */
public class AppActivity extends Activity
{
    private InApps inApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(this);
        new NotificationsPlugin(this);
        inApps = new InApps(this, getString(R.string.license_key));
        inApps.validatePurchase = new ValidatePurchase(getString(R.string.validate_purchase_url));
        new AdsPlugin(this, getString(R.string.interstitial_ad_unit), getString(R.string.rewarded_ad_unit));

        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // A null installer, as with a sideloaded install, gives false for both flags, because
        // equals is called on the literals and never on the null.
        Utils.setInstallSource(installer, "com.android.vending".equals(installer), "com.amazon.venezia".equals(installer));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAppInForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAppInForeground(false);
    }

    /** Read by NotificationsPlugin, which posts only while the app is in the background. */
    private void setAppInForeground(boolean value) {
        // apply writes to disk later, but readers in the same process see the new value at once
        // from memory.
        getSharedPreferences("com.stereo7games.syndicate3", MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.app_in_foreground), value).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The buy screen's outcome arrives only here, so InApps must get it to finish or fail a
        // purchase it started.
        inApps.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Billing is released before super.onDestroy, while the activity is still alive; its
        // service connection is unbound here.
        inApps.onDestroy();
        super.onDestroy();
    }
}
