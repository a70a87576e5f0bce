/*
 * Android screen for a trainer workout: it shows live figures that WorkoutService broadcasts and
 * sends target changes back through broadcasts. onCreate binds the views for the current
 * orientation, resets the counters and calls restaurer. restaurer inflates the layout again, reads
 * the settings from the default shared preferences and attaches every button listener. The Start
 * button runs demarrer, which starts the service and registers a ReceptionDonnees receiver; each
 * broadcast it gets is copied into the public fields and drawn by metAJourDonnees. Target buttons
 * call envoyerIntent, and onDestroy unregisters the receiver and stops the service.
 */
package bipr.ergometer.feceasy;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.fabric.sdk.android.Fabric;

public class FECEasyMenu extends AppCompatActivity {

    /**
     * Static handle to the current instance, set by demarrer, restaurer and onCreate; demarrer
     * registers the receiver through it and ConsigneOnClickListener uses it as the Context for
     * colour lookups.
     */
    public static Activity activity;
    /**
     * Static; onCreate clears it in portrait, but restaurer runs afterwards and sets it from the
     * "externalCardioOn" preference.
     */
    public static Boolean hrSensorActif = false;
    /**
     * A DialogSaveQuit made in onCreate and shown by the save button.
     */
    public DialogFragment confirmation;
    public Boolean capteurPuissanceExterne;
    public float distanceIniCapPuissance;
    public int trainerTrouve;

	public Button startBouton ;
    public TextView afficheurANT;
	public ImageView trainerImage;

    public long calories;
    public float distance;
    public long accpower;
    public float speed;
    public float elapsedtime;
    public String crankp;
    public int lap;

	/**
	 * Stays 0 in this class, so each restaurer call resets valeurPuissanceCible to 0.
	 */
	private long debutActivite = 0;
	
	/**
	 * Elapsed activity time in milliseconds, taken from the broadcast; -1 is shown as "Invalid".
	 */
	public long tempsActivite = 0;
	/**
	 * Watt target used for the red/green colouring of measured power; only an ergometer-mode
	 * target button with powerModeTrainer off writes it.
	 */
	public int valeurPuissanceCible = 0 ;
    public int cadence = 0;


	public TextView puissanceCible;
	public TextView puissanceMesuree;

    public TextView puissanceTrainer;

	public TextView frequenceCardiaque;
	public Button augmenterPuissance ;

    public TextView tv_speed ;
    public TextView tv_accpower ;
    public TextView tv_calories ;
    public TextView tv_crankp ;
    public EditText cranklength ;
    public TextView tv_lap ;

    public  TextView tv_time ;
    public  TextView tv_distance ;
    public  TextView tv_elapsedtime ;
    public  TextView tv_cadence ;
    public TextView fecMode;
    /**
     * True once demarrer has registered a receiver; demarrer and onDestroy check it before
     * unregistering.
     */
    public Boolean departDonne;
	
	public Button consigne1 ;
	public Button consigne2 ;
	public Button consigne3 ;
	public Button consigne4 ;
	public Button consigne5 ;
	public Button consigne6 ;
	public Button consigne7 ;
	public Button consigne8 ;
    public ProgressBar progressBar;


    public Button requestCrankP ;
    public Button manualCrankP ;
    public ImageView iClock ;
    public ImageView iDst ;
    public ImageView iCible ;
    public ImageView iPower ;
    public ImageView iHR ;
    public ImageView iCAD ;
	
	public int valeurConsigne1;
	public int valeurConsigne2;
	public int valeurConsigne3;
	public int valeurConsigne4;
	public int valeurConsigne5;
	public int valeurConsigne6;
	public int valeurConsigne7;
	public int valeurConsigne8;
	
	/**
	 * Static heart rate; reset to 0 in onCreate, then overwritten by each broadcast.
	 */
	public static int hr = 0;
	public int puissance ;

    public int vpuissanceTrainer ;

	/**
	 * The receiver registered by the latest demarrer call; null until Start is pressed.
	 */
	public ReceptionDonnees receveurDonnees;
    public Boolean cadencePuissanceExterne;
    public Boolean calculatedCadenceExterne;

    public AntPlusHeartRatePcc hrPcc = null;
	public AntPlusBikePowerPcc pwrPcc = null;

    protected PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;

    public AntPlusFitnessEquipmentPcc fePccFEC = null;
    public PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandleFEC = null;
	public PccReleaseHandle<AntPlusBikePowerPcc> releaseHandlePower = null;

