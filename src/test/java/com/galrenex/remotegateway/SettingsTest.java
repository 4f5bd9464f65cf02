/*
 * Robolectric tests of the user settings screen after a login. open builds the home screen from
 * the login's intent, then the settings screen without an intent, keeping home so a test can check
 * that it finishes. Tests preset AppPrefs values and wait for the owner info from the cloud to
 * replace them. They also check the version red point and follow the tip, about and logout rows.
 */
package com.galrenex.remotegateway;

import static com.galrenex.remotegateway.LoginFormTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.device.AppPrefs;
import com.galrenex.remotegateway.business.common.WebViewScreen;
import com.galrenex.remotegateway.business.home.HomePageScreen;
import com.galrenex.remotegateway.business.login.LoginScreen;
import com.galrenex.remotegateway.business.setting.UserSettingScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppPrefs prefs = Session.prefs();
    private HomePageScreen home;

    /**
     * The home screen is kept in a field so the logout test can check that it finishes too.
     */
    private UserSettingScreen open(Intent fromLogin) {
        home = Robolectric.buildActivity(HomePageScreen.class, fromLogin).setup().get();
        return Robolectric.buildActivity(UserSettingScreen.class).setup().get();
    }

    private static String text(UserSettingScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountThenTheOwnerInfoFromTheCloud() throws Exception {
        Intent fromLogin = Session.loginAsAnn();
        // These values are set after login; the owner info from the cloud must overwrite them with
        // Ann, free and a level expiry of 0.
        prefs.setNickName("Annie");
        prefs.setAccountLevel("professional");
        UserSettingScreen screen = open(fromLogin);
        assertEquals("ann@example.com", text(screen, R.id.user_account));
        assertEquals("V1.0.0", text(screen, R.id.app_version_text));
        Wait.until("the owner info", () -> text(screen, R.id.nick_name).equals("Ann"));
        assertEquals("free", prefs.getAccountLevel());
        assertEquals(0L, prefs.getLevelExpiredAt());
    }

    @Test
    public void ownerWithoutNicknameFallsBack() throws Exception {
        LoginScreen login = Session.open();
        Session.submit(login, "5550100", "secret-three");
        Intent fromLogin = Session.started(login);
        // The nickname saved at login for an owner without one. It is set aside and then
        // overwritten, so a reload back to it is visible.
        String fallback = prefs.getNickName();
        assertFalse(fallback.isEmpty());
        prefs.setNickName("Someone");
        UserSettingScreen screen = open(fromLogin);
        Wait.until("the owner info", () -> !text(screen, R.id.nick_name).equals("Someone"));
        assertEquals(fallback, text(screen, R.id.nick_name));
        assertEquals("professional", prefs.getAccountLevel());
        // This owner's professional level and expiry must survive the reload.
        assertEquals(1830268800000L, prefs.getLevelExpiredAt());
    }

    @Test
    public void newerVersionShowsTheRedPointAndItsDialog() throws Exception {
        UserSettingScreen screen = open(Session.loginAsAnn());
        // The red point appears only after the version check returns, hence the wait.
        Wait.until("the red point", () -> screen.findViewById(R.id.red_point).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.version_layout).performClick();
        assertEquals(screen.getString(R.string.app_version_dialog_title), dialogText(R.id.title));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void sameVersionHidesTheRedPointAndTheDialog() throws Exception {
        Intent fromLogin = Session.loginAsAnn();
        int mark = Wait.logMark();
        UserSettingScreen screen = open(fromLogin);
        // Waits for the logged result after the mark, so the hidden red point is checked after the
        // check ran, not before.
        Wait.logged(mark, "needUpgrade:false");
        assertEquals(View.GONE, screen.findViewById(R.id.red_point).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.version_layout).performClick();
        // With no upgrade, tapping the version row shows no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tipAndAboutRows() throws Exception {
        UserSettingScreen screen = open(Session.loginAsAnn());
        screen.findViewById(R.id.tip_layout).performClick();
        assertEquals(screen.getString(R.string.tip_content), dialogText(R.id.content));
        // The about URL comes from the CMS batch, so the row is tapped only once the URL is saved.
        Wait.until("the CMS batch", () -> !prefs.getAboutUrl().isEmpty());
        screen.findViewById(R.id.about_layout).performClick();
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewScreen.class.getName(), about.getComponent().getClassName());
        assertEquals(prefs.getAboutUrl(), about.getStringExtra("linkUrl"));
    }

    @Test
    public void logoutDialogKeepsOrEndsTheSession() throws Exception {
        UserSettingScreen screen = open(Session.loginAsAnn());
        screen.findViewById(R.id.logout_layout).performClick();
        assertEquals(screen.getString(R.string.logout_content), dialogText(R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In this dialog confirm keeps the session: the dialog closes, the login flag stays set
        // and the screen stays open.
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.isLogin());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.logout_layout).performClick();
        // Cancel ends the session: the flag is cleared, settings and home both finish, and
        // LoginScreen is started from the application context.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(prefs.isLogin());
        assertTrue(screen.isFinishing());
        assertTrue(home.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
    }
}
