/*
 * Tests the check that fetches notifications.json from the stub site. It covers scheduling that
 * can be repeated safely, showing each site entry once, runs that never reach the site, a closed
 * session, a server error that leads to a retry, removals, reminders, expiry, and an entry without
 * an id. Each verifier call schedules again and then runs the immediate work.
 */
package online.zenlemex.app;

import static online.zenlemex.app.VerificationNotifications.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VerificationNotificationsTest extends Banc {

    /**
     * VOTE is important and carries its own link. INFO has only an id and a title, so its link is
     * expected to fall back to /mon-espace/notifications.
     */
    static final String VOTE = "{\"id\":1,\"titre\":\"Vote ouvert\",\"texte\":\"Le scrutin est ouvert\","
            + "\"lien\":\"" + SITE + "/scrutin/1\",\"important\":true}";
    static final String INFO = "{\"id\":2,\"titre\":\"Info\"}";

    WorkInfo.State verifier() throws Exception {
        VerificationNotifications.planifier(ctx);
        return executerVerification();
    }

    SharedPreferences prefs() {
        return ctx.getSharedPreferences("notifications", 0);
    }

    @Test
    public void j3_planifierGardeUnSeulTravailHoraireEtLanceUneVerification() throws Exception {
        VerificationNotifications.planifier(ctx);
        // The second call must not add a second periodic work.
        VerificationNotifications.planifier(ctx);
        WorkManager wm = WorkManager.getInstance(ctx);
        List<WorkInfo> horaire = wm.getWorkInfosForUniqueWork("facameg-notifications").get();
        assertEquals(1, horaire.size());
        // 3600_000 ms is one hour between periodic runs.
        assertEquals(3600_000L, horaire.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        WorkInfo maintenant = wm.getWorkInfosForUniqueWork("facameg-notifications-maintenant").get().get(0);
        assertEquals(NetworkType.CONNECTED, maintenant.getConstraints().getRequiredNetworkType());
    }

    @Test
    public void j4_chaqueNotificationDuSiteEstAfficheeUneFois() throws Exception {
        accorderEtConnecter(SESSION);
        site.notifications.add(VOTE);
        site.notifications.add(INFO);
        assertEquals(WorkInfo.State.SUCCEEDED, verifier());
        Notification vote = notifications().getNotification(1);
        assertEquals("Vote ouvert", titre(vote));
        assertEquals("Le scrutin est ouvert", texte(vote));
        assertEquals(SITE + "/scrutin/1", lien(vote));
        assertEquals(SITE + "/mon-espace/notifications", lien(notifications().getNotification(2)));
        effacer();
        // The site still lists the same entries, so an empty result here shows that entries
        // already seen are skipped.
        verifier();
        assertEquals(0, notifications().size());
    }

    @Test
    public void conditionsEtReponsesDuSite() throws Exception {
        site.notifications.add(VOTE);
        CookieManager.getInstance().setCookie(SITE, SESSION);
        // Without the permission, and then without a session, the work still succeeds. The check
        // at 433 shows that neither run sent a request to the site.
        assertEquals(WorkInfo.State.SUCCEEDED, verifier()); // sans permission
        CookieManager.getInstance().removeAllCookies(null);
        accorderEtConnecter("");
        assertEquals(WorkInfo.State.SUCCEEDED, verifier()); // sans session
        assertEquals(0, site.requetes.get());

        // "session=fermee" is not the stub's session, so the stub replies with "connecte":false
        // and nothing is shown.
        accorderEtConnecter("session=fermee");
        assertEquals(WorkInfo.State.SUCCEEDED, verifier());
        assertEquals(0, notifications().size());
        site.statut = 500;
        // A 500 status leaves the work ENQUEUED, which means it is waiting to be retried.
        assertEquals(WorkInfo.State.ENQUEUED, verifier());
    }

    @Test
    public void retirerEtRappels() throws Exception {
        accorderEtConnecter(SESSION);
        VerificationNotifications.afficher(ctx, 9, "Ancienne", "", SITE, false, 0);
        // Id 9 was posted locally, and the site's "retirer" list must cancel it.
        site.retirer.add(9);
        site.notifications.add(VOTE);
        site.notifications.add(INFO);
        verifier();
        assertNull(notifications().getNotification(9));
        effacer();
        verifier(); // moins de 20 h : pas de rappel
        assertEquals(0, notifications().size());

        for (int fois = 1; fois <= 4; fois++) {
            // Each round moves the seen stamps back 21 h, past the 20 h limit. Only VOTE gets a
            // "Rappel : " notification, during rounds one to three; in round four nothing is
            // shown, and INFO never gets a reminder.
            long ilYa21h = System.currentTimeMillis() - 21 * 3600_000L;
            prefs().edit().putLong("vu_1", ilYa21h).putLong("vu_2", ilYa21h).commit();
            verifier();
            assertNull(notifications().getNotification(2));
            if (fois <= 3) assertEquals("Rappel : Vote ouvert", titre(notifications().getNotification(1)));
            else assertEquals(0, notifications().size());
            effacer();
        }
    }

    @Test
    public void expireLeEtEntreeSansId() throws Exception {
        accorderEtConnecter(SESSION);
        // Uses the same format as the site's dates, with an offset such as +01:00.
        String dansDeuxHeures = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        site.notifications.add("{\"id\":3,\"expire_le\":\"2020-01-01T00:00:00+01:00\"}");
        site.notifications.add("{\"id\":4,\"expire_le\":\"" + dansDeuxHeures + "\"}");
        verifier();
        assertNull(notifications().getNotification(3));
        long delai = notifications().getNotification(4).getTimeoutAfter();
        // 2 × 3600_000 = 7 200 000 ms. The lower bound, 7 140 000, leaves room for the seconds cut
        // off by the format and for the time elapsed before display.
        assertTrue(delai > 2 * 3600_000L - 60_000 && delai <= 2 * 3600_000L);

        site.notifications.add(VOTE);
        site.notifications.add("{\"titre\":\"Sans id\"}");
        // The entry without an id makes the run ask for a retry, yet VOTE must still be stamped as
        // seen.
        assertEquals(WorkInfo.State.ENQUEUED, verifier());
        assertTrue(prefs().getLong("vu_1", 0) > 0);
    }
}
