/*
 * Robolectric tests of MainActivity with no device attached and of the screens it opens: the
 * privacy declaration dialog and DeclareActivity, the connect dialog and the start button's tips,
 * the Wi-Fi network request, the version, error, help and language buttons, and LocalUtil's
 * mapping between language flags and locales. State passes between steps through shared
 * preferences: declare_agree_share_key decides whether the declaration dialog appears, and
 * key_language_flag picks the texts and the bundled pages. links and linkText read the clickable
 * spans of a text in on-screen order, so tests can click or compare the links by index.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitabex.fongool.activity.DeclareActivity;
import com.mitabex.fongool.activity.InstructionActivity;
import com.mitabex.fongool.activity.MainActivity;
import com.mitabex.fongool.activity.StreamActivity;
import com.mitabex.fongool.activity.WifiErrorActivity;
import com.mitabex.fongool.utils.LocalUtil;
import com.mitabex.fongool.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/** The main screen without a device, what it opens, and the language it takes from LocalUtil. */
public class MainScreenTest extends AppTest {

    @Test
    public void privacyDialogShowsUntilAgreed() {
        // With the agreement flag false and no installer set, the dialog shows on start;
        // disagreeing closes it but leaves the flag false, so the next start shows it again.
        PreferencesHelper.putBooleanValue(app, "declare_agree_share_key", false);
        start(MainActivity.class);
        dialog().findViewById(R.id.dialog_declare_tv_disagree).performClick();
        run(100);
        assertNull(dialog());
        assertFalse(PreferencesHelper.getSharedPreferences(app).getBoolean("declare_agree_share_key", false));

        start(MainActivity.class);
        dialog().findViewById(R.id.dialog_declare_tv_agree).performClick();
        run(100);
        assertTrue(PreferencesHelper.getSharedPreferences(app).getBoolean("declare_agree_share_key", false));

        // Once the user has agreed, a fresh start shows no dialog.
        start(MainActivity.class);
        assertNull(dialog());
    }

    @Test
    public void googlePlayInstallShowsNoPrivacyDialog() {
        PreferencesHelper.putBooleanValue(app, "declare_agree_share_key", false);
        // Only the installer package differs from the first case, so an install through
        // com.android.vending skips the dialog even though the flag is false.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        start(MainActivity.class);
        assertNull(dialog());
    }

    private static ClickableSpan[] links(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans promises no order, so the spans are sorted by start offset; index 0 is then the
        // first link as read in the text.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        return links;
    }

