/*
 * Runs as a sticky Android service that connects over ANT+ to a fitness-equipment trainer and,
 * depending on preferences, to an external power meter and a heart-rate strap, then turns their
 * events into live workout figures. onCreate resets the shared static and instance state, reads
 * the preferences, registers ReceptionConsigne for target changes and calls handleReset. The
 * access requests started there answer asynchronously in result receivers, which subscribe to each
 * device's data events. In trainer power mode a target in watts goes to the trainer as a target
 * power; otherwise the power-meter callback runs a PID loop that sends a basic resistance
 * percentage at most every DT ms. Each data path stores figures in fields, appends Enregistrement
 * rows to listeEnregistrement and calls envoyerIntent to broadcast them, while onDestroy closes
 * the handles and starts a single SqliteExport through sauverEtQuitter.
 */
package bipr.ergometer.feceasy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.garmin.fit.DateTime;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Never bound; the UI exchanges data with it through broadcasts (CONSIGNE in,
 * bipr.intent.action.RECEPTION out), the static antservice reference and the static fields.
 */
public class WorkoutService extends Service {

    /**
     * Set only when heart-rate access succeeds; while it stays null, heart rate reported by the
     * trainer is used instead.
     */
    public AntPlusHeartRatePcc hrPcc = null; //Capteur cardio
    public AntPlusBikePowerPcc pwrPcc = null; //Capteur puissance
    /**
     * Handle of the heart-rate access request; resetHRPcc closes it before asking again, and
     * onDestroy and sauverEtQuitter close it on shutdown.
     */
    protected PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;
    /**
     * Set by the trainer access receiver on SUCCESS; every resistance or target command checks it
     * for null first, so no command reaches a trainer that is not connected.
     */
    public AntPlusFitnessEquipmentPcc fePccFEC = null; //Trainer
    public PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandleFEC = null;
    public PccReleaseHandle<AntPlusBikePowerPcc> releaseHandlePower = null;

    /**
     * Static save-once guard: set after sauverEtQuitter starts an export, so later calls from the
     * time limit or onDestroy do nothing; onCreate clears it for each new session.
     */
    public static Boolean envoiEffectue;

    /**
     * valeurPuissanceCible is the setpoint in watts the PID loop chases; passeConsigneResistance
     * also writes a resistance value into it.
     */
    public static int hr = 0, valeurPuissanceCible = 0, cadence = 0;
    /**
     * Trainer state code sent in broadcasts: -1 until the first state event, then 0 asleep, 1
     * ready, 2 in use, 3 paused, 4 for off or any other state.
     */
    public int etatTrainer;
    public final float DELTA_WATT_10PCT_R = 30;
    /**
     * Last resistance percentage computed or sent; the PID adds its correction to this value, and
     * it starts at 1, the bottom of the 1 to 100 range the PID clamps to.
     */
    public float consigneResistance = 1;
    public static Boolean hrSensorActif = false;
    public int puissanceTrainer = 0;

    /**
     * estTimestamp of the previous wheel-speed event, 0 meaning none yet; the gap to the next
     * event is used to integrate distance from speed.
     */
    public long instantDernierSpeed;
    /**
     * First cumulative wheel distance from the power meter, -1 until it arrives; later readings
     * are reported relative to it.
     */
    public float distanceIniCapPuissance;

    /**
     * Latest live figures, static and overwritten by whichever source callback fires last;
     * envoyerIntent and each Enregistrement take a snapshot of them.
     */
    public static int puissance;
    public static float distance, elapsedtime;
    public static long calories;
    public static float speed;
    public static long accpower;
    public static String crankp;
    public static int lap;

    /**
     * Wall-clock time of the last PID resistance command; a new command is sent only once more
     * than DT ms have passed since it.
     */
    public long passageDerniereConsigne;
    /**
     * Device numbers read from preferences, 0 when none is saved, and passed to the access
     * requests.
     */
    int valueTrainerID, valuePowerID, valueCardioID;
    public static WorkoutService antservice;

    //Période (en ms) entre deux envois de consigne au trainer
    public static final int DT = 2000;

    /**
     * Rows of the session, appended by the power callbacks and created fresh in onCreate.
     */
    public static List<Enregistrement> listeEnregistrement;

    /**
     * puissanceTrouve and trainerTrouve hold search results: 0 pending, 1 found, -1 timed out, or
     * for puissanceTrouve no external meter configured. When both are -1 the service quits without
     * saving; when only trainerTrouve is -1 the power-meter callbacks take over timing, distance,
     * recording and broadcasting.
     */
    public int puissanceMoyenneAffichee, puissanceTrouve, trainerTrouve;

    final static String c3 = "w4mOM1fDCmbykzTp2AOUXZhSwUQxaS+ugTFC5RzvxN6OS4ZW/gbv8vYjBujeNCR1nMMTqkbDX9NvNbIHg0+INGBXx";

    /* Variables pour la PID */
    public final float Kp = 0.085f; // Normalement : 0.085
    /**
     * Integral and derivative times in seconds; the formula multiplies them by 1000 to match DT
     * (2000 ms), giving an integral weight of 2000/29000 per unit of summed error and a derivative
     * weight of 2*1000/2000 = 1.
     */
    public final float Ti = 29;
    public final float Td = 2;
    /**
     * Sum of the errors currently held in tableauIntegrale, kept equal to that window's total by
     * adding each new error and subtracting the one it overwrites.
     */
    public float sommeErreur = 0;
    /**
     * Error at the last sent command, used for the derivative term.
     */
    public float enm1 = 0;
    /**
     * Power readings collected since the last command, -1 in empty slots; indiceTabPuissance is
     * the next free slot.
     */
    public int[] tabPuissance;
    public int indiceTabPuissance, indiceIntegrale;
    /**
     * Circular buffer of the last tailleIntegrale (10) errors, indexed by indiceIntegrale.
     */
    public float[] tableauIntegrale;
    public final int tailleIntegrale = 10;
    /**
     * Each PID term's share of the total correction in whole percent, recomputed whenever a
     * command is sent.
     */
    public static int P, I, D;
    public ReceptionConsigne recevoirConsigne;
    /**
     * moyenne is raised when a command goes out, telling the display code to latch the current
     * average; cadencePuissanceExterne and calculatedCadenceExterne mark that the power meter
     * supplies cadence, so trainer and instantaneous cadence are then ignored.
     */
    public Boolean moyenne, cadencePuissanceExterne, calculatedCadenceExterne, capteurPuissanceExterne,subscriptionsDone;
    public static final float TX = 0.6f;
    /**
     * Largest change, in resistance percentage points, allowed between two consecutive PID
     * commands.
     */
    public static final float DELTAMAXRESISTANCE = 20;
    /**
     * powerModeTrainer selects trainer-controlled target power (true) or the PID on basic
     * resistance driven by an external meter (false).
     */
    Boolean powerModeTrainer, trainingModeResistance, externalCardioOn, externalPowerSensor;

