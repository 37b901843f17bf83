/*
 * Shared base for the Robolectric tests. Before each test it takes the application, installs a
 * test WorkManager whose work runs on the calling thread, clears every cookie and starts a fresh
 * SitePortail stub for the session below; after each test it stops that stub. The helpers then
 * give the permission and the session, run the queued immediate check, and read the title, text
 * and link of the notifications that were posted.
 */
package online.zenlemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import portail.SitePortail;

/** Le banc commun : l'hôte (WorkManager, Robolectric) et le site remplacé par stubs/. */
abstract class Banc {

    /**
     * Must have the form "nom=valeur". SitePortail accepts a request only when this exact pair
     * appears among the request cookies split on ';', and it stores tokens under this key.
     */
    static final String SESSION = "session=4f2a9c";

    Application ctx;
    SitePortail site;

    @Before
    public void monter() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor, work runs to its end inside the call that unblocks it, so a
        // test can read its final state at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Cookies are cleared so a test starts with no session unless it sets one. The null
        // callback means nothing is told when the removal ends.
        CookieManager.getInstance().removeAllCookies(null);
        site = new SitePortail(SESSION);
    }

    @After
    public void demonter() {
        site.arreter();
    }

    /** L'utilisateur accepte les notifications et se connecte dans la WebView. */
    void accorderEtConnecter(String cookie) {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The cookie is stored under the SITE URL, which is the key InitPush uses to read it.
        CookieManager.getInstance().setCookie(VerificationNotifications.SITE, cookie);
    }

    /** Le réseau est là : la vérification immédiate mise en file s'exécute. */
    WorkInfo.State executerVerification() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        // Needs the immediate work to be queued already, for example by planifier; if it is not,
        // get(0) throws.
        WorkInfo w = wm.getWorkInfosForUniqueWork("facameg-notifications-maintenant").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
        // Returns SUCCEEDED when the run ended, or ENQUEUED when the work asked to be retried, as
        // the 500 case in VerificationNotificationsTest expects.
        return wm.getWorkInfoById(w.getId()).get().getState();
    }

    ShadowNotificationManager notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    void effacer() {
        ctx.getSystemService(NotificationManager.class).cancelAll();
    }

    static String titre(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static String texte(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String lien(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getDataString();
    }

    /** Attend que le jeton envoyé hors du fil principal arrive au site. */
    String jetonRecu() throws InterruptedException {
        // The token is posted from InitPush's own thread, so this polls up to 100 times at 100 ms,
        // about 10 s. It returns null if nothing arrived.
        for (int i = 0; i < 100 && !site.jetons.containsKey(SESSION); i++) Thread.sleep(100);
        return site.jetons.get(SESSION);
    }
}
