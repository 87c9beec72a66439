/*
 * Schedules a repeating RTC_WAKEUP broadcast to AlarmUp, firing first at the current time and then
 * every iMins minutes.
 */
package com.teldezo.tpms.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Alarm物件
 */
public class SetAlarm {

    private Context mContext;

    public SetAlarm(Context context){
        mContext    =   context ;
    }

    public void checkAlarmSchedule(int iMins) {

        // The current time is the first trigger, so the first broadcast is due at once.
        Calendar calendar = Calendar.getInstance();

        // Enable a receiver

        //如果需要重複執行，就需要使用此段段Code
        Intent intent = new Intent(mContext.getApplicationContext(), AlarmUp.class);
        // Request code 0 and no flags give an equal PendingIntent on each call, so AlarmManager
        // replaces the earlier alarm instead of adding one. The interval is iMins×60000 ms, e.g. 5
        // gives 300000.
        PendingIntent pintent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        //每iMins分鐘重複執行
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), iMins * 60 * 1000, pintent);
    }
}
