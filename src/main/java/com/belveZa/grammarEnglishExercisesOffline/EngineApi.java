/*
 * Bridges a Cordova web app to native Android services: a prebuilt SQLite quiz database, AdMob
 * banner and interstitial ads with StartApp fallbacks, a network-state receiver, an EU consent
 * form and a remote mark-upload endpoint. JavaScript calls reach execute, which branches on the
 * action name, reads or writes through the inner DBHelper, and usually answers by evaluating a
 * global JavaScript function with the same name as the action. initialize must run first: it
 * restores the stored user id and server address, registers the connectivity receiver, builds both
 * interstitials and copies the database asset if it is absent. getListQuiz must precede getQuiz,
 * because getQuiz pages through the listQuiz_level array that getListQuiz caches.
 */
package com.belveZa.grammarEnglishExercisesOffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one plugin instance; fields are filled in initialize and shared by execute,
 * the ad helpers and the anonymous listeners.
 */
public class EngineApi extends CordovaPlugin {
    private String TAG = "EngineApi_TAG";
    private String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    private String INTERSTITIAL_ID_1 = "ca-app-pub-3940256099942544/1033173712";
    private String INTERSTITIAL_ID_2 = "ca-app-pub-3940256099942544/1033173712";

    private boolean bannerAtTop = false;
    private LinearLayout splitLayout = null;
    private ViewGroup parentView;
    private AdView adView;
    private InterstitialAd interstitialAd_1;
    private InterstitialAd interstitialAd_2;
    private AdRequest.Builder builder;
    private BroadcastReceiver br;
    private DBHelper mDbH;
    private JSONArray listQuiz_level;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPref;
    /**
     * A value of 0 means no id has been stored or received yet; initApp then asks the server for
     * one.
     */
    private int myID;
    /**
     * Reset to null at the start of every sendToAPI call, so after the call a null value means the
     * request was skipped or failed.
     */
    private JSONObject resultApi;
    /**
     * Read from preferences in initialize and echoed to JavaScript by getReportData.
     */
    private String serverAddress;

    // GDPR
    private ConsentInformation consentInformation;
    private ConsentForm form;
    /**
     * Set once in initialize from the consent SDK's location check and not changed afterwards; it
     * decides whether buildAdRequest consults the stored consent status.
     */
    private boolean isEUArea = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The same "Grammar.ID" preferences file is written by initApp and setID, so an id saved
        // there is restored here on the next start.
        sharedPref = cordova.getContext().getSharedPreferences("Grammar.ID", Context.MODE_PRIVATE);
        myID = sharedPref.getInt("myID", 0);
        serverAddress = sharedPref.getString("serverAddress", "http://www.server.example/api_markGrammar.php");
        // Registers the connectivity receiver before any ads load, so JavaScript receives
        // online/offline calls from the start.
        checkInternetConnection();

        if (ConsentInformation.getInstance(cordova.getContext()).isRequestLocationInEeaOrUnknown()) {
            isEUArea = true;
        }

        // The ad unit ids are assigned here before any InterstitialAd or AdView is built, because
        // each ad object takes its unit id when it is created.
        BANNER_ID = "YOUR_ADMOB_BANNER_ID";
        INTERSTITIAL_ID_1 = "YOUR_ADMOB_INTERSTITIAL_ID";
        INTERSTITIAL_ID_2 = "YOUR_ADMOB_INTERSTITIAL_ID";

        interstitialAd_1 = new InterstitialAd(cordova.getActivity());
        interstitialAd_2 = new InterstitialAd(cordova.getActivity());

        interstitialAd_1.setAdUnitId(INTERSTITIAL_ID_1);
        interstitialAd_2.setAdUnitId(INTERSTITIAL_ID_2);

        // Ads are requested only when a network is up at startup; offline starts leave the
        // interstitials unloaded, and showInterstitial then falls back to StartApp.
        if (isConnectionActive()) {
            adBanner();
            loadInterstitial(interstitialAd_1);
            loadInterstitial(interstitialAd_2);
        }

        // Constructing the helper copies the database asset on first run; numberOfRows then opens
        // the database once, discarding the count.
        mDbH = new DBHelper(super.cordova.getContext());
        mDbH.numberOfRows();

        // Records StartApp user consent as true, stamped with the current time, before any
        // StartApp ad or banner is requested.
        StartAppSDK.setUserConsent (cordova.getContext(),
                "pas",
                System.currentTimeMillis(),
                true);

