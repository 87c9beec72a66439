/*
 * Broadcast receiver that, for any intent it receives, builds a BeaconServiceUtility from the
 * context and starts its background scan.
 */
package com.teldezo.tpms.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.radiusnetworks.ibeaconreference.BeaconServiceUtility;

public class BootSystemUp  extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

            BeaconServiceUtility utility=new BeaconServiceUtility(context);
            utility.startBackgroundScan();

    }
}
