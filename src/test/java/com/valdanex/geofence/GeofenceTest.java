/*
 * Robolectric tests for geofence handling: storing the geofences the page sends, acknowledging
 * each one to the server, registering them while the geofence service runs, and posting enter and
 * exit crossings. Before each test a local server answering 200 is started, the app is made ready,
 * and a mobile id and API key are stored; every expected request line carries these two values
 * after the method and path. The geofence JSON points each acknowledge, enter and exit link at
 * that server, so nextRequest can read back what was sent. Crossings are simulated by broadcasting
 * a GeofencingEvent-shaped intent to the transition receiver, and registration is read from the
 * newest log line under the GeofencingClient tag.
 */
package com.valdanex.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.valdanex.AppTestBase;
import com.valdanex.geofence.models.SimpleGeofenceStore;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends AppTestBase {
    private String base;
    private Context app;

    @Before
    public void setUp() throws Exception {
        base = startServer(200, "");
        startReadyApp();
        app = RuntimeEnvironment.getApplication();
        bridge().setStoredValue("mobile_id", "mobile-1");
        bridge().setStoredValue("api_key", "key-1");
        // Idling lets any main-looper work posted by the two writes finish before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one JSON object per id, all at the same point with radius 200 and links under the
     * test server. For example, ids g1 and g2 give hrefEnter values base/enter/g1 and
     * base/enter/g2. A comma is added only once the buffer holds more than the opening bracket, so
     * the first object gets none.
     */
    private String geofencesJson(String... ids) {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"name\":\"Site ").append(id)
                    .append("\",\"latitude\":\"44.9\",\"longitude\":\"-93.2\",\"radius\":200,\"hrefAcknowledge\":\"")
                    .append(base).append("/ack/").append(id).append("\",\"hrefEnter\":\"").append(base).append("/enter/")
                    .append(id).append("\",\"hrefExit\":\"").append(base).append("/exit/").append(id).append("\"}");
        }
        return json.append("]").toString();
    }

    /**
     * Sends the geofences and consumes one acknowledging PUT per id, so that later nextRequest
     * calls see only the requests a test is about; the order of the acknowledgements is not
     * checked here.
     */
    private void setGeofencesAcknowledged(String... ids) throws Exception {
        bridge().setGeofences(geofencesJson(ids));
        for (int i = 0; i < ids.length; i++) {
            assertTrue(nextRequest().startsWith("PUT /ack/"));
        }
    }

    /**
     * Builds the intent the receiver reads as a geofencing event for one id, with a location whose
     * accuracy the caller picks. It then idles the main looper so the broadcast has been handled
     * before the caller checks results.
     */
    private void cross(String id, int transition, float accuracy) {
        Location location = new Location("gps");
        location.setAccuracy(accuracy);
        Intent event = new Intent(app, GeofenceTransitionReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {id})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        app.sendBroadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastRegistration() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GeofencingClient");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Makes the activity manager list GeofenceService as running, so code that looks for a running
     * service behaves as if it were started, without one being built.
     */
    private void markServiceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GeofenceService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    @Test
    public void setGeofencesStoresRegistersWhileRunningAndAcknowledgesEach() throws Exception {
        markServiceRunning();
        // With the service listed as running, setting geofences must register them at once as well
        // as store them.
        bridge().setGeofences(geofencesJson("g1", "g2"));

        assertEquals(2, new SimpleGeofenceStore(app).getAll().size());
        // The replace accepts the two ids in either order in the registration message.
        assertEquals("registered [g1, g2]", lastRegistration().replace("g2, g1", "g1, g2"));
        // The two acknowledgements may arrive in either order, so each must match the pattern and
        // the two must differ.
        String first = nextRequest();
        String second = nextRequest();
        assertTrue(first, first.matches("PUT /ack/g[12] mobile-1 key-1 "));
        assertTrue(second, second.matches("PUT /ack/g[12] mobile-1 key-1 ") && !second.equals(first));
    }

    @Test
    public void acknowledgementWaitingToRetryHoldsUpNoOtherRequest() throws Exception {
        // Only the acknowledge link points at a host that cannot be reached, so that PUT fails and
        // waits to retry, while the enter and exit links still reach the test server.
        bridge().setGeofences(geofencesJson("g1").replace(base + "/ack/", "http://nohost.invalid/ack/"));
        // Polls for up to 200 times 50 ms, ten seconds, until the retry wait is logged under the
        // app tag; if it never appears, the loop simply ends and the test goes on.
        for (int i = 0; i < 200 && !ShadowLog.getLogsForTag("myValdanexMobile").toString().contains("sleepingFor"); i++) {
            Thread.sleep(50);
        }
        new GeofenceNetwork(app).sendNotficationByGeofenceId("g1", Geofence.GEOFENCE_TRANSITION_EXIT);
        // The exit POST is sent while the acknowledgement is still waiting, and arriving within 3
        // seconds shows it was not queued behind the retry.
        assertEquals("POST /exit/g1 mobile-1 key-1 ", requests.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void invalidJsonChangesNothing() throws Exception {
        setGeofencesAcknowledged("g1");
        // A truncated array must leave the stored set as it was: g1 stays with its name, and g2 is
        // not added.
        bridge().setGeofences("[{\"id\":\"g2\"");
        assertEquals(1, new SimpleGeofenceStore(app).getAll().size());
        assertEquals("Site g1", new SimpleGeofenceStore(app).getGeofence("g1").getName());
    }

    @Test
    public void serviceRegistersStoredGeofencesWhileItRunsAndRemovesThemWhenStopped() throws Exception {
        setGeofencesAcknowledged("g1");
        // The bridge only asks the system to start the service, so the test takes that same intent
        // and builds a running service from it.
        bridge().startGeofenceService();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());

        // Running create and then startCommand with flags 0 and start id 1 runs the service's
        // start path, which must register the one stored geofence.
        ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class, started).create().startCommand(0, 1);
        assertEquals("registered [g1]", lastRegistration());

        bridge().stopGeofenceService();
        assertEquals(GeofenceService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must remove every registration, which shows up as an empty list
        // in the log.
        service.destroy();
        assertEquals("registered []", lastRegistration());
    }

    @Test
    public void crossingPostsOncePerChangeOfDirectionAndGetGeofenceCrossingsReturnsIt() throws Exception {
        setGeofencesAcknowledged("g1");

        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 20);
        assertEquals("POST /enter/g1 mobile-1 key-1 ", nextRequest());
        // A second enter in a row posts nothing, since the next request taken is the exit; only a
        // change of direction is sent.
        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 20);
        cross("g1", Geofence.GEOFENCE_TRANSITION_EXIT, 20);
        assertEquals("POST /exit/g1 mobile-1 key-1 ", nextRequest());

        // After an enter and an exit there is a single crossing entry, carrying the latest
        // transition, and the store keeps that same direction.
        JSONArray crossings = new JSONArray(bridge().getGeofenceCrossings());
        assertEquals(1, crossings.length());
        assertEquals("g1", crossings.getJSONObject(0).getString("geofenceId"));
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, crossings.getJSONObject(0).getInt("transition"));
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, new SimpleGeofenceStore(app).getGeofence("g1").getLastCrossingDirection());
    }

    @Test
    public void inaccurateFixSendsNothingAndKeepsTheDirection() throws Exception {
        setGeofencesAcknowledged("g1");
        // At accuracy 750 nothing is posted and the stored direction stays 0, its value before any
        // crossing. At 749 the enter is posted, so the cut-off lies between 749 and 750 metres.
        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 750);
        assertEquals(0, new SimpleGeofenceStore(app).getGeofence("g1").getLastCrossingDirection());

        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 749);
        assertEquals("POST /enter/g1 mobile-1 key-1 ", nextRequest());
    }

    @Test
    public void geofenceSentAgainKeepsItsLastDirection() throws Exception {
        setGeofencesAcknowledged("g1");
        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 20);
        assertEquals("POST /enter/g1 mobile-1 key-1 ", nextRequest());

        // Sending the same geofence again must not reset its direction, so a repeated enter is
        // still ignored and the exit is still posted.
        setGeofencesAcknowledged("g1");
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, new SimpleGeofenceStore(app).getGeofence("g1").getLastCrossingDirection());
        cross("g1", Geofence.GEOFENCE_TRANSITION_ENTER, 20);
        cross("g1", Geofence.GEOFENCE_TRANSITION_EXIT, 20);
        assertEquals("POST /exit/g1 mobile-1 key-1 ", nextRequest());
        assertEquals(1, new JSONArray(bridge().getGeofenceCrossings()).length());
    }

    @Test
    public void sendNotificationByGeofenceIdPostsThatGeofencesTransition() throws Exception {
        setGeofencesAcknowledged("g1", "g2");
        // Posts to the exit link of the named geofence, picked out of the two that are stored.
        new GeofenceNetwork(app).sendNotficationByGeofenceId("g2", Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals("POST /exit/g2 mobile-1 key-1 ", nextRequest());
    }
}
