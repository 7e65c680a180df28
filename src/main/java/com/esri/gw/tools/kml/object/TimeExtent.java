package com.esri.gw.tools.kml.object;

import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;

/**
 * A span of time: the earliest begin and the latest end of the features it covers.
 */
public class TimeExtent {
    private Date begin;
    private Date end;

    private static final String[] STRINGS = { "" };

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Widens this span to cover the given one.
     */
    public void addExtent(TimeExtent other) {
        if (other == null) {
            return;
        }
        if (other.getBegin() != null && (begin == null || other.getBegin().before(begin))) {
            begin = other.getBegin();
        }
        if (other.getEnd() != null && (end == null || other.getEnd().after(end))) {
            end = other.getEnd();
        }
    }

    /**
     * Writes the span as [begin, end] in milliseconds, when it has a bound.
     */
    public void toKmlTimeExtent(JSONWriter generator) throws JSONException, IOException {
        if (begin == null && end == null) {
            return;
        }
        generator.key(STRINGS[0]);
        generator.array();
        generator.value(begin != null ? begin.getTime() : null);
        generator.value(end != null ? end.getTime() : null);
        generator.endArray();
    }
}
