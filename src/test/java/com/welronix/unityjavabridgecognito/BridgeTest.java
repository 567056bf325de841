/*
 * Tests for the dataset, record and metadata bridges, run on a fresh CognitoSyncManager that talks
 * to the in-memory CognitoServer. Each native callback is queued in UnityNative.events, and
 * expect() takes the next one and checks it, so a test must consume its events in the order they
 * arrive. setUp wipes local and server data and then writes a=1 and b=22 into dataset "d" without
 * syncing, so each test starts with two dirty records that have never been synced.
 */
package com.welronix.unityjavabridgecognito;

import static com.welronix.unityjavabridgecognito.UnityHostExample.*;
import static org.junit.Assert.*;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import cognito.CognitoServer;
import unity.UnityNative;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	CognitoSyncManager manager;
	Dataset d;

	@Before
	public void setUp() throws Exception
	{
		manager = start();
		manager.wipeData();
		// The identity is the same on every run, so without this a later Synchronize would pull
		// back records that an earlier test left on the server.
		CognitoServer.datasets.clear();
		d = manager.openOrCreateDataset("d");
		CognitoDatasetBridge.Set(d, "a", "1");
		CognitoDatasetBridge.Set(d, "b", "22");
	}

	/**
	 * assertArrayEquals also compares nested arrays, such as the merged names in onDatasetsMerged,
	 * element by element.
	 */
	static void expect(Object... event) throws Exception
	{
		assertArrayEquals(event, next());
	}

	void synced() throws Exception
	{
		// Synchronize returns true as soon as the sync starts; its outcome only arrives later as a
		// queued event.
		assertTrue(CognitoDatasetBridge.Synchronize(d));
		expect("onSuccess", "d");
	}

	@Test
	public void values()
	{
		assertEquals("22", CognitoDatasetBridge.Get(d, "b"));
		assertArrayEquals(new String[] { "a", "1", "b", "22" }, CognitoDatasetBridge.GetAll(d));
		assertFalse(CognitoDatasetBridge.Set(d, "", "x"));
	}

	@Test
	public void records()
	{
		assertEquals(2, CognitoDatasetBridge.GetAllRecords(d).length);
		assertNull(CognitoDatasetBridge.GetRecord(d, "c"));
		Record b = CognitoDatasetBridge.GetRecord(d, "b");
		assertEquals("b=22", text(b));
		assertEquals(0, CognitoRecordBridge.GetSyncCount(b));
		// The record was written in setUp and never synced, so it is dirty and its sync count is
		// still 0.
		assertTrue(CognitoRecordBridge.GetDirty(b));
		assertFalse(CognitoRecordBridge.GetDeleted(b));
	}

	@Test
	public void sizes()
	{
		// The size adds up the key and value lengths: "a"+"1"+"b"+"22" gives 1+1+1+2 = 5, and
		// record b alone gives 1+2 = 3.
		assertEquals(5, CognitoDatasetBridge.GetSizeInBytes(d));
		assertEquals(3, CognitoDatasetBridge.GetSizeOfRecordInBytes(d, "b"));
	}

	@Test
	public void metadata()
	{
		DatasetMetadata meta = CognitoDatasetBridge.GetMetadata(d);
		assertEquals("d", CognitoDatasetMetadataBridge.GetName(meta));
		// The creation timestamp is in seconds, so the current millis are scaled by 0.001 and
		// allowed to be up to 60 s off.
		assertEquals(System.currentTimeMillis() * 0.001, CognitoDatasetMetadataBridge.GetCreationTimestamp(meta), 60);
		assertEquals(0, CognitoDatasetMetadataBridge.GetRecordCount(meta));
	}

	@Test
	public void synchronizeReachesTheServer() throws Exception
	{
		synced();
		assertEquals(Map.of("a", "1", "b", "22"), onServer("d"));
	}

	@Test
	public void offlineSynchronizeFails() throws Exception
	{
		online(false);
		assertTrue(CognitoDatasetBridge.Synchronize(d));
		// Even offline the call returns true; the failure comes only through onFailure, carrying
		// the SDK's message.
		expect("onFailure", "Network connectivity unavailable.");
	}

	@Test
	public void remoteDeletionRemovesTheDataset() throws Exception
	{
		synced();
		// The server deletes the dataset after a sync, so the next ListRecords has a lastSyncCount
		// above 0 and reports the dataset as deleted. The game accepts the deletion, and onSuccess
		// then carries a null name.
		CognitoServer.datasets.remove(serverKey("d"));
		CognitoDatasetBridge.Synchronize(d);
		expect("onDatasetDeleted", "d");
		expect("onSuccess", null);
		assertEquals(0, CognitoDatasetBridge.GetAll(d).length);
	}

	@Test
	public void mergedDatasetsReachTheGame() throws Exception
	{
		// A local dataset named "d.x" is reported as merged into "d" when "d" syncs.
		CognitoDatasetBridge.Set(manager.openOrCreateDataset("d.x"), "c", "3");
		CognitoDatasetBridge.Synchronize(d);
		expect("onDatasetsMerged", "d", new String[] { "d.x" });
		expect("onSuccess", "d");
	}

	@Test
	public void synchronizeOnConnectivityWaitsForTheNetwork() throws Exception
	{
		online(false);
		assertTrue(CognitoDatasetBridge.SynchronizeOnConnectivity(d));
		// While offline no event may arrive within a second; online(true) broadcasts the
		// connectivity change that lets the waiting sync run.
		assertNull(UnityNative.events.poll(1, TimeUnit.SECONDS));
		online(true);
		expect("onSuccess", "d");
		assertEquals(Map.of("a", "1", "b", "22"), onServer("d"));
	}

	@Test
	public void deleteThenSynchronizeRemovesEverywhere() throws Exception
	{
		synced();
		assertTrue(CognitoDatasetBridge.Delete(d));
		CognitoDatasetBridge.Synchronize(d);
		expect("onSuccess", null);
		assertNull(CognitoDatasetBridge.Get(d, "a"));
		assertNull(onServer("d"));
	}

	@Test
	public void conflictsResolveAsTheGameAnswers() throws Exception
	{
		CognitoDatasetBridge.Set(d, "c", "333");
		synced();
		for (String key : new String[] { "a", "b", "c" })
		{
			CognitoDatasetBridge.Set(d, key, "local " + key);
		}
		// The other device replaces all three keys at their stored sync counts, so each of the
		// local edits conflicts.
		otherDevice("d", "a", "remote a", "b", "remote b", "c", "remote c");
		// Each answer set here is expected to be refused: an unknown letter, a V with no value
		// after it, too few answers, or no answer at all. Each try raises onConflict, then no
		// further event within a second, and the local value stays as it was.
		for (String[] answers : new String[][] { { "L", "X", "R" }, { "L", "R", "V" }, { "L", "R" }, null })
		{
			resolutions = answers;
			CognitoDatasetBridge.Synchronize(d);
			assertEquals("onConflict", next()[0]);
			assertNull(UnityNative.events.poll(1, TimeUnit.SECONDS));
			assertEquals("local a", CognitoDatasetBridge.Get(d, "a"));
		}
		// L keeps local a, R takes remote b, and V sets c to the next answer, "mine". The trailing
		// extra R still lets the sync succeed.
		resolutions = new String[] { "L", "R", "V", "mine", "R" };
		CognitoDatasetBridge.Synchronize(d);
		Object[] conflict = next();
		// The records reach onConflict as a local and remote pair per key, in the order a, b, c.
		assertEquals("[a=local a, a=remote a, b=local b, b=remote b, c=local c, c=remote c]", text(conflict[2]));
		expect("onSuccess", "d");
		assertEquals(Map.of("a", "local a", "b", "remote b", "c", "mine"), onServer("d"));
	}

	@Test
	public void nullGivesTheSentinels()
	{
		// A null argument gives null, or -1 where the result is a number.
		assertNull(CognitoDatasetBridge.GetAll(null));
		assertEquals(-1, CognitoRecordBridge.GetSyncCount(null));
		assertEquals(-1, CognitoDatasetMetadataBridge.GetStorageSize(null));
	}
}
