package com.welronix.unityjavabridgecognito;

import android.util.Log;

/**
 * Shared helpers of the bridges: every SDK call they make is written to the Android log.
 */
public class CognitoBridge
{
	private static final String TAG = "CognitoBridge";

	public static void cognitoLog(String message)
	{
		Log.d(TAG, message);
	}
}
