/*
 * Talks to the server for two geofence events: acknowledging received geofences with an HTTP PUT
 * to each one's acknowledge href, and reporting enter or exit crossings with an HTTP POST to the
 * geofence's transition href. Each request runs in its own AsyncTask with a fresh HttpClient that
 * is shut down afterwards, and carries the mobile id and API key from secure preferences as
 * headers. Socket timeouts and unknown hosts are retried through RetryAsync with a growing delay;
 * other failures are reported to analytics and dropped. sendTransitionNotifications also filters
 * crossings by last direction and location accuracy, updates the stored direction, and posts a
 * pipe-separated record of every triggering event to a logging endpoint.
 */
package com.valdanex.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.valdanex.ValdanexApplication;
import com.valdanex.geofence.models.GeofenceCrossingStore;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.util.SecurePreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends geofence acknowledgements and transition notifications to the server.
 */
public class GeofenceNetwork {
    /**
     * Base backoff step; RetryAsync multiplies it by the retry count.
     */
    private static final int FIVE_SECONDS = 5 * 1000;
    /**
     * Time allowed to establish a connection, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 15 * 1000;
    /**
     * Time allowed to wait for data once connected, in milliseconds; slightly longer than the
     * connect timeout.
     */
    private static final int SOCKET_TIMEOUT = 17 * 1000;
    /**
     * Fixes with an accuracy radius of 750 m or more are rejected, because the comparison is
     * strictly less than.
     */
    private static final int MAX_ACCURACY_IN_METERS = 750;

    private SimpleGeofenceStore store;
    private GeofenceCrossingStore crossingStore;
    private SharedPreferences mPrefs;

    public GeofenceNetwork(Context context) {
        store = new SimpleGeofenceStore(context);
        crossingStore = new GeofenceCrossingStore(context);
        mPrefs = new SecurePreferences(context);

    }

    /**
     * Target of sendLogstashData; only the per-transition log record is posted here.
     */
    private static final String KIBANA_SERVER = "https://logstash.example:9999/geofence/android";


    /**
     * Only enter and exit transitions are treated as valid.
     */
    public static boolean isValidGeofenceTransition(int transition) {
        // Dwell and any other transition codes return false.
        return isEnterTransition(transition) || isExitTransition(transition);
    }

