/*
 * Covers four paths through the JSON helpers: parsing into nested objects and arrays, merging two
 * objects key by key, escaping markup in values, and compacting JSON written to a response. Each
 * test builds its input from literal text and checks the exact strings or values that come out, so
 * key order and escaping are part of what is checked.
 */
package com.esri.gw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.gw.Fakes;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSONTest
{
    @Test
    void parsedObjectsNestThisPackagesTypes()
    {
        final JSONObject json = new JSONObject("{\"a\":{\"b\":[1,{\"c\":\"d\"}]}}");
        // Nested values come back as this package's JSONObject and JSONArray, so chained getters
        // reach index 1 of the array and then the key "c" inside it.
        final JSONArray b = json.getJSONObject("a").getJSONArray("b");
        assertEquals("d", b.getJSONObject(1).getString("c"));
        assertEquals(List.of("x", "y"), JSONUtil.fromStringJsonArray(new JSONArray("[\"x\",\"y\"]")));
    }

    @Test
    void mergeReplacesValuesAndMergesTheListedObjects()
    {
        final JSONObject left = new JSONObject("{\"a\":1,\"o\":{\"x\":1,\"y\":1},\"p\":{\"x\":1}}");
        final JSONObject right = new JSONObject("{\"a\":2,\"o\":{\"y\":2},\"p\":{\"y\":2}}");
        // Only "o" is listed, so its keys are merged ({"x":1} kept, "y" taken from the right)
        // while "p" is replaced whole by the right side's {"y":2}, and the plain "a" takes the
        // right value 2.
        final JSONObject merged = JSONUtil.mergeJSON(left, right, List.of("o"));
        assertEquals(2, merged.getInt("a"));
        assertEquals("{\"x\":1,\"y\":2}", merged.getJSONObject("o").toString());
        assertEquals("{\"y\":2}", merged.getJSONObject("p").toString());
        assertNull(JSONUtil.mergeJSON(new JSONObject(), null));
    }

    @Test
    void filterEscapesMarkupExceptInExcludedKeys()
    {
        final JSONObject in = new JSONObject("{\"t\":\"<b>\",\"raw\":\"<i>\",\"list\":[\"<u>\"]}");
        // The key "raw" is excluded, so its value keeps its markup; strings inside arrays such as
        // "list" are escaped like plain values.
        final JSONObject out = (JSONObject)JSONUtil.filterObject(in, new HTMLInputFilter(false), List.of("raw"));
        assertEquals("&lt;b&gt;", out.getString("t"));
        assertEquals("<i>", out.getString("raw"));
        assertEquals("&lt;u&gt;", out.getJSONArray("list").getString(0));
        // escapeHtml escapes the names as well as the values
        assertEquals("{\"&lt;b&gt;\":\"&lt;i&gt;\"}", JSONUtil.escapeHtml(new JSONObject("{\"<b>\":\"<i>\"}")));
    }

    @Test
    void responseStreamCompactsJsonOutsideStrings() throws Exception
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final JSONResponseStream stream = new JSONResponseStream(Fakes.response(body), null, null, false, false);
        // Spaces and the newline between tokens are dropped, but the space and the escaped quote
        // inside the string "x \" y" stay, since an escaped quote does not end the string.
        stream.write("{ \"a b\" : [ 1 ,\n 2 ], \"q\": \"x \\\" y\" }".getBytes(StandardCharsets.UTF_8));
        stream.close();
        assertEquals("{\"a b\":[1,2],\"q\":\"x \\\" y\"}", body.toString(StandardCharsets.UTF_8));
    }
}
