/*
 * Checks MainActivity. A plain start must load SITE, ask for POST_NOTIFICATIONS and leave exactly
 * one periodic work. A tap on a notification must open that notification's link, both when the
 * activity is created and when it is already open.
 */
package online.zenlemex.app;

import static online.zenlemex.app.VerificationNotifications.SITE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Banc {

    @Test
    public void j1_ouvreLePortailDemandeLaPermissionEtPlanifie() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default intent is not ACTION_VIEW, so lien falls back to SITE.
        assertEquals(SITE, shadowOf(a.web).getLastLoadedUrl());
        // Banc does not grant the permission here, so onCreate must have asked for it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("facameg-notifications").get().size());
    }

    @Test
    public void j2_leTapSurUneNotificationOuvreSonLien() {
        VerificationNotifications.afficher(ctx, 1, "Vote", "", SITE + "/scrutin/1", false, 0);
        // Each of the two notifications has its own id and link, so the test can check that the
        // second tap loads a different URL.
        VerificationNotifications.afficher(ctx, 2, "Vote", "", SITE + "/scrutin/2", false, 0);
        Intent tap = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        // The saved intent must target MainActivity, or the tap would not reach lien.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(SITE + "/scrutin/1", shadowOf(c.get().web).getLastLoadedUrl());

        // Déjà au premier plan (SINGLE_TOP) : le nouveau lien arrive par onNewIntent
        c.newIntent(shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent());
        // onNewIntent loads the new intent's data into the existing WebView.
        assertEquals(SITE + "/scrutin/2", shadowOf(c.get().web).getLastLoadedUrl());
    }
}
