/*
 * Shows the user agreement or the privacy policy in a WebView, chosen by the "TYPE" extra that
 * launch puts in the intent. onCreate sets the title and URL, configures the WebView through
 * WebViewHelper with this class's two clients, and loads the URL either by GET or, when
 * WebViewHelper.needsPost says so, by a form-encoded POST. The WebViewClient and the chrome client
 * share the loadFailed flag: a main-frame error hides the page and keeps the progress bar hidden.
 * The chrome client also opens a system file picker for the page's file inputs, and
 * onActivityResult returns the pick through filePathCallback.
 */
package com.brinora.proxy.bingo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.support.WebViewHelper;

@ContentView(R.layout.activity_web_view)
public class BingoWebViewActivity extends BaseActivity {
    public String url;

    /**
     * Set to true only by a main-frame load error. Nothing in this class sets it back once it is
     * true, so the page and progress bar stay hidden from then on.
     */
    public boolean loadFailed = false;
    @ViewInject(R.id.webview)
    public WebView webView;

    @ViewInject(R.id.web_progress)
    public ProgressBar progressBar;

    /**
     * A type of 0 picks the user agreement and any other value picks the privacy policy.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context, such as an application context, start
     * the screen.
     */
    public static void launch(Context context, int type) {
        Intent intent = new Intent(context, BingoWebViewActivity.class);
        intent.putExtra("TYPE", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // A missing extra reads as 0, so the user agreement is the default.
        if (getIntent().getIntExtra("TYPE", 0) == 0) {
            url = "https://docs.example/document/d/disclaimer/edit";
            actionBar.setTitle(R.string.title_user_agreement);
        } else {
            url = "https://docs.example/document/d/privacy/edit";
            actionBar.setTitle(R.string.title_privacy_policy);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        webView = findViewById(R.id.webview);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_up_back);
        WebViewHelper.setup(webView, createWebViewClient(), createChromeClient());
        // The POST body has form-encoded shape,
        // clientInfo=<app_name>&clientVersion=1.1.3&os=Android, and is turned into bytes with the
        // platform default charset.
        if (WebViewHelper.needsPost(url)) {
            StringBuilder urlParameters = new StringBuilder();
            urlParameters.append("clientInfo");
            urlParameters.append("=");
            urlParameters.append(getResources().getString(R.string.app_name));
            urlParameters.append("&");
            urlParameters.append("clientVersion");
            urlParameters.append("=");
            urlParameters.append("1.1.3");
            urlParameters.append("&");
            urlParameters.append("os");
            urlParameters.append("=");
            urlParameters.append("Android");
            webView.postUrl(url, urlParameters.toString().getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item is consumed by returning true, but only the home (up) button has an
        // effect: it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page is shown only if no main-frame error was recorded. After an error it
                // stays hidden, even when later loads finish.
                if (!BingoWebViewActivity.this.loadFailed) {
                    BingoWebViewActivity.this.webView.setVisibility(View.VISIBLE);
                    BingoWebViewActivity.this.loadFailed = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Sub-resource failures, such as a missing image, are ignored. Only a failure of
                // the page itself hides the WebView and marks the load as failed.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    BingoWebViewActivity.this.webView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load on certificate errors.
                super.onReceivedSslError(view, handler, error);
            }
        };
    }

    /**
     * Answers the page's file inputs with a system content picker; createChromeClient extends it
     * to drive the progress bar.
     */
    public class FileChooserChromeClient extends WebChromeClient {
        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A pending chooser is cancelled before the new one is stored.
            ValueCallback<Uri[]> previousCallback = BingoWebViewActivity.this.filePathCallback;
            if (previousCallback != null) {
                previousCallback.onReceiveValue(null);
            }
            BingoWebViewActivity.this.filePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String type = "*/*";
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                type = fileChooserParams.getAcceptTypes()[0];
            }
            intent.setType(type);
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), BingoWebViewActivity.this.fileChooserRequestCode);
            // Returning true tells the WebView that filePathCallback will be answered, either by
            // onActivityResult or by the next chooser.
            return true;
        }
    }

    /**
     * Request code that ties onActivityResult to the picker started in onShowFileChooser.
     */
    public int fileChooserRequestCode = 1;
    /**
     * The page's pending file-input callback. It is non-null while a chooser is open and is
     * cleared after onActivityResult answers it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Hands the chooser's pick (null when cancelled) to the page and drops the callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            // Read from the result itself: FileChooserParams.parseResult needs a WebView provider.
            Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
            // Only data.getData() is read, so the page receives at most one Uri. A null array
            // tells the WebView the choice was cancelled.
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            filePathCallback = null;
        }
    }

    public WebChromeClient createChromeClient() {
        return new FileChooserChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (BingoWebViewActivity.this.loadFailed) {
                    BingoWebViewActivity.this.progressBar.setVisibility(View.INVISIBLE);
                } else if (newProgress <= 0 || newProgress >= 100) {
                    BingoWebViewActivity.this.progressBar.setVisibility(View.INVISIBLE);
                } else {
                    BingoWebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
                    BingoWebViewActivity.this.progressBar.setProgress(newProgress);
                }
            }
        };
    }
}
