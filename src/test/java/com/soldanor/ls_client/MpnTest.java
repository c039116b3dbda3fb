/*
 * Exercises push notification work through LSClient and MpnSubscription under Robolectric. It
 * covers device registration and its ID status, and the activation, inquiry, status check, change
 * and deactivation of subscriptions. It also covers moving subscriptions when the registration ID
 * changes. setUp clears the registrar singleton by reflection so that each test registers from
 * scratch, then builds a new stub server, client and Recorder. Helpers register a sender and
 * return the Recorder's "registered" event, open a session, and build an MpnInfo for a group.
 * activateMpn needs a registration done earlier, so most tests register before anything else.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscription;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubPushServer;

/**
 * The push notification jobs, through LSClient and MpnSubscription against the stub push
 * server, with Robolectric's Context and the Google Play Services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MpnTest {

    private StubPushServer stub;
    private LSClient client;
    private Recorder events;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // every test starts from a device that was never registered
        Field registrar = MpnGCMRegistrar.class.getDeclaredField("__registrar");
        // Sets the static __registrar field to null, then gives LSClient.registrar whatever
        // getInstance returns after that.
        registrar.setAccessible(true);
        registrar.set(null, null);
        LSClient.registrar = MpnGCMRegistrar.getInstance();
        stub = new StubPushServer(0);
        client = new LSClient();
        events = new Recorder();
        // Robolectric's application context, whose shared preferences the last test edits.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        client.closeConnection();
        stub.stop();
    }

    private String register(String senderId) throws Exception {
        LSClient.registerForMpn(context, senderId, events);
        // The event text ends with the registration ID, which the last test reads as its last
        // word.
        return events.await("registered");
    }

    private void open() throws Exception {
        client.openConnection(Recorder.info(stub), events);
        events.await("started");
    }

    private static MpnInfo mpnInfo(String group, String collapseKey) {
        // A two-field MERGE table without snapshot, data mapping price to ${f1}, a time to live of
        // "60" and no delayWhileIdle.
        return new MpnInfo(new SimpleTableInfo(group, "MERGE", "f1 f2", false), collapseKey,
                Collections.singletonMap("price", "${f1}"), null, "60");
    }

    @Test
    public void registerForMpnTellsFirstUseThenNotChangedAndFailsForABlankSender() throws Exception {
        // A blank sender ID is reported through registrationFailed as INVALID_SENDER.
        LSClient.registerForMpn(context, " ", events);
        assertEquals("registrationFailed INVALID_SENDER", events.await("registration"));
        String first = register("123");
        assertTrue(first.startsWith("registered FirstUse APA91"));
        // Registering again with the same sender gives the same text except for the status, so the
        // ID has not changed.
        assertEquals(first.replace("FirstUse", "NotChanged"), register("123"));
    }

    @Test
    public void activateMpnGivesASubscriptionTheServerKnowsAndRefusesWhatItCannotHold() throws Exception {
        open();
        try {
            // Without a registered device, activation throws SubscrException.
            client.activateMpn(mpnInfo("a", "k"), false);
            fail();
        } catch (SubscrException e) {
            assertEquals("Device has not been registered", e.getMessage());
        }
        register("123");
        MpnSubscription subscription = client.activateMpn(mpnInfo("a", "k"), false);
        MpnKey key = ((MpnSubscriptionImpl) subscription).getMpnKey();
        // An inquiry by key returns a subscription with an equal key.
        assertEquals(key, ((MpnSubscriptionImpl) client.inquireMpnSubscription(key)).getMpnKey());

        SimpleTableInfo raw = new SimpleTableInfo("a", "RAW", "f1", false);
        SimpleTableInfo snapshot = new SimpleTableInfo("a", "MERGE", "f1", true);
        SimpleTableInfo selector = new SimpleTableInfo("a", "MERGE", "f1", false);
        selector.setSelector("s");
        // The connection is closed first, yet each of RAW mode, snapshot and selector is refused
        // with SubscrException rather than a connection error.
        client.closeConnection();
        for (SimpleTableInfo refused : new SimpleTableInfo[] {raw, snapshot, selector}) {
            try {
                client.activateMpn(new MpnInfo(refused, null, null, null, null), false);
                fail();
            } catch (SubscrException e) {
                assertTrue(e.getMessage().endsWith("push notifications"));
            }
        }
    }

    @Test
    public void inquireListsTheActivatedSubscriptionsWithTheirInfo() throws Exception {
        register("123");
        open();
        MpnKey key = ((MpnSubscriptionImpl) client.activateMpn(mpnInfo("a", "k1"), false)).getMpnKey();
        client.activateMpn(mpnInfo("b", "k2"), false);
        // A null status filter lists every subscription; the Active filter finds both of them and
        // Triggered finds none.
        assertEquals(2, client.inquireMpnSubscriptions(null).size());
        List<MpnSubscription> active = client.inquireMpnSubscriptions(MpnSubscriptionStatus.Active);
        assertEquals(2, active.size());
        assertTrue(client.inquireMpnSubscriptions(MpnSubscriptionStatus.Triggered).isEmpty());

        MpnInfo info = ((MpnSubscriptionImpl) client.inquireMpnSubscription(key)).getMpnInfo();
        SimpleTableInfo table = info.getTableInfo();
        // The adapter set comes back as DEFAULT even though mpnInfo set none.
        assertEquals("a MERGE f1 f2 DEFAULT", table.getGroup() + " " + table.getMode() + " " + table.getSchema() + " " + table.getAdapterSet());
        assertEquals("k1", info.getCollapseKey());
        assertEquals("60", info.getTimeToLive());
        assertEquals(Collections.singletonMap("price", "${f1}"), info.getData());
    }

    @Test
    public void checkStatusReportsActiveWithTheServersDates() throws Exception {
        register("123");
        open();
        // This time is taken before activation, so the server's status date must not be earlier,
        // and the device date must not be later than the status date.
        long before = System.currentTimeMillis();
        MpnStatusInfo status = client.activateMpn(mpnInfo("a", null), false).checkStatus();
        assertEquals(MpnSubscriptionStatus.Active, status.getSubscriptionStatus());
        assertTrue(status.getStatusTimestamp().getTime() >= before);
        assertTrue(status.getDeviceStatusTimestamp().getTime() <= status.getStatusTimestamp().getTime());
    }

    @Test
    public void modifyChangesWhatTheServerHoldsButNotTheAdapterSet() throws Exception {
        register("123");
        open();
        MpnSubscription subscription = client.activateMpn(mpnInfo("a", "k1"), false);
        subscription.modify(mpnInfo("b", "k2"));
        MpnKey key = ((MpnSubscriptionImpl) subscription).getMpnKey();
        // The cached object is dropped before the inquiry, so the info checked is the info the
        // inquiry returns.
        client.removeCachedMpnSubscription(key);
        MpnInfo held = ((MpnSubscriptionImpl) client.inquireMpnSubscription(key)).getMpnInfo();
        assertEquals("b", held.getTableInfo().getGroup());
        assertEquals("k2", held.getCollapseKey());

        MpnInfo otherAdapterSet = mpnInfo("c", "k3");
        // modify refuses an adapter set other than the subscription's DEFAULT.
        otherAdapterSet.getTableInfo().setAdapterSet("OTHER");
        try {
            subscription.modify(otherAdapterSet);
            fail();
        } catch (SubscrException e) {
            assertTrue(e.getMessage().startsWith("Invalid adapter set"));
        }
    }

    @Test
    public void deactivationEndsSubscriptionsHereAndOnTheServer() throws Exception {
        register("123");
        open();
        MpnSubscriptionImpl first = (MpnSubscriptionImpl) client.activateMpn(mpnInfo("a", null), false);
        first.deactivate();
        // Once deactivated, the object refuses checkStatus with a SubscrException.
        assertTrue(first.isDeactivated());
        try {
            first.checkStatus();
            fail();
        } catch (SubscrException e) {
            assertTrue(e.getMessage().contains("deactivated"));
        }

        MpnSubscriptionImpl second = (MpnSubscriptionImpl) client.activateMpn(mpnInfo("b", null), false);
        client.activateMpn(mpnInfo("c", null), false);
        // A null filter deactivates every subscription: objects already held are marked
        // deactivated and the inquiry finds none.
        client.deactivateMpns(null);
        assertTrue(second.isDeactivated());
        assertTrue(client.inquireMpnSubscriptions(null).isEmpty());

        // a subscription that another client deactivated is unknown to the server: error 45
        MpnSubscriptionImpl third = (MpnSubscriptionImpl) client.activateMpn(mpnInfo("d", null), false);
        // A second client on the same stub deactivates everything, so third is gone on the server
        // while this client still holds it.
        LSClient other = new LSClient();
        other.openConnection(Recorder.info(stub), new Recorder());
        other.deactivateMpns(null);
        other.closeConnection();
        try {
            third.checkStatus();
            fail();
        } catch (PushUserException e) {
            assertEquals(45, e.getErrorCode());
        }
        // After the error, third is marked deactivated and is no longer held, so removing it
        // returns null.
        assertTrue(third.isDeactivated());
        assertNull(client.removeCachedMpnSubscription(third.getMpnKey()));
    }

    @Test
    public void aChangedRegistrationIdMovesTheSubscriptionsOfAConnectedClient() throws Exception {
        String first = register("123");
        open();
        client.activateMpn(mpnInfo("a", null), false);
        client.activateMpn(mpnInfo("b", null), false);
        // an older stored app version makes the next registration ask for a new ID
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("LS_app_version", Integer.MIN_VALUE).commit();
        // A different sender, after the stored version was lowered, gives the status Changed.
        String changed = register("456");
        assertTrue(changed.startsWith("registered Changed"));
        // The last word of each event is the ID, and the two must differ.
        assertNotEquals(first.substring(first.lastIndexOf(' ')), changed.substring(changed.lastIndexOf(' ')));
        // The change event counts 2, matching the two activated subscriptions, and the inquiry
        // still lists both of them.
        assertEquals("changed 2", events.await("changed"));
        assertEquals(2, client.inquireMpnSubscriptions(null).size());
    }
}
