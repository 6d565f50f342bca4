/*
 * Turns a cachebuster manifest into a map from entry name to string value, taking it either from a
 * file on disk or from an already parsed JSONObject. Both paths fill a TreeMap, so entries come
 * back sorted by name whatever their order in the JSON. The file path reads UTF-8 through a
 * streaming JsonReader and expects one flat object. The close helpers log through
 * DynamicCacheManager's static logger, which its init sets, so that must run before a close can
 * fail.
 */
package com.sap.kapsel.browser.cache;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManifestParser implements ManifestParser<Map<String, String>> {

    @Override
    public Map<String, String> parseFile(File file) throws FileNotFoundException, IOException {
        return parseJson(file);
    }

    private Map<String, String> parseJson(File file) throws FileNotFoundException, IOException {
        Map<String, String> result = new TreeMap<String, String>();
        JsonReader reader = null;
        BufferedReader fileReader = null;
        FileInputStream inStr = null;
        InputStreamReader inReader = null;

        try {
            inStr = new FileInputStream(file);
            inReader = new InputStreamReader(inStr, "UTF-8");
            fileReader = new BufferedReader(inReader);
            reader = new JsonReader(fileReader);

            // The top level must be an object of name/value pairs; a nested object or array as a
            // value makes nextString fail.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                String value = reader.nextString();
                // A repeated name keeps only its last value.
                result.put(name, value);
            }
            reader.endObject();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Each layer is null-checked, so if opening fails partway, the layers already created
            // are still closed.
            closeReader(reader);
            closeReader(fileReader);
            closeReader(inReader);
            closeStream(inStr);
        }

        return result;
    }

    private void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                DynamicCacheManager.clientLogger.logDebug("Error closing streams : " + e.toString());
            }
        }
    }

    private void closeReader(Reader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                DynamicCacheManager.clientLogger.logDebug("Error closing file streams : " + e.toString());
            }
        }
    }

    private void closeReader(JsonReader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                DynamicCacheManager.clientLogger.logDebug("Error closing json streams : " + e.toString());
            }
        }
    }

    /**
     * An empty object has no names, so the result is an empty map.
     */
    public Map<String, String> parseJson(JSONObject object) throws JSONException {
        Map<String, String> result = new TreeMap<String, String>();

        JSONArray keys = object.names();
        if (keys != null) {
            int i = 0;
            while (i < keys.length()) {
                try {
                    String key = keys.getString(i);
                    String value = object.getString(key);
                    result.put(key, value);
                } catch (JSONException e) {
                    // Rethrown unchanged, so a single bad entry discards the whole partial map.
                    throw e;
                }
                i++;
            }
        }

        return result;
    }
}
