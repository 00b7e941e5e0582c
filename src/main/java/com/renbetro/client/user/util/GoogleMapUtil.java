/*
 * Helpers for the Google Maps app. A package lookup decides whether it is installed, two methods
 * send ACTION_VIEW intents pinned to its package, and a dialog offers the store page when it is
 * missing. Callers check isGoogleMapInstalled before toGoogleMap, because startActivity throws
 * ActivityNotFoundException for an intent restricted to an absent package.
 */
package com.renbetro.client.user.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renbetro.client.user.R;

/**
 * 谷歌地图：是否已安装、打开地图、提示下载
 */
public class GoogleMapUtil {

    private static final String PACKAGE_NAME = "com.google.android.apps.maps";

    private GoogleMapUtil() {
    }

    /**
     * 手机上是否安装了谷歌地图
     */
    public static boolean isGoogleMapInstalled(Context context) {
        try {
            // Flags 0 requests no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 用谷歌地图打开 url
     */
    public static void toGoogleMap(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage restricts resolution to the maps app, so no chooser or browser is offered.
        intent.setPackage(PACKAGE_NAME);
        activity.startActivity(intent);
    }

    /**
     * 用谷歌地图打开并标出经纬度所在的位置
     */
    public static void toGoogleMap(Activity activity, double latitude, double longitude) {
        // The geo URI centers the map on the point, and the q parameter drops a marker there. For
        // 22.5 and 114.1 it becomes geo:22.5,114.1?q=22.5,114.1.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(PACKAGE_NAME);
        activity.startActivity(intent);
    }

    /**
     * 没有安装谷歌地图时，提示用户去应用市场下载
     */
    public static void showDownloadDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.prompt)
                .setMessage(R.string.google_map_not_installed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme opens the store listing for the maps package, which
                        // needs an installed app that handles that scheme.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PACKAGE_NAME)));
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
