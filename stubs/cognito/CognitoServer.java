/*
 * Stand-in for the Cognito Identity and Sync servers: an HTTP server on 127.0.0.1 keeping records
 * in memory. start(), before any SDK object is made, also points the SDK's regions at it and adds
 * the keystore stand-in.
 */
package cognito;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CognitoServer
{
	/** Each dataset by "pool/identity/name": its sync count and its records by key. */
	public static final Map<String, Dataset> datasets = new HashMap<>();
	private static final Gson gson = new Gson();
	private static HttpServer server;

	public static class Dataset
	{
		public long syncCount;
		public final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
	}

	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", CognitoServer::handle);
		server.start();
		String host = "<Http>true</Http><Https>false</Https><Hostname>127.0.0.1:" + server.getAddress().getPort() + "</Hostname></Endpoint>";
		File regions = File.createTempFile("regions", ".xml");
		regions.deleteOnExit();
		Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>us-east-1</Name>"
				+ "<Endpoint><ServiceName>cognito-identity</ServiceName>" + host
				+ "<Endpoint><ServiceName>cognito-sync</ServiceName>" + host
				+ "</Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
		Security.addProvider(new MemoryKeyStore());
	}

	/**
	 * Applies a batch of record patches as UpdateRecords does: all or none. Returns the updated
	 * records, or null when a patch's SyncCount isn't the stored record's (0 for a new key).
	 */
	public static synchronized List<Map<String, Object>> updateRecords(String dataset, List<Map<String, Object>> patches, String device)
	{
		Dataset d = datasets.get(dataset);
		for (Map<String, Object> patch : patches)
		{
			Map<String, Object> stored = d == null ? null : d.records.get(patch.get("Key"));
			if (number(patch.get("SyncCount")) != (stored == null ? 0 : number(stored.get("SyncCount"))))
			{
				return null;
			}
		}
		if (d == null)
		{
			datasets.put(dataset, d = new Dataset());
		}
		d.syncCount++;
		long now = System.currentTimeMillis() / 1000;
		List<Map<String, Object>> updated = new ArrayList<>();
		for (Map<String, Object> patch : patches)
		{
			Map<String, Object> record = new LinkedHashMap<>();
			record.put("Key", patch.get("Key"));
			record.put("Value", "remove".equals(patch.get("Op")) ? null : patch.get("Value"));
			record.put("SyncCount", d.syncCount);
			record.put("LastModifiedDate", now);
			record.put("LastModifiedBy", device);
			record.put("DeviceLastModifiedDate", patch.containsKey("DeviceLastModifiedDate") ? number(patch.get("DeviceLastModifiedDate")) : now);
			d.records.put((String) record.get("Key"), record);
			updated.add(record);
		}
		return updated;
	}

	private static long number(Object value)
	{
		return ((Number) value).longValue();
	}

	@SuppressWarnings("unchecked")
	private static synchronized void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, Object> in = gson.fromJson(body, Map.class);
		Map<String, Object> out = new LinkedHashMap<>();
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		String[] path = exchange.getRequestURI().getPath().split("/");
		String dataset = path.length > 6 ? path[2] + "/" + path[4] + "/" + path[6] : null;
		Dataset d = datasets.get(dataset);
		if ("AWSCognitoIdentityService.GetId".equals(target))
		{
			String pool = (String) in.get("IdentityPoolId");
			// The same pool id always yields the same identity here, while the real GetId can
			// issue a new identity for an unauthenticated caller.
			out.put("IdentityId", pool.split(":")[0] + ":" + UUID.nameUUIDFromBytes(pool.getBytes(StandardCharsets.UTF_8)));
		}
		else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target))
		{
			out.put("IdentityId", in.get("IdentityId"));
			String secret = UUID.randomUUID().toString();
			// The credentials are made up, with the identity id as the access key and one random
			// UUID as both secret and token; the real service issues AWS credentials.
			out.put("Credentials", Map.of("AccessKeyId", in.get("IdentityId"), "SecretKey", secret, "SessionToken", secret, "Expiration", System.currentTimeMillis() / 1000 + 3600));
		}
		else if ("GET".equals(exchange.getRequestMethod()) && dataset != null)
		{
			long lastSyncCount = Long.parseLong(exchange.getRequestURI().getQuery().replaceAll(".*lastSyncCount=(\\d+).*", "$1"));
			List<Map<String, Object>> records = new ArrayList<>();
			for (Map<String, Object> record : d == null ? records : d.records.values())
			{
				if (number(record.get("SyncCount")) > lastSyncCount)
				{
					records.add(record);
				}
			}
			out.put("Records", records);
			out.put("DatasetSyncCount", d == null ? 0 : d.syncCount);
			out.put("DatasetExists", d != null);
			out.put("DatasetDeletedAfterRequestedSyncCount", d == null && lastSyncCount > 0);
			out.put("SyncSessionToken", UUID.randomUUID().toString());
			// Always empty here, unlike the real ListRecords, which can name datasets merged into
			// this one.
			out.put("MergedDatasetNames", List.of());
		}
		else if ("POST".equals(exchange.getRequestMethod()) && dataset != null)
		{
			List<Map<String, Object>> records = updateRecords(dataset, (List<Map<String, Object>>) in.get("RecordPatches"), (String) in.get("DeviceId"));
			if (records == null)
			{
				reply(exchange, 409, "ResourceConflictException", Map.of("message", "Conflict"));
				return;
			}
			out.put("Records", records);
		}
		else if ("DELETE".equals(exchange.getRequestMethod()) && d != null)
		{
			datasets.remove(dataset);
		}
		else
		{
			reply(exchange, 404, "ResourceNotFoundException", Map.of("message", "Not found"));
			return;
		}
		reply(exchange, 200, null, out);
	}

	private static void reply(HttpExchange exchange, int status, String errorType, Map<String, ?> out) throws IOException
	{
		if (errorType != null)
		{
			exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
		}
		byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
