/*
 * A Cordova activity that reads its configuration from plugin.xml in the working directory and
 * starts on the bundled asset index page. Its web view overrides result delivery to record each
 * plug-in result as a text line in results, which tests search after each step.
 */
package example;

import android.os.Bundle;
import android.util.Xml;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The example host: a Cordova app's main activity. Its configuration is the plug-in's plugin.xml,
 * which the Cordova CLI would copy into res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    /** Each result the host delivers to the page: "callbackId status message [keep]". */
    final List<String> results = new CopyOnWriteArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set by loadConfig, which Cordova's onCreate calls, so it is ready here.
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // A relative name, resolved against the process's working directory, which must hold
        // plugin.xml.
        try (FileReader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        } catch (IOException | XmlPullParserException e) {
            // Without a readable configuration the activity cannot start, so the failure becomes
            // an unchecked exception.
            throw new IllegalStateException("plugin.xml cannot be read", e);
        }
        preferences = parser.getPreferences();
        // Intent extras are given to the preferences as a source that overrides the file's values.
        preferences.setPreferencesBundle(getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
        // plugin.xml has no <content src>: the app's own start page.
        launchUrl = "file:///android_asset/www/index.html";
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // For example "CacheManager3 OK {"type":"cacheinvalidated"} keep"; the status
                // index selects Cordova's message text.
                String line = callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + " "
                    + result.getMessage() + (result.getKeepCallback() ? " keep" : "");
                results.add(line);
                System.out.println("result " + line);
                // The result is still delivered normally after being recorded.
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    CordovaWebView webView() {
        return appView;
    }
}
