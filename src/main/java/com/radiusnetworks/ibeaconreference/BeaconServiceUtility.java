/*
 * Starts the scanning service in the foreground, or cancels its alarm and stops it, reusing the
 * intent and pending intent built once in the constructor.
 */
package com.radiusnetworks.ibeaconreference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.teldezo.tpms.app.ServiceScan;

public class BeaconServiceUtility {
    private AlarmManager alarm;
    private Intent iService;
    private PendingIntent pintent;
    private Context context;

    public BeaconServiceUtility(Context c) {
        context = c;
        iService = new Intent(context, ServiceScan.class);
        alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // stopBackgroundScan hands this pending intent to cancel, which removes alarms whose
        // intent matches it.
        pintent = PendingIntent.getService(context, 0, iService, 0);
    }

    private void stopBackgroundScan(){
        alarm.cancel(pintent);
        context.stopService(iService);
    }

    public void startBackgroundScan(){

        // ContextCompat calls startForegroundService on API 26 and later and startService on older
        // versions.
        ContextCompat.startForegroundService(context, iService);
    }
}
