package com.aadhar.commonapi;

/** The callback that the library's caller implements: each capture event arrives here. */
public interface HelperInterface {
	/**
	 * Callers treat CompleteStatus or a nonzero Status as the last event of a capture.
	 */
	void handlerFunction(byte[] ImgData, int Height, int Width, int Status, String ErrMsg,
			boolean CompleteStatus, byte[] ISOFeature, int quality, int FinNFIQ);
}
