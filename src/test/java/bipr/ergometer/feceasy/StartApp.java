package bipr.ergometer.feceasy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the launcher activity of the manifest, created under Robolectric, and prints
 * the texts on its screen. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainMenu menu = Appli.demarrer();
        Appli.idle();
        System.out.println("Started " + menu.getClass().getName() + ":");
        afficher(menu.getWindow().getDecorView());
    }

    private static void afficher(View vue) {
        if (vue.getVisibility() != View.VISIBLE) return;
        if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) {
            System.out.println("  [" + ((TextView) vue).getText() + "]");
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) afficher(((ViewGroup) vue).getChildAt(i));
        }
    }
}
