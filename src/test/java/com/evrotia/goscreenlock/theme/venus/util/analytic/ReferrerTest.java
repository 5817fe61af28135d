/*
 * Sends the install-referrer broadcast to the app and checks what the analytics code writes to the
 * statistics upload file in the files directory. The setup fixes the telephony device ID and the
 * secure Android ID, so both appear verbatim in the expected record. One test checks a full
 * record; the other checks that a missing referrer or an unrelated action writes nothing.
 */
package com.evrotia.goscreenlock.theme.venus.util.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sytadex.go.statistic.StatisticsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
	private static final String REFERRER = "utm_source=store&utm_medium=banner";
	private Application app;
	private File uploads;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		uploads = new File(app.getFilesDir(), StatisticsManager.UPLOAD_FILE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@Test
	public void installReferrerUploadsOneLine() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
		shadowOf(Looper.getMainLooper()).idle();
		// The write may land after the looper is idle, so this polls up to 100 × 20 ms, about 2 s,
		// until the file has content.
		for (int i = 0; i < 100 && uploads.length() == 0; i++) {
			Thread.sleep(20);
		}

		List<String> lines = Files.readAllLines(uploads.toPath());
		assertEquals(1, lines.size());
		// A split limit of -1 keeps trailing empty fields, so the record must have exactly the 19
		// fields listed below.
		List<String> fields = Arrays.asList(lines.get(0).split("\\|\\|", -1));
		assertTrue(fields.get(2), fields.get(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The timestamp is checked only by its pattern and then reused in the expected list, so
		// the comparison does not depend on the clock.
		assertEquals(Arrays.asList("45", Build.PRODUCT, fields.get(2), "451", REFERRER, "k001", "1", "358240051111110",
				"319", "1", "1.0", "", "", "", "9774d56d682e549c", String.valueOf(Build.VERSION.SDK_INT), "", "",
				"UNABLE-TO-RETRIEVE"), fields);
	}

	@Test
	public void noReferrerOrAnotherActionUploadsNothing() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();
		// Calls the receiver directly with an unrelated action, bypassing broadcast routing,
		// together with a referrer that would otherwise be recorded.
		new ReferrerInfoReceiver().onReceive(app, new Intent("another").putExtra("referrer", REFERRER));
		// There is no file to poll for, so a fixed 300 ms gives any background write time to
		// appear before checking.
		Thread.sleep(300);

		assertFalse(uploads.exists());
	}
}
