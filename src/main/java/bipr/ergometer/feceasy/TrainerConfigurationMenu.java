/*
 * Lets the user edit the trainer settings kept in the default SharedPreferences: resistance or
 * ergometer mode, whether power comes from the trainer or an external sensor, whether an external
 * heart-rate strap is used, the ANT+ IDs of the trainer, power sensor and strap, and automatic
 * mail and Strava upload. restaurer copies the stored values into the views and wires every
 * button, and sauvegarder reads the views back and commits them when the save button is pressed.
 * The search buttons open a device-search activity filtered to one ANT+ device type. The
 * calibration button connects to the power sensor by the ID typed in the form and asks it for a
 * manual calibration. Two further buttons start Strava authentication and upload tasks in the
 * background.
 */
package bipr.ergometer.feceasy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import bipr.ergometer.feceasy.multidevicesearch.Activity_MultiDeviceSearchSampler;
import bipr.ergometer.feceasy.strava.StravaAuthentifAsync;
import bipr.ergometer.feceasy.strava.StravaUploadAsync;

import com.crashlytics.android.Crashlytics;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.EnumSet;

public class TrainerConfigurationMenu extends AppCompatActivity {
	/**
	 * Set in onCreate to the latest instance; the search listener uses it as a context and the
	 * calibration receiver uses it to get back onto the UI thread.
	 */
	public static Activity activity;
	//Remarque : Ne pas appeler les éléments de configuration sans passer par les boutons "valider" "annuler", sinon les variables ne seront pas mises à jour.
	public Button trainerConfigBack;
	public Button trainerConfigSave;
	public CheckBox cbmailAuto;
	public EditText etmailID;
	public ImageButton trainerSearch;
	public ImageButton powerSearch;
	public ImageButton cardioSearch;
	public ImageButton powerCalibration;
	public RadioButton bpowerModeTrainer1;
	public RadioButton bpowerModeTrainer0;
	public ImageButton stravaButton;
	public Button bupload;
	public RadioButton btrainingModeResistance1;
	public RadioButton btrainingModeResistance0;
	public RadioButton bexternalCardioOn1;
	public RadioButton bexternalCardioOn0;
	public RadioButton bexternalPowerSensor1;
	public RadioButton bexternalPowerSensor0;
	public EditText etvalueTrainerID;
	public EditText etvaluePowerID;
	public EditText etvalueCardioID;
	public CheckBox cbStravaAuto;
	/**
	 * In-memory copies of the settings; restaurer fills them from preferences to set the views,
	 * and sauvegarder overwrites them from the views before storing them.
	 */
	Boolean trainingModeResistance;
	Boolean powerModeTrainer;
	Boolean externalCardioOn;
	Boolean externalPowerSensor;
	Boolean mailAuto;
	Boolean stravaAuto;
	int valueTrainerID;
	int valuePowerID;
	int valueCardioID;
	public String mailID;

	static final String c2 = "1CwH5D9MREFeN7MbGinnTYzCeDxII46cKFupn1bbgJiOdiTu/IZlePBcYgx69aA1c9uoKkBvB4Uv4drNIZjFB/vaNtv6";

