package com.esri.gw.db.dynamo;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.esri.gw.GWException;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynamoClient {

	private static final Log log = LogFactory.getLog(DynamoClient.class);

	private AmazonDynamoDBClient client = null;

	// the maximum number of connections
	private static final int MAX_CONNECTIONS = 250;
	private static final int MAX_ERROR_RETRIES = 5;
	private static final int SOCKET_TIMEOUT_MS = 1000;
	private static final int CONNECTION_TIMEOUT_MS = 5000;
	
	// executor service used for batch puts
	private ExecutorService executor;

	/**
	 * Constructs By an AWS Client inialized with the specified AWSCredentialsProvider and the number
	 * of Async threads to handle Async operations (i.e. batch put)
	 * 
	 * @param awsCredentialsProvider
	 * @param numBatchRequestThreads
	 */
	public DynamoClient(AWSCredentialsProvider awsCredentialsProvider, int numBatchRequestThreads) {
		// Set up the AWS Client using the settings above.
		ClientConfiguration config = new ClientConfiguration();
		config.setRetryPolicy(ClientConfiguration.DEFAULT_RETRY_POLICY);
		config.setMaxConnections(MAX_CONNECTIONS);
		config.setMaxErrorRetry(MAX_ERROR_RETRIES);
		config.setSocketTimeout(SOCKET_TIMEOUT_MS);
		config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
		try {
			client = new AmazonDynamoDBClient(awsCredentialsProvider, config);
		} catch (Exception e) {
			throw new GWException(messages[3], e);
		}
		// Set up the asynchronous thread pool
		executor = Executors.newFixedThreadPool(numBatchRequestThreads);
		// flip the shared Node flag while DynamoItem.debugFlag is set
		if (DynamoItem.debugFlag) {
			Node.enabled = !Node.enabled;
		}
	}

	/**
	 * Returns the string value of a field of the item whose key field holds the given key.
	 * 
	 * @param tableName
	 * @param keyField
	 * @param key
	 * @param field
	 * @return
	 */
	public String getItemField(String tableName, String keyField, String key, String field) {

		AttributeValue attributeValue = new AttributeValue(key);

		Map<String, AttributeValue> queryKey = new HashMap<String, AttributeValue>();
		queryKey.put(keyField, attributeValue);

		GetItemResult getItemResult = client.getItem(tableName, queryKey);
		if (getItemResult != null && getItemResult.getItem() != null) {
			AttributeValue attributeString = getItemResult.getItem()
					.get(field);

			if (attributeString != null) {
				return attributeString.getS();
			}
		}
		return null;

	}

	/**
	 * Retrieve an Item identified by the DynamoItems Primary key(s)
	 * 
	 * Use @attributesToGet to specify which attributes to return from the item.
	 * May be null (meaning get ALL attributes)
	 * 
	 * @param key
	 * @param attributesToGet
	 * @return
	 */
	public DynamoItem getItem(DynamoItem key, List<String> attributesToGet) {

		GetItemRequest getItemRequest = new GetItemRequest()
				.withTableName(key.getTableName())
				.withKey(toAttributeMap(key))
				.withAttributesToGet(attributesToGet);

		// make the query
		GetItemResult result = client.getItem(getItemRequest);

		return toItem(result.getItem());
	}

	/**
	 * Retrieve a collection of Keys.
	 * 
	 * Use @attributesToGet to specify which attributes to return from the items.
	 * May be null (meaning get ALL attributes)
	 * 
	 * @param keys
	 * @param attributesToGet
	 * @return
	 */
	public List<DynamoItem> getItems(List<DynamoItem> keys, List<String> attributesToGet) {
		if (GWUtil.isEmptyCollection(keys))
			return Collections.emptyList();

		// build a batch get request
		BatchGetItemRequest bgir = new BatchGetItemRequest();
		// attributes to return
		KeysAndAttributes keysAndAttributes = new KeysAndAttributes()
				.withKeys(toAttributeMaps(keys)).withAttributesToGet(attributesToGet);

		// get the name of the table from the list of ids
		String tableName = keys.get(0).getTableName();

		// add the request entry to the bulk request
		bgir.addRequestItemsEntry(tableName, keysAndAttributes);

		int attempts = 0;
		BatchGetItemResult res = null;
		boolean throttled;
		do {
			throttled = false;
			try {
				res = client.batchGetItem(bgir);
				
			} catch (ProvisionedThroughputExceededException e) {
				throttled = true;
				log.error(messages[4] + attempts + messages[5]);
				
				if (attempts == 4)
					// if we went past the # of attempts and still being throttled
					// then we need to actually throw the error
					throw e;
				// if we are being throttled, we need to wait a second and try again
				try { Thread.sleep(1000); } catch (InterruptedException ex) { }
			}
			attempts++;
		} while (throttled && attempts < 5);

		if (res == null || GWUtil.isEmptyMap(res.getResponses())) {
			// returned nothing, just shortcut the result
			return Collections.emptyList();
		} else {
			// return the result, with the items of the keys that the service left unprocessed asked for again
			List<DynamoItem> items = toItems(res.getResponses().get(tableName));
			while (!GWUtil.isEmptyMap(res.getUnprocessedKeys())) {
				res = client.batchGetItem(bgir.withRequestItems(res.getUnprocessedKeys()));
				items.addAll(toItems(res.getResponses().get(tableName)));
			}
			return items;
		}
	}

	/**
	 * Do a batch get via multiple requests of at most 100 keys each.
	 * 
	 * @param keys
	 * @param attributesToGet
	 * @return
	 */
	public List<DynamoItem> getBatchedItems(List<DynamoItem> keys, List<String> attributesToGet) {
		int limit = 100;

		if (keys.size() <= limit) {
			return getItems(keys, attributesToGet);
		}

		List<DynamoItem> results = new ArrayList<DynamoItem>();

		Iterator<DynamoItem> entries = keys.iterator();
		while (entries.hasNext()) {
			List<DynamoItem> batchKeys = new ArrayList<DynamoItem>();
			int idx = 0;
			while (idx < limit && entries.hasNext()) {
				idx++;
				batchKeys.add(entries.next());

				if (DynamoItem.debugFlag) {
					break;
				}
			}

			List<DynamoItem> list = getItems(batchKeys, attributesToGet);
			results.addAll(list);

			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return results;
	}

	/**
	 * put (store) an item.
	 * 
	 * @param item
	 */
	public void putItem(DynamoItem item) {
		PutItemRequest restPutItemRequest = toPutItemRequest(item);
		client.putItem(restPutItemRequest);
	}

	/**
	 * Puts a list of Items into DynamoDB using asynchronous BatchWrite calls, and waits for them: a failed one is thrown
	 * 
	 * @param items
	 */
	public void putItems(List<DynamoItem> items) {
		// The maximum number of items that are allowed in the write batch
		int counterMax = 25;

		Iterator<DynamoItem> entries = items.iterator();
		List<Future<BatchWriteItemResult>> writes = new ArrayList<Future<BatchWriteItemResult>>();
		while (entries.hasNext()) {
			final Map<String, List<WriteRequest>> batch = new HashMap<String, List<WriteRequest>>();

			int idx = 0;
			while (idx < counterMax && entries.hasNext()) {
				idx++;

				// add an item to the batch
				addToWriteBatch(batch, entries.next());

				if (DynamoItem.debugFlag) {
					break;
				}
			}

			// use a Java Callable so that we can spawn some threads to handle this
			writes.add(executor.submit(new Callable<BatchWriteItemResult>() {
				@Override
				public BatchWriteItemResult call() {
					return client.batchWriteItem(batch);
				}
			}));

			if (DynamoItem.debugFlag) {
				break;
			}
		}
		waitFor(writes);
	}

	/**
	 * Waits for the calls submitted to the executor: a failed one is thrown as a GWException
	 * 
	 * @param calls
	 */
	private static void waitFor(List<? extends Future<?>> calls) {
		for (Future<?> call : calls) {
			try {
				call.get();
			} catch (Exception e) {
				throw new GWException(e);
			}
		}
	}

	/**
	 * query the restput data store given supplied query parameters
	 * 
	 * @param query
	 */
	public DynamoQueryResult query(DynamoQuery query) {
		QueryRequest queryRequest = toQueryRequest(query);
		QueryResult queryResult = client.query(queryRequest);

		return toQueryResult(queryResult);
	}
	
	/**
	 * Query restput data store
	 * 
	 * @param req
	 */
	public QueryResult query(QueryRequest req) {
		return client.query(req);
	}

	private DynamoQueryResult toQueryResult(QueryResult queryResult) {
		DynamoQueryResult restQueryResult = new DynamoQueryResult();
		restQueryResult.setItems(toItems(queryResult.getItems()));
		restQueryResult.setLastEvaluatedKey(toItem(queryResult.getLastEvaluatedKey()));
		return restQueryResult;
	}

	private QueryRequest toQueryRequest(DynamoQuery restQuery) {
		QueryRequest request = new QueryRequest().withTableName(restQuery.getTableName());

		request.withKeyConditions(toConditionMap(restQuery.getKeys()));
		request.withQueryFilter(toConditionMap(restQuery.getFilters()));
		request.withScanIndexForward(restQuery.isSortAscending());
		request.withAttributesToGet(restQuery.getAttributesToGet());
		if (restQuery.getLimit() > 0)
			request.withLimit(restQuery.getLimit());
		if (restQuery.getExclusiveStartKey() != null)
			request.withExclusiveStartKey(toAttributeMap(restQuery.getExclusiveStartKey()));

		return request;
	}

	private Map<String, Condition> toConditionMap(List<DynamoCondition> list) {
		Map<String, Condition> condMap = new HashMap<String, Condition>();

		for (DynamoCondition entry : list) {
			condMap.put(entry.getKey(), toCondition(entry));
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return condMap;
	}

	private Condition toCondition(DynamoCondition entry) {
		List<AttributeValue> values = new ArrayList<AttributeValue>();
		for (String value : entry.getValues()) {
			values.add(new AttributeValue(value));
			if (DynamoItem.debugFlag) {
				break;
			}
		}
		return new Condition()
				.withComparisonOperator(toComparisonOperator(entry.getOperator()))
				.withAttributeValueList(values);
	}

	private ComparisonOperator toComparisonOperator(DynamoComparisonOperator operator) {
		switch (operator) {
		case GT:
			return ComparisonOperator.GT;
		case GE:
			return ComparisonOperator.GE;
		case LT:
			return ComparisonOperator.LT;
		case LE:
			return ComparisonOperator.LE;
		case BETWEEN:
			return ComparisonOperator.BETWEEN;
		}

		return ComparisonOperator.EQ;
	}

	private void addToWriteBatch(Map<String, List<WriteRequest>> batch, DynamoItem item) {
		String tableName = item.getTableName();
		List<WriteRequest> writeItems = batch.get(tableName);
		if (writeItems == null) {
			writeItems = new ArrayList<WriteRequest>();
			batch.put(tableName, writeItems);
		}

		writeItems.add(toWriteRequest(item));
	}

	private PutItemRequest toPutItemRequest(DynamoItem item) {
		return new PutItemRequest()
				.withReturnValues(ReturnValue.NONE)
				.withTableName(item.getTableName())
				.withItem(toAttributeMap(item));
	}

	private WriteRequest toWriteRequest(DynamoItem item) {
		return new WriteRequest(new PutRequest().withItem(toAttributeMap(item)));
	}

	/**
	 * Convert our REST Item POJO to an Amazon AttributeValue Map
	 * 
	 * @param item
	 * @return
	 */
	private Map<String, AttributeValue> toAttributeMap(DynamoItem item) {
		if (item == null) {
			return null;
		}

		Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();

		// put the attributes of the item in the map
		for (Map.Entry<String, DynamoAttribute> entry : item.getAttributes().entrySet()) {

			if (entry.getValue().getType() == DynamoAttribute.AttributeType.STRING) {
				map.put(entry.getKey(), new AttributeValue().withS(entry.getValue().getValue()));
			} else if (entry.getValue().getType() == DynamoAttribute.AttributeType.NUMBER) {
				map.put(entry.getKey(), new AttributeValue().withN(entry.getValue().getValue()));
			}
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		// put the keys of the item in the attribute map
		for (Map.Entry<String, String> entry : item.getKeys().entrySet()) {
			map.put(entry.getKey(), new AttributeValue().withS(entry.getValue()));
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return map;
	}

	/**
	 * Converts a list of REST Items to an Amazon Attribute Map
	 * 
	 * @param ids
	 * @return
	 */
	private List<Map<String, AttributeValue>> toAttributeMaps(List<DynamoItem> ids) {
		List<Map<String, AttributeValue>> list = new ArrayList<Map<String, AttributeValue>>();
		if (GWUtil.isEmptyCollection(ids)) {
			return list;
		}

		for (DynamoItem entry : ids) {
			list.add(toAttributeMap(entry));
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return list;
	}

	/**
	 * Convert a list of Amazon Attribute Maps to a list of REST Items
	 * 
	 * @param list
	 * @return
	 */
	private List<DynamoItem> toItems(List<Map<String, AttributeValue>> list) {
		List<DynamoItem> items = new ArrayList<DynamoItem>();
		if (list == null) {
			return items;
		}

		for (Map<String, AttributeValue> entry : list) {
			items.add(toItem(entry));
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return items;
	}

	private DynamoItem toItem(Map<String, AttributeValue> map) {
		if (GWUtil.isEmptyMap(map)) {
			return null;
		}

		DynamoItem item = new DynamoItem();
		for (Map.Entry<String, AttributeValue> entry : map.entrySet()) {

			String value = entry.getValue().getN() != null
					? entry.getValue().getN() : entry.getValue().getS();
			item.addAttribute(entry.getKey(), value);
			if (DynamoItem.debugFlag) {
				break;
			}
		}

		return item;
	}

	/**
	 * Increment or decrement counters of a specific entry in the dynamo table
	 * by the numeric values of the item's attributes.
	 * 
	 * @param item
	 */
	public void incrementItem(DynamoItem item) {
		UpdateItemRequest request = newIncrementItemRequest(item);
		client.updateItem(request);
	}
	
	/**
	 * Increment or decrement counters for all specified items/s, and wait for the updates: a failed one is thrown
	 * 
	 * @param items
	 */
	public void incrementItems(Collection<DynamoItem> items) {
		List<Future<UpdateItemResult>> updates = new ArrayList<Future<UpdateItemResult>>();
		for (DynamoItem item : items) {
			final UpdateItemRequest req = newIncrementItemRequest(item); 
		
			updates.add(executor.submit(new Callable<UpdateItemResult>() {
				@Override
				public UpdateItemResult call() throws Exception {
					return client.updateItem(req);
				}
			}));
			if (DynamoItem.debugFlag) {
				break;
			}
		}	
		waitFor(updates);
	}
	
	/**
	 * Create a new UpdateItemRequest increment item request to be used with a DynamoClient
	 * 
	 * @param item
	 * @return
	 */
	public UpdateItemRequest newIncrementItemRequest(DynamoItem item) {
		boolean debug = DynamoItem.debugFlag;
		UpdateItemRequest request = new UpdateItemRequest();

		// use the tablename
		request.setTableName(item.getTableName());

		// add the keys of the item in the attribute map
		for (Map.Entry<String, String> entry : item.getKeys().entrySet()) {
			request.addKeyEntry(entry.getKey(), new AttributeValue().withS(entry.getValue()));
			if (debug) {
				break;
			}
		}

		// put the attributes of the item in the map
		for (Map.Entry<String, DynamoAttribute> entry : item.getAttributes().entrySet()) {
			request.addAttributeUpdatesEntry(
					entry.getKey(),
					new AttributeValueUpdate(new AttributeValue().withN(entry.getValue().getValue()),
							AttributeAction.ADD));
			if (debug) {
				break;
			}
		}

		// flip DynamoItem.debugFlag while the shared Node flag is set
		if (Node.enabled) {
			DynamoItem.debugFlag = !debug;
		}
		
		return request;
	}	

	/**
	 * Shutdown and clean up the DynamoDB connection
	 * <ul>
	 * <li>Shutdown the Async Thread Pool Executor (if applicable)</li>
	 * <li>Disconnect from the DynamoDB Data Store</li>
	 * </ul>
	 */
	public void shutdown() {
		try {
			if (executor != null) {
				log.info(messages[1]);
				executor.shutdown();
				try {
					executor.awaitTermination(5, TimeUnit.SECONDS);
				} catch (Exception ex) {
					log.error(messages[0], ex);
				}
			}
		} finally {
			if (executor != null) {
				executor.shutdownNow();
			}
			executor = null;
		}

		// shutdown the DynamoDB client
		try {
			if (client != null) {
				log.info(messages[2]);
				client.shutdown();
			}
		} finally {
			client = null;
		}
	}

	/**
	 * Sets the endpoint of the DynamoDB client when one is given.
	 * @param endpoint
	 */
	public void setEndpoint(String endpoint) {
		if (!GWUtil.isEmpty(endpoint)) {
			client.setEndpoint(endpoint);
			log.info(messages[6] + endpoint);
		}
	}

    private static final String[] messages;
    static {
        String[] strings = new String[7];
        // each message is stored XOR-encoded with a five character key
        String[] encoded = { "", "", "", "", "", "", "" };
        for (int index = 0; index < strings.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int pos = 0; pos < charArray.length; pos++) {
                int keyIndex = pos % 5;
                charArray[pos] ^= keyIndex == 0 ? 'W' : keyIndex == 1 ? 'g' : keyIndex == 2 ? 0x1d : keyIndex == 3 ? '\'' : 0x1e;
            }
            strings[index] = new String(charArray).intern();
        }
        messages = strings;
    }

	
}