    /**
     * Settings loaded by restaurer from the default shared preferences; the three ids default to
     * 0.
     */
    Boolean externalCardioOn;
    Boolean powerModeTrainer;
    Boolean trainingModeResistance;
    Boolean externalPowerSensor;
    int valueTrainerID;
    int valuePowerID;
    int valueCardioID;

    /**
     * Resistance setpoint from the "consigneTrainer" extra; metAJourDonnees casts it to int for
     * the progress bar, so 37.8 shows as 37.
     */
    public float consigneResistance = 1.0f;
    public  int  indiceTabPuissance ;

    /**
     * Set to the current wall-clock time in milliseconds by onCreate.
     */
    public long passageDerniereConsigne;

    /**
     * Start button action: starts WorkoutService, listens for its broadcasts and resets the
     * counters. Each call replaces the receiver of the previous call.
     */
    public void demarrer(){

        // Demarrer le service ant
        startService(new Intent(FECEasyMenu.this, WorkoutService.class));
        // Must be set before the next two lines, which unregister and register through this static
        // field.
        activity = FECEasyMenu.this;
        // Unregisters the previous receiver so that pressing Start again leaves one receiver;
        // otherwise each broadcast would reach every registered receiver and run metAJourDonnees
        // once per receiver.
        if (departDonne) activity.unregisterReceiver(receveurDonnees);
        receveurDonnees = new ReceptionDonnees();
        IntentFilter filtrePuissance = new IntentFilter(ReceptionDonnees.DONNEE);

        // Attacher le lecteur de messages au service
        activity.registerReceiver(receveurDonnees, filtrePuissance);
        // Lets later Start presses and onDestroy know a receiver is registered.
        departDonne = true;

        // These counters are cleared locally; the next broadcast overwrites them with the
        // service's values.
        calories = 0 ;
        elapsedtime = 0;
        accpower =  0;
        lap=0;

        // Locking the current orientation stops a rotation from recreating the activity;
        // recreation would run onDestroy, which stops WorkoutService.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }


	@Override
	public void onResume()
	{
		super.onResume();
	}



    /**
     * Trainer state from the "etatTrainer" extra; onCreate sets -1, and metAJourDonnees maps 1 and
     * 2 to pink, 3 to white and any other value to black.
     */
    public int etatTrainer ;

	/**
	 * Inflates the layout again and rebinds the views, replacing those found in onCreate, so
	 * listeners must be attached here to the new views; also called from onRestoreInstanceState.
	 */
	public void restaurer() {

		// Restaurer les preferences
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);

        Typeface tf =Typeface.createFromAsset(getAssets(),
                "fonts/Digit.TTF");

		activity = FECEasyMenu.this;


        // Defaults when a key is missing: resistance mode and trainer power mode on, external
        // cardio and external power sensor off.
        trainingModeResistance = preferenceManager.getBoolean("trainingModeResistance",true);
		powerModeTrainer = preferenceManager.getBoolean("powerModeTrainer",true);
		externalCardioOn = preferenceManager.getBoolean("externalCardioOn", false);

        valueTrainerID = preferenceManager.getInt("valueTrainerID",0);
        valuePowerID = preferenceManager.getInt("valuePowerID",0);
        valueCardioID = preferenceManager.getInt("valueCardioID",0);

        externalPowerSensor = preferenceManager.getBoolean("externalPowerSensor",false) ;

        // Reads the same key as externalCardioOn, so both hold the same setting.
        hrSensorActif = preferenceManager.getBoolean("externalCardioOn", false);

        // Portrait uses the plain ids; any other orientation uses the landscape layout, whose ids
        // carry an "l" prefix.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            FECEasyMenu.this.setContentView(R.layout.activity_feceasy_menu);
            startBouton = (Button) findViewById(R.id.dummy_button);
            afficheurANT = (TextView) findViewById(R.id.frequenceCardiaque);
            puissanceCible = (TextView) findViewById(R.id.puissanceCible);
            puissanceMesuree = (TextView) findViewById(R.id.puissanceMesuree);
            frequenceCardiaque = (TextView) findViewById(R.id.frequenceCardiaque);
            augmenterPuissance = (Button) findViewById(R.id.augmenterPuissance);
            tv_cadence = (TextView) findViewById(R.id.tv_cadence);
            tv_time = (TextView) findViewById(R.id.tv_time);
            tv_distance = (TextView) findViewById(R.id.tv_distance);
            fecMode = (TextView) findViewById(R.id.fecmode);
            puissanceTrainer = (TextView) findViewById(R.id.puissanceExterne);

            // The portrait branch also clears capteurPuissanceExterne; the landscape branch leaves
            // it as it was.
            hr = 0;
            cadencePuissanceExterne = false;
            capteurPuissanceExterne = false;
            calculatedCadenceExterne = false;
            consigne1 = (Button) findViewById(R.id.consigne1);
            consigne2 = (Button) findViewById(R.id.consigne2);
            consigne3 = (Button) findViewById(R.id.consigne3);
            consigne4 = (Button) findViewById(R.id.consigne4);
            consigne5 = (Button) findViewById(R.id.consigne5);
            consigne6 = (Button) findViewById(R.id.consigne6);
            consigne7 = (Button) findViewById(R.id.consigne7);
            consigne8 = (Button) findViewById(R.id.consigne8);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            trainerImage = (ImageView) findViewById(R.id.trainerImage);

            tv_speed = (TextView) findViewById(R.id.speed);
            tv_accpower = (TextView) findViewById(R.id.accpower);
            tv_crankp = (TextView) findViewById(R.id.crankp);
            tv_lap = (TextView) findViewById(R.id.lap);
            tv_elapsedtime = (TextView) findViewById(R.id.elapsedtime);
            tv_calories = (TextView) findViewById(R.id.calories);
            requestCrankP = (Button) findViewById(R.id.crank) ;
            manualCrankP = (Button) findViewById(R.id.mcrank) ;
            cranklength = (EditText) findViewById(R.id.cranklength) ;

            iClock = (ImageView) findViewById(R.id.iClock) ;
            iDst = (ImageView) findViewById(R.id.iDst) ;
            iCible = (ImageView) findViewById(R.id.iCible) ;
            iPower = (ImageView) findViewById(R.id.iPower) ;
            iHR = (ImageView) findViewById(R.id.iHR) ;
            iCAD = (ImageView) findViewById(R.id.iCAD) ;

            ImageLoader imageLoader=ImageLoader.getInstance();
            imageLoader.displayImage("drawable://" + R.drawable.trainer, trainerImage);

            imageLoader.displayImage("drawable://" + R.drawable.ic_clock, iClock);
            imageLoader.displayImage("drawable://" + R.drawable.ic_distance, iDst);
            imageLoader.displayImage("drawable://" + R.drawable.ic_target, iCible);
            imageLoader.displayImage("drawable://" + R.drawable.ic_power, iPower);
            imageLoader.displayImage("drawable://" + R.drawable.ic_heart, iHR);
            imageLoader.displayImage("drawable://" + R.drawable.ic_cadence, iCAD);

        } else {

            // Same bindings as the portrait branch, using the landscape ids.
            FECEasyMenu.this.setContentView(R.layout.activity_feceasy_menu_landscape);
            startBouton = (Button) findViewById(R.id.ldummy_button);
            afficheurANT = (TextView) findViewById(R.id.lfrequenceCardiaque);
            puissanceCible = (TextView) findViewById(R.id.lpuissanceCible);
            puissanceMesuree = (TextView) findViewById(R.id.lpuissanceMesuree);
            frequenceCardiaque = (TextView) findViewById(R.id.lfrequenceCardiaque);
            augmenterPuissance = (Button) findViewById(R.id.laugmenterPuissance);
            tv_cadence = (TextView) findViewById(R.id.ltv_cadence);
            tv_time = (TextView) findViewById(R.id.ltv_time);
            tv_distance = (TextView) findViewById(R.id.ltv_distance);
            fecMode = (TextView) findViewById(R.id.lfecmode);
            puissanceTrainer = (TextView) findViewById(R.id.lpuissanceExterne);

            hr = 0;
            cadencePuissanceExterne = false;
            calculatedCadenceExterne = false;
            consigne1 = (Button) findViewById(R.id.lconsigne1);
            consigne2 = (Button) findViewById(R.id.lconsigne2);
            consigne3 = (Button) findViewById(R.id.lconsigne3);
            consigne4 = (Button) findViewById(R.id.lconsigne4);
            consigne5 = (Button) findViewById(R.id.lconsigne5);
            consigne6 = (Button) findViewById(R.id.lconsigne6);
            consigne7 = (Button) findViewById(R.id.lconsigne7);
            consigne8 = (Button) findViewById(R.id.lconsigne8);
            progressBar = (ProgressBar) findViewById(R.id.lprogressBar);
            trainerImage = (ImageView) findViewById(R.id.ltrainerImage);
            tv_speed = (TextView) findViewById(R.id.lspeed);
            tv_accpower = (TextView) findViewById(R.id.laccpower);
            tv_crankp = (TextView) findViewById(R.id.lcrankp);

            tv_lap = (TextView) findViewById(R.id.llap);
            tv_elapsedtime = (TextView) findViewById(R.id.lelapsedtime);
            tv_calories = (TextView) findViewById(R.id.lcalories);
            requestCrankP = (Button) findViewById(R.id.lcrank);
            manualCrankP = (Button) findViewById(R.id.lmcrank);
            cranklength = (EditText) findViewById(R.id.lcranklength);
            iClock = (ImageView) findViewById(R.id.ilClock);
            iDst = (ImageView) findViewById(R.id.ilDst);
            iCible = (ImageView) findViewById(R.id.ilCible);
            iPower = (ImageView) findViewById(R.id.ilPower);
            iHR = (ImageView) findViewById(R.id.ilHR);
            iCAD = (ImageView) findViewById(R.id.ilCAD);

            ImageLoader imageLoader=ImageLoader.getInstance();
			imageLoader.displayImage("drawable://" + R.drawable.trainer, trainerImage);

            imageLoader.displayImage("drawable://" + R.drawable.ic_clock, iClock);
            imageLoader.displayImage("drawable://" + R.drawable.ic_distance, iDst);
            imageLoader.displayImage("drawable://" + R.drawable.ic_target, iCible);
            imageLoader.displayImage("drawable://" + R.drawable.ic_power, iPower);
            imageLoader.displayImage("drawable://" + R.drawable.ic_heart, iHR);
            imageLoader.displayImage("drawable://" + R.drawable.ic_cadence, iCAD);

        }


