/*
 * Lists the runtime permissions still worth requesting, with their descriptions, and requests them
 * together when OK is pressed. preparePermissionLists narrows a fixed set to the permissions that
 * are neither granted nor flagged for a rationale; if none remain, the activity closes at once.
 * The result callback logs each outcome, broadcasts when write access to external storage is
 * granted, and then closes regardless of the outcome.
 */
package com.welririo.client.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welririo.client.v2.R;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionsActivity extends FragmentActivity {
    /**
     * Built from the keys of the filtered permission map.
     */
    private String[] pendingPermissions;
    /**
     * Can be shorter than pendingPermissions, because entries without a description are dropped.
     */
    private String[] permissionDescriptions;
    private final String logTag = "PermissionsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        preparePermissionLists();

        // With nothing left to request, the screen closes without showing the list.
        if (pendingPermissions.length == 0)
            finish();
        else {
            ListView listView = (ListView) findViewById(R.id.listView);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.permissions_list_item, android.R.id.text1, permissionDescriptions);
            listView.setAdapter(adapter);
        }
    }


    public void onButtonClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            requestRuntimePermissions();
        }
    }

    private void requestRuntimePermissions() {
        if (pendingPermissions.length > 0) {
            // Request code 1 is fixed, and onRequestPermissionsResult does not check it.
            requestPermissions(pendingPermissions, 1);
        } else {
            ArmLogger.debug(logTag, "requestRuntimePermissions(): all permissions have been requested");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results arrive as parallel arrays, so grantResults[i] belongs to permissions[i]. Empty
        // arrays from an interrupted request simply lead to finish.
        for (int i = 0; i < permissions.length; i++) {
            ArmLogger.debug(logTag, "Permission result for " + permissions[i] + ": " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Granted" : "Denied"));

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Notify that permission for writing to external storage has been granted
                Intent intent = new Intent("com.welririo.client.EXTERNAL_STORAGE_PERMISSIONS_GRANTED_ACTION");
                sendBroadcast(intent);
            }
        }

        finish();
    }

    private void preparePermissionLists() {
        Map<String, String> allQueriedPermissions = new HashMap<>();
        allQueriedPermissions.put(Manifest.permission.CAMERA, getString(R.string.permission_descpription_camera));
        allQueriedPermissions.put(Manifest.permission.READ_PHONE_STATE, getString(R.string.permission_description_read_phone_state));
        allQueriedPermissions.put(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_description_location));
        allQueriedPermissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_descpription_storage));
        allQueriedPermissions.put(Manifest.permission.READ_CONTACTS, getString(R.string.permission_descpription_contacts));
        // WRITE_CONTACTS has no description, so it can be requested but adds no line to the list.
        allQueriedPermissions.put(Manifest.permission.WRITE_CONTACTS, null);

        for (Iterator<Map.Entry<String, String>> it = allQueriedPermissions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> item = it.next();
            int permissionState = ContextCompat.checkSelfPermission(this, item.getKey());

            // Permissions that need a rationale are removed as well, so this screen never requests
            // them.
            boolean customDialogNeeded = shouldShowRequestPermissionRationale(item.getKey());

            if (permissionState == PackageManager.PERMISSION_GRANTED || customDialogNeeded) {
                // Removing through the iterator keeps the loop valid while the map shrinks.
                it.remove();
            }
        }

        // Keys and values come from the same HashMap, so both arrays follow its iteration order
        // rather than the order of the put calls.
        pendingPermissions = allQueriedPermissions.keySet().toArray(new String[allQueriedPermissions.keySet().size()]);

        List<String> descriptions = new ArrayList<>(allQueriedPermissions.values());
        // Removing a singleton null drops every null description.
        descriptions.removeAll(Collections.singleton(null));
        permissionDescriptions = descriptions.toArray(new String[descriptions.size()]);
    }
}
