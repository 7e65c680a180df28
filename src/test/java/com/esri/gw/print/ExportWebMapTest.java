package com.esri.gw.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExportWebMapTest
{
    /** A web map whose sections the base map and the export options read under the hidden (empty) name. */
    private static JSONObject webMap(String layers)
    {
        return new JSONObject().put("", new JSONObject().put("", layers).toString())
            .put("mapOptions", new JSONObject().put("scale", 5000));
    }

    @Test
    void theExportWebMapIsBuiltFromItsSections()
    {
        // every key is the hidden text "": a layer whose text is empty matches the first server type (Bing road),
        // any other falls back to tiled; the opacity and the export options' numbers don't parse from text: defaults
        final ExportWebMap exportWebMap = new ExportWebMap(webMap("[{\"\":\"\"},{\"\":\"b\"}]"));
        final List<BaseMapLayer> layers = exportWebMap.getBaseMap().getBaseMapLayers();
        assertEquals(2, layers.size());
        assertEquals(ServerTypeEnum.BingMapsRoad, layers.get(0).getType());
        assertEquals(ServerTypeEnum.Tiled, layers.get(1).getType());
        assertEquals("b", layers.get(1).getUrl());
        assertEquals(1.0, layers.get(1).getOpacity());
        assertEquals(100, exportWebMap.getExportOptions().getWidth());
        assertEquals(100, exportWebMap.getExportOptions().getHeight());
    }

    @Test
    void baseMapLayersThatAreNoArrayRefuseTheWebMap()
    {
        assertThrows(JSONException.class, () -> new ExportWebMap(webMap("not layers")));
    }
}
