/*
 * Decodes the whole file as UTF-8 into one String, so callers can compare cache-buster text as a
 * plain value.
 */
package com.sap.kapsel.browser.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a manifest as its plain text, for the UI5 cache-buster file that is not JSON.
 */
public class TextManifestParser implements ManifestParser<String> {

    @Override
    public String parseFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = fileReader.read(buffer)) != -1) {
                // Only count characters are appended, since the last block is usually partly
                // filled.
                text.append(buffer, 0, count);
            }
        } finally {
            // Closing in finally releases the file even when a read throws; the IOException still
            // reaches the caller.
            fileReader.close();
        }
        return text.toString();
    }
}
