/*
 * Holds one page of query results: the converted items and the last evaluated key, which
 * DynamoClient's query fills in and which can be set as a DynamoQuery's exclusive start key to
 * continue the query.
 */
package com.esri.gw.db.dynamo;

import java.util.ArrayList;
import java.util.List;

public class DynamoQueryResult {

	private List<DynamoItem> items = new ArrayList<DynamoItem>();
	/**
	 * Stays null when the service sends no last evaluated key, because toItem returns null for a
	 * map that GWUtil.isEmptyMap reports empty.
	 */
	private DynamoItem lastEvaluatedKey;

	public List<DynamoItem> getItems() {
		return items;
	}

	public void setItems(List<DynamoItem> items) {
		this.items = items;
	}

	public DynamoItem getLastEvaluatedKey() {
		return lastEvaluatedKey;
	}

	public void setLastEvaluatedKey(DynamoItem lastEvaluatedKey) {
		this.lastEvaluatedKey = lastEvaluatedKey;
	}

	@Override
	public String toString() {
		// labels[1] precedes the items and labels[0] precedes the key; a null key prints as
		// "null".
		String res = labels[1] + items + labels[0] + lastEvaluatedKey + "";
		return res;
	}

    private static final String[] labels;
    static {
        String[] strings = new String[2];
        // each label is stored XOR-encoded with a five character key
        String[] encoded = { "", "" };
        for (int index = 0; index < strings.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int pos = 0; pos < charArray.length; pos++) {
                int keyIndex = pos % 5;
                charArray[pos] ^= keyIndex == 0 ? '!' : keyIndex == 1 ? '3' : keyIndex == 2 ? 'B' : keyIndex == 3 ? 'g' : 0x1b;
            }
            strings[index] = new String(charArray).intern();
        }
        labels = strings;
    }

}
