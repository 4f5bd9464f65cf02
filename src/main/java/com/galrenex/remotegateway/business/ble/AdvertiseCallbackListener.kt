/*
 * Advertising callback that logs the settings in effect when a BLE advertisement starts; failures
 * only reach the base class.
 */
package com.galrenex.remotegateway.business.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class AdvertiseCallbackListener :AdvertiseCallback(){

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        Log.i("BleBroadCast", "onStartSuccess: 广播成功" + settingsInEffect)
        super.onStartSuccess(settingsInEffect)
    }


}
