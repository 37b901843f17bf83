package online.zenlemex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Le portail dans une WebView. Ouverte au tap sur une notification avec son
 * lien (ACTION_VIEW), sinon sur la page d'accueil du site.
 */
public class MainActivity extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // La session du site vit dans CookieManager, où la vérification la lit
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient()); // les pages restent dans la WebView
        setContentView(web);
        web.loadUrl(lien(getIntent()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        VerificationNotifications.planifier(this);

        // Jeton reçu sans session : on le renvoie maintenant
        String jeton = getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getString("jeton_push", null);
        if (jeton != null) InitPush.enregistrerJeton(this, jeton);
    }

    /** Tap sur une notification alors que l'activité est déjà au premier plan. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        web.loadUrl(lien(intent));
    }

    /** Le lien de la notification, ou la page d'accueil du site. */
    static String lien(Intent intent) {
        Uri donnee = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        return donnee != null ? donnee.toString() : VerificationNotifications.SITE;
    }
}