    public static boolean isEnterTransition(int transition) {
        return transition == Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    public static boolean isExitTransition(int transition) {
        return transition == Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    /**
     * Passed to RetryAsync as its third parameter to choose which request to repeat; any value
     * other than ACTION_ACKNOWLEDGE is treated as a transition.
     */
    private static final String ACTION_ACKNOWLEDGE = "acknowledge";
    private static final String ACTION_TRANSITION = "transition";

    public void sendGeofenceAcknowledgements() {
        // Iterate through our locally stored geofences.
        // If the hrefAcknowledge is present, send a callback to acknowledge the existence of this geofence.
        List<SimpleGeofence> allGeofences = store.getAll();
        for (SimpleGeofence geofence : allGeofences) {
            String acknowledgeHref = geofence.getHrefAcknowledge();
            // Geofences without an acknowledge href are skipped, and an empty store sends nothing.
            if (acknowledgeHref != null && !acknowledgeHref.isEmpty()) {
                // Each acknowledgement starts at retry count 0 and runs in its own task, so
                // requests are not awaited and may finish in any order.
                acknowledgeGeofence(acknowledgeHref, 0);
            }

        }
    }

    private void acknowledgeGeofence(String hrefAcknowledge, int retryCount) {
        final String hrefAcknowledgeFinal = hrefAcknowledge;
        // The count is raised before the request, so a first failure schedules retry 1.
        final int retryCountFinal = retryCount + 1;
        AsyncTask<Void, Void, Void> acknowledgeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... urls) {
                // A new client is created per request and shut down in finally, so no connection
                // is reused across attempts.
                HttpClient httpClient = getHttpClient();
                HttpPut put = new HttpPut(hrefAcknowledgeFinal);
                put.addHeader("X-MobileId", getMobileId());
                put.addHeader("X-ApiKey", getApiKey());
                try {
                    putAcknowledgeGeofence(httpClient, put);
                } catch (SocketTimeoutException ste) {
                    // Only timeouts and unknown hosts are treated as transient and retried.
                    retryAcknowledgeGeofence(retryCountFinal, hrefAcknowledgeFinal, ste);
                } catch (UnknownHostException uhe) {
                    retryAcknowledgeGeofence(retryCountFinal, hrefAcknowledgeFinal, uhe);
                } catch (Exception e) {
                    // Any other failure is reported once and not retried.
                    sendAcknowledgeGeofenceException(e);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        acknowledgeTask.execute();
    }

    private void putAcknowledgeGeofence(HttpClient httpClient, HttpPut put)
            throws IOException {
        StatusLine response;
        // Wall-clock time of the request alone, reported in milliseconds as an analytics timing
        // hit.
        long acknowledgeStart = System.currentTimeMillis();
        HttpResponse responsePut = httpClient.execute(put);
        long acknowledgeDuration = System.currentTimeMillis() - acknowledgeStart;
        ValdanexApplication.sendGoogleAnalyticsTiming("GeofenceNetwork", "acknowledgeGeofence", "duration", acknowledgeDuration);

        // An error status such as 500 does not throw, so it is only recorded in analytics and
        // never retried.
        response = responsePut.getStatusLine();
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofenceStatus", Integer.toString(response.getStatusCode()));
        Log.d("myValdanexMobile", "acknowledgeGeofence status: " + response.toString());
        // A second success event, this one labelled with the mobile id.
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofence", getMobileId());
    }

    private void retryAcknowledgeGeofence(int retryCount, String hrefAcknowledge, Exception e) {
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofence", "timeout");
        Log.d("myValdanexMobile", "acknowledgeGeofence Exception: " + e.toString());
        // Retry counts run from 1 to 3, so an acknowledgement gets at most four attempts, with
        // waits of 5, 10 and 15 seconds before the retries.
        if (retryCount < 4) {
            Log.d("myValdanexMobile", "acknowledgeGeofence retryCount: " + retryCount);
            RetryAsync retryAsync = new RetryAsync();
            // The count is passed as a string because RetryAsync takes only String parameters.
            retryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hrefAcknowledge, Integer.toString(retryCount), ACTION_ACKNOWLEDGE);
        } else {
            Log.d("myValdanexMobile", "acknowledgeGeofence Out of Retries");
            ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofence", "outOfRetries");
        }
    }

    private void sendAcknowledgeGeofenceException(Exception e) {
        e.printStackTrace();
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofenceFailure", e.getClass().getCanonicalName());
        // The exception hit is marked non-fatal and carries the mobile id, not the stack trace;
        // the trace goes only to the system log.
        ValdanexApplication.sendGoogleAnalyticsException("acknowledgeGeofence Exception: X-MobileId: " + getMobileId(), false);
    }

    public void sendTransitionNotifications(int transition, List<Geofence> triggeringGeofences, Location location) {

        // One fix's accuracy is applied to every geofence in the list.
        float locationAccuracy = location.getAccuracy();

        // Post the transition to all geofences that "trigger."
        for (Geofence geofence : triggeringGeofences) {
            // Lookup local geofence by ID
            SimpleGeofence localGeofence = store.getGeofence(geofence.getRequestId());
            int lastCrossingDirectionLocal = localGeofence.getLastCrossingDirection();
            // Transitions are the Play Services codes, compared as plain integers with the stored
            // direction.
            boolean transitionDiffersFromLastCrossing = lastCrossingDirectionLocal != transition;
            Long secondsSinceLastCrossing = localGeofence.secondsSinceLastCrossing();
            boolean accuracyIsWithinLimits = locationAccuracy < MAX_ACCURACY_IN_METERS;

            // A repeat of the last recorded direction, such as a second enter with no exit in
            // between, is not posted and changes no stored state.
            if (!transitionDiffersFromLastCrossing) {
                ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "matchesLastCrossing", SimpleGeofence.transitionToString(transition));
                Log.d("myValdanexMobile", "transitionMatchesLastCrossing: " + localGeofence.getName() + " transition: " + SimpleGeofence.transitionToString(transition));
            } else if (accuracyIsWithinLimits) {
                // Posted with retry count 0; the request runs asynchronously, and the state below
                // is updated whether or not it later succeeds.
                sendTransitionNotification(localGeofence.getTransitionHref(transition), 0);
                // Only record a crossing once a previous direction is known.
                if (lastCrossingDirectionLocal != 0) {
                    crossingStore.addCrossing(transition, localGeofence);
                }
                Log.d("myValdanexMobile", "secondsSinceLastCrossing: " + Long.toString(secondsSinceLastCrossing));
                ValdanexApplication.sendGoogleAnalyticsValueEvent("GeofenceNetwork", "secondsSinceLastCrossing", "", secondsSinceLastCrossing);

                // This valid crossing is now the last crossing.
                localGeofence.setLastCrossingDirection(transition);
                // Written back to the store, so later calls, which look the geofence up there,
                // compare against this direction.
                store.setGeofence(localGeofence);
            } else {
                Log.d("myValdanexMobile", "accuracyTooHigh: " + locationAccuracy);
                // The accuracy is truncated to whole meters for the value event, so 812.6 m is
                // sent as 812.
                ValdanexApplication.sendGoogleAnalyticsValueEvent("GeofenceNetwork", "locationAccuracy", "tooHigh", (long) locationAccuracy);
            }

            // Runs for every triggering geofence whichever branch was taken, so rejected crossings
            // are logged too.
            logTransitionEvent(location, transition, localGeofence, lastCrossingDirectionLocal, secondsSinceLastCrossing, accuracyIsWithinLimits, transitionDiffersFromLastCrossing);
        }
    }

    /**
     * Follows the same request pattern as acknowledgeGeofence, but uses POST and allows more
     * retries.
     */
    private void sendTransitionNotification(String transitionHref, int retryCount) {
        final String hrefCallback = transitionHref;
        final int retryCountFinal = retryCount + 1;
        AsyncTask<Void, Void, Void> transitionTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... urls) {
                HttpClient httpClient = getHttpClient();
                Log.d("myValdanexMobile", "Geofence transition detected. POSTing to: " + hrefCallback);
                HttpPost post = new HttpPost(hrefCallback);
                post.addHeader("X-MobileId", getMobileId());
                post.addHeader("X-ApiKey", getApiKey());
                try {
                    postTransitionNotification(httpClient, post);
                } catch (SocketTimeoutException ste) {
                    retrySendTransitionNotification(hrefCallback, retryCountFinal, ste);
                } catch (UnknownHostException uhe) {
                    retrySendTransitionNotification(hrefCallback, retryCountFinal, uhe);
                } catch (Exception e) {
                    sendTransitionNotificationException(e);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        transitionTask.execute();
    }

    private void postTransitionNotification(HttpClient httpClient, HttpPost httpPost)
            throws IOException {
        StatusLine response;
        long postStart = System.currentTimeMillis();
        HttpResponse responsePost = httpClient.execute(httpPost);
        long postDuration = System.currentTimeMillis() - postStart;
        ValdanexApplication.sendGoogleAnalyticsTiming("GeofenceNetwork", "sendTransitionNotification", "duration", postDuration);
        response = responsePost.getStatusLine();
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "sendTransitionNotificationStatus", Integer.toString(response.getStatusCode()));
        Log.d("myValdanexMobile", "sendTransitionNotification status: " + response.toString());
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "sendTransitionNotification", getMobileId());
    }

