/*
 * Toggles the torch of the first camera with a flash and remembers the result in the static lit.
 * SwitchReceiver starts it with EXTRA_TOGGLE and reads lit when it reports every switch. Each
 * setTorch call ends with a FLASH_LIGHT status broadcast, and destroying the service turns a lit
 * torch off.
 */
package com.evrotia.goscreenlock.theme.venus.switcher.handler;

import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;

import com.evrotia.goscreenlock.theme.venus.switcher.actions.SwitchActions;

/**
 * Owns the lamp: the torch of the first camera with a flash. A start with EXTRA_TOGGLE switches
 * it and reports the new state; stopping the service puts a lit torch out.
 */
public final class FlashlightOpenService extends Service {
	public static final String EXTRA_TOGGLE = "toggle";

	/**
	 * Static and package-private, so SwitchReceiver can read the last known state without an
	 * instance of the service.
	 */
	static boolean lit = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or a start without the extra, leaves the torch as it is.
		if (intent != null && intent.getBooleanExtra(EXTRA_TOGGLE, false)) {
			setTorch(!lit);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (lit) {
			setTorch(false);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setTorch(boolean on) {
		CameraManager cameras = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			// Only the first camera whose FLASH_INFO_AVAILABLE is true is used. lit changes only
			// after setTorchMode returns. With no such camera, or on CameraAccessException, lit
			// keeps its old value and that unchanged state is still reported.
			for (String id : cameras.getCameraIdList()) {
				if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id)
						.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cameras.setTorchMode(id, on);
					lit = on;
					break;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		SwitchReceiver.sendStatus(this, SwitchActions.FLASH_LIGHT, lit);
	}
}
