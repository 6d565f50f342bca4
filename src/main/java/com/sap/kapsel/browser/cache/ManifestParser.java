/*
 * Contract for reading a manifest file into a parsed result of type T.
 */
package com.sap.kapsel.browser.cache;

import java.io.File;
import java.io.IOException;

public interface ManifestParser<T> {
    public T parseFile(File file) throws IOException;
}
