package bipr.ergometer.feceasy;

import static bipr.ergometer.feceasy.Appli.attendre;
import static bipr.ergometer.feceasy.Appli.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    static void seanceSauvee(String adresse) {
        prefs().edit().putString("mailID", adresse).commit();
        FECEasyMenu menu = Appli.ecranEntrainement();
        ServiceController<WorkoutService> service = Appli.demarrerSeance(menu);
        WorkoutTest.pedaler(service.get(), 200, 120);
        WorkoutTest.sauverEtQuitter(menu, service);
    }

    @Test
    public void savedWorkoutIsMailedToAnAddressOfSixCharactersOrMore() throws Exception {
        seanceSauvee("a@b.c");
        seanceSauvee("rider@localhost");
        attendre(() -> smtp.getReceivedMessages().length > 0);
        Thread.sleep(500);
        assertEquals(1, smtp.getReceivedMessages().length);

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("rider@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().startsWith("Your FEC Power Home Trainer Workout "));
        MimeMultipart contenu = (MimeMultipart) mail.getContent();
        assertTrue(((String) contenu.getBodyPart(0).getContent()).startsWith("Here is your today's workout !"));
        assertEquals(SqliteExport.nomFichier, contenu.getBodyPart(1).getFileName());
        assertEquals(WorkoutTest.fichierSauve().length(), contenu.getBodyPart(1).getInputStream().readAllBytes().length);
    }
}
