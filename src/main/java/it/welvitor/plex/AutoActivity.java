/*
 * Shows the portal's car page full screen in a WebView and links it to native code in both
 * directions. The static field corrente points at the live instance, so comando can push commands
 * into the page from elsewhere. The Ponte object, exposed as AutoApp, lets the page report
 * playback state to MusicaService or close the activity. onDestroy clears corrente only if it
 * still points to this instance.
 */
package it.welvitor.plex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Modalità auto: la pagina plex_auto.html a schermo intero, con il ponte AutoApp. */
public class AutoActivity extends Activity {
    /** Istanza auto attiva, per i comandi da fuori. */
    static AutoActivity corrente;
    private WebView web;

    @Override @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // corrente is set before the WebView exists, and comando's null check on web covers that
        // gap.
        corrente = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // schermo sempre acceso in auto
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#080b12"));
        setContentView(web);
        String base = getString(R.string.url_pubblico);
        String host = Uri.parse(base).getHost();
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        // Appends markers to the stock user agent rather than replacing it.
        ws.setUserAgentString(ws.getUserAgentString() + " WelvitorPlexApp/2.2 WelvitorAuto");
        CookieManager.getInstance().setAcceptCookie(true);
        web.addJavascriptInterface(new Ponte(), "AutoApp");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String h = r.getUrl().getHost();
                // Returning true cancels the navigation. Links to another host, or URLs with no
                // host, are not loaded at all, while same-host links load in place.
                return h == null || !h.equals(host);   // carica solo Welvitor Plex
            }
        });
        // A slash is added only when the configured address lacks one, so both forms end in
        // "/plex_auto.html".
        web.loadUrl((base.endsWith("/") ? base : base + "/") + "plex_auto.html");
    }

    /** Inoltra un comando alla pagina auto in vita (solo lettere minuscole). */
    static void comando(String cosa) {
        AutoActivity a = corrente;
        if (a == null || a.web == null) return;
        // Stripping everything but a–z keeps quotes and backslashes out of the single-quoted
        // JavaScript literal; for example "next();" becomes "next". The page function is called
        // only if it exists.
        a.runOnUiThread(() -> a.web.evaluateJavascript(
            "window.__muCmd&&window.__muCmd('" + cosa.replaceAll("[^a-z]", "") + "')", null));
    }

    /** Interfaccia JavaScript esposta alla pagina. */
    private class Ponte {
        /**
         * JavaScript interface calls arrive on a WebView background thread; this one only passes
         * the state on to MusicaService.aggiorna.
         */
        @JavascriptInterface public void musica(boolean inRiproduzione, String titolo, String autore) {
            MusicaService.aggiorna(AutoActivity.this, inRiproduzione, titolo, autore);
        }
        /**
         * finish is posted to the UI thread because the bridge call runs on another thread.
         */
        @JavascriptInterface public void chiudi() { runOnUiThread(() -> finish()); }
    }

    @Override protected void onDestroy() {
        // A newer instance may already have replaced corrente, and clearing it unconditionally
        // would cut that instance off from comando.
        if (corrente == this) corrente = null;
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