    //Début de la séance et temps depuis le début de la séance (en ms)
    private long debutActivite = 0;
    /**
     * Milliseconds since debutActivite; compared with 900000 ms, which is 15 minutes, for the
     * unpurchased-app limit.
     */
    public long tempsActivite = 0;

    /**
     * Resets every static and instance figure, since static fields keep their values from an
     * earlier instance in the same process, then reads preferences and starts the device searches
     * through handleReset.
     */
    @Override
    public void onCreate() {

        Fabric.with(this, new Crashlytics());
        // Publishes this instance through the static antservice field.
        antservice = this;
        subscriptionsDone=false;
        envoiEffectue = false;
        // Clears the no-save flag that quitterSansSauver may have set in an earlier session.
        SqliteExport.nePasSauver = false;
        etatTrainer = -1;
        moyenne = false;
        puissanceMoyenneAffichee = 0;
        puissanceTrouve = 0;

        P = 0;
        I = 0;
        D = 0;

        tableauIntegrale = new float[tailleIntegrale];
        indiceIntegrale = 0;
        sommeErreur = 0;
        for (int i = 0; i < tailleIntegrale; i++) tableauIntegrale[i] = 0;
        consigneResistance = 1;
        // Starting the command clock now makes the PID wait at least DT ms before its first
        // resistance command.
        passageDerniereConsigne = System.currentTimeMillis();
        tabPuissance = new int[8];
        // Marks all 8 slots empty with -1 so moyennePuissance2s returns 0 until a reading arrives.
        resetTabPuissance();
        hr = 0;
        puissance = 0;
        distance = 0;
        cadence = 0;
        speed = 0;
        accpower = 0;
        crankp = "-";
        lap = 0;
        listeEnregistrement = new ArrayList<Enregistrement>();
        distanceIniCapPuissance = -1;

        hr = 0;

        cadencePuissanceExterne = false;
        calculatedCadenceExterne = false;
        capteurPuissanceExterne = false;
        hrSensorActif = false;
        trainerTrouve = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        trainingModeResistance = prefs.getBoolean("trainingModeResistance", true);
        powerModeTrainer = prefs.getBoolean("powerModeTrainer", true);
        externalCardioOn = prefs.getBoolean("externalCardioOn", false);
        valueTrainerID = prefs.getInt("valueTrainerID", 0);
        valuePowerID = prefs.getInt("valuePowerID", 0);
        valueCardioID = prefs.getInt("valueCardioID", 0);
        externalPowerSensor = prefs.getBoolean("externalPowerSensor", false);
        // Starts equal to the external-cardio preference; the first heart-rate event sets it true.
        hrSensorActif = prefs.getBoolean("externalCardioOn", false);
        valeurPuissanceCible = 0;

        // Without an external meter the power search counts as already failed, so a trainer search
        // timeout alone ends the session.
        if(!externalPowerSensor) puissanceTrouve = -1;

        hr = 0;

        // Releases any plugin access still referenced before handleReset asks for new ones.
        if (hrPcc != null) {
            hrPcc.releaseAccess();
            hrPcc = null;
        }

        if (fePccFEC != null) {
            fePccFEC.releaseAccess();
            fePccFEC = null;
        }

        if (pwrPcc != null) {
            pwrPcc.releaseAccess();
            pwrPcc = null;
        }

        listeEnregistrement = new ArrayList<Enregistrement>();

        // The session clock starts when the service is created, not at the first data event.
        debutActivite = System.currentTimeMillis();
        tempsActivite = 0;

        recevoirConsigne = new ReceptionConsigne();

        IntentFilter filter = new IntentFilter(ReceptionConsigne.CONSIGNE);
        // Unregistered again in onDestroy.
        registerReceiver(recevoirConsigne, filter);

        // Results come back later through the access result receivers, not from this call.
        handleReset();

    }

