/*
 * Stores audit events as DynamoDB items and reads them back as paged query results. saveEvent
 * turns an event into an item with toItem and hands it to the client. getHistory builds one
 * QueryRequest from a key condition, optional filter expressions, a date-range condition and an
 * optional continuation key, then maps each returned item through fromItem. The last evaluated key
 * is turned into JSON by encodeKey and then Base64, and is returned as nextKey for the caller to
 * pass back as start. All attribute and index names come from STRINGS, which is decoded once at
 * class load.
 */
package com.esri.gw.db;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.esri.gw.data.GWAuditEvent;
import com.esri.gw.db.dynamo.DynamoClient;
import com.esri.gw.db.dynamo.DynamoItem;
import com.esri.gw.search.GWSearchResults;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBAuditDynamo  implements DBAudit  {
  // encoded string table, decoded once when the class is loaded
  private static final String[] STRINGS = decodeAll(new String[] {
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", ""
  });

  private static final Log log = LogFactory.getLog(ItemViewProvider.class);
  
  private final DynamoClient client;
  private final String tableName;

  /**
   * Each name is read from a fixed slot of STRINGS, so reordering the table changes which name
   * every field holds.
   */
  private final String idIndexName = STRINGS[19];
  private final String typeIndexName = STRINGS[20];

  private final String hashKeyAttr = STRINGS[15];
  private final String rangeKeyAttr = STRINGS[24];
  private final String createdAttr = STRINGS[25];

  private final String ipAttr = STRINGS[16];
  private final String actionAttr = STRINGS[23];
  private final String timeAttr = STRINGS[17];
  private final String keyAttr = STRINGS[22];
  private final String typeAttr = STRINGS[21];
  private final String idAttr = STRINGS[18];

  /**
   * Null client or table name fails here with NullPointerException, so no later method checks
   * them.
   */
  public DBAuditDynamo(DynamoClient dynamoClient, String tableName) {
    this.client = Objects.requireNonNull(dynamoClient);
    this.tableName = Objects.requireNonNull(tableName);
  }

  /**
   * Builds a new array of the same length, decoding each entry on its own; it runs in the static
   * initializer before any instance can read STRINGS.
   */
  private static String[] decodeAll(String[] encoded) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    return decoded;
  }

  /**
   * Each char is XORed with a mask chosen by its position mod 5, so equal chars at different
   * positions map differently; for example position 7 gives 7 % 5 = 2 and mask 101. intern() makes
   * equal results share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 15;
          break;
        case 1:
          mask = 106;
          break;
        case 2:
          mask = 101;
          break;
        case 3:
          mask = 75;
          break;
        default:
          mask = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  @Override
  public void saveEvent(GWAuditEvent event) {
    // A null event fails before any item is built or sent.
    Objects.requireNonNull(event);
    DynamoItem record = toItem(event);
    client.putItem(record);
  }

  private DynamoItem toItem(final GWAuditEvent event) {
    final DynamoItem item = new DynamoItem();
    item.setTableName(tableName);
    // The event id is the item key; the other values below are plain attributes.
    item.addKey(STRINGS[45], event.getId());

    item.addAttribute(STRINGS[46], event.getIdType());

    // The creation time is stored as a decimal millisecond string, because numeric attributes
    // travel as strings; 1500 ms becomes "1500".
    item.addAttributeN(STRINGS[44], ""+GWUtil.datemillis(event.getCreated()));

    // Optional values are added only when non-empty, so fromItem must check that they are present
    // before reading them.
    if (!GWUtil.isEmpty(event.getOrgId())) {
      item.addAttribute(STRINGS[51], event.getOrgId());
    }
    if (!GWUtil.isEmpty(event.getOwner())) {
      item.addAttribute(STRINGS[42], event.getOwner());
    }

    item.addAttribute(STRINGS[49], event.getIp());
    if (!GWUtil.isEmpty(event.getActor())) {
      item.addAttribute(STRINGS[48], event.getActor());
    }

    item.addAttribute(STRINGS[47],event.getAction());
    item.addAttribute(STRINGS[52],event.getRequest());
    item.addAttribute(STRINGS[43],event.getReqId());
    if (!GWUtil.isEmpty(event.getData())) {
      item.addAttribute(STRINGS[50], event.getData());
    }

    return item;
  }
  
  @Override
  public GWSearchResults<GWAuditEvent> getHistory(String type, String id, Date fromDate, Date toDate, String start,
                                                      int num, boolean desc, Map<String,List<String>> filters) {
    // A negative num means no limit, so -1 becomes Integer.MAX_VALUE, while 0 is kept as 0.
    num = num >=0 ? num : Integer.MAX_VALUE;
    GWSearchResults<GWAuditEvent> result = new GWSearchResults<GWAuditEvent>();
    List<GWAuditEvent> docs = new ArrayList<GWAuditEvent>();

    QueryRequest qryreq = new QueryRequest();
    qryreq.setTableName(tableName);
    // DynamoDB applies Limit to items evaluated before the filter expression, so a page can hold
    // fewer than num events while nextKey is still set.
    qryreq.setLimit(num);

    // A null type also takes this first branch, since the check only compares the literal against
    // type; the last branch queries a secondary index instead of the table.
    if (!"".equals(type)) {
      qryreq.addKeyConditionsEntry(STRINGS[3], new Condition()
              .withComparisonOperator(ComparisonOperator.EQ)
              .withAttributeValueList(new AttributeValue().withS(id)));
    } else if (filters != null && filters.get(STRINGS[6]) != null) {
      qryreq.addKeyConditionsEntry(STRINGS[0], new Condition()
              .withComparisonOperator(ComparisonOperator.EQ)
              .withAttributeValueList(new AttributeValue().withS(filters.get(STRINGS[2]).get(0))));
    } else {
      qryreq.setIndexName(STRINGS[5]);
      qryreq.addKeyConditionsEntry(STRINGS[4], new Condition()
              .withComparisonOperator(ComparisonOperator.EQ)
              .withAttributeValueList(new AttributeValue()
                      .withS(id)));
    }

    // apply the provided filters as filter expressions
    List<String> filterExpressions = new ArrayList<>();
    Map<String,AttributeValue> filterValues = new HashMap<>();
    Map<String,String> filterKeys = new HashMap<>();

    // Each filter entry with values becomes one expression formatted from STRINGS[9], with one
    // placeholder per value; an entry keyed STRINGS[8] is skipped.
    if (filters != null && filters.size() > 0) {
      for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
        if (STRINGS[8].equals(entry.getKey())) {
          continue;
        }

        if (!GWUtil.isEmptyCollection(entry.getValue())) {
          List<String> placeholders = buildPlaceholders(entry.getKey(), entry.getValue().size());
          String expr = String.format(STRINGS[9], entry.getKey(), GWUtil.join(placeholders, ""));
          filterExpressions.add(expr);
          // Value i is bound to placeholder i; an entry with three values binds indexes 0, 1 and
          // 2.
          for (int i = 0; i < entry.getValue().size(); i++) {
            AttributeValue attr = new AttributeValue().withS(entry.getValue().get(i));
            filterValues.put(placeholders.get(i), attr);
          }
          filterKeys.put("" + entry.getKey(), entry.getKey());
        }
      }

      String filterExpr = GWUtil.join(filterExpressions, STRINGS[10]);
      if (!GWUtil.isEmpty(filterExpr)) {
        qryreq.setFilterExpression(filterExpr);
      }
      // These maps are attached only when non-empty, because DynamoDB rejects empty expression
      // attribute maps.
      if (filterValues.size() > 0) {
        qryreq.setExpressionAttributeValues(filterValues);
      }
      if (filterKeys.size() > 0) {
        qryreq.setExpressionAttributeNames(filterKeys);
      }
    }

    // a continuation key goes on where the last page ended, under the same date range conditions
    if (start != null) {
      String keyString = GWUtil.decodeBase64(start);
      try {
        Map<String, AttributeValue> exclusiveStartKey = decodeKey(keyString);
        qryreq.setExclusiveStartKey(exclusiveStartKey);
      } catch(Exception e) {
        log.info(STRINGS[14]+start+STRINGS[7]+e.getMessage());
      }
    }
    // The date condition has four cases: both bounds give an inclusive BETWEEN (for example from
    // 1000 to 5000 ms), a single bound gives GE or LE, and neither gives GE with a fixed value.
    if (fromDate != null && toDate != null) {
      qryreq.addKeyConditionsEntry(STRINGS[12], new Condition()
              .withComparisonOperator(ComparisonOperator.BETWEEN)
              .withAttributeValueList(new AttributeValue().withN(""+fromDate.getTime()),
                      new AttributeValue().withN(""+toDate.getTime())));
    } else if (fromDate != null) {
      qryreq.addKeyConditionsEntry(STRINGS[13], new Condition()
              .withComparisonOperator(ComparisonOperator.GE)
              .withAttributeValueList(new AttributeValue().withN(""+fromDate.getTime())));
    } else if (toDate != null) {
      qryreq.addKeyConditionsEntry(STRINGS[1], new Condition()
              .withComparisonOperator(ComparisonOperator.LE)
              .withAttributeValueList(new AttributeValue().withN(""+toDate.getTime())));
    } else {
      qryreq.addKeyConditionsEntry(STRINGS[11], new Condition()
              .withComparisonOperator(ComparisonOperator.GE)
              .withAttributeValueList(new AttributeValue().withN("")));
    }

    // When desc is true, ScanIndexForward is false and results come in descending range-key order.
    qryreq.setScanIndexForward(!desc);

    QueryResult res = client.query(qryreq);
    // An item lacking a required attribute makes fromItem throw NullPointerException, which aborts
    // the whole page.
    for (Map<String,AttributeValue> item : res.getItems()) {
      GWAuditEvent doc = fromItem(item);
      docs.add(doc);
    }

    // DynamoDB omits LastEvaluatedKey on the final page, so nextKey stays null there and signals
    // the end.
    Map<String, AttributeValue> offsetKeys = res.getLastEvaluatedKey();
    String nextKey = null;
    if (offsetKeys != null) {
      nextKey = GWUtil.encodeBase64URLSafe(encodeKey(offsetKeys));
    }
    result.setResults(docs);
    // Count is the number of items left after filtering in this page; no total is computed, so -1
    // is stored.
    result.setNum(res.getCount());
    result.setNextKey(nextKey);
    result.setTotal(-1);
    return result;
  }

  /**
   * Each key attribute becomes a nested JSON object holding its string or, failing that, its
   * number value; an attribute with neither becomes an empty object.
   */
  private static String encodeKey(Map<String, AttributeValue> key) {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, AttributeValue> en: key.entrySet()) {
      JSONObject subval = new JSONObject();
      if (en.getValue().getS() != null) {
        subval.put("", en.getValue().getS());
      } else if (en.getValue().getN() != null) {
        subval.put("",en.getValue().getN());
      }
      json.put(en.getKey(), subval);
    }
    return json.toString();
  }

  /**
   * Rebuilds the key from the JSON written by encodeKey; a JSON parse error propagates to
   * getHistory, which catches and logs it.
   */
  private static Map<String, AttributeValue> decodeKey(String value) {
    Map<String, AttributeValue> parts = new HashMap<>();
    JSONObject json = new JSONObject(value);
    Iterator<String> keys = json.keys();
    while(keys.hasNext()) {
      String key = keys.next();
      JSONObject item = json.getJSONObject(key);
      if (item.opt("") != null) {
        parts.put(key, new AttributeValue().withS(item.getString("")));
      } else if (item.opt("") != null) {
        parts.put(key, new AttributeValue().withN(item.getString("")));
      }
    }

    return parts;
  }

  /**
   * Required attributes are read unconditionally, while optional ones are guarded by a presence
   * check; a created value that is not an integer makes Long.valueOf throw NumberFormatException.
   */
  private GWAuditEvent fromItem(Map<String, AttributeValue> item) {
    GWAuditEvent doc = new GWAuditEvent();
    doc.setId(item.get(STRINGS[35]).getS());
    doc.setIdType(item.get(STRINGS[38]).getS());
    if (item.get(STRINGS[26]) != null) {
      doc.setOrgId(item.get(STRINGS[31]).getS());
    }
    if (item.get(STRINGS[33]) != null) {
      doc.setOwner(item.get(STRINGS[36]).getS());
    }
    if (item.get(STRINGS[39]) != null) {
      doc.setActor(item.get(STRINGS[30]).getS());
    }
    doc.setIp(item.get(STRINGS[28]).getS());
    doc.setAction(item.get(STRINGS[34]).getS());
    doc.setCreated(GWUtil.millisToDate(Long.valueOf(item.get(STRINGS[29]).getN())));
    doc.setRequest(item.get(STRINGS[37]).getS());
    doc.setReqId(item.get(STRINGS[40]).getS());
    if (item.get(STRINGS[27]) != null) {
      doc.setData(item.get(STRINGS[32]).getS());
    }
    return doc;
  }

  /**
   * Returns exactly size names formatted from STRINGS[41] with the attribute name and index; size
   * 0 yields an empty, unmodifiable list.
   */
  private List<String> buildPlaceholders(String name, int size) {
    List<String> res = new ArrayList<>();
    for (int i=0;i<size;i++) {
      res.add(String.format(STRINGS[41],name,i));
    }
    return Collections.unmodifiableList(res);
  }


}
