/*
 * Checks the quick-switch panel against Robolectric's shadow Wi-Fi, telephony, audio, Bluetooth
 * and camera services. A tap toggles the device, and the device's state sets the button's icon
 * alpha, label or lamp colour. The setup registers camera "0" with a flash so the torch can be
 * switched. The lamp works through FlashlightOpenService, which the test builds from the intent
 * its tap started.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.switcher.handler.FlashlightOpenService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

public class SwitchTest extends HostTestBase {
	/**
	 * Pixel colours sampled from the lamp icon's bitmap when lit and when off.
	 */
	private static final int LAMP_ON = 0xFFFFEB3B;
	private static final int LAMP_OFF = 0xFF616161;

	private WifiManager wifi;
	private TelephonyManager phone;
	private AudioManager audio;
	private BluetoothAdapter bluetooth;
	private CameraManager cameras;

	@Before
	public void devices() {
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		// Camera "0" reports a flash, so torch mode can be set on it.
		shadowOf(cameras).addCamera("0", flash);
	}

	/** The panel's buttons: Wi-Fi, Data, Ring, Lamp, Bluetooth. */
	private TextView button(int index) {
		return (TextView) find(SwitchPanel.class).getChildAt(index);
	}

	private int iconAlpha(int index) {
		// Index 1 of getCompoundDrawables is the top drawable. Tests expect alpha 255 for on and
		// 76 for off.
		return button(index).getCompoundDrawables()[1].getAlpha();
	}

	private int lampColour() {
		// Samples pixel (20, 20) of the lamp's top drawable, compared with LAMP_ON and LAMP_OFF.
		return ((BitmapDrawable) button(3).getCompoundDrawables()[1]).getBitmap().getPixel(20, 20);
	}

	private void tap(int index) {
		button(index).performClick();
		// Idling runs the posted status updates so the button reflects the new device state.
		idle();
	}

	@Test
	public void eachTapTogglesTheDeviceAndItsStatusSetsTheButton() {
		wifi.setWifiEnabled(false);
		shadowOf(phone).setDataEnabled(false);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		bluetooth.disable();
		start(bundle());

		tap(0);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(255, iconAlpha(0));
		tap(0);
		assertFalse(wifi.isWifiEnabled());
		// Wi-Fi's icon follows the state both ways: 255 when enabled and 76 when disabled.
		assertEquals(76, iconAlpha(0));

		tap(1);
		assertTrue(phone.isDataEnabled());
		assertEquals(255, iconAlpha(1));

		tap(2);
		// The ring button toggles between normal and silent, and its label follows.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals("Silent", button(2).getText().toString());
		tap(2);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals("Ring", button(2).getText().toString());

		tap(4);
		assertTrue(bluetooth.isEnabled());
		assertEquals(255, iconAlpha(4));
	}

	@Test
	public void lampTapLightsTheTorchAndStoppingTheServicePutsItOut() {
		start(bundle());
		// Clears the services started by start(), so the next started service is the one the lamp
		// tap asked for.
		shadowOf(app).clearStartedServices();
		tap(3);
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FlashlightOpenService> lamp =
				Robolectric.buildService(FlashlightOpenService.class, request).create().startCommand(0, 1);
		idle();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals(LAMP_ON, lampColour());

		// Destroying the service must turn the torch off and set the icon back to LAMP_OFF.
		lamp.destroy();
		idle();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(LAMP_OFF, lampColour());
	}

	@Test
	public void halfASecondAfterStartEverySwitchReportsItsState() {
		wifi.setWifiEnabled(false);
		shadowOf(phone).setDataEnabled(false);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		bluetooth.disable();
		start(bundle());
		// Right after start the label still reads "Ring" although the ringer is silent. States
		// arrive only after 500 ms of main-looper time.
		assertEquals("Ring", button(2).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(76, iconAlpha(0));
		assertEquals(76, iconAlpha(1));
		assertEquals("Silent", button(2).getText().toString());
		assertEquals(LAMP_OFF, lampColour());
		assertEquals(76, iconAlpha(4));
	}
}
