package bipr.ergometer.feceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Runs the app as Android would, with the ANT+ stand-in playing the sensors. */
final class Appli {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** MainMenu opened as the launcher opens it, on a device with its ANDROID_ID. */
    static MainMenu demarrer() {
        AntPluginPcc.accessResults.clear();
        MultiDeviceSearch.devicesInRange.clear();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent lanceur = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return (MainMenu) Robolectric.buildActivity(activite(lanceur), lanceur).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activite(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view and opens the screen it starts, which must be of the given class. */
    static <T extends Activity> T ouvrir(Activity depuis, int bouton, Class<T> ecran) {
        depuis.findViewById(bouton).performClick();
        Intent intent = shadowOf(depuis).getNextStartedActivity();
        assertEquals(ecran.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ecran, intent).setup().get();
    }

    /** The workout screen, opened from MainMenu. */
    static FECEasyMenu ecranEntrainement() {
        return ouvrir(demarrer(), R.id.workoutButton, FECEasyMenu.class);
    }

    /** Presses Start and creates the service it starts, as Android would; the sensors then answer. */
    static ServiceController<WorkoutService> demarrerSeance(FECEasyMenu menu) {
        menu.startBouton.performClick();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(WorkoutService.class.getName(), intent.getComponent().getClassName());
        ServiceController<WorkoutService> service = Robolectric.buildService(WorkoutService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    static void attendre(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Whether a toast showed this text, plain or in its own view. */
    static boolean toast(String texte) {
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            if (contient(toast.getView(), texte)) return true;
        }
        return ShadowToast.showedToast(texte);
    }

    private static boolean contient(View vue, String texte) {
        if (vue instanceof TextView) return texte.contentEquals(((TextView) vue).getText());
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                if (contient(((ViewGroup) vue).getChildAt(i), texte)) return true;
            }
        }
        return false;
    }
}
