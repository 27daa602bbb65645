/*
 * Shows the bundled asset user.html in a WebView that is built in code and added to a container,
 * with a tap on the title closing the screen. onDestroy removes the WebView from its container
 * before destroying it.
 */
package com.dorletec.gojuge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TermsActivity extends Activity {
    private static final String TAG = TermsActivity.class.getSimpleName();

    private WebView web_view;

    private FrameLayout web_view_container;
    private TextView text_user_title;
    private final String LANGUAGE_CN = "zh-CN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        initView();
    }

    private void initView() {
        web_view_container = findViewById(R.id.web_view_container);
        text_user_title = findViewById(R.id.text_user_title);
        text_user_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Built with the application context and match-parent params so it fills
        // web_view_container.
        web_view = new WebView(getApplicationContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(layoutParams);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        web_view.setWebViewClient(new WebViewClient());
        web_view_container.addView(web_view);
        web_view.loadUrl("file:///android_asset/user.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from the container first and destroyed afterwards, both after
        // super.onDestroy.
        web_view_container.removeAllViews();
        web_view.destroy();
    }
}
