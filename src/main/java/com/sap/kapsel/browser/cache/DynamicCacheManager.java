package com.sap.kapsel.browser.cache;

import android.content.Context;
import android.net.Uri;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class invalidates the local cache. It detects changes in the sap-ui-cachebuster-info.json manifest files
 * and evicts the affected cached files and the webview cache.
 */
@SuppressWarnings("SameParameterValue")
public class DynamicCacheManager implements CacheManager {
    /**
     * Kept for serialization compatibility; the Context and listener fields are transient and so
     * never serialized.
     */
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -3047515229203162213L;

    /**
     * Appended to the app's data directory, so every cached path lives under dataDir +
     * "/www/cache/fiori".
     */
    public static final String CACHE_ROOT = "/www/cache/fiori";
    private static final String FILE_MIME_LIST = "keb_mime.txt";
    private static final String FILE_CACHEBUSTER_LIST = "keb_cachebusterlist.txt";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DynamicCacheManager _manager;
    /**
     * Static and shared with JsonManifestParser; it stays null until init runs, so init must come
     * before any other call that logs.
     */
    static ClientLogger clientLogger = null;
    private transient Context _context;
    private transient CacheListener _cacheListener;
    private boolean _initComplete = false;
    private String _applicationUrl;
    
    /**
     * Read/write lock for the entire cache directory; evicting cached files takes the write lock.
     */
    private ReadWriteLock _rwLock = new ReentrantReadWriteLock(true);

    /**
     * Creates and returns a single instance of this class.
     *
     * @return DynamicCacheManager
     */
    public synchronized static DynamicCacheManager getInstance() {
        if (_manager == null) {
            _manager = new DynamicCacheManager();
        }
        return _manager;
    }

    @Override
    public boolean isCacheAvailable() {
        return true; // Always available and always ready!
    }

    @Override
    public void init(Context context) {
        if (!_initComplete) {
            Supportability supportability = Supportability.getInstance();
            clientLogger = supportability.getClientLogManager(context).getLogger(LOGGER_TAG);
            this._context = context;
            initializeCache();
            _initComplete = true;
        }
    }   

    /**
     * Also called after a full eviction, to recreate the root directory that was just deleted.
     */
    private void initializeCache() {
        createCacheDirectory();
    }

    private void createCacheDirectory() {
        File root = getCacheRootDir(null);
        if (!root.exists()) {
            boolean created = root.mkdirs();
            if (!created) {
                clientLogger.logError("Could not create cache root directory!");
            }
        }
    }

