/*
 * Robolectric tests of the home screen after a login as Ann, with the default Bluetooth adapter
 * enabled. Each test starts from loggedIn, which builds HomePageScreen from the intent the login
 * started. It then waits until three sub-devices are counted and the cloud has seen one
 * registration for the new gateway. Tests act on the cloud through CloudStandIn.control, keyed by
 * the saved deviceid. They then read back the screen, the dialogs, the Bluetooth advertiser or the
 * JSON returned for /state, advancing looper time with idleFor where the screen schedules delayed
 * work.
 */
package com.galrenex.remotegateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrenex.remotegateway.business.home.HomePageScreen;
import com.galrenex.remotegateway.business.home.SubDeviceAdapter;
import com.galrenex.remotegateway.business.login.LoginScreen;
import com.galrenex.remotegateway.business.setting.UserSettingScreen;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Robolectric's shadow of this default adapter is enabled by loggedIn and disabled by
     * bluetoothTipsFollowTheAdapter. commandIsAckedAndAdvertised reads the advertising data from
     * it.
     */
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<HomePageScreen> controller;
    private HomePageScreen home;
    private String deviceid;

    @Before
    public void loggedIn() throws Exception {
        // Enabled before the screen is built, so the screen starts with the Bluetooth tip hidden,
        // as bluetoothTipsFollowTheAdapter expects.
        shadowOf(bluetooth).setEnabled(true);
        controller = Robolectric.buildActivity(HomePageScreen.class, Session.loginAsAnn()).setup();
        home = controller.get();
        // Read after login, since the cloud binds a new gateway for each test; every control path
        // below is keyed by this id.
        deviceid = Session.prefs().getDeviceid();
        Wait.until("the sub-devices", () -> text(R.id.sub_device_count).equals("3"));
        // Waiting for exactly one registration gives the reconnect tests their starting count.
        Wait.until("the register", () -> state().getInt("registrations") == 1);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Each call fetches fresh JSON, so tests poll it inside Wait.until rather than keep one copy.
     */
    private JSONObject state() throws Exception {
        return CloudStandIn.control("/state?deviceid=" + deviceid);
    }

    @Test
    public void showsTheGatewayAndARowPerSubDevice() {
        assertEquals(Session.prefs().getDeviceName(), text(R.id.device_name));
        ListView list = home.findViewById(R.id.subDeviceLv);
        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        // Rows are built straight from the adapter rather than read from the ListView's children,
        // so every item is checked whether or not the list has laid it out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.sub_device_name)).getText().toString());
            icons.add(shadowOf(((ImageView) row.findViewById(R.id.sub_device_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(List.of("Desk switch", "Roller", "Fan"), names);
        // The third row, Fan, gets single_switch, the same icon as Desk switch.
        assertEquals(List.of(R.drawable.single_switch, R.drawable.roller, R.drawable.single_switch), icons);
        assertEquals(View.GONE, home.findViewById(R.id.empty_tips).getVisibility());
    }

    @Test
    public void iconFollowsTheUiid() throws Exception {
        // Pairs of uiid and expected drawable; 999 matches none of the listed kinds and expects
        // the single_switch fallback.
        int[][] uiidAndIcon = {{118, R.drawable.single_switch}, {119, R.drawable.double_switch},
            {120, R.drawable.triple_switch}, {121, R.drawable.mul_switch}, {131, R.drawable.roller},
            {132, R.drawable.curtain}, {123, R.drawable.bulb}, {124, R.drawable.bulb}, {125, R.drawable.bulb},
            {148, R.drawable.bulb}, {999, R.drawable.single_switch}};
        ArrayList<JSONObject> devices = new ArrayList<>();
        for (int[] pair : uiidAndIcon) {
            devices.add(new JSONObject().put("name", "d").put("extra", new JSONObject().put("uiid", pair[0])));
        }
        // A device with no extra object at all, appended after the eleven pairs.
        devices.add(new JSONObject().put("name", "no extra"));
        SubDeviceAdapter adapter = new SubDeviceAdapter();
        // The adapter is built by hand with the home screen as its context, so no cloud list is
        // involved.
        adapter.setContext(home);
        adapter.setSubDevices(devices);
        for (int i = 0; i < devices.size(); i++) {
            ImageView icon = adapter.getView(i, null, null).findViewById(R.id.sub_device_icon);
            // Index 11 is the device with no extra: it is past the eleven pairs, so it also
            // expects single_switch.
            int expected = i < uiidAndIcon.length ? uiidAndIcon[i][1] : R.drawable.single_switch;
            assertEquals(expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void noSubDevicesShowsTheEmptyTip() throws Exception {
        controller.destroy();
        LoginScreen login = Session.open();
        // This account's gateway has no sub-devices.
        Session.submit(login, "5550100", "secret-three");
        HomePageScreen empty = Robolectric.buildActivity(HomePageScreen.class, Session.started(login)).setup().get();
        // Waits for the adapter to be set, which shows the list was loaded even though it is
        // empty.
        Wait.until("the empty list", () -> ((ListView) empty.findViewById(R.id.subDeviceLv)).getAdapter() != null);
        assertEquals("0", ((TextView) empty.findViewById(R.id.sub_device_count)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_tips).getVisibility());
    }

    @Test
    public void subDeviceChangeIsAckedAndFetched() throws Exception {
        // The returned sequence identifies the change, and the gateway's ack must echo it.
        String sequence = CloudStandIn.control("/subdevices?deviceid=" + deviceid + "&name=Lamp&uiid=124")
                .getString("sequence");
        Wait.until("the new list", () -> text(R.id.sub_device_count).equals("4"));
        JSONArray acks = state().getJSONArray("acks");
        assertEquals(sequence, acks.getJSONObject(0).getString("sequence"));
        // The ack carries the device key saved at login.
        assertEquals(Session.prefs().getDeviceKey(), acks.getJSONObject(0).getString("apikey"));
    }

    @Test
    public void commandIsAckedAndAdvertised() throws Exception {
        String sequence = CloudStandIn.control("/command?deviceid=" + deviceid + "&data=18,52,200,1,2")
                .getString("sequence");
        // The ack is awaited before the advertisement, and the single ack must carry the command's
        // sequence.
        Wait.until("the ack", () -> state().getJSONArray("acks").length() == 1);
        assertEquals(sequence, state().getJSONArray("acks").getJSONObject(0).getString("sequence"));
        Wait.until("the advertisement",
                () -> shadowOf(bluetooth.getBluetoothLeAdvertiser()).getLastAdvertisingData() != null);
        // Only manufacturer data under key 0x1234 is read. It must equal the last three values of
        // the command data: 200, 1 and 2.
        byte[] payload = shadowOf(bluetooth.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0x1234);
        assertArrayEquals(new byte[] {(byte) 200, 1, 2}, payload);
    }

    /**
     * Shared by the deletion tests: confirming the session dialog must clear the login flag and
     * start LoginScreen from the application context.
     */
    private void assertLogsOutFromItsDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(Session.prefs().isLogin());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deletionOnTopShowsTheSessionDialog() throws Exception {
        // The cloud deletes the gateway while the home screen is on top.
        CloudStandIn.control("/delete?deviceid=" + deviceid);
        Wait.until("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // dialogText also asserts that the dialog is still showing.
        assertEquals(home.getString(R.string.session_expired), LoginFormTest.dialogText(R.id.content));
        assertLogsOutFromItsDialog();
        assertTrue(home.isFinishing());
    }

    @Test
    public void deletionTellsTheScreenOnTop() throws Exception {
        // Opens settings so that UserSettingScreen, not the home screen, is on top when the
        // deletion arrives.
        home.findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(UserSettingScreen.class.getName(), settings.getComponent().getClassName());
        UserSettingScreen top = Robolectric.buildActivity(UserSettingScreen.class, settings).setup().get();
        CloudStandIn.control("/delete?deviceid=" + deviceid);
        // Also waits for a content view, so a dialog without one is not taken for the session
        // dialog.
        Wait.until("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        assertEquals(top.getString(R.string.session_expired), LoginFormTest.dialogText(R.id.content));
        assertLogsOutFromItsDialog();
        // The screen on top, not home, shows the dialog and finishes.
        assertTrue(top.isFinishing());
    }

    @Test
    public void deletionInTheBackgroundWaitsForTheScreen() throws Exception {
        // Paused and stopped, as a screen in the background.
        controller.pause().stop();
        Dialog before = ShadowDialog.getLatestDialog();
        int mark = Wait.logMark();
        CloudStandIn.control("/delete?deviceid=" + deviceid);
        // Waits for the deleteNotify log line written after the mark, showing the notice arrived.
        Wait.logged(mark, "deleteNotify");
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the main looper is idled, no new dialog may appear while the screen is
        // stopped.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Only on restart and resume must the session-expired dialog appear.
        controller.restart().resume();
        assertEquals(home.getString(R.string.session_expired), LoginFormTest.dialogText(R.id.content));
    }

    /**
     * Has the cloud close the socket and waits for the onClose log with the cloud's reason. It
     * then sleeps briefly so the close is handled before the test goes on.
     */
    private void cloudClosesTheSocket() throws Exception {
        int mark = Wait.logMark();
        CloudStandIn.control("/close?deviceid=" + deviceid);
        Wait.logged(mark, "onClose reason:closed by the cloud");
        Thread.sleep(200);
    }

    @Test
    public void socketClosedByTheCloudReconnectsAfterTenSeconds() throws Exception {
        cloudClosesTheSocket();
        // At nine seconds of looper time the reconnect must not yet have happened. The real sleep
        // leaves time for a wrongly early registration to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(500);
        assertEquals(1, state().getInt("registrations"));
        // Two more seconds pass the ten-second mark, so a second registration must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.until("the register again", () -> state().getInt("registrations") == 2);

        // After destroy the socket closes and no further reconnect may happen, even across thirty
        // seconds of looper time.
        controller.destroy();
        Wait.until("the close", () -> !state().getBoolean("connected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1000);
        assertFalse(state().getBoolean("connected"));
        assertEquals(2, state().getInt("registrations"));
    }

    @Test
    public void closeCancelsTheQueuedReconnect() throws Exception {
        cloudClosesTheSocket();
        // Destroying right after the close, before ten seconds pass, must drop the reconnect
        // already queued, so registrations stays at 1.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1000);
        assertEquals(1, state().getInt("registrations"));
    }

    @Test
    public void bluetoothTipsFollowTheAdapter() {
        // With the adapter enabled, the Bluetooth tip is hidden and the keep-app tip shown.
        assertEquals(View.GONE, home.findViewById(R.id.ble_tips).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.keep_app_tips).getVisibility());
        // A state-change broadcast to STATE_OFF swaps the two tips once the main looper delivers
        // it.
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ble_tips).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.keep_app_tips).getVisibility());
        // Tapping the tip starts, for a result, the system request to enable Bluetooth.
        home.findViewById(R.id.ble_tips).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // A screen built while the adapter is already off must show the tip at once, with no
        // broadcast.
        shadowOf(bluetooth).setEnabled(false);
        HomePageScreen off = Robolectric.buildActivity(HomePageScreen.class, home.getIntent()).setup().get();
        assertEquals(View.VISIBLE, off.findViewById(R.id.ble_tips).getVisibility());
    }
}
