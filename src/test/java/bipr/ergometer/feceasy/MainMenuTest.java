package bipr.ergometer.feceasy;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void launcherOpensTheWorkoutAndBothSettingsScreens() {
        MainMenu menu = Appli.demarrer();
        assertNotNull(Appli.ouvrir(menu, R.id.workoutButton, FECEasyMenu.class).startBouton);
        assertNotNull(Appli.ouvrir(menu, R.id.trainerConfigButton, TrainerConfigurationMenu.class).stravaButton);
        assertNotNull(Appli.ouvrir(menu, R.id.targetsConfigButton, TargetsConfigurationMenu.class).ettarget8);
    }
}
