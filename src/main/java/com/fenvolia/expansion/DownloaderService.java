/*
 * Gives the expansion downloader library's service its licensing public key, salt and alarm
 * receiver class. The key depends on whether the running package name equals one fixed name; every
 * other package gets the second key.
 */
package com.fenvolia.expansion;

public class DownloaderService extends com.google.android.vending.expansion.downloader.impl.DownloaderService {

	@Override
	public String getPublicKey() {
		if(getPackageName().equals("com.fenvolia.zgi"))
			return BASE64_PUBLIC_KEY_FENVOLIA;
		return BASE64_PUBLIC_KEY_FLARE;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}

	private static final String BASE64_PUBLIC_KEY_FLARE = "YOUR_BASE64_PUBLIC_KEY_FLARE";
	private static final String BASE64_PUBLIC_KEY_FENVOLIA = "YOUR_BASE64_PUBLIC_KEY_FENVOLIA";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
