/*
 * Broadcasts a byte payload as a brief BLE advertisement. advertiseData lazily obtains the system
 * advertiser and one shared callback, stops any broadcast tied to that callback, starts a new one,
 * and stops it again from a background thread after 500 ms. Both fields persist across calls, so
 * each call replaces the previous broadcast.
 */
package com.galrenex.remotegateway.business.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.util.Log
import app.log.FileLogger
import org.json.JSONArray

class BleAdvertiser(context: Context) {
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Reused so stop and start calls always refer to the same callback object.
     */
    private var callback: AdvertiseCallback? = null
    /**
     * 创建回调.
     */
    private fun createCallback(): AdvertiseCallback? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return AdvertiseCallbackListener()
        }
        Log.i("BleBroadCast","create CallBack fail")
        return null
    }

    /**
     * ble广播，500毫秒后停止广播.
     */
    @SuppressLint("MissingPermission")
    fun advertiseData(data: ByteArray?, time: Int): Boolean {
        Log.i("BleBroadCast","advertising: 广播数据为:"+toHex(data))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (advertiser == null) {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    advertiser = adapter.bluetoothLeAdvertiser
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (callback == null) {
                    callback = createCallback()
                }
            }
            // Without an advertiser nothing is broadcast and false is returned.
            if (advertiser == null) {
                return false
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stopping first clears a broadcast left from an earlier call.
                advertiser!!.stopAdvertising(callback)
                // The time argument serves as the manufacturer ID, with data as its payload.
                val dataBuilder = AdvertiseData.Builder().addManufacturerData(time, data)
                // The 500 ms timeout also ends the broadcast on its own, alongside the thread
                // below.
                val settingsBuilder = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setTimeout(500)
                val settings = settingsBuilder.build()
                val advertiseData = dataBuilder.build()
                if (advertiser == null) return false
                advertiser!!.startAdvertising(settings, advertiseData, callback)

                // stop advertising after a short delay
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            Thread.sleep(500)
                            advertiser!!.stopAdvertising(callback)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }
            // True means advertising was requested; whether it started arrives later through the
            // callback.
            return true
        } catch (e: Exception) {
            // Any exception is logged and reported as false.
            FileLogger.trace("BleBroadCast", "advertisingWithData exception:" + e.message)
            return false
        }

    }


    fun toByteArray(jsonArray: JSONArray?): ByteArray {
        // A null array throws at the !!; every element must be an Int and keeps only its low 8
        // bits, e.g. 300 becomes 44.
        val byteArray = ByteArray(jsonArray?.length()!!)
        for (i in 0 until jsonArray.length()) {
            byteArray[i] = (jsonArray.get(i) as Int).toByte()
        }
        return byteArray
    }

    companion object {
        fun toHex(byteArray: ByteArray?): String {
            val result = StringBuilder()
            for (byte in byteArray!!) {
                // Masking makes negative bytes positive, e.g. -1 gives "ff".
                var t = Integer.toHexString(byte.toInt() and 0xff)
                if (t.length == 1) {
                    t = "0" + t
                }
                result.append(t)
            }
            return result.toString()
        }
    }
}