    /**
     * Asks the power meter to detect crank length itself; the plugin's answer arrives in
     * requestFinishedReceiver as a toast. Toasts here use FECEasyMenu.activity as their context.
     */
    public void requeteCrank() {
        if (pwrPcc != null) {
            boolean requestSubmitted = pwrPcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.AUTO_CRANK_LENGTH, null, requestFinishedReceiver);
            if (!requestSubmitted) {
                Toast.makeText(FECEasyMenu.activity, "Request Could not be Made", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(FECEasyMenu.activity, "Request could not be made, please check that all ANT librairies are installed and that your phone is ANT+ compatible.", Toast.LENGTH_LONG).show();
        }
    }

    //Taille de la manivelle
    public void manualCrank(float length) {
        // Sets a manual crank length. Float.toString keeps the short decimal form, so 172.4f
        // becomes exactly 172.4 in the BigDecimal rather than the float's binary expansion
        // 172.399993896484375. With no power meter the request is never made and the toast reports
        // it.
        boolean requestSubmitted = false;
        AntPlusBikePowerPcc.CrankLengthSetting newSetting = AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH;
        BigDecimal newCrankLength = new BigDecimal(Float.toString(length));
        if (pwrPcc != null) {
            requestSubmitted = pwrPcc.requestSetCrankParameters(newSetting, newCrankLength, requestFinishedReceiver);
        }
        if (!requestSubmitted) {
            Toast.makeText(FECEasyMenu.activity, "Request Could not be Made", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the three access handles and the receiver, then saves; sauverEtQuitter closes the
     * handles again only when it exports.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (releaseHandle != null) releaseHandle.close();
        if (releaseHandlePower != null) releaseHandlePower.close();
        if (releaseHandleFEC != null) releaseHandleFEC.close();

        if (recevoirConsigne != null) {
            unregisterReceiver(recevoirConsigne);
        }
        sauverEtQuitter();

    }

    /**
     * START_STICKY lets the system recreate the service after it is killed; onCreate then starts a
     * fresh session with reset state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Returns null, so the service cannot be bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reports the outcome of the power-meter crank requests as toasts.
     */
    final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(final RequestStatus status) {
            switch (status) {
                case SUCCESS:
                    //Request Successfully Sent
                    Toast.makeText(FECEasyMenu.activity, "Request Successfully Sent", Toast.LENGTH_SHORT).show();
                    break;
                case FAIL_PLUGINS_SERVICE_VERSION:
                    //Plugin Service Upgrade Required?
                    Toast.makeText(FECEasyMenu.activity, "Plugin Service Upgrade Required?", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    //Request Failed to be Sent
                    Toast.makeText(FECEasyMenu.activity, "Request Failed to be Sent", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Used for every trainer command, including the PID resistance sent every DT ms; only a
     * plugin-version failure shows a toast, other statuses pass silently. The toast runs on the UI
     * thread through FECEasyMenu.activity.
     */
    public final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiverFEC = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(final RequestStatus status) {
            FECEasyMenu.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On peut envoyer des informations sur la réception des Broadcast de requêtes auprès du trainer
                    switch (status) {
                        case FAIL_PLUGINS_SERVICE_VERSION:
                            //Plugin Service Upgrade Required?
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
     * Requires hrPcc to be set; called only from the SUCCESS branch of the heart-rate access
     * receiver.
     */
    public void subscribeToHrEvents() {
        hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate
                    , final long heartBeatCount, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
                // Overwrites the shared hr; trainer data stops writing it once hrPcc is non-null.
                hr = computedHeartRate;
                hrSensorActif = true;
            }
        });
    }

    /**
     * Unlike the trainer and power-meter receivers, a heart-rate failure only shows a toast,
     * except DEPENDENCY_NOT_INSTALLED, which ends the session without saving; SEARCH_TIMEOUT falls
     * to default, so the workout goes on without a strap.
     */
    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            switch (resultCode) {
                case SUCCESS:
                    hrPcc = result;
                    subscribeToHrEvents();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(getApplicationContext(), "Channel Not Available", Toast.LENGTH_SHORT).show();
                    break;
                case ADAPTER_NOT_DETECTED:
                    Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                    break;
                case BAD_PARAMS:
                    //Occurs when switching to search without closing/releasing from the original access
                    Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_SHORT).show();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    MainMenu.dependancesTrouvees = false;
                    quitterSansSauver();
                    break;
                case USER_CANCELLED:
                    //Do nothing
                    break;
                case UNRECOGNIZED:
                    Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Device state changes of the heart-rate strap are ignored.
     */
    protected AntPluginPcc.IDeviceStateChangeReceiver base_IDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
        }
    };

    /**
     * Closes the previous request before asking again for the saved strap number.
     */
    protected void resetHRPcc() {
        if (releaseHandle != null) {
            releaseHandle.close();
        }
        releaseHandle = AntPlusHeartRatePcc.requestAccess(getApplicationContext(), valueCardioID, 0, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
    }

    /**
     * The trainer search always starts; the strap and power meter only when enabled in
     * preferences. Each timeout handler checks both found flags, so the trainer and power results
     * may arrive in either order.
     */
    protected void handleReset() {
        resetTrainerPcc();
        if(externalCardioOn) resetHRPcc();
        if(externalPowerSensor) resetPowerPcc();
    }


    /* Récepteur calculant les nouvelles consignes à envoyer au trainer
    * toutes les DT millisecondes en fonction de la consigne de puissance
    * reçu du capteur de puissance et de la consigne de puissance demandée. */
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mResultReceiverPower = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        // Power-meter access outcome: SUCCESS stores the pcc, marks the meter found and
        // subscribes; SEARCH_TIMEOUT marks it missing and quits only if the trainer has also timed
        // out; every other result ends the session without saving.
        @Override
        public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {

            switch (resultCode) {
                case SUCCESS:
                    pwrPcc = result;
                    capteurPuissanceExterne = true;
                    puissanceTrouve = 1;
                    subscribeToPowerEvents();

                    break;
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(getApplicationContext(), "Channel Not Available", Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case ADAPTER_NOT_DETECTED:
                    Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case BAD_PARAMS:
                    //Occurs when switching to search without closing/releasing from the original access
                    Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    Toast.makeText(getApplicationContext(), "You need to install ANT Radio Service, ANT+ Plugins Service and ANT USB Service if your phone is not ANT+ native." + resultCode, Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case USER_CANCELLED:
                    quitterSansSauver();
                    break;
                case UNRECOGNIZED:
                    Toast.makeText(getApplicationContext(), "PluginLib Upgrade Required?" + resultCode, Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
                case SEARCH_TIMEOUT:
                    Toast.makeText(getApplicationContext(), "No power sensor found : " + resultCode, Toast.LENGTH_SHORT).show();
                    puissanceTrouve = -1;
                    // puissanceTrouve was just set, so this depends on trainerTrouve; if the
                    // trainer search is still pending (0), the trainer's own timeout handler makes
                    // the same check later.
                    if (puissanceTrouve == -1 && trainerTrouve == -1) quitterSansSauver();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Error : " + resultCode, Toast.LENGTH_SHORT).show();
                    quitterSansSauver();
                    break;
            }
        }

        // Requires pwrPcc, set just before the call.
        private void subscribeToPowerEvents() {

            //Capteur puissance

            pwrPcc.subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
                // Main power-meter callback. In trainer power mode it only stores and records the
                // reading; otherwise it feeds the PID that steers the trainer's resistance,
                // records the raw reading and broadcasts the latched average.
                @Override
                public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
                    // The average is taken before the current reading is buffered, so it covers
                    // only readings since the last command.
                    float puissanceMoyenne = 0;
                    // With no trainer (search timed out) the power meter is the only clock.
                    if(trainerTrouve == -1) tempsActivite = System.currentTimeMillis() - debutActivite;
                    float tempR = 0;

                    if (powerModeTrainer) {

                        // Stores the raw reading; in this mode the trainer itself follows the
                        // target power.
                        puissance = calculatedPower.intValue();
                        capteurPuissanceExterne = true;

                        // Only without a trainer; otherwise the trainer power callback records
                        // rows and the trainer data callback broadcasts.
                        if(trainerTrouve == -1) {
                            DateTime dt = new DateTime(new Date());
                            Enregistrement e = new Enregistrement(dt.getTimestamp(), distance, puissance, hr, cadence);
                            listeEnregistrement.add(e);
                            envoyerIntent();

                            tempsActivite = System.currentTimeMillis() - debutActivite;
                            // Past 15 minutes an unpurchased app saves and shows the purchase
                            // warning.
                            if (tempsActivite > 900000 && !MainMenu.applicationAchetee) {
                                sauverEtQuitter();
                            }
                        }
                    } else {
                        if(passageDerniereConsigne == 0) passageDerniereConsigne = System.currentTimeMillis();
                        capteurPuissanceExterne = true;
                        // Average of readings since the last command, 0 if none yet.
                        puissanceMoyenne = moyennePuissance2s();

                        /* Cas où la puissance est différente de 0 : Calcul PID sur différence PuissanceCible - Puissance mesurée */
                        if (calculatedPower.intValue() > 0) {

                            // Zero readings skip this whole block, so no buffering and no command.
                            // Up to 8 readings are kept between commands; extra ones stay out of
                            // the average but still update the error.
                            if (indiceTabPuissance < tabPuissance.length) {
                                tabPuissance[indiceTabPuissance] = calculatedPower.intValue();
                                indiceTabPuissance++;
                            }
                            // Error in watts: target minus this reading, replaced below by target
                            // minus the buffered average when one exists. Example: target 200,
                            // average 180 gives ecart 20.
                            float ecart = valeurPuissanceCible - calculatedPower.floatValue();

                            // On the first reading after a reset the average is 0, and the current
                            // reading stands in for it.
                            if (puissanceMoyenne > 0) {
                                ecart = valeurPuissanceCible - puissanceMoyenne;
                            } else puissanceMoyenne = calculatedPower.floatValue();

                            // Wraps the circular index before it is used.
                            if (indiceIntegrale >= tailleIntegrale) indiceIntegrale = 0;

                            if (puissanceMoyenne > 0) {
                                // Sliding-window update: the slot about to be reused still holds
                                // the error from 10 samples earlier. Example: ten errors of 20 sum
                                // to 200; a new error of 10 replacing a 20 gives 190.
                                sommeErreur += ecart - tableauIntegrale[indiceIntegrale];
                                if (consigneResistance > 30) {
                                    // PID step from the last resistance R: R + Kp*(e +
                                    // DT*S/(Ti*1000) + (Td*1000/DT)*(e - eprev)). Example: R 40, e
                                    // 50, S 200, eprev 40 gives 50 + 13.79 + 10 = 73.79, times
                                    // 0.085 is 6.27, so tempR is about 46.27.
                                    tempR = consigneResistance + Kp * (ecart + DT * sommeErreur / (Ti * 1000) + ((Td * 1000 / DT) * (ecart - enm1)));
                                } else {
                                    tempR = consigneResistance + Kp * (ecart + DT * sommeErreur / (Ti * 1000) + ((Td * 1000 / DT) * (ecart - enm1)));
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "consigne = tempR", Toast.LENGTH_SHORT).show();
                                tempR = consigneResistance + Kp * (ecart + DT * sommeErreur / (Ti * 1000) + ((Td * 1000 / DT) * (ecart - enm1)));
                            }

                            // Stores this error in the slot whose old value was just subtracted
                            // from the sum, then moves on.
                            tableauIntegrale[indiceIntegrale] = ecart;
                            indiceIntegrale++;

                            float corrTotale = Math.abs(ecart) + Math.abs(DT * sommeErreur / (Ti * 1000)) + Math.abs((Td * 1000 / DT) * (ecart - enm1));

                            // Readings arrive more often than commands go out: between commands
                            // only the error buffers change, and a resistance command is sent once
                            // more than DT (2000 ms) has passed.
                            if (System.currentTimeMillis() - passageDerniereConsigne > DT) {

                                // Tells the display code below to latch this cycle's average.
                                moyenne = true;

                                if (corrTotale != 0) {
                                    // Shares are truncated to whole percent. With the example
                                    // terms 50, 13.79 and 10 out of 73.79, P is 67, I 18 and D 13.
                                    P = (int) Math.abs(100 * ecart / corrTotale);
                                    I = (int) Math.abs(100 * (DT * sommeErreur / (Ti * 1000)) / corrTotale);
                                    D = (int) Math.abs(100 * (Td * 1000 * (ecart - enm1) / DT) / corrTotale);
                                }

                                // The derivative therefore compares the current error with the
                                // error at the previous command, not at the previous reading.
                                enm1 = ecart;

                                // Limits the step to 20 points either way, then keeps the result
                                // within 1 to 100. Example: last 30 and computed 60 become 50;
                                // last 95 and computed 110 pass the step check and become 100.
                                if (tempR - consigneResistance > DELTAMAXRESISTANCE) tempR = consigneResistance + DELTAMAXRESISTANCE;
                                if (tempR - consigneResistance < -DELTAMAXRESISTANCE) tempR = consigneResistance - DELTAMAXRESISTANCE;
                                if (tempR > 100) tempR = 100;
                                if (tempR < 1) tempR = 1;

                                if (fePccFEC != null) {
                                    // Without a trainer the value is computed but not sent, yet it
                                    // still becomes the new base below.
                                    fePccFEC.getTrainerMethods().requestSetBasicResistance(new BigDecimal(tempR), requestFinishedReceiverFEC);
                                }

                                // Empties the buffer so the next average covers only readings
                                // after this command.
                                resetTabPuissance();
                                passageDerniereConsigne = System.currentTimeMillis();

                                // puissance is overwritten by the raw reading just below; the
                                // broadcast value comes from puissanceMoyenneAffichee.
                                if (puissanceMoyenne > 0) {
                                    puissance = (int) puissanceMoyenne;
                                }

                                consigneResistance = tempR;

                            }
                        }

                        // Each positive or zero reading is recorded raw in listeEnregistrement,
                        // whether or not a command went out.
                        puissance = calculatedPower.intValue();
                        DateTime dt = new DateTime(new Date());
                        Enregistrement e = new Enregistrement(dt.getTimestamp(), distance, puissance, hr, cadence);
                        listeEnregistrement.add(e);

                        tempsActivite = System.currentTimeMillis() - debutActivite;
                        if (tempsActivite > 900000 && !MainMenu.applicationAchetee) {
                            sauverEtQuitter();
                        }
                    }

                    // In PID mode the broadcast power is the average latched at the last command
                    // and held until the next one, so the displayed value changes at most once per
                    // command.
                    if (!powerModeTrainer) {

                        if (moyenne) {
                            // puissanceMoyenne is the average of the window just used for the
                            // command, or the current reading when that window was empty.
                            puissanceMoyenneAffichee = (int) puissanceMoyenne;
                            moyenne = false;
                        }

                        puissance = puissanceMoyenneAffichee;
                        envoyerIntent();

                    }

                    // Only UNRECOGNIZED has a visible effect, a toast.
                    switch (dataSource) {
                        case POWER_ONLY_DATA:
                        case INITIAL_VALUE_POWER_ONLY_DATA:
                        case WHEEL_TORQUE_DATA:
                        case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                        case CRANK_TORQUE_DATA:
                        case INITIAL_VALUE_CRANK_TORQUE_DATA:
                        case CTF_DATA:
                        case INITIAL_VALUE_CTF_DATA:
                            dataSource.toString();
                            break;

                        case INVALID_CTF_CAL_REQ:
                        case COAST_OR_STOP_DETECTED:
                            dataSource.toString();
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();

                            break;
                        default:
                            break;
                    }

                }
            });

            // The 2.07 argument is the wheel circumference in metres the plugin uses to turn wheel
            // revolutions into distance; the speed receiver below is given the same value.
            pwrPcc.subscribeCalculatedWheelDistanceEvent(new AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver(new BigDecimal("2.07")) {
                @Override
                public void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelDistance) {
                    // Only without a trainer. The first value becomes the baseline, so the session
                    // starts at 0: a first reading of 1200 then 1250 gives distance 50.
                    if(trainerTrouve == -1) {
                        if (distanceIniCapPuissance == -1)
                            distanceIniCapPuissance = calculatedWheelDistance.floatValue();
                        else distance = calculatedWheelDistance.floatValue() - distanceIniCapPuissance;
                    }
                }
            });

            pwrPcc.subscribeCalculatedWheelSpeedEvent(new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(new BigDecimal("2.07")) {
                @Override
                public void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelSpeed) {
                    // Speed is stored whatever the mode; whichever source reports last wins.
                    speed = calculatedWheelSpeed.floatValue();

                    // Integrates speed into distance only until the cumulative distance event has
                    // supplied a baseline; after that the distance receiver takes over.
                    if (trainerTrouve == -1 && distanceIniCapPuissance == -1) {
                        // The first sample only sets the reference time.
                        if (instantDernierSpeed == 0) instantDernierSpeed = estTimestamp;
                        else {
                            // Milliseconds over 3600 times km/h gives metres: 1000 ms at 36 km/h
                            // adds 10 m.
                            distance += ((estTimestamp - instantDernierSpeed) / 3600f) * calculatedWheelSpeed.floatValue();
                            instantDernierSpeed = estTimestamp;
                        }
                    }
                }
            });

            // Fills crankp, the crank length text sent in broadcasts, which stays "-" until the
            // first event.
            pwrPcc.subscribeCrankParametersEvent(new AntPlusBikePowerPcc.ICrankParametersReceiver() {
                @Override
                public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters crankParameters) {

                    switch (crankParameters.getCrankLengthStatus()) {
                        case INVALID_CRANK_LENGTH:
                            crankp = "Invalid";
                            break;
                        case DEFAULT_USED:
                        case SET_AUTOMATICALLY:
                            crankp = crankParameters.getFullCrankLength() + "mm";
                        case SET_MANUALLY:
                            crankp = crankParameters.getFullCrankLength() + "mm";
                            break;
                        default:
                            break;
                    }
                }
            });

            pwrPcc.subscribeCalculatedCrankCadenceEvent(new AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver() {

                @Override
                public void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedCrankCadence) {
                    // Calculated crank cadence takes priority: once it has arrived, instantaneous
                    // cadence is ignored below and trainer cadence in the raw trainer data
                    // callback.
                    cadence = calculatedCrankCadence.intValue();
                    cadencePuissanceExterne = true;
                    calculatedCadenceExterne = true;

                    switch (dataSource) {
                        case POWER_ONLY_DATA:
                        case INITIAL_VALUE_POWER_ONLY_DATA:
                        case WHEEL_TORQUE_DATA:
                        case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                        case CRANK_TORQUE_DATA:
                        case INITIAL_VALUE_CRANK_TORQUE_DATA:
                        case CTF_DATA:
                        case INITIAL_VALUE_CTF_DATA:
                    }
                }

            });

            pwrPcc.subscribeInstantaneousCadenceEvent(new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
                @Override
                public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadence) {

                    String instantaneousCadenceSource = "";

                    final String BASE_POWER_SOURCE_STR = " from Pg ";
                    switch (dataSource) {
                        case POWER_ONLY_DATA:
                            instantaneousCadenceSource = BASE_POWER_SOURCE_STR + dataSource.getIntValue();
                            break;
                        case COAST_OR_STOP_DETECTED:
                            instantaneousCadenceSource = dataSource.toString();
                            break;
                        case WHEEL_TORQUE_DATA:
                            instantaneousCadenceSource = BASE_POWER_SOURCE_STR + dataSource.getIntValue();
                            break;
                        case CRANK_TORQUE_DATA:
                            instantaneousCadenceSource = BASE_POWER_SOURCE_STR + dataSource.getIntValue();
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();

                            break;
                        default:
                            break;
                    }

                    // Instantaneous cadence is used only until calculated crank cadence has been
                    // seen.
                    if (!calculatedCadenceExterne) {
                        cadencePuissanceExterne = true;
                        cadence = instantaneousCadence;
                    }
                }

            });

        }

    };


    /**
     * Power-meter device state changes are ignored.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiverPower = new AntPluginPcc.IDeviceStateChangeReceiver() {

        @Override
        public void onDeviceStateChange(DeviceState newDeviceState) {

        }
    };

    /**
     * Mean of the non-empty slots of tabPuissance, 0 when all are empty. Example: 200, 210 and six
     * -1 slots give 205.
     */
    public float moyennePuissance2s() {
        float tmp = 0;
        int j = 0;
        for (int i = 0; i < tabPuissance.length; i++) {
            if (tabPuissance[i] != -1) {
                tmp += tabPuissance[i];
                j++;
            }
        }
        if (j == 0) return 0;
        else return tmp / j;
    }

    /* Capteur externe de puissance */
    private void resetPowerPcc() {
        // Closes any earlier request before asking for the saved power-meter number.
        if (releaseHandlePower != null) {
            releaseHandlePower.close();
        }
        releaseHandlePower = AntPlusBikePowerPcc.requestAccess(this, valuePowerID, 0, mResultReceiverPower, mDeviceStateChangeReceiverPower);

    }

    /**
     * Ends the session without saving: the static SqliteExport flag is set, the workout activity
     * is finished if present, and stopSelf stops the service. The toast text is the same for every
     * cause.
     */
    public void quitterSansSauver() {
        afficheToast(getApplicationContext(),"Neither trainer nor power sensor have been found !");
        SqliteExport.nePasSauver = true;
        if(FECEasyMenu.activity!= null) FECEasyMenu.activity.finish();
        stopSelf();
    }

    // *************************CAPTEURS

    /**
     * Capteur de puissance
     */

    public void resetTabPuissance() {
        // -1 marks an empty slot; only positive readings are ever stored, since zero readings are
        // filtered before buffering.
        for (int i = 0; i < tabPuissance.length; i++) tabPuissance[i] = -1;
        indiceTabPuissance = 0;
    }

    // *****************TRAINER
    private void resetTrainerPcc() {

        // Each call builds fresh receivers and replaces the previous trainer request after closing
        // its handle.
        if (releaseHandleFEC != null) {
            releaseHandleFEC.close();
        }

        // Trainer access outcome, mirroring the power-meter receiver: success subscribes, a search
        // timeout quits only if the power meter is also missing, and other failures quit without
        // saving.
        final AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> mPluginAccessResultReceiverFEC = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {

            @Override
            public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                switch (resultCode) {
                    case SUCCESS:
                        // trainerTrouve 1 keeps the power-meter callbacks from recording and
                        // broadcasting on their own.
                        fePccFEC = result;
                        trainerTrouve = 1;
                        afficheToast(getApplicationContext(), "Searching for devices, start pedalling !");

                        subscribeToEvents();
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Toast.makeText(getApplicationContext(), "Channel Not Available", Toast.LENGTH_SHORT).show();
                        quitterSansSauver();
                        break;
                    case ADAPTER_NOT_DETECTED:
                        Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                        quitterSansSauver();
                        break;
                    case BAD_PARAMS:
                        //Occurs when switching to search without closing/releasing from the original access
                        Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_SHORT).show();
                        quitterSansSauver();
                        break;
                    case OTHER_FAILURE:
                        Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                        quitterSansSauver();
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        MainMenu.dependancesTrouvees = false;
                        Toast.makeText(getApplicationContext(), "You need to install ANT Radio Service, ANT+ Plugins Service and ANT USB Service if your phone is not ANT+ native." + resultCode, Toast.LENGTH_LONG).show();
                        quitterSansSauver();
                        break;
                    case USER_CANCELLED:
                        quitterSansSauver();
                        break;
                    case UNRECOGNIZED:
                        Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
                        quitterSansSauver();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "No trainer found : " + resultCode, Toast.LENGTH_SHORT).show();
                        // With no external meter configured, onCreate already set puissanceTrouve
                        // to -1, so a timeout ends the session at once.
                        if(resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            trainerTrouve = -1;
                            if (trainerTrouve == -1 && puissanceTrouve == -1) {
                                quitterSansSauver();
                            }
                        }
                        else quitterSansSauver();
                        break;
                }
            }

            // Requires fePccFEC, set just before the call. The trainer power, speed, distance and
            // raw data subscriptions are added later, in the equipment state receiver, once the
            // equipment reports itself as a trainer.
            private void subscribeToEvents() {

                /**
                 * Cette classe implémente l'interface IGeneralFitnessEquipmentDataReceiver
                 */

                /* s'enregistre auprès de la pcc. et sera utilisable
                 *  lorsqu'un point de données de l'équipement de conditionnement physique
                 * est reçu
                 */
                fePccFEC.subscribeGeneralFitnessEquipmentDataEvent(new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver() {
                    /**
                     * The library calls this method when the general fitness equipment data page is received.
                     * @param estTimestamp The Estimated Timestamp of the event occurring in milliseconds since boot.
                     * @param eventFlags Enum set of EventFlags bit values.
                     * @param elapsedTime Elapsed Time in seconds.
                     * @param cumulativeDistance Cumulative Distance in meters.
                     * @param instantaneousSpeed  Instantaneous Speed in meters per second.
                     * @param virtualInstantaneousSpeed If instantaneousSpeed is virtual or not.
                     * @param instantaneousHeartRate  Instantaneous Heart Rate in beats per minute.
                     * @param heartRateDataSource Source of the heart rate data.
                     */
                    @Override
                    public void onNewGeneralFitnessEquipmentData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal elapsedTime, final long cumulativeDistance
                            , final BigDecimal instantaneousSpeed, final boolean virtualInstantaneousSpeed, final int instantaneousHeartRate, final AntPlusFitnessEquipmentPcc.HeartRateDataSource heartRateDataSource) {

                        // TODO Détecter que l'application a reçu des données
                        tempsActivite = System.currentTimeMillis() - debutActivite;

                        // A value of -1 is skipped, so the previous distance stays.
                        if (cumulativeDistance != -1) {
                            distance = cumulativeDistance;
                        }

                        // Metres per second times 3.6 is km/h: 5 m/s becomes 18 km/h.
                        speed = instantaneousSpeed.floatValue() * 3.6f;

                        // The trainer's heart rate is used only while no strap is connected.
                        if (hrPcc == null) hr = instantaneousHeartRate;
                        elapsedtime = elapsedTime.floatValue();

                        /* En mode puissance géré par le trainer, on envoie les données */
                        if (powerModeTrainer ) {
                            // In trainer power mode this event drives the broadcasts; in PID mode
                            // the power-meter callback does.
                            envoyerIntent();
                        }
                    }
                });

                fePccFEC.subscribeGeneralMetabolicDataEvent(new AntPlusFitnessEquipmentPcc.IGeneralMetabolicDataReceiver() {

                    /**
                     * The library calls this method when the general metabolic data page is received.
                     * @param estTimestamp The Estimated Timestamp of the event occurring in milliseconds since boot.
                     * @param eventFlags Enum set of EventFlags bit values.
                     * @param instantaneousMetabolicEquivalents Instantaneous Metabolic Equivalents (MET).
                     * @param instantaneousCaloricBurn Instantaneous Caloric Burn in Cal/h.
                     * @param cumulativeCalories Cumulative Calories in Cal.
                     */
                    @Override
                    public void onNewGeneralMetabolicData(long estTimestamp, EnumSet<EventFlag> eventFlags
                            , BigDecimal instantaneousMetabolicEquivalents, BigDecimal instantaneousCaloricBurn, long cumulativeCalories) {

                        // Cumulative calories as reported, sent in broadcasts.
                        calories = cumulativeCalories;
                    }

                });

                fePccFEC.subscribeLapOccuredEvent(new AntPlusFitnessEquipmentPcc.ILapOccuredReceiver() {

                    @Override
                    public void onNewLapOccured(long estTimestamp, EnumSet<EventFlag> eventFlags, int lapCount) {
                        // Lap count as reported, sent in broadcasts.
                        lap = lapCount;
                    }
                });
            }
        };

        /**
         * Cette classe implémente l'interface IDeviceStateChangeReceiver
         * pour recevoir les changements d'état du périphérique
         */
        final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiverFEC = new AntPluginPcc.IDeviceStateChangeReceiver() {
            /**
             * This method is called when the underlying ANT connection changes.
             */
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState) {
                // A closed connection is detected but no action is taken.
                if (newDeviceState == DeviceState.CLOSED) {
                    //"Trainer no longer found
                }
            }
        };

        /**
         * Cette classe implémente l'interface IFitnessEquipmentStateReceiver
         * pour recevoir les changements d'état de l'équipement de conditionnement physique
         */
        final AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver mFitnessEquipmentStateReceiverFEC = new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver() {
            /**
             * This method is called when the state of the fitness equipment changes.
             * @param estTimestamp The Estimated Timestamp of the event occurring in milliseconds since boot.
             * @param eventFlags Enum set of EventFlags bit values.
             * @param equipmentType The type of equipment.
             * @param equipmentState State of the fitness equipment.
             */
            @Override
            public void onNewFitnessEquipmentState(final long estTimestamp, EnumSet<EventFlag> eventFlags, final AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, final AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {


                // Equipment state events repeat, so subscriptionsDone makes the trainer
                // subscriptions happen only on the first TRAINER event of this service instance.
                switch (equipmentType) {
                    case TRAINER:
                        //Now that we have a trainer we can subscribe to data

                        if (subscriptionsDone==false) {

                            fePccFEC.getTrainerMethods().subscribeCalculatedTrainerPowerEvent(new AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver() {

                                @Override
                                public void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags
                                        , AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedPower) {

                                    // In trainer power mode each trainer power event appends a row
                                    // using puissance, which the raw trainer data callback or the
                                    // power meter last set, not this event's value.
                                    if (powerModeTrainer ) {
                                        DateTime dt = new DateTime(new Date());
                                        Enregistrement e0 = new Enregistrement(dt.getTimestamp(), distance, puissance, hr, cadence);
                                        listeEnregistrement.add(e0);
                                        tempsActivite = System.currentTimeMillis() - debutActivite;
                                        if (tempsActivite > 900000 && !MainMenu.applicationAchetee) {
                                            sauverEtQuitter();
                                        }
                                    }
                                    // Trainer-calculated power, broadcast separately as
                                    // puissanceTrainer.
                                    puissanceTrainer = calculatedPower.intValue();
                                }

                            });

                            //Looks like the simplest way to get speed is with the following event:
                            fePccFEC.getTrainerMethods().subscribeCalculatedTrainerSpeedEvent(new AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver(new BigDecimal("0.70")) {
                                // The 0.70 argument is the wheel circumference in metres given to
                                // the plugin for the trainer speed and distance calculations; both
                                // overwrite the shared fields.
                                @Override
                                public void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedSpeed) {
                                    speed = calculatedSpeed.floatValue();
                                }
                            });

                            // Similarly the calculated trainer distance event will provide distance:
                            fePccFEC.getTrainerMethods().subscribeCalculatedTrainerDistanceEvent(new AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver(new BigDecimal("0.70")) {
                                @Override
                                public void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedDistance) {
                                    distance = calculatedDistance.floatValue();
                                }
                            });
                            fePccFEC.getTrainerMethods().subscribeRawTrainerDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver() {
                                @Override
                                public void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower) {
                                    // External sources take precedence: trainer cadence only while
                                    // the power meter gives none, trainer power only when no
                                    // external meter is configured.
                                    if(!cadencePuissanceExterne) cadence = instantaneousCadence;
                                    if(!externalPowerSensor)puissance = instantaneousPower;
                                    accpower = accumulatedPower;
                                }

                            });

                            //Informs us of the most recent basic resistance value sent by the connected display
                            fePccFEC.getTrainerMethods().subscribeBasicResistanceEvent(new AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver() {
                                @Override
                                public void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance) {
                                }
                            });
                            // Set after all subscriptions so later state events skip them.
                            subscriptionsDone=true;
                        }

                        break;
                    case UNKNOWN:
                    default:
                        break;
                }

                // Maps the equipment state to the etatTrainer codes sent in broadcasts.
                switch (equipmentState) {
                    case ASLEEP_OFF:
                        //Trainer Appears to be Asleep/Off
                        etatTrainer = 0;
                        break;
                    case READY:
                        //Trainer is On but Stopped
                        etatTrainer = 1;
                        break;
                    case IN_USE:
                        //Trainer is On and In Use/Started
                        etatTrainer = 2;
                        break;
                    case FINISHED_PAUSED:
                        //Trainer is On but Paused
                        etatTrainer = 3;
                        break;
                    // UNRECOGNIZED shows a toast and then continues into the same code 4 as NONE
                    // and any other state.
                    case UNRECOGNIZED:
                        Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();

                    case NONE:
                        // Trainer is Off
                    default:
                        // Failed - Should Never Happen
                        etatTrainer = 4;
                        break;
                }
            }
        };
        // Starts the trainer request with the saved device number; answers arrive through the
        // three receivers above.
        releaseHandleFEC = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(this, valueTrainerID, 0, mPluginAccessResultReceiverFEC, mDeviceStateChangeReceiverFEC, mFitnessEquipmentStateReceiverFEC);
    }

    /**
     * Saves at most once per session: it runs only if nothing was exported yet and at least one of
     * trainer or power meter was found, then starts SqliteExport, closes the handles and sets
     * envoiEffectue. An exception leaves envoiEffectue false, so a later call tries again.
     */
    public void sauverEtQuitter() {
        // The purchase warning appears when the 15-minute limit was passed; it does not stop the
        // save.
        if (!MainMenu.applicationAchetee && tempsActivite > 900000) {
            Toast.makeText(this, "You need to purchase application to do workouts > 15 minutes.", Toast.LENGTH_SHORT).show();
        }
        if(!envoiEffectue && (trainerTrouve != -1 || puissanceTrouve != -1)) {
            try {
                // Interaction avec la BDD :
                SqliteExport sql = new SqliteExport(FECEasyMenu.activity);
                sql.execute();

                if (releaseHandle != null) {
                    releaseHandle.close();
                }

                if (releaseHandlePower != null) {
                    releaseHandlePower.close();
                }
                if (releaseHandleFEC != null) {
                    releaseHandleFEC.close();
                }
                envoiEffectue = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Snapshots the current figures into a broadcast; receivers must read each extra with the type
     * it was put as: distance, speed, consigneTrainer and elapsedtime as float, tempsActivite,
     * accpower and calories as long, crankp as String, the rest as int.
     */
    public void envoyerIntent() {
        Intent intent = new Intent("bipr.intent.action.RECEPTION");
        intent.putExtra("distance", distance);
        intent.putExtra("puissance", puissance);
        intent.putExtra("puissanceTrainer",puissanceTrainer);
        intent.putExtra("tempsActivite", tempsActivite);
        intent.putExtra("frequenceCardiaque", hr);
        intent.putExtra("cadence", cadence);
        intent.putExtra("consigneTrainer", consigneResistance);
        intent.putExtra("etatTrainer", etatTrainer);
        intent.putExtra("speed", speed);
        intent.putExtra("accpower", accpower);
        intent.putExtra("crankp", crankp);
        intent.putExtra("lap", lap);
        intent.putExtra("elapsedtime", elapsedtime);
        intent.putExtra("calories", calories);

        sendBroadcast(intent);
    }

    /**
     * Ensemble des fonctions de modification de consigne
     */

    public void passeConsigneErgoTrainer(int c) {
        // Sends a target power in watts to the trainer; the target is stored in
        // valeurPuissanceCible even when the request could not be made.
        boolean requestSubmitted = false;
        if (fePccFEC != null) {
            requestSubmitted = fePccFEC.getTrainerMethods().requestSetTargetPower(new BigDecimal(c), requestFinishedReceiverFEC);
        }
        if (!requestSubmitted) {
            Toast.makeText(getApplicationContext(), "Request Could not be Made", Toast.LENGTH_SHORT).show();
        }
        valeurPuissanceCible = c;
    }

    public void passeConsigneResistance(int c) {
        // Sends a fixed basic resistance; consigneResistance is updated even when the request
        // fails, so the PID, when running, steps from this value next.
        boolean requestSubmitted = false;
        if (fePccFEC != null) {
            requestSubmitted = fePccFEC.getTrainerMethods().requestSetBasicResistance(new BigDecimal(c), requestFinishedReceiverFEC);
        }
        consigneResistance = c;
        if (!requestSubmitted) {
            Toast.makeText(getApplicationContext(), "Request Could not be Made", Toast.LENGTH_SHORT).show();
        }
        valeurPuissanceCible = c;
    }

    /**
     * Récepteur des changements de consigne envoyés par l'interface
     */

    public class ReceptionConsigne extends BroadcastReceiver {
        //Changement de consigne
        public static final String CONSIGNE = "bipr.intent.action.CONSIGNE";

        /**
         * Reads modeResistance and consigne from the CONSIGNE broadcast; missing keys read as
         * false and 0, which selects a power target of 0.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                Boolean modeR = extra.getBoolean("modeResistance");
                int tmp = extra.getInt("consigne");
                if (modeR) passeConsigneResistance(tmp);
                else {
                    // Power targets go to the trainer in trainer power mode; in PID mode they only
                    // change the setpoint the power-meter loop chases.
                    if (powerModeTrainer) passeConsigneErgoTrainer(tmp);
                    else valeurPuissanceCible = tmp;
                }
            }
        }
    }

    /**
     * Custom long toast with the app logo beside the text, shown at the top of the screen 200 px
     * down.
     */
    public void afficheToast(Context ctx,String texte) {
        LinearLayout linearLayout =  new LinearLayout(ctx);
        linearLayout.setBackgroundResource(R.color.blanc);
        TextView tv = new TextView(ctx);
        tv.setTextColor(ContextCompat.getColor(this,R.color.bleu));
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(0, 25, 0, 0);
        tv.setText(texte);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(ctx);
        img.setImageResource(R.drawable.logofecergosm);
        linearLayout.addView(img);
        linearLayout.addView(tv);
        Toast t1 = new Toast(ctx);
        t1.setView(linearLayout);
        t1.setDuration(Toast.LENGTH_LONG);
        t1.setGravity(Gravity.TOP, 0, 200);
        t1.show();
    }

}
