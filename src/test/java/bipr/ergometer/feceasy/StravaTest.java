/*
 * Tests the Strava link against a local StravaServer that listens on the port of the app's
 * strava_url and keeps uploaded files in a fresh folder. The server starts before each test and
 * stops after it. connecter opens the trainer settings, clicks the Strava button and waits for the
 * success or error toast. The tests then check what the app stored in its preferences, what
 * reached the upload folder after a saved workout, and what the manual upload button sends before
 * and after connecting.
 */
package bipr.ergometer.feceasy;

import static bipr.ergometer.feceasy.Appli.app;
import static bipr.ergometer.feceasy.Appli.attendre;
import static bipr.ergometer.feceasy.Appli.prefs;
import static bipr.ergometer.feceasy.Appli.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import stubs.strava.StravaServer;

@RunWith(RobolectricTestRunner.class)
public class StravaTest {

    /**
     * JUnit creates this folder anew for each test and deletes it afterwards, so envois starts
     * empty and the upload counts below hold.
     */
    @Rule
    public final TemporaryFolder dossier = new TemporaryFolder();
    private StravaServer strava;
    private File envois;

    @Before
    public void demarrerStrava() throws Exception {
        envois = dossier.newFolder("uploads");
        // The port is read from the app's own strava_url, so the app's requests reach this server.
        // The client id and secret are the same resource strings the app reads.
        strava = new StravaServer(Uri.parse(app().getString(R.string.strava_url)).getPort(), envois,
                app().getString(R.string.strava_client_id), app().getString(R.string.strava_client_secret));
        strava.start();
    }

    @After
    public void arreterStrava() {
        strava.stop();
    }

    /** The Strava button of the trainer settings. */
    static TrainerConfigurationMenu connecter() {
        TrainerConfigurationMenu reglages = SettingsTest.reglagesTrainer();
        reglages.stravaButton.performClick();
        // This waits for either outcome and does not fail on an error toast, so each caller checks
        // the result itself. connectWithoutServerStoresNothing relies on that.
        attendre(() -> toast("Strava automatic upload succefully configurated.") || toast("Error while configuring Strava automatic upload."));
        return reglages;
    }

    @Test
    public void connectStoresCodeAndTokenAndShowsTheAutoUploadBox() {
        connecter();
        assertNotNull(prefs().getString("stravaClientCode", null));
        assertNotNull(prefs().getString("stravaClientToken", null));
        assertEquals(View.VISIBLE, SettingsTest.reglagesTrainer().cbStravaAuto.getVisibility());
    }

    @Test
    public void connectWithoutServerStoresNothing() {
        // With the server stopped before connecting, the app's request fails, and the test expects
        // the error toast and no stored code.
        strava.stop();
        connecter();
        attendre(() -> toast("Error while configuring Strava automatic upload."));
        assertFalse(prefs().contains("stravaClientCode"));
    }

    @Test
    public void savedWorkoutIsUploaded() {
        connecter();
        FECEasyMenu menu = Appli.ecranEntrainement();
        ServiceController<WorkoutService> service = Appli.demarrerSeance(menu);
        WorkoutTest.pedaler(service.get(), 200, 120);
        WorkoutTest.sauverEtQuitter(menu, service);
        attendre(() -> toast("File succesfully uploaded on Strava."));
        // envois must hold exactly one file, named SqliteExport.nomFichier, which is the FIT file
        // the workout export writes.
        assertArrayEquals(new String[] {SqliteExport.nomFichier}, envois.list());
    }

    @Test
    public void uploadButtonSendsTheDownloadedFile() throws Exception {
        // The file is put in the public Downloads folder under a fixed name. Its four bytes are
        // compared after upload to show the content arrives unchanged.
        File telecharge = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2016-05-01-09-09-41.fit");
        telecharge.getParentFile().mkdirs();
        Files.write(telecharge.toPath(), new byte[] {14, 16, 0, 1});
        // not connected to Strava yet: no token, nothing sent
        SettingsTest.reglagesTrainer().bupload.performClick();
        // This waits for whichever toast comes first. The next line then requires the error one,
        // because no token is stored yet.
        attendre(() -> toast("Error while uploading file on Strava.") || toast("File succesfully uploaded on Strava."));
        assertTrue(toast("Error while uploading file on Strava."));
        assertEquals(0, envois.list().length);

        // After connecting, the same button succeeds, and the uploaded copy must equal the written
        // bytes byte for byte.
        TrainerConfigurationMenu reglages = connecter();
        reglages.bupload.performClick();
        attendre(() -> toast("File succesfully uploaded on Strava."));
        assertArrayEquals(new byte[] {14, 16, 0, 1}, Files.readAllBytes(new File(envois, "2016-05-01-09-09-41.fit").toPath()));
    }
}
