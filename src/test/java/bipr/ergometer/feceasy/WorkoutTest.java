/*
 * Drives whole workouts through the training screen and WorkoutService, playing the ANT+ devices
 * by calling the receivers that the stubs expose. Appli.ecranEntrainement opens the screen and
 * Appli.demarrerSeance starts the service for it. pedaler feeds one round of trainer pages, and
 * sauverEtQuitter confirms the save dialog and tears the service down. messages decodes the
 * exported FIT file. Every test that changes preferences writes them before opening the screen it
 * checks. Assertions read the shown texts and colours, the command texts gathered in each pcc's
 * requests list, toasts, and the saved file.
 */
package bipr.ergometer.feceasy;

import static bipr.ergometer.feceasy.Appli.attendre;
import static bipr.ergometer.feceasy.Appli.idle;
import static bipr.ergometer.feceasy.Appli.prefs;
import static bipr.ergometer.feceasy.Appli.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.garmin.fit.Decode;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    /**
     * None of the simulated pages carries an event flag, so every callback gets this same empty
     * set.
     */
    static final EnumSet<EventFlag> FLAGS = EnumSet.noneOf(EventFlag.class);

    /** The trainer reports itself, then sends its data pages; the power page records a sample. */
    static void pedaler(WorkoutService service, int power, int heartRate) {
        // The state page goes first. The other trainer receivers stay null until the app
        // subscribes, and the stub's notes tie that subscription to the TRAINER report.
        AntPlusFitnessEquipmentPcc trainer = service.fePccFEC;
        trainer.fitnessEquipmentStateReceiver.onNewFitnessEquipmentState(0, FLAGS,
                AntPlusFitnessEquipmentPcc.EquipmentType.TRAINER, AntPlusFitnessEquipmentPcc.EquipmentState.IN_USE);
        // The arguments are update count 1, cadence 90, the given power and accumulated power
        // 5000. startedWorkoutShowsLiveDataWithTheStrapHeartRate expects "90" and "5000" on
        // screen.
        trainer.rawTrainerDataReceiver.onNewRawTrainerData(0, FLAGS, 1, 90, power, 5000);
        // This gives elapsed time 65, distance 12345 and speed 8.5. The live-data test expects
        // "12.3" and "30.6", which match 12345 / 1000 and 8.5 × 3.6 rounded to one decimal.
        trainer.generalFitnessEquipmentDataReceiver.onNewGeneralFitnessEquipmentData(0, FLAGS, new BigDecimal("65"),
                12345, new BigDecimal("8.5"), false, heartRate, null);
        // One call to this page records one sample. saveAndQuit calls pedaler twice and expects
        // two RECORD messages.
        trainer.calculatedTrainerPowerReceiver.onNewCalculatedTrainerPower(0, FLAGS, null, new BigDecimal(power));
        // idle runs before returning, so callers can assert on screen texts right away.
        idle();
    }

    /** Save button, dialog, confirm: the screen stops the service, which Android then destroys. */
    static void sauverEtQuitter(FECEasyMenu menu, ServiceController<WorkoutService> service) {
        // augmenterPuissance is the button that opens the save dialog here.
        menu.augmenterPuissance.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric only records the stop request, so destroy is called next to run the
        // service's teardown, which performs the export.
        assertEquals(WorkoutService.class.getName(), shadowOf(Appli.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The screen finishes once the service is gone, and the wait covers that delay.
        attendre(menu::isFinishing);
    }

    /**
     * The path comes from SqliteExport's static fields, so it names the file of the most recent
     * export.
     */
    static File fichierSauve() {
        return new File(SqliteExport.repertoire, SqliteExport.nomFichier);
    }

    /** The messages of one kind (MesgNum) in a FIT file, read back with the FIT SDK's decoder. */
    static List<Mesg> messages(File fit, int num) throws IOException {
        List<Mesg> messages = new ArrayList<>();
        try (InputStream in = new FileInputStream(fit)) {
            // Decode hands over every message in the file, and only those whose number equals num
            // are kept, in file order.
            new Decode().read(in, mesg -> {
                if (mesg.getNum() == num) messages.add(mesg);
            });
        }
        return messages;
    }

    @Test
    public void screenOpensInBothModesAndOrientations() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        assertEquals("Resistance", menu.fecMode.getText().toString());
        assertEquals("0 %", menu.consigne1.getText().toString());
        assertEquals("100 %", menu.consigne8.getText().toString());

        prefs().edit().putBoolean("trainingModeResistance", false).commit();
        // The qualifier applies to activities created afterwards. The landscape screen is
        // therefore opened next, and it must use the landscape layout's lfecmode view.
        RuntimeEnvironment.setQualifiers("+land");
        FECEasyMenu paysage = Appli.ecranEntrainement();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, paysage.getResources().getConfiguration().orientation);
        assertEquals(R.id.lfecmode, paysage.fecMode.getId());
        assertEquals("Ergometer", paysage.fecMode.getText().toString());
        assertEquals("50", paysage.consigne1.getText().toString());
        assertEquals("400", paysage.consigne8.getText().toString());
        // The heart-rate icon's drawable is not set at once, so the test waits for it instead of
        // asserting.
        attendre(() -> paysage.iHR.getDrawable() != null);
    }

    @Test
    public void startedWorkoutShowsLiveDataWithTheStrapHeartRate() {
        // With externalCardioOn, the strap's 152 is shown instead of the trainer's 140, even
        // though the trainer page arrives later.
        prefs().edit().putBoolean("externalCardioOn", true).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        AntPlusHeartRatePcc strap = service.hrPcc;
        strap.heartRateDataReceiver.onNewHeartRateData(0, FLAGS, 152, 10, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
        pedaler(service, 210, 140);

        assertEquals("12.3", menu.tv_distance.getText().toString());
        assertEquals("30.6", menu.tv_speed.getText().toString());
        assertEquals("210", menu.puissanceMesuree.getText().toString());
        assertEquals("90", menu.tv_cadence.getText().toString());
        assertEquals("152", menu.frequenceCardiaque.getText().toString());
        assertEquals("65", menu.tv_elapsedtime.getText().toString());
        assertEquals("5000", menu.tv_accpower.getText().toString());
        // The trainer image is tinted rose once the trainer reports IN_USE.
        assertEquals(menu.getColor(R.color.rose), menu.trainerImage.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void targetInResistanceModeSendsThePercentage() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        menu.consigne3.performClick();
        idle();
        // In resistance mode, the third button sends a basic resistance of 25 and no target power.
        // The value is also shown as the target and the button turns rose.
        assertEquals(List.of("basicResistance 25"), service.fePccFEC.requests);
        assertEquals("25", menu.puissanceCible.getText().toString());
        assertEquals(menu.getColor(R.color.rose), menu.consigne3.getCurrentTextColor());
    }

    @Test
    public void targetInErgometerModeSendsTheTargetPower() {
        prefs().edit().putBoolean("trainingModeResistance", false).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        menu.consigne2.performClick();
        idle();
        // In ergometer mode, a button sends a target power instead, and the second button gives
        // 100 W.
        assertEquals(List.of("targetPower 100"), service.fePccFEC.requests);
    }

    @Test
    public void powerMeterReadingsDriveThePidLoop() {
        // This is ergometer mode with power taken from the external meter rather than the trainer.
        // Each reading is then turned into a basicResistance request, not a targetPower.
        prefs().edit().putBoolean("trainingModeResistance", false).putBoolean("powerModeTrainer", false)
                .putBoolean("externalPowerSensor", true).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        menu.consigne8.performClick();
        idle();

        lirePuissance(service, 100);
        // The test expects a 100 W reading against the top target to give resistance 21 and to
        // show in red.
        assertEquals(List.of("basicResistance 21"), service.fePccFEC.requests);
        assertEquals("100", menu.puissanceMesuree.getText().toString());
        assertEquals(menu.getColor(R.color.rouge), menu.puissanceMesuree.getCurrentTextColor());

        lirePuissance(service, 600);
        // After a 600 W reading, the next request drops to 1 and the reading shows green.
        assertEquals("basicResistance 1", service.fePccFEC.requests.get(1));
        assertEquals(menu.getColor(R.color.vert), menu.puissanceMesuree.getCurrentTextColor());
    }

    /** A power-meter reading once the 2 s between two resistance targets have passed. */
    static void lirePuissance(WorkoutService service, int watts) {
        // Moving the last target time 3 s back lets this reading send a new resistance. Without
        // it, the second reading would send none and requests.get(1) would fail.
        service.passageDerniereConsigne = System.currentTimeMillis() - 3000;
        service.pwrPcc.calculatedPowerReceiver.onNewCalculatedPower(0, FLAGS,
                AntPlusBikePowerPcc.DataSource.POWER_ONLY_DATA, new BigDecimal(watts));
        idle();
    }

    @Test
    public void crankButtonsSendCrankRequestsAndTheLengthShows() {
        prefs().edit().putBoolean("externalPowerSensor", true).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        // The automatic request sends a null length. A manual request with an empty field only
        // shows a toast, so the requests list ends with just two entries.
        menu.requestCrankP.performClick();
        menu.manualCrankP.performClick();
        assertTrue(toast("The crank length must be a number."));
        menu.cranklength.setText("172.5");
        menu.manualCrankP.performClick();
        assertEquals(List.of("crankParameters AUTO_CRANK_LENGTH null", "crankParameters MANUAL_CRANK_LENGTH 172.5"),
                service.pwrPcc.requests);

        service.pwrPcc.crankParametersReceiver.onNewCrankParameters(0, FLAGS, new AntPlusBikePowerPcc.CrankParameters(
                AntPlusBikePowerPcc.CrankLengthStatus.SET_MANUALLY, new BigDecimal("172.5")));
        pedaler(service, 200, 120);
        // The length shows with "mm" and is checked after pedaler's pages have arrived.
        assertEquals("172.5mm", menu.tv_crankp.getText().toString());
    }

    @Test
    public void saveAndQuitWritesTheSamplesToAFitFile() throws IOException {
        FECEasyMenu menu = Appli.ecranEntrainement();
        ServiceController<WorkoutService> service = Appli.demarrerSeance(menu);
        pedaler(service.get(), 180, 130);
        pedaler(service.get(), 220, 135);
        sauverEtQuitter(menu, service);

        List<Mesg> records = messages(fichierSauve(), MesgNum.RECORD);
        // The two pedaler rounds give two records in call order. The first carries heart rate 130
        // and the second power 220.
        assertEquals(2, records.size());
        assertEquals(220, (int) new RecordMesg(records.get(1)).getPower());
        assertEquals(130, (int) new RecordMesg(records.get(0)).getHeartRate());
        assertTrue(toast("File exported successfully !" + fichierSauve()));
    }

    @Test
    public void exportThatCannotWriteItsFileSaysSoAndKeepsTheSamples() throws Exception {
        FECEasyMenu menu = Appli.ecranEntrainement();
        ServiceController<WorkoutService> service = Appli.demarrerSeance(menu);
        pedaler(service.get(), 180, 130);
        // a file stands where the export folder should be, so the FIT file can't be opened
        File dossier = new SqliteExport(menu).getFileStorageDir().getParentFile();
        assertTrue(dossier.delete() && dossier.createNewFile());
        sauverEtQuitter(menu, service);
        assertTrue(toast("Failed export file !"));
        // The failed export keeps the single recorded sample in listeEnregistrement.
        assertEquals(1, WorkoutService.listeEnregistrement.size());
    }

    @Test
    public void noDeviceFoundQuitsWithoutSavingAndTheNextWorkoutIsSaved() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        // Set before the session starts, this makes the trainer search answer SEARCH_TIMEOUT. The
        // service stops itself and the screen finishes.
        AntPluginPcc.accessResults.put(AntPlusFitnessEquipmentPcc.class, RequestAccessResult.SEARCH_TIMEOUT);
        ServiceController<WorkoutService> service = Appli.demarrerSeance(menu);
        assertTrue(toast("Neither trainer nor power sensor have been found !"));
        assertTrue(menu.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // repertoire is cleared before destroy and is still null after it, and envoiEffectue stays
        // false. Together these show the teardown exported nothing.
        SqliteExport.repertoire = null;
        service.destroy();
        idle();
        assertFalse(WorkoutService.envoiEffectue);
        assertNull(SqliteExport.repertoire);

        // The next session must work normally, so nothing left over from the failed search blocks
        // saving.
        FECEasyMenu suivant = Appli.ecranEntrainement();
        ServiceController<WorkoutService> suivante = Appli.demarrerSeance(suivant);
        pedaler(suivante.get(), 200, 120);
        sauverEtQuitter(suivant, suivante);
        assertTrue(fichierSauve().isFile());
    }

    @Test
    public void unpaidWorkoutStopsPastFifteenMinutes() throws Exception {
        // The limit applies only while MainMenu.applicationAchetee is false, which the test checks
        // first.
        assertFalse(MainMenu.applicationAchetee);
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        java.lang.reflect.Field debut = WorkoutService.class.getDeclaredField("debutActivite");
        debut.setAccessible(true);
        // Moving debutActivite back 16 minutes (960000 ms) puts the session past 15 minutes. The
        // next pages then end the workout with the purchase toast and still set envoiEffectue.
        debut.setLong(service, System.currentTimeMillis() - 16 * 60 * 1000);
        pedaler(service, 200, 120);
        attendre(menu::isFinishing);
        assertTrue(toast("You need to purchase application to do workouts > 15 minutes."));
        assertTrue(WorkoutService.envoiEffectue);
    }
}
