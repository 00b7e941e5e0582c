/*
 * Checks whether the GPS provider is enabled. When it is not, a dialog appears whose confirm
 * button opens the system location settings screen. The method returns as soon as the dialog is
 * shown, and the user's choice is not reported back to the caller.
 */
package com.renbetro.client.user.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.renbetro.client.user.R;

/**
 * 定位相关
 */
public class LocationUtil {

    private LocationUtil() {
    }

    /**
     * GPS 没有打开时，提示用户去系统设置里打开；已打开则什么也不做。
     */
    public static void openGPSSettings(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS_PROVIDER is checked, so network-based location being on does not suppress the
        // prompt.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.prompt)
                .setMessage(R.string.gps_not_open)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is not finished here, so Back from the settings screen
                        // returns the user to it.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
