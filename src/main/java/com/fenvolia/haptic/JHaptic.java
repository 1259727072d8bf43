/*
 * Plays short one-shot vibrations for haptic event codes through the activity's vibrator service,
 * which onCreate looks up.
 */
package com.fenvolia.haptic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class JHaptic
{
	private Vibrator mVibrator;
	private boolean mSupported;
	private Activity mActivity;

	public JHaptic(Activity activity)
	{
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		mVibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Support needs API 26, where VibrationEffect appeared, plus a device vibrator; before
		// onCreate it is false, so vibrate does nothing.
		mSupported = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && (mVibrator != null) && mVibrator.hasVibrator();
	}

	public boolean isSupported()
	{
		return mSupported;
	}

	/**
	 * Only kImpact and kSelection build an effect; the other events do nothing. createOneShot
	 * takes milliseconds and an amplitude from 1 to 255, where 0xff is the strongest.
	 */
	public void vibrate(int type) {
		if(mSupported) {
			VibrationEffect effect = null;
			if(type == HapticEvent.kImpact.value) {
				effect = VibrationEffect.createOneShot(30, 0xbe);
			} else if(type == HapticEvent.kSelection.value) {
				effect = VibrationEffect.createOneShot(10, 0xff);
			}
			if(effect != null) {
				mVibrator.vibrate(effect);
			}
		}
	}

	/**
	 * vibrate matches its int argument against value, so callers pass that field.
	 */
	enum HapticEvent {
		kNone(0),
		kImpact(1),
		kSelection(2),
		kError(3),
		kWarning(4),
		kSuccess(5);

		private HapticEvent(int val)
		{
			value = val;
		}

		public int value;
	};
}
