package online.zenlemex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vérifie les nouvelles notifications du site et les affiche en notification
 * système.
 *
 * Chaque notification pas encore affichée est affichée une fois ; les
 * notifications importantes peuvent être rappelées quelques fois.
 *
 * Le travail périodique (demandé toutes les heures) ne s'exécute que lorsque
 * le réseau est connecté.
 */
public class VerificationNotifications extends Worker {

    /** Canal Android des notifications. */
    static final String CANAL = "facameg_infos";
    static final String SITE  = "https://portail-vote.example";

    /* ── Rappels des notifications IMPORTANTES ──────────────────────────
     * Une notification « importante » déjà affichée se rappelle quelques fois,
     * puis s'arrête toute seule. Les notifications normales ne se rappellent
     * jamais.
     */
    private static final int  RAPPELS_MAX = 3;            // rappels max / notification
    /**
     * 20 h is 72,000,000 ms.
     */
    private static final long DELAI_RAPPEL = 20 * 3600L * 1000L; // délai entre deux rappels (20 h)

    public VerificationNotifications(Context ctx, WorkerParameters p) {
        super(ctx, p);
    }

    /* ======================= Planification ======================= */

    /**
     * Enregistre le travail périodique et lance une vérification immédiate.
     */
    static void planifier(Context ctx) {
        Constraints contraintes = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager wm = WorkManager.getInstance(ctx);

        // Une vérification toutes les heures
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                VerificationNotifications.class, 1, TimeUnit.HOURS)
                .setConstraints(contraintes)
                .build();
        // The unique name keeps a single periodic job however often this is called. UPDATE keeps
        // the existing schedule.
        wm.enqueueUniquePeriodicWork(
                "facameg-notifications", ExistingPeriodicWorkPolicy.UPDATE, req);

