/*
 * Robolectric tests that drive EngineApi through execute, one action per call, and check what it
 * leaves behind: the javascript: URL it loads into the web view, the callback's message, shared
 * preferences, the logs of the ad classes, started intents and the local server's records. Each
 * test gets a fresh server on a free port, an activity whose content is the web view, and the
 * server's address in preferences. start() must come after any preference a test wants the plug-in
 * to see. AdRequest.fill is static, so setUp turns it off again for every test.
 */
package com.belveZa.grammarEnglishExercisesOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.ads.banner.Banner;

import java.io.IOException;
import java.security.Permission;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MarkGrammarServer;

@RunWith(RobolectricTestRunner.class)
public class EngineApiTest {
    private MarkGrammarServer server;
    private Activity activity;
    private WebView webView;
    private EngineApi plugin;
    /**
     * Shared by every action of a test; getMessage gives only the last answer.
     */
    private final CallbackContext callback = new CallbackContext();

    @Before
    public void setUp() throws IOException {
        // The field is static and outlives a test, so a test that turned fill on would otherwise
        // leak it into the next one.
        AdRequest.fill = false;
        // Port 0 takes a free port; tearDown stops the server after each test.
        server = MarkGrammarServer.start(0);
        activity = Robolectric.setupActivity(Activity.class);
        webView = new WebView(activity);
        activity.setContentView(webView);
        // Written before start(), so the plug-in finds the server's address under serverAddress in
        // Grammar.ID.
        preferences().edit().putString("serverAddress", server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("Grammar.ID", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh plug-in each time; initialize rearranges the activity's content, as the
     * layout tests show.
     */
    private void start() {
        plugin = new EngineApi();
        plugin.initialize(new CordovaInterfaceImpl(activity), new CordovaWebViewImpl(webView));
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs an action and reads the arguments of the javascript call it loads into the web view. */
    private JSONArray call(String action, String args) throws JSONException {
        run(action, args);
        String url = lastLoaded();
        assertTrue(url, url.startsWith("javascript:" + action + "("));
        // The URL reads javascript:ACTION(ARGS); "javascript:" is 11 characters and the
        // parenthesis one more, so for getQuiz, 7 letters, the args start at index 19 and end
        // before the last character. Wrapping them in brackets turns the comma-separated args into
        // one array: javascript:getQuiz([...],1,2) gives [[...],1,2].
        return new JSONArray("[" + url.substring(action.length() + 12, url.length() - 1) + "]");
    }

    private void run(String action, String args) throws JSONException {
        plugin.execute(action, new JSONArray(args), callback);
    }

    /**
     * Counts the entries under the tag whose message contains the text; the counts add up over the
     * whole test, from start() on.
     */
    private int logs(String tag, String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                n++;
            }
        }
        return n;
    }

    private LinearLayout content() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (LinearLayout) root.getChildAt(0);
    }

    private void broadcastNetwork(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        // sendBroadcast only queues delivery; idling the main looper runs the plug-in's receiver
        // before the test reads lastLoaded.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPutsWebViewAboveStartAppBannerAndCopiesDatabase() {
        start();
        assertEquals(LinearLayout.VERTICAL, content().getOrientation());
        assertSame(webView, content().getChildAt(0));
        assertTrue(content().getChildAt(1) instanceof Banner);
        // start() loads the first interstitial id twice; the text has ": no fill" right after that
        // id, so loads of the _2 and _3 ids don't count here.
        assertEquals(2, logs("InterstitialAd", "load YOUR_ADMOB_INTERSTITIAL_ID: no fill"));
        assertTrue(activity.getDatabasePath("grammar_db.db").exists());
    }

    @Test
    public void bannerWithFillIsAdMobs() {
        // With fill on before start, the AdMob banner loads and the second child is the AdView,
        // with no StartApp banner beside it.
        AdRequest.fill = true;
        start();
        assertSame(webView, content().getChildAt(0));
        assertTrue(content().getChildAt(1) instanceof AdView);
        assertEquals(2, content().getChildCount());
    }

    @Test
    public void connectivityBroadcastTellsThePage() {
        start();
        broadcastNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals("javascript:connectionInternetOffline()", lastLoaded());
        broadcastNetwork(NetworkInfo.State.CONNECTED);
        assertEquals("javascript:connectionInternetOnline()", lastLoaded());
    }

    @Test
    public void initAppRegistersOnFirstStart() throws JSONException {
        start();
        run("initApp", "[]");
        // No id is saved yet, so initApp registers; the server gives 1 to the first user, as its
        // map starts empty.
        assertEquals(1, preferences().getInt("myID", 0));
        assertTrue(server.holds(1));
    }

    @Test
    public void initAppKeepsTheSavedId() throws JSONException {
        preferences().edit().putInt("myID", 5).commit();
        start();
        run("initApp", "[]");
        assertEquals(5, preferences().getInt("myID", 0));
        // A saved id skips registration: the server holds neither the old id nor a new one.
        assertFalse(server.holds(5));
        assertFalse(server.holds(1));
    }

    @Test
    public void initAppWithoutAnAnswerSavesNoId() throws JSONException {
        start();
        // Two failures in turn: a stopped server gives no answer, then there is no active network;
        // neither saves an id, so the default 0 comes back.
        server.stop();
        run("initApp", "[]");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        run("initApp", "[]");
        assertEquals(0, preferences().getInt("myID", 0));
    }

    @Test
    public void getListLessons() throws JSONException {
        start();
        JSONArray lessons = call("getListLessons", "[]").getJSONArray(0);
        assertEquals(5, lessons.length());
        assertEquals(2, lessons.getJSONObject(1).getInt("id_Lesson"));
        assertEquals("Articles a, an, the", lessons.getJSONObject(1).getString("title_Lesson"));
    }

    @Test
    public void viewLessonShowsAnInterstitialFirst() throws JSONException {
        start();
        JSONObject lesson = call("viewLesson", "[\"2\"]").getJSONObject(0);
        assertTrue(lesson.getString("content_Lesson").contains("an hour"));
        // With no AdMob fill, the interstitial falls back to StartApp, which logs once; the lesson
        // is still loaded.
        assertEquals(1, logs("StartAppAd", "no ad to show"));
    }

    @Test
    public void getListQuizGivesTheLevel() throws JSONException {
        start();
        JSONArray answer = call("getListQuiz", "[\"3\"]");
        JSONArray quiz = answer.getJSONArray(0);
        assertEquals(10, quiz.length());
        assertEquals("31", quiz.getJSONObject(0).getString("Id"));
        // The second argument the page gets is the level asked for, as a number.
        assertEquals(3, answer.getInt(1));
    }

    @Test
    public void getQuizGivesTheTenQuestionsOfQuizN() throws JSONException {
        start();
        call("getListQuiz", "[\"1\"]");
        // Quiz 2 of level 1 holds Ids 11 to 20, numbered 1 to 10 within the quiz; after the
        // questions the answer gives the level and the quiz number.
        JSONArray answer = call("getQuiz", "[\"1\",\"2\"]");
        JSONArray quiz = answer.getJSONArray(0);
        assertEquals(10, quiz.length());
        for (int i = 0; i < 10; i++) {
            assertEquals(String.valueOf(11 + i), quiz.getJSONObject(i).getString("Id"));
            assertEquals(i + 1, quiz.getJSONObject(i).getInt("numQuiz"));
        }
        assertEquals(1, answer.getInt(1));
        assertEquals(2, answer.getInt(2));
        assertEquals(1, logs("StartAppAd", "no ad to show"));
    }

    @Test
    public void setResultStoresTheMarks() throws JSONException {
        start();
        // setResult takes one argument, an array of Id and Mark pairs; Id 2 is the second question
        // in level 1's list, and Id 1 keeps its empty mark.
        run("setResult", "[[{\"Id\": 2, \"Mark\": \"10\"}]]");
        JSONArray quiz = call("getListQuiz", "[\"1\"]").getJSONArray(0);
        assertEquals("", quiz.getJSONObject(0).getString("Mark"));
        assertEquals("10", quiz.getJSONObject(1).getString("Mark"));
    }

    /**
     * Marks ten ids in a row, firstId to firstId + 9, all with "10", which the report counts as
     * one finished quiz; the marks array is wrapped as the single argument.
     */
    private void finishQuiz(int firstId) throws JSONException {
        JSONArray marks = new JSONArray();
        for (int id = firstId; id < firstId + 10; id++) {
            marks.put(new JSONObject().put("Id", id).put("Mark", "10"));
        }
        run("setResult", new JSONArray().put(marks).toString());
    }

    /**
     * Finds a level's entry by PackID, failing with that id when none matches.
     */
    private JSONObject report(JSONArray packs, String packId) throws JSONException {
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("PackID").equals(packId)) {
                return packs.getJSONObject(i);
            }
        }
        throw new AssertionError(packId);
    }

    @Test
    public void getReportDataCountsFinishedQuizzes() throws JSONException {
        start();
        finishQuiz(1);
        finishQuiz(51);
        JSONArray answer = call("getReportData", "[]");
        // Levels 1 and 5 each have one finished quiz; the progress values come as strings with two
        // decimals, and untouched level 2 counts none.
        JSONObject level1 = report(answer.getJSONArray(0), "Level_1");
        assertEquals(1, level1.getInt("nbQuiz"));
        assertEquals(10, level1.getInt("noteQuiz"));
        assertEquals("1.67", level1.getString("progressQuiz"));
        assertEquals("0.02", level1.getString("progressNote"));
        JSONObject level5 = report(answer.getJSONArray(0), "Level_5");
        assertEquals("1.37", level5.getString("progressQuiz"));
        assertEquals("0.01", level5.getString("progressNote"));
        assertEquals(0, report(answer.getJSONArray(0), "Level_2").getInt("nbQuiz"));
        assertTrue(answer.getBoolean(3));
    }

    @Test
    public void resetAppClearsEveryMark() throws JSONException {
        start();
        finishQuiz(1);
        run("resetApp", "[]");
        // After resetApp, the quiz finished in level 1 no longer counts.
        JSONArray answer = call("getReportData", "[]");
        assertEquals(0, report(answer.getJSONArray(0), "Level_1").getInt("nbQuiz"));
    }

    @Test
    public void setIdIsSavedAndReported() throws JSONException {
        start();
        // The id comes as a string and is saved as an int; the report then gives the server
        // address second and the id third.
        run("setID", "[\"42\"]");
        assertEquals(42, preferences().getInt("myID", 0));
        JSONArray answer = call("getReportData", "[]");
        assertEquals(server.address(), answer.getString(1));
        assertEquals(42, answer.getInt(2));
    }

    @Test
    public void sharedActionOpensTheShareChooser() throws JSONException {
        start();
        run("sharedAction", "[\"Grammar\", \"Try it\", \"http://example.org\"]");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Grammar", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and the link are joined by a newline into one share text.
        assertEquals("Try it\nhttp://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showInterstitial2FallsBackToStartAppAndLoadsAgain() throws JSONException {
        start();
        // With no AdMob fill there is one StartApp attempt, and a third load of the first id after
        // start's two.
        run("showInterstitial_2", "[]");
        assertEquals(1, logs("StartAppAd", "no ad to show"));
        assertEquals(3, logs("InterstitialAd", "load YOUR_ADMOB_INTERSTITIAL_ID: no fill"));

        AdRequest.fill = true;
        // With fill on, reloadAds loads the _2 and _3 ids; showInterstitial_2 then shows the _3
        // one, and the StartApp count stays at 1.
        run("reloadAds", "[]");
        run("showInterstitial_2", "[]");
        assertEquals(1, logs("InterstitialAd", "show YOUR_ADMOB_INTERSTITIAL_ID_3"));
        assertEquals(1, logs("StartAppAd", "no ad to show"));
    }

    @Test
    public void reloadAdsLoadsTheSecondIds() throws JSONException {
        start();
        run("reloadAds", "[]");
        // Each second id is loaded exactly once, so start() loaded neither of them.
        assertEquals(1, logs("InterstitialAd", "load YOUR_ADMOB_INTERSTITIAL_ID_2"));
        assertEquals(1, logs("InterstitialAd", "load YOUR_ADMOB_INTERSTITIAL_ID_3"));
    }

    @Test
    public void consentEuShowsTheFormAndAnswersTheArea() throws JSONException {
        start();
        run("consentEU", "[]");
        // The message "true" answers whether the request counts as in the EU area.
        assertEquals("true", callback.getMessage());
        assertEquals(1, logs("ConsentForm", "shown"));
    }

    @Test
    public void exitAppFinishesAndEndsTheProcess() throws JSONException {
        start();
        // Allows everything but exit, which throws instead, so System.exit(0) in exitApp can't end
        // the test JVM; finally removes the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            run("exitApp", "[]");
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is finished before the exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopWhenFinishingStopsListening() {
        start();
        // Finishing comes before onStop; after that a network broadcast loads nothing, and since
        // nothing was loaded before either, lastLoaded stays null.
        activity.finish();
        plugin.onStop();
        broadcastNetwork(NetworkInfo.State.DISCONNECTED);
        assertNull(lastLoaded());
    }

    @Test
    public void questionBank() {
        start();
        // DBHelper is an inner class of EngineApi, so making one needs a plug-in instance.
        EngineApi.DBHelper db = plugin.new DBHelper(activity);
        int rows = db.numberOfRows();
        db.insertQuestion("I ___ tea.", "like", "", "like", "likes", "liking", "liked", "to like", "Level_1", "A");
        assertEquals(rows + 1, db.numberOfRows());
        // The test takes the new row's id to be rows + 1, which holds while ids run from 1 to n
        // with no gap.
        db.updateQuestion(rows + 1, "10");
        Cursor cursor = db.getData(rows + 1);
        assertTrue(cursor.moveToFirst());
        assertEquals("to like", cursor.getString(cursor.getColumnIndexOrThrow("E")));
        assertEquals("10", cursor.getString(cursor.getColumnIndexOrThrow("Mark")));
        cursor.close();
        // deleteQuestion gives the count of deleted rows as an Integer, so it is unboxed before
        // the comparison.
        assertEquals(1, (int) db.deleteQuestion(rows + 1));
        assertEquals(rows, db.numberOfRows());
    }
}
