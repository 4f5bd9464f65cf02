/*
 * Robolectric tests of the login flow, from the first launch to the home screen. Most tests open
 * LoginScreen through Session, which gives each test a new device id, and submit an account. They
 * then check the started intent, the warning dialog or the AppPrefs values the login saved. Region
 * tests preset the region, country name and prefix in AppPrefs before opening the screen. They
 * then check which region and socket URL end up saved, or that the login fails.
 */
package com.galrenex.remotegateway;

import static com.galrenex.remotegateway.LoginFormTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.AppPrefs;
import com.galrenex.remotegateway.business.common.WebViewScreen;
import com.galrenex.remotegateway.business.home.HomePageScreen;
import com.galrenex.remotegateway.business.login.LoginScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * A new AppPrefs over the same application, so it reads what the screens wrote.
     */
    private final AppPrefs prefs = Session.prefs();

    private static void assertHome(Intent started) {
        assertEquals(HomePageScreen.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Waits for a showing dialog that has a content view, then returns that text; the refusal
     * tests call it once per submit.
     */
    private static String warningAfter(LoginScreen login) throws Exception {
        Wait.until("a warning", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        return dialogText(R.id.content);
    }

    @Test
    public void firstOpenAsksForAgreementOnce() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.server_privacy), dialogText(R.id.title));
        // Confirming the privacy dialog dismisses it and clears the first-open flag.
        privacy.findViewById(R.id.confirm).performClick();
        assertFalse(privacy.isShowing());
        assertFalse(prefs.isFirstOpen());

        // A second login screen must show no new dialog: the latest dialog is still the one
        // confirmed above.
        Robolectric.buildActivity(LoginScreen.class).setup();
        assertEquals(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageLinksOpenTheCmsPages() throws Exception {
        // The page URLs come from the CMS batch, so the test waits until the agreement URL is
        // saved.
        Wait.until("the CMS batch", () -> !prefs.getUserAgreementUrl().isEmpty());
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // The agreement link inside the privacy dialog starts a screen with the saved URL and the
        // title User Agreement.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_agreement).performClick();
        Intent fromDialog = shadowOf(login).getNextStartedActivity();
        assertEquals(prefs.getUserAgreementUrl(), fromDialog.getStringExtra("linkUrl"));
        assertEquals("User Agreement", fromDialog.getStringExtra("title"));

        login.findViewById(R.id.privacy).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewScreen.class.getName(), page.getComponent().getClassName());
        assertEquals("Privacy Policy", page.getStringExtra("title"));

        // The intent from the dialog is reused to build the web screen itself.
        WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, fromDialog).setup().get();
        assertEquals("User Agreement", ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
        WebView view = (WebView) ((ScrollView) web.findViewById(R.id.container)).getChildAt(0);
        assertEquals(prefs.getUserAgreementUrl(), shadowOf(view).getLastLoadedUrl());
        // The loaded URL must keep its case: lower-casing it must give a different string.
        assertNotEquals(prefs.getUserAgreementUrl().toLowerCase(), shadowOf(view).getLastLoadedUrl());
        web.findViewById(R.id.webview_back_press).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void phoneLoginBindsTheGatewayAndOpensHome() throws Exception {
        LoginScreen login = Session.open();
        // The account contains a space and is saved exactly as typed.
        Session.submit(login, "555 0100", "secret-three");
        assertHome(Session.started(login));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("555 0100", prefs.getUserAccount());
        assertEquals("professional", prefs.getAccountLevel());
        assertEquals(1830268800000L, prefs.getLevelExpiredAt());
        assertEquals("apikey-us-0003", prefs.getUserApiKey());
        assertFalse(prefs.getNickName().isEmpty());
        assertFalse(prefs.getAt().isEmpty());
        // The gateway id and name are checked only by prefix, because the cloud binds a new
        // gateway in each test.
        assertTrue(prefs.getDeviceid().startsWith("10"));
        assertFalse(prefs.getDeviceKey().isEmpty());
        assertTrue(prefs.getDeviceName().startsWith("Gateway "));
        assertEquals("wss://us-ws.cloudvendor.cc.example:8443/api/ws", prefs.getWsUrl());
    }

    @Test
    public void emailLoginSavesTheAccount() throws Exception {
        assertHome(Session.loginAsAnn());
        assertEquals("ann@example.com", prefs.getUserAccount());
        assertEquals("free", prefs.getAccountLevel());
        assertEquals("Ann", prefs.getNickName());
        assertEquals("apikey-us-0002", prefs.getUserApiKey());
    }

    @Test
    public void cloudRefusalsShowTheirWarnings() throws Exception {
        LoginScreen login = Session.open();
        Session.submit(login, "nobody@example.com", "secret");
        assertEquals(login.getString(R.string.user_inexistence), warningAfter(login));
        Session.submit(login, "ann@example.com", "wrong");
        assertEquals(login.getString(R.string.login_info_error), warningAfter(login));
    }

    @Test
    public void anotherRegionIsSavedAndLoggedInThere() throws Exception {
        // The region is preset to us though the country is China; a successful login must save cn
        // and the cn socket URL.
        prefs.setEnName("China");
        prefs.setPrefix("+86");
        prefs.setRegion("us");
        LoginScreen login = Session.open();
        Session.submit(login, "13800000001", "secret-one");
        assertHome(Session.started(login));
        assertEquals("cn", prefs.getRegion());
        assertEquals("wss://cn-ws.cloudvendor.cn.example:8443/api/ws", prefs.getWsUrl());
    }

    @Test
    public void refusedBindOrDispatchFailsTheLogin() throws Exception {
        // With region as this login fails, and the later attempt with region eu fails too.
        prefs.setEnName("Japan");
        prefs.setPrefix("+81");
        prefs.setRegion("as");
        LoginScreen login = Session.open();
        Session.submit(login, "ken@example.com", "secret-four");
        assertEquals(login.getString(R.string.login_fail), warningAfter(login));

        prefs.setRegion("eu");
        Session.submit(login, "eve@example.com", "secret-five");
        assertEquals(login.getString(R.string.login_fail), warningAfter(login));
        // Neither refused login started a screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginGoesStraightHome() {
        // With a login already saved, the screen skips the form and starts home at once.
        prefs.setFirstOpen(false);
        prefs.setLogin(true);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        assertHome(shadowOf(login).getNextStartedActivity());
    }
}
