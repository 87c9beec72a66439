/*
 * Keeps a CSV log in the app's private data directory. cleanLogFile resets it to just its header
 * row, and buildAttachmentFile copies it into a TpmsLog folder on external storage and returns the
 * copy's path.
 */
package com.teldezo.tpms.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LogFileUtil {
    public Context mContext;

    public LogFileUtil(Context context) {
        mContext = context;
    }

    /**
     * 建立附加檔案的檔案
     */
    public String buildAttachmentFile() {
        File localfile = null;
        try {
            // The source path is built by hand under /data/data. If the file is missing, the copy
            // throws and null is returned.
            localfile = new File("/data/data/" + mContext.getPackageName() + "/Log.csv");
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TpmsLog";
            File directory = new File(path);
            if (!directory.exists()) {
                // mkdir creates a single level only. If it fails, opening the copy throws and null
                // is returned.
                directory.mkdir();
            }
            copyFile(localfile, directory);
            return directory.getAbsolutePath() + "/Log.csv";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null result means that some step failed.
        return null;
    }

    private boolean copyFile(File localFile, File directory) throws Exception {
        // Both streams are closed, also when a read or write fails. Any existing copy of Log.csv
        // in the target directory is overwritten.
        try (InputStream fosfrom = new FileInputStream(localFile);
             OutputStream fosto = new FileOutputStream(directory + "/Log.csv")) {
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            fosto.flush();
        }
        return true;
    }

    /**
     * 清除log紀錄
     */
    public boolean cleanLogFile() {
        try {
            File localfile = new File("/data/data/" + mContext.getPackageName() + "/Log.csv");
            // PrintWriter truncates an existing file, so this replaces every logged row with the
            // header line.
            PrintWriter writer = new PrintWriter(localfile);
            writer.print("Time,Tire ID,Temp,Pressure,Battery" + System.getProperty("line.separator"));
            writer.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
