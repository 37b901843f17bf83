package online.zenlemex.app;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Jeton Firebase : le garde dans les préférences et l'envoie au site avec le
 * cookie de session, pour que le site puisse pousser vers cet utilisateur.
 */
public class InitPush {

    /**
     * Garde le jeton, puis l'envoie au site hors du fil principal. Sans cookie
     * de session, il reste gardé et MainActivity le renvoie à son prochain démarrage.
     */
    static void enregistrerJeton(Context ctx, String jeton) {
        ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .edit().putString("jeton_push", jeton).apply();

        String cookie = CookieManager.getInstance().getCookie(VerificationNotifications.SITE);
        if (cookie == null || cookie.isEmpty()) return; // pas connecté : envoi plus tard

        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        VerificationNotifications.SITE + "/mon-espace/jeton-push").openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(("jeton=" + URLEncoder.encode(jeton, "UTF-8"))
                            .getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
                // Réseau absent : le jeton gardé repart au prochain démarrage
            }
        }).start();
    }
}
