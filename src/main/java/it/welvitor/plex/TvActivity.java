/*
 * Hosts the TV page full screen in a WebView. It loads plex_tv.html from the public URL, keeps
 * navigation on that host, exposes a JavaScript bridge under two names, and forwards media keys
 * and the back key to functions in the page. The static corrente points at the live instance so
 * that comando can send commands from outside. onCreate sets it, and onDestroy clears it only if
 * it still refers to that same instance. An update check through Aggiorna.controlla is posted six
 * seconds after creation.
 */
package it.welvitor.plex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TvActivity extends Activity {
    private WebView web;
    /**
     * Host of url_pubblico, read once in onCreate and compared on every navigation.
     */
    private String host;

    @Override @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Set before the WebView exists; comando checks web for null, so an early call is ignored.
        corrente = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // lo schermo della TV non si spegne
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#080b12"));
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        String base = getString(R.string.url_pubblico);
        host = Uri.parse(base).getHost();
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);       // l'audio parte da sé
        // Insecure subresources are never loaded inside secure pages.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setUserAgentString(ws.getUserAgentString() + " WelvitorPlexApp/2.2 WelvitorTV");
        CookieManager.getInstance().setAcceptCookie(true);
        // Ponti JavaScript: AutoApp e WelvitorApp
        web.addJavascriptInterface(new Ponte(), "AutoApp");
        web.addJavascriptInterface(new Ponte(), "WelvitorApp");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String h = r.getUrl().getHost();
                // Returning true blocks the load. That covers other hosts and URLs without a host,
                // e.g. "mailto:" links; only same-host navigation proceeds. Subresource requests
                // do not pass through here.
                return h == null || !h.equals(host);   // carica solo Welvitor Plex
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Returning true stops the app process from being killed with the renderer; the
                // activity is closed instead of using the dead WebView.
                finish(); return true;                    // il processo di pagina è morto: chiudi l'app
            }
        });
        web.loadUrl((base.endsWith("/") ? base : base + "/") + "plex_tv.html");
        // Controllo aggiornamenti dopo 6 secondi
        new Handler(Looper.getMainLooper()).postDelayed(() -> Aggiorna.controlla(this, false), 6000);
        web.requestFocus();
        immersivo();
    }

    /** Nasconde barra di stato e tasti. */
    private void immersivo() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus (e.g. to a system dialog) can bring the bars back, so the flags are
        // reapplied; refocusing the WebView keeps D-pad input going to the page.
        if (focus) { immersivo(); if (web != null) web.requestFocus(); }
    }

    /** Inoltra un comando alla pagina TV in vita (solo lettere minuscole). */
    static void comando(String cosa) {
        TvActivity t = corrente;
        if (t == null || t.web == null) return;
        // Every character outside a–z is stripped before it is placed inside the quotes, e.g.
        // "Play-1" becomes "lay". The call is posted because the WebView must be used on its UI
        // thread.
        t.runOnUiThread(() -> t.web.evaluateJavascript(
            "window.__muCmd&&window.__muCmd('" + cosa.replaceAll("[^a-z]", "") + "')", null));
    }

    /** Interfaccia JavaScript esposta alla pagina. */
    private class Ponte {
        /**
         * JavaScript interface methods run on a WebView background thread, which is why chiudi
         * posts finish to the UI thread.
         */
        @JavascriptInterface public void musica(boolean inRiproduzione, String titolo, String autore) {
            MusicaService.aggiorna(TvActivity.this, inRiproduzione, titolo, autore);
        }
        @JavascriptInterface public void chiudi() {
            runOnUiThread(() -> finish());
        }
    }

    /** Esegue JavaScript nella pagina, se il WebView esiste. */
    private void js(String cmd) {
        if (web != null) web.evaluateJavascript(cmd, null);
    }

    @Override public boolean onKeyDown(int key, KeyEvent e) {
        // Play, pause and the combined key all map to 'pp'; unhandled keys fall through to the
        // default handling.
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                js("window.__tv&&__tv('pp')"); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                js("window.__tv&&__tv('rw')"); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                js("window.__tv&&__tv('ff')"); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                js("window.__tv&&__tv('next')"); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                js("window.__tv&&__tv('prev')"); return true;
            default:
                return super.onKeyDown(key, e);
        }
    }

    /** Il tasto indietro chiede prima alla pagina (__back); se non lo gestisce, chiude. */
    @Override public void onBackPressed() {
        // The callback receives the JSON form of the result. Only a literal true keeps the
        // activity open; false, null, or a missing __back all finish it.
        web.evaluateJavascript("(function(){return window.__back?window.__back():false})()", r -> {
            if (!"true".equals(r)) finish();
        });
    }

    /** Istanza TV attiva, per i comandi da fuori. */
    static TvActivity corrente;

    @Override protected void onDestroy() {
        // The identity check stops an older instance destroyed late from clearing a newer
        // instance's reference.
        if (corrente == this) corrente = null;
        // Nulled after destroy so that comando and js skip the WebView afterwards.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
