package bipr.ergometer.feceasy;

import static bipr.ergometer.feceasy.Appli.idle;
import static bipr.ergometer.feceasy.Appli.prefs;
import static bipr.ergometer.feceasy.Appli.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import bipr.ergometer.feceasy.multidevicesearch.Activity_MultiDeviceSearchSampler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static TrainerConfigurationMenu reglagesTrainer() {
        return Appli.ouvrir(Appli.demarrer(), R.id.trainerConfigButton, TrainerConfigurationMenu.class);
    }

    @Test
    public void targetsShowDefaultsAndSaveReachesTheWorkoutScreen() {
        prefs().edit().putBoolean("trainingModeResistance", false).commit();
        MainMenu main = Appli.demarrer();
        TargetsConfigurationMenu cibles = Appli.ouvrir(main, R.id.targetsConfigButton, TargetsConfigurationMenu.class);
        assertEquals("50", cibles.ettarget1.getText().toString());
        assertEquals("230", cibles.ettarget5.getText().toString());
        assertEquals("320", cibles.ettarget8.getText().toString());
        cibles.ettarget1.setText("75");
        cibles.targetConfigBack.performClick();
        assertTrue(cibles.isFinishing());
        assertFalse(prefs().contains("target1"));

        cibles = Appli.ouvrir(main, R.id.targetsConfigButton, TargetsConfigurationMenu.class);
        cibles.ettarget1.setText("75");
        cibles.ettarget8.setText("");
        cibles.targetConfigSave.performClick();
        assertFalse(cibles.isFinishing());
        assertTrue(toast("Each target must be a whole number."));
        assertFalse(prefs().contains("target1"));
        cibles.ettarget8.setText("333");
        cibles.targetConfigSave.performClick();
        assertTrue(cibles.isFinishing());
        FECEasyMenu menu = Appli.ouvrir(main, R.id.workoutButton, FECEasyMenu.class);
        assertEquals("75", menu.consigne1.getText().toString());
        assertEquals("230", menu.consigne5.getText().toString());
        assertEquals("333", menu.consigne8.getText().toString());
    }

    @Test
    public void trainerSettingsShowStoredValuesAndSaveWithTheRules() {
        prefs().edit().putBoolean("trainingModeResistance", false).putInt("valueTrainerID", 1234)
                .putString("mailID", "rider@localhost").putBoolean("mailAuto", false).commit();
        TrainerConfigurationMenu reglages = reglagesTrainer();
        assertTrue(reglages.btrainingModeResistance0.isChecked());
        assertEquals("1234", reglages.etvalueTrainerID.getText().toString());
        assertEquals("rider@localhost", reglages.etmailID.getText().toString());
        assertFalse(reglages.cbmailAuto.isChecked());
        assertEquals(View.INVISIBLE, reglages.cbStravaAuto.getVisibility());

        // ergometer with external-sensor power: the power sensor is on, whatever the form says
        reglages.bpowerModeTrainer0.setChecked(true);
        reglages.etvaluePowerID.setText("4321");
        reglages.trainerConfigSave.performClick();
        assertTrue(reglages.isFinishing());
        assertFalse(prefs().getBoolean("powerModeTrainer", true));
        assertTrue(prefs().getBoolean("externalPowerSensor", false));
        assertEquals(4321, prefs().getInt("valuePowerID", 0));

        // resistance: the trainer measures the power
        reglages = reglagesTrainer();
        reglages.btrainingModeResistance1.setChecked(true);
        reglages.etvalueCardioID.setText("");
        reglages.trainerConfigSave.performClick();
        assertFalse(reglages.isFinishing());
        assertTrue(toast("Each ID must be a whole number."));
        assertFalse(prefs().getBoolean("trainingModeResistance", false));
        reglages.etvalueCardioID.setText("0");
        reglages.trainerConfigSave.performClick();
        assertTrue(prefs().getBoolean("trainingModeResistance", false));
        assertTrue(prefs().getBoolean("powerModeTrainer", false));

        prefs().edit().putString("stravaClientCode", "abc").commit();
        assertEquals(View.VISIBLE, reglagesTrainer().cbStravaAuto.getVisibility());
    }

    @Test
    public void searchButtonsListTheDevicesOfTheirType() {
        TrainerConfigurationMenu reglages = reglagesTrainer();
        MultiDeviceSearch.devicesInRange.add(new MultiDeviceSearch.MultiDeviceSearchResult("Trainer", DeviceType.FITNESS_EQUIPMENT, 11));
        MultiDeviceSearch.devicesInRange.add(new MultiDeviceSearch.MultiDeviceSearchResult("Crank", DeviceType.BIKE_POWER, 22));
        MultiDeviceSearch.devicesInRange.add(new MultiDeviceSearch.MultiDeviceSearchResult("Strap", DeviceType.HEARTRATE, 33));
        assertEquals(List.of("Trainer (FITNESS_EQUIPMENT) : 11"), rechercher(reglages, reglages.trainerSearch, DeviceType.FITNESS_EQUIPMENT));
        assertEquals(List.of("Crank (BIKE_POWER) : 22"), rechercher(reglages, reglages.powerSearch, DeviceType.BIKE_POWER));
        assertEquals(List.of("Strap (HEARTRATE) : 33"), rechercher(reglages, reglages.cardioSearch, DeviceType.HEARTRATE));
    }

    static List<String> rechercher(TrainerConfigurationMenu reglages, View bouton, DeviceType type) {
        bouton.performClick();
        Intent intent = shadowOf(reglages).getNextStartedActivity();
        assertEquals(EnumSet.of(type), intent.getBundleExtra(Activity_MultiDeviceSearchSampler.EXTRA_BUNDLE)
                .getSerializable(Activity_MultiDeviceSearchSampler.FILTER));
        Activity_MultiDeviceSearchSampler recherche = Robolectric.buildActivity(Activity_MultiDeviceSearchSampler.class, intent).setup().get();
        idle();
        ListView liste = recherche.findViewById(R.id.deviceList);
        String[] lignes = new String[liste.getCount()];
        for (int i = 0; i < lignes.length; i++) lignes[i] = (String) liste.getItemAtPosition(i);
        return List.of(lignes);
    }

    @Test
    public void calibrationReachesThePowerSensorOfTheForm() {
        TrainerConfigurationMenu reglages = reglagesTrainer();
        reglages.etvaluePowerID.setText("4321");
        reglages.powerCalibration.performClick();
        idle();
        AntPlusBikePowerPcc capteur = reglages.pwrPcc;
        assertEquals(4321, capteur.deviceNumber);
        assertEquals(List.of("manualCalibration"), capteur.requests);
        assertTrue(toast("Manual calibration request send"));
        assertTrue(capteur.released);

        reglages.etvaluePowerID.setText("");
        reglages.powerCalibration.performClick();
        assertTrue(toast("The power sensor ID must be a whole number."));
    }

    @Test
    public void calibrationWithoutPowerSensorSaysSo() {
        TrainerConfigurationMenu reglages = reglagesTrainer();
        AntPluginPcc.accessResults.put(AntPlusBikePowerPcc.class, RequestAccessResult.SEARCH_TIMEOUT);
        reglages.powerCalibration.performClick();
        idle();
        assertTrue(toast("No power sensor found : SEARCH_TIMEOUT"));
    }
}
