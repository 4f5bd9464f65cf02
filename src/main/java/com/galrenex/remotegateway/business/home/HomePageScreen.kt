/*
 * Runs the gateway's home screen. On creation it opens a WebSocket to the presenter's URL, fetches
 * gateway and sub-device info over HTTP, and tracks the Bluetooth switch. socketListener drives
 * the session: when the socket opens it sends a register frame. Each server message then does one
 * of three things: it starts the session-expired path, it answers the server and reloads the
 * sub-device list, or it answers and advertises the pushed customData bytes over BLE on a worker
 * thread. Network callbacks hand view changes to runOnUiThread, and onDestroy undoes what onCreate
 * set up.
 */
package com.galrenex.remotegateway.business.home

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import app.net.api.ApiCallback
import app.net.api.ApiRequest
import app.websocket.ResponseCallback
import app.websocket.SequencedPayload
import app.websocket.WebSocketListener
import app.websocket.WebSocketManager
import app.log.FileLogger

import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.ActivityStack
import com.galrenex.remotegateway.business.BaseActivity
import com.galrenex.remotegateway.business.MainApplication
import com.galrenex.remotegateway.business.ble.BleAdvertiser
import com.galrenex.remotegateway.business.setting.UserSettingScreen

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

import java.math.BigInteger

class HomePageScreen : BaseActivity() {
    /**
     * Turns customData JSON arrays into bytes and advertises them; it is built with this activity
     * when the screen object is constructed.
     */
    private val commander = BleAdvertiser(this)

    /**
     * Every successful fetchGatewayInfo refills this adapter and attaches it again to the
     * sub-device ListView.
     */
    val subDeviceAdapter = SubDeviceAdapter()

    companion object {
        // Only logs the server's reply. It is used for the acknowledgements sent by
        // sendRegisterResponse, while GatewayWsResponseLogger below is used for the register frame
        // sent in onOpen.
        object WsResponseLogger : ResponseCallback<String> {
            override fun onResponse(data: String?) {
                FileLogger.info("HomePageScreen", "ws onResponse response: $data")
            }
        }

        object GatewayWsResponseLogger : ResponseCallback<String> {
            override fun onResponse(data: String?) {
                FileLogger.info("HomePageScreen", "ws onResponse response: $data")
            }
        }
    }

