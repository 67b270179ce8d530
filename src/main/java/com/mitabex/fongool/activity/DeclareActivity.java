/*
 * Shows a localized declaration text with two tappable ranges, each of which hides the declaration
 * layout and opens a bundled HTML page in a WebView on the same screen. The language value from
 * LocalUtil, read once when the text is built, picks both the Chinese or English page and the
 * character offsets of the two links. The back icon and the system back key share one rule: while
 * the declaration layout is hidden they bring it back and hide the WebView, otherwise they leave
 * the screen. The locale is applied twice: when the base context is attached, and again on every
 * start from the stored language flag.
 */
package com.mitabex.fongool.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.fongool.R;
import com.mitabex.fongool.utils.LocalUtil;
import com.mitabex.fongool.utils.PreferencesHelper;

import java.util.Locale;

public class DeclareActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    private TextView mTextView;
    /**
     * Its visibility is the only state the back handlers test to decide whether back returns from
     * a page or closes the activity.
     */
    private LinearLayout layoutDeclare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_declare);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        layoutDeclare = findViewById(R.id.layout_declare);
        mWebView = findViewById(R.id.declare_privacy_policy_webview);
        mTextView = findViewById(R.id.declare_tv);
        ImageView layoutBackBtn = findViewById(R.id.declare_back_btn);
        layoutBackBtn.setOnClickListener(this);
        initWebView();
        initTextView();
    }

    private void initTextView() {
        // Captured as final so the click handlers use the language in force when the text was
        // built, not one changed later.
        final int language = LocalUtil.getLocaleLanguage(this);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String string = getString(R.string.string_declare1);
        // The offsets below count these two leading characters, so for language value 0 or 1 the
        // first link covers built characters 12 to 15, which are characters 10 to 13 of the
        // resource string.
        spannableStringBuilder.append("　　").append(string);
        // Opens the user agreement page; the declaration is hidden before the page is shown so the
        // two views swap places.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (layoutDeclare.getVisibility() == View.VISIBLE) {
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (language == 0 || language == 1) {
                    mWebView.loadUrl("file:///android_asset/user_agreement_chinese.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/user_agreement_english.html");
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        };
        // Same swap as the first span, but opens the privacy policy page.
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (layoutDeclare.getVisibility() == View.VISIBLE) {
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (language == 0 || language == 1) {
                    mWebView.loadUrl("file:///android_asset/privacy_policy_chinese.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/privacy_policy_english.html");
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        };
        // Link positions inside the localized declaration text
        int istart1 = 12, iend1 = 16;
        int istart2 = 19, iend2 = 23;
        // Each end offset is exclusive (for value 4 the first link is characters 19 to 24, six
        // characters) and must lie within the built text, or setSpan throws
        // IndexOutOfBoundsException; every pair must match that language's wording, and any value
        // not listed uses the last branch.
        if (language == 0 || language == 1) {
            istart1 = 12;
            iend1 = 16;
            istart2 = 19;
            iend2 = 23;
        } else if (language == 3) {
            istart1 = 27;
            iend1 = 50;
            istart2 = 54;
            iend2 = 82;
        } else if (language == 6) {
            istart1 = 28;
            iend1 = 47;
            istart2 = 52;
            iend2 = 76;
        } else if (language == 4) {
            istart1 = 19;
            iend1 = 25;
            istart2 = 28;
            iend2 = 36;
        } else if (language == 8) {
            istart1 = 59;
            iend1 = 77;
            istart2 = 83;
            iend2 = 105;
        } else if (language == 7) {
            istart1 = 72;
            iend1 = 100;
            istart2 = 103;
            iend2 = 131;
        } else if (language == 5) {
            istart1 = 21;
            iend1 = 27;
            istart2 = 30;
            iend2 = 42;
        } else {
            istart1 = 30;
            iend1 = 44;
            istart2 = 49;
            iend2 = 63;
        }
        spannableStringBuilder.setSpan(clickableSpan1, istart1, iend1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(clickableSpan2, istart2, iend2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableStringBuilder);
        // The color spans are added after the first setText, so the builder is set on the view
        // again at the end to show the links colored.
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        spannableStringBuilder.setSpan(foregroundColorSpan1, istart1, iend1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(foregroundColorSpan2, istart2, iend2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(spannableStringBuilder);
    }

    private void initWebView() {
        // A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(true);
        // Together with overview mode, the wide viewport scales pages to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a language flag saved elsewhere takes effect when the user comes
        // back to this screen.
        setLanguage();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // When a page is showing, the icon returns to the declaration; only when the declaration
        // is already visible does it finish.
        if (id == R.id.declare_back_btn) {
            if (layoutDeclare.getVisibility() != View.VISIBLE) {
                layoutDeclare.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back icon so the system key also closes an open page before leaving.
        if (layoutDeclare.getVisibility() != View.VISIBLE) {
            layoutDeclare.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before super so resources resolve in the chosen locale from the
        // first layout on.
        Context context = LocalUtil.attachBaseContext(newBase);
        super.attachBaseContext(context);
    }

    public void setLanguage(){
        Locale locale;
        int localeLanguage = LocalUtil.getLocaleLanguage(this);
        // Falls back to the device locale's language value when no flag is stored; if no Locale
        // maps to the flag, the application context is left unchanged.
        int languageFlag = PreferencesHelper.getSharedPreferences(this)
                .getInt("key_language_flag", localeLanguage);
        locale = LocalUtil.getLanguage(languageFlag);
        if (locale != null) {
            LocalUtil.setLanguage(getApplicationContext(), locale);
        }
    }
}
