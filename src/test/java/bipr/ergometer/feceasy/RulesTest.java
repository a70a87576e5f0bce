package bipr.ergometer.feceasy;

import static bipr.ergometer.feceasy.Appli.prefs;
import static org.junit.Assert.assertEquals;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.garmin.fit.LapMesg;
import com.garmin.fit.MesgNum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void displayFormatsTruncateAndMarkMissingValues() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        menu.tempsActivite = 3725000;
        menu.distance = 12399;
        menu.speed = 7.89f;
        menu.puissance = -1;
        menu.metAJourDonnees();
        assertEquals("1:2:05", menu.tv_time.getText().toString());
        assertEquals("12.3", menu.tv_distance.getText().toString());
        assertEquals("7.8", menu.tv_speed.getText().toString());
        assertEquals("-", menu.puissanceMesuree.getText().toString());

        menu.tempsActivite = 65000;
        menu.metAJourDonnees();
        assertEquals("1:05", menu.tv_time.getText().toString());
        menu.tempsActivite = -1;
        menu.distance = -1;
        menu.metAJourDonnees();
        assertEquals("Invalid", menu.tv_time.getText().toString());
        assertEquals("Invalid", menu.tv_distance.getText().toString());
    }

    @Test
    public void measuredPowerColourFollowsTheTargetWithinTenPercent() {
        prefs().edit().putBoolean("trainingModeResistance", false).putBoolean("powerModeTrainer", false)
                .putBoolean("externalPowerSensor", true).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        menu.valeurPuissanceCible = 200;
        int[][] attendus = {{170, R.color.rouge}, {230, R.color.vert}, {190, R.color.blanc}};
        for (int[] cas : attendus) {
            menu.puissance = cas[0];
            menu.metAJourDonnees();
            assertEquals(menu.getColor(cas[1]), menu.puissanceMesuree.getCurrentTextColor());
        }
    }

    @Test
    public void trainerStateColours() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        int[][] attendus = {{-1, R.color.noir}, {1, R.color.rose}, {3, R.color.blanc}, {4, R.color.noir}};
        for (int[] cas : attendus) {
            menu.etatTrainer = cas[0];
            menu.metAJourDonnees();
            assertEquals(menu.getColor(cas[1]), menu.trainerImage.getBackgroundTintList().getDefaultColor());
        }
    }

    static WorkoutService seanceCapteurPuissance(FECEasyMenu menu) {
        prefs().edit().putBoolean("trainingModeResistance", false).putBoolean("powerModeTrainer", false)
                .putBoolean("externalPowerSensor", true).commit();
        WorkoutService service = Appli.demarrerSeance(menu).get();
        WorkoutService.valeurPuissanceCible = 400;
        return service;
    }

    @Test
    public void pidAveragesOnlyTheReadingsOfTheFirstTwoSeconds() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = seanceCapteurPuissance(menu);
        for (int i = 0; i < 3; i++) {
            service.passageDerniereConsigne = System.currentTimeMillis();
            service.pwrPcc.calculatedPowerReceiver.onNewCalculatedPower(0, WorkoutTest.FLAGS,
                    AntPlusBikePowerPcc.DataSource.POWER_ONLY_DATA, new BigDecimal(200));
        }
        WorkoutTest.lirePuissance(service, 200);
        assertEquals("200", menu.puissanceMesuree.getText().toString());
    }

    @Test
    public void pidResistanceStaysAtMostOneHundred() {
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService service = seanceCapteurPuissance(menu);
        service.consigneResistance = 95;
        WorkoutTest.lirePuissance(service, 100);
        assertEquals(List.of("basicResistance 100"), service.fePccFEC.requests);
    }

    @Test
    public void exportWithoutSamplesWritesAnEmptyLap() throws Exception {
        FECEasyMenu menu = Appli.ecranEntrainement();
        WorkoutService.listeEnregistrement = new ArrayList<>();
        new SqliteExport(menu).execute();
        Appli.attendre(menu::isFinishing);
        assertEquals(0, WorkoutTest.messages(WorkoutTest.fichierSauve(), MesgNum.RECORD).size());
        LapMesg lap = new LapMesg(WorkoutTest.messages(WorkoutTest.fichierSauve(), MesgNum.LAP).get(0));
        assertEquals(0f, lap.getTotalDistance(), 0f);

        // no sample list at all: nothing is written, and the export says so
        WorkoutService.listeEnregistrement = null;
        new SqliteExport(menu).execute();
        Appli.attendre(() -> Appli.toast("Failed export file !"));
    }
}