    private val socketListener: WebSocketListener = object : WebSocketListener {
        override fun onOpen(context: Context?, code: Short, reason: String?) {
            FileLogger.info("HomePageScreen", "onOpen")
            try {
                // The current time in milliseconds serves as the sequence number, sent both in the
                // JSON body and as the SequencedPayload sequence.
                val d_seq = System.currentTimeMillis()
                val request = JSONObject()
                        .put("d_seq", d_seq)
                        .put("action", "register")
                        .put("userAgent", "device")
                        .put("apikey", "${presenter.getUserApiKey()}")
                        .put("deviceid", "${presenter.getDeviceid()}")
                val data = request.toString()
                // maskApiKey replaces the apikey field, so the user key is not written to the log
                // file in clear.
                FileLogger.info("HomePageScreen", "ws send data: ${maskApiKey(data)}")
                WebSocketManager.getInstance(context)
                        .send(presenter.getWsUrl(), SequencedPayload(d_seq, data), GatewayWsResponseLogger)
            } catch (e: Exception) {
                // Any failure while building or sending the register frame is only logged; this
                // callback does not retry.
                FileLogger.verbose("HomePageScreen", Log.getStackTraceString(e))
            }
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            FileLogger.warn("HomePageScreen", "onClose reason:$reason")
        }

        override fun onMessage(context: Context?, message: String?) {
            FileLogger.warn("HomePageScreen", "onMessage message:$message")
            // Parsing happens outside any try block in this callback, so the message must be a
            // JSON object.
            val json = JSONObject(message.toString())
            // && binds tighter than ||, so this reads as (a register reply with a nonzero error)
            // or (a notify whose cmd is deleteNotify); either case is handled as an expired
            // session.
            if (json.optString("actionName") == "register" && json.optInt("error") != 0 || (json.optString("action") == "notify" && json.optString(
                            "cmd") == "deleteNotify")
            ) {
                verifySession()
            } else {
                // Messages without params get no reply, and neither do params carrying neither
                // subDevices nor customData.
                if (json.has("params")) {
                    val params = json.optJSONObject("params")
                    // 子设备设备列表
                    if (params.has("subDevices")) {
                        // The push is acknowledged first; the sub-device list is then fetched
                        // again over HTTP rather than read from this message.
                        sendRegisterResponse(context, json)
                        fetchGatewayInfo()
                        // 蓝牙广播数据
                    } else if (json.optJSONObject("params").has("customData")) {
                        sendRegisterResponse(context, json)
                        val paramsJSONObject = json.optJSONObject("params")
                        val customDataJSONArray = paramsJSONObject.optJSONArray("customData")
                        // uuid 拼接
                        val uuidJSONArray = JSONArray()
                        // 数据拼接
                        val dataJSONArray = JSONArray()

                        // The first two entries form the uuid and are masked to 0..255; the rest
                        // become the payload. For example, [18, 52, 5, 6] gives uuid entries [18,
                        // 52] and data [5, 6].
                        for (dex in 0 until customDataJSONArray.length()) {
                            if (dex < 2) {
                                uuidJSONArray.put((customDataJSONArray[dex] as Int) and 0XFF)
                            } else {
                                dataJSONArray.put(customDataJSONArray[dex])
                            }
                        }

                        val uuid = commander.toByteArray(uuidJSONArray)
                        val data = commander.toByteArray(dataJSONArray)

                        // Advertising runs on a new thread so the socket callback is not blocked;
                        // each customData push starts its own thread.
                        Thread {
                            try {
                                // BigInteger with signum 1 reads the uuid bytes as an unsigned
                                // big-endian number, so bytes 0x12 and 0x34 give 0x1234, which is
                                // 4660. When advertiseData returns true, the thread sleeps 500 ms
                                // before it ends.
                                if (commander.advertiseData(data,
                                                BigInteger(1, uuid).toInt())) {
                                    try {
                                        Thread.sleep(500)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                }
                            } catch (e: Exception) {
                                // Exceptions from conversion or advertising stay on the worker
                                // thread and are only logged.
                                FileLogger.trace("HomePageScreen",
                                        "advertisingWithData exception : " + e.message)
                            }
                        }.start()

                    }
                }
            }
        }

        override fun onError(e: Exception?) {
            FileLogger.warn("HomePageScreen", "onMessage ex:$e")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the enable request sent by requestBluetoothEnable. Only a refusal is
        // logged here; the banner follows the adapter through bluetoothStateReceiver.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            FileLogger.debug("HomePageScreen", "onActivityResult request ble fail")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_page_screen_layout)
        // Marks the user as logged in before the socket connects and the gateway request is sent.
        presenter.setLogin(true)
        registerSocketListener()
        // 获取网关信息
        fetchGatewayInfo()

        val name = findViewById<TextView>(R.id.device_name)
        // Shows the stored device name until a successful fetchGatewayInfo replaces it with the
        // gateway's name.
        name.text = presenter.getDeviceName()

        val setting = findViewById<ImageView>(R.id.setting)
        setting.setOnClickListener {
            openUserSettings()
        }

        val bleTips = findViewById<LinearLayout>(R.id.ble_tips)
        bleTips.setOnClickListener {
            requestBluetoothEnable()
        }
        FileLogger.warn("HomePageScreen", "HomePageScreen onCreate")

        // 监听蓝牙开关状态
        initBluetoothState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the connection opened by registerSocketListener. The receiver unregistered next
        // is the one initBluetoothState registered in onCreate, so those two calls stay paired.
        WebSocketManager.getInstance(this).close(presenter.getWsUrl())
        // 取消注册监听器
        unregisterReceiver(bluetoothStateReceiver)
    }

    /**
     * 回复服务端消息
     */
    private fun sendRegisterResponse(context: Context?, json: JSONObject) {
        // The sequence and deviceid are echoed from the incoming message. If they are missing,
        // optLong yields 0 and optString yields an empty string.
        val sequence = json.optLong("sequence")
        val deviceid = json.optString("deviceid")
        // The reply carries the presenter's device key, not the apikey from the message; both keys
        // are logged only through maskSecret.
        val apikey = presenter.getDeviceKey()
        FileLogger.info("HomePageScreen", "ws apikey:" + maskSecret(json.optString("apikey")))
        FileLogger.info("HomePageScreen",
                "mPreferences.deviceKey:" + maskSecret(presenter.getDeviceKey()))
        // The sequence is written into the JSON as a string, while SequencedPayload receives the
        // same value as a Long.
        val data = JSONObject()
                .put("error", 0)
                .put("userAgent", "device")
                .put("apikey", "$apikey")
                .put("deviceid", deviceid)
                .put("sequence", "$sequence")
                .toString()
        FileLogger.info("HomePageScreen", "resp error 0 data:${maskApiKey(data)}")
        WebSocketManager.getInstance(context)
                .send(presenter.getWsUrl(), SequencedPayload(sequence, data), WsResponseLogger)
    }

    // 日志中不输出密钥明文
    private fun maskSecret(secret: String?): String = if (secret.isNullOrEmpty()) "" else "***"

    // 日志中隐藏 apikey 字段
    private fun maskApiKey(json: String): String = JSONObject(json).put("apikey", "***").toString()

    /**
     * 注册长连接监听
     */
    private fun registerSocketListener() {
        // Registers socketListener for the presenter's URL; its onOpen then sends the register
        // frame.
        WebSocketManager.getInstance(this)
                .connect(presenter.getWsUrl(), socketListener)
    }

    // 用户编辑界面
    private fun openUserSettings() {
        startActivity(Intent(this, UserSettingScreen::class.java))
    }

    private fun requestBluetoothEnable() {
        FileLogger.warn("HomePageScreen", "没有打开蓝牙开关")
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
    }

    // 蓝牙状态改变
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Intermediate states such as turning on or turning off match neither branch
                    // and leave the banner unchanged. A missing extra defaults to 0, which also
                    // matches neither branch.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_OFF -> updateBleTips(false)
                        BluetoothAdapter.STATE_ON -> updateBleTips(true)
                    }
                }
            }
        }
    }

    private fun initBluetoothState() {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The receiver is registered before the current state is read, so a change between the two
        // steps still reaches updateBleTips.
        registerReceiver(bluetoothStateReceiver, filter)
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // Sets the banner from the adapter's present state, because the broadcast only reports
        // later changes.
        updateBleTips(bluetoothAdapter.isEnabled)
    }

    // session 过期
    private fun verifySession() {
        // The stack check and the dialog run through runOnUiThread, so they execute on the main
        // thread whichever thread delivers the socket message.
        runOnUiThread(Runnable {
            // If another activity is on top, the plain string event "SessionExpired" is posted
            // over EventBus. If the app is in the background, the flag is set through
            // setSessionExpired. Only when this screen is on top in the foreground is the dialog
            // shown directly.
            if (ActivityStack.instanceLazy.peek() != this) {
                EventBus.getDefault().post("SessionExpired")
                return@Runnable
            }
            if (!MainApplication.isForeground) {
                setSessionExpired(true)
                return@Runnable
            }
            FileLogger.info("HomePageScreen", "getTopActivity is HomePageScreen")
            showSessionExpireDialog()
        })
    }

    private fun fetchGatewayInfo() {
        // Sends a signed GET for the /v2/d/gateway path in the presenter's region, using the
        // device id and the user api key.
        ApiRequest.getSigned(
                ApiRequest.buildApiUrl(presenter.getRegion(), "/v2/d/gateway"),
                presenter.getDeviceid(),
                presenter.getUserApiKey(),
                object : ApiCallback {
                    override fun onFailure(e: Exception?) {
                        // A failed request is only logged; the previous name and list stay on
                        // screen.
                        FileLogger.info("HomePageScreen", "get ws fail " + e?.message)

                    }

                    override fun onSuccess(response: JSONObject?) {
                        FileLogger.warn("HomePageScreen", "get gateway info success :" + response)
                        // Each step uses a safe call, so a missing level at any depth yields a
                        // null name.
                        val gatewayName =
                                response?.optJSONObject("data")?.optJSONObject("gatewayInfo")
                                        ?.optJSONObject("itemData")?.optString("name")
                        val subDevices = response?.optJSONObject("data")?.optJSONArray("subDevicesInfo")

                        val subDeviceList = ArrayList<JSONObject?>()

                        // 子设备数量
                        subDevices?.let {
                            // Each entry is cast to JSONObject, and its itemData object is added
                            // to the list; that value is null when itemData is absent.
                            for (dex in 0 until it.length()) {
                                val subDevice = it[dex] as JSONObject
                                subDeviceList.add(subDevice.optJSONObject("itemData"))
                            }
                        }

                        FileLogger.info("HomePageScreen", "sub device arrayList : $subDeviceList")
                        // The adapter gets this activity for inflation and drawables before its
                        // list is replaced.
                        subDeviceAdapter.setContext(this@HomePageScreen)
                        subDeviceAdapter.setSubDevices(subDeviceList)

                        // View changes are posted with runOnUiThread, so they run on the main
                        // thread whatever thread delivers this callback.
                        runOnUiThread {
                            val subDeviceCount = findViewById<TextView>(R.id.sub_device_count)
                            subDeviceCount.text = subDeviceList.size.toString()

                            val name = findViewById<TextView>(R.id.device_name)
                            name.text = gatewayName

                            // Setting the adapter again makes the ListView redraw from the new
                            // list. empty_tips is shown whenever the adapter's count is 0.
                            findViewById<ListView>(R.id.subDeviceLv).adapter = subDeviceAdapter

                            findViewById<ListView>(R.id.subDeviceLv).emptyView =
                                    findViewById(R.id.empty_tips)
                        }
                    }
                }
        )
    }

    // 更新蓝牙提示
    private fun updateBleTips(bleOn: Boolean) {
        // The Bluetooth prompt and the keep-app tip alternate, so exactly one of them is visible.
        if (bleOn) {
            findViewById<LinearLayout>(R.id.ble_tips).visibility = View.GONE
            findViewById<LinearLayout>(R.id.keep_app_tips).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ble_tips).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.keep_app_tips).visibility = View.GONE
        }
    }
}
