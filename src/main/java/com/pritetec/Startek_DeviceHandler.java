/*
 * Drives a USB fingerprint reader through the native tstlib library and hands each capture result
 * to a HelperInterface callback. SetApplicationContext must run first so the static UsbManager can
 * be found. InitDevice then picks a matching USB device, opens it and claims interface 0, loads
 * the native SDK and connects the capture driver to the connection's file descriptor. BeginCapture
 * runs a capture on a worker thread and reports progress images, then either an ISO template or an
 * ISO image, through mListener_onEvent. unInitDevice or DisconnectDevice release the driver and
 * the USB connection, and getInstance shares one handler object.
 */
package com.pritetec;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.aadhar.commonapi.HelperInterface;
import com.startek.fm210.tstlib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Startek_DeviceHandler {
	//----Biometric Interface Class & Code with FM220--------///
	
	//--Start for UsbCalss --//
	private static Startek_DeviceHandler mInstance = null;
	/**
	 * Held in whole seconds: the setter divides milliseconds by 1000 and the getter multiplies
	 * back, so 2500 ms is stored as 2 and read back as 2000.
	 */
	private int TimeOut=10;
	private int ThrQuality=70;
	private boolean Template=true; //true for FMR , false for FIR
	/**
	 * Each BeginCapture replaces this with a fresh array of the same size, so an array a listener
	 * received from one capture is not overwritten by a later capture.
	 */
	private byte[] bMapArray =new byte[300*1024+1078];
	/**
	 * Receives the template from FP_GetTemplate, and is also passed as the feature argument of
	 * progress and error events.
	 */
	private byte[] minu_code=new byte[512];
	
	private static UsbManager manager;
	private UsbDevice d;
	private UsbDeviceConnection conn;
	private UsbInterface usbIf;
	UsbEndpoint epIN;
	UsbEndpoint epOUT;
	UsbEndpoint ep2IN;
	/**
	 * Result of FP_ConnectCaptureDriver in InitDevice, where 0 means connected; DisconnectDevice
	 * forces it to -1 and the capture loop stops when it is nonzero.
	 */
	private int connectrtn;
	private static Context mContext = null;

	// ----Handler Class Object-----///

	HelperInterface mHandler;

	// ---------------------------- Listener Class
	// ------------------------------------///

	public void mListener_onEvent(byte[] ImgData, int Height, int Width,
			int Status, String ErrMsg, boolean CompleteStatus,byte[] ISOFeature,int quality,int FinNFIQ) {
		mHandler.handlerFunction(ImgData, Height, Width, Status, ErrMsg,
				CompleteStatus,ISOFeature,quality,FinNFIQ);

	}

	// -----------------------------Capture
	// Thread--------------------------------------///

	public void BeginCapture() {
		
		// BeginCapture returns at once, and every event reaches mHandler on this worker thread,
		// not on the caller's thread.
		new Thread() {
			int height=0;
			int width=0;
			public void run() {
				minu_code=new byte[512];
				int counter = 0;
				System.gc();
				 // The return value is ignored here, so the capture loop decides whether to abort
				 // from the connectrtn stored by InitDevice.
				 tstlib.FP_ConnectCaptureDriver(conn == null ? -1 : conn.getFileDescriptor());
				 
				 bMapArray =new byte[300 * 1024+1078];
						 
				int rtn=-3;
				// Poll the sensor until a capture succeeds, times out or fails
				while ((rtn=tstlib.FP_Capture()) !=0) {
					tstlib.FP_GetImageBuffer(bMapArray);
					width = tstlib.FP_GetImageWidth();
					height = tstlib.FP_GetImageHeight();
					mListener_onEvent(bMapArray, height, width, 0,  
							"Place your finger properly", false,minu_code,75,0);
					// The check runs before the increment: with TimeOut 10 the timeout event fires
					// on the 32nd failed poll, after 31 sleeps of 50 ms plus the time spent in
					// FP_Capture.
					if (counter > (TimeOut*3)) {
						mListener_onEvent(bMapArray, height, width, -1, "TimeOut expired",
								false,minu_code,75,0);
						break;
					}
					counter++;
					// A -2 from FP_Capture, or a driver connect that failed in InitDevice, ends
					// the loop with rtn as the status, after the progress event for that poll has
					// already gone out.
					if (rtn==-2 || connectrtn!=0) {
						mListener_onEvent(bMapArray, height, width, rtn, "", false,minu_code,75,0);
						break;
					} 
					try {
						sleep(50);
					} catch (InterruptedException e) {

					}

				}

				// Every break leaves rtn nonzero, so this final branch runs only when FP_Capture
				// returned 0.
				if (rtn == 0) {
					width = tstlib.FP_GetImageWidth();
					height = tstlib.FP_GetImageHeight();
					if (Template) {
						tstlib.FP_GetImageBuffer(bMapArray);
						
						rtn = tstlib.FP_GetTemplate(minu_code);
						// Template length is stored big-endian in bytes 10 and 11
						int U=minu_code[10];
						int L=minu_code[11];
						if (L<0) L=L+256;
						if(U<0) L=L+256;
						
						// Worked example: header bytes 0x01 and 0x2C give U=1 and L=44, so 300
						// bytes are copied. A byte of 0xF0 in position 11 reads as -16 and becomes
						// 240.
						int ISOSize=(U*256)+L;
						byte[] ISOFeature=new byte[ISOSize];
						int FinNFIQ=tstlib.FP_GetNFIQ();
						
						// A header length larger than 512 makes arraycopy throw
						// IndexOutOfBoundsException on the worker thread, and no final event is
						// sent.
						System.arraycopy(minu_code, 0, ISOFeature, 0, ISOSize);
						
						mListener_onEvent(bMapArray, height, width, 0, "", true,ISOFeature,85,FinNFIQ);
					} else {
						// In the FIR path fmt and flag are both 0, and the whole fixed-size
						// iso_img array is sent as the feature data.
						byte fmt = 0, flag = 0;
						tstlib.FP_GetImageBuffer(bMapArray);

						byte[] iso_img = new byte[85576];
						tstlib.FP_GetISOImageBuffer(fmt, flag, iso_img);
						int FinNFIQ=tstlib.FP_GetNFIQ();
						
						mListener_onEvent(bMapArray, height, width, 0, "", true,iso_img,85,FinNFIQ);
					}
				} 
				System.gc();
			
			}

		}.start();

	}
	
	//--------------------------Get Information Method ----------------------//

	public int GetAttachedDeviceID() {
		// Returns 0 until InitDevice has selected a reader, and the USB product id after that.
		if (d == null) {
			return 0;
		} else {
			return d.getProductId();

		}
	}
	public int GetAttachedDeviceVendorID() {
		if (d == null) {
			return 0;
		} else {
			return d.getVendorId();
		}
	}

	public String GetDeviceMake() {
		if (d == null) {
			return "";
		} else {
			return "Startek";
		}

	}

	public String GetDeviceModel() {
		if (d == null) {
			return "";
		} else {
			return "FM220";
		}

	}

	public String GetDeviceSerialNumber() {
		if (d == null) {
			return "";
		} else {
			byte[] srno= new byte[16];
			// The 16 bytes are decoded as they are, so any zero bytes after the serial stay in the
			// string as NUL characters.
			tstlib.FP_GetSerialNumber(srno);
			String str;
			try {
				str = new String(srno,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				str="--";
			}
			return str;
		}

	}

	public int GetDeviceType() {
		return 0;
	}

	// ----------------------------Initialize
	// Device-----------------------------//

	public int InitDevice(int Required_DeviceID) {
		// d is cleared first so that a reader from an earlier call is not reused when no matching
		// device is attached now.
		d=null;
		for (UsbDevice mdevice : manager.getDeviceList().values()) {
			int pid = mdevice.getProductId();
			int vid = mdevice.getVendorId();
			// Three product and vendor id pairs are accepted, and the first match in the
			// device-list order is used.
			if ((pid == 33312 && vid == 3018)|| 
					(pid == 33312 && vid == 2873)||
					(pid == 33296 && vid == 2873)
					){
				d = mdevice;
				connectReader();
				break;
			}     
		}
		
		// The native library path is the lib folder under the app's data directory; this is set
		// before InitialSDK and runs even when no reader was found.
		tstlib.SetFPLibraryPath(mContext.getFilesDir().getParentFile().getPath() + "/lib/");
		tstlib.InitialSDK();
		if (d == null || conn == null) {
			return -1;
		} else {  
			// A reader of a different model than requested is still opened by connectReader, but
			// reported as -1.
			if (Required_DeviceID != d.getProductId()) {
				return -1;
			}  
			connectrtn=tstlib.FP_ConnectCaptureDriver(conn.getFileDescriptor());
			return connectrtn;
		}

	}

	// -------------------------------Enf of Initialize Device
	// --------------------------------//

	// ----------------------------unInitialize
	// Device---------------------------------//

	public void unInitDevice() {
		// The driver is disconnected only when InitDevice connected it, whereas DisconnectDevice
		// always disconnects.
		if (connectrtn == 0) {
			tstlib.FP_DisconnectCaptureDriver();
		}
		closeReader();
		d = null;

	}

	// ---------------------end-----unInitialize
	// Device---------------------------------//

	// ------------------------Set & Get Method-----------------------------//

	// -------set and get Finger Print Biometric DataType(FMR/FIR)------///

	public void SetFingerprintBiometricDataType(String val) {
		// Any value other than exactly "FIR", including null, selects FMR.
		if ("FIR".equals(val)) {
			Template = false;
		} else {
			Template = true;
		}
	}

	public String GetFingerprintBiometricDataType() {
		if (Template) {
			return "FMR";
		}
		return "FIR";

	}

	// ---------------Set & Get Capture Method---------------///

	public void SetCaptureTimeout(int TimeOutval) {
		// Integer division truncates, so 999 gives 0, and with 0 the capture times out on the
		// second failed poll.
		TimeOut = TimeOutval / 1000;
	}

	public int GetCaptureTimeout() {
		return TimeOut * 1000;
	}

	public void SetThresholdQuality(int val) {
		ThrQuality = val;
	}

	public int GetThresholdQuality() {
		return ThrQuality;
	}

	// -------------------------end of Set &Get Method-------------------------//

	// -----------------------Disconnect Method------------------------------//

	public void DisconnectDevice() {
		tstlib.FP_DisconnectCaptureDriver();
		connectrtn=-1;
		closeReader();
		d=null;
	}
 
// ----------------------end-------Disconnect Method----------------------------//

	
	// -------------Constructor-----------------//
	
	public Startek_DeviceHandler(HelperInterface callback) throws BioException {
		Log.v("FM220", "Start constructor");
		// A null callback is rejected here so that mListener_onEvent never calls through a null
		// handler.
		if (callback == null) {
			throw new BioException("FM220 init failed: Can not find handler!");
		}
		this.mHandler = callback;
		Log.v("FM220", "End constructor");
	}

	// --------End-----Constructor-----------------//
	
	public void SetApplicationContext(Context parentContext) throws BioException{
		// The context is stored even when the UsbManager lookup fails. Once a manager is found it
		// stays cached for all later contexts.
		updateContext(parentContext);
		if(!findUsbManager()){
			throw new BioException("FM220 init failed: Can not find UsbManager!");
		}
		
	}

	
	public static class BioException extends IOException {
		public BioException() {
		}

		public BioException(String ftStatusMsg) {
			super(ftStatusMsg);
		}

		private static final long serialVersionUID = 1L;
	}

	public static synchronized Startek_DeviceHandler getInstance(
			HelperInterface callback) throws BioException {
		// The callback is used only on the first call; later calls return the existing instance
		// with its original handler.
		if (mInstance == null) {
			mInstance = new Startek_DeviceHandler(callback);
		}
		return mInstance;
	}
	////////-----
	private static boolean findUsbManager(){
		if(manager == null){
			if(mContext != null){
				manager = (UsbManager) mContext.getApplicationContext()
						.getSystemService(Context.USB_SERVICE);
			}
		}
		if(manager != null){
			return true;
		}
		return false;
	}
	
	private static synchronized boolean updateContext(Context context){
		if(context == null){
			return false;
		}
		if(mContext != context){
			mContext = context;
		}
		return true;
	}

	
	private void connectReader() {
		if (d == null) {
			return;
		}
		usbIf = d.getInterface(0);
		epIN = null;
		epOUT = null;
		ep2IN = null;
		conn = null;

		// Endpoints are taken by fixed index from interface 0.
		epOUT = usbIf.getEndpoint(0);
		epIN = usbIf.getEndpoint(1);
		ep2IN = usbIf.getEndpoint(2);

		
		// Without permission the method returns before openDevice, so conn stays null and InitDevice
		// returns -1.
		if(!manager.hasPermission(d)){
			return;
		}
		conn = manager.openDevice(d);
		
		
		// A failed open is only logged and setup continues.
		if (conn.getFileDescriptor() == -1) {
			 Log.d("FM220", "Fails to open DeviceConnection");
		} else {
			 Log.d("FM220", "Opened DeviceConnection"+conn.getFileDescriptor());
		}
		
		 
		  // The interface is released and then claimed with force set to true, which detaches any
		  // kernel driver bound to it; both results are only logged.
		  if (conn.releaseInterface(usbIf)) {
		 Log.d("USB", "Released OK");
		 } else {
		 Log.d("USB", "Released fails");
		 }
		 
		 
		 if (conn.claimInterface(usbIf, true)) {
		 Log.d("USB", "Claim OK");
		 } else {
		 Log.d("USB", "Claim fails");
		 }
	}

	private void closeReader() {
		// Nothing is released when no connection was ever opened, for example when permission was
		// missing.
		if (conn != null) {
			conn.releaseInterface(usbIf);
			conn.close();
		}
	}
}
