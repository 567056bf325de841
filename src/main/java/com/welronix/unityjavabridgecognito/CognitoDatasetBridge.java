/*
 * Static wrappers that let native code work with a Cognito Dataset. Each wrapper logs the call
 * through CognitoBridge.cognitoLog, forwards it, and catches any Throwable, printing its stack
 * trace and returning a fallback of null, false or -1. Both sync entry points pass the same
 * callback object, which relays sync events to the native methods declared at the end. On a
 * conflict, the callback sends the local and remote records to native code and reads back one
 * resolution code per conflict. It resolves the dataset only when every conflict got a valid code.
 */
package com.welronix.unityjavabridgecognito;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CognitoDatasetBridge
{
	private static final String TAG = "CognitoDatasetBridge";

	/**
	 * A single stateless callback instance serves every Synchronize and SynchronizeOnConnectivity
	 * call on any dataset.
	 */
	private static CognitoDatasetSyncCallbackBridge callbacks = new CognitoDatasetSyncCallbackBridge();
	
	public static DatasetMetadata GetMetadata(Dataset dataset)
	{
		// Stays null when the dataset is null or the metadata call throws, so callers must treat
		// null as failure.
		DatasetMetadata result = null;
		try
		{
			CognitoBridge.cognitoLog("Dataset.getDatasetMetadata()");
			result = dataset.getDatasetMetadata();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}
	
	public static boolean Delete(Dataset dataset)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.delete()");
			dataset.delete();
			// True only means delete returned without throwing.
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public static String[] GetAll(Dataset dataset)
	{
		String results[] = null;

		try
		{
			CognitoBridge.cognitoLog("Dataset.getAll()");
			Map<String, String> values = dataset.getAll();
			// The map is flattened into alternating key and value slots, in the map's key-set
			// order: {a=1, b=2} becomes [a, 1, b, 2]. An empty map gives an empty array, and a
			// failure gives null.
			results = new String[values.size() * 2];
			int i = 0;
			for (String key : values.keySet())
			{
				results[i++] = key;
				results[i++] = values.get(key);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return results;
	}

	public static Record[] GetAllRecords(Dataset dataset)
	{
		Record result[] = null;

		try
		{
			CognitoBridge.cognitoLog("Dataset.getAllRecords()");
			List<Record> values = dataset.getAllRecords();
			// The list is copied into a Record array of exactly its size, since native callers
			// take arrays rather than Java lists.
			result = values.toArray(new Record[values.size()]);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return result;
	}

	public static Record GetRecord(Dataset dataset, String key)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.getAllRecords()");
			List<Record> values = dataset.getAllRecords();
			// This is a linear scan over every record, not a keyed lookup, and it returns the
			// first match. A null key never matches, so it yields null, the same as "not found" or
			// an exception.
			for (Record r : values)
			{
				CognitoBridge.cognitoLog("Record.getKey()");
				if (r.getKey().equals(key))
				{
					return r;
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return null;
	}

	public static String Get(Dataset dataset, String key)
	{
		String result = null;
		try
		{
			CognitoBridge.cognitoLog("Dataset.get(" + key + ")");
			result = dataset.get(key);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

	public static boolean Set(Dataset dataset, String key, String value)
	{
		try
		{
			// Only the value's length is logged, never its content.
			CognitoBridge.cognitoLog("Dataset.put(" + key + ", " + (value == null ? "null" : "<" + value.length() + " characters>")+ ")");
			dataset.put(key,  value);
			return true;	
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public static long GetSizeInBytes(Dataset d)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.getTotalSizeInBytes()");
			return d.getTotalSizeInBytes();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// -1 signals that the call threw, not a size.
		return -1;
	}

	public static long GetSizeOfRecordInBytes(Dataset d, String key)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.getSizeInBytes(" + key + ")");
			return d.getSizeInBytes(key);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return -1;
	}


	public static boolean Synchronize(Dataset dataset)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.synchronize()");
			dataset.synchronize(callbacks);
			// True means synchronization was started without throwing; its outcome arrives later
			// through the callbacks.
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public static boolean SynchronizeOnConnectivity(Dataset dataset)
	{
		try
		{
			CognitoBridge.cognitoLog("Dataset.synchronizeOnConnectivity()");
			dataset.synchronizeOnConnectivity(callbacks);
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}
	
	private static class CognitoDatasetSyncCallbackBridge implements Dataset.SyncCallback
	{
		@Override
		public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts)
		{
			CognitoBridge.cognitoLog("SyncCallback.onConflict(" + dataset + ", " + conflicts + ")");
			int n = conflicts.size();
			// Records are laid out in pairs: conflict i has its local record at index 2i and its
			// remote record at 2i+1. For two conflicts that gives [local0, remote0, local1,
			// remote1].
			Record records[] = new Record[n * 2];
			for (int i = 0; i < n; i++)
			{
				CognitoBridge.cognitoLog("SyncConflict.getLocalRecord()");
				records[i * 2] = conflicts.get(i).getLocalRecord();
				CognitoBridge.cognitoLog("SyncConflict.getRemoteRecord()");
				records[i * 2 + 1] = conflicts.get(i).getRemoteRecord();
			}
			CognitoBridge.cognitoLog("Dataset.getDatasetMetadata()");
			CognitoBridge.cognitoLog("DatasetMetadata.getDatasetName()");
			String results[] = CognitoDatasetBridge.onConflict(dataset.getDatasetMetadata().getDatasetName(), records);

			// A null answer from native code leaves the conflicts unresolved and returns false
			// without calling resolve.
			if (results == null)
			{
				return false;
			}

			// insertIndex counts the resolutions built so far and is also the index of the next
			// conflict. Codes are therefore matched to conflicts strictly in order.
			int insertIndex = 0;
			List<Record> insertRecords = new ArrayList<Record>();
			for (int i = 0; i < results.length; i++)
			{
				// Any codes left after all n conflicts are resolved are ignored.
				if (insertIndex >= n)
				{
					break;
				}

				if ("L".equals(results[i]))
				{
					CognitoBridge.cognitoLog("SyncConflict.resolveWithLocalRecord()");
					insertRecords.add(conflicts.get(insertIndex++).resolveWithLocalRecord());
				}
				else if ("R".equals(results[i]))
				{
					insertRecords.add(conflicts.get(insertIndex++).resolveWithRemoteRecord());
					CognitoBridge.cognitoLog("SyncConflict.resolveWithRemoteRecord()");
				}
				else if ("V".equals(results[i]))
				{
					// A "V" code consumes two entries, the code and the value after it. For
					// example, [L, V, x, R] resolves conflict 0 locally, conflict 1 with value x
					// and conflict 2 remotely.
					i++;
					if (i >= results.length)
					{
						Log.e(TAG, "\"V\" without trailing value");
						return false;
					}
					CognitoBridge.cognitoLog("SyncConflict.resolveWithValue(" + (results[i] == null ? "null" : "<" + results[i].length() + " characters>") + ")");
					insertRecords.add(conflicts.get(insertIndex++).resolveWithValue(results[i]));
				}
				else
				{
					Log.e(TAG, "Invalid resolution string: " + results[i]);
					return false;
				}
			}
			// Too few codes returns false, and none of the built resolutions are applied.
			if (insertIndex != n)
			{
				Log.e(TAG, "Insufficient resolution records: needed " + n + " but only got " + insertIndex + " across " + results.length + " items.");
				return false;
			}
			
			CognitoBridge.cognitoLog("Dataset.resolve(" + insertRecords + ")");
			// Resolve runs once, with exactly one record per conflict in conflict order.
			dataset.resolve(insertRecords);

			return true;
		}

		@Override
		public boolean onDatasetDeleted(Dataset dataset, String datasetName)
		{
			CognitoBridge.cognitoLog("SyncCallback.onDatasetDeleted(" + dataset + ", " + datasetName + ")");
			return CognitoDatasetBridge.onDatasetDeleted(datasetName);
		}

		@Override
		public boolean onDatasetsMerged(Dataset dataset, List<String> datasets)
		{
			CognitoBridge.cognitoLog("SyncCallback.onDatasetsMerged(" + dataset + ", " + datasets + ")");
			String result[] = datasets.toArray(new String[datasets.size()]);
			// The merged dataset names are passed along with the name of the dataset being synced.
			return CognitoDatasetBridge.onDatasetsMerged(dataset.getDatasetMetadata().getDatasetName(), result);
		}

		@Override
		public void onFailure(DataStorageException dse)
		{
			CognitoBridge.cognitoLog("SyncCallback.onFailure(" + dse + ")");
			Log.w(TAG, "onFailure(" + dse + ")");
			if (dse != null)
			{
				dse.printStackTrace();
			}
			// Native code always gets a non-null message; an absent exception or message becomes
			// "Unknown Error".
			String message = dse != null ? dse.getLocalizedMessage() : null;
			if (message == null)
			{
				message = "Unknown Error";
			}
			CognitoDatasetBridge.onFailure(message);
		}

		@Override
		public void onSuccess(Dataset dataset, List<Record> records)
		{
			CognitoBridge.cognitoLog("SyncCallback.onSuccess(" + dataset + ", " + (records == null ? "null" : "<" + records.size() + " record(s)>") + ")");
			
			Log.i(TAG, "onSuccess(" + dataset + ", " + (records == null ? "null" : "<" + records.size() + " record(s)>") + ")");
			String name = null;
			if (dataset != null)
			{
				CognitoBridge.cognitoLog("Dataset.getDatasetMetadata()");
				DatasetMetadata meta = dataset.getDatasetMetadata();
				if (meta != null)
				{
					CognitoBridge.cognitoLog("DatasetMetadata.getDatasetName()");
					name = meta.getDatasetName();
				}
				else
				{
					Log.w(TAG, "Dataset metadata is null in an on success call");
				}	
			}
			else
			{
				Log.w(TAG, "Dataset is null in an onSuccess call");
			}
			
			if (name == null)
			{
				Log.w(TAG, "No dataset name available in onSuccess");
			}
			// The native onSuccess is called even when no name could be read, in which case it
			// receives null.
			CognitoDatasetBridge.onSuccess(name);
		}

	}
	/**
	 * These are implemented outside Java and bound through JNI; the callback class above is their
	 * only caller here.
	 */
	private static native boolean onDatasetDeleted(String name);
	private static native boolean onDatasetsMerged(String name, String[] mergedDatasets);
	private static native void onFailure(String message);
	private static native void onSuccess(String name);
	
	// Each returned resolution string needs to be one of: L (local), R (remote) or V (value). V needs to be followed by the value.
	private static native String[] onConflict(String name, Record[] records);
}
