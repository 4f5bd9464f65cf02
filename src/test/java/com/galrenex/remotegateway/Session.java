package com.galrenex.remotegateway;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.device.AppPrefs;
import com.galrenex.remotegateway.business.login.LoginScreen;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/**
 * Drives the login screen as a user does.
 */
public final class Session {
    private static ActivityController<LoginScreen> screen;

    public static AppPrefs prefs() {
        return new AppPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the login screen once its country is filled in, on a phone of its own: the cloud
     * binds a new gateway for each test.
     */
    public static LoginScreen open() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        prefs().setFirstOpen(false);
        prefs().setLogin(false);
        screen = Robolectric.buildActivity(LoginScreen.class).setup();
        LoginScreen login = screen.get();
        Wait.until("the country", () -> ((TextView) login.findViewById(R.id.countryEd)).length() > 0);
        return login;
    }

    public static void submit(LoginScreen login, String account, String password) {
        ((EditText) login.findViewById(R.id.accountEd)).setText(account);
        ((EditText) login.findViewById(R.id.passwordEd)).setText(password);
        ((CheckBox) login.findViewById(R.id.user_privacy_cb)).setChecked(true);
        login.findViewById(R.id.login).performClick();
    }

    /**
     * The screen the login screen started; the login screen is then stopped, as under a new screen.
     */
    public static Intent started(LoginScreen login) throws Exception {
        Wait.until("a started screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        screen.pause().stop();
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Logs in as Ann (region us, two sub-devices and a third of unknown kind) and returns the
     * intent of the screen it opens.
     */
    public static Intent loginAsAnn() throws Exception {
        LoginScreen login = open();
        submit(login, "ann@example.com", "secret-two");
        return started(login);
    }
}
