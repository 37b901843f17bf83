/*
 * Runs the app from start to end against the stub site without any assertion. It loads a JSON
 * array of notifications from the file named by the "notifications" system property, or
 * stubs/exemple.json by default, and gives the entries to the stub. Then it connects, starts
 * MainActivity, runs the immediate check and prints the page that was loaded and each notification
 * that was posted.
 */
package online.zenlemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Démarrage (voir README) : joue l'hôte et l'utilisateur, sur le site de stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Demarrage extends Banc {

    @Test
    public void demarrer() throws Exception {
        String fichier = System.getProperty("notifications", "stubs/exemple.json");
        JSONArray a = new JSONArray(new String(Files.readAllBytes(Paths.get(fichier)), StandardCharsets.UTF_8));
        // Each element is written back as JSON text because SitePortail inserts the strings
        // directly into its reply array.
        for (int i = 0; i < a.length(); i++) site.notifications.add(a.get(i).toString());
        accorderEtConnecter(SESSION);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This works only after setup, because onCreate calls planifier, which queues the
        // immediate work.
        executerVerification();
        System.out.println("Page : " + shadowOf(m.web).getLastLoadedUrl());
        for (Notification n : notifications().getAllNotifications())
            System.out.println("Notification : " + titre(n) + " | " + texte(n) + " | " + lien(n));
    }
}
