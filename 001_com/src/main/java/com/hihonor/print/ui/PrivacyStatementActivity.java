package com.hihonor.print.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.hihonor.printassistant.R;

/**
 * Shows the user agreement or the privacy statement. The intent extra "Url" holds the string
 * resource with the address of the text.
 */
public class PrivacyStatementActivity extends PrintBaseActivity {
    private static final String EXTRA_URL = "Url";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int urlId = getIntent().getIntExtra(EXTRA_URL, R.string.global_print_privacy_url);
        setTitle(urlId == R.string.global_print_agreement_url ? R.string.user_agreement : R.string.privacy_policy);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(urlId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
