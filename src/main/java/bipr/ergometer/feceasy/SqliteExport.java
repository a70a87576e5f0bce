/*
 * Builds a FIT activity file from the workout samples in WorkoutService.listeEnregistrement on a
 * background thread, then reports the result on the UI thread and can mail the file or upload it
 * to Strava. The constructor and onPreExecute pick the target File through getFileStorageDir. That
 * method also sets the static repertoire and nomFichier, which onPostExecute later joins into the
 * path it shows and uploads. doInBackground calls exportMeasurementsFit, which writes header
 * messages, one record per sample, then lap, session and activity summaries. The static
 * nePasSauver flag suppresses the writing and every result message. verifierRepertoire repeats the
 * directory choice without naming a file.
 */
package bipr.ergometer.feceasy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import bipr.ergometer.feceasy.strava.StravaUploadAsync;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.BatteryStatus;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;

/**
 * The Integer result is 1 when the export ran and -1 when there was no list, no file, or an
 * exception; onPostExecute only tests whether it is positive.
 */
public class SqliteExport extends AsyncTask<Void, Void, Integer> {


	private final Activity activity;
	private final ProgressDialog dialog;

	/**
	 * When true, exportMeasurementsFit writes nothing, yet doInBackground still returns 1, and
	 * onPostExecute shows no toast and starts no mail or upload before finishing the activity.
	 */
	public static Boolean nePasSauver = false;
	private File exportFile;

	/**
	 * Shared statics, overwritten by every getFileStorageDir or verifierRepertoire call, so
	 * onPostExecute sees whatever the latest call chose.
	 */
	public static String repertoire;
	public static String nomFichier;

	final static String chaineSecrete="YOUR_SECRET_KEY";

	public SqliteExport(Activity activity) throws Exception {
		this.activity = activity;
		dialog = new ProgressDialog(activity);
		// May be null when the directory cannot be created; onPreExecute computes it again before
		// the task runs.
		exportFile = getFileStorageDir() ;
	}

	/**
	 * Background processing of the recorded workout, written to a FIT file.
	 */
	protected Integer doInBackground(Void... none) {

		Log.d("FECEasy","Dans doInBackground !!");

		// Without a sample list or a file nothing can be written: the export has failed.
		if (WorkoutService.listeEnregistrement == null || exportFile == null) {
			return -1;
		}

		try {
			exportMeasurementsFit();
		} catch (Exception e) {
			return -1;
		}

		return 1;
	}

	/**
	 * Resets the export location before the FIT file is written.
	 */
	protected void onPreExecute() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime( new Date(System.currentTimeMillis())  );

		nomFichier = "";
		repertoire = "";

