/*
 * Broadcast receiver that trims the app's Log.csv. It hands the file and the interval from
 * ReadStoreManager to LogFileHandler.removeOldLogData.
 */
package com.teldezo.tpms.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garsalix.Utility.LogFileHandler;

import java.io.File;

public class AlarmUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm","Receive Alarm");
        String inFileName = context.getFilesDir().getAbsolutePath()+"/Log.csv"; //讀取檔名
        File logFile = new File(inFileName);
        LogFileHandler logFileHandler=new LogFileHandler();
        try {
            // Any exception is printed and swallowed, so onReceive always returns normally even if
            // trimming fails.
            logFileHandler.removeOldLogData(context,logFile,ReadStoreManager.getInstance(context).getRecordIntervalTime());
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
