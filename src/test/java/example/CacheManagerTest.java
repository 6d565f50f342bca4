/*
 * Drives the CacheManager plug-in through ExampleHost steps in a live MainActivity, with a
 * loopback server answering from a temporary folder that holds app1's and app2's manifests and the
 * UI5 cache-buster text. Effects are read back from the cache root under the app's data folder:
 * keb_cachebusterlist.txt, which is loaded as Properties mapping manifest URL to local path, and
 * keb_mime.txt. The tests also read SMP_CACHE_MANAGER log lines, the result lines the activity
 * records and the WebView's shadow. Downloads finish on other threads, so waitFor polls a
 * condition while idling the main looper; openApp brings the page to the app URL and records one
 * or both apps first.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sap.kapsel.browser.cache.DynamicCacheManager;
import com.sun.net.httpserver.HttpServer;

import appserver.AppServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The plug-in's jobs, run in the example host and reached as the page reaches them, against the
 * app-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private String appUrl;
    private File dataDir;
    private File cacheRoot;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The cache manager is a process-wide singleton that keeps its first Context; each test
        // has a new application.
        Field manager = DynamicCacheManager.class.getDeclaredField("_manager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Each app's manifest has different content, so a copied manifest shows which app it came
        // from.
        write("app1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"1\"}");
        write("app2/sap-ui-cachebuster-info.json", "{\"Component-preload.js\":\"1\"}");
        write("sap/public/bc/ui5_ui5/sap-ui-cachebuster", "ui5-1");
        // The temporary folder itself is the document root, so app1's files are served at base
        // plus "app1/".
        server = AppServer.start(0, folder.getRoot());
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        appUrl = base + "index.html";
        dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        cacheRoot = new File(dataDir, DynamicCacheManager.CACHE_ROOT);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startRestoresTheSavedApplicationUrl() {
        // A URL saved under fioriURL before start reaches the cache manager as the activity comes
        // up.
        preferences().edit().putString("fioriURL", appUrl).commit();
        activity = ExampleHost.start();
        assertEquals(appUrl, DynamicCacheManager.getInstance().getApplicationUrl());
    }

    @Test
    public void setUrlSavesTheUrlAndHandsItToTheCacheManager() throws Exception {
        activity = ExampleHost.start();
        // The argument carries a trailing space: the preference keeps it as given, but the cache
        // manager gets the trimmed URL.
        step("exec setUrl [\"" + appUrl + " \"]");
        assertEquals(appUrl + " ", preferences().getString("fioriURL", null));
        assertEquals(appUrl, DynamicCacheManager.getInstance().getApplicationUrl());
    }

    @Test
    public void componentRequestRecordsTheAppAndUi5Manifests() throws Exception {
        activity = ExampleHost.start();
        step("exec setUrl [\"" + appUrl + "\"]");
        // A view file is not a component request, so app1 stays unrecorded, as the last assertion
        // checks.
        step("load " + base + "app1/view/Main.view.xml");
        // The upper-case name still counts as app2's component preload, so the name match ignores
        // case.
        step("load " + base + "app2/COMPONENT-PRELOAD.JS");
        // The UI5 cache-buster entry in keb_mime.txt and exactly one recorded app mark the end of
        // the background work.
        waitFor(() -> mimeList().contains("sap-ui-cachebuster=") && recorded().size() == 1);
        File manifest = new File(cacheRoot, "app2/sap-ui-cachebuster-info.json");
        // The list maps the manifest's server URL to the path of its copy under the cache root.
        assertEquals(manifest.getPath(), recorded().getProperty(base + "app2/sap-ui-cachebuster-info.json"));
        assertEquals("{\"Component-preload.js\":\"1\"}", read(manifest));
        assertEquals("ui5-1", read(new File(cacheRoot, "sap/public/bc/ui5_ui5/sap-ui-cachebuster")));
        // The copied manifest is registered with a JSON MIME type.
        assertTrue(mimeList().contains(manifest.getPath() + "=application/json"));
        assertFalse(new File(cacheRoot, "app1").exists());
    }

    @Test
    public void authProxyRequestIsLookedUpWithoutThePrefixWhileAuthProxyIsLoaded() throws Exception {
        activity = ExampleHost.start();
        step("exec setUrl [\"" + appUrl + "\"]");
        step("load authproxyhttp" + base.substring(4) + "app1/Component.js");
        // With no AuthProxy plug-in loaded, the prefixed request still fetches the UI5 text but
        // records no app manifest.
        waitFor(() -> mimeList().contains("sap-ui-cachebuster="));
        assertFalse(new File(cacheRoot, "app1/sap-ui-cachebuster-info.json").exists());

        // An AuthProxy that is registered but not yet created stays so for plain requests.
        activity.webView().getPluginManager().addService(new PluginEntry("AuthProxy", CordovaPlugin.class.getName(), false));
        step("load " + base + "app2/view/Main.view.xml");

        // Once a created instance is registered, the same prefixed request is looked up as its
        // plain http URL, and app1 is recorded.
        activity.webView().getPluginManager().addService(new PluginEntry("AuthProxy", new CordovaPlugin()));
        step("load authproxyhttp" + base.substring(4) + "app1/Component.js");
        waitFor(() -> recorded().containsKey(base + "app1/sap-ui-cachebuster-info.json"));
        assertTrue(new File(cacheRoot, "app1/sap-ui-cachebuster-info.json").exists());
    }

    @Test
    public void requestOutsideTheCacheRootWritesNothing() throws Exception {
        openApp(false);
        // The dot segments climb four levels up from app1, above the cache root, so the request is
        // refused with a log line.
        step("load " + base + "app1/../../../../x/Component.js");
        waitForLog("Cache path is outside the cache root directory");
        assertFalse(new File(dataDir, "x").exists());
        // Only app1 from openApp stays in the list; the refused path added nothing.
        assertEquals(1, recorded().size());
    }

    @Test
    public void checkForUpdatesWithNothingChangedSendsNoEvent() throws Exception {
        openApp(true);
        // The log line marks the end of the check; the extra 100 ms gives any late event time to
        // arrive before results is checked empty.
        step("exec checkForUpdates");
        waitForLog("Cache Invalidation complete");
        step("wait 100");
        assertTrue(activity.results.isEmpty());
        assertTrue(new File(cacheRoot, "app1/sap-ui-cachebuster-info.json").exists());
    }

    @Test
    public void checkForUpdatesEvictsAllWhenAnAppChanged() throws Exception {
        openApp(true);
        // Changing the served manifest after recording makes the next check see a new Component.js
        // value.
        write("app1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"2\"}");
        checkForUpdatesEvictsAll("app changed");
    }

    @Test
    public void checkForUpdatesEvictsAllWhenUi5Changed() throws Exception {
        openApp(true);
        // The UI5 text changes instead, and the check compares it as plain text.
        write("sap/public/bc/ui5_ui5/sap-ui-cachebuster", "ui5-2");
        checkForUpdatesEvictsAll("UI5 changed");
    }

    @Test
    public void batchMemberThatIsNotAnObjectIsSkippedAndTheRestProcessed() throws Exception {
        openApp(true);
        // A JSON array in place of app2's manifest makes that batch member not an object; it is
        // logged and skipped, and app1's change still evicts.
        write("app2/sap-ui-cachebuster-info.json", "[]");
        write("app1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"2\"}");
        checkForUpdatesEvictsAll("app changed");
        assertNotNull(findLog("Invalid response from batch request"));
    }

    @Test
    public void singleManifestAnswerForOneApp() throws Exception {
        // A server that answers the POST with the one app's manifest instead of a batch.
        final AppServer files = new AppServer(folder.getRoot());
        // The server from setUp is replaced, so base and appUrl are rebuilt for the new port
        // before openApp uses them.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                // The body is app1's manifest read at request time, so the edit made after openApp
                // is what the check receives.
                byte[] body = Files.readAllBytes(new File(folder.getRoot(), "app1/sap-ui-cachebuster-info.json").toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            } else {
                files.handle(exchange);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        appUrl = base + "index.html";
        // Only one app is recorded, since this answer can describe just app1.
        openApp(false);
        write("app1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"2\"}");
        checkForUpdatesEvictsAll("app changed");
    }

    @Test
    public void checkForUpdatesChecksNothingWithThePageElsewhereOrNoUrl() throws Exception {
        activity = ExampleHost.start();
        // The first check runs with no URL set; the second has a URL, but the page is still on the
        // launch page, since only openApp loads the app URL.
        step("exec checkForUpdates");
        step("exec setUrl [\"" + appUrl + "\"]");
        step("exec checkForUpdates");
        step("wait 300");
        assertNull(findLog("Cache Invalidation started"));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        openApp(false);
        step("exec clearCache");
        // The cache root is emptied, not removed, since list() still returns an array.
        assertEquals(0, cacheRoot.list().length);
        // The WebView's own cache is cleared too, and no result goes back to the page.
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertTrue(activity.results.isEmpty());
    }

    @Test
    public void enableCacheFalseStopsDownloadsAndAMissingArgumentIsAnError() throws Exception {
        activity = ExampleHost.start();
        step("exec setUrl [\"" + appUrl + "\"]");
        // With caching off, a component request downloads nothing, and the cache root is still
        // empty after 300 ms.
        step("exec enableCache [false]");
        step("load " + base + "app1/Component.js");
        step("wait 300");
        assertEquals(0, cacheRoot.list().length);

        // Without an argument array, exec gets "[]", and the missing boolean is answered with a
        // JSON error.
        String callbackId = step("exec enableCache");
        assertEquals(callbackId + " JSON error \"JSON error\"", activity.results.get(0));
    }

    @Test
    public void enableSAPUI5LifecycleManagementAnswersTrue() throws Exception {
        activity = ExampleHost.start();
        step("exec enableSAPUI5LifecycleManagement");
        // The action is accepted without sending any result to the page.
        assertTrue(activity.results.isEmpty());
    }

    @Test
    public void reloadApplicationLoadsTheUrlWithHistoryAndCookiesCleared() throws Exception {
        activity = ExampleHost.start();
        step("exec setUrl [\"" + appUrl + "\"]");
        CookieManager.getInstance().setCookie(base, "session=1");
        // A history entry and a cookie set beforehand must both be gone after the reload.
        shadowOf(webView()).pushEntryToHistory(base + "other.html");
        step("exec reloadApplication");
        assertEquals(appUrl, webView().getUrl());
        assertEquals(0, webView().copyBackForwardList().getSize());
        assertNull(CookieManager.getInstance().getCookie(base));
    }

    @Test
    public void settingsSetTheUrlAndClearTheCache() throws Exception {
        activity = ExampleHost.start();
        // Setting fioriURL through preferences reaches the cache manager without an exec call.
        step("pref fioriURL " + appUrl);
        assertEquals(appUrl, DynamicCacheManager.getInstance().getApplicationUrl());
        new File(cacheRoot, "cached.js").createNewFile();
        // Writing ClearBrowserCache empties the cache root even though its value is "false".
        step("pref ClearBrowserCache false");
        assertEquals(0, cacheRoot.list().length);

        // Removing the setting, or resetting all settings, clears nothing.
        new File(cacheRoot, "cached.js").createNewFile();
        preferences().edit().remove("ClearBrowserCache").commit();
        preferences().edit().clear().commit();
        assertTrue(new File(cacheRoot, "cached.js").exists());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        activity = ExampleHost.start();
        // evictAll is not an action the plug-in handles, so the page gets "Invalid action".
        String callbackId = step("exec evictAll");
        assertEquals(callbackId + " Invalid action \"Invalid action\"", activity.results.get(0));
    }

    /**
     * Starts the host, sets the URL, puts the page at it (reloaded or navigated to) and records
     * app1 and app2.
     */
    private void openApp(boolean twoApps) throws Exception {
        activity = ExampleHost.start();
        step("exec setUrl [\"" + appUrl + "\"]");
        // The page must be at the app URL, or checkForUpdates checks nothing, as another test
        // shows.
        webView().loadUrl(appUrl);
        step("load " + base + "app1/Component.js");
        // Waiting for app1 alone before loading app2 keeps the recorded count a clear signal for
        // each step.
        waitFor(() -> mimeList().contains("sap-ui-cachebuster=") && recorded().size() == 1);
        if (twoApps) {
            step("load " + base + "app2/Component-preload.js");
            waitFor(() -> recorded().size() == 2);
        }
    }

    private void checkForUpdatesEvictsAll(String logged) throws Exception {
        final String callbackId = step("exec checkForUpdates");
        // The event is sent with keep set, so the page's callback stays registered; the WebView's
        // cache must be cleared as well before the wait ends.
        waitFor(() -> activity.results.contains(callbackId + " OK {\"type\":\"cacheinvalidated\"} keep")
            && shadowOf(webView()).wasClearCacheCalled());
        // The cache root is then empty, and the logged reason tells which change caused the
        // eviction.
        assertEquals(0, cacheRoot.list().length);
        assertNotNull(findLog(logged));
    }

    private String step(String line) throws InterruptedException {
        return ExampleHost.step(activity, line);
    }

    private WebView webView() {
        return (WebView) activity.webView().getView();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private Properties recorded() throws IOException {
        Properties list = new Properties();
        File file = new File(cacheRoot, "keb_cachebusterlist.txt");
        // A missing list reads as empty, so size() is 0 before the first recording.
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                list.load(reader);
            }
        }
        return list;
    }

    private String mimeList() throws IOException {
        File file = new File(cacheRoot, "keb_mime.txt");
        // An empty string when the file is missing makes every contains check false rather than
        // throwing.
        return file.exists() ? read(file) : "";
    }

    private static String findLog(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMP_CACHE_MANAGER")) {
            // Only the first matching message is returned; null means none has been logged yet.
            if (item.msg.contains(text)) {
                return item.msg;
            }
        }
        return null;
    }

    private void waitForLog(String text) throws Exception {
        waitFor(() -> findLog(text) != null);
    }

    /**
     * Lets background work and posted UI work run until the condition holds; fails after 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // idling the main looper each turn runs UI work posted by background threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
