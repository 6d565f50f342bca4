/*
 * Checks CacheEvictor's manifest comparisons, FioriUrlHelper's manifest URLs, DownloadHelper's
 * Accept headers and one whole eviction through DynamicCacheManager. Each test gets a new
 * temporary folder whose server subfolder is served over loopback HTTP on a free port, so base
 * changes from test to test. The evictor is built on base plus index.html with the temporary root
 * as its folder, after the cache manager singleton has been given the Robolectric application.
 */
package com.sap.kapsel.browser.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import appserver.AppServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the cache jobs rest on: manifest comparisons, manifest URLs and the download's
 * request headers.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private CacheEvictor evictor;

    @Before
    public void setUp() throws IOException {
        DynamicCacheManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Port 0 takes any free port; files written under "server/" by write are what this server
        // answers with.
        server = AppServer.start(0, folder.newFolder("server"));
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        evictor = new CacheEvictor(base + "index.html", folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void appManifestComparison() throws Exception {
        File existing = write("existing.json",
            "{\"Component.js\":\"1\",\".Ui5RepositoryBinaryFiles\":\"b1\",\".Ui5RepositoryTextFiles\":\"t1\"}");
        JSONObject same = new JSONObject(
            "{\".Ui5RepositoryTextFiles\":\"t1\",\".Ui5RepositoryBinaryFiles\":\"b1\",\"Component.js\":\"1\"}");
        // The same three entries in another key order give no change, so the comparison is by
        // content, not by JSON text.
        assertResult(false, false, evictor.appChanged(existing, same));

        JSONObject app = new JSONObject(same.toString()).put("Component.js", "2");
        // A changed Component.js sets only appchanged.
        assertResult(false, true, evictor.appChanged(existing, app));

        JSONObject binary = new JSONObject(same.toString()).put(".Ui5RepositoryBinaryFiles", "b2");
        // A changed repository binary or text entry sets both flags, so it counts as a UI5 change
        // too.
        assertResult(true, true, evictor.appChanged(existing, binary));

        JSONObject text = new JSONObject(same.toString()).put(".Ui5RepositoryTextFiles", "t2");
        assertResult(true, true, evictor.appChanged(existing, text));

        // With no stored manifest to compare against, neither flag is set even though app differs
        // from what was written.
        assertResult(false, false, evictor.appChanged(new File(folder.getRoot(), "missing.json"), app));
    }

    @Test
    public void ui5TextComparison() throws Exception {
        File existing = write("existing.txt", "ui5-1");
        String ui5 = "server/sap/public/bc/ui5_ui5/sap-ui-cachebuster";
        String path = "/sap/public/bc/ui5_ui5/sap-ui-cachebuster";

        write(ui5, "ui5-1");
        assertResult(false, false, evictor.ui5Changed(existing, base + path.substring(1), base));

        write(ui5, "ui5-2");
        // A path starting with "/" is resolved against base; the new text sets ui5changed but
        // never appchanged.
        assertResult(true, false, evictor.ui5Changed(existing, path, base));

        // A body of 100 'x' characters differs from the stored text, yet it is reported as no
        // change.
        write(ui5, new String(new char[100]).replace('\0', 'x'));
        assertResult(false, false, evictor.ui5Changed(existing, path, base));
    }

    @Test
    public void changedAppIsEvictedFromItsFolderWhenItsPathHasATilde() throws Exception {
        write("server/app~1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"1\"}");
        write("server/sap/public/bc/ui5_ui5/sap-ui-cachebuster", "ui5-1");
        // Clearing the private static _manager means the getInstance below is expected to return a
        // new manager, which is then initialized and wired to the latch.
        Field field = DynamicCacheManager.class.getDeclaredField("_manager");
        field.setAccessible(true);
        field.set(null, null);
        DynamicCacheManager manager = DynamicCacheManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        final CountDownLatch evicted = new CountDownLatch(1);
        manager.setCacheListener(() -> evicted.countDown());
        manager.setApplicationUrl(base + "index.html");
        File root = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
            DynamicCacheManager.CACHE_ROOT);
        File recorded = new File(root, "keb_cachebusterlist.txt");

        // Asking for a file under app~1 starts recording its manifest and the UI5 cache-buster in
        // the background; the loop polls for up to 10 s until both files are non-empty.
        manager.getCachedFile(base + "app~1/Component.js");
        long end = System.currentTimeMillis() + 10000;
        File ui5 = new File(root, "sap/public/bc/ui5_ui5/sap-ui-cachebuster");
        while ((recorded.length() == 0 || ui5.length() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The tilde in app~1 is stored as "tt" in the cache folder name, so the app's copy lives
        // under apptt1.
        assertTrue(new File(root, "apptt1/sap-ui-cachebuster-info.json").exists());
        write("server/app~1/sap-ui-cachebuster-info.json", "{\"Component.js\":\"2\"}");
        // With Component.js now "2" on the server, the check must call the listener and delete the
        // app folder while the UI5 file stays.
        manager.checkCacheInvalidation();
        assertTrue(evicted.await(10, TimeUnit.SECONDS));
        assertFalse(new File(root, "apptt1").exists());
        assertTrue(ui5.exists());
    }

    @Test
    public void manifestUrls() {
        // The manifest name replaces the last path segment, Component.js here.
        assertEquals("https://host:1/app/sap-ui-cachebuster-info.json",
            FioriUrlHelper.getCacheBusterUrl("https://host:1/app/Component.js"));
        // A bare file name gives null.
        assertNull(FioriUrlHelper.getCacheBusterUrl("Component.js"));
        // The UI5 cache-buster sits at a fixed path under the host root; the app path and query
        // are dropped, and a URL with no path gives null.
        assertEquals("https://host:1/sap/public/bc/ui5_ui5/sap-ui-cachebuster",
            FioriUrlHelper.getCacheBusterUrlForUI5("https://host:1/fiori/index.html?x=1"));
        assertNull(FioriUrlHelper.getCacheBusterUrlForUI5("https://host"));
    }

    @Test
    public void downloadSendsTheAcceptHeaderForTheUrl() throws Exception {
        final List<String> accepted = new ArrayList<String>();
        // A separate server records the Accept header of each request and answers 200 with no
        // body, which is what the -1 length means.
        HttpServer headers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        headers.createContext("/", exchange -> {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        headers.start();
        String url = "http://localhost:" + headers.getAddress().getPort() + "/";
        try {
            DownloadHelper.getInstance().downloadFile(url + "odata/Items", new File(folder.getRoot(), "a"), url);
            DownloadHelper.getInstance().downloadFile(url + "app/Component.js", new File(folder.getRoot(), "b"), url);
        } finally {
            headers.stop(0);
        }
        // The OData URL asks for JSON or XML, while an app file accepts anything.
        assertEquals("application/json, application/xml", accepted.get(0));
        assertEquals("*/*", accepted.get(1));
    }

    private static void assertResult(boolean ui5changed, boolean appchanged, CacheEvictor.EvictorResult result) {
        assertEquals("ui5changed", ui5changed, result.ui5changed);
        assertEquals("appchanged", appchanged, result.appchanged);
    }

    private File write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Parent folders are made first so nested paths such as the server's sap/public tree can
        // be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }
}