    private void evictCache(String url) {
        Lock lock = _rwLock.writeLock();
        try {
            lock.lock();
            // invalidate the directory of the url
            if (url != null) {
                String dirPath = getDirPath(url);
                File file = getCacheRootDir(encode(dirPath));
                // Refuses to delete anything that resolves outside the cache root, such as a path
                // containing "..".
                if (!isInCacheRoot(file)) {
                    clientLogger.logError("Cache path is outside the cache root directory: " + url);
                    return;
                }
                // If the path names a file, its containing directory is purged instead.
                if (file.isFile()) {
                    purgeDirectory(file.getParentFile());
                } else {
                    purgeDirectory(file);
                }
            } else {
                purgeDirectory(getCacheRootDir(null));
                initializeCache();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * keeps a sibling such as ".../fiori2" from matching the root ".../fiori". An I/O failure
     * counts as outside the root.
     */
    private boolean isInCacheRoot(File file) {
        try {
            String root = getCacheRootDir(null).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(root) || path.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs. A failed
     * delete is logged and the walk continues.
     */
    void purgeDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                purgeDirectory(child);
            }
        }
        boolean result = fileOrDirectory.delete();
        if (!result) {
            clientLogger.logError("could not delete cached file: " + fileOrDirectory);
        }
    }

    /**
     * Asks the listener to drop the whole browser cache; does nothing if no listener is set.
     */
    private void fireEvictAll() {
        if (_cacheListener != null) {
            _cacheListener.evictAll();
        }
    }

    /**
     * Download the cachebuster files and determine whether the files have changed so that we need to
     * trigger an invalidation of the local webview cache
     */
    @Override
    public void checkCacheInvalidation() {
        // Runs on a new thread on every call, so the caller returns before any network or disk
        // work is done.
        new Thread(new Runnable() {
            public void run() {
                clientLogger.logDebug("Cache Invalidation started");
                invalidateCache();
                clientLogger.logDebug("Cache Invalidation complete");
            }
        }).start();
    }

    /**
     * Make a batch request to get the contents of all the cachebuster manifest files whose app names are in
     * <code>appNames</code> from <code>url</code>.
     * @param url The URL for the POST request.
     * @param appNames The list of app names.
     * @return A map of <application name, cachebuster manifest JSONObject> entries.
     */
    private Map<String, JSONObject> getManifestFiles(String url, List<String> appNames) throws MalformedURLException, IOException, JSONException {
        try {
            String postBody = getBatchRequestPostData(appNames);
            String content = DownloadHelper.getInstance().postData(url, postBody, getApplicationUrl());
            // A body that is not JSON throws here; the exception is logged and rethrown below.
            JSONObject obj = new JSONObject(content);

            // this will be true if we had a successful batch request
            boolean isBatchResponse = true;
            // A batch response is recognised only by a string "batch" member; any other reply is
            // treated as a single manifest.
            try {
                obj.getString("batch");
            } catch (JSONException e) {
                isBatchResponse = false;
            }
            // LinkedHashMap keeps the apps in the order the response listed them.
            Map<String, JSONObject> result = new LinkedHashMap<String, JSONObject>();
            if (isBatchResponse) {

                // iterate over the object map
                JSONArray names = obj.names();
                if (names != null) {

                    // iterate over the field names
                    // each field represents the contents of a cachebuster manifest file
                    int i = 0;
                    while (i < names.length()) {
                        String appName = names.getString(i);
                        if (appName.equalsIgnoreCase("batch")) {
                            // this is an unrelated key-value pair for batch responses, skip it
                            i++;
                            continue;
                        }
                        try {
                            // A member whose value is not an object is logged and left out, and
                            // the remaining apps are still processed.
                            JSONObject manifest = obj.getJSONObject(appName);
                            result.put(appName, manifest);
                        } catch (JSONException e) {
                            // log content if invalid response
                            clientLogger.logDebug("Invalid response from batch request. Details: " + e.toString());
                            clientLogger.logDebug("PostBody = " + postBody);
                            clientLogger.logDebug(content);
                        }
                        i++;
                    }
                }
            } else if (appNames != null) {
                // we had a request for a single cachebuster manifest file
                if (appNames.size() == 1) {
                    String appName = appNames.get(0);
                    result.put(appName, obj);
                } else {
                    // we made a batch request, should have got a batch response
                    // log content
                    clientLogger.logDebug("Invalid server response for batch request. Enable debug logging for details.");
                    clientLogger.logDebug("PostBody = " + postBody);
                    clientLogger.logDebug(content);
                }
            }
            clientLogger.logDebug("(Batch) found " + result.size() + "app manifests");
            return result;
        } catch (JSONException e) {
            clientLogger.logError("Batch request to get manifest files failed. Details: " + e.toString());
            throw e;
        }
    }

    /**
     * Use the first cachebuster manifest file URL found in <code>cacheBusterProperties</code> as the batch
     * request target URL.
     * @param cacheBusterProperties Properties object with the list of cachebuster files.
     * @return The URL for the batch request to get the list of cachebuster files.
     */
    private String getBatchRequestUrl(Properties cacheBusterProperties) {
        // Properties defines no order, so the target is whichever name the set happens to yield
        // first.
        if (cacheBusterProperties != null && cacheBusterProperties.size() > 0) {
            Iterator<String> iterator = cacheBusterProperties.stringPropertyNames().iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    /**
     * Take each URL of the cachebuster manifest files and create corresponding application names
     * from them, and return the list.
     * This list serves two purposes:
     * <ul>
     * <li> The list of app names is used as the post data to make a batch request.
     * <li> The response contents will be a JSON object, where the member fields are app names
     * and the values are the corresponding app cachebuster manifests.
     * </ul>
     * @param cacheBusterProperties Properties object with the list of cachebuster files.
     * @return The list of application names from the cachebuster files.
     */
    private List<String> getAppNames(Properties cacheBusterProperties) {
        List<String> result = new ArrayList<String>();
        if (cacheBusterProperties != null && cacheBusterProperties.size() > 0) {
            for (String appUrl : cacheBusterProperties.stringPropertyNames()) {
                int index = appUrl.lastIndexOf("/");
                StringBuilder sb = new StringBuilder();
                if (index != -1) {
                    sb.append(appUrl.substring(0, index));
                    sb.append("/");
                } else {
                    sb.append(appUrl);
                }
                result.add(sb.toString());
            }
        }
        return result;
    }

    /**
     * Appends all the elements of <code>appNames</code> one per line and returns
     * the resulting string. If <code>appNames</code> is null, or contains no elements,
     * returns an empty string.
     * @param appNames List of app names, need not end in '/'
     * @return The post data for the batch request, a string with one app name per line.
     */
    private String getBatchRequestPostData(List<String> appNames) {
        if (appNames != null) {
            StringBuilder sb = new StringBuilder();
            for (String appUrl : appNames) {
                sb.append(appUrl);
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    private String getQueryString(String url) {
        return getQuery(url);
    }
    
    /**
     * UI5 is checked first: if it changed, everything is already wiped, so the per-app checks are
     * skipped. The browser cache is purged once, at the end, if anything was evicted. Each early
     * return happens while purge is still false, so none of them skips an eviction.
     */
    private void invalidateCache() {
        String dataDir = _context.getApplicationInfo().dataDir;
        File downloadDir = new File(dataDir);
        CacheEvictor evictor = new CacheEvictor(getApplicationUrl(), downloadDir);

        Properties cacheBusterProps = readCacheBusterList();
        boolean purge = false;

        // Check the UI5 manifest file
        String ui5ManifestUrl = FioriUrlHelper.getCacheBusterUrlForUI5(getApplicationUrl());
        if (ui5ManifestUrl != null) {
            try {
                clientLogger.logDebug("UI5 Processing " + ui5ManifestUrl);
                long ui5start = System.currentTimeMillis();

                // The UI5 manifest may not have been downloaded yet on this install, so it is
                // fetched before the comparison.
                downloadUI5ManifestIfNotExists();
                File ui5ManifestFile = getLocalFile(ui5ManifestUrl);
                if (ui5ManifestFile != null) {
                    CacheEvictor.EvictorResult result = evictor.ui5Changed(ui5ManifestFile, ui5ManifestUrl, getApplicationUrl());
                    long ui5stop = System.currentTimeMillis();
                    clientLogger.logDebug("UI5 Time (ms): " + (ui5stop - ui5start));

                    if (result.ui5changed) {
                        // this will blow away the kapsel cache and blow away the entire browser cache
                        evictCache(null);
                        purge = true;
                        clientLogger.logDebug("UI5 changed ... blowing away the kapsel and browser cache");
                    }
                }
            } catch (MalformedURLException e) {
                clientLogger.logDebug("Could not check invalidation for UI5 url path: " + ui5ManifestUrl
                        + " due to " + e.toString());
            } catch (IOException e) {
                clientLogger.logDebug("Could not check invalidation for UI5 url path: " + ui5ManifestUrl
                        + " due to " + e.toString());
            }
        }

        // check all the other apps
        if (!purge) {
            String url = getBatchRequestUrl(cacheBusterProps);
            if (url == null) {
                // no cache manifest file urls to process, we can skip evicting files from the browser cache
                return;
            }
            // parse the app names from cache manifest file list and the query string from the POST url
            List<String> appNames = getAppNames(cacheBusterProps);
            String queryString = getQueryString(url);

            Map<String, JSONObject> manifestFiles = null;
            try {
                manifestFiles = getManifestFiles(url, appNames);
            } catch (MalformedURLException e) {
                clientLogger.logError("Cache Invalidation FAILURE. Details: " + e.toString());
                return;
            } catch (IOException e) {
                clientLogger.logError("Cache Invalidation FAILURE. Details: " + e.toString());
                return;
            } catch (JSONException e) {
                clientLogger.logError("Cache Invalidation FAILURE. Details: " + e.toString());
                return;
            }

            if (manifestFiles == null) {
                return;
            }

            // Iterate over list of apps, process each one
            for (String appName : manifestFiles.keySet()) {
                // Get the local path to cached manifest file
                String key = appName + "sap-ui-cachebuster-info.json";

                // add query string if not null (cache buster url's usually don't have a query string, but should handle it
                // if they do)
                if (queryString != null) {
                    key += "?" + queryString;
                }
                // Only apps whose manifest was recorded by logCacheBuster and is still on disk can
                // be compared; any others are skipped.
                String cachedManifestFileName = cacheBusterProps.getProperty(key);
                if (cachedManifestFileName == null) {
                    continue;
                }
                File cachedManifestFile = new File(cachedManifestFileName);
                if (!cachedManifestFile.exists()) {
                    continue;
                }

                JSONObject manifest = manifestFiles.get(appName);

                // Now parse the old and new manifest files
                try {
                    clientLogger.logDebug("Processing ... " + appName);
                    long start = System.currentTimeMillis();

                    CacheEvictor.EvictorResult evictResult = evictor.appChanged(cachedManifestFile, manifest);
                    long stop = System.currentTimeMillis();
                    clientLogger.logDebug("Time (ms): " + (stop - start));

                    if (evictResult.ui5changed) {
                        // this will blow away the kapsel cache and blow away the entire browser cache
                        evictCache(null);
                        purge = true;
                        clientLogger.logDebug("UI5 changed ... deleting browser cache");
                        // The whole cache is already gone, so the remaining apps need no check.
                        break;
                    }
                    if (evictResult.appchanged) {
                        purge = true;
                        // remove this app from the cache
                        evictCache(appName);
                        clientLogger.logDebug("app changed ... deleting browser cache");
                    }
                } catch (JSONException e) {
                    clientLogger.logError("Could not check invalidation for url path: " + appName + " due to: "
                        + e.toString());
                } catch (IOException e) {
                    clientLogger.logError("Could not check invalidation for url path: " + appName + " due to: "
                        + e.toString());
                }
            }
        }

        // send a command to delete the app's entire browser cache
        if (purge) {
            fireEvictAll();
        }
    }

    /**
     * Null or empty gives the root itself. "a" and "/a" both give dataDir + "/www/cache/fiori/a".
     */
    private File getCacheRootDir(String dirPath) {
        if (dirPath == null || dirPath.isEmpty()) {
            return new File(_context.getApplicationInfo().dataDir + CACHE_ROOT + "/");
        } else {
            return new File(_context.getApplicationInfo().dataDir + CACHE_ROOT
                + (dirPath.startsWith("/") ? dirPath : "/" + dirPath));
        }
    }

    /**
     * The match is case-insensitive and on the name's ending, so "MyComponent.js" also counts.
     */
    private boolean isNewResource(String url) {
        String filename = getFileName(url);
        if (filename != null && (filename.toLowerCase(Locale.getDefault()).endsWith("component.js")
                || filename.toLowerCase(Locale.getDefault()).endsWith("component-preload.js"))) {
            return true;
        }
        return false;
    }

    /**
     * The URL is recorded in the cachebuster list only when a local file is available.
     */
    private void downloadCacheBusterFile(String downloadUrl) {
        if (downloadUrl != null) {
            File result = writeToFile(downloadUrl);
            if (result != null) {
                logCacheBuster(downloadUrl);
            }
        } else {
            clientLogger.logError("Invalid url for cachebuster file " + downloadUrl);
        }
    }

    /**
     * Runs on a new thread; it fetches the app's manifest next to the requested URL, then the UI5
     * manifest if it is absent.
     */
    private void downloadCacheBusterFiles(final String url) {
        new Thread(new Runnable() {
            public void run() {
                String cacheBusterUrl = FioriUrlHelper.getCacheBusterUrl(url);
                downloadCacheBusterFile(cacheBusterUrl);

                downloadUI5ManifestIfNotExists();
            }
        }).start();
    }

    @Override
    public Uri getCachedFile(String url) {
        if (isNewResource(url)) {
            downloadCacheBusterFiles(url);
        }

        // Files are not served from this cache; always returns null.
        return null;
    }

    /**
     * Both the directory and the file name are checked against the root, because the file name can
     * also escape it. The directory is created as a side effect. The mkdirs failure is ignored if
     * the directory exists anyway, for example when another thread created it first.
     */
    private File getLocalFile(String url) {
        String fileName = getFileName(url);
        String dirPath = getDirPath(url);
        File destDir = getCacheRootDir(encode(dirPath));
        if (!isInCacheRoot(destDir)) {
            clientLogger.logError("Cache path is outside the cache root directory: " + url);
            return null;
        }
        if (!destDir.exists()) {
            boolean result = destDir.mkdirs();
            if (!result && !destDir.exists()) {
                clientLogger.logError(
                    "Couldn't create the destination directory!  Url: " + url + " destDir: " + destDir.getAbsolutePath());
                return null;
            }
        }
        File destFile = new File(destDir, encode(fileName));
        if (!isInCacheRoot(destFile)) {
            clientLogger.logError("Cache path is outside the cache root directory: " + url);
            return null;
        }
        return destFile;
    }

    /**
     * Downloads only when the file is absent; an existing file is returned as is, without being
     * refreshed. Returns null on any failure.
     */
    private File writeToFile(String url) {
        File destFile = null;
        try {
            destFile = getLocalFile(url);
            if (destFile != null) {
                if (!destFile.exists()) {
                    DownloadHelper.DownloadResult result = DownloadHelper.getInstance().downloadFile(url, destFile,
                        getApplicationUrl());
                    writeToMimeFile(result.getContentType(), destFile);
                } else {
                    clientLogger.logDebug("Exists: " + destFile.toString());
                }
            }
        } catch (MalformedURLException e) {
            clientLogger
                .logError("Cannot create file :(" + ((destFile != null) ? destFile.toString() : "null") + ") due to : "
                    + e.toString());
            destFile = null;
        } catch (IOException e) {
            clientLogger
                .logError("Cannot create file :(" + ((destFile != null) ? destFile.toString() : "null") + ") due to : "
                    + e.toString());
            destFile = null;
        }
        return destFile;
    }

    private void downloadUI5ManifestIfNotExists() {
        String ui5ManifestUrl = FioriUrlHelper.getCacheBusterUrlForUI5(getApplicationUrl());
        if (ui5ManifestUrl != null) {
            File file = getLocalFile(ui5ManifestUrl);
            if (file == null || !file.exists()) {
                file = writeToFile(ui5ManifestUrl);
                if (file == null) {
                    clientLogger.logError("Could not download the UI5 manifest file at : " + ui5ManifestUrl);
                }
            }
        }
    }

    /**
     * Appends one "path=contentType" line per download; entries for the same path pile up rather
     * than being replaced.
     */
    private void writeToMimeFile(String contentType, File destFile) {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(
                new FileWriter(new File(getCacheRootDir(null), FILE_MIME_LIST), true)));
            out.println(destFile.toString() + "=" + contentType);
            out.flush();
            out.close();
        } catch (IOException e) {
            clientLogger.logError("Error writing to the mime list file");
        }
    }

    /**
     * Appends a full Properties block, with its date comment, for each URL. When the file is
     * loaded later, a key that appears more than once takes the last value. store escapes ':' and
     * '=' in the URL, and load undoes the escaping.
     */
    private void logCacheBuster(String url) {
        PrintWriter out = null;
        Properties props = new Properties();
        File localFile = getLocalFile(url);
        if (localFile != null) {
            props.put(url, localFile.toString());
            try {
                out = new PrintWriter(new FileWriter(new File(getCacheRootDir(null), FILE_CACHEBUSTER_LIST), true));
                props.store(out, null);
            } catch (IOException e) {
                clientLogger.logError(
                    "Cannot add cachebuster entry to list. Application invalidation may be affected.");
            } finally {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        }
    }

    /**
     * A missing or unreadable list is logged and yields empty properties, which makes
     * invalidateCache stop before any batch request.
     */
    private Properties readCacheBusterList() {
        Properties props = new Properties();
        FileReader inStr = null;

        try {
            inStr = new FileReader(new File(getCacheRootDir(null), FILE_CACHEBUSTER_LIST));
            props.load(inStr);
        } catch (FileNotFoundException e) {
            clientLogger.logError("cannot read from cachebuster list  due to: " + e.toString());
        } catch (IOException e) {
            clientLogger.logError("cannot read from cachebuster list  due to: " + e.toString());
        } finally {
            if (inStr != null) {
                try {
                    inStr.close();
                } catch (IOException e) {
                    clientLogger.logDebug("Cannot close cachebuster file due to : " + e.toString());
                }
            }
        }

        return props;
    }


    @Override
    public void setCacheListener(CacheListener listener) {
        _cacheListener = listener;
    }

    @Override
    public void clearCache() {
        // Holding the write lock here also blocks other evictions until the log line is written.
        Lock lock = _rwLock.writeLock();
        try {
            lock.lock();
            evictCache(null);
            clientLogger.logDebug("Cache cleared successfully");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setApplicationUrl(String url) {
        // The URL is stored trimmed; null is rejected.
        if (url != null) {
            _applicationUrl = url.trim();
        } else {
            throw new IllegalArgumentException("setApplicationUrl(); URL cannot be null");
        }
    }

    @Override
    public String getApplicationUrl() {
        return _applicationUrl;
    }
    
    public static String encode(String value) {
        // Every "~" becomes "tt", for example "a~b" gives "attb".
        return value.replace("~", "tt");
    }
    
    public static String decode(String value) {
        // This reverses encode only for values that had no "tt" before encoding: "button" decodes
        // to "bu~on".
        return value.replace("tt", "~");
    }

    public static String getFileName(String url) {
        Uri uri = Uri.parse(url);
        return uri.getLastPathSegment();
    }

    public static String getDirPath(String url) {
        Uri uri = Uri.parse(url);
        // Keeps the path before the last "/": "/app/view/Main.js" gives "/app/view", and
        // "/Main.js" gives "".
        String path = uri.getPath();
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static String getQuery(String url) {
        Uri uri = Uri.parse(url);
        return uri.getQuery();
    }

    /**
     * "text/html; charset=utf-8" gives "text/html". Only the last ";" counts, and a ";" at index 0
     * is left in place.
     */
    public static String fixMimeType(String mimeType) {
        int idx = mimeType.lastIndexOf(";");
        if (idx > 0) {
            mimeType = mimeType.substring(0, idx);
        }
        return mimeType;
    }
}