        // Vérification immédiate
        wm.enqueueUniqueWork("facameg-notifications-maintenant",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(VerificationNotifications.class)
                        .setConstraints(contraintes).build());
    }

    /** Crée le canal (sans effet si déjà créé). */
    static void creerCanal(Context ctx) {
        // Channels exist only from API 26. Below that, the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CANAL,
                    ctx.getString(R.string.canal_notifications),
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription(ctx.getString(R.string.canal_description));
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(c);
        }
    }

    /* ======================= Vérification ======================= */

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // Pas de permission d'afficher : rien à faire
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the run still succeeds, so it is not retried until the next
            // period.
            return Result.success();
        }

        try {
            // Le cookie de session partagé avec la WebView (connexion du site)
            String cookie = CookieManager.getInstance().getCookie(SITE);
            // Returning success rather than retry means no backoff; the next hourly run checks
            // again.
            if (cookie == null || cookie.isEmpty()) return Result.success(); // pas connecté

            URL url = new URL(SITE + "/mon-espace/notifications.json");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "PortailVote-App (notifications)");
            // Any status other than 200, redirects included, goes to WorkManager's retry backoff.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return Result.retry(); } // réessai plus tard

            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which is enough for JSON.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                String ligne;
                while ((ligne = r.readLine()) != null) sb.append(ligne);
            }
            c.disconnect();
            JSONObject json = new JSONObject(sb.toString());

            // A missing "connecte" reads as false.
            if (!json.optBoolean("connecte")) return Result.success(); // session fermée

            // 1) Le site indique les notifications à retirer : on les annule.
            JSONArray aRetirer = json.optJSONArray("retirer");
            if (aRetirer != null) {
                for (int ri = 0; ri < aRetirer.length(); ri++) {
                    try {
                        // Each id is cancelled on its own, so one bad entry does not stop the
                        // others.
                        NotificationManagerCompat.from(ctx).cancel(aRetirer.getInt(ri));
                    } catch (Exception ignored) { }
                }
            }

            // 2) Affiche les nouvelles notifications et les rappels
            JSONArray liste = json.optJSONArray("notifications");
            if (liste == null) return Result.success();

            creerCanal(ctx);
            SharedPreferences prefs = ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // Edits are applied after each notification shown, so an exception midway keeps them.
            SharedPreferences.Editor ed = prefs.edit();
            long maintenant = System.currentTimeMillis();

            for (int i = 0; i < liste.length(); i++) {
                JSONObject n = liste.getJSONObject(i);
                // A missing or non-integer id throws, and the whole run ends in retry.
                int id = n.getInt("id");

                long vu         = prefs.getLong("vu_" + id, 0);
                boolean dejaVu  = vu != 0;
                int  rappels    = prefs.getInt("rappels_" + id, 0);
                boolean impo    = n.optBoolean("important");

                // Nouvelle = jamais affichée. Rappel = IMPORTANTE + déjà affichée +
                // rappels restants + plus de 20 h depuis le dernier affichage.
                boolean nouvelle = !dejaVu;
                // With RAPPELS_MAX at 3, an important notification appears at most four times:
                // once new, then three reminders. Each display resets "vu_", so reminders are at
                // least 20 h apart, e.g. shown at 08:00, next possible at 04:00 the following day.
                boolean rappel = dejaVu && impo && rappels < RAPPELS_MAX
                        && (maintenant - vu) > DELAI_RAPPEL;

                if (!nouvelle && !rappel) {
                    continue;
                }

                // Expiration : on ignore celles dont l'heure de fin est passée ;
                // les autres se ferment toutes seules à l'heure de fin.
                long finAffichage = 0;
                String expire = n.optString("expire_le", "");
                // A JSON null read through optString comes back as the text "null".
                if (!expire.isEmpty() && !"null".equals(expire)) {
                    try {
                        SimpleDateFormat fmt = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        Date dExp = fmt.parse(expire);
                        // Unlike the push path, an unreadable date here leaves 0 and the
                        // notification is shown with no timeout.
                        if (dExp != null) finAffichage = dExp.getTime();
                    } catch (Exception ignored) { }
                }
                if (finAffichage > 0 && finAffichage <= maintenant) continue; // déjà expirée
                // For example, an end 2 h away gives a timeout of 7,200,000 ms; 0 means no
                // timeout.
                long dureeAffichage = finAffichage > 0 ? finAffichage - maintenant : 0;

                // Rappel : titre préfixé
                String titre = rappel
                        ? ctx.getString(R.string.rappel_prefixe, n.optString("titre"))
                        : n.optString("titre");
                afficher(ctx, id, titre, n.optString("texte", ""),
                        n.optString("lien", SITE + "/mon-espace/notifications"),
                        impo, dureeAffichage);

                // This is updated on reminders too, so the next reminder waits 20 h from this one.
                ed.putLong("vu_" + id, maintenant);
                if (rappel) {
                    ed.putInt("rappels_" + id, rappels + 1);
                }
                ed.apply();
            }
            ed.apply();
        } catch (Exception e) {
            // Network, JSON and parsing errors all lead to a retry.
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * Affiche une notification. Au tap, MainActivity est ouverte avec le lien.
     */
    static void afficher(Context ctx, int id, String titre, String texte, String lien,
                          boolean importante, long dureeAffichage) {
        Intent ouv = new Intent(Intent.ACTION_VIEW, Uri.parse(lien), ctx, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top receives the intent instead of a new
        // instance being created.
        ouv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the notification id as request code gives one PendingIntent per id.
        // FLAG_UPDATE_CURRENT refreshes its link when that id is shown again.
        PendingIntent tap = PendingIntent.getActivity(ctx, id, ouv,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF0B6B3A)                       // vert
                .setContentTitle(titre)
                .setContentText(texte != null && !texte.isEmpty() && !"null".equals(texte)
                        ? texte : "PORTAIL-VOTE")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(texte == null || "null".equals(texte) ? "" : texte))
                .setPriority(importante ? NotificationCompat.PRIORITY_HIGH
                                        : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)            // disparaît au tap
                .setContentIntent(tap);

        // Fermeture automatique à l'heure d'expiration
        if (dureeAffichage > 0) b.setTimeoutAfter(dureeAffichage);

        try {
            // The same id replaces any notification already shown with it, so a reminder replaces
            // the earlier one.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Permission révoquée entre-temps
        }
    }
}
