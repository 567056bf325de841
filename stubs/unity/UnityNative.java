/*
 * Stand-in for Unity's native side: a Robolectric shadow giving CognitoDatasetBridge's native
 * methods bodies. It keeps each event in order and hands the questions to the game's handler.
 */
package unity;

import com.amazonaws.mobileconnectors.cognito.Record;
import com.welronix.unityjavabridgecognito.CognitoDatasetBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(CognitoDatasetBridge.class)
public class UnityNative
{
	/** The game's answers to the native side's questions. */
	public interface Game
	{
		String[] onConflict(String name, Record[] records);

		boolean onDatasetDeleted(String name);

		boolean onDatasetsMerged(String name, String[] mergedDatasets);
	}

	public static volatile Game game;

	/** Each event as { native method, its arguments... }, in the order they arrived. */
	public static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	@Implementation
	protected static boolean onDatasetDeleted(String name)
	{
		events.add(new Object[] { "onDatasetDeleted", name });
		return game.onDatasetDeleted(name);
	}

	@Implementation
	protected static boolean onDatasetsMerged(String name, String[] mergedDatasets)
	{
		events.add(new Object[] { "onDatasetsMerged", name, mergedDatasets });
		return game.onDatasetsMerged(name, mergedDatasets);
	}

	@Implementation
	protected static void onFailure(String message)
	{
		events.add(new Object[] { "onFailure", message });
	}

	@Implementation
	protected static void onSuccess(String name)
	{
		events.add(new Object[] { "onSuccess", name });
	}

	@Implementation
	protected static String[] onConflict(String name, Record[] records)
	{
		events.add(new Object[] { "onConflict", name, records });
		return game.onConflict(name, records);
	}
}
