/*
 * Checks what the main screen offers when a search finds nothing. button1 mails a request for the
 * searched word, and that mail must reach a local GreenMail SMTP server. button0, or the
 * avtomatic_start_br preference, starts the browser screen with the word, and a one-letter query
 * sends no mail at all. Each test gets its own server on a free port, published through the
 * mail.smtp.host and mail.smtp.port system properties that the mail assertions rely on.
 */
package cc.dratelio.jenerics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NothingFoundTest extends AppTest {

    /**
     * Created anew for every test, so received messages never carry over from one test to the
     * next.
     */
    private GreenMail smtp;

    @Before
    public void startSmtp() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@mail.example", "YOUR_MAIL_PASSWORD"));
        smtp.start();
        // Set only after start, because the dynamic port can be read only from the running server.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @After
    public void stopSmtp() {
        smtp.stop();
        // Cleared so a later test in the same JVM never sees the port of a stopped server.
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    /**
     * Types the word without submitting it (false) and then runs background work, so the returned
     * activity already shows the search result.
     */
    private MainActivity search(String word) {
        MainActivity activity = startMain();
        activity.myFragment.getSeachView().setQuery(word, false);
        runBackground();
        return activity;
    }

    @Test
    public void theMailButtonSendsTheRequestForTheMissingDrug() throws Exception {
        MainActivity activity = search("Ксарелто");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

        activity.findViewById(R.id.button1).performClick();
        // Run again so the mail sent by the click has reached the server before the messages are
        // read.
        runBackground();

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("recipient@mail.example", mails[0].getAllRecipients()[0].toString());
        assertEquals("Нужное лекарство", mails[0].getSubject());
        // The body is the failure message, so a failed check shows what was actually sent.
        assertTrue(GreenMailUtil.getBody(mails[0]), mails[0].getContent().toString().contains("Ксарелто"));
        assertEquals("Отправка завершена!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aOneLetterSearchSendsNoMail() {
        MainActivity activity = search("Щ");
        activity.findViewById(R.id.button1).performClick();
        runBackground();

        assertEquals(0, smtp.getReceivedMessages().length);
        assertTrue(ShadowToast.showedToast("Ошибка отправки сообщения!"));
    }

    @Test
    public void theOtherButtonOrTheAutomaticSettingOpensTheBrowserWithTheWord() {
        MainActivity activity = search("Ксарелто");
        activity.findViewById(R.id.button0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cc.dratelio.jenerics.browser.MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ксарелто", intent.getStringExtra("slowo_search"));

        // commit writes synchronously, so the next search already reads the setting. That search
        // opens the browser by itself and hides both buttons.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("avtomatic_start_br", true).commit();
        MainActivity automatic = search("Ксарелто");
        assertEquals("Ксарелто", shadowOf(automatic).getNextStartedActivity().getStringExtra("slowo_search"));
        assertEquals(View.GONE, automatic.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, automatic.findViewById(R.id.button0).getVisibility());
    }
}
