/*
 * Turns one-line text steps into plug-in calls, URL loads, preference writes and timed waits on a
 * MainActivity. run is a JUnit test that reads the file named by the host.script property,
 * skipping blank and '#' lines and echoing each one; CacheManagerTest calls start and step
 * directly. Every step ends by idling the main looper, so posted work has run before it returns.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example host on a script of the page's steps, one a line (see README):
 * mvn -q test -Dtest=ExampleHost -Dhost.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Static and never reset, so callback ids keep counting up across all activities and tests in
     * one JVM: CacheManager1, CacheManager2 and so on.
     */
    private static int callbackCount = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                step(activity, line.trim());
            }
        }
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * exec ACTION [JSON args] | load URL | pref KEY VALUE | wait MS; an exec returns its callback id.
     */
    static String step(MainActivity activity, String line) throws InterruptedException {
        // A limit of three keeps JSON arguments or a preference value with spaces whole; for
        // example, exec setUrl ["u "] gives words[2] = ["u "].
        String[] words = line.split(" ", 3);
        String callbackId = null;
        if (words[0].equals("exec")) {
            callbackId = "CacheManager" + (++callbackCount);
            activity.webView().getPluginManager().exec("CacheManager", words[1], callbackId,
                (words.length > 2) ? words[2] : "[]");
        } else if (words[0].equals("load")) {
            // Nothing is fetched here: remapUri hands the URL to the loaded plug-ins' remapUri
            // hooks, which is where a request is seen.
            Uri uri = activity.webView().getResourceApi().remapUri(Uri.parse(words[1]));
            System.out.println("load " + words[1] + " from " + uri);
        } else if (words[0].equals("pref")) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(words[1], words[2]).apply();
        } else if (words[0].equals("wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(words[1]);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } else {
            throw new IllegalArgumentException("unknown step: " + line);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return callbackId;
    }
}
