/*
 * Shows a web page inside the app. If the starting intent has a webviewPost extra, that string is
 * sent as the body of a POST to webviewLink. Otherwise webviewLink is loaded with a plain GET.
 */
package at.dorvimex.CharlyDApp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (getIntent().hasExtra("webviewPost"))
            webView.postUrl(getIntent().getStringExtra("webviewLink"), getIntent().getStringExtra("webviewPost").getBytes());
        else
            webView.loadUrl(getIntent().getStringExtra("webviewLink"));
    }
}
