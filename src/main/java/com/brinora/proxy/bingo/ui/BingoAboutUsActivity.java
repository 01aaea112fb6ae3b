/*
 * Shows an about screen with a toolbar, two text links and a version label, built from views that
 * xUtils injects from the activity_about_us layout. Taps on the two links go through one annotated
 * handler, which drops taps that DoubleClickGuard flags and opens BingoWebViewActivity with a
 * numeric type. The toolbar home button and the system back key both leave through
 * closeWithAboutResult. That method returns RESULT_OK with a PAGE extra, so the caller can tell
 * which page closed.
 */
package com.brinora.proxy.bingo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import app.support.KvStore;
import app.support.DoubleClickGuard;
import app.support.ViewPaddingUtils;

/**
 * The layout named here supplies the views whose ids the ViewInject fields and the Event handler
 * below refer to.
 */
@ContentView(R.layout.activity_about_us)
public class BingoAboutUsActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.txt_user_agreement)
    public TextView userAgreementView;
    @ViewInject(R.id.txt_privacy_policy)
    public TextView privacyPolicyView;
    @ViewInject(R.id.text_version)
    public TextView versionView;
    /**
     * Type codes passed to BingoWebViewActivity.launch: 0 for the user agreement link and 1 for
     * the privacy policy link.
     */
    private static final int TYPE_USER_AGREEMENT = 0;
    private static final int TYPE_PRIVACY_POLICY = 1;


    /**
     * 点击事件
     */
    @Event(value = {
            R.id.txt_user_agreement,
            R.id.txt_privacy_policy
    })
    private void onClickListener(View v) {
        // A tap that DoubleClickGuard judges too close to the previous one is ignored, so a double
        // tap cannot open the web page twice.
        if (DoubleClickGuard.isFastClick()) {
            return;
        }

        // Only the two ids listed in Event reach this handler, and each opens the page with its
        // own type code.
        switch (v.getId()) {
            case R.id.txt_user_agreement:
                //用户协议
                BingoWebViewActivity.launch(getApplicationContext(), TYPE_USER_AGREEMENT);
                break;
            case R.id.txt_privacy_policy:
                //隐私政策
                BingoWebViewActivity.launch(getApplicationContext(), TYPE_PRIVACY_POLICY);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is installed first so that the getSupportActionBar calls below configure
        // this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.about_us);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_up_back);
        //文本设置Padding
        ViewPaddingUtils.setPadding(userAgreementView, 30, 30, 30, 30);
        ViewPaddingUtils.setPadding(privacyPolicyView, 30, 30, 30, 30);
        //显示版本号
        versionView.setText(getString(R.string.version_label) + ":" + KvStore.getString("APP_VERSION_NAME", "1.1.3"));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int i = item.getItemId();
        // Only the home (up) arrow closes the page, but every item returns true, so other menu
        // items are consumed and nothing happens.
        if (i == android.R.id.home) {
            closeWithAboutResult();
        }
        return true;
    }
    /**
     * setResult runs before finish so that the RESULT_OK result with PAGE set to PAGE_ABOUT
     * reaches the caller.
     */
    public final void closeWithAboutResult() {
        Intent intent = new Intent();
        intent.putExtra("PAGE", "PAGE_ABOUT");
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        // Back leaves the same way as the up arrow, with the result attached, instead of a plain
        // finish.
        closeWithAboutResult();
    }
}
