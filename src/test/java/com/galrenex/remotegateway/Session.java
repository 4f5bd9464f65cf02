package com.galrenex.remotegateway;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.device.AppPrefs;
import com.galrenex.remotegateway.business.login.LoginScreen;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the login screen as a user does.
 */
public final class Session {
    public static AppPrefs prefs() {
        return new AppPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the login screen once its country is filled in.
     */
    public static LoginScreen open() throws Exception {
        prefs().setFirstOpen(false);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Wait.until("the country", () -> ((TextView) login.findViewById(R.id.countryEd)).length() > 0);
        return login;
    }

    public static void submit(LoginScreen login, String account, String password) {
        ((EditText) login.findViewById(R.id.accountEd)).setText(account);
        ((EditText) login.findViewById(R.id.passwordEd)).setText(password);
        ((CheckBox) login.findViewById(R.id.user_privacy_cb)).setChecked(true);
        login.findViewById(R.id.login).performClick();
    }

    public static Intent started(LoginScreen login) throws Exception {
        Wait.until("a started screen", () -> shadowOf(login).peekNextStartedActivity() != null);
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