        // On cache la barre de progression en mode puissance trainer ou resistance

        if (powerModeTrainer || trainingModeResistance)
            progressBar.setVisibility(View.INVISIBLE);

			// Ergometer mode: the eight targets are watts from the preferences "target1" to
			// "target8", which default to 50 to 400 in steps of 50.
			if (!trainingModeResistance) {


				valeurConsigne1 = preferenceManager.getInt("target1",50) ;
				valeurConsigne2 = preferenceManager.getInt("target2",100);
				valeurConsigne3 = preferenceManager.getInt("target3",150) ;
				valeurConsigne4 = preferenceManager.getInt("target4",200);
				valeurConsigne5 = preferenceManager.getInt("target5",250) ;
				valeurConsigne6 = preferenceManager.getInt("target6",300);
				valeurConsigne7 = preferenceManager.getInt("target7",350) ;
				valeurConsigne8 = preferenceManager.getInt("target8",400);

                fecMode.setText("Ergometer");
				consigne1.setText(Integer.toString(valeurConsigne1));
				consigne2.setText(Integer.toString(valeurConsigne2));
				consigne3.setText(Integer.toString(valeurConsigne3));
				consigne4.setText(Integer.toString(valeurConsigne4));
				consigne5.setText(Integer.toString(valeurConsigne5));
				consigne6.setText(Integer.toString(valeurConsigne6));
				consigne7.setText(Integer.toString(valeurConsigne7));
				consigne8.setText(Integer.toString(valeurConsigne8));

		} else {

				// Resistance mode: fixed percentages 0, 12, 25, 50, 62, 75, 88 and 100, shown with
				// a " %" suffix.
				valeurConsigne1 = 0 ;
				valeurConsigne2 = 12;
				valeurConsigne3 = 25;
				valeurConsigne4 = 50;
				valeurConsigne5 = 62 ;
				valeurConsigne6 = 75;
				valeurConsigne7 = 88 ;
				valeurConsigne8 = 100;
                fecMode.setText("Resistance");
				consigne1.setText(Integer.toString(valeurConsigne1)+" %");
				consigne2.setText(Integer.toString(valeurConsigne2)+" %");
				consigne3.setText(Integer.toString(valeurConsigne3)+" %");
				consigne4.setText(Integer.toString(valeurConsigne4)+" %");
				consigne5.setText(Integer.toString(valeurConsigne5)+" %");
				consigne6.setText(Integer.toString(valeurConsigne6)+" %");
				consigne7.setText(Integer.toString(valeurConsigne7)+" %");
				consigne8.setText(Integer.toString(valeurConsigne8)+" %");

		}

