/*
 * Stops BulkDownloadService when the notification's cancel action fires; its onDestroy then sets
 * the flag that ends the download.
 */
package com.at.ewalk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BulkDownloadServiceNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, BulkDownloadService.class));
    }
}
