/*
 * Asks for location permissions and stores in settings the ones the user refused, so that a
 * refused permission counts as handled afterwards. onCreate closes at once when fine location, and
 * on Android 10 or later also background location, are granted or stored. On Android 10 or later,
 * OK requests fine and coarse location (code 2). A grant of either one leads to a background
 * request (code 3). Earlier versions request fine location only (code 1). Every result is written
 * back to the settings set.
 */
package com.welririo.client.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welririo.client.settings.SettingsStore;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.util.Set;

public class LocationPermissionActivity extends FragmentActivity {

    private boolean hasPermission(String permission)
    {
        // A permission counts as held if the system granted it or if it is in the settings set,
        // which onRequestPermissionsResult fills with permissions the user refused.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ||
                 ServiceLocator.getSettings().getLocationPermissions().contains(permission);
    }

    public void onButtonClick(View v)
    {
        if (v.getId()==R.id.btn_ok) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The results come back in the order of this array, so grantResults[1] is coarse
                // location for code 2.
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
            } else {
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);

        boolean locationPermission = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location does not exist before Android 10, so on those versions it counts as
        // held.
        boolean backgroundLocationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (locationPermission && backgroundLocationPermission) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so nothing is stored and the screen
        // stays open.
        if (grantResults.length == 0) {
            return;
        }
        boolean done = true;
        SettingsStore config = ServiceLocator.getSettings();
        // This set is changed below and saved at the end on every path.
        Set<String> locationPermissions = config.getLocationPermissions();

        // Code 3 is the background request made after a fine or coarse grant.
        if (requestCode == 3) {
            boolean backgroundLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            ArmLogger.info("LocationPermissionActivity", "Access background location " + (backgroundLocation ? "granted" : "denied"));
            if (!backgroundLocation) {
                // For example, if fine is granted and background is refused, the set gains FINE
                // and BACKGROUND, so on the next launch hasPermission passes both checks in
                // onCreate and the screen closes.
                locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                locationPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        } else {
            boolean fineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            ArmLogger.info("LocationPermissionActivity", "Access fine location " + (fineLocation ? "granted" : "denied"));

            if (requestCode == 2) {
                // Requested fine and coarse location
                boolean coarseLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                ArmLogger.info("LocationPermissionActivity", "Access coarse location " + (coarseLocation ? "granted" : "denied"));
                if (!fineLocation) {
                    locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    locationPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                if (!coarseLocation) {
                    locationPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    locationPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                // For example, if fine is granted and coarse is refused, done is false, so the
                // background request follows and the screen stays open until it is answered. done
                // is true only when both are refused.
                done = !fineLocation && !coarseLocation;
                if (!done) {
                    // One of the locations IS granted -> ask for background location access
                    requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 3);
                }
            } else if (requestCode == 1) {
                // Requested only fine location
                if (!fineLocation) {
                    // Before Android 10 only fine location is tracked, so a refusal records that
                    // one entry.
                    locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }

        // The set is saved even when a background request has just been started, so the fine and
        // coarse refusals are kept whatever the next answer is.
        config.edit().putLocationPermissions(locationPermissions).apply();
        // done stays true for codes 1 and 3, so the screen closes after those answers.
        if (done) {
            finish();
        }
    }

}