		// Recomputed here so the minute-based file name reflects when the task starts rather than
		// when it was constructed; both statics are set again by this call.
		exportFile = getFileStorageDir() ;


	}

	/**
	 * Display a message indicating a success or failure status for writing
	 * to the FIT file, then send it by mail and/or upload it to Strava.
	 */
	protected void onPostExecute(final Integer succes) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		if (succes.intValue() > 0 && !nePasSauver ) {
			Toast.makeText(activity, "File exported successfully !"+repertoire+File.separator+nomFichier, Toast.LENGTH_SHORT).show();

			FECEasyMenu menu = (FECEasyMenu)activity;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
			// Mail and Strava upload are on unless turned off; the upload additionally needs a
			// stored client code.
			Boolean mailAuto = sharedPref.getBoolean("mailAuto", true);
			Boolean stravaAuto = sharedPref.getBoolean("stravaAutoUpload",true);
			String clientCode = sharedPref.getString("stravaClientCode",null);

			String mailID = sharedPref.getString("mailID", "");
			// Mail is tried only for an address of at least six characters, and any exception
			// while building it is printed without stopping the Strava step below.
			if (mailAuto && mailID.length()>=6) {
				try{
						Calendar calendar = GregorianCalendar.getInstance();
						calendar.setTime( new Date(System.currentTimeMillis())  );
						SendMail smail = new SendMail(activity);
				 		Session sess = smail.createSessionObject();
				 		// Calendar.MONTH counts from 0, hence the +1; 5 March 2024 gives the
				 		// subject date "2024 3 5", unpadded unlike the file name.
				 		Message exercice = smail.createMessage( mailID , "Your FEC Power Home Trainer Workout "+Integer.toString(calendar.get(Calendar.YEAR))+" "+Integer.toString(calendar.get(Calendar.MONTH) + 1)+" "+Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) , "Here is your today's workout !\n\nThanks for using FEC Power Home Trainer.\n\nIf your want more info, visit our website : https://hometrainer.example", sess , exportFile, nomFichier);

				 		if ( exercice!=null ) {
				 			// Runs on the shared thread pool rather than the default serial
				 			// executor, so it does not queue behind other AsyncTasks such as the
				 			// upload.
				 			smail.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR , exercice);
						}

		   			} catch (Exception e) {
					      e.printStackTrace();
					}
			}
			if (stravaAuto && clientCode!=null){
				StravaUploadAsync myStravaUpload = new StravaUploadAsync();
				// The upload receives the full path built from the static directory and file name
				// set by getFileStorageDir.
				myStravaUpload.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,repertoire+File.separator+nomFichier );
				Toast.makeText( MainMenu.activite.getApplicationContext() ,"File uploading to Strava, wait a few seconds..." , Toast.LENGTH_LONG).show();
			}
		} else if ( !nePasSauver ) {
			Toast.makeText(activity, "Failed export file !", Toast.LENGTH_SHORT).show();
		}

		// The calling activity is closed in every case: success, failure, or nePasSauver.
		activity.finish();
	}


	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only a read-write mount counts; a read-only mount returns false and sends
	    // getFileStorageDir to its fallback path.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
				}


    /* Builds the export file in the app's external files directory
		* (secondary volume when present) and creates the directory if needed.
		* Returns null if the directory could not be created.
		*/
	public File getFileStorageDir() {
				File repertoireappli = null ;
				// Stays true unless mkdirs is attempted and fails, which is the only case that
				// nulls the result.
				Boolean	repertoireGenere = true;

				File file = null;

		    	Boolean	sdcard = isExternalStorageWritable();

					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime( new Date(System.currentTimeMillis())  );

					// Date fields are zero-padded, so 5 March 2024 at 09:07 gives "20240305_0907.fit".
					// Names have minute resolution.
					String nomdufichier =  String.format(Locale.ROOT, "%d%02d%02d_%02d%02d.fit", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					nomFichier = nomdufichier;

				if (sdcard) {
						// App-specific external directories, the secondary volume is preferred
						File[] files = ContextCompat.getExternalFilesDirs(activity.getApplicationContext(),null);
						// Index 1 when a secondary volume is listed, else index 0; a null entry
						// (unavailable volume) leaves repertoireappli null and triggers the
						// fallback below.
						if ( files[files.length>1 ? 1 : 0] != null ) {
							if ( files.length >0 ) {
								repertoire = files[files.length>1 ? 1 : 0].getAbsolutePath() + File.separator + "FECEasy";
							}

							if (repertoire!=null){
								file = new File(repertoire,nomdufichier);
								repertoireappli = new File(repertoire);
							}
						}

					} else {

						// pas de stockage externe ???
						repertoire = Environment.getExternalStorageDirectory() +  File.separator + "Android" + File.separator + "data" + File.separator + activity.getPackageName();

						if (repertoire!=null){
							file = new File(repertoire,nomdufichier);
							repertoireappli = new File(repertoire);
						}
					}

					// Fallback to the package folder under the primary external storage when no
					// app-specific external directory was usable.
					if ( repertoireappli==null ) {

						repertoire = Environment.getExternalStorageDirectory() +  File.separator + "Android" + File.separator + "data" + File.separator + activity.getPackageName();
						if (repertoire!=null){
							repertoireappli = new File(repertoire);
							file = new File(repertoire,nomFichier);
						}
					}
          // Created only when missing; an existing directory keeps repertoireGenere true.
          if (repertoireappli != null && !repertoireappli.exists() ) {
                 repertoireGenere = repertoireappli.mkdirs();
								 file = new File(repertoire,nomFichier);
          }
					if ( repertoire != null ) {
						Log.d("FECEasy", "Repertoire sauvegarde : " + repertoire);
					}
					// A null return means the directory could not be created.
					// doInBackground then reports a failed export.
					if ( !repertoireGenere ) {
						file = null;
					}

					return file;
    }

	/**
	 * Static form of the directory choice in getFileStorageDir: it sets the static repertoire,
	 * builds no file, and returns false only when mkdirs is tried and fails.
	 */
	public static Boolean verifierRepertoire(Activity activite) {
		File repertoireappli = null ;
		Boolean	repertoireGenere = true;

		String state = Environment.getExternalStorageState();
	    Boolean sdcard = Environment.MEDIA_MOUNTED.equals(state);

	    if (sdcard) {
					// App-specific external directories, the secondary volume is preferred
					File[] files = ContextCompat.getExternalFilesDirs(activite.getApplicationContext(),null);
					if ( files[files.length>1 ? 1 : 0] != null ) {
							if ( files.length >0 ) {
								repertoire = files[files.length>1 ? 1 : 0].getAbsolutePath() + File.separator + "FECEasy";
							}

							if (repertoire!=null){

								repertoireappli = new File(repertoire);

							}
						}
				} else {
						// pas de stockage externe ???
						repertoire = Environment.getExternalStorageDirectory() +  File.separator + "Android" + File.separator + "data" + File.separator + activite.getPackageName();
						if (repertoire!=null){
							repertoireappli = new File(repertoire);
						}
				}
				// Same fallback as getFileStorageDir when the selected external directory entry
				// was null.
				if ( repertoireappli==null){
						repertoire = Environment.getExternalStorageDirectory() +  File.separator + "Android" + File.separator + "data" + File.separator + activite.getPackageName();
						if (repertoire!=null){
							repertoireappli = new File(repertoire);
						}
				}
				if ( repertoireappli!= null && !repertoireappli.exists() ) {
							repertoireGenere = repertoireappli.mkdirs();
				}
				return repertoireGenere;
	}


	public void exportMeasurementsFit() {

			Date maDate = new Date();
			maDate.setTime(maDate.getTime() -3600000 );

			DateTime heureDemarrage ;


			Log.d("FECEasy",Long.toString(new DateTime(maDate).getTimestamp()));

		    // Writes only when a sample list exists and saving is not suppressed; otherwise it
		    // returns without touching the file.
		    if ( WorkoutService.listeEnregistrement!=null && !nePasSauver ) {

						Enregistrement lastEnr ;

						// The first sample's time is the workout start; an empty list uses a
						// placeholder sample stamped now, so the summaries get a near-zero elapsed
						// time.
						if ( WorkoutService.listeEnregistrement.size()>0){
							lastEnr = WorkoutService.listeEnregistrement.get(0) ;
							heureDemarrage = new DateTime(lastEnr.dtime);
						} else {
							lastEnr = new Enregistrement(new DateTime(new Date()),0.0F,0,0,0) ;
							heureDemarrage = new DateTime(new Date());
						}

			            FileIdMesg fileIdMesg= new FileIdMesg();
			            // Each message type below gets its own local message number from 0 to 7,
			            // one per type.
			            fileIdMesg.setLocalNum(0);
						long serialNumber=1 ;
			            String android_id = Settings.Secure.getString( activity.getContentResolver(),
                      Settings.Secure.ANDROID_ID);
						try {
								// Derived from a name-based UUID of the device's ANDROID_ID, so
								// the value is the same for every export on one device; device
								// info reuses it.
								serialNumber = (int) (UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).getLeastSignificantBits() & 0xFFFFFFFFFFFFFFFFL);

				            	fileIdMesg.setSerialNumber(serialNumber);
				           	} catch (UnsupportedEncodingException e) {
				            	// Reached only if the "utf8" charset name is rejected; the id then
				            	// carries -1.
				            	fileIdMesg.setSerialNumber(-1L);
				           	}

			            // Creation time is the workout start, not the time of export.
			            fileIdMesg.setTimeCreated(heureDemarrage);
			            fileIdMesg.setManufacturer(Manufacturer.DEVELOPMENT);
			            fileIdMesg.setProduct(1036);
			            fileIdMesg.setType( com.garmin.fit.File.ACTIVITY);
			            fileIdMesg.setNumber(0);


			            FileCreatorMesg fileCreatorMesg = new FileCreatorMesg ();
			            fileCreatorMesg.setLocalNum(1);

			            fileCreatorMesg.setSoftwareVersion(330); 
			            fileCreatorMesg.setHardwareVersion((short)1) ;

			            EventMesg eventMesg= new EventMesg();
			            eventMesg.setLocalNum(2);
			            // Timer start event at the first sample's time, written before any record.
			            eventMesg.setTimestamp(heureDemarrage);
					    eventMesg.setData(0L);
			            eventMesg.setEvent(Event.TIMER);
			            eventMesg.setEventType(EventType.START);
			            eventMesg.setEventGroup((short)0) ;


						DeviceInfoMesg deviceInfoMesg = new DeviceInfoMesg();
				        deviceInfoMesg.setLocalNum(3);
						deviceInfoMesg.setTimestamp( heureDemarrage );
				       	deviceInfoMesg.setSerialNumber(serialNumber);

				        deviceInfoMesg.setManufacturer(Manufacturer.GARMIN);
						deviceInfoMesg.setBatteryStatus( BatteryStatus.GOOD );


			            ActivityMesg monActivite = new ActivityMesg();
			            monActivite.setLocalNum(7);

			            SessionMesg maSession = new SessionMesg();
			            maSession.setLocalNum(6); //Record Definition Message Number 

			            LapMesg monLap = new LapMesg();
			            monLap.setLocalNum(5); //Record Definition Message Number

			            RecordMesg monRecord= new RecordMesg();
			            monRecord.setLocalNum(4); //Record Definition Message Number

			            FileEncoder encode = null;
			            Boolean ecrit = false;

			            try {

			                if ( exportFile!=null ) {
								// Order written: file id, creator, start event, device info,
								// records, lap, session, activity.
								encode = new FileEncoder(exportFile); //Encode a new fit file (the SDK sets its protocol version here)

								encode.write(fileIdMesg); //Write a message

								encode.write(fileCreatorMesg); //Write a message

								encode.write(eventMesg); //Write a message

								encode.write(deviceInfoMesg); //Write a message

								int i ;
								float TpsTotal = 0 ;
								if ( WorkoutService.listeEnregistrement.size() >0 ) {
									// One record per sample in list order; afterwards lastEnr is
									// the final sample, which every summary message uses.
									for ( i=0 ; i< WorkoutService.listeEnregistrement.size() ; i++ ) {
										lastEnr = WorkoutService.listeEnregistrement.get(i);
										monRecord.setTimestamp(lastEnr.dtime);
										monRecord.setDistance(lastEnr.distance);
										monRecord.setPower(lastEnr.puissance);
										monRecord.setHeartRate(lastEnr.frequenceCardiaque);
										monRecord.setCadence(lastEnr.cadence);

										encode.write(monRecord); //Write a message
									}
								}
								monLap.setTimestamp( lastEnr.dtime );
								monLap.setTotalAscent(0);
								// Distance comes from the last sample only, which treats sample
								// distance as a running total.
								monLap.setTotalDistance( lastEnr.distance );
								// FIT DateTime timestamps count seconds, so a first sample at 1000
								// and last at 4600 give 3600.0 s, used as both elapsed and timer
								// time.
								TpsTotal = (float) ( lastEnr.dtime.getTimestamp() - heureDemarrage.getTimestamp()); 	// Donc en secondes
								monLap.setTotalElapsedTime( TpsTotal );
								monLap.setTotalTimerTime( TpsTotal ); 		// Donc en secondes
								monLap.setEvent( Event.LAP );
								monLap.setEventType( EventType.STOP );
																
								encode.write(monLap); //Write a message


								maSession.setTimestamp( lastEnr.dtime);

								maSession.setTotalElapsedTime( TpsTotal) ;
								maSession.setTotalTimerTime( TpsTotal);
								maSession.setTotalAscent( 0 );
								maSession.setTotalDistance( lastEnr.distance );
								maSession.setEvent( Event.SESSION );
								maSession.setEventType( EventType.STOP );

								encode.write(maSession); //Write a message

			                    monActivite.setTimestamp( lastEnr.dtime );
								monActivite.setEvent( Event.ACTIVITY );
								monActivite.setEventType( EventType.STOP_ALL );

								encode.write(monActivite); //Write a message				
								// Set only after the activity message is written, so a partial
								// write leaves the samples in place.
								ecrit = true;

			                } 
						} catch (FitRuntimeException e){
						    // Rethrown so doInBackground's catch turns it into -1.
						    throw e;
						} finally {
							if (encode != null) {
								try {
								    // Closed in finally, so the file is closed even when a write
								    // threw.
								    encode.close();

										// The list is cleared only when every message was written
										// and close returns normally. Otherwise the samples stay
										// available and the failure reaches doInBackground.
										if (ecrit) WorkoutService.listeEnregistrement = null;

								} catch (FitRuntimeException e) {
									throw e;
								} } }

					return; 
	  		}
	}

}
