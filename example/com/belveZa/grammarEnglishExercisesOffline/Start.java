// The start: one short example that does the Cordova host's part under Robolectric, beside the server stand-in, and
// drives EngineApi with a file of actions, one a line: "ACTION JSONARGS" as Cordova hands it to execute,
// "network on" or "network off", or "stop". Run: mvn -q test-compile exec:exec -Dactions=FILE
package com.belveZa.grammarEnglishExercisesOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MarkGrammarServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the server take a free port; it starts outside the test, and its full
        // address, path included, travels to the test as a property.
        System.setProperty("server", MarkGrammarServer.start(0).address());
        // The one argument is the actions file; with none, args[0] throws before any test runs.
        System.setProperty("actions", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run passed, else 1, after each failure's trace has
        // gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // Written before the plug-in is built, in the file and key where EngineApi finds the
        // server's address.
        activity.getSharedPreferences("Grammar.ID", Context.MODE_PRIVATE).edit()
                .putString("serverAddress", System.getProperty("server")).commit();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Starts on a connected Wi-Fi network, so a later "network off" line is a real change.
        shadowOf(connectivity).setActiveNetworkInfo(network(true));

        // Logs Robolectric already holds are skipped, so only what initialize and later steps
        // write is printed.
        int logs = ShadowLog.getLogs().size();
        EngineApi plugin = new EngineApi();
        plugin.initialize(new CordovaInterfaceImpl(activity), new CordovaWebViewImpl(webView));
        // The content frame's first child is the layout initialize put in place of the web view;
        // with AdRequest.fill left off, the line reads "content: LinearLayout of WebView Banner".
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.print("content: " + content.getClass().getSimpleName() + " of");
        for (int i = 0; i < content.getChildCount(); i++) {
            System.out.print(" " + content.getChildAt(i).getClass().getSimpleName());
        }
        System.out.println();
        logs = printLogs(logs);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            // Splits at the first space only, so the JSON may hold spaces: getQuiz ["1", "2"]
            // gives getQuiz and the array; a blank line leaves an empty first word and is skipped,
            // and "network" must be followed by on or off, since words[1] is read.
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String loaded = shadowOf(webView).getLastLoadedUrl();
            // A fresh callback each line, so a printed message is this step's own answer.
            CallbackContext callback = new CallbackContext();
            if (words[0].equals("network")) {
                NetworkInfo info = network(words[1].equals("on"));
                // "off" leaves no active network, as Android reports with no connection, while the
                // broadcast still carries the disconnected info.
                shadowOf(connectivity).setActiveNetworkInfo(info.isConnected() ? info : null);
                activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
                // The broadcast is only queued; idling the main looper delivers it now, so what
                // the plug-in loads shows under this line.
                shadowOf(Looper.getMainLooper()).idle();
            } else if (words[0].equals("stop")) {
                // Finishing first means onStop sees a finishing activity, the case in which the
                // tests expect the plug-in to stop listening.
                activity.finish();
                plugin.onStop();
            } else {
                plugin.execute(words[0], new JSONArray(words.length > 1 ? words[1] : "[]"), callback);
            }
            // a new load is a new string, even when it reads as the one before
            if (shadowOf(webView).getLastLoadedUrl() != loaded) {
                System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
            }
            if (callback.getMessage() != null) {
                System.out.println("callback: " + callback.getMessage());
            }
            // Each call takes the next started intent off the queue, so a start is printed once;
            // it is read as a chooser wrapping a share intent, which is what sharedAction starts.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started: " + started.getAction() + " " + share.getExtras());
            }
            logs = printLogs(logs);
        }
    }

    /**
     * DetailedState also has constants named CONNECTED and DISCONNECTED, so the state's name picks
     * the matching detailed state.
     */
    private static NetworkInfo network(boolean on) {
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** Prints what the plug-in and the ad stand-ins logged from the given one on. */
    private static int printLogs(int from) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(from, ShadowLog.getLogs().size())) {
            System.out.println("log: " + item.tag + ": " + item.msg);
        }
        return ShadowLog.getLogs().size();
    }
}
