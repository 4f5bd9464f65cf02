/*
 * Robolectric tests of the login form's own checks, each on a fresh LoginScreen from Session.open
 * with the country filled in. They type into the fields, press the buttons and read toasts or the
 * latest dialog. dialogText is also used by the other test classes to read a showing dialog's text
 * by view id.
 */
package com.galrenex.remotegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrenex.remotegateway.business.login.LoginScreen;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
    private LoginScreen login;

    @Before
    public void open() throws Exception {
        login = Session.open();
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Asserts that the latest dialog is showing before reading it, so a dismissed dialog fails
     * here rather than returning its old text.
     */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void passwordToggleSwapsTheMaskAndIconAndClearEmptiesTheAccount() {
        EditText password = login.findViewById(R.id.passwordEd);
        ImageView toggle = login.findViewById(R.id.ibPasswordVisibility);
        // The first tap shows the password and switches to the visible icon; the second masks it
        // again.
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.ic_login_password_visible, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_login_password_invisible, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        type(R.id.accountEd, "ann@example.com");
        login.findViewById(R.id.ibClearAccount).performClick();
        assertEquals("", text(R.id.accountEd));
    }

    @Test
    public void loginNeedsTheAgreement() {
        type(R.id.accountEd, "ann@example.com");
        type(R.id.passwordEd, "secret-two");
        // The agreement box is left unchecked, so the login stops with a toast.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.please_select_agreement), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsAreEachNamed() throws Exception {
        ((CheckBox) login.findViewById(R.id.user_privacy_cb)).setChecked(true);
        // Country, account and password are all empty, and three toasts are awaited. Only the
        // country toast and the account-or-password toast are checked by text.
        type(R.id.countryEd, "");
        login.findViewById(R.id.login).performClick();
        Wait.until("the toasts", () -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.country_empty)));
        assertTrue(ShadowToast.showedToast(login.getString(R.string.user_name_or_password_empty)));
    }

    @Test
    public void malformedEmailShowsItsWarning() throws Exception {
        ((CheckBox) login.findViewById(R.id.user_privacy_cb)).setChecked(true);
        type(R.id.accountEd, "ann@example");
        type(R.id.passwordEd, "secret-two");
        login.findViewById(R.id.login).performClick();
        Wait.until("the warning", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        assertEquals(login.getString(R.string.email_format_error), dialogText(R.id.content));
    }

    @Test
    public void registerLinkTellsWhereAccountsAreMade() {
        // The register link shows a dialog whose content is register_tips.
        login.findViewById(R.id.tvRegister).performClick();
        assertEquals(login.getString(R.string.register_tips), dialogText(R.id.content));
    }
}
