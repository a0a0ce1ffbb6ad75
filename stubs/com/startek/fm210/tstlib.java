/*
 * Stand-in for the FM220 reader and its native SDK, which no registry serves; on a device the real
 * SDK takes its place. PlaceFinger and SerialNumber let the example and the tests act as the person
 * at the reader, and the SDK calls answer from what was placed.
 */
package com.startek.fm210;

import java.nio.charset.StandardCharsets;

public class tstlib {
	public static String SerialNumber = "";

	private static String libraryPath;
	private static boolean connected;
	private static byte[] image;
	private static byte[] template;
	private static int width;
	private static int height;
	private static int nfiq;

	/** Places a finger on the sensor; a null image lifts it. */
	public static synchronized void PlaceFinger(byte[] image, int width, int height, byte[] template, int nfiq) {
		tstlib.image = image;
		tstlib.template = template;
		tstlib.nfiq = nfiq;
		if (image != null) {
			tstlib.width = width;
			tstlib.height = height;
		}
	}

	public static synchronized void SetFPLibraryPath(String path) {
		libraryPath = path;
	}

	public static void InitialSDK() {
	}

	public static synchronized int FP_ConnectCaptureDriver(int fd) {
		connected = fd >= 0;
		return connected ? 0 : -1;
	}

	public static synchronized void FP_DisconnectCaptureDriver() {
		connected = false;
	}

	public static synchronized int FP_Capture() {
		if (!connected) {
			return -2;
		}
		return image == null ? -1 : 0;
	}

	public static synchronized void FP_GetImageBuffer(byte[] buffer) {
		copy(image, buffer);
	}

	public static synchronized int FP_GetImageWidth() {
		return width;
	}

	public static synchronized int FP_GetImageHeight() {
		return height;
	}

	public static synchronized int FP_GetTemplate(byte[] buffer) {
		if (image == null) {
			return -1;
		}
		copy(template, buffer);
		return 0;
	}

	public static synchronized void FP_GetISOImageBuffer(byte fmt, byte flag, byte[] buffer) {
		copy(image, buffer);
	}

	public static synchronized int FP_GetNFIQ() {
		return nfiq;
	}

	public static synchronized void FP_GetSerialNumber(byte[] buffer) {
		byte[] serial = SerialNumber.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(serial, 0, buffer, 0, Math.min(16, Math.min(serial.length, buffer.length)));
	}

	private static void copy(byte[] from, byte[] to) {
		if (from != null) {
			System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
		}
	}
}
