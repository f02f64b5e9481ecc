/*
 * Shows the privacy policy from the app's bundled assets in a WebView, under a toolbar titled with
 * the terms-of-service string. The page is chosen by the device's default language: pt, es, fr,
 * it, de, ru, ar, pl and tr have their own files, and any other language gets the English one.
 * Back and the toolbar's up arrow both close the screen with no exit animation.
 */
package com.torlenex.android.altimeter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class TermsOfService extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Make full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_layout);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.terms_of_service);
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webview);
// Only the language code is compared, so regional variants such as pt-BR and pt-PT share one file.
String language = Locale.getDefault().getLanguage();
        String uri = "file:///android_asset/privacy/privacy_policy_en.html";
        if (language.equals(new Locale("pt").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_pt.html";
        } else if (language.equals(new Locale("es").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_es.html";
        } else if (language.equals(new Locale("fr").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_fr.html";
        } else if (language.equals(new Locale("it").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_it.html";
        } else if (language.equals(new Locale("de").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_de.html";
        } else if (language.equals(new Locale("ru").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_ru.html";
        } else if (language.equals(new Locale("ar").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_ar.html";
        } else if (language.equals(new Locale("pl").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_pl.html";
        } else if (language.equals(new Locale("tr").getLanguage())) {
            uri = "file:///android_asset/privacy/privacy_policy_tr.html";
        }

        webView.loadUrl(uri);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks back as handled, so finish with a zero transition replaces the
        // default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Recall that the android.R version must be used!!!
        switch (item.getItemId()) {
            // This is the id the up arrow reports once setDisplayHomeAsUpEnabled is on.
            case android.R.id.home:
                finish();
                overridePendingTransition(0, 0);
                break;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }
}