    private void retrySendTransitionNotification(String hrefCallback, int retryCount, Exception e) {
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "sendTransitionNotification", "timeout");
        Log.d("myValdanexMobile", "sendTransitionNotification Exception: " + e.toString());
        // Retry counts run from 1 to 10, giving at most eleven attempts; the last wait is 50
        // seconds, and the waits total 275 seconds.
        if (retryCount < 11) {
            Log.d("myValdanexMobile", "sendTransitionNotification retryCount: " + retryCount);
            RetryAsync retryAsync = new RetryAsync();
            retryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hrefCallback, Integer.toString(retryCount), ACTION_TRANSITION);
        } else {
            Log.d("myValdanexMobile", "acknowledgeGeofence Out of Retries");
            ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "acknowledgeGeofence", "outOfRetries");
        }
    }

    private void sendTransitionNotificationException(Exception e) {
        e.printStackTrace();
        ValdanexApplication.sendGoogleAnalyticsEvent("GeofenceNetwork", "sendTransitionNotification", e.getClass().getCanonicalName());
        ValdanexApplication.sendGoogleAnalyticsException("sendTransitionNotification Exception: X-MobileId: " + getMobileId(), false);
    }

    /**
     * Posts one transition without the direction and accuracy checks of
     * sendTransitionNotifications and without updating stored state; an unknown id does nothing.
     */
    public void sendNotficationByGeofenceId(String geofenceId, int transition) {
        SimpleGeofence geofence = store.getGeofence(geofenceId);
        if (geofence != null) {
            sendTransitionNotification(geofence.getTransitionHref(transition), 0);
        }
    }


    private HttpClient getHttpClient() {

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        // The user agent is taken from the platform's "http.agent" system property.
        httpClient.getParams().setParameter(
                CoreProtocolPNames.USER_AGENT,
                System.getProperty("http.agent"));

        return httpClient;

    }

    private String getMobileId() {
        // Read on each call, so a changed id is used from the next request on; a missing value
        // gives "".
        return mPrefs.getString("mobile_id", "");
    }

    private String getApiKey() {
        // Read fresh on each request, like the mobile id; a missing key gives "".
        return mPrefs.getString("api_key", "");
    }

    private class RetryAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String href =  params[0];
                // The params are the href, the retry count as text, and the action, in that order,
                // as built by the two retry methods.
                int retryCount = Integer.parseInt( params[1]);
                String action = params[2];

                // The sleep holds this pool worker, not the serial executor that the other tasks
                // share, for the whole backoff. For example, retry 3 sleeps 15000 ms.
                int sleepDuration = FIVE_SECONDS*retryCount;
                Log.e("myValdanexMobile","sleepingFor:"+ Integer.toString(sleepDuration));
                Thread.sleep(sleepDuration);
                Log.e("myValdanexMobile","doneSleeping");
                if (action.equals(ACTION_ACKNOWLEDGE)) {
                    acknowledgeGeofence(href, retryCount);
                }
                else {
                    sendTransitionNotification(href,  retryCount);
                }

            } catch (Exception e) {
                // Any exception here, such as an interrupted sleep, is logged and ends that retry
                // chain.
                Log.e("myValdanexMobile","async exception:"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }



    private void sendLogstashData(final String data) {
        AsyncTask<Void, Void, Void> logstashTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... urls) {
                StatusLine response;

                HttpClient httpClient = getHttpClient();

                HttpPost httpPost = new HttpPost(KIBANA_SERVER);
                StringEntity stringEntity = null;
                try {
                    // If encoding fails, the entity stays null and the post is sent without a
                    // body.
                    stringEntity = new StringEntity(data);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpPost.setEntity(stringEntity);
                try {
                    HttpResponse responsePost = httpClient.execute(httpPost);
                    response = responsePost.getStatusLine();
                    Log.d("myValdanexMobile", "sendLogstashData status: " + response.toString());
                } catch (Exception e) {
                    // Logging is best effort; failures are ignored.
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }
        };
        logstashTask.execute();
    }

    private void logTransitionEvent(Location location, int transition, SimpleGeofence geofence, int lastCrossingDirectionLocal, Long secondsSinceLastCrossing, boolean accuracyIsWithinLimits, boolean transitionDiffersFromLastCrossing) {
        // Each field is built as key=value, using the short keys as they stand.
        String gname = "gname=" + geofence.getName();
        String gid = "gid=" + geofence.getId();
        String glcd = "glcd=" + SimpleGeofence.transitionToString(lastCrossingDirectionLocal);
        String gawl = "gawl=" + accuracyIsWithinLimits;
        String gdlcd = "gdlcd=" + transitionDiffersFromLastCrossing;
        String lat = "lat=" + location.getLatitude();
        String lng = "lng=" + location.getLongitude();
        String spd = "spd=" + location.getSpeed();
        String prov = "prov=" + location.getProvider();
        String acc = "acc=" + location.getAccuracy();
        String ext = "ext=" + location.getExtras();
        String bear = "bear=" + location.getBearing();
        String alt = "alt=" + location.getAltitude();
        // Unboxes the Long seconds value into text.
        String ssc = "ssc=" + Long.toString(secondsSinceLastCrossing);
        String transString = "trans=" + SimpleGeofence.transitionToString(transition);

        // Joins sixteen fields with "|", for example "mobile_id=m1|gname=Home|gid=7|...", ending
        // with the "trans=" field.
        List<String> logStrings = Arrays.asList("mobile_id=" + getMobileId(), gname, gid, glcd, gawl, gdlcd, lat, lng, spd, prov, acc, ext, bear, alt, ssc, transString);
        String logString = TextUtils.join("|", logStrings);
        sendLogstashData(logString);
        // Each field is also written to the system log, most of them at error level.
        Log.e("myValdanexMobile", gname);
        Log.e("myValdanexMobile", gid);
        Log.e("myValdanexMobile", glcd);
        Log.e("myValdanexMobile", gawl);
        Log.e("myValdanexMobile", gdlcd);
        Log.e("myValdanexMobile", lat);
        Log.e("myValdanexMobile", lng);
        Log.e("myValdanexMobile", spd);
        Log.e("myValdanexMobile", prov);
        Log.e("myValdanexMobile", acc);
        Log.e("myValdanexMobile", ext);
        Log.e("myValdanexMobile", bear);
        Log.e("myValdanexMobile", alt);
        Log.d("myValdanexMobile", ssc);
        Log.d("myValdanexMobile", transString);
    }
}
