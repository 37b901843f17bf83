/*
 * Tient lieu du site du portail (https://portail-vote.example), introuvable ici : un petit
 * serveur HTTPS sur 127.0.0.1:443 avec le certificat de stubs/portail.p12. stubs/hosts fait
 * pointer le nom du site sur cette machine (-Djdk.net.hosts.file, voir pom.xml).
 * Il sert les notifications que son appelant lui donne et garde le jeton push de la session.
 */
package portail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SitePortail {

    /** Notifications servies, chacune un objet JSON en texte. */
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    /** Identifiants que le site demande de retirer. */
    public final List<Integer> retirer = new CopyOnWriteArrayList<>();
    /** Jeton push reçu, par session. */
    public final Map<String, String> jetons = new ConcurrentHashMap<>();
    /** Requêtes reçues sur notifications.json. */
    public final AtomicInteger requetes = new AtomicInteger();
    /** Statut HTTP de notifications.json. */
    public volatile int statut = 200;

    private final String session;
    private final HttpsServer serveur;

    /** @param session le cookie de la session ouverte, « nom=valeur ». */
    public SitePortail(String session) throws Exception {
        this.session = session;
        char[] mdp = "portail".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portail.p12")) {
            ks.load(in, mdp);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, mdp);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serveur.createContext("/mon-espace/notifications.json", this::notifications);
        serveur.createContext("/mon-espace/jeton-push", this::jeton);
        serveur.start();
    }

    public void arreter() {
        serveur.stop(0);
    }

    private boolean connecte(HttpExchange e) {
        String cookie = e.getRequestHeaders().getFirst("Cookie");
        return cookie != null && Arrays.asList(cookie.split(";\\s*")).contains(session);
    }

    private void notifications(HttpExchange e) throws IOException {
        requetes.incrementAndGet();
        if (statut != 200) {
            repondre(e, statut, "");
            return;
        }
        repondre(e, 200, "{\"connecte\":" + connecte(e) + ",\"notifications\":"
                + notifications + ",\"retirer\":" + retirer + "}");
    }

    private void jeton(HttpExchange e) throws IOException {
        String corps = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(e.getRequestMethod()) || !connecte(e) || !corps.startsWith("jeton=")) {
            repondre(e, 403, "");
            return;
        }
        jetons.put(session, URLDecoder.decode(corps.substring(6), StandardCharsets.UTF_8));
        repondre(e, 200, "");
    }

    private static void repondre(HttpExchange e, int statut, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(statut, octets.length == 0 ? -1 : octets.length);
        if (octets.length > 0) e.getResponseBody().write(octets);
        e.close();
    }
}
