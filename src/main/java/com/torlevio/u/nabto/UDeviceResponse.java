package com.torlevio.u.nabto;

/**
 * Mutable holder. The same cached instance may be returned to several polls.
 */
public class UDeviceResponse {
	/**
	 * 3 means not logged in anymore,
	 * 1 means success, 0 means error,
	 * 2 means not finished.
	 */
	public int resval;
	/**
	 * If status = error, msg is "error", otherwise the actual message
	 */
	public String msg;
}
