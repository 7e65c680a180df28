/*
 * Serves the JSON requests from memory: handle takes the operation from the X-Amz-Target header
 * and the body, and answer runs it under the object's lock. Each table keeps a plain list in which
 * every key lookup scans all items. Tables must be declared with table before a request names
 * them, or the request fails with ResourceNotFoundException.
 */
package local.dynamodb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the Amazon DynamoDB service (JSON protocol, API 20120810) that DynamoClient calls: an HTTP
 * endpoint on 127.0.0.1 that keeps its tables in memory. It answers only the operations DynamoClient
 * sends: PutItem, BatchWriteItem (put requests, at most 25), GetItem, BatchGetItem (at most 100 keys) and
 * Query with the legacy KeyConditions and QueryFilter (EQ, GT, GE, LT, LE, BETWEEN on S and N values),
 * ScanIndexForward, Limit, ExclusiveStartKey and AttributesToGet. Tables are declared by whoever starts it,
 * with their key names; it holds no secondary indexes, so a query that names an index is evaluated over the
 * table's items. Names may be empty text; expression parameters without an expression are left unused.
 */
public class DynamoDBStandIn implements AutoCloseable {

	private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20120810#";

	private final Map<String, Table> tables = new HashMap<String, Table>();
	private HttpServer server;
	private ExecutorService executor;

	/** A table of the given key names (rangeKey null for a hash key alone). */
	public synchronized DynamoDBStandIn table(String name, String hashKey, String rangeKey) {
		tables.put(name, new Table(hashKey, rangeKey));
		return this;
	}

	/** Starts serving on a free port of 127.0.0.1; returns the endpoint URL. */
	public String start() throws IOException {
		return start(0);
	}

