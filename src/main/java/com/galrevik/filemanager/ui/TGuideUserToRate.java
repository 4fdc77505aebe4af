/*
 * Static helpers that decide when to ask the user for a rating, show the rating prompt and open
 * this app's Google Play page.
 */
package com.galrevik.filemanager.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.infoc.TInfoc;

public class TGuideUserToRate {
    /** 跳转到google play 详细界面. */
    public static void showGooglePlayDetail(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market URI carries this app's package name, and the class name targets the Play
        // Store activity directly; if that activity is missing, startActivity throws and a toast
        // is shown instead.
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.gp_unexist, Toast.LENGTH_SHORT).show();
        }
    }

    /** 显示一个dialog引导用户评分. */
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_rate);
        builder.setMessage(R.string.dialog_message_tate);
        // Accepting opens the store page and logs an event; declining only dismisses the dialog
        // and logs its own event.
        builder.setPositiveButton(R.string.dialog_positive_bt_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showGooglePlayDetail(context);
                TInfoc.onEvent("Accept_Rate_Guide");
            }
        });

        builder.setNegativeButton(R.string.dialog_negative_bt_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TInfoc.onEvent("NO_Accept_Rate_Guide");
            }
        });

        builder.create().show();
    }

    /** 是否该引导评分. */
    public static boolean canGuideUserToRate(Context context) {
        final long installTime = SpConfig.getInstallTime(context);
        final long nowTime = System.currentTimeMillis();
        // True only if more than a day has passed since install and SpConfig reports no earlier
        // guide. 1000*60*60*24 is 86,400,000 ms, so an install 25 hours ago passes and one 23
        // hours ago does not. A clock set earlier than the install time also fails.
        return nowTime > installTime && (nowTime - installTime) > 1000 * 60 * 60 * 24 && !SpConfig.isGuidedRate(context);
    }
}
