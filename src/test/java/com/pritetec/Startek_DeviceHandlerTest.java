/*
 * Checks the handler against tstlib's reader state: construction, context binding, which attached
 * readers InitDevice opens, and what FMR and FIR captures report. It also checks how polling ends
 * on timeout or disconnect, the device details, and the stored settings. Each capture test drives
 * the handler through one shared callback. That callback logs every event, places a finger when
 * prompted, and releases a semaphore that capture() waits on. tstlib keeps static state, so setUp
 * lifts any finger left by an earlier test.
 */
package com.pritetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.aadhar.commonapi.HelperInterface;
import com.pritetec.Startek_DeviceHandler.BioException;
import com.startek.fm210.tstlib;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Startek_DeviceHandlerTest {
	private static final String PROMPT = "Place your finger properly";

	/**
	 * Keeps the callback arguments the assertions need; the image and quality arguments are
	 * dropped.
	 */
	record Event(int status, String message, boolean complete, int height, int width, byte[] feature, int nfiq) {
	}

	private final byte[] image = new byte[258 * 336];
	private final byte[] template = new byte[512];
	/**
	 * The callback writes to this list, and the test reads it after acquiring the semaphore.
	 */
	private final List<Event> events = new CopyOnWriteArrayList<>();
	private final Semaphore finished = new Semaphore(0);
	/**
	 * When false, the prompt gets no finger, so capture ends only by failure or timeout.
	 */
	private boolean placeOnPrompt = true;

	private final HelperInterface callback = (img, height, width, status, message, complete, feature, quality, nfiq) -> {
		events.add(new Event(status, message, complete, height, width, feature, nfiq));
		if (placeOnPrompt && PROMPT.equals(message)) {
			tstlib.PlaceFinger(image, 258, 336, template, 3);
		}
		if (complete || status != 0) {
			finished.release();
		}
	};

	@Before
	public void setUp() {
		// Clears a finger an earlier test may have left on the reader. The distinct fill bytes
		// then make any copied image or template recognisable.
		tstlib.PlaceFinger(null, 0, 0, null, 0);
		Arrays.fill(image, (byte) 0x55);
		Arrays.fill(template, (byte) 0x22);
		// Bytes 10 and 11 give 0x0190, which is 400. Read as a signed byte, 0x90 is -112, so
		// 0x0100 plus -112 would give 144 and fail the length check.
		template[10] = 0x01; // 0x0190: the low byte reads negative as a Java byte
		template[11] = (byte) 0x90;
	}

	private Startek_DeviceHandler openReader() throws Exception {
		CaptureExample.attachReader(2873, 33312);
		Startek_DeviceHandler handler = new Startek_DeviceHandler(callback);
		handler.SetApplicationContext(RuntimeEnvironment.getApplication());
		assertEquals(0, handler.InitDevice(33312));
		return handler;
	}

	private Event capture(Startek_DeviceHandler handler) throws Exception {
		handler.BeginCapture();
		// Fails the test after ten seconds instead of hanging if no complete or failed event
		// arrives.
		assertTrue(finished.tryAcquire(10, TimeUnit.SECONDS));
		return events.get(events.size() - 1);
	}

	private static void assertNoReader(Startek_DeviceHandler handler) {
		assertEquals(0, handler.GetAttachedDeviceID());
		assertEquals(0, handler.GetAttachedDeviceVendorID());
		assertEquals("", handler.GetDeviceMake());
		assertEquals("", handler.GetDeviceModel());
		assertEquals("", handler.GetDeviceSerialNumber());
	}

	@Test
	public void handlerIsMadeForACallbackOnly() throws Exception {
		Startek_DeviceHandler handler = Startek_DeviceHandler.getInstance(callback);
		// getInstance hands back the same handler for a repeated call.
		assertSame(handler, Startek_DeviceHandler.getInstance(callback));
		BioException refused = assertThrows(BioException.class, () -> new Startek_DeviceHandler(null));
		assertEquals("FM220 init failed: Can not find handler!", refused.getMessage());
	}

	@Test
	public void applicationContextMustOfferAUsbManager() throws Exception {
		Field manager = Startek_DeviceHandler.class.getDeclaredField("manager");
		manager.setAccessible(true);
		// manager is static, so clearing it lets SetApplicationContext look the UsbManager up
		// again.
		manager.set(null, null); // as in a new process, before any context was bound
		Context noUsb = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Object getSystemService(String name) {
				return null;
			}
		};
		Startek_DeviceHandler handler = new Startek_DeviceHandler(callback);
		BioException refused = assertThrows(BioException.class, () -> handler.SetApplicationContext(noUsb));
		assertEquals("FM220 init failed: Can not find UsbManager!", refused.getMessage());
		// Binding the real application afterwards puts back the static manager that later tests
		// rely on.
		handler.SetApplicationContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void opensOnlyTheKnownReadersOfTheModelAsked() throws Exception {
		Startek_DeviceHandler handler = new Startek_DeviceHandler(callback);
		handler.SetApplicationContext(RuntimeEnvironment.getApplication());
		// Nothing is attached yet, so the first InitDevice fails with -1.
		assertEquals(-1, handler.InitDevice(33312));
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// Each of these vendor and product pairs opens. Removing the device afterwards leaves only
		// the next one attached.
		for (int[] reader : new int[][] { { 3018, 33312 }, { 2873, 33312 }, { 2873, 33296 } }) {
			UsbDevice device = CaptureExample.attachReader(reader[0], reader[1]);
			assertEquals(0, handler.InitDevice(reader[1]));
			assertEquals(reader[0], handler.GetAttachedDeviceVendorID());
			Shadows.shadowOf(manager).removeUsbDevice(device);
		}
		CaptureExample.attachReader(1234, 33312);
		assertEquals(-1, handler.InitDevice(33312));
		UsbDevice other = CaptureExample.attachReader(2873, 33296);
		// Only a reader of model 33296 is a match here, so asking for 33312 fails.
		assertEquals(-1, handler.InitDevice(33312));
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(other, false);
		// The device is still attached, but its permission is gone.
		assertEquals(-1, handler.InitDevice(33296)); // the app may not open it
	}

	@Test
	public void capturesFmrTemplateCutToTheLengthItHolds() throws Exception {
		Event last = capture(openReader());
		assertEquals(2, events.size());
		assertEquals(PROMPT, events.get(0).message());
		assertFalse(events.get(0).complete());
		assertTrue(last.complete());
		assertEquals(0, last.status());
		// The FMR feature is the template cut to the 400 bytes its length field gives.
		assertArrayEquals(Arrays.copyOf(template, 0x190), last.feature());
		assertEquals(3, last.nfiq());
	}

	@Test
	public void capturesFirAsTheIsoImage() throws Exception {
		Startek_DeviceHandler handler = openReader();
		handler.SetFingerprintBiometricDataType("FIR");
		Event last = capture(handler);
		assertTrue(last.complete());
		// For FIR the feature is the image bytes, 85576 of them.
		assertArrayEquals(Arrays.copyOf(image, 85576), last.feature());
	}

	@Test
	public void completeEventCarriesTheImageSizeWhenTheFingerIsAlreadyOn() throws Exception {
		// With the finger already down, the first poll succeeds, so no prompt comes and only one
		// event arrives. PlaceFinger takes width 258 and height 336, which the event reports back
		// as width and height.
		tstlib.PlaceFinger(image, 258, 336, template, 3);
		Event last = capture(openReader());
		assertEquals(1, events.size());
		assertEquals(336, last.height());
		assertEquals(258, last.width());
	}

	@Test
	public void timesOutOnTheLastAllowedPoll() throws Exception {
		placeOnPrompt = false;
		Startek_DeviceHandler handler = openReader();
		// A 1000 ms timeout yields six events, the fifth being a prompt and the last a timeout
		// failure with status -1.
		handler.SetCaptureTimeout(1000);
		Event last = capture(handler);
		assertEquals(1 * 3 + 2 + 1, events.size());
		assertEquals(PROMPT, events.get(4).message());
		assertEquals(-1, last.status());
		assertEquals("TimeOut expired", last.message());
		assertFalse(last.complete());
	}

	@Test
	public void stopsAtTheFirstFailedPollAfterDisconnect() throws Exception {
		placeOnPrompt = false;
		Startek_DeviceHandler handler = openReader();
		// After the disconnect, the capture sends one prompt. The next failed poll ends it with
		// status -1.
		handler.DisconnectDevice();
		Event last = capture(handler);
		assertEquals(2, events.size());
		assertEquals(PROMPT, events.get(0).message());
		assertEquals(-1, last.status());
		assertFalse(last.complete());
	}

	@Test
	public void reportsTheOpenReaderOnly() throws Exception {
		assertNoReader(new Startek_DeviceHandler(callback));
		tstlib.SerialNumber = "SN-0042";
		Startek_DeviceHandler handler = openReader();
		assertEquals(33312, handler.GetAttachedDeviceID());
		assertEquals(2873, handler.GetAttachedDeviceVendorID());
		assertEquals("Startek", handler.GetDeviceMake());
		assertEquals("FM220", handler.GetDeviceModel());
		// Seven characters plus nine NULs make the 16 bytes read from the reader.
		assertEquals("SN-0042" + "\0".repeat(9), handler.GetDeviceSerialNumber());
		assertEquals(0, handler.GetDeviceType());
		handler.unInitDevice();
		assertNoReader(handler);
		assertEquals(-2, tstlib.FP_Capture()); // the capture driver is disconnected
	}

	@Test
	public void keepsCaptureSettings() throws Exception {
		Startek_DeviceHandler handler = new Startek_DeviceHandler(callback);
		handler.SetCaptureTimeout(1500);
		// The test expects 1500 to read back as 1000.
		assertEquals(1000, handler.GetCaptureTimeout());
		handler.SetThresholdQuality(55);
		assertEquals(55, handler.GetThresholdQuality());
		handler.SetFingerprintBiometricDataType("FIR");
		assertEquals("FIR", handler.GetFingerprintBiometricDataType());
		// Only the exact upper-case "FIR" is kept. Lower case and null both give "FMR".
		handler.SetFingerprintBiometricDataType("fir");
		assertEquals("FMR", handler.GetFingerprintBiometricDataType());
		handler.SetFingerprintBiometricDataType(null);
		assertEquals("FMR", handler.GetFingerprintBiometricDataType());
	}
}
