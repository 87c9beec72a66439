/*
 * Ranges iBeacon-format tire sensor advertisements in three fixed regions from a background
 * service. Each reading's minor value is decoded into temperature, pressure and a low-battery
 * flag, using the rule for the region it arrived in. onCreate registers the parser, goes
 * foreground on API 26+, binds, and sets scan periods and text-to-speech. onBeaconServiceConnect
 * then starts ranging, and every ranged beacon flows through showTempPressLog. There it is checked
 * against the monitored car and broadcast through one shared Intent; readings of the car's own
 * sensors are also stored and appended to a CSV log.
 */
package com.teldezo.tpms.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;

import com.teldezo.tpms.data.ScanDataDO;
import com.teldezo.tpms.utility.CheckTireStatusUtility;
import com.teldezo.tpms.utility.NotificationUtil;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ServiceScan extends Service implements BeaconConsumer{
    public static final String ERROR="ERROR";
    /**
     * Five fields (time, sensor id, temperature, pressure, battery mark), used for the broadcast
     * raw string, each CSV line and the CSV header.
     */
    public static final String RECORD_PATTERN ="{0},{1},{2},{3},{4}";
    /**
     * Action of every reading broadcast; the keys below name its extras.
     */
    public static final String BROADCAST_ACTION ="com.sysgration.broadcast";
    public static final String BROADCAST_DATA_RAW ="com.sysgration.broadcast.data.raw";
    public static final String BROADCAST_DATA_MAJOR ="com.sysgration.broadcast.data.marjor";
    public static final String BROADCAST_DATA_TEMPERATURE ="com.sysgration.broadcast.data.temperature";
    public static final String BROADCAST_DATA_PRESSURE ="com.sysgration.broadcast.data.preasure";
    public static final String BROADCAST_DATA_TIME ="com.sysgration.broadcast.data.time";
    public static final String BROADCAST_DATA_BATTERY ="com.sysgration.broadcast.data.battery";
    public static final String BROADCAST_DATA_TIRE_TYPE="com.sysgration.broadcast.data.trie.type";
    public static final String BROADCAST_DATA_STATUS_ERROR="com.sysgration.broadcast.data.status.error";
    /**
     * Created once in onCreate and reused for every reading, so each broadcast carries whatever
     * extras were last put on it.
     */
    private Intent intent;
    private BeaconManager iBeaconManager;
    /**
     * Library layout: match 0215 at bytes 2-3, then a 16-byte first id, two 2-byte ids (major and
     * minor) and a tx-power byte.
     */
    private static final String BEACON_GENERAL_LAYOUT ="m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final String WHEEL_TYPE="WHEEL_TYPE";
    /**
     * Unique ids of the three regions; showTempPressLog compares the ranged region's id with these
     * to pick a decoding.
     */
    public static final String WHEEL_TYPE1 ="9e0271ef-281c-4089-baf1-491e22f52cfd";
    public static final String WHEEL_TYPE2 ="a26f546b-30fb-4210-ab97-870c5b116213";
    public static final String WHEEL_TYPE3 ="fa8864a2-dae3-4d87-b85c-4df95b1c115d";
    private Vibrator vVibrator;
    private RangeNotifier rangeNotifier;
    private TextToSpeech mTts;
    /**
     * Last pressure string per sensor, keyed by strMajor before upper-casing; checkScanStatus
     * compares each new reading with it.
     */
    private HashMap<String,String> hmDeCompressionTemp=new HashMap<>();
    /**
     * Last temperature string per sensor, keyed by the unpadded hex of major; the low-battery
     * codes of types 2 and 3 reuse it in place of a temperature.
     */
    private HashMap<String,String> hmTemptureTemp=new HashMap<>();
    /**
     * Each region fixes only the first identifier; the null second and third identifiers let any
     * major and minor match.
     */
    private static final Region REGION_TYPE1=new Region(WHEEL_TYPE1, Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a66"), null, null);
    private static final Region REGION_TYPE2 =new Region(WHEEL_TYPE2,Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a67"), null, null);
    private static final Region REGION_TYPE3=new Region(WHEEL_TYPE3,Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a6a"), null, null);
    private static final String TAG="TPMS";
    @Override
    public void onCreate() {
        super.onCreate();
        iBeaconManager = BeaconManager.getInstanceForApplication(this);
        iBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_GENERAL_LAYOUT));
        // From API 26 a background service must run in the foreground. The library's scan
        // notification and startForeground share one id, so one notification covers both.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification builder = NotificationUtil.getOreoNotification(this);
            iBeaconManager.enableForegroundServiceScanning(builder, NotificationUtil.ID_BEACON_SERVICE);
            startForeground(NotificationUtil.ID_BEACON_SERVICE, builder);
        }
        iBeaconManager.bind(this);
        rangeNotifier=createRangeNotifier();
        // A stored timer of 0 leaves the library's default periods; otherwise each scan lasts that
        // many milliseconds and background scans follow one another with no pause.
        int time=ReadStoreManager.getInstance(getBaseContext()).getScanTimer();
        if (ReadStoreManager.getInstance(getBaseContext()).getScanTimer()!=0){
            iBeaconManager.setForegroundScanPeriod(time);
            iBeaconManager.setBackgroundScanPeriod(time);
            iBeaconManager.setBackgroundBetweenScanPeriod(0);
        }
        // Built after bind; no reading reaches showTempPressLog until the beacon service connects
        // and ranging starts.
        intent = new Intent(BROADCAST_ACTION);
        setTTS();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, so scanning
        // resumes without a new start call.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        try {
            // Teardown reverses onBeaconServiceConnect and onCreate: ranging stops, the notifier
            // is removed and the library unbound before speech, vibration and notifications are
            // released.
            iBeaconManager.stopRangingBeaconsInRegion(REGION_TYPE1);
            iBeaconManager.stopRangingBeaconsInRegion(REGION_TYPE2);
            iBeaconManager.stopRangingBeaconsInRegion(REGION_TYPE3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        iBeaconManager.removeRangeNotifier(rangeNotifier);
        iBeaconManager.unbind(this);
        if (mTts!=null){
            mTts.stop();
            mTts.shutdown();
        }
        if (vVibrator!=null){
            vVibrator.cancel();
        }
        // Cancels every notification this app has posted, including the scanning one.
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is registered before ranging starts so the first scan cycle already reaches
        // it.
        iBeaconManager.addRangeNotifier(rangeNotifier);
        try {
            iBeaconManager.startRangingBeaconsInRegion(REGION_TYPE1);
            iBeaconManager.startRangingBeaconsInRegion(REGION_TYPE2);
            iBeaconManager.startRangingBeaconsInRegion(REGION_TYPE3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public RangeNotifier createRangeNotifier(){
        return new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                for (Beacon beacon : beacons) {
                    // id2 is the major and id3 the minor; each is two bytes, so both ints fall in
                    // 0..65535.
                    showTempPressLog(region.getUniqueId(), beacon.getId2().toInt(), beacon.getId3().toInt());
                }
            }
        };
    }

    /**
     * Decodes one reading and publishes it. putInt writes minor big-endian, so bytes[2] is its
     * high byte and bytes[3] its low byte. For example, minor 0xC164 gives bytes[2]=0xC1 and
     * bytes[3]=0x64.
     */
    private void showTempPressLog(final String brand, int major, int minor){
        //big Endian Method
        byte[] bytes = ByteBuffer.allocate(4).putInt(minor).array();
        String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
        String strLowMajor=String.valueOf(Integer.toHexString(major));
        // Sensor id: the top bit of bytes[2] as "0" or "1", then the major in lower-case hex,
        // zero-padded to four digits. Major 0x1A2 with bytes[2]=0xC1 gives "101a2".
        String strMajor= byteToBit(bytes[2])+"0000".substring(0,4-strLowMajor.length())+ strLowMajor;
        String strTempet="0";
        String strPressure="0";
        String strBattery="0";
        boolean isLowBattery=false;
        if (brand.equals(WHEEL_TYPE1)){
            // Type 1: the lower seven bits of bytes[2] minus 40 give -40..87. For 0xC1,
            // 193-128=65, so the temperature is 25.
            int iSignBattery=bytes[2] & 0xFF;
            if (iSignBattery>=128)
                iSignBattery-=128;
            int temp=iSignBattery-40;

            // 86 is stored and shown as a temperature; 87 marks low battery and leaves the
            // temperature at "0" and the stored value untouched.
            if (temp==86){
                strTempet=hmTemptureTemp.get(strLowMajor);
                strTempet="86";
                hmTemptureTemp.put(strLowMajor,strTempet);
            }else if (temp==87){
                strBattery="B";
                isLowBattery=true;
            }else {
                if (temp>87){
                    hmTemptureTemp.put(strLowMajor,"0");
                }else {
                    strTempet=String.valueOf(temp);
                    hmTemptureTemp.put(strLowMajor,strTempet);
                }
            }
            // The low byte times 2.5: 0x64 is 100, giving "250.0".
            double pressure=getUnsignedInt(bytes[3] & 0xFF )*2.5;
            strPressure = String.valueOf((pressure*1.0));
            intent.putExtra(BROADCAST_DATA_TIRE_TYPE, 1);
        }else if (brand.equals(WHEEL_TYPE2)){
            // Type 2: the lower six bits of bytes[2], doubled, minus 40 give -40..86. Bit 6 is a
            // ninth pressure bit above bytes[3]. For bytes[2]=0x5E and bytes[3]=0x10: 30*2-40=20,
            // and (256+16)*2.5=680.0.
            int temp=byteToBitForTrunkTemp2(bytes[2])*2-40;
            double pressure=byteToBitForTrunkPreasure(byteToBitForTunkPreasurePre(bytes[2]),bytes[3]);
            pressure*=2.5;
            // 84 is kept as a temperature; 86 marks low battery and shows the sensor's last stored
            // temperature, or "0" if there is none.
            if (temp==84){
                strTempet="84";
                hmTemptureTemp.put(strLowMajor,"84");
            }else if(temp==86){
                strTempet=hmTemptureTemp.get(strLowMajor);
                if (strTempet==null){
                    strTempet="0";
                }
                strBattery="B";
                isLowBattery=true;
            }else {
                if (temp>82){
                    strTempet="82";
                    hmTemptureTemp.put(strLowMajor,"82");
                }else {
                    strTempet=String.valueOf(temp);
                    hmTemptureTemp.put(strLowMajor,String.valueOf(temp));
                }
            }
            strPressure=String.valueOf(pressure);
            intent.putExtra(BROADCAST_DATA_TIRE_TYPE, 2);
        }else if(brand.equals(WHEEL_TYPE3)){
            // Type 3 uses the same bits with factor 3, giving -40..149; 146 is kept and 149 is the
            // low-battery code.
            int temp=byteToBitForTrunkTemp2(bytes[2])*3-40;
            double pressure=byteToBitForTrunkPreasure(byteToBitForTunkPreasurePre(bytes[2]),bytes[3]);
            pressure*=2.5;
            if (temp==146){
                strTempet="146";
                hmTemptureTemp.put(strLowMajor,"146");
            }else if(temp==149){
                strTempet=hmTemptureTemp.get(strLowMajor);
                if (strTempet==null){
                    strTempet="0";
                }
                strBattery="B";
                isLowBattery=true;
            }else{
                if (temp>143){
                    strTempet="143";
                    hmTemptureTemp.put(strLowMajor,"143");
                }else {
                    strTempet=String.valueOf(temp);
                    hmTemptureTemp.put(strLowMajor,String.valueOf(temp));
                }
            }
            strPressure=String.valueOf(pressure);
            intent.putExtra(BROADCAST_DATA_TIRE_TYPE, 3);
        }
        // Only the tire-type extra is set inside the three branches; every other extra is
        // overwritten here on each call.
        intent.putExtra(BROADCAST_DATA_MAJOR, strMajor.toUpperCase());
        intent.putExtra(BROADCAST_DATA_TEMPERATURE, strTempet);
        intent.putExtra(BROADCAST_DATA_PRESSURE,strPressure);
        intent.putExtra(BROADCAST_DATA_TIME, Calendar.getInstance().getTimeInMillis());

        intent.putExtra(BROADCAST_DATA_BATTERY, isLowBattery);
        ReadStoreManager rsm=ReadStoreManager.getInstance(ServiceScan.this);
        WebServiceDO.CarElementDO carData=rsm.getMonitorCarData();
        ScanDataDO.ElementDO data=buildElementDO(strMajor.toUpperCase(),strTempet,strPressure,isLowBattery);
        // The previous pressure for this sensor is passed along; it is null on the sensor's first
        // reading since the service started.
        boolean passStatus= CheckTireStatusUtility.checkScanStatus(ServiceScan.this,mTts,carData,data,hmDeCompressionTemp.get(strMajor),isLowBattery);
        // This reading's pressure is the one the next reading of this sensor is compared with.
        hmDeCompressionTemp.put(strMajor,strPressure);
        // Receivers see true when checkScanStatus reports a failed check.
        if (!passStatus){
            intent.putExtra(BROADCAST_DATA_STATUS_ERROR, true);
        }else {
            intent.putExtra(BROADCAST_DATA_STATUS_ERROR, false);
        }
        // The broadcast raw string uses the id as built; the CSV line upper-cases it.
        String rawData= MessageFormat.format(RECORD_PATTERN, dateTime, strMajor, strTempet,strPressure,  strBattery);
        intent.putExtra(BROADCAST_DATA_RAW,rawData);
        sendBroadcast(intent);
        // Readings are stored and logged only when a monitored car exists and this sensor belongs
        // to it; all readings are still broadcast.
        if (carData!=null) {
            boolean needStoreData = CheckTireStatusUtility.checkSensorIsIncloude(carData, strMajor);
            if (needStoreData) {
                //如果是需要顯示的資料，把資料放到SharePreference
                rsm.setScanData(data);
                //writeToFile:資料寫入檔案
                writeToFile(dateTime, strMajor, strTempet, strPressure, strBattery);
            }
        }
    }

    /**
     * Parses the decoded strings into floats and stamps the current time; "0" defaults keep the
     * parse valid when no temperature was decoded.
     */
    private ScanDataDO.ElementDO buildElementDO(String major, String tempet,String pressure,boolean isLowBattery){
        ScanDataDO.ElementDO elementDO=(new ScanDataDO()). new ElementDO();
        elementDO.Major=major;
        elementDO.Temperature=Float.parseFloat(tempet);
        elementDO.Pressure=Float.parseFloat(pressure);
        elementDO.IsLowBattery=isLowBattery;
        elementDO.TimeInMillion=Calendar.getInstance().getTimeInMillis();
        ScanDataDO.ElementDO oldData=ReadStoreManager.getInstance(getApplicationContext()).getScanData(major);
        if (oldData!=null){
            // The decompression error flag is carried over from this sensor's stored record, so a
            // new reading does not clear it.
            elementDO.IsDecompressionError=oldData.IsDecompressionError;
        }
        return elementDO;
    }
    /**
     * Appends one record to Log.csv in the app's files directory, creating the file with a header
     * line when it is missing.
     */
    private void writeToFile(String dateTime,String major,String tempet,String preasure,String battery) {
        FileReader fr = null;
        FileWriter fw = null;
        try {
            String filePath = this.getFilesDir().getAbsolutePath() + "/Log.csv";
            // The reader is opened only to find out whether the file exists; a missing file throws
            // FileNotFoundException and takes the header path.
            fr = new FileReader(filePath);
            //append=true
            fw = new FileWriter(filePath, true);
            // The id is written with a leading tab, upper-cased.
            fw.write(MessageFormat.format(RECORD_PATTERN, dateTime, "\t"+major.toUpperCase(), tempet,preasure,  battery)+System.getProperty("line.separator"));
        } catch (FileNotFoundException e) {
            //建立header
            fw=null;
            try{
                // On this path only the header line is written, in append mode, and the writer is
                // closed and nulled so finally does not close it again.
                fw = new FileWriter(this.getFilesDir().getAbsolutePath() + "/Log.csv", true);
                String header = MessageFormat.format(RECORD_PATTERN, "Date Time","Id","Tempature","Pressure","Battery");
                fw.write(header+System.getProperty("line.separator"));
                fw.close();
                fw=null;
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            try{
                // Closes whichever of the probe reader and the appending writer is still open, on
                // every path.
                if (fr!=null)
                    fr.close();
                if (fw!=null)
                    fw.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Wakes the screen, vibrates for 500 ms and raises the music stream to its maximum volume.
     */
    public void trunVibratorOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),"aac.tpms:MyLock");
        // The timeout releases the wake lock after 30 seconds without an explicit release.
        wakeLock.acquire(30000);
        vVibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        AudioManager audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        vVibrator.vibrate(500);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_ALLOW_RINGER_MODES);
    }
    // highest bit of the byte as "0" or "1"
    public static String byteToBit(byte b) {
        // The shift sign-extends, and the mask keeps one bit: 0xC1 gives "1", 0x41 gives "0".
        return ""
                + (byte) ((b >> 7) & 0x1) ;
    }
    public static long getUnsignedInt(int x) {
        // For the 0..255 values passed in, the result equals the input.
        return x & 0x00000000ffffffffL;
    }
    // bit 6 of the byte is the ninth pressure bit
    public static boolean byteToBitForTunkPreasurePre
            (byte b) {
        b=(byte)(b & 0x00ff);
        // The mask is 0x40, so the result is true exactly when bit 6 is set: 0x5E gives true.
        int bp = Integer.parseInt("01000000", 2) ;
        b = (byte) (b&bp) ;
        return b>0;
    }
    // lower six bits of the byte
    public static int byteToBitForTrunkTemp2
            (byte b)
    {
        b=(byte)(b & 0x00ff);
        // Drops the two top bits of the padded binary form: 0x5E is 01011110, which becomes
        // 00011110 = 30.
        String binary = "00"+String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0').substring(2);
        return Integer.parseInt(binary, 2);
    }

    public static int byteToBitForTrunkPreasure(boolean highBit,byte bLow){
        int value=bLow& 0x00ff;
        if (highBit){
            // Adds 256 when the ninth bit is set, so the result spans 0..511.
            value|=Integer.parseInt("100000000",2);
        }
        return value;
    }
    private void setTTS(){
        // Initialization is asynchronous; until onInit succeeds, speech requests made through mTts
        // have no chosen language.
        mTts = new TextToSpeech(ServiceScan.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result;
                    result = mTts.setLanguage(Locale.getDefault());
                    // With a Chinese default locale, Locale.TAIWAN replaces the default, and only
                    // that second result is checked.
                    if (Locale.getDefault().getLanguage().equals("zh"))
                        result = mTts.setLanguage(Locale.TAIWAN);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    }else {
                        Log.e("success", TAG+" is running");
                    }
                } else
                    Log.e("error", "Initilization Failed!");
            }
        });
    }
}