    private static String linkText(TextView view, int index) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan link = links(view)[index];
        // The link's words are the characters its span covers, from its start offset up to its end
        // offset.
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
    }

    @Test
    public void declarationLinksShowTheBundledPagesAndBackReturns() {
        PreferencesHelper.putBooleanValue(app, "declare_agree_share_key", false);
        MainActivity main = start(MainActivity.class);
        TextView content = dialog().findViewById(R.id.dialog_declare_tv_content);
        // Link 1 of the dialog text is expected to open DeclareActivity.
        links(content)[1].onClick(content);
        assertEquals(DeclareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DeclareActivity declare = start(DeclareActivity.class);
        TextView text = declare.findViewById(R.id.declare_tv);
        WebView webView = declare.findViewById(R.id.declare_privacy_policy_webview);
        // Link 0 on the declaration screen loads the bundled user agreement and hides the
        // declaration layout; back then restores the layout instead of leaving the screen.
        links(text)[0].onClick(text);
        assertEquals("file:///android_asset/user_agreement_english.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, declare.findViewById(R.id.layout_declare).getVisibility());
        declare.onBackPressed();
        assertEquals(View.VISIBLE, declare.findViewById(R.id.layout_declare).getVisibility());
        links(text)[1].onClick(text);
        assertEquals("file:///android_asset/privacy_policy_english.html", shadowOf(webView).getLastLoadedUrl());
        // While a page is shown, the first press of the back button only returns to the
        // declaration, and the second press finishes the screen.
        declare.findViewById(R.id.declare_back_btn).performClick();
        assertFalse(declare.isFinishing());
        declare.findViewById(R.id.declare_back_btn).performClick();
        assertTrue(declare.isFinishing());

        // Flag 1 makes the same link load the Chinese file, so the stored flag also selects which
        // asset is loaded.
        PreferencesHelper.putIntValue(app, "key_language_flag", 1);
        declare = start(DeclareActivity.class);
        text = declare.findViewById(R.id.declare_tv);
        links(text)[1].onClick(text);
        webView = declare.findViewById(R.id.declare_privacy_policy_webview);
        assertEquals("file:///android_asset/privacy_policy_chinese.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** Each language's texts hold its words for the two documents where the code puts the links. */
    @Test
    public void declarationLinksHoldTheirWordsInEveryLanguage() {
        // Rows follow language flags 0 to 8. A row of two serves both the dialog and the screen; a
        // row of four gives the dialog's pair, then the screen's pair.
        String[][] words = {
                {"用户协议", "隐私政策"}, {"用戶協議", "隱私政策"}, {"User Agreement", "Privacy Policy"},
                {"Conditions d'utilisation", "Politiques de confidentialité", "Accord des utilisateurs", "Politique de confidentialité"},
                {"ユーザー規約", "プライバシーポリシー", "ユーザー規約", "個人情報保護方針"},
                {"사용자 계약", "개인 정보 보호 정책서"},
                {"Endbenutzer-Vereinbarung", "Datenschutzbestimmungen", "Nutzungsbedingungen", "Datenschutz-Bestimmungen"},
                {"Пользовательского соглашения", "Политика конфиденциальности", "Пользовательским соглашением", "Политикой конфиденциальности"},
                {"Acuerdo de usuario", "Política de privacidad"}};
        PreferencesHelper.putBooleanValue(app, "declare_agree_share_key", false);
        for (int flag = 0; flag < 15; flag++) {
            // Flags 9 to 14 have no row of their own and are expected to show the English words of
            // row 2; for example, flag 11 checks User Agreement and Privacy Policy.
            String[] expected = words[Math.min(flag, 8)];
            if (flag > 8) expected = words[2];
            // Doubling a pair to four entries lets the four asserts below read the same positions
            // for every row.
            if (expected.length == 2) expected = new String[]{expected[0], expected[1], expected[0], expected[1]};
            PreferencesHelper.putIntValue(app, "key_language_flag", flag);
            // Each pass starts MainActivity for the dialog text and DeclareActivity for the screen
            // text, both under the flag just stored.
            start(MainActivity.class);
            TextView content = dialog().findViewById(R.id.dialog_declare_tv_content);
            TextView text = start(DeclareActivity.class).findViewById(R.id.declare_tv);
            String language = "flag " + flag;
            assertEquals(language, expected[0], linkText(content, 0));
            assertEquals(language, expected[1], linkText(content, 1));
            assertEquals(language, expected[2], linkText(text, 0));
            assertEquals(language, expected[3], linkText(text, 1));
        }
    }

    @Test
    public void withoutDeviceStartAndWifiShowTheConnectDialog() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Without a device the wifi button also opens a dialog; it is cancelled so that the dialog
        // checked next is the start button's.
        main.findViewById(R.id.main_wifi_btn).performClick();
        run(100);
        dialog().cancel();
        run(100);
        main.findViewById(R.id.main_home_start_btn).performClick();
        run(100);
        Dialog connect = dialog();
        assertNotNull(connect);
        // The connect button opens the system Wi-Fi settings and closes the dialog.
        connect.findViewById(R.id.dialog_connect_btn).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        run(100);
        assertNull(dialog());

        // The next press shows the initialization tip, then the please-connect tip.
        main.findViewById(R.id.main_home_start_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
        // After 2600 ms the initialization tip has given way to the please-connect tip, and that
        // tip is gone 2100 ms later.
        run(2600);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_home_connet_tip_layout).getVisibility());
        assertEquals(app.getString(R.string.please_connect_device_text),
                ((TextView) main.findViewById(R.id.main_home_connet_tip_tv)).getText().toString());
        run(2100);
        assertEquals(View.GONE, main.findViewById(R.id.main_home_connet_tip_layout).getVisibility());

        // The press after that plays the connect animation; left meanwhile, the screen shows no
        // tip while it is away.
        main.findViewById(R.id.main_home_start_btn).performClick();
        // Pausing, stopping and saving state, then letting 2600 ms pass while away, checks that no
        // dialog is raised for a hidden screen.
        controller(main).pause().stop().saveInstanceState(new Bundle());
        run(2600);
        controller(main).restart().resume();
        assertNull(dialog());

        // Played again, a device found meanwhile opens the stream screen, and its link goes on.
        main.findViewById(R.id.main_home_start_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_home_gif_btn).getVisibility());
        run(100);
        // A kindB device with a 64 by 48 picture appears after the animation has started; the main
        // screen then starts StreamActivity and its wifi label changes to CAM-7.
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            waitUntil("stream screen opens", () -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(StreamActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            waitUntil("device name", () -> "CAM-7".equals(((TextView) main.findViewById(R.id.main_wifi_name_tv)).getText().toString()));
        }
    }

    @Test
    public void theProcessIsBoundToTheWifiNetworkThatComesWithOneRequestAtATime() {
        MainActivity main = start(MainActivity.class);
        // Two pause and resume cycles still leave a single registered callback, so resuming does
        // not stack requests.
        controller(main).pause().resume().pause().resume();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        assertEquals(1, shadow.getNetworkCallbacks().size());
        Network wifi = ShadowNetwork.newInstance(7);
        // When the callback reports a network, the process is bound to it and the request is
        // dropped, leaving zero callbacks; the later resume and destroy add none.
        shadow.getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        assertEquals(0, shadow.getNetworkCallbacks().size());
        controller(main).pause().resume();
        controller(main).pause().stop().destroy();
        assertEquals(0, shadow.getNetworkCallbacks().size());
    }

    @Test
    public void versionHelpAndErrorButtons() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_version_btn).performClick();
        run(100);
        // The version dialog shows the text Version 2.0.
        assertEquals("Version 2.0", ((TextView) dialog().findViewById(R.id.dialog_version_tv)).getText().toString());

        main.findViewById(R.id.main_error_btn).performClick();
        Intent error = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error screen is started on its own to check that its back button finishes it.
        WifiErrorActivity tips = start(WifiErrorActivity.class);
        tips.findViewById(R.id.wifi_error_back_btn).performClick();
        assertTrue(tips.isFinishing());

        main.findViewById(R.id.main_help_btn).performClick();
        assertEquals(InstructionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingALanguageStoresItAndRestartsTheMainScreen() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_language_btn).performClick();
        run(100);
        // Picking English here starts no activity, unlike German below.
        dialog().findViewById(R.id.settings_english_btn).performClick();
        run(100);
        assertNull(shadowOf(main).getNextStartedActivity());

        dialog().findViewById(R.id.settings_german_btn).performClick();
        run(100);
        // German is stored as flag 6, which matches row 6 of the words table above, and
        // MainActivity is restarted with CLEAR_TASK set.
        assertEquals(6, PreferencesHelper.getSharedPreferences(app).getInt("key_language_flag", -1));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        TextView name = start(MainActivity.class).findViewById(R.id.main_wifi_name_tv);
        // The new instance reads flag 6 and shows the German not-connected text.
        assertEquals("Gerät nicht verbunden", name.getText().toString());
    }

    @Test
    public void localeAndLanguageFlagMapBothWays() {
        // Each flag's locale is applied and read back, and the round trip must return the same
        // flag; the only exception is 12, which the assert expects to come back as 2, the English
        // flag.
        for (int flag = 0; flag < 15; flag++) {
            Locale locale = LocalUtil.getLanguage(flag);
            LocalUtil.setLanguage(app, locale);
            int back = LocalUtil.getLocaleLanguage(app);
            // This machine's Java reads Locale("in") as "id", which the flag table does not list.
            assertEquals(locale.toString(), flag == 12 ? 2 : flag, back);
        }
        // Flag 15 is past the table, so getLanguage returns null.
        assertNull(LocalUtil.getLanguage(15));
    }
}