		// Each listener keeps the value it was built with, so a later change to valeurConsigneN
		// only takes effect when restaurer builds new listeners.
		consigne1.setOnClickListener(new ConsigneOnClickListener(valeurConsigne1));
		consigne2.setOnClickListener(new ConsigneOnClickListener(valeurConsigne2));
		consigne3.setOnClickListener(new ConsigneOnClickListener(valeurConsigne3));
		consigne4.setOnClickListener(new ConsigneOnClickListener(valeurConsigne4));
		consigne5.setOnClickListener(new ConsigneOnClickListener(valeurConsigne5));
		consigne6.setOnClickListener(new ConsigneOnClickListener(valeurConsigne6));
		consigne7.setOnClickListener(new ConsigneOnClickListener(valeurConsigne7));
		consigne8.setOnClickListener(new ConsigneOnClickListener(valeurConsigne8));

        // Asks the running service for a crank request; nothing happens while
        // WorkoutService.antservice is null.
        requestCrankP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (WorkoutService.antservice!=null)
                    WorkoutService.antservice.requeteCrank();


            }
        });

        manualCrankP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empty or non-numeric text makes parseFloat throw NumberFormatException; the user is
                // told and nothing is sent.
                try {
                    float crankl = Float.parseFloat(cranklength.getText().toString());
                    if (WorkoutService.antservice!=null)
                        WorkoutService.antservice.manualCrank(crankl);
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "The crank length must be a number.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Clears the displayed target state each time the layout is restored.
        if (debutActivite == 0)
            valeurPuissanceCible = 0 ;

		// The digital font is applied only to the main readouts, not to speed, calories, lap or
		// elapsed time.
		if (tf!=null) {

            puissanceMesuree.setTypeface(tf);
			puissanceTrainer.setTypeface(tf);
			afficheurANT.setTypeface(tf);
			puissanceCible.setTypeface(tf);
            tv_time.setTypeface(tf);
            tv_cadence.setTypeface(tf);
            tv_distance.setTypeface(tf);
		}

		// Start and save listeners are attached only when the layout holds those buttons.
		if (startBouton != null)
		    startBouton.setOnClickListener(new StartOnClickListener());

		if (augmenterPuissance != null)
		    augmenterPuissance.setOnClickListener(new EnregistrerOnClickListener());

		// Before API 21 the start, save and target button texts are set to black.
		if(Build.VERSION.SDK_INT < 21 && augmenterPuissance != null && startBouton != null ) {
            startBouton.setTextColor(ContextCompat.getColor(this, R.color.noir));
            augmenterPuissance.setTextColor(ContextCompat.getColor(this, R.color.noir));
			razCouleurConsigne();
		}

    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Crashlytics is started before any layout work, so later crashes in onCreate are
		// reported.
		Fabric.with(this, new Crashlytics());

        // Initial states: no trainer found, trainer state -1 (black tint) and no receiver
        // registered yet.
        trainerTrouve = 0 ;
        etatTrainer = -1;
        departDonne = false;

        // These bindings are needed for the calls below, although restaurer inflates the layout
        // again and rebinds them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            FECEasyMenu.this.setContentView(R.layout.activity_feceasy_menu);
            startBouton = (Button) findViewById(R.id.dummy_button);
            afficheurANT = (TextView) findViewById(R.id.frequenceCardiaque);
            puissanceCible = (TextView) findViewById(R.id.puissanceCible);
            puissanceMesuree = (TextView) findViewById(R.id.puissanceMesuree);
            frequenceCardiaque = (TextView) findViewById(R.id.frequenceCardiaque);
            augmenterPuissance = (Button) findViewById(R.id.augmenterPuissance);
            tv_cadence = (TextView) findViewById(R.id.tv_cadence);
            tv_time = (TextView) findViewById(R.id.tv_time);
            tv_distance = (TextView) findViewById(R.id.tv_distance);
            fecMode = (TextView) findViewById(R.id.fecmode);
            puissanceTrainer = (TextView) findViewById(R.id.puissanceExterne);

            hr = 0;
            cadencePuissanceExterne = false;
            capteurPuissanceExterne = false;
            hrSensorActif = false;
            calculatedCadenceExterne = false;
            consigne1 = (Button) findViewById(R.id.consigne1);
            consigne2 = (Button) findViewById(R.id.consigne2);
            consigne3 = (Button) findViewById(R.id.consigne3);
            consigne4 = (Button) findViewById(R.id.consigne4);
            consigne5 = (Button) findViewById(R.id.consigne5);
            consigne6 = (Button) findViewById(R.id.consigne6);
            consigne7 = (Button) findViewById(R.id.consigne7);
            consigne8 = (Button) findViewById(R.id.consigne8);

        } else {

            FECEasyMenu.this.setContentView(R.layout.activity_feceasy_menu_landscape);
            startBouton = (Button) findViewById(R.id.ldummy_button);
            afficheurANT = (TextView) findViewById(R.id.lfrequenceCardiaque);
            puissanceCible = (TextView) findViewById(R.id.lpuissanceCible);
            puissanceMesuree = (TextView) findViewById(R.id.lpuissanceMesuree);
            frequenceCardiaque = (TextView) findViewById(R.id.lfrequenceCardiaque);
            augmenterPuissance = (Button) findViewById(R.id.laugmenterPuissance);
            tv_cadence = (TextView) findViewById(R.id.ltv_cadence);
            tv_time = (TextView) findViewById(R.id.ltv_time);
            tv_distance = (TextView) findViewById(R.id.ltv_distance);
            fecMode = (TextView) findViewById(R.id.lfecmode);
            puissanceTrainer = (TextView) findViewById(R.id.lpuissanceExterne);

            hr = 0;
            cadencePuissanceExterne = false;
            calculatedCadenceExterne = false;
            consigne1 = (Button) findViewById(R.id.lconsigne1);
            consigne2 = (Button) findViewById(R.id.lconsigne2);
            consigne3 = (Button) findViewById(R.id.lconsigne3);
            consigne4 = (Button) findViewById(R.id.lconsigne4);
            consigne5 = (Button) findViewById(R.id.lconsigne5);
            consigne6 = (Button) findViewById(R.id.lconsigne6);
            consigne7 = (Button) findViewById(R.id.lconsigne7);
            consigne8 = (Button) findViewById(R.id.lconsigne8);

        }

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Init donnees
		consigneResistance = 1.0f ;
		// Starting values; the service's broadcasts overwrite the shared ones once Start is
		// pressed.
		passageDerniereConsigne = System.currentTimeMillis() ;
        indiceTabPuissance  = 0 ;
        hr = 0;
        puissance = 0 ;
        distance = 0;
        cadence = 0;

        calories = 0 ;
        elapsedtime = 0;

        activity = FECEasyMenu.this;
		// Built once here and reused on every press of the save button.
		confirmation = new DialogSaveQuit();

		// Must run before razCouleurConsigne, which uses the target buttons that restaurer binds.
		restaurer() ;
		
        razCouleurConsigne();

        // Unlike restaurer, this does not check the two buttons for null.
        if(Build.VERSION.SDK_INT < 21 ) {
            startBouton.setTextColor(ContextCompat.getColor(this, R.color.noir));
            augmenterPuissance.setTextColor(ContextCompat.getColor(this, R.color.noir));
        }

        // Set to -1 here and not read anywhere in this class.
        distanceIniCapPuissance = -1 ;

        // Locks the current orientation from the start, so only the layout chosen above is used
        // during the session.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs restaurer a second time after the restore, re-reading preferences, rebuilding the
        // views and clearing the target again.
        super.onRestoreInstanceState(savedInstanceState);
        restaurer() ;
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {


        // No extra state goes into the bundle; on recreation onCreate resets the counters anyway.
        super.onSaveInstanceState(savedInstanceState);

    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();


		// receveurDonnees is assigned only in demarrer, which also sets departDonne, so in this
		// class both tests are true together.
		if (receveurDonnees != null || departDonne) {
			unregisterReceiver(receveurDonnees);

		}
        // Ending the activity also stops the workout service, so no session outlives this screen.
        stopService(new Intent(FECEasyMenu.this, WorkoutService.class));


	}
	
	/**
	 * Remet a zero toutes les couleurs des consignes
	 */
	public void razCouleurConsigne()
	{
        // Unselected targets are white from API 21 on and black below it; ConsigneOnClickListener
        // then marks the chosen one in pink.
        if (Build.VERSION.SDK_INT >= 21) {
            consigne1.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne2.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne3.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne4.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne5.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne6.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne7.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            consigne8.setTextColor(ContextCompat.getColor(this, R.color.blanc));
        } else {
            consigne1.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne2.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne3.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne4.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne5.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne6.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne7.setTextColor(ContextCompat.getColor(this, R.color.noir));
            consigne8.setTextColor(ContextCompat.getColor(this, R.color.noir));
        }
	}

	/**
	 * Affichage sur l'ecran d'accueil les valeurs de l'activité en cours.
	 */
	public void metAJourDonnees() {


        // -1 is the service's marker for an unknown time.
        if (tempsActivite == -1)
            tv_time.setText("Invalid");
        else {
            // Splits the milliseconds, for example 3725000 ms gives 1 hour, 2 minutes and 5
            // seconds, shown as "1:2:05"; only the seconds are padded with a zero.
            long hours = tempsActivite / (60*60*1000);
            long minutes = (tempsActivite - hours*(60*60*1000)) / (60*1000);
            long seconds = (tempsActivite - minutes*(60*1000) - hours*(60*60*1000))/1000;

            if (hours>0) {
                if (seconds<10)
                    tv_time.setText(Long.toString(hours)+":"+Long.toString(minutes)+":"+"0"+Long.toString(seconds));
                else
                    tv_time.setText(Long.toString(hours)+":"+Long.toString(minutes)+":"+Long.toString(seconds));
            } else {
                if (seconds<10)
                    tv_time.setText(Long.toString(minutes) + ":" + "0" + Long.toString(seconds));
                else
                    tv_time.setText(Long.toString(minutes) + ":" + Long.toString(seconds));
            }
        }
        // -1 marks an unknown distance.
        if (distance == -1)
            tv_distance.setText("Invalid");
        else {
            // Drops everything below a hundredth, then divides by ten, so 12345 is shown as 12.3,
            // the distance divided by 1000 and cut to one decimal.
            long dst = (long) (distance/100);
            float dstf = dst / 10f;
            tv_distance.setText(Float.toString(dstf));
        }

		/* Mise a jour du UI principal */
        int sp = (int) (speed*10);
        float spf = sp /10f ;
        if (speed >= 0) {
            tv_speed.setText(Float.toString(spf));
        } else
            tv_speed.setText("-");

		// Negative values are shown as "-" for each of the readouts below.
		if (puissance >= 0)  {
			puissanceMesuree.setText(Integer.toString(puissance));
		} else
			puissanceMesuree.setText("-");
		
		if (vpuissanceTrainer >= 0) {
			puissanceTrainer.setText(Integer.toString(vpuissanceTrainer));
		} else
			puissanceTrainer.setText("-");
		
		if (cadence >= 0) {
            tv_cadence.setText(Integer.toString(cadence));
		} else
            tv_cadence.setText("-");

		if (hr >=0) {
			frequenceCardiaque.setText(Integer.toString(hr));
		} else
			frequenceCardiaque.setText("-");

        if (calories >=0) {
            tv_calories.setText(Long.toString(calories));
        } else
            tv_calories.setText("-");

        if (elapsedtime >=0) {
            tv_elapsedtime.setText(Integer.toString((int) elapsedtime));
        } else
            tv_elapsedtime.setText("-");

        // Shows the resistance setpoint cut to an int.
        progressBar.setProgress((int) consigneResistance);


        // Afficher des informations en couleur
		if (!trainingModeResistance) {
			if (externalPowerSensor) {
				// Relative shortfall from the target: with a target of 200, 170 W gives 0.15
				// (red), 230 W gives -0.15 (green), and anything within ten percent stays white.
				// With a target of 0 the float division gives -Infinity for positive power (green)
				// or NaN for zero power, which fails both tests and gives white.
				float variation = (float) (valeurPuissanceCible - puissance) / valeurPuissanceCible;

				if (variation > 0.1f) {
					if (puissanceMesuree !=null)
                        puissanceMesuree.setTextColor(ContextCompat.getColor(this, R.color.rouge));
				} else if (variation < -0.1f) {
					if (puissanceMesuree !=null)
                        puissanceMesuree.setTextColor(ContextCompat.getColor(this, R.color.vert));
				} else {
					if (puissanceMesuree !=null)
                        puissanceMesuree.setTextColor(ContextCompat.getColor(this, R.color.blanc));
				}
			}
			
		} 

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            if (findViewById(R.id.progressBar4) != null) {
                ((ProgressBar)findViewById(R.id.progressBar4)).setProgress(WorkoutService.P);
                ((ProgressBar)findViewById(R.id.progressBar2)).setProgress(WorkoutService.I);
                ((ProgressBar)findViewById(R.id.progressBar3)).setProgress(WorkoutService.D);
            }
        }

        // A negative accumulated power or lap leaves the previous text in place instead of showing
        // "-".
        if (accpower>=0) {
            tv_accpower.setText(Long.toString(accpower));
        }

        tv_crankp.setText(crankp);

        if (lap>=0) {
            tv_lap.setText(Integer.toString(lap));
        }

		// Tints need API 21; older devices keep the default image background.
		if (trainerImage != null && Build.VERSION.SDK_INT >= 21) {
			switch (etatTrainer) {
				case -1 :
					trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.noir)));
					break;
				case 0 :
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.noir)));
					break;
				case 1 :
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.rose)));
					break;
				case 2 :
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.rose)));
					break;
				case 3 :
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blanc)));
					break;
				case 4 :
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.noir)));
					break;
				default:
                    trainerImage.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.noir)));
			}
		}
	}



	/**
	 * Lecteur des donnees diffusees par le service d'entrainement.
	 */
	public  class ReceptionDonnees extends  BroadcastReceiver 
	{
		/**
		 * Action name the service must broadcast with for this receiver to get its data.
		 */
		public static final String DONNEE = "bipr.intent.action.RECEPTION" ;

		@Override
		public void onReceive(Context contexte, Intent intention)
		{
			// Bundle getters return 0, 0f, 0L or null for a missing key, so a broadcast that lacks
			// a key resets that field.
			Bundle valeurs  = intention.getExtras();
			if (valeurs != null)
			{
                distance= valeurs.getFloat("distance");
				puissance = valeurs.getInt("puissance");
				vpuissanceTrainer = valeurs.getInt("puissanceTrainer");
				tempsActivite = valeurs.getLong("tempsActivite");
				hr = valeurs.getInt("frequenceCardiaque");
                cadence = valeurs.getInt("cadence");
				etatTrainer = valeurs.getInt("etatTrainer");
				consigneResistance = valeurs.getFloat("consigneTrainer");
                speed = valeurs.getFloat("speed");
                accpower = valeurs.getLong("accpower");
                crankp = valeurs.getString("crankp");
                lap = valeurs.getInt("lap");
                calories = valeurs.getLong("calories");
                elapsedtime = valeurs.getFloat("elapsedtime");

				// A receiver registered with registerReceiver and no handler runs on the main
				// thread, so it can update the views directly.
				metAJourDonnees() ;
			}
		}
    }
	
	/* Classe decrivant un bouton de consigne */

	class ConsigneOnClickListener implements View.OnClickListener
	{
		/**
		 * Target value fixed when restaurer builds the listener: watts in ergometer mode, percent
		 * in resistance mode.
		 */
		public int consigne = 0 ;

		public ConsigneOnClickListener(int valeur)
		{
			consigne = valeur ;
		}

		@Override
		public void onClick(View v) {
			// Mode resistance : envoie la consigne du bouton en pourcent
			// Mode puissance : on modifie la puissance cible

			if(trainingModeResistance)
			{
				envoyerIntent(consigne);
                puissanceCible.setText(Integer.toString(consigne));
			} else
			{
				if (!powerModeTrainer) {
					valeurPuissanceCible = consigne;
                    puissanceCible.setText(Integer.toString(consigne));
					envoyerIntent(consigne) ;
				} else {
					envoyerIntent(consigne);
                    puissanceCible.setText(Integer.toString(consigne));
				}
			}

			// Resets all eight target colours and then marks only the pressed button in pink.
			razCouleurConsigne() ;
			Button but = (Button) v ;
            but.setTextColor(ContextCompat.getColor(FECEasyMenu.activity, R.color.rose));
            }
	}

    /* Classe decrivant le bouton start */

    class StartOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {

            demarrer();
        }
    }
	
	/* Classe decrivant le bouton enregistrer */
	
	class EnregistrerOnClickListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v)
        {
			// Uses the framework fragment manager, since confirmation is an
			// android.app.DialogFragment.
			confirmation.show(getFragmentManager(), "saveWorkout");
		}
	}
	
	
	/* Envoyer l'intention changeant la consigne du FE a travers le service */
	public void envoyerIntent(int consigne)
	{
        // Broadcasts the mode flag and the target value under "bipr.intent.action.CONSIGNE"; the
        // receiver registered for that action decides how to apply them.
        Intent intent = new Intent("bipr.intent.action.CONSIGNE");
        intent.putExtra("modeResistance", trainingModeResistance);
        intent.putExtra("consigne", consigne);
		sendBroadcast(intent);
	}

    /* Arreter le service d'entrainement */
    public void sauverEtQuitter(){
        // Only stops the service; the activity stays open and its receiver stays registered until
        // onDestroy.
        stopService(new Intent(FECEasyMenu.this, WorkoutService.class));
    }
}
