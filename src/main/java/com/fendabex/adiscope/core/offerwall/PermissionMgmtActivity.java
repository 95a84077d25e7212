/*
 * Asks the user for whichever permissions in the "Permission" extra are not yet granted, then
 * broadcasts the unit id back to OfferwallAdController's ResumeReceiver and finishes. The
 * controller reopens the offerwall there and decides from the actual permission state.
 */
package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.fendabex.adiscope.core.AdiscopeCore;

import java.util.ArrayList;

public class PermissionMgmtActivity extends Activity {
    ArrayList<String> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here sends no broadcast, so the controller's receiver stays registered.
        if(!AdiscopeCore.getInstance().hasActivity()) { finish();return; }
        Intent intent = getIntent();
        permissions = intent.getStringArrayListExtra("Permission");
        requestMissingPermissions();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(!AdiscopeCore.getInstance().hasActivity()) { finish();return; }
        // The broadcast is sent whatever the grant results are; the controller checks permissions
        // again itself.
        sendUnitBroadcast(getIntent().getStringExtra("BUNDLE_UNIT_ID"));
        finish();
    }

    void requestMissingPermissions() {
        // Below API 23 permissions are granted at install time, so the code goes straight to the
        // broadcast.
        if(Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> deniedList = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission);
                }
            }
            String[] deniedPermissions = new String[deniedList.size()];
            for (int i = 0; i < deniedList.size(); i++) {
                deniedPermissions[i] = deniedList.get(i);
            }
            if(deniedPermissions.length != 0) {
                requestPermissions(deniedPermissions, 0);
                return;
            }
        }
        // Nothing to ask, so no result will come: hand back to the offerwall at once.
        onRequestPermissionsResult(0, new String[0], new int[0]);
    }


    void sendUnitBroadcast(String unitId) {
        Intent broadIntent = new Intent(OfferwallAdController.class.getName());
        // Restricting the broadcast to this package matches the not-exported registration in the
        // controller; the action is the controller's class name, which its filter listens for.
        broadIntent.setPackage(getPackageName());
        broadIntent.putExtra("BUNDLE_UNIT_ID", unitId);
        sendBroadcast(broadIntent);
    }
}
