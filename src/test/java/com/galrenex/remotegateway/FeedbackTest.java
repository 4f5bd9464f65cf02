package com.galrenex.remotegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.log.FileLogger;
import com.galrenex.remotegateway.business.feedback.FeedBackScreen;
import com.galrenex.remotegateway.business.feedback.zendesk.ZendeskFeedbackManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.Support;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private FeedBackScreen feedback;

    @Before
    public void open() throws Exception {
        Session.loginAsAnn();
        feedback = Robolectric.buildActivity(FeedBackScreen.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) feedback.findViewById(id)).setText(text);
    }

    private CheckBox box(int id) {
        return feedback.findViewById(id);
    }

    private static List<CreateRequest> tickets() {
        // Tests compare this list's size before and after an action rather than against zero, so
        // tickets created earlier do not affect the result.
        return Support.INSTANCE.provider().requestProvider().tickets;
    }

    @Test
    public void formKeepsOneCategoryCountsAndCloses() {
        // Tapping the account category and then the device category leaves only the device box
        // checked and visible. The account box ends unchecked and hidden.
        feedback.findViewById(R.id.accountLayout).performClick();
        feedback.findViewById(R.id.deviceLayout).performClick();
        assertTrue(box(R.id.deviceIssuesCb).isChecked());
        assertEquals(View.VISIBLE, box(R.id.deviceIssuesCb).getVisibility());
        assertFalse(box(R.id.accountIssueCb).isChecked());
        assertEquals(View.GONE, box(R.id.accountIssueCb).getVisibility());

        type(R.id.contentEd, "It stopped");
        // "It stopped" is 10 characters, which the counter shows against a limit of 1000.
        assertEquals("10/1000", ((TextView) feedback.findViewById(R.id.inputTextCount)).getText().toString());

        feedback.findViewById(R.id.closeButton).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void incompleteFormsSendNothing() {
        // Submission checks the contact, then the content, then the email format. Each failure
        // shows its own toast, and none of them creates a ticket.
        int sent = tickets().size();
        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals(feedback.getString(R.string.feedback_request_contact), ShadowToast.getTextOfLatestToast());
        type(R.id.accountEd, "ann@example.com");
        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals(feedback.getString(R.string.feedback_request_content), ShadowToast.getTextOfLatestToast());
        type(R.id.contentEd, "It stopped");
        // "ann@example" has no dot in its domain, the same case EmailValidatorTest rejects.
        type(R.id.accountEd, "ann@example");
        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals(feedback.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, tickets().size());
    }

    private void submit() {
        feedback.findViewById(R.id.deviceLayout).performClick();
        type(R.id.contentEd, "It stopped");
        type(R.id.accountEd, "me@example.org");
        feedback.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void sentFeedbackMakesATicketAndUploadsTheLog() throws Exception {
        // The count of uploads before this test is also the index the new upload will take in the
        // list.
        int uploaded = CloudStandIn.control("/logs").getJSONArray("logs").length();
        submit();
        // The identity carries the typed contact address. The user fields carry the logged-in
        // account as user_phone_number and the +1 prefix as user_country.
        assertEquals("me@example.org", ((AnonymousIdentity) Zendesk.INSTANCE.getIdentity()).email);
        assertEquals("ann@example.com", Zendesk.INSTANCE.provider().userProvider().userFields.get("user_phone_number"));
        assertEquals("+1", Zendesk.INSTANCE.provider().userProvider().userFields.get("user_country"));
        CreateRequest ticket = tickets().get(tickets().size() - 1);
        assertEquals("Device issues - Remote Gatewayapp", ticket.getSubject());
        assertEquals("It stopped", ticket.getDescription());
        List<String> fields = new ArrayList<>();
        for (CustomField field : ticket.getCustomFields()) {
            fields.add(field.getValue());
        }
        // The expected custom fields, in order, are the template key, the prefix, the account, the
        // category tag, the region, a combined version-and-account string, the version, the
        // account level and the app name.
        assertEquals(List.of(ZendeskFeedbackManager.INSTANCE.createTicketTemplate(feedback).get("key"), "+1", "ann@example.com", "gateway_device_issues", "us",
                "Version:1.0.0-us,account:ann@example.com", "1.0.0", "free", "YOUR_APP_NAME"), fields);

        // The ticket is asserted right after the click, but the success toast and the closing of
        // the screen are waited for.
        Wait.until("the success", () -> feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        Wait.until("the screen to close", feedback::isFinishing);
        JSONArray logs = CloudStandIn.control("/logs").getJSONArray("logs");
        assertEquals(uploaded + 1, logs.length());
        // The new upload sits at the earlier count. Its filename matches the gateway.log name that
        // MainApplication gives the log file.
        JSONObject jsonlog = logs.getJSONObject(uploaded).getJSONObject("jsonlog");
        assertEquals("ann@example.com", jsonlog.getString("username"));
        assertEquals("It stopped", jsonlog.getString("content"));
        assertEquals("gateway.log", logs.getJSONObject(uploaded).getString("filename"));
    }

    @Test
    public void missingLogFails() throws Exception {
        // Points the log at a directory that does not exist, so there is no file to upload.
        // Submission then shows the failure toast and keeps the screen open.
        FileLogger.logFilePath = feedback.getFilesDir() + "/missing/gateway.log";
        submit();
        Wait.until("the failure", () -> feedback.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void refusedLogFails() throws Exception {
        try (FileWriter log = new FileWriter(FileLogger.logFilePath, true)) {
            // Appends 1 << 20 = 1,048,576 characters to the current log. The upload of the
            // enlarged file is expected to be refused and to end in the failure toast.
            log.write("x".repeat(1 << 20));
        }
        submit();
        Wait.until("the failure", () -> feedback.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
    }
}