	/** Starts serving on that port of 127.0.0.1 (0: a free one); returns the endpoint URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The items the table holds, in the order they were first written. */
	public synchronized List<JSONObject> items(String table) {
		return new ArrayList<JSONObject>(tables.get(table).items);
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			// The signature headers are never read, so a request passes with any credentials or
			// none, where DynamoDB rejects a request that is not signed with valid keys.
			String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				answer = answer(operation, request);
			}
		} catch (Fault fault) {
			status = 400;
			answer = new JSONObject().put("__type", ERROR_PREFIX + fault.type).put("message", fault.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			answer = new JSONObject().put("__type", ERROR_PREFIX + "ValidationException").put("message", String.valueOf(e));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String operation, JSONObject request) {
		switch (operation) {
		case "PutItem":
			table(request.getString("TableName")).put(request.getJSONObject("Item"));
			return new JSONObject();
		case "BatchWriteItem":
			return batchWrite(request.getJSONObject("RequestItems"));
		case "GetItem": {
			JSONObject item = table(request.getString("TableName")).get(request.getJSONObject("Key"));
			JSONObject answer = new JSONObject();
			if (item != null)
				answer.put("Item", project(item, request.optJSONArray("AttributesToGet")));
			return answer;
		}
		case "BatchGetItem":
			return batchGet(request.getJSONObject("RequestItems"));
		case "Query":
			return query(request);
		default:
			throw new Fault("UnknownOperationException", "The stand-in does not serve " + operation);
		}
	}

	private JSONObject batchWrite(JSONObject requestItems) {
		int count = 0;
		for (String name : requestItems.keySet())
			count += requestItems.getJSONArray(name).length();
		if (count > 25)
			throw new Fault("ValidationException", "Too many items requested for the BatchWriteItem call");
		for (String name : requestItems.keySet()) {
			Table table = table(name);
			JSONArray requests = requestItems.getJSONArray(name);
			for (int i = 0; i < requests.length(); i++) {
				JSONObject put = requests.getJSONObject(i).optJSONObject("PutRequest");
				if (put == null)
					throw new Fault("ValidationException", "The stand-in serves put requests only");
				table.put(put.getJSONObject("Item"));
			}
		}
		// UnprocessedItems is always empty here, whereas DynamoDB may hand back writes it did not
		// process.
		return new JSONObject().put("UnprocessedItems", new JSONObject());
	}

	private JSONObject batchGet(JSONObject requestItems) {
		int count = 0;
		for (String name : requestItems.keySet())
			count += requestItems.getJSONObject(name).getJSONArray("Keys").length();
		if (count > 100)
			throw new Fault("ValidationException", "Too many items requested for the BatchGetItem call");
		JSONObject responses = new JSONObject();
		for (String name : requestItems.keySet()) {
			Table table = table(name);
			JSONObject request = requestItems.getJSONObject(name);
			JSONArray keys = request.getJSONArray("Keys");
			JSONArray found = new JSONArray();
			// A repeated key returns the item once per repeat here, where DynamoDB refuses a
			// BatchGetItem whose key list holds duplicates.
			for (int i = 0; i < keys.length(); i++) {
				JSONObject item = table.get(keys.getJSONObject(i));
				if (item != null)
					found.put(project(item, request.optJSONArray("AttributesToGet")));
			}
			responses.put(name, found);
		}
		return new JSONObject().put("Responses", responses).put("UnprocessedKeys", new JSONObject());
	}

	private JSONObject query(JSONObject request) {
		if (request.has("KeyConditionExpression") || request.has("FilterExpression"))
			throw new Fault("ValidationException", "The stand-in serves KeyConditions and QueryFilter, not expressions");
		Table table = table(request.getString("TableName"));
		// No key condition is required here, and a condition may name any attribute, where
		// DynamoDB requires an EQ condition on the hash key; with no conditions, every item of the
		// table matches.
		JSONObject keyConditions = request.optJSONObject("KeyConditions", new JSONObject());
		JSONObject queryFilter = request.optJSONObject("QueryFilter", new JSONObject());

		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject item : table.items) {
			if (holds(item, keyConditions))
				matches.add(item);
		}
		Comparator<JSONObject> order = (a, b) -> compare(a.optJSONObject(table.orderKey()), b.optJSONObject(table.orderKey()));
		if (!request.optBoolean("ScanIndexForward", true))
			order = order.reversed();
		Collections.sort(matches, order);

		int from = 0;
		JSONObject startKey = request.optJSONObject("ExclusiveStartKey");
		if (startKey != null) {
			if (!startKey.has(table.orderKey()))
				throw new Fault("ValidationException", "The provided starting key is invalid");
			while (from < matches.size() && order.compare(matches.get(from), startKey) <= 0)
				from++;
		}
		// Only Limit cuts the page here; DynamoDB also ends a page after 1 MB of data read, which
		// this code never does.
		int to = matches.size();
		if (request.has("Limit"))
			to = Math.min(to, from + request.getInt("Limit"));

		JSONArray items = new JSONArray();
		for (JSONObject item : matches.subList(from, to)) {
			if (holds(item, queryFilter))
				items.put(project(item, request.optJSONArray("AttributesToGet")));
		}
		JSONObject answer = new JSONObject().put("Items", items).put("Count", items.length()).put("ScannedCount", to - from);
		if (to < matches.size())
			answer.put("LastEvaluatedKey", table.key(matches.get(to - 1)));
		return answer;
	}

	private Table table(String name) {
		Table table = tables.get(name);
		if (table == null)
			throw new Fault("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
		return table;
	}

	private static JSONObject project(JSONObject item, JSONArray attributesToGet) {
		if (attributesToGet == null)
			return item;
		JSONObject projected = new JSONObject();
		for (int i = 0; i < attributesToGet.length(); i++) {
			String name = attributesToGet.getString(i);
			if (item.has(name))
				projected.put(name, item.get(name));
		}
		return projected;
	}

	/** True if the item meets every condition (attribute name to ComparisonOperator and AttributeValueList). */
	private static boolean holds(JSONObject item, JSONObject conditions) {
		for (String name : conditions.keySet()) {
			JSONObject condition = conditions.getJSONObject(name);
			String operator = condition.getString("ComparisonOperator");
			JSONArray values = condition.optJSONArray("AttributeValueList", new JSONArray());
			int expected = operator.equals("BETWEEN") ? 2 : 1;
			if (values.length() != expected)
				throw new Fault("ValidationException", "Invalid number of argument(s) for the " + operator + " ComparisonOperator");
			for (int i = 0; i < values.length(); i++)
				compare(values.getJSONObject(i), values.getJSONObject(i));
			JSONObject value = item.optJSONObject(name);
			if (value == null || !type(value).equals(type(values.getJSONObject(0))))
				return false;
			int c = compare(value, values.getJSONObject(0));
			boolean held;
			switch (operator) {
			case "EQ": held = c == 0; break;
			case "GT": held = c > 0; break;
			case "GE": held = c >= 0; break;
			case "LT": held = c < 0; break;
			case "LE": held = c <= 0; break;
			case "BETWEEN": held = c >= 0 && type(value).equals(type(values.getJSONObject(1)))
					&& compare(value, values.getJSONObject(1)) <= 0; break;
			default: throw new Fault("ValidationException", "The stand-in does not serve the " + operator + " ComparisonOperator");
			}
			if (!held)
				return false;
		}
		return true;
	}

	private static String type(JSONObject value) {
		return value.keys().next();
	}

	/** Orders two attribute values of the same type: N by number, S by text; a missing value comes first. */
	private static int compare(JSONObject a, JSONObject b) {
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		if (!type(a).equals(type(b)))
			return type(a).compareTo(type(b));
		String type = type(a);
		if (type.equals("N"))
			return number(a.getString("N")).compareTo(number(b.getString("N")));
		if (type.equals("S"))
			return a.getString("S").compareTo(b.getString("S"));
		throw new Fault("ValidationException", "The stand-in serves S and N values, not " + type);
	}

	private static BigDecimal number(String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new Fault("ValidationException", "The parameter cannot be converted to a numeric value: " + text);
		}
	}

	private static final class Table {
		final String hashKey;
		final String rangeKey;
		final List<JSONObject> items = new ArrayList<JSONObject>();

		Table(String hashKey, String rangeKey) {
			this.hashKey = hashKey;
			this.rangeKey = rangeKey;
		}

		String orderKey() {
			return rangeKey != null ? rangeKey : hashKey;
		}

		JSONObject key(JSONObject item) {
			JSONObject key = new JSONObject();
			for (String name : names()) {
				if (!item.has(name))
					throw new Fault("ValidationException", "One or more parameter values were invalid: Missing the key " + name + " in the item");
				compare(item.getJSONObject(name), item.getJSONObject(name));
				key.put(name, item.getJSONObject(name));
			}
			return key;
		}

		List<String> names() {
			List<String> names = new ArrayList<String>();
			names.add(hashKey);
			if (rangeKey != null)
				names.add(rangeKey);
			return names;
		}

		JSONObject get(JSONObject key) {
			JSONObject wanted = key(key);
			for (JSONObject item : items) {
				if (key(item).similar(wanted))
					return item;
			}
			return null;
		}

		void put(JSONObject item) {
			JSONObject wanted = key(item);
			for (int i = 0; i < items.size(); i++) {
				if (key(items.get(i)).similar(wanted)) {
					items.set(i, item);
					return;
				}
			}
			items.add(item);
		}
	}

	private static final class Fault extends RuntimeException {
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}
	}
}
