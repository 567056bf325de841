package com.welronix.unityjavabridgecognito;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.regions.Regions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cognito.CognitoServer;
import unity.UnityNative;

/**
 * Plays the game's part, as its C# side does through JNI: sets the stand-ins of stubs/ going,
 * makes the SDK's objects, calls the bridges with values of its own, answers the native side's
 * questions and prints each call with what came back. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	static final String POOL = "us-east-1:6f1d2c3b-example-pool";
	static CognitoCachingCredentialsProvider provider;
	static NetworkInfo network;

	/** The game's answers to onConflict; deletion and merges it always accepts. */
	static String[] resolutions;

	/** Sets the stand-ins going and makes the SDK objects as the game does. */
	static CognitoSyncManager start() throws Exception
	{
		CognitoServer.start();
		UnityNative.events.clear();
		UnityNative.game = new UnityNative.Game()
		{
			public String[] onConflict(String name, Record[] records)
			{
				return resolutions;
			}

			public boolean onDatasetDeleted(String name)
			{
				return true;
			}

			public boolean onDatasetsMerged(String name, String[] mergedDatasets)
			{
				return true;
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		network = connectivity().getActiveNetworkInfo();
		ClientConfiguration config = new ClientConfiguration().withProtocol(Protocol.HTTP);
		provider = new CognitoCachingCredentialsProvider(context, POOL, Regions.US_EAST_1, config);
		return new CognitoSyncManager(context, Regions.US_EAST_1, provider, config);
	}

	static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Takes the network away, or gives it back and tells the app so. */
	static void online(boolean on)
	{
		shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
		if (on)
		{
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the native side's next event. */
	static Object[] next() throws InterruptedException
	{
		Object[] event = UnityNative.events.poll(30, TimeUnit.SECONDS);
		assertNotNull("no native event", event);
		System.out.println("native " + text(event));
		return event;
	}

	static String serverKey(String name)
	{
		return POOL + "/" + provider.getIdentityId() + "/" + name;
	}

	/** The dataset's values as the stand-in server holds them, or null when it holds none. */
	static Map<String, String> onServer(String name)
	{
		CognitoServer.Dataset dataset = CognitoServer.datasets.get(serverKey(name));
		if (dataset == null)
		{
			return null;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map<String, Object> record : dataset.records.values())
		{
			values.put((String) record.get("Key"), (String) record.get("Value"));
		}
		return values;
	}

	/** Another device writes key, value pairs to the server, as its UpdateRecords does. */
	static void otherDevice(String name, String... keyValues)
	{
		CognitoServer.Dataset dataset = CognitoServer.datasets.get(serverKey(name));
		List<Map<String, Object>> patches = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			Map<String, Object> patch = new HashMap<String, Object>();
			patch.put("Op", "replace");
			patch.put("Key", keyValues[i]);
			patch.put("Value", keyValues[i + 1]);
			patch.put("SyncCount", dataset.records.get(keyValues[i]).get("SyncCount"));
			patches.add(patch);
		}
		CognitoServer.updateRecords(serverKey(name), patches, "other-device");
	}

	static String text(Object value)
	{
		if (value instanceof Record)
		{
			return CognitoRecordBridge.GetKey((Record) value) + "=" + CognitoRecordBridge.GetValue((Record) value);
		}
		if (value instanceof Object[])
		{
			List<String> items = new ArrayList<String>();
			for (Object item : (Object[]) value)
			{
				items.add(text(item));
			}
			return items.toString();
		}
		return String.valueOf(value);
	}

	static <T> T show(String call, T result)
	{
		System.out.println(call + " -> " + text(result));
		return result;
	}

	@Test
	public void playTheGame() throws Exception
	{
		ShadowLog.stream = System.out;
		CognitoSyncManager manager = start();
		Dataset profile = manager.openOrCreateDataset("profile");

		System.out.println("== 1. values");
		show("Set(name, Ada)", CognitoDatasetBridge.Set(profile, "name", "Ada"));
		show("Set(level, 7)", CognitoDatasetBridge.Set(profile, "level", "7"));
		show("Set(coins, 120)", CognitoDatasetBridge.Set(profile, "coins", "120"));
		show("Get(level)", CognitoDatasetBridge.Get(profile, "level"));
		show("GetAll", CognitoDatasetBridge.GetAll(profile));
		show("Set(\"\", x)", CognitoDatasetBridge.Set(profile, "", "x"));

		System.out.println("== 2. records");
		show("GetAllRecords", CognitoDatasetBridge.GetAllRecords(profile));
		Record coins = show("GetRecord(coins)", CognitoDatasetBridge.GetRecord(profile, "coins"));
		show("GetRecord(gems)", CognitoDatasetBridge.GetRecord(profile, "gems"));
		show("GetKey", CognitoRecordBridge.GetKey(coins));
		show("GetValue", CognitoRecordBridge.GetValue(coins));
		show("GetSyncCount", CognitoRecordBridge.GetSyncCount(coins));
		show("GetDirty", CognitoRecordBridge.GetDirty(coins));
		show("GetDeleted", CognitoRecordBridge.GetDeleted(coins));
		show("GetLastModifiedBy", CognitoRecordBridge.GetLastModifiedBy(coins));
		show("GetLastModifiedTimestamp", CognitoRecordBridge.GetLastModifiedTimestamp(coins));

		System.out.println("== 3. sizes");
		show("GetSizeInBytes", CognitoDatasetBridge.GetSizeInBytes(profile));
		show("GetSizeOfRecordInBytes(coins)", CognitoDatasetBridge.GetSizeOfRecordInBytes(profile, "coins"));

		System.out.println("== 4. metadata");
		DatasetMetadata meta = CognitoDatasetBridge.GetMetadata(profile);
		show("GetName", CognitoDatasetMetadataBridge.GetName(meta));
		show("GetCreationTimestamp", CognitoDatasetMetadataBridge.GetCreationTimestamp(meta));
		show("GetLastModifiedBy", CognitoDatasetMetadataBridge.GetLastModifiedBy(meta));
		show("GetLastModifiedTimestamp", CognitoDatasetMetadataBridge.GetLastModifiedTimestamp(meta));
		show("GetStorageSize", CognitoDatasetMetadataBridge.GetStorageSize(meta));
		show("GetRecordCount", CognitoDatasetMetadataBridge.GetRecordCount(meta));

		System.out.println("== 5. synchronize, online then offline");
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		show("server holds", onServer("profile"));
		online(false);
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		online(true);

		System.out.println("== 6. conflicts, answered L, R and V");
		CognitoDatasetBridge.Set(profile, "coins", "150");
		CognitoDatasetBridge.Set(profile, "level", "8");
		CognitoDatasetBridge.Set(profile, "name", "Ada L.");
		otherDevice("profile", "coins", "90", "level", "9", "name", "Ada R.");
		resolutions = new String[] { "L", "R", "V", "Ada V." };
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		next();
		show("GetAll", CognitoDatasetBridge.GetAll(profile));
		show("server holds", onServer("profile"));

		System.out.println("== 7. deleted on the server");
		CognitoServer.datasets.remove(serverKey("profile"));
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		next();
		show("GetAll", CognitoDatasetBridge.GetAll(profile));

		System.out.println("== 8. merged datasets");
		Dataset save = manager.openOrCreateDataset("save");
		CognitoDatasetBridge.Set(save, "slot", "1");
		CognitoDatasetBridge.Set(manager.openOrCreateDataset("save.guest"), "slot", "2");
		show("Synchronize", CognitoDatasetBridge.Synchronize(save));
		next();
		next();

		System.out.println("== 9. synchronize on connectivity");
		profile = manager.openOrCreateDataset("profile");
		CognitoDatasetBridge.Set(profile, "level", "10");
		online(false);
		show("SynchronizeOnConnectivity", CognitoDatasetBridge.SynchronizeOnConnectivity(profile));
		show("events while offline", UnityNative.events.poll(1, TimeUnit.SECONDS));
		online(true);
		next();
		show("server holds", onServer("profile"));

		System.out.println("== 10. delete");
		show("Delete", CognitoDatasetBridge.Delete(profile));
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		show("Get(level)", CognitoDatasetBridge.Get(profile, "level"));
		show("server holds", onServer("profile"));

		System.out.println("== 11. calls on null");
		show("Get(null, name)", CognitoDatasetBridge.Get(null, "name"));
		show("Synchronize(null)", CognitoDatasetBridge.Synchronize(null));
		show("GetSizeInBytes(null)", CognitoDatasetBridge.GetSizeInBytes(null));
		show("Record GetSyncCount(null)", CognitoRecordBridge.GetSyncCount(null));
		show("Metadata GetRecordCount(null)", CognitoDatasetMetadataBridge.GetRecordCount(null));
		show("Metadata GetCreationTimestamp(null)", CognitoDatasetMetadataBridge.GetCreationTimestamp(null));

		System.out.println("== 12. identity provider error codes");
		for (CognitoIdentityProviderErrors error : CognitoIdentityProviderErrors.values())
		{
			show(error.name(), error.CODE);
		}
	}
}
