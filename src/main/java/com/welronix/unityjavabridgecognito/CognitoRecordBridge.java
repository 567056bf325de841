/*
 * Reads the fields of a Cognito Record for native callers, logging each read and catching any
 * Throwable. Failures return false, 0, -1 or null. Because of this, a false from GetDeleted or
 * GetDirty cannot be told apart from a thrown error.
 */
package com.welronix.unityjavabridgecognito;

import com.amazonaws.mobileconnectors.cognito.Record;

public class CognitoRecordBridge
{
	public static boolean GetDeleted(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.isDeleted()");
			return record.isDeleted();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public static boolean GetDirty(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.isModified()");
			return record.isModified();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public static double GetLastModifiedTimestamp(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.getLastModifiedDate()");
			// Milliseconds are scaled to seconds, so 2500 ms gives 2.5. A null record or null date
			// falls through to 0.
			return record.getLastModifiedDate().getTime() * 0.001;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return 0;
	}

	public static String GetLastModifiedBy(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.getLastModifiedBy()");
			return record.getLastModifiedBy();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}

	public static long GetSyncCount(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.getSyncCount()");
			return record.getSyncCount();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// -1 marks a failed read.
		return -1;
	}

	public static String GetValue(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.getValue()");
			return record.getValue();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}

	public static String GetKey(Record record)
	{
		try
		{
			CognitoBridge.cognitoLog("Record.getKey()");
			return record.getKey();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}
}
