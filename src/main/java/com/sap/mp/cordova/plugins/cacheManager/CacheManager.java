package com.sap.mp.cordova.plugins.cacheManager;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sap.kapsel.browser.cache.CacheListener;
import com.sap.kapsel.browser.cache.DynamicCacheManager;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CacheManager allows plug in customizing resource loading by reacting on URI remaps.
 * */
public class CacheManager extends SMPBasePlugin implements CacheListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * * Cordova hook - invoked when plugin is initialized.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        clientLogger = super.getLogger(LOGGER_TAG);

        _cacheManager = DynamicCacheManager.getInstance();
        _cacheManager.init(cordova.getActivity());
        _cacheManager.setCacheListener(this);

        // Listen for setting changes from the preferences.
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Initialize the application URL.
        String applicationUrl = _sharedPreferences.getString("fioriURL", "");
        // An empty saved URL is not passed to the cache manager.
        if (applicationUrl.length() > 0) {
            setApplicationUrl(applicationUrl);
        }

        // WebView methods must run on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    /**
     * * OnSharedPreferenceChange method overwrite.
     *
     * @param sharedPreferences
     *            sharedPreferences.
     * @param key
     *            key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If this is the application URL then update it.
        if (sharedPreferences == _sharedPreferences && "fioriURL".equals(key)) {
            // Preference listeners are called on the main thread, so the WebView calls that follow
            // need no runOnUiThread here.
            setApplicationUrl(sharedPreferences.getString(key, ""));
        } else if (sharedPreferences == _sharedPreferences && "ClearBrowserCache".equals(key)) {
            // Any non-blank value clears the cache, whatever its type, including a boolean false.
            // A removed setting has no value and clears nothing.
            Object value = sharedPreferences.getAll().get(key);
            if (value != null && !value.toString().trim().isEmpty()) {
                clientLogger.logDebug("clearCache called");
                clearCache();
            }
        }
    }

    /**
     * execute
     *
     * @param action
     *            The action to execute.
     * @param args
     *            The exec() arguments.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return Whether the action was valid
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
            final CallbackContext callbackContext) throws JSONException {
        // Store the current callback context.
        setCurrentCallbackContext(callbackContext);

        // Clear the cache.
        if ("clearCache".equals(action)) {
            clientLogger.logDebug("clearCache called");
            // clearCache touches the WebView, which must be used from the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCache();
                }
            });
            // The action returns at once and the callback gets no result. The stored callback is
            // kept for later events.
            return true;
        }

        if ("enableSAPUI5LifecycleManagement".equals(action)) {
            clientLogger.logDebug("enableSAPUI5LifecycleManagement called");
            _lifecycleManagementEnabled = true;
            return true;
        }
        // Set the URL.
        if ("setUrl".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setApplicationUrl(args.getString(0));
                    } catch (JSONException e) {
                        clientLogger.logDebug("Exception getting application URL from args.", e);
                        SMPBasePlugin.logStackTrace(clientLogger, e);
                    }
                }
            });
            return true;
        }

        if ("checkForUpdates".equals(action)) {
            clientLogger.logDebug("checkForUpdates called");

            // Invalidation is checked only when an application URL is set and lifecycle management
            // is on, which it is by default.
            if ((_applicationUrl != null) && (_applicationUrl.length() > 0) && _lifecycleManagementEnabled) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String loadedURL = webView.getUrl();
                        if (loadedURL != null) {
                            // Query and fragment are removed so that URLs that differ only in them
                            // still match.
                            loadedURL = loadedURL.split("\\?")[0].split("#")[0];
                        }
                        if ((loadedURL != null) &&
                            (_applicationUrl.split(":")[1].indexOf(loadedURL.split(":")[1]) >= 0)) {
                            _cacheManager.checkCacheInvalidation();
                        }
                    }
                });
            }

            return true;
        }

        if ("enableCache".equals(action)) {
            clientLogger.logDebug("enableCache called");
            // A missing or non-boolean argument throws JSONException out of execute.
            _cacheEnabled = args.getBoolean(0);
            return true;
        }

        if ("reloadApplication".equals(action)) {
            clientLogger.logDebug("reloadApplication called");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadApplication(true);
                }
            });
            return true;
        }

        // False tells Cordova that the action is unknown.
        return false;
    }

    /**
     * Clear Browser Cache.
     */
    private void clearCache() {
        _cacheManager.clearCache();
        webView.clearCache(true);
        clientLogger.logDebug("Browser Cache cleared successfully");
    }

    /**
     * Every execute call replaces this, so cacheinvalidated events go to the callback of the most
     * recent action.
     */
    private void setCurrentCallbackContext(CallbackContext callbackContext) {
        _currentCallbackContext = callbackContext;
    }

    private CallbackContext getCurrentCallbackContext() {
        return _currentCallbackContext;
    }

    private String getApplicationUrl() {
        return _applicationUrl;
    }

    private void setApplicationUrl(String applicationUrl) {
        // Save the application URL.
        _applicationUrl = applicationUrl;

        // be careful of infinitve recursion
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Without the unregister above, this write would call onSharedPreferenceChanged, which
        // calls setApplicationUrl again. The listener is registered again once apply() has been
        // called.
        SharedPreferences.Editor spe = _sharedPreferences.edit();
        spe.putString("fioriURL", _applicationUrl);
        spe.apply();
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Send a message about it.
        clientLogger.logDebug("Setting the application URL to " + _applicationUrl);

        // Set the application URL on the cache manager.
        _cacheManager.setApplicationUrl(_applicationUrl);
    }

    /**
     * Capture the remapUri so we can check if the URI is in the cache store.
     * */
    @Override
    public Uri remapUri(Uri uri) {
        Uri remappedUri = super.remapUri(uri);
        boolean fromAuthProxy = false;
        String scheme = uri.getScheme();
        if (scheme.startsWith("authproxy")) {
            fromAuthProxy = true;
        }

        // The prefix is stripped only while a plugin named "AuthProxy" is loaded. It is looked up
        // only for AuthProxy's own URIs: looking it up creates it, which Cordova's loop over the
        // loaded plugins does not allow.
        if ((fromAuthProxy) && (this.authProxyExists())) {
            Uri uriToUpdate = (remappedUri == null) ? uri : remappedUri;
            // AuthProxy prepends "authproxy" to the scheme, so "authproxyhttps" becomes "https".
            // The superclass result is used as the base when there is one.
            scheme = uriToUpdate.getScheme().replaceFirst("authproxy", "").trim();
            uri = uriToUpdate.buildUpon().scheme(scheme).build();
        }

        // Given a request URI check the cache store.

        // Locate the request URI. The source of remapUri can be a URI from
        // AuthProxy.
        // AuthProxy remaps scheme by prepending "authproxy" e.g. authproxyhttp,
        // or authproxyhttps
        // Also the superclass performs some remapping, if required.
        if (_cacheEnabled && (uri != null) && (_cacheManager != null) &&
            (_cacheManager.getApplicationUrl() != null)) {
            // The lookup needs caching to be on and an application URL set on the cache manager.
            clientLogger.logDebug("Checking for cached file.");

            // Check whether the file exists in the cache store.
            Uri cachedUri = _cacheManager.getCachedFile(uri.toString());
            if (cachedUri != null) {
                // Exists in the cache, send a message about it.
                clientLogger.logDebug("Loading from cache: " + uri.toString());
                // Source is local cache.
                remappedUri = cachedUri;
            } else {
                // Does not exist in the cache, send a message about it.
                clientLogger.logDebug("Loading from server: " + uri.toString());
            }
        } else {
            clientLogger.logDebug("Bypassing cache manager because URI or application url was null.");

            if (remappedUri != null) {
                clientLogger.logDebug("Loading from server: " + remappedUri.toString());
            }
        }

        // On a cache miss this returns the superclass result, or null for no remap. The scheme
        // stripped of "authproxy" is used only for the cache lookup.
        return remappedUri;
    }

    private boolean authProxyExists() {
        CordovaPlugin authProxy = webView.getPluginManager().getPlugin("AuthProxy");
        if (authProxy != null) {
            return true;
        }

        return false;
    }

    /*
     * Cordova hooks overrides.
     */

    /**
     * On pause.
     *
     * @param multitasking
     *            multiTasking.
     */
    public void onPause(boolean multitasking) {

    }

    /**
     * On resume.
     *
     * @param multitasking
     *            multitasking.
     */
    public void onResume(boolean multitasking) {

    }

    /**
     * * Cordova hook - invoked when plugin is unloaded.
     */
    public void onDestroy() {

    }

    /**
     * On reset.
     */
    public void onReset() {

    }

    void sendJSEvent(CallbackContext callbackContext, String type) {
        sendJSEvent(callbackContext, type, new JSONObject());
    }

    void sendJSEvent(CallbackContext callbackContext, String type, JSONObject args) {
        try {
            args.put("type", type);
            PluginResult result = new PluginResult(PluginResult.Status.OK, args);
            // The callback is kept so that the same JavaScript callback can receive more than one
            // event. Nothing is sent while no execute call has stored a context.
            result.setKeepCallback(true);
            if (callbackContext != null) {
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException e) {
            clientLogger.logDebug("Unexpected JSON exception sending JS event.");
        }
    }

    /**
     * Reload Application.
     * @param clearCache Clear Cache
     */
    private void reloadApplication(boolean clearCache) {
        // Stop loading and reset cache, history and cookies before reloading.
        if (clearCache) {
            // All clearing is done before loadUrl, so the reload starts without cached files,
            // history or cookies.
            webView.stopLoading();
            clearCache();
            webView.clearHistory();
            webView.getCookieManager().clearCookies();
        }

        // Reload the application URL; nothing is loaded while no URL is set.
        if (getApplicationUrl() != null) {
            webView.loadUrl(getApplicationUrl());
        }
    }

    @Override
    public void evictAll() {
        // The event is sent from the thread pool and the clear runs on the UI thread, so their
        // order is not fixed.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                sendJSEvent(getCurrentCallbackContext(), "cacheinvalidated");
            }
        });

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearCache();
            }
        });
    }

    /*
     * Fields
     */
    private boolean _lifecycleManagementEnabled = true;
    /**
     * Cache lookups stay on until enableCache is called with false.
     */
    private boolean _cacheEnabled = true;
    private String _applicationUrl;
    private SharedPreferences _sharedPreferences;
    private CallbackContext _currentCallbackContext;
    /**
     * This is the library's cache manager type, not this plugin class of the same simple name.
     */
    private com.sap.kapsel.browser.cache.CacheManager _cacheManager;

    static String LOGGER_TAG = "SMP_CACHE_MANAGER";
    /**
     * The logger is static, so every initialize call replaces it for all instances.
     */
    static ClientLogger clientLogger = null;

}
