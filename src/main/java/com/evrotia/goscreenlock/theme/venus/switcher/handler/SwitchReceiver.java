/*
 * Toggles Wi-Fi, mobile data, ringer, lamp and Bluetooth on request, and reports each switch's
 * state with SwitchActions broadcasts. Every branch except the lamp reports the state it asked for
 * right after asking. The lamp is handed to FlashlightOpenService, which reports once it has
 * switched.
 */
package com.evrotia.goscreenlock.theme.venus.switcher.handler;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evrotia.goscreenlock.theme.venus.switcher.actions.SwitchActions;

/**
 * Takes "com.evrotia.goscreenlock.theme.venus.switch" with "switch_state": 0 reports every
 * switch, 1 toggles Wi-Fi, 2 mobile data, 3 ring/silent, 4 the lamp (through
 * FlashlightOpenService), 5 Bluetooth. Each change is reported as its SwitchActions status.
 */
public final class SwitchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		boolean on;

		// A missing extra reads as 0 and reports everything. Values outside 0 to 5 do nothing.
		switch (intent.getIntExtra("switch_state", 0)) {
		case 0:
			sendStatus(context, SwitchActions.WIFI, wifi.isWifiEnabled());
			sendStatus(context, SwitchActions.GPRS, phone.isDataEnabled());
			// Vibrate and silent both count as silent and are reported as 1.
			sendStatus(context, SwitchActions.RINGER, audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
			sendStatus(context, SwitchActions.FLASH_LIGHT, FlashlightOpenService.lit);
			sendStatus(context, SwitchActions.BLUETOOTH, bluetooth.isEnabled());
			break;
		case 1:
			on = !wifi.isWifiEnabled();
			wifi.setWifiEnabled(on);
			sendStatus(context, SwitchActions.WIFI, on);
			break;
		case 2:
			on = !phone.isDataEnabled();
			phone.setDataEnabled(on);
			sendStatus(context, SwitchActions.GPRS, on);
			break;
		case 3:
			// on means the ringer is now normal, so it goes silent and reports 1. From vibrate or
			// silent, it returns to normal and reports 0.
			on = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
			audio.setRingerMode(on ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
			sendStatus(context, SwitchActions.RINGER, on);
			break;
		case 4:
			// No status is sent here; the service reports the lamp's new state after setTorch.
			context.startService(new Intent(context, FlashlightOpenService.class)
					.putExtra(FlashlightOpenService.EXTRA_TOGGLE, true));
			break;
		case 5:
			on = !bluetooth.isEnabled();
			// The requested state is reported at once, without waiting for the adapter to finish
			// switching.
			if (on) {
				bluetooth.enable();
			} else {
				bluetooth.disable();
			}
			sendStatus(context, SwitchActions.BLUETOOTH, on);
			break;
		}
	}

	/**
	 * Package-private so FlashlightOpenService can report the lamp the same way. STATUS is 1 for
	 * true and 0 for false.
	 */
	static void sendStatus(Context context, String action, boolean on) {
		context.sendBroadcast(new Intent(action).putExtra("STATUS", on ? 1 : 0));
	}
}
