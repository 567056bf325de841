/*
 * Plays the game's side of the bridges and holds the static helpers that BridgeTest imports.
 * start() builds the SDK objects against CognitoServer and installs this class as the handler that
 * answers the native callbacks. online() switches Robolectric's connectivity, next() takes queued
 * native events, and onServer() and otherDevice() read and write the server's map directly.
 * playTheGame runs one long script in which later sections depend on earlier ones: conflicts need
 * the records synced in section 5, and section 9 reopens the dataset that section 7 deleted.
 */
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import cognito.CognitoServer;
import unity.UnityNative;

/**
 * Plays the game's part as its C# side does through JNI: calls the bridges with its own values,
 * answers the native side and prints what came back. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample implements UnityNative.Game
{
	/**
	 * CognitoServer builds the identity from the text before the first colon plus a UUID hashed
	 * from the whole pool id, so the identity, and with it serverKey, is the same on every run.
	 */
	static final String POOL = "us-east-1:6f1d2c3b-example-pool";
	/**
	 * Kept static so that serverKey can read the identity id after start.
	 */
	static CognitoCachingCredentialsProvider provider;
	/**
	 * Saved at start so that online(true) can put the same NetworkInfo back after online(false)
	 * has set it to null.
	 */
	static NetworkInfo network;
	/** The game's answers to onConflict; it takes every deletion and merge. */
	static String[] resolutions;

	/** Sets the stand-ins going and makes the SDK objects as the game does. */
	static CognitoSyncManager start() throws Exception
	{
		// A running server is reused, so every setUp can call this. Clearing the queue keeps a
		// previous test's leftover events from being read.
		CognitoServer.start();
		UnityNative.events.clear();
		UnityNative.game = new UnityHostExample();
		Context context = RuntimeEnvironment.getApplication();
		network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// Plain HTTP, because the regions file that CognitoServer writes marks its endpoints Https
		// false.
		ClientConfiguration config = new ClientConfiguration().withProtocol(Protocol.HTTP);
		provider = new CognitoCachingCredentialsProvider(context, POOL, Regions.US_EAST_1, config);
		return new CognitoSyncManager(context, Regions.US_EAST_1, provider, config);
	}

	/**
	 * Returns whatever resolutions holds at the time of the call, null included.
	 */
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

	static void online(boolean on)
	{
		Context context = RuntimeEnvironment.getApplication();
		// A null active network is what makes the SDK see the device as offline.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? network : null);
		if (on)
		{
			// Only going online is broadcast. Idling the main looper runs the registered receivers
			// before this method returns, which is what starts a sync that is waiting for
			// connectivity.
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Object[] next() throws InterruptedException
	{
		// Callbacks arrive from the SDK's sync thread, so this waits up to 30 s and fails the test
		// if nothing comes.
		Object[] event = UnityNative.events.poll(30, TimeUnit.SECONDS);
		assertNotNull("no native event", event);
		System.out.println("native " + text(event));
		return event;
	}

	static String serverKey(String name)
	{
		// Matches the pool/identity/name key that CognitoServer builds from the request path.
		return POOL + "/" + provider.getIdentityId() + "/" + name;
	}

	static Map<Object, Object> onServer(String name)
	{
		CognitoServer.Dataset dataset = CognitoServer.datasets.get(serverKey(name));
		// Gives a key-to-value map of the server's records, or null when the server holds no such
		// dataset.
		return dataset == null ? null : dataset.records.values().stream().collect(Collectors.toMap(r -> r.get("Key"), r -> r.get("Value")));
	}

	/** Another device writes to the server, as UpdateRecords does. */
	static void otherDevice(String name, String... keyValues)
	{
		// The dataset and each key must already be on the server. Each patch carries the stored
		// SyncCount, so updateRecords accepts the batch and raises the counts, and the local
		// device's next sync meets newer remote records.
		Map<String, Map<String, Object>> records = CognitoServer.datasets.get(serverKey(name)).records;
		List<Map<String, Object>> patches = new ArrayList<>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			patches.add(Map.of("Op", "replace", "Key", keyValues[i], "Value", keyValues[i + 1], "SyncCount", records.get(keyValues[i]).get("SyncCount")));
		}
		CognitoServer.updateRecords(serverKey(name), patches, "other-device");
	}

	/**
	 * Renders a Record as key=value and an array as a list, recursively, for example "[a=1,
	 * b=22]". Anything else goes through String.valueOf, so null prints as "null".
	 */
	static String text(Object value)
	{
		if (value instanceof Record)
		{
			return CognitoRecordBridge.GetKey((Record) value) + "=" + CognitoRecordBridge.GetValue((Record) value);
		}
		if (value instanceof Object[])
		{
			return Arrays.stream((Object[]) value).map(UnityHostExample::text).collect(Collectors.toList()).toString();
		}
		return String.valueOf(value);
	}

	/**
	 * Returns its argument unchanged, so a call can be printed and used in the same line, as with
	 * coins.
	 */
	static <T> T show(String call, T result)
	{
		System.out.println(call + " -> " + text(result));
		return result;
	}

	@Test
	public void playTheGame() throws Exception
	{
		// Sends Log output, CognitoBridge's included, to the console.
		ShadowLog.stream = System.out;
		CognitoSyncManager manager = start();
		Dataset profile = manager.openOrCreateDataset("profile");

		System.out.println("== 1. values");
		show("Set(name, Ada)", CognitoDatasetBridge.Set(profile, "name", "Ada"));
		show("Set(level, 7)", CognitoDatasetBridge.Set(profile, "level", "7"));
		show("Set(coins, 120)", CognitoDatasetBridge.Set(profile, "coins", "120"));
		show("Get(level)", CognitoDatasetBridge.Get(profile, "level"));
		show("GetAll", CognitoDatasetBridge.GetAll(profile));
		// An empty key is refused and prints false.
		show("Set(\"\", x)", CognitoDatasetBridge.Set(profile, "", "x"));

		System.out.println("== 2. records");
		show("GetAllRecords", CognitoDatasetBridge.GetAllRecords(profile));
		Record coins = show("GetRecord(coins)", CognitoDatasetBridge.GetRecord(profile, "coins"));
		show("GetRecord(gems)", CognitoDatasetBridge.GetRecord(profile, "gems"));
		show("GetKey, GetValue, GetSyncCount, GetDirty, GetDeleted, GetLastModifiedBy, GetLastModifiedTimestamp", new Object[] {
				CognitoRecordBridge.GetKey(coins), CognitoRecordBridge.GetValue(coins), CognitoRecordBridge.GetSyncCount(coins),
				CognitoRecordBridge.GetDirty(coins), CognitoRecordBridge.GetDeleted(coins), CognitoRecordBridge.GetLastModifiedBy(coins),
				CognitoRecordBridge.GetLastModifiedTimestamp(coins) });

		System.out.println("== 3. sizes");
		show("GetSizeInBytes", CognitoDatasetBridge.GetSizeInBytes(profile));
		show("GetSizeOfRecordInBytes(coins)", CognitoDatasetBridge.GetSizeOfRecordInBytes(profile, "coins"));

		System.out.println("== 4. metadata");
		DatasetMetadata meta = CognitoDatasetBridge.GetMetadata(profile);
		show("GetName, GetCreationTimestamp, GetLastModifiedBy, GetLastModifiedTimestamp, GetStorageSize, GetRecordCount", new Object[] {
				CognitoDatasetMetadataBridge.GetName(meta), CognitoDatasetMetadataBridge.GetCreationTimestamp(meta),
				CognitoDatasetMetadataBridge.GetLastModifiedBy(meta), CognitoDatasetMetadataBridge.GetLastModifiedTimestamp(meta),
				CognitoDatasetMetadataBridge.GetStorageSize(meta), CognitoDatasetMetadataBridge.GetRecordCount(meta) });

		System.out.println("== 5. synchronize, online then offline");
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		// Each next() takes one event, here onSuccess; the offline attempt below yields onFailure.
		next();
		show("server holds", onServer("profile"));
		online(false);
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		// Back online, so the later sections can reach the server.
		online(true);

		System.out.println("== 6. conflicts, answered L, R and V");
		CognitoDatasetBridge.Set(profile, "coins", "150");
		CognitoDatasetBridge.Set(profile, "level", "8");
		CognitoDatasetBridge.Set(profile, "name", "Ada L.");
		// These keys are on the server since the sync in section 5, as otherDevice requires.
		otherDevice("profile", "coins", "90", "level", "9", "name", "Ada R.");
		// L keeps coins at 150, R takes level 9, and V sets name to "Ada V.".
		resolutions = new String[] { "L", "R", "V", "Ada V." };
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		// Two events arrive: onConflict, then onSuccess.
		next();
		show("GetAll", CognitoDatasetBridge.GetAll(profile));
		show("server holds", onServer("profile"));

		System.out.println("== 7. deleted on the server");
		CognitoServer.datasets.remove(serverKey("profile"));
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		next();
		// onDatasetDeleted, which the game accepts, then onSuccess.
		next();
		show("GetAll", CognitoDatasetBridge.GetAll(profile));

		System.out.println("== 8. merged datasets");
		Dataset save = manager.openOrCreateDataset("save");
		CognitoDatasetBridge.Set(save, "slot", "1");
		// A dataset named "save.guest" makes the next sync of "save" raise onDatasetsMerged before
		// onSuccess.
		CognitoDatasetBridge.Set(manager.openOrCreateDataset("save.guest"), "slot", "2");
		show("Synchronize", CognitoDatasetBridge.Synchronize(save));
		next();
		next();

		System.out.println("== 9. synchronize on connectivity");
		// Opens profile again, since section 7 removed it locally.
		profile = manager.openOrCreateDataset("profile");
		CognitoDatasetBridge.Set(profile, "level", "10");
		online(false);
		show("SynchronizeOnConnectivity", CognitoDatasetBridge.SynchronizeOnConnectivity(profile));
		// Expected to print null, because nothing may happen until the network returns.
		show("events while offline", UnityNative.events.poll(1, TimeUnit.SECONDS));
		online(true);
		next();
		show("server holds", onServer("profile"));

		System.out.println("== 10. delete");
		show("Delete", CognitoDatasetBridge.Delete(profile));
		show("Synchronize", CognitoDatasetBridge.Synchronize(profile));
		// Delete followed by Synchronize gives a single onSuccess; afterwards Get returns null and
		// the server holds nothing.
		next();
		show("Get(level)", CognitoDatasetBridge.Get(profile, "level"));
		show("server holds", onServer("profile"));

		System.out.println("== 11. calls on null");
		show("Get(null, name)", CognitoDatasetBridge.Get(null, "name"));
		show("Record GetSyncCount(null)", CognitoRecordBridge.GetSyncCount(null));
		show("Metadata GetRecordCount(null)", CognitoDatasetMetadataBridge.GetRecordCount(null));

		System.out.println("== 12. identity provider error codes");
		// Prints every constant of CognitoIdentityProviderErrors with its CODE.
		for (CognitoIdentityProviderErrors error : CognitoIdentityProviderErrors.values())
		{
			show(error.name(), error.CODE);
		}
	}
}