	/**
	 * pwrPcc is set when power-sensor access succeeds, and releaseHandlePower when access is
	 * requested; the handle is closed on the next calibration request, after a successful
	 * calibration and in onDestroy.
	 */
	public AntPlusBikePowerPcc pwrPcc = null;
	public PccReleaseHandle<AntPlusBikePowerPcc> releaseHandlePower = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.trainer_configuration);
		activity = this;
		// restaurer looks views up by ID, so it must run after setContentView.
		restaurer();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs before super restores the views' own saved state, so edits that were not saved
		// survive.
		restaurer();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the views' own state is saved; the settings fields are rebuilt by restaurer on
		// restore.
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Reads every field back from the views and writes it with one synchronous commit. Each ID
	 * field must hold a decimal integer; Integer.parseInt throws NumberFormatException on empty or
	 * non-numeric text, and the save button then says so and stores nothing.
	 */
	public void sauvegarder() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		trainingModeResistance = ((RadioButton) findViewById(R.id.resistance)).isChecked();
		powerModeTrainer = ((RadioButton) findViewById(R.id.trainerPowerMode)).isChecked();
		externalCardioOn = ((RadioButton) findViewById(R.id.cardioOn)).isChecked();
		externalPowerSensor = ((RadioButton) findViewById(R.id.externalPowerOn)).isChecked();
		// All three IDs are parsed before any put, so a bad ID throws before the editor is
		// committed and nothing is stored. The boolean fields above have already been overwritten
		// in memory by then.
		valueTrainerID = Integer.parseInt(((EditText) findViewById(R.id.trainerID)).getText().toString());
		valuePowerID = Integer.parseInt(((EditText) findViewById(R.id.powerID)).getText().toString());
		valueCardioID = Integer.parseInt(((EditText) findViewById(R.id.cardioID)).getText().toString());
		mailID = ((EditText) findViewById(R.id.mailID)).getText().toString();
		mailAuto = ((CheckBox) findViewById(R.id.autoMail)).isChecked();
		stravaAuto=((CheckBox) findViewById(R.id.autoStrava)).isChecked();

		// This test uses the radio value as read, before the resistance rule below forces the
		// stored value. Example: with resistance mode and the external-sensor power radio
		// selected, powerModeTrainer is stored as true and externalPowerSensor as true as well.
		if(powerModeTrainer==false)
		{
			externalPowerSensor = true; //Si la version "default" est en mode 'ergomètre externe', on impose le mode puissance à l'extérieur.
		}

		editor.putBoolean("trainingModeResistance", trainingModeResistance);

		// The powerModeTrainer field keeps the radio value; only the stored preference is forced
		// to true in resistance mode.
		if(trainingModeResistance==false)
		{
			editor.putBoolean("powerModeTrainer", powerModeTrainer);
		} else {
			editor.putBoolean("powerModeTrainer",true); //Si l'ergo est en mode résistance, on déduit que la puissance est mesurée par le trainer.
		}

		editor.putBoolean("externalCardioOn", externalCardioOn);
		editor.putBoolean("externalPowerSensor", externalPowerSensor);
		editor.putInt("valueTrainerID", valueTrainerID);
		editor.putInt("valuePowerID", valuePowerID);
		editor.putInt("valueCardioID", valueCardioID);
		editor.putBoolean("mailAuto",mailAuto);
		editor.putString("mailID",mailID);
		editor.putBoolean("stravaAutoUpload",stravaAuto);
		// commit writes synchronously, so the values are on disk before the save button calls
		// finish.
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a power-sensor connection that a calibration left open.
		if (releaseHandlePower != null) {
			releaseHandlePower.close();
		}
	}

	public void restaurer() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// The stored Strava code is used here only to decide whether the auto-upload checkbox is
		// shown.
		String authCode = pref.getString("stravaClientCode",null);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			trainerConfigBack = (Button) findViewById(R.id.trainerConfigBack);
			trainerConfigSave = (Button) findViewById(R.id.trainerConfigSave);
		} else {
			trainerConfigBack = (Button) findViewById(R.id.trainerConfigBack);
			trainerConfigSave = (Button) findViewById(R.id.trainerConfigSave);
		}

		// findViewById returns null when the inflated layout has no such button, and then no
		// listener is attached.
		if (trainerConfigBack != null) {
			trainerConfigBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}


		if (trainerConfigSave != null) {
			trainerConfigSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finish runs only after sauvegarder returns, so a bad ID leaves the screen
					// open with the user's edits intact.
					try {
						sauvegarder();
						finish();
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Each ID must be a whole number.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		btrainingModeResistance1 = (RadioButton) findViewById(R.id.resistance);
		btrainingModeResistance0 = (RadioButton) findViewById(R.id.ergo);
		bpowerModeTrainer1 = (RadioButton) findViewById(R.id.trainerPowerMode);
		bpowerModeTrainer0 = (RadioButton) findViewById(R.id.externalSensorPowerMode);
		bexternalCardioOn1 = (RadioButton) findViewById(R.id.cardioOn);
		bexternalCardioOn0 = (RadioButton) findViewById(R.id.cardioOff);
		etvalueTrainerID = (EditText) findViewById(R.id.trainerID);
		etvaluePowerID = (EditText) findViewById(R.id.powerID);
		etvalueCardioID = (EditText) findViewById(R.id.cardioID);
		bexternalPowerSensor1 = (RadioButton) findViewById(R.id.externalPowerOn);
		bexternalPowerSensor0 = (RadioButton) findViewById(R.id.externalPowerOff);
		cbmailAuto=(CheckBox) findViewById(R.id.autoMail);
		etmailID=(EditText) findViewById(R.id.mailID);
		cbStravaAuto = (CheckBox) findViewById(R.id.autoStrava);

		// Defaults for a first run: resistance mode, trainer-measured power, no external strap or
		// power sensor, all IDs 0, automatic mail and Strava upload on.
		trainingModeResistance = pref.getBoolean("trainingModeResistance", true);
		powerModeTrainer = pref.getBoolean("powerModeTrainer", true);
		externalCardioOn = pref.getBoolean("externalCardioOn", false);
		valueTrainerID = pref.getInt("valueTrainerID", 0);
		valuePowerID = pref.getInt("valuePowerID", 0);
		valueCardioID = pref.getInt("valueCardioID", 0);
		externalPowerSensor = pref.getBoolean("externalPowerSensor", false);
		mailAuto=pref.getBoolean("mailAuto",true);
		mailID=pref.getString("mailID","");
		stravaAuto=pref.getBoolean("stravaAutoUpload",true);
			cbmailAuto.setChecked(mailAuto);
			cbStravaAuto.setChecked(stravaAuto);
			// INVISIBLE hides the checkbox but keeps its space. It keeps its checked state, and
			// sauvegarder stores that state whether the box is shown or not.
			if((authCode!= null) && !authCode.equals("")) {
				cbStravaAuto.setVisibility(View.VISIBLE);
			} else {
				cbStravaAuto.setVisibility(View.INVISIBLE);
			}
			etmailID.setText(mailID);

		// Each pair of radios is set to opposite values, so exactly one of the pair is checked.
		btrainingModeResistance1.setChecked(trainingModeResistance);
		btrainingModeResistance0.setChecked(!trainingModeResistance);
		bpowerModeTrainer1.setChecked(powerModeTrainer);
		bpowerModeTrainer0.setChecked(!powerModeTrainer);
		bexternalCardioOn1.setChecked(externalCardioOn);
		bexternalCardioOn0.setChecked(!externalCardioOn);
		etvalueTrainerID.setText(Integer.toString(valueTrainerID));
		etvaluePowerID.setText(Integer.toString(valuePowerID));
		etvalueCardioID.setText(Integer.toString(valueCardioID));
		bexternalPowerSensor0.setChecked(!externalPowerSensor);
		bexternalPowerSensor1.setChecked(externalPowerSensor);
		trainerSearch = (ImageButton) findViewById(R.id.trainerSearch);
		powerSearch = (ImageButton) findViewById(R.id.powerSearch);
		cardioSearch = (ImageButton) findViewById(R.id.cardioSearch);
		powerCalibration = (ImageButton) findViewById(R.id.calibrationButton);
		stravaButton = (ImageButton) findViewById(R.id.stravaButton);

		// The number is an index into the list built in SearchOnClickListener.onClick: 2 is
		// fitness equipment, 0 bike power and 7 heart rate.
		trainerSearch.setOnClickListener(new SearchOnClickListener(2));
		powerSearch.setOnClickListener(new SearchOnClickListener(0));
		cardioSearch.setOnClickListener(new SearchOnClickListener(7));
		powerCalibration.setOnClickListener(new CalibrationOnClickListener());
		stravaButton.setOnClickListener(new StravaOnClickListener());
		bupload = (Button) findViewById(R.id.stravaUpload);
		bupload.setOnClickListener(new StravaUploadOnClickListener());


		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage("drawable://" + R.drawable.ic_strava, stravaButton);
	}

	/**
	 * A click releases any earlier connection and requests access to the sensor.
	 * mResultReceiverPower then starts the calibration on success, and
	 * requestFinishedReceiverPwCal reports how it ended.
	 */
	class CalibrationOnClickListener implements Button.OnClickListener {
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mResultReceiverPower = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
			//Handle the result, connecting to events on success or reporting failure to user.
			@Override
			public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode,
			                             DeviceState initialDeviceState) {
				// Only SUCCESS continues the calibration; every other code ends the attempt with
				// at most a toast, and USER_CANCELLED shows nothing.
				switch (resultCode) {
					case SUCCESS:
						pwrPcc = result;
						requestCalibration();
						break;
					case CHANNEL_NOT_AVAILABLE:
						Toast.makeText(getApplicationContext(), "Channel Not Available",
								Toast.LENGTH_SHORT).show();
						break;
					case ADAPTER_NOT_DETECTED:
						Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
						break;
					case BAD_PARAMS:
						//Note: Since we compose all the params ourself, we should never see this result
						Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_SHORT)
								.show();
						break;
					case OTHER_FAILURE:
						Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT)
								.show();
						break;
					case DEPENDENCY_NOT_INSTALLED:
						Toast.makeText(getApplicationContext(), "You need to install ANT Radio Service, ANT+ Plugins Service and ANT USB Service if your phone is not ANT+ native." +
								resultCode, Toast.LENGTH_SHORT).show();
						break;
					case USER_CANCELLED:
						break;
					case UNRECOGNIZED:
						Toast.makeText(getApplicationContext(),
								"PluginLib Upgrade Required?" + resultCode,
								Toast.LENGTH_SHORT).show();
						break;
					case SEARCH_TIMEOUT:
						Toast.makeText(getApplicationContext(), "No power sensor found : " +
								resultCode, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(getApplicationContext(), "Error : " + resultCode,
								Toast.LENGTH_SHORT).show();
						break;
				}
			}

			private void requestCalibration() {
				// The result arrives asynchronously in requestFinishedReceiverPwCal.
				pwrPcc.requestManualCalibration(requestFinishedReceiverPwCal);
			}
		};
		public final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiverPwCal = new AntPlusCommonPcc.IRequestFinishedReceiver() {

			@Override
			//Handle a calibration request finishing, reporting the outcome to the user.
			public void onNewRequestFinished(RequestStatus requestStatus) {
				// The request-finished callback is not assumed to run on the UI thread, so the
				// toasts are posted through the shared activity.
				activity.runOnUiThread(new Runnable() {
					@Override
					//Runs on the UI thread, so the toasts can be shown here.
					public void run() {
						switch (requestStatus) {
							case SUCCESS:
								Toast.makeText(getApplicationContext(), "Manual calibration request send", Toast.LENGTH_SHORT).show();
								// On success the handle is closed and cleared, but pwrPcc keeps
								// its reference, so the next click calls releaseAccess on it
								// first.
								releaseHandlePower.close();
								releaseHandlePower = null;
								break;
							case FAIL_PLUGINS_SERVICE_VERSION:
								Toast.makeText(getApplicationContext(), "Plugin Service Upgrade Required?", Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
						}
					}
				});

			}
		};
		/**
		 * Device state changes are ignored; requestAccess still requires a receiver.
		 */
		AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiverPower = new AntPluginPcc.IDeviceStateChangeReceiver() {
			@Override
			public void onDeviceStateChange(DeviceState newDeviceState) {
			}
		};
		/**
		 * The ID is read from the field as currently typed, not from the saved preference, so it
		 * can be calibrated before saving.
		 */
		private void resetPowerPcc() {
			if (releaseHandlePower != null) {
				releaseHandlePower.close();
			}

			// request access to the power sensor whose ID is entered in the form
			try {
				// Integer.parseInt throws on empty or non-numeric text, and then no access is
				// requested; the earlier handle has already been closed but keeps its reference.
				releaseHandlePower = AntPlusBikePowerPcc.requestAccess(getApplicationContext(), Integer.parseInt(etvaluePowerID.getText().toString()), 0, mResultReceiverPower, mDeviceStateChangeReceiverPower);
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), "The power sensor ID must be a whole number.", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		//Release any previous connection, then request access to the power sensor to calibrate it
		public void onClick(View v) {
			// Runs before resetPowerPcc so the sensor's earlier connection is released before a
			// new one is requested.
			if (pwrPcc != null) {
				// release the old connection to the power sensor if any
				pwrPcc.releaseAccess();
				pwrPcc = null;
			}
			resetPowerPcc();
		}
	}

	/**
	 * Opens the device search for the single device type chosen by the index given at
	 * construction.
	 */
	class SearchOnClickListener implements View.OnClickListener {
		public int deviceType = 0;

		public SearchOnClickListener(int i) {
			super();
			deviceType = i;
		}

		@Override
		public void onClick(View v) {
			// Indices 0 to 11 map in order to the device types below, so the index alone chooses
			// the filter. An index outside that range makes get return null, and EnumSet.add
			// throws NullPointerException on null.
			EnumSet<DeviceType> filter = EnumSet.noneOf(DeviceType.class);
			SparseArray<DeviceType> mDeviceTypeList = new SparseArray<>();
			int i = 0;

			mDeviceTypeList.put(i++, DeviceType.BIKE_POWER); //0
			mDeviceTypeList.put(i++, DeviceType.CONTROLLABLE_DEVICE); //Fitness equipment controllable
			mDeviceTypeList.put(i++, DeviceType.FITNESS_EQUIPMENT);
			mDeviceTypeList.put(i++, DeviceType.BLOOD_PRESSURE);
			mDeviceTypeList.put(i++, DeviceType.GEOCACHE);
			mDeviceTypeList.put(i++, DeviceType.ENVIRONMENT);
			mDeviceTypeList.put(i++, DeviceType.WEIGHT_SCALE);
			mDeviceTypeList.put(i++, DeviceType.HEARTRATE); //7
			mDeviceTypeList.put(i++, DeviceType.BIKE_SPDCAD);
			mDeviceTypeList.put(i++, DeviceType.BIKE_CADENCE);
			mDeviceTypeList.put(i++, DeviceType.BIKE_SPD);
			mDeviceTypeList.put(i++, DeviceType.STRIDE_SDM);

			filter.add(mDeviceTypeList.get(this.deviceType));

			if (filter.isEmpty()) {
				Toast.makeText(activity, "Please select device type(s) to filter on.", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent i2 = new Intent(activity,
						Activity_MultiDeviceSearchSampler.class);

				Bundle b = new Bundle();
				// The filter set goes into an inner Bundle, and that Bundle is attached to the
				// Intent as one extra under its own key.
				b.putSerializable("bipr.ergometer.feceasy.multidevicesearch.filter", filter);

				i2.putExtra("bipr.ergometer.feceasy.multidevicesearch.bundle", b);

				// The search result comes back to this activity with request code 1.
				startActivityForResult(i2, 1);
			}

		}
	}

	class StravaOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			StravaAuthentifAsync stravaAuthentif = new StravaAuthentifAsync();
			// Runs on the thread-pool executor, so it runs alongside other AsyncTasks instead of
			// waiting its turn on the default serial executor.
			stravaAuthentif.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	class StravaUploadOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			StravaUploadAsync stravaUploadAsync = new StravaUploadAsync();
			// Builds the path to a fixed .fit file in the public Downloads directory; the
			// existence check only logs, and the upload task is started with the path either way.
			File f1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+"2016-05-01-09-09-41.fit");
			if(f1.exists())
			{
				Log.d("FECEasy",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+"2016-05-01-09-09-41.fit"+" exists on phone");
			}
			stravaUploadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+"2016-05-01-09-09-41.fit");
		}
	}

}
