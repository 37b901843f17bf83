package online.zenlemex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Réception des messages Firebase Cloud Messaging (messages de données) :
 * affiche la notification correspondante, une seule fois par identifiant.
 */
public class ServicePush extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> donnees = message.getData();
        if (donnees.isEmpty()) return;

        Context ctx = getApplicationContext();

        int id = 0;
        // A missing or non-numeric "id" leaves 0, and so does an explicit "0".
        try { id = Integer.parseInt(donnees.get("id")); } catch (Exception ignored) {}
        // The fallback id is 900000 plus the last five digits of the clock. For example, a clock
        // ending in 12345 gives 912345. Such ids differ on every message, so the duplicate check
        // below never matches them.
        if (id == 0) id = 900000 + (int) (System.currentTimeMillis() % 100000);

        // Heure de fin facultative : durée d'affichage restante
        long dureeAffichage = 0;
        String expire = donnees.get("expire_le");
        if (expire != null && !expire.isEmpty()) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                Date d = fmt.parse(expire);
                // A date that can't be read leaves 0, so the message is dropped.
                if (d != null) dureeAffichage = d.getTime() - System.currentTimeMillis();
            } catch (Exception ignored) {}
            // Déjà expirée (ou date illisible) : on ne l'affiche pas
            if (dureeAffichage <= 0) return;
        }

        // This is the same file and "vu_" key as the periodic check, so whichever path shows a
        // notification first blocks the other.
        SharedPreferences prefs = ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Évite le doublon si la vérification périodique l'a déjà affichée
        if (prefs.getLong("vu_" + id, 0) != 0) return;

        VerificationNotifications.creerCanal(ctx);
        String titre = donnees.get("titre") != null ? donnees.get("titre") : "PORTAIL-VOTE";
        String texte = donnees.get("texte");
        String lien  = donnees.get("lien");
        if (lien == null || lien.isEmpty()) lien = "https://portail-vote.example/mon-espace/notifications";
        boolean important = "1".equals(donnees.get("important"));

        VerificationNotifications.afficher(ctx, id, titre, texte, lien, important,
                Math.max(0, dureeAffichage));

        // This is written only after display. The stored time is also what the periodic check
        // measures reminder delays from.
        prefs.edit().putLong("vu_" + id, System.currentTimeMillis()).apply();
    }

    /** Nouveau jeton → l'enregistrer. */
    @Override
    public void onNewToken(String jeton) {
        InitPush.enregistrerJeton(getApplicationContext(), jeton);
    }
}
