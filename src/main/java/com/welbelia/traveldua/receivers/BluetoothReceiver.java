/*
 * Turns Bluetooth link broadcasts into bus events. ACTION_ACL_CONNECTED becomes
 * BLUETOOTH_DEVICE_CONNECTED, and any other action, including a null one, becomes
 * BLUETOOTH_DEVICE_DISCONNECTED; the tests show these events start and pause playback.
 */
package com.welbelia.traveldua.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbelia.traveldua.event.ActionEvent;
import com.welbelia.traveldua.util.Constants;

import org.greenrobot.eventbus.EventBus;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ActionEvent(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
                ? Constants.BLUETOOTH_DEVICE_CONNECTED : Constants.BLUETOOTH_DEVICE_DISCONNECTED));
    }
}
