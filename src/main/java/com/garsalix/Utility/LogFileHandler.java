/*
 * Prunes a CSV log in place: recent rows are copied to a temporary file in the app's files
 * directory, then the original is deleted and the copy renamed over it. Returns true only when the
 * original could be deleted.
 */
package com.garsalix.Utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogFileHandler {
	
	public LogFileHandler(){
	}
	
	public boolean removeOldLogData(Context context, File currentFile, int minutesIntervalToKeep) throws Exception{
		File tmpFile = new File(context.getFilesDir().getPath(), "tempLogFile.csv");
		if(tmpFile.exists()) tmpFile.delete();
		
		BufferedReader reader = new BufferedReader(new FileReader(currentFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));
		Calendar cal = Calendar.getInstance();
		// The cutoff is now minus the interval, so 60 keeps rows from the last hour.
		cal.add(Calendar.MINUTE, minutesIntervalToKeep * (-1));

		String currentLine = null;
		while((currentLine = reader.readLine()) != null) {
		    String trimmedLine = currentLine.trim();
		    String[] lineData = trimmedLine.split(",");
		    // Rows with fewer than five comma-separated fields are dropped; the first field is
		    // read as a "yyyy-MM-dd HH:mm:ss" timestamp.
		    if(lineData.length >= 5) {
		    	try{
			    	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			    	Date date = formater.parse(lineData[0]);
			    	// Only rows strictly newer than the cutoff are kept, so a row stamped exactly
			    	// at the cutoff is dropped.
			    	if(date.compareTo(cal.getTime()) > 0){
			    		writer.write(currentLine + System.getProperty("line.separator"));
			    	}
		    	} catch(ParseException e){
		    		// A row whose timestamp cannot be parsed is kept rather than lost.
		    		writer.write(currentLine + System.getProperty("line.separator"));
		    	}
		    }
		}
		writer.close();
		reader.close();		
		if(currentFile.delete()){
			tmpFile.renameTo(currentFile);
			return true;
		}
		
		return false;
	}
}
