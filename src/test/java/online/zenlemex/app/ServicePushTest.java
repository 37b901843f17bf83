/*
 * Stands in for the FCM server by building a RemoteMessage from key and value strings and giving
 * it to ServicePush. The tests check that a message is shown once with its fields, and that the
 * token reaches the site either at once or at the next start. They also check that empty, expired,
 * unreadable-date and already-seen messages show nothing, and which defaults a message without an
 * id gets.
 */
package online.zenlemex.app;

import static online.zenlemex.app.VerificationNotifications.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Le serveur FCM est joué ici : le service reçoit ce que le SDK lui remettrait. */
@RunWith(RobolectricTestRunner.class)
public class ServicePushTest extends Banc {

    void recevoir(String... cleValeur) {
        Bundle b = new Bundle();
        // The arguments are read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cleValeur.length; i += 2) b.putString(cleValeur[i], cleValeur[i + 1]);
        // Each delivery uses a new service instance, so not showing a message twice cannot depend
        // on fields of the service.
        Robolectric.setupService(ServicePush.class).onMessageReceived(new RemoteMessage(b));
    }

    @Test
    public void j5_unMessageEstAfficheUneSeuleFois() {
        String[] m = {"id", "42", "titre", "Scrutin", "texte", "Votez", "lien", SITE + "/s/42", "important", "1"};
        recevoir(m);
        Notification n = notifications().getNotification(42);
        assertEquals("Scrutin", titre(n));
        assertEquals("Votez", texte(n));
        assertEquals(SITE + "/s/42", lien(n));
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        // After the notifications are cancelled, a count of zero at the next assert proves that
        // the second delivery of the same id posted nothing.
        effacer();
        recevoir(m);
        assertEquals(0, notifications().size());
    }

    @Test
    public void j6_leJetonArriveAuSite() throws Exception {
        accorderEtConnecter(SESSION);
        // A cookie is set first, so the token is expected to be posted straight away rather than
        // only stored.
        Robolectric.setupService(ServicePush.class).onNewToken("jeton-1");
        assertEquals("jeton-1", jetonRecu());
    }

    @Test
    public void j6_sansSessionLeJetonPartAuProchainDemarrage() throws Exception {
        Robolectric.setupService(ServicePush.class).onNewToken("jeton-2");
        // The sleep gives any sending thread time to run. The site must still have no token,
        // because there was no cookie.
        Thread.sleep(300);
        assertTrue(site.jetons.isEmpty());
        CookieManager.getInstance().setCookie(SITE, SESSION);
        // onCreate reads the stored "jeton_push" and sends it again, now that a session cookie
        // exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("jeton-2", jetonRecu());
    }

    @Test
    public void reglesDesMessages() {
        recevoir();
        assertEquals(0, notifications().size());
        recevoir("texte", "Sans id");
        // A message without an id is expected to get one in the range 900000 to 999999, so it is
        // read from the active notifications.
        int id = ctx.getSystemService(NotificationManager.class).getActiveNotifications()[0].getId();
        assertTrue(id >= 900000 && id < 1000000);
        Notification n = notifications().getNotification(id);
        assertEquals("PORTAIL-VOTE", titre(n));
        assertEquals(SITE + "/mon-espace/notifications", lien(n));
        effacer();

        // An expired date, an unreadable date ("demain") and id 9, marked seen beforehand through
        // "vu_9", must all post nothing.
        recevoir("id", "7", "expire_le", "2020-01-01T00:00:00+01:00");
        recevoir("id", "8", "expire_le", "demain");
        ctx.getSharedPreferences("notifications", 0).edit().putLong("vu_9", 1).commit();
        recevoir("id", "9");
        assertEquals(0, notifications().size());
    }
}
