/*
 * Checks one tire-sensor reading against a car's configured limits and reports the outcome in two
 * ways. The first group of methods only restyles a status icon and a text color on screen. The
 * checkScan group, driven by checkScanStatus, instead records the result on the matched
 * TireElementDO and ElementDO and raises alerts. Each alert goes through speakConvert, which
 * builds a message for the car type and speaks it through TextToSpeech when alerts are switched on
 * and the engine is idle. When a message was built for an error, it is also posted as a
 * notification. All methods are static, and the constructor keeps nothing.
 */
package com.teldezo.tpms.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldezo.tpms.app.GlobalParams.WHEEL_ERROR_TYPE;
import com.teldezo.tpms.app.R;
import com.teldezo.tpms.data.ScanDataDO;
import com.teldezo.tpms.data.ScanDataDO.ElementDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.text.MessageFormat;

public class CheckTireStatusUtility {

    /**
     * Holds no state; every method is static and can be called without an instance.
     */
    public CheckTireStatusUtility(Context context) {
    }

    /**
     * 胎壓是否異常
     */
    public static boolean checkPressureStatus(final CarElementDO carElementDO, boolean isFrontTire, ScanDataDO.ElementDO elementDO, ImageView testTireStatusIv, TextView textview) {
        // The range is inclusive, so a reading equal to the min or max pressure still counts as
        // normal. Example with front limits 200 to 260: 265 and 195 show the error icon in red and
        // return false, while 260 returns true with white text.
        if (isFrontTire) {
            if (elementDO.Pressure > carElementDO.FrontTireMaxPressure) {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else if (elementDO.Pressure < carElementDO.FrontTireMinPressure) {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_normal);
                textview.setTextColor(Color.WHITE);
                return true;
            }
        } else {
            // Rear tires get the same inclusive test against the rear limits.
            if (elementDO.Pressure > carElementDO.RearTireMaxPressure) {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else if (elementDO.Pressure < carElementDO.RearTireMinPressure) {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else {
                testTireStatusIv.setImageResource(R.drawable.status_pressure_normal);
                textview.setTextColor(Color.WHITE);
                return true;
            }
        }
    }

    /**
     * 胎溫是否異常
     */
    public static boolean checkTempStatus(final CarElementDO carElementDO, boolean isFrontTire, ScanDataDO.ElementDO elementDO, ImageView testTempStatusIv, TextView textview) {
        // Reaching the threshold already counts as abnormal, and there is only an upper limit.
        // With FrontTemperature 70, a reading of 70 shows the error icon and returns false, while
        // 69 returns true.
        if (isFrontTire) {
            if (elementDO.Temperature >= carElementDO.FrontTemperature) {
                testTempStatusIv.setImageResource(R.drawable.status_tempure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else {
                testTempStatusIv.setImageResource(R.drawable.status_tempure_normal);
                textview.setTextColor(Color.WHITE);
                return true;
            }
        } else {
            if (elementDO.Temperature >= carElementDO.RearTemperature) {
                testTempStatusIv.setImageResource(R.drawable.status_tempure_error);
                textview.setTextColor(Color.RED);
                return false;
            } else {
                testTempStatusIv.setImageResource(R.drawable.status_tempure_normal);
                textview.setTextColor(Color.WHITE);
                return true;
            }
        }
    }

    /**
     * 是否洩壓超過30
     */
    public static boolean checkDecompression(TextView textview, ImageView testDecompressionStatusIv, ElementDO elementDO) {
        // The previous pressure comes from the text view's plain tag, which the caller must have
        // set to a Float. Only a drop of more than 30 is an error: 250 then 219 gives 31 and
        // fails, while 250 then 220 gives exactly 30 and passes. A rise gives a negative
        // difference and passes. Only the icon changes here, not the text color.
        Float previousPreasure = (Float) textview.getTag();
        if (previousPreasure - elementDO.Pressure > 30) {
            testDecompressionStatusIv.setImageResource(R.drawable.status_decompression_error);
            return false;
        } else {
            testDecompressionStatusIv.setImageResource(R.drawable.status_decompression_normal);
            return true;
        }
    }

    public static boolean check38Decompression(TextView textview, ImageView testDecompressionStatusIv, ElementDO elementDO) {
        // The WheelBooleanDecomprass tag arms the check. When it is false, the method returns
        // false at once and leaves the icon as it is. Both tags must hold values, because the
        // casts unbox them.
        boolean boolDecompression = (boolean) textview.getTag(R.id.WheelBooleanDecomprass);
        if (!boolDecompression) {
            return false;
        }
        // The baseline pressure is stored on the view. Example: 240 then 205 is a drop of 35, so
        // the error icon is shown and the check is disarmed. Later calls then return false without
        // re-evaluating until the tag is set to true again.
        float beforDecompression = (float) textview.getTag(R.id.WheelBeforDecomprass);
        if (beforDecompression - elementDO.Pressure > 30) {
            testDecompressionStatusIv.setImageResource(R.drawable.status_decompression_error);
            textview.setTag(R.id.WheelBooleanDecomprass, false);
            return false;
        } else {
            testDecompressionStatusIv.setImageResource(R.drawable.status_decompression_normal);
            return true;
        }
    }

    /**
     * 查找並回傳感應器相對應輪胎順序
     *
     * @param carElementDO 車輛
     * @param tireId       感應器Id
     */
    public static int getMatchWheelLocation(CarElementDO carElementDO, String tireId) {
        for (TireElementDO tireElementDO : carElementDO.TireList) {
            // The sensor id is uppercased but compared exactly, so a SerialNumber stored in lower
            // case never matches. When no tire carries the id, 0 is returned.
            if (tireElementDO.SerialNumber.equals(tireId.toUpperCase().toUpperCase())) {
                return tireElementDO.Location;
            }
        }
        return 0;
    }

    /**
     * 偵測到的感應器是否存在
     *
     * @param tireId 偵測的感應器Id
     */
    public static boolean checkSensorIsIncloude(CarElementDO carElementDO, String tireId) {
        for (TireElementDO tireElementDO : carElementDO.TireList) {
            // Matches the uppercased id exactly against each SerialNumber, as
            // getMatchWheelLocation does.
            if (tireElementDO.SerialNumber.equals(tireId.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取得監控中車輛Data (判斷並標記所有輪胎是否Normal, Warnning , Alert...) 狀態)
     */
    public static boolean checkScanStatus(final Context context, final TextToSpeech speech, final CarElementDO carElementDO, ElementDO elementDO, String prevPreasure, boolean isBatteryLower) {
        // Without a monitored car nothing is checked, and the reading counts as normal.
        if (carElementDO == null) return true;

        boolean isTireStatusNormal = true;
        // The reading is matched to a tire by an exact comparison of SerialNumber with
        // elementDO.Major. If no tire matches, no flags are touched and true is returned.
        for (TireElementDO tireElementDO : carElementDO.TireList) {
            if (tireElementDO.SerialNumber.equals(elementDO.Major)) {
                // Front or rear is decided from the tire's Location. For car type 3.2 only
                // Location 1 or lower is a front tire; for every other type, Locations up to 2
                // are. Example: Location 2 is rear on a 3.2 car but front on a 4.0 car.
                if (carElementDO.CarType == 3.2) {
                    if (tireElementDO.Location <= 1) {
                        // Each step runs only while the result is still true. Once pressure fails,
                        // the temperature check and its spoken alert are skipped.
                        isTireStatusNormal = isTireStatusNormal ? checkScanPreasureStatus(context, speech, true, carElementDO, elementDO) : isTireStatusNormal;
                        isTireStatusNormal = isTireStatusNormal ? checkScanTempStatus(context, speech, true, carElementDO, elementDO) : isTireStatusNormal;
                    } else {
                        isTireStatusNormal = isTireStatusNormal ? checkScanPreasureStatus(context, speech, false, carElementDO, elementDO) : isTireStatusNormal;
                        isTireStatusNormal = isTireStatusNormal ? checkScanTempStatus(context, speech, false, carElementDO, elementDO) : isTireStatusNormal;
                    }
                } else {
                    if (tireElementDO.Location <= 2) {
                        isTireStatusNormal = isTireStatusNormal ? checkScanPreasureStatus(context, speech, true, carElementDO, elementDO) : isTireStatusNormal;
                        isTireStatusNormal = isTireStatusNormal ? checkScanTempStatus(context, speech, true, carElementDO, elementDO) : isTireStatusNormal;
                    } else {
                        isTireStatusNormal = isTireStatusNormal ? checkScanPreasureStatus(context, speech, false, carElementDO, elementDO) : isTireStatusNormal;
                        isTireStatusNormal = isTireStatusNormal ? checkScanTempStatus(context, speech, false, carElementDO, elementDO) : isTireStatusNormal;
                    }
                }

                // The leak check needs a previous pressure. An empty or null string skips it, and
                // any other string must parse as a float.
                if (!TextUtils.isEmpty(prevPreasure)) {
                    float previousPreasure = Float.parseFloat(prevPreasure);
                    // 洩壓檢查無論前項結果都要執行
                    boolean isDecompressionNormal = checkScanDecompression(context, speech, previousPreasure, carElementDO, elementDO);
                    // Combining the results after the call keeps the call unconditional. A
                    // short-circuit form would skip the check once an earlier step had failed.
                    isTireStatusNormal = isTireStatusNormal && isDecompressionNormal;
                }

                // A low battery makes the result abnormal. Unlike the other steps, its alert below
                // is spoken even when an earlier check already failed.
                isTireStatusNormal = isTireStatusNormal ? !isBatteryLower : isTireStatusNormal;

                if (isBatteryLower) {
                    speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.BATTERY_ERROR);
                }

                // Both objects carry the outcome with opposite sense: IsStatusNormal true means
                // IsStatusError false.
                tireElementDO.IsStatusNormal = isTireStatusNormal;
                elementDO.IsStatusError = !isTireStatusNormal;
            }
        }
        return isTireStatusNormal;
    }

    /**
     * 取得監控中車輛Data 胎壓是否異常 (Alert or Normal)
     *
     * @param carElementDO 車輛
     * @param isFrontTire  判斷前輪/後輪
     * @param elementDO    胎壓物件
     */
    public static boolean checkScanPreasureStatus(Context context, TextToSpeech speech, boolean isFrontTire, CarElementDO carElementDO, ElementDO elementDO) {
        // The range is inclusive here as well. The above-max branch only marks the result and
        // carries on, so an alert is spoken for each limit that is broken, while below-min returns
        // at once.
        if (isFrontTire) {
            boolean isTireStatusNormal = true;

            if (elementDO.Pressure > carElementDO.FrontTireMaxPressure) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.PREASURE_ERROR);
                isTireStatusNormal = false;
            }
            if (elementDO.Pressure < carElementDO.FrontTireMinPressure) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.PREASURE_ERROR);
                return false;
            }
            return isTireStatusNormal;

        } else {
            boolean isTireStatusNormal = true;
            // Rear tires follow the same steps with the rear limits.
            if (elementDO.Pressure > carElementDO.RearTireMaxPressure) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.PREASURE_ERROR);
                isTireStatusNormal = false;
            }
            if (elementDO.Pressure < carElementDO.RearTireMinPressure) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.PREASURE_ERROR);
                return false;
            }

