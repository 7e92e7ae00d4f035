/*
 * Shows the licence text from a raw HTML resource in a WebView and reports the user's choice to
 * the launching activity: result code 2 for OK, and RESULT_CANCELED for cancel or back.
 */
package com.garreno.si_comfort;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class EulaActivity extends DrawerActivity {

    @Override
    public void onBackPressed() {
        // Back does not call super, so leaving this way always reports RESULT_CANCELED instead of
        // the default result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });

        ((WebView) findViewById(R.id.webview)).loadUrl("file:///android_res/raw/eula.html");
    }
}
