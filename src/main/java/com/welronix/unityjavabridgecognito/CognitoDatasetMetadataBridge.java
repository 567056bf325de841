/*
 * Reads the fields of a DatasetMetadata for native callers. Each read is logged, and any Throwable
 * is caught and replaced by a fallback: null for strings, 0 for timestamps, and -1 for size and
 * record count. Timestamps are returned as seconds in a double, not milliseconds.
 */
package com.welronix.unityjavabridgecognito;

import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;

public class CognitoDatasetMetadataBridge
{
	public static String GetName(DatasetMetadata meta)
	{
		String result = null;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getDatasetName()");
			result = meta.getDatasetName();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

	public static double GetCreationTimestamp(DatasetMetadata meta)
	{
		double result = 0;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getCreationDate()");
			// Milliseconds are scaled to fractional seconds, so 1500 ms becomes 1.5. A null date
			// throws, which is caught, and the method returns 0.
			result = meta.getCreationDate().getTime() * 0.001;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

	public static String GetLastModifiedBy(DatasetMetadata meta)
	{
		String result = null;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getLastModifiedBy()");
			result = meta.getLastModifiedBy();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

	public static double GetLastModifiedTimestamp(DatasetMetadata meta)
	{
		double result = 0;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getLastModifiedDate()");
			result = meta.getLastModifiedDate().getTime() * 0.001;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}
	
	public static long GetStorageSize(DatasetMetadata meta)
	{
		// -1 stays as the result when the read throws, for example on null metadata.
		long result = -1;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getStorageSizeBytes()");
			result = meta.getStorageSizeBytes();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

	public static long GetRecordCount(DatasetMetadata meta)
	{
		long result = -1;
		try
		{
			CognitoBridge.cognitoLog("DatasetMetadata.getRecordCount()");
			result = meta.getRecordCount();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}
}
