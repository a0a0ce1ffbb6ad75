/*
 * Runs one whole capture session: it attaches a reader to Robolectric's UsbManager with permission
 * and sets the serial number the reader reports. It then takes the handler through InitDevice, the
 * device queries, an FMR and a FIR capture, and DisconnectDevice. The callback acts as the person
 * at the reader. On the prompt it places a finger through tstlib.PlaceFinger. On a complete or
 * failed event it lifts the finger and releases the semaphore the loop waits on.
 */
package com.pritetec;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.startek.fm210.tstlib;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The example, run with {@code mvn -q test -Dtest=CaptureExample}: the host's part (a reader
 * attached to Robolectric's UsbManager, a finger on the stand-in sensor) and the caller's part
 * (a callback, the handler, one FMR and one FIR capture).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	/** Attaches a reader with interface 0 holding endpoints OUT, IN, IN, with permission to open it. */
	static UsbDevice attachReader(int vendorId, int productId) {
		UsbInterface usbIf = new UsbInterface(0, 0, "FM220", 255, 0, 0);
		// By USB rules, addresses with the 0x80 bit set are IN. Type 2 is bulk with 64-byte
		// packets, and type 3 is interrupt with 8-byte packets polled every frame.
		usbIf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x83, 3, 8, 1) });
		UsbConfiguration config = new UsbConfiguration(1, "FM220", 0, 0);
		config.setInterfaces(new Parcelable[] { usbIf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId,
				0, 0, 0, "Startek", "FM220", "1.0", new UsbConfiguration[] { config }, "0",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// The true grants the app permission to open the reader. Re-adding the same device with
		// false takes that permission away.
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	public void run() throws Exception {
		// The product id given here must match the one later passed to InitDevice, which looks for
		// a reader of that model.
		attachReader(2873, 33312);
		// The reader copies at most 16 bytes of this string into the serial buffer. The handler's
		// serial then carries trailing NULs, which trim() removes when printing.
		tstlib.SerialNumber = "FM220-000123";
		byte[] image = new byte[258 * 336];
		Arrays.fill(image, (byte) 0x80);
		byte[] template = new byte[512];
		template[10] = 0x01; // the template is 0x012C = 300 bytes long
		template[11] = 0x2C;
		Semaphore done = new Semaphore(0);

		Startek_DeviceHandler handler = Startek_DeviceHandler.getInstance(
				(img, height, width, status, message, complete, feature, quality, nfiq) -> {
					System.out.printf("event: status %d, \"%s\", complete %b, %d x %d, feature %d bytes, NFIQ %d%n",
							status, message, complete, height, width, feature.length, nfiq);
					// The handler shows this prompt when no finger is on the reader. Placing one
					// here lets its next poll succeed, with an NFIQ of 2.
					if ("Place your finger properly".equals(message)) {
						tstlib.PlaceFinger(image, 258, 336, template, 2);
					}
					if (complete || status != 0) {
						// Lifting the finger makes the FIR pass start bare and prompt again.
						// Releasing on failure as well as on completion means each capture frees
						// the loop exactly once.
						tstlib.PlaceFinger(null, 0, 0, null, 0);
						done.release();
					}
				});
		handler.SetApplicationContext(RuntimeEnvironment.getApplication());
		System.out.println("InitDevice(33312): " + handler.InitDevice(33312));
		System.out.println("reader: " + handler.GetDeviceMake() + " " + handler.GetDeviceModel() + ", serial "
				+ handler.GetDeviceSerialNumber().trim() + ", vendor " + handler.GetAttachedDeviceVendorID()
				+ ", product " + handler.GetAttachedDeviceID());

		for (String type : new String[] { "FMR", "FIR" }) {
			handler.SetFingerprintBiometricDataType(type);
			System.out.println("capture as " + handler.GetFingerprintBiometricDataType());
			handler.BeginCapture();
			// The result is ignored, so a capture that never ends only delays the loop by ten
			// seconds.
			done.tryAcquire(10, TimeUnit.SECONDS);
		}
		handler.DisconnectDevice();
		System.out.println("disconnected");
	}
}
