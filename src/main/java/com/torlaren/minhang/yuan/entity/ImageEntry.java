/*
 * Records one image's edit state (id, source and result paths, rotation, filter index, timestamp)
 * and converts it to and from a JSON string. fromJson and toJson read and write the same five
 * keys, leaving timeStamp out of the JSON, and parseFilterStringList applies fromJson to each
 * string of a list. Failures are logged through LogUtils and turn into null results.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * An entity object that contains all information of applied filters <br/>
 *
 */
public class ImageEntry extends AbstractEntity {
    public static final int ID_INVALID = -1;
    public static final int ID_ADD = -2;
    public long id;
    public String originalPath;
    public String actualPath;
    public int rotation;
    public int filterIndex;
    public long timeStamp;

    /**
     * Keys absent from valid JSON fall back to 0 or an empty string; malformed input returns null.
     */
    public static ImageEntry fromJson(String ieJson) {
        ImageEntry entry = null;

        try {
            JSONObject jo = new JSONObject(ieJson);
            entry = new ImageEntry();
            entry.id = jo.optLong("id");
            entry.originalPath = jo.optString("originalPath");
            entry.actualPath = jo.optString("actualPath");
            entry.rotation = jo.optInt("rotation");
            entry.filterIndex = jo.optInt("filterIndex");
        } catch (JSONException e) {
            LogUtils.d("Failed to parse string to Json: " + ieJson);
            e.printStackTrace();
            entry = null;
        }

        return entry;
    }

    /**
     * Returns null if building the string throws.
     */
    public String toJson() {
        String jsonStr = null;

        try {
            jsonStr = new JSONStringer().object().key("id").value(id)
                    .key("originalPath").value(originalPath).key("actualPath")
                    .value(actualPath).key("rotation").value(rotation)
                    .key("filterIndex").value(filterIndex).endObject().toString();
        } catch (JSONException e) {
            LogUtils.d("Failed to convert an ImageEntry to json: " + toString());
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * One output slot per input string, in order; strings that fail to parse appear as null
     * entries, so both lists have the same size. filterStrings must be non-null.
     */
    public static List<ImageEntry> parseFilterStringList(List<String> filterStrings) {
        List<ImageEntry> result = new ArrayList<ImageEntry>();
        ImageEntry ie;

        for (String filterString : filterStrings) {
            ie = ImageEntry.fromJson(filterString);
            result.add(ie);
        }

        return result;
    }

    /**
     * Includes timeStamp, which the JSON form omits; toJson prints this text in its failure log.
     */
    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getName()).append("\r\n").append("{\r\n")
                .append("id: ").append(id).append(", \r\n").append("originalPath: ")
                .append(originalPath).append(", \r\n").append("actualPath: ").append(actualPath)
                .append(", \r\n").append("rotation: ").append(rotation).append(", \r\n")
                .append("filterIndex: ").append(filterIndex).append(", \r\n").append("timeStamp:")
                .append(timeStamp).append("\r\n}").toString();
    }
}