        StartAppAd.disableSplash();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is unregistered only when the activity is really finishing, not on every
        // stop, so it keeps reporting while the app is merely in the background.
        if (super.cordova.getActivity().isFinishing()) {
            super.cordova.getContext().unregisterReceiver(br);
        }
    }

    private void checkInternetConnection() {
        // The null check ensures the receiver is created and registered at most once per plugin
        // instance.
        if (br == null) {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the NetworkInfo carried by the connectivity broadcast; every state
                    // other than CONNECTED, including CONNECTING, is reported to JavaScript as
                    // offline.
                    NetworkInfo networkInfo = intent.getExtras().getParcelable("networkInfo");
                    NetworkInfo.State state = networkInfo.getState();
                    Log.d(TAG, networkInfo.toString() + " " + state.toString());

                    if (state == NetworkInfo.State.CONNECTED) {
                        sendResultToJavascript("connectionInternetOnline()");
                    } else {
                        sendResultToJavascript("connectionInternetOffline()");
                    }
                }
            };


            // Listening to CONNECTIVITY_ACTION makes the receiver fire on each network change, not
            // just once.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            cordova.getContext().registerReceiver(br, intentFilter);
        }
    }

    /**
     * Runs the given text as JavaScript in the WebView; loadUrl has to be called on the UI thread,
     * so the call is posted there. The callback string must already be valid JavaScript, e.g.
     * "getListLessons([...])".
     */
    private void sendResultToJavascript(final String callback) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + callback);
            }
        });
    }

    /**
     * Posts the form fields myID and mark to serverAddress and parses the reply body as a JSON
     * object into resultApi. Encoding, protocol and I/O errors are only printed, leaving resultApi
     * null; a reply that is not JSON throws JSONException to the caller.
     */
    private void sendToAPI(String data) throws JSONException {
        resultApi = null;
        if (isConnectionActive()) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverAddress);

                // The list is sized 2 because exactly two form fields are sent.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("myID", String.valueOf(myID)));
                nameValuePairs.add(new BasicNameValuePair("mark", data));

                // execute http post
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                String responseString = EntityUtils.toString(responseEntity);
                resultApi = new JSONObject(responseString);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Handle function call js from cordova
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        // Register the user id on first start
        if (action.equals("initApp")) {
            // Only an unregistered install (myID 0) contacts the server; an empty mark is sent and
            // the reply's myID is stored. With no connection or a failed request resultApi stays
            // null and 0 is saved, so the next initApp tries again.
            if (myID == 0) {
                sendToAPI("");
                myID = resultApi == null ? 0 : resultApi.getInt("myID");
                editor = cordova.getActivity().getSharedPreferences("Grammar.ID", Context.MODE_PRIVATE).edit();
                editor.putInt("myID", myID);
                editor.apply();
                editor.commit();
            }

            mDbH = new DBHelper(super.cordova.getContext());
            Log.d("myID", myID + " ");
        }

        // getListQuizById
        if (action.equals("getListQuiz")) {
            // Caches the level's questions in listQuiz_level for later getQuiz pages; data[0] is
            // the level number, e.g. "3" selects PackID Level_3.
            listQuiz_level = mDbH.listQuiz(data.getString(0));
            mDbH.close();
            // The level number is inserted unquoted, so JavaScript receives it as a number
            // literal, e.g. getListQuiz([...], 3).
            sendResultToJavascript(action + "(" + listQuiz_level + ", " + data.getString(0) + ")");
        }

        // getListLesson Page lesson
        if (action.equals("getListLessons")) {
            // mDbH is closed after each database action; SQLiteOpenHelper reopens its database on
            // the next getReadableDatabase or getWritableDatabase call.
            sendResultToJavascript(action + "(" + mDbH.listLesson() + ")");
            mDbH.close();
        }
        // view the lesson Page Lesson
        if (action.equals("viewLesson")) {
            showInterstitial(interstitialAd_1);
            // data[0] is the lesson id; the returned object is empty when no lesson matches it.
            sendResultToJavascript(action + "(" + mDbH.viewLesson(data.getString(0)) + ")");
            mDbH.close();
        }
        if (action.equals("getQuiz")) {
            // Shows an interstitial, or its fallback, each time a quiz page is opened.
            showInterstitial(interstitialAd_1);

            JSONArray dataListJSON = new JSONArray();

            // numQuiz numbers the questions 1 to 10 within the page, independent of their position
            // in the whole level.
            int numQuiz = 1;
            // data[1] is a 1-based page of ten questions: page 2 takes indices 10 to 19 of
            // listQuiz_level. The level must hold at least page*10 questions, otherwise
            // getJSONObject throws JSONException.
            for (int i = (Integer.parseInt(data.getString(1)) - 1) * 10; i < Integer.parseInt(data.getString(1)) * 10; i++) {
                // put changes the cached object itself, so the numQuiz field stays in
                // listQuiz_level for later pages and requests.
                dataListJSON.put(listQuiz_level.getJSONObject(i).put("numQuiz", numQuiz));
                numQuiz++;
            }

            // data[0] and data[1] are echoed back unquoted after the page array, so JavaScript
            // knows which level and page it received.
            sendResultToJavascript(action + "(" + dataListJSON + ", " + data.getString(0) + ", " + data.getString(1) + ")");
        }

        if (action.equals("setResult")) {
            // data[0] is an array of objects, each with an integer Id and a Mark, written back one
            // row at a time.
            mDbH.setResult(data.getJSONArray(0));
            mDbH.close();
        }

        if (action.equals("showInterstitial_2")) {
            showInterstitial(interstitialAd_2);
        }

        if (action.equals("reloadAds")) {
            // Switches to the second set of unit ids; adBanner below builds a banner only while
            // adView is still null, so an existing banner keeps its original unit id.
            BANNER_ID = "YOUR_ADMOB_BANNER_ID_2";
            INTERSTITIAL_ID_1 = "YOUR_ADMOB_INTERSTITIAL_ID_2";
            INTERSTITIAL_ID_2 = "YOUR_ADMOB_INTERSTITIAL_ID_3";

            // AdMob takes an interstitial's ad unit id once: new ones carry the second ids
            interstitialAd_1 = new InterstitialAd(cordova.getActivity());
            interstitialAd_2 = new InterstitialAd(cordova.getActivity());
            interstitialAd_1.setAdUnitId(INTERSTITIAL_ID_1);
            interstitialAd_2.setAdUnitId(INTERSTITIAL_ID_2);

            // The new interstitials replace the old references, so later showInterstitial calls
            // use the reloaded pair.
            adBanner();
            loadInterstitial(interstitialAd_1);
            loadInterstitial(interstitialAd_2);
        }

        if (action.equals("getReportData")) {
            // Each report row carries nbQuiz, noteQuiz and PackID; the loop adds two percentage
            // strings to each row in place.
            JSONArray dataListJSON = mDbH.getReportData();
            String progressQuiz;
            String progressNote;

            for (int i = 0; i < dataListJSON.length(); i++) {
                // Level_5 is divided by 73 and 730 while every other pack uses 60 and 600.
                if (dataListJSON.getJSONObject(i).getString("PackID").equals("Level_5")) {
                    // Example: nbQuiz 30 in Level_1 gives 30 / 60 * 100 = "50.00". The format uses
                    // the default locale, so the decimal separator may be a comma.
                    progressQuiz = String.format("%.2f", ((double) dataListJSON.getJSONObject(i).getInt("nbQuiz") / 73) * 100);
                    // Unlike progressQuiz this value is not multiplied by 100: noteQuiz 300 in
                    // Level_1 gives 300 / 600 = "0.50".
                    progressNote = String.format("%.2f", (double) dataListJSON.getJSONObject(i).getInt("noteQuiz") / 730);
                } else {
                    progressQuiz = String.format("%.2f", ((double) dataListJSON.getJSONObject(i).getInt("nbQuiz") / 60) * 100);
                    progressNote = String.format("%.2f", (double) dataListJSON.getJSONObject(i).getInt("noteQuiz") / 600);
                }
                dataListJSON.getJSONObject(i).put("progressQuiz", progressQuiz);
                dataListJSON.getJSONObject(i).put("progressNote", progressNote);
            }

            // serverAddress is wrapped in single quotes so it arrives as a JavaScript string; myID
            // and the connection flag are inserted as bare literals.
            sendResultToJavascript(action + "(" + dataListJSON + ",'" + serverAddress + "', " + myID + ", " + isConnectionActive() + ")");
            mDbH.close();
        }

        if (action.equals("setID")) {
            // data[0] must be a decimal integer string; anything else throws NumberFormatException
            // out of execute. The new id is saved to the same preferences file initialize reads.
            myID = Integer.parseInt(data.getString(0));
            editor = cordova.getActivity().getSharedPreferences("Grammar.ID", Context.MODE_PRIVATE).edit();
            editor.putInt("myID", myID);
            editor.apply();
            editor.commit();
        }

        if (action.equals("exitApp")) {
            cordova.getActivity().finish();
            // After the activity is asked to finish, System.exit ends the whole process at once,
            // so nothing in the plugin runs afterwards.
            System.exit(0);
        }

        if (action.equals("resetApp")) {
            // Clears every stored mark; after this getReportData counts no answered questions,
            // because its subquery skips empty marks.
            mDbH.resetApp();
            mDbH.close();
        }

        if (action.equals("sharedAction")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // data[0] becomes the share subject and data[1] and data[2] are joined by a newline to
            // form the body.
            String shareBody = data.getString(1) + "\n" + data.getString(2);

            intent.putExtra(Intent.EXTRA_SUBJECT, data.getString(0));
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            cordova.getActivity().startActivity(Intent.createChooser(intent, "Choose sharing method"));
        }

        // consent UE
        if (action.equals("consentEU")) {
            // The stored consent status is reset to UNKNOWN before checkConsentUE asks for an
            // update.
            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
            checkConsentUE();
            // Replies at once with the isEUArea flag from initialize, as the string "true" or
            // "false", before the asynchronous consent update or form has finished.
            callbackContext.success(String.valueOf(isEUArea));
        }

        // Every action, including an unknown one, reports true, so Cordova never treats an action
        // as invalid; results travel through sendResultToJavascript, except for consentEU, which
        // uses callbackContext.
        return true;
    }

    /**
     * Counts a network that is still connecting as active; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isConnectionActive() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getContext().getSystemService(cordova.getContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Loading runs on the UI thread; the listener requests a fresh ad whenever the shown one is
     * closed, so the same interstitial is ready again for the next show.
     */
    private void loadInterstitial(final InterstitialAd interstitialAd) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(buildAdRequest());

                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        interstitialAd.loadAd(buildAdRequest());
                    }
                });
            }
        });
    }

    /**
     * If the interstitial is loaded it is shown; otherwise a StartApp ad is shown in its place and
     * a new AdMob load is started for the next call.
     */
    private void showInterstitial(final InterstitialAd interstitialAd) {
        final Activity context = cordova.getActivity();

        // A null interstitial returns at once, before anything is posted to the UI thread.
        if (interstitialAd == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoaded and show are called on the UI thread inside the posted runnable, as the
                // ad object requires.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    StartAppAd.showAd(cordova.getContext());
                    interstitialAd.loadAd(buildAdRequest());
                }
            }
        });
    }

    // show consent form UE GDPR AdMob
    private void checkConsentUE() {
        // The consent update is asynchronous; the listener below runs once the SDK has resolved
        // the status for the given publisher ids.
        consentInformation = ConsentInformation.getInstance(cordova.getContext());
        String[] publisherIds = { "YOUR_PUBLISHER_ID" };

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // PERSONALIZED and NON_PERSONALIZED are stored as received. UNKNOWN opens a form
                // only when the request location is in the EEA or cannot be determined.
                switch(consentStatus) {
                    case PERSONALIZED:
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;

                    case NON_PERSONALIZED:
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;

                    case UNKNOWN:
                        // This check runs when the update returns, independently of the isEUArea
                        // flag computed at startup.
                        if (ConsentInformation.getInstance(cordova.getContext()).isRequestLocationInEeaOrUnknown()) {

                            URL privacyUrl = null;
                            try {
                                privacyUrl = new URL("http://www.server.example/privacy_policy_QCMEnglish.html");
                            } catch ( MalformedURLException e) {
                                e.printStackTrace();
                            }

                            // The form offers personalized and non-personalized ads; the user's
                            // choice is kept by the consent SDK, which buildAdRequest later reads.
                            form = new ConsentForm.Builder(cordova.getContext(), privacyUrl)
                                    .withListener(new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {
                                            Log.e("AdMob","Consent EU Show");
                                            // The form is shown only after onConsentFormLoaded, on
                                            // the UI thread; calling show before load completes
                                            // would find nothing to display.
                                            cordova.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showForm();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onConsentFormOpened() { }

                                        @Override
                                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                            Log.d("TTTX", "Form===>" + ConsentInformation.getInstance(cordova.getContext()).getConsentStatus());
                                        }

                                        @Override
                                        public void onConsentFormError(String errorDescription) { }
                                    })
                                    .withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()
                                    .build();

                            // load is asynchronous; showing happens in onConsentFormLoaded above.
                            form.load();
                        } else {
                            // Outside the EEA the status stays UNKNOWN and no form is shown.
                            Log.d("TTTX", "UNKNOWN ELSE");
                            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                        }
                        break;
                }
            }

            // Shows the form stored in the outer field; when form is null only log lines are
            // written.
            private void showForm() {
                if (form == null ) {
                    Log.d(TAG, "Consent form is null");
                }

                if (form != null ) {
                    Log.d(TAG, "Showing consent form");
                    form.show();
                } else {
                    Log.d(TAG, "Not Showing consent form");
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) { }
        });
    }

    /**
     * Outside the EEA every request is a plain one. Inside it, a stored NON_PERSONALIZED status
     * adds the non-personalized extras bundle; any other status also gets a plain request.
     */
    private AdRequest buildAdRequest() {
        if (!isEUArea) {
            return new AdRequest.Builder().build();
        } else {
            if (ConsentInformation.getInstance(cordova.getContext()).getConsentStatus().toString() == "NON_PERSONALIZED") {
                return new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                        .build();
            } else {
                return new AdRequest.Builder().build();
            }
        }
    }

    /**
     * Builds the AdMob network extras with "npa" set to "1", which AdMob reads as a request for
     * non-personalized ads.
     */
    private Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    // Banner AdMob
    private void adBanner() {
        Log.e("BANNER ID", BANNER_ID);

        final Activity context = cordova.getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call builds and loads a banner; once adView exists, later calls
                // post a runnable that does nothing.
                if (adView == null) {
                    adView = new AdView(cordova.getActivity());
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(BANNER_ID);

                    adView.setAdListener(new AdListener() {
                        // The WebView is looked up once, when the listener is created, and reused
                        // by all of its callbacks.
                        View mainView = getWebView();
                        public void onAdLoaded() {
                            Log.w("AdMob", "BannerAdLoaded");
                            if (mainView == null) {
                                Log.e("GenericAdPlugin", "Error: could not get main view");
                                return;
                            }
                            // Resize screen
                            parentView = (ViewGroup) mainView.getParent();

                            // If the WebView's parent is not already a LinearLayout, the WebView
                            // is moved into a new vertical one that becomes the activity's content
                            // view, leaving room for a banner beside it.
                            if (!(parentView instanceof LinearLayout)) {
                                parentView.removeView(mainView);
                                splitLayout = new LinearLayout(cordova.getActivity());
                                splitLayout.setOrientation(LinearLayout.VERTICAL);
                                // The container fills the screen; the WebView below gets weight 1,
                                // so it takes all the height the banner does not use.
                                splitLayout.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                                mainView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f ) );

                                splitLayout.addView(mainView);
                                cordova.getActivity().setContentView ( splitLayout );
                                parentView = splitLayout;
                            }

                            // A view can have only one parent, so the banner is detached from any
                            // earlier parent before being added again; otherwise addView would
                            // throw IllegalStateException.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }

                            // Index 0 places the banner above the WebView; otherwise it is
                            // appended below.
                            if (bannerAtTop) {
                                parentView.addView(adView, 0);
                            }else {
                                parentView.addView(adView);
                            }

                            // bringToFront and requestLayout make the resized layout take effect
                            // at once.
                            parentView.bringToFront();
                            parentView.requestLayout();

                            adView.setVisibility(View.VISIBLE);
                            mainView.requestFocus();
                        }

                        public void onAdClosed() {
                            // parentView may still be null if no ad has loaded yet, so it falls
                            // back to the WebView's current parent.
                            if (parentView == null) parentView = (ViewGroup) mainView.getParent();
                            parentView.removeView(adView);
                        }

                        // On an AdMob failure a StartApp banner is placed in the same vertical
                        // layout, but only when StartApp reports it as its first load.
                        public void onAdFailedToLoad(int errorCode) {
                            Banner startAppBanner = new Banner(cordova.getContext());
                            if (startAppBanner.isFirstLoad()) {
                                // Removes any AdMob banner that is already attached before the
                                // StartApp banner is inserted.
                                if (parentView != null) parentView.removeView(adView);
                                parentView = (ViewGroup) mainView.getParent();
                                if (!(parentView instanceof LinearLayout)) {
                                    parentView.removeView(mainView);
                                    splitLayout = new LinearLayout(cordova.getActivity());
                                    splitLayout.setOrientation(LinearLayout.VERTICAL);
                                    splitLayout.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                                    mainView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f ) );

                                    splitLayout.addView(mainView);
                                    cordova.getActivity().setContentView ( splitLayout );
                                    parentView = splitLayout;
                                }
                                parentView.addView(startAppBanner);
                            }
                        }
                        public void onAdOpened() {}
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        });
    }

    // Get Main View
    private View getWebView() {
        try {
            // If the webView object has a getView method, its result is the view actually on
            // screen; if the call fails for any reason, the webView object itself is cast to View.
            Method getViewMethod = webView.getClass().getMethod("getView");
            return (View) getViewMethod.invoke(webView);
        } catch (Exception ignore) {
        }

        return (View) webView;
    }

    /**
     * Opens a prebuilt database shipped as an asset: the constructor copies it into the app's
     * database folder when no copy exists, and onCreate and onUpgrade are empty, so the schema and
     * questions come from that file alone. Query methods convert rows to JSON for execute, which
     * closes the helper after each action.
     */
    public class DBHelper extends SQLiteOpenHelper {
        private String TAG = "DBHelper";
        // Database facts
        public static final String DATABASE_NAME = "grammar_db.db";
        /**
         * Raising this version only triggers onUpgrade, which does nothing, so an existing local
         * copy is kept and not recopied.
         */
        public static final int DATABASE_VERSION = 16;

        // Table Name
        public static final String TABLE_NAME_QUESTIONS = "Questions";
        public static final String TABLE_NAME_LESSONS = "Lessons";

        // Columns table Questions
        public static final String COLUMN_NAME_ID = "Id";
        public static final String COLUMN_NAME_QuestionName = "QuestionName";
        public static final String COLUMN_NAME_Description = "Description";
        public static final String COLUMN_NAME_Mark = "Mark";
        public static final String COLUMN_NAME_PackID = "PackID";
        public static final String COLUMN_NAME_A = "A";
        public static final String COLUMN_NAME_B = "B";
        public static final String COLUMN_NAME_C = "C";
        public static final String COLUMN_NAME_D = "D";
        public static final String COLUMN_NAME_Correct = "Correct";

        // Columns table Lesson
        public static final String COLUMN_NAME_ID_LESSON = "id_Lesson";
        public static final String COLUMN_NAME_TITLE_LESSON = "title_Lesson";
        public static final String COLUMN_NAME_CONTENT_LESSON = "content_Lesson";

        public static final String COLUMN_NAME_E = "E";

        private SQLiteDatabase db;
        private String DB_PATH;
        /**
         * bytes_copied and blocks_copied only feed the copy log; the constructor zeroes them
         * before each copy.
         */
        private int bytes_copied = 0;
        private int buffer_size = 1024;
        private int blocks_copied = 0;
        private Context mContext;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
            // The copy happens while the helper is being built, before SQLiteOpenHelper opens
            // anything, so the first open finds the asset's tables.
            if(!checkDataBase()){
                bytes_copied = 0;
                blocks_copied = 0;
                createDataBase();
            }

        }

        /**
         * Copies the asset only when no database file exists. If copying fails, the partial file
         * is deleted so the next start tries again from scratch, then a RuntimeException ends the
         * call.
         */
        public void createDataBase() {
            boolean dbExist = checkDataBase();
            if(!dbExist){
                try {
                    copyDataBase();
                } catch (IOException e) {
                    File f = new File(mContext.getDatabasePath(DATABASE_NAME).getPath());
                    if (f.exists()) { f.delete(); }
                    e.printStackTrace();
                    throw new RuntimeException("Error copying database (see stack-trace above)");
                }
            }
        }

        /**
         * Check if the database already exist to avoid re-copying the file each time you open the application.
         * The final part of the path is the actual filename of the database.
         * @return true if it exists, false if it doesn't
         */
        private boolean checkDataBase(){
            // Besides checking for the file, this creates the database folder when it is missing,
            // so copyDataBase can open its output stream there.
            File dbFile = new File(mContext.getDatabasePath(DATABASE_NAME).getPath());
            if (dbFile.exists()){
                return true;
            } else {
                File directory = dbFile.getParentFile();

                if (!directory.exists()) {
                    dbFile.getParentFile().mkdirs();
                    directory.mkdirs();
                }
            }
            return false;
        }

        /**
         * Streams the asset into the database path in buffer_size (1024-byte) blocks; e.g. a
         * 2500-byte asset is written as blocks of 1024, 1024 and 452 bytes.
         */
        private void copyDataBase() throws IOException {
            InputStream assetsDB = mContext.getAssets().open(DATABASE_NAME);

            File fileDB = new File(mContext.getDatabasePath(DATABASE_NAME).toString());

            OutputStream dbOut = new FileOutputStream(fileDB);

            byte[] buffer = new byte[buffer_size];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = assetsDB.read(buffer)) > 0) {
                blocks_copied += 1;
                Log.d(TAG, "Ateempting copy of block " + String.valueOf(blocks_copied) + " which has " + String.valueOf(length) + " bytes.");
                dbOut.write(buffer, 0, length);
                bytes_copied += length;
            }
            dbOut.flush();
            dbOut.close();
            assetsDB.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {}
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

        /**
         * Also closes the db field when it is set, then lets SQLiteOpenHelper close its own
         * connection.
         */
        @Override
        public synchronized void close() {
            if(db != null) {
                db.close();
            }
            super.close();
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        // Insert query on table Question
        public boolean insertQuestion(String QuestionName, String Description, String Mark, String A, String B, String C, String D, String E, String PackID, String Correct) {
            // Inserts one question row; it returns true whatever insert reports, including -1 on
            // failure.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NAME_QuestionName, QuestionName);
            contentValues.put(COLUMN_NAME_Description, Description);
            contentValues.put(COLUMN_NAME_Mark, Mark);
            contentValues.put(COLUMN_NAME_PackID, PackID);
            contentValues.put(COLUMN_NAME_A, A);
            contentValues.put(COLUMN_NAME_B, B);
            contentValues.put(COLUMN_NAME_C, C);
            contentValues.put(COLUMN_NAME_D, D);
            contentValues.put(COLUMN_NAME_E, E);
            contentValues.put(COLUMN_NAME_Correct, Correct);
            db.insert(TABLE_NAME_QUESTIONS, null, contentValues);

            return true;
        }

        // Get data by query a row table Questions
        public Cursor getData(int id) {
            SQLiteDatabase db = this.getReadableDatabase();
            // The id is joined into the SQL text; the caller owns the returned cursor and must
            // close it.
            Cursor res =  db.rawQuery("SELECT * FROM " + TABLE_NAME_QUESTIONS + " WHERE " + COLUMN_NAME_ID + "=" + id + "", null );
            return res;
        }

        // Count rows of table Questions
        public int numberOfRows() {
            SQLiteDatabase db = this.getReadableDatabase();
            // Counts every row in Questions; initialize calls it mainly to open the database.
            int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME_QUESTIONS);
            return numRows;
        }

        // Update query table Questions
        public boolean updateQuestion(Integer idQuestion, String mark) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NAME_Mark, mark);
            // Writes the mark to the row whose Id matches; returns true even when no row matched.
            db.update(TABLE_NAME_QUESTIONS, contentValues, COLUMN_NAME_ID + " = ? ", new String[]{Integer.toString(idQuestion)});
            return true;
        }

        // Delete query table Questions
        public Integer deleteQuestion(Integer idQuestion) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Returns the number of rows deleted, 0 when no row has that Id.
            return db.delete(TABLE_NAME_QUESTIONS, COLUMN_NAME_ID + " = ? ", new String[]{Integer.toString(idQuestion)});
        }

        // List data of table Lesson
        public JSONArray listLesson() {
            SQLiteDatabase db = this.getReadableDatabase();
            // Selects only id and title; lesson content is fetched separately by viewLesson.
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_NAME_ID_LESSON + ", " + COLUMN_NAME_TITLE_LESSON + " FROM " + TABLE_NAME_LESSONS, null);
            JSONArray lessonList = new JSONArray();

            // The break at the end means this loop body runs at most once. On an empty cursor
            // moveToFirst fails, isAfterLast is already true, and the empty array is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToFirst ()) {
                // The do/while reads the first row and advances until moveToNext returns false
                // after the last row.
                if (cursor.getCount() > 0) {
                    do {
                        try {
                            JSONObject itemObject = new JSONObject();

                            int column_id_lesson = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID_LESSON);
                            int id = cursor.getInt(column_id_lesson);
                            itemObject.put(COLUMN_NAME_ID_LESSON, id);

                            int column_title_lesson = cursor.getColumnIndexOrThrow(COLUMN_NAME_TITLE_LESSON);
                            String title_lesson = cursor.getString(column_title_lesson);
                            itemObject.put(COLUMN_NAME_TITLE_LESSON, title_lesson);

                            lessonList.put(itemObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } while (cursor.moveToNext());
                }

                break;
            }

            cursor.close();
            return lessonList;
        }

        // Get content of table Lesson
        public JSONObject viewLesson(String ID) {
            SQLiteDatabase db = this.getReadableDatabase();
            // The id is bound as a parameter; only the first matching row's content is read, so
            // the object holds at most one content_Lesson field.
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_NAME_CONTENT_LESSON + " FROM " + TABLE_NAME_LESSONS + " WHERE " + COLUMN_NAME_ID_LESSON + " = ? ;", new String[] { ID });
            JSONObject lessonList = new JSONObject();

            // Same single-pass loop as listLesson: without a match the body is skipped and an
            // empty object is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToFirst ()) {
                if (cursor.getCount() > 0) {
                    try {
                        int column_content_lesson = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTENT_LESSON);
                        String content_lesson = cursor.getString(column_content_lesson);

                        lessonList.put(COLUMN_NAME_CONTENT_LESSON, content_lesson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }

            cursor.close();
            return lessonList;
        }

        // Get list data of table Question by Level
        public JSONArray listQuiz(String level) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Fetches every question in the pack "Level_" + level in table order; getQuiz later
            // slices this list in pages of ten by position.
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_NAME_ID + ", " + COLUMN_NAME_QuestionName + ", " + COLUMN_NAME_Description
                    + ", " + COLUMN_NAME_PackID + ", " + COLUMN_NAME_A + ", " + COLUMN_NAME_B + ", "
                    + COLUMN_NAME_C + ", " + COLUMN_NAME_D + ", " + COLUMN_NAME_E + ", " + COLUMN_NAME_Correct + ", " + COLUMN_NAME_Mark + " FROM "
                    + TABLE_NAME_QUESTIONS + " WHERE " + COLUMN_NAME_PackID + " = ? ;", new String[] { "Level_" + level});
            JSONArray quizList = new JSONArray();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToFirst ()) {
                if (cursor.getCount() > 0) {
                    do {
                        try {
                            JSONObject itemObject = new JSONObject();

                            int column_id_question = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
                            // Id is read as text here, while setResult reads it back with getInt
                            // from the objects JavaScript sends.
                            String id = cursor.getString(column_id_question);
                            itemObject.put(COLUMN_NAME_ID, id);

                            int column_questionName = cursor.getColumnIndexOrThrow(COLUMN_NAME_QuestionName);
                            String questionName = cursor.getString(column_questionName);
                            itemObject.put(COLUMN_NAME_QuestionName, questionName);

                            int column_Description = cursor.getColumnIndexOrThrow(COLUMN_NAME_Description);
                            String Description = cursor.getString(column_Description);
                            itemObject.put(COLUMN_NAME_Description, Description);

                            int column_A = cursor.getColumnIndexOrThrow(COLUMN_NAME_A);
                            String A = cursor.getString(column_A);
                            itemObject.put(COLUMN_NAME_A, A);

                            int column_B = cursor.getColumnIndexOrThrow(COLUMN_NAME_B);
                            String B = cursor.getString(column_B);
                            itemObject.put(COLUMN_NAME_B, B);

                            int column_C = cursor.getColumnIndexOrThrow(COLUMN_NAME_C);
                            String C = cursor.getString(column_C);
                            itemObject.put(COLUMN_NAME_C, C);

                            int column_D = cursor.getColumnIndexOrThrow(COLUMN_NAME_D);
                            String D = cursor.getString(column_D);
                            itemObject.put(COLUMN_NAME_D, D);

                            int column_E = cursor.getColumnIndexOrThrow(COLUMN_NAME_E);
                            String E = cursor.getString(column_E);
                            itemObject.put(COLUMN_NAME_E, E);

                            int column_Correct = cursor.getColumnIndexOrThrow(COLUMN_NAME_Correct);
                            String Correct = cursor.getString(column_Correct);
                            itemObject.put(COLUMN_NAME_Correct, Correct);

                            int column_Mark = cursor.getColumnIndexOrThrow(COLUMN_NAME_Mark);
                            String Mark = cursor.getString(column_Mark);
                            itemObject.put(COLUMN_NAME_Mark, Mark);

                            quizList.put(itemObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } while (cursor.moveToNext());
                }

                // Leaves the outer loop after one pass, once the inner do/while has read every
                // row.
                break;
            }

            cursor.close();
            return quizList;
        }

        // Update set a result by ID
        public void setResult(JSONArray dataListJSON) throws JSONException {
            // Each element must carry Id and Mark; a missing key throws JSONException, and earlier
            // updates in the loop stay written.
            for (int i = 0; i < dataListJSON.length(); i++) {
                updateQuestion(
                        dataListJSON.getJSONObject(i).getInt(COLUMN_NAME_ID),
                        dataListJSON.getJSONObject(i).getString(COLUMN_NAME_Mark)
                );
            }
        }

        // Create report score
        public JSONArray getReportData() {
            SQLiteDatabase db = this.getReadableDatabase();
            // Groups rows by PackID. nbQuiz counts rows with a non-empty Mark and divides by 10 in
            // integer arithmetic, e.g. 25 marked rows give 2; noteQuiz is the sum of the marks
            // divided by 10.
            Cursor cursor = db.rawQuery("SELECT (SELECT Count(*)/10 FROM questions B WHERE B.PackID = A.PackID AND B.Mark != '') AS nbQuiz, (sum(Mark)/10) AS noteQuiz, PackID FROM questions A GROUP BY PackID;", null);
            JSONArray reportList = new JSONArray();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    do {
                        try {
                            JSONObject itemObject = new JSONObject();

                            int column_nbQuiz = cursor.getColumnIndexOrThrow("nbQuiz");
                            // getInt truncates any fractional value the query returns.
                            int nbQuiz = cursor.getInt(column_nbQuiz);
                            itemObject.put("nbQuiz", nbQuiz);

                            int column_noteQuiz = cursor.getColumnIndexOrThrow("noteQuiz");
                            int noteQuiz = cursor.getInt(column_noteQuiz);
                            itemObject.put("noteQuiz", noteQuiz);

                            int column_PackID = cursor.getColumnIndexOrThrow(COLUMN_NAME_PackID);
                            String PackID = cursor.getString(column_PackID);
                            itemObject.put(COLUMN_NAME_PackID, PackID);

                            reportList.put(itemObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } while (cursor.moveToNext());
                }

                break;
            }

            cursor.close();
            return reportList;
        }

        // Update reset result all IDs
        public void resetApp() {
            // The null where clause updates every row, setting every Mark to an empty string.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NAME_Mark, "");
            db.update(TABLE_NAME_QUESTIONS, contentValues, null, null);
        }
    }
}