            return isTireStatusNormal;
        }
    }

    /**
     * 取得監控中車輛Data 胎溫是否異常 (Alert or Normal)
     *
     * @param carElementDO 車輛
     * @param isFrontTire  判斷前輪/後輪
     * @param elementDO    胎溫物件
     */
    public static boolean checkScanTempStatus(Context context, TextToSpeech speech, boolean isFrontTire, CarElementDO carElementDO, ElementDO elementDO) {
        if (isFrontTire) {
            // As in checkTempStatus, a temperature equal to the threshold is already an error and
            // triggers the spoken alert.
            if (elementDO.Temperature >= carElementDO.FrontTemperature) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.TEMPATURE_ERROR);
                return false;
            } else
                return true;
        } else {
            if (elementDO.Temperature >= carElementDO.RearTemperature) {
                speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.TEMPATURE_ERROR);
                return false;
            } else
                return true;
        }
    }

    /**
     * 取得監控中車輛Data 洩壓是否異常 (Alert or Normal)
     *
     * @param carElementDO
     * @param elementDO
     */
    public static boolean checkScanDecompression(final Context context, final TextToSpeech speech, float previousPreasure, final CarElementDO carElementDO, final ElementDO elementDO) {
        // This is previous minus current pressure, so a rise is negative and counts as normal.
        float difPreasure = previousPreasure - elementDO.Pressure;

        // Once a reading has been flagged as leaking, later calls with the same ElementDO return
        // false without alerting again. The leak alert is therefore raised only once per object.
        if (elementDO.IsDecompressionError) return false;

        // Here a drop of exactly 30 is already an error: 250 then 220 gives 30 and is flagged,
        // while 250 then 221 gives 29 and passes.
        if (difPreasure < 30) {
            return true;
        } else {
            elementDO.IsDecompressionError = true;

            // The alert is spoken three seconds later. new Handler() binds to the calling thread's
            // Looper, so this method must run on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakConvert(context, speech, carElementDO, elementDO, WHEEL_ERROR_TYPE.DECOMPRESSION_ERROR);
                }
            }, 3 * 1000);
            return false;
        }
    }

    /**
     * 查找並回傳感應器相對應輪胎順序
     */
    private static int findTireLocation(CarElementDO carElementDO, ElementDO elementDO) {
        for (TireElementDO tireElementDO : carElementDO.TireList) {
            // Unlike the public lookups, this one ignores case. When no tire matches it returns 0,
            // and 0 is then passed on as the location in the message.
            if (tireElementDO.SerialNumber.equalsIgnoreCase(elementDO.Major)) {
                return tireElementDO.Location;
            }
        }
        return 0;
    }

    /**
     * 胎壓、胎溫異常語音
     */
    private static void speakConvert(Context context, final TextToSpeech speech, CarElementDO carElementDO, ElementDO elementDO, WHEEL_ERROR_TYPE errorType) {
        int location = findTireLocation(carElementDO, elementDO);
        String info = null;
        // The all-correct message is only spoken, never posted as a notification, and it does not
        // use the location.
        if (errorType == WHEEL_ERROR_TYPE.ALL_TIRE_CORRECT) {
            info = context.getString(R.string.all_tire_correct);
            speak(speech, carElementDO, info);
        } else {
            // A converter specific to the car type builds the text for the tire's location, and
            // type 6.2 reuses the four-wheel converter. CarType is compared by exact
            // floating-point equality, so it must hold exactly these literal values.
            if (carElementDO.CarType == 4.0) {
                info = new Wheel4CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 2.0) {
                info = new Wheel2CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 3.1) {
                info = new Wheel3_1CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 3.2) {
                info = new Wheel3_2CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 6.1) {
                info = new Wheel6_1CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 6.2) {
                info = new Wheel4CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else if (carElementDO.CarType == 38.0) {
                info = new Wheel38CommandConvert(carElementDO).buildVoiceCommand(context, location, errorType);
                speak(speech, carElementDO, info);
            } else {
                // Any other car type falls back to a generic message, with the location passed as
                // the first MessageFormat argument. Error types without a case here leave info
                // null, so nothing is spoken or posted.
                switch (errorType) {
                    case PREASURE_ERROR:
                        info = MessageFormat.format(context.getString(R.string.preasure_over_max), location);
                        speak(speech, carElementDO, info);
                        break;
                    case TEMPATURE_ERROR:
                        info = MessageFormat.format(context.getString(R.string.tempure_over_max), location);
                        speak(speech, carElementDO, info);
                        break;
                    case DECOMPRESSION_ERROR:
                        info = MessageFormat.format(context.getString(R.string.decompression_error), location);
                        speak(speech, carElementDO, info);
                        break;
                    case BATTERY_ERROR:
                        info = MessageFormat.format(context.getString(R.string.battery_lower), location);
                        speak(speech, carElementDO, info);
                        break;
                }
            }
            // The notification is posted even when speech was skipped, whether because alerts are
            // off or because the engine was already talking.
            if (info != null) {
                runNotification(context, info);
            }
        }
    }

    /**
     * 執行通知
     */
    private static void runNotification(Context context, String msg) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        // Sound settings come from the stored monitored car, not from the car passed to
        // speakConvert.
        CarElementDO monitorCar = ReadStoreManager.getInstance(context).getMonitorCarData();

        Uri ringUri = null;
        // An empty or null Ring means no custom sound, and ringUri stays null.
        boolean hasRing = !TextUtils.isEmpty(monitorCar.Ring);
        if (hasRing)
            ringUri = Uri.parse(monitorCar.Ring);

        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();

            // On Android 8 and later a channel's sound cannot be changed once the channel exists.
            // The ring's last path segment is therefore appended to the id, so a different ring
            // gets its own channel. With no ring, the plain error channel id is used.
            String channelId = NotificationUtil.ERROR_CHANNEL_ID + (ringUri != null ? "." + ringUri.getLastPathSegment() : "");
            NotificationChannel channel = new NotificationChannel(channelId, "Beacon Service", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setSound(ringUri, audioAttributes);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(msg)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_error)
                    .setColor(ContextCompat.getColor(context, R.color.notification_background));

            // The fixed ID_ERROR means each new alert replaces the previous notification instead of
            // stacking.
            manager.notify(NotificationUtil.ID_ERROR, builder.build());

        } else {
            // Before Android 8 the channel id is ignored, and sound, lights and vibration are set
            // on each notification. The vibration pattern waits 300 ms, then alternates 300 ms on
            // and 300 ms off.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.ERROR_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_error)
                    .setColor(ContextCompat.getColor(context, R.color.notification_background))
                    .setContentTitle(msg)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentText(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{300, 300, 300, 300, 300});

            // Without a ring the notification gets no sound, because the defaults include only
            // lights.
            if (hasRing)
                builder.setSound(ringUri);

            manager.notify(NotificationUtil.ID_ERROR, builder.build());
        }
    }

    /**
     * 語音播報開關判斷
     */
    private static void speak(TextToSpeech speech, CarElementDO carElementDO, String info) {
        // Speech is dropped, not queued, while the engine is talking, so when alerts come close
        // together only the first is heard. The notification is not affected.
        if (carElementDO.AlertStatus && !speech.isSpeaking()) {
            speech.speak(info, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
