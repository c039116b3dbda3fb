/*
 * Checks how PushServerTranslator reads the push protocol. parsePushData reads update,
 * end-of-snapshot, overflow and message-outcome rows, waitCommand reads stream commands,
 * checkAnswer reads control answers and readSessionId reads the session header. Text is fed in
 * through a MyLineReader over a string. Malformed input must raise PushServerException with the
 * code each assertion names.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the wire protocol as PushServerTranslator reads it.
 */
public class ProtocolTest {

    private final PushServerTranslator translator = translator("http://server:8080/");

    private static PushServerTranslator translator(String url) {
        ConnectionInfo info = new ConnectionInfo();
        info.pushServerUrl = url;
        try {
            return new PushServerTranslator(info);
        } catch (PushConnException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps a string as the line reader that the translator's stream methods read from.
     */
    private static MyLineReader lines(String text) {
        return new MyLineReader(new StringReader(text), 64);
    }

    /**
     * Every malformed row must fail with code 5.
     */
    private void assertSyntaxError(String data) {
        try {
            translator.parsePushData(data);
            fail(data);
        } catch (PushServerException e) {
            assertEquals(data, 5, e.getErrorCode());
        }
    }

    @Test
    public void updatesEndsOfSnapshotOverflowsAndMessageOutcomesAreParsed() throws Exception {
        ServerUpdateEvent update = translator.parsePushData("1,3|a||$|#|$$x|$#|\\u007C\\u00e9");
        assertEquals(3, update.getItemCode());
        assertEquals(Arrays.asList("a", ServerUpdateEvent.UNCHANGED, "", null, "$x", "#", "|\u00e9"), update.getValues());
        // The unchanged marker is one shared object, which TableManager tests by identity.
        assertSame(ServerUpdateEvent.UNCHANGED, update.getValues().get(1));
        // A third field of EOS marks an end of snapshot, and OV5 marks an overflow of 5.
        assertTrue(translator.parsePushData("2,1,EOS").isEOS());
        assertEquals(5, translator.parsePushData("2,1,OV5").getOverflow());

        // Outcome rows give the sequence and the number; ERR adds a code and takes the rest of the
        // line as the message, commas included.
        ServerUpdateEvent done = translator.parsePushData("MSG,S1,3,DONE");
        assertEquals("S1 3 null", done.getSequence() + " " + done.getProg() + " " + done.getErrorMessage());
        ServerUpdateEvent error = translator.parsePushData("MSG,S1,4,ERR,22,refused, really");
        assertEquals("22 refused, really", error.getErrorCode() + " " + error.getErrorMessage());

        for (String bad : new String[] {"MSG,S1,x,DONE", "MSG,S1,4,ERR,22", "norow", "2,1,OVx", "2,1,XYZ", "1,3|\\u00", "1,3|\\x0041"}) {
            assertSyntaxError(bad);
        }
    }

    @Test
    public void streamCommandsAreProbesLoopsAndEnds() throws Exception {
        // PROBE yields null, and a data row is returned as it is.
        assertNull(translator.waitCommand(lines("PROBE\r\n")));
        assertEquals("1,1|a", translator.waitCommand(lines("1,1|a\r\n")));
        try {
            // LOOP and END are thrown as exceptions that carry their number. An empty stream is a
            // connection end, and LOOP or END without a valid number gives code 5.
            translator.waitCommand(lines("LOOP 500\r\n"));
            fail();
        } catch (PushLengthException e) {
            assertEquals(500, e.getHoldingMillis());
        }
        try {
            translator.waitCommand(lines("END 41\r\n"));
            fail();
        } catch (PushEndException e) {
            assertEquals(41, e.getEndCause());
        }
        try {
            translator.waitCommand(lines(""));
            fail();
        } catch (PushConnException e) {
            assertEquals("Connection end", e.getMessage());
        }
        for (String bad : new String[] {"LOOPx\r\n", "LOOP x\r\n", "END x\r\n"}) {
            try {
                translator.waitCommand(lines(bad));
                fail(bad);
            } catch (PushServerException e) {
                assertEquals(5, e.getErrorCode());
            }
        }
    }

    @Test
    public void answersAreOkValuesOrErrors() throws Exception {
        // OK is returned as it is, and a Key:value answer returns its value.
        assertEquals("OK", translator.checkAnswer(lines("OK\r\n")));
        assertEquals("SUB1", translator.checkAnswer(lines("SubscriptionId:SUB1\r\n")));
        assertEquals("3", translator.checkAnswer(lines("RestoredSubscriptions:3\r\n")));
        try {
            // ERROR followed by a numeric code and a message becomes a PushUserException.
            translator.checkAnswer(lines("ERROR\r\n22\r\nrefused\r\n"));
            fail();
        } catch (PushUserException e) {
            assertEquals("22 refused", e.getErrorCode() + " " + e.getMessage());
        }
        // Answers that are empty, an ERROR without a code, a non-numeric code, SYNC ERROR or an
        // unknown word give codes 6, 4, 5, 8 and 5.
        String[][] serverErrors = {{"", "6"}, {"ERROR\r\n", "4"}, {"ERROR\r\nx\r\n", "5"}, {"SYNC ERROR\r\n", "8"}, {"WHAT\r\n", "5"}};
        for (String[] answer : serverErrors) {
            try {
                translator.checkAnswer(lines(answer[0]));
                fail(answer[0]);
            } catch (PushServerException e) {
                assertEquals(answer[0], answer[1], String.valueOf(e.getErrorCode()));
            }
        }
    }

    @Test
    public void theStreamHeaderGivesTheSessionInfo() throws Exception {
        // The header runs until an empty line.
        PushServerProxy.PushServerProxyInfo info = translator.readSessionId(lines(
                "SessionId:S1\r\nControlAddress:other\r\nKeepaliveMillis:200\r\nRequestLimit:100\r\n\r\n1,1|a\r\n"));
        // Without control-link handling, the control address is the base URL without its trailing
        // slash, and the ControlAddress value is kept as the control link.
        assertEquals("S1 http://server:8080 other 200", info.sessionId + " " + info.controlAddress + " " + info.controlLink + " " + info.keepaliveMillis);

        ConnectionInfo linked = new ConnectionInfo();
        linked.pushServerUrl = "http://server:8080";
        linked.enableControlLinkHandling = true;
        // With it, the host is replaced while the scheme and port stay, for both the control and
        // the rebind address.
        info = new PushServerTranslator(linked).readSessionId(lines("SessionId:S1\r\nControlAddress:other\r\n\r\n"));
        assertEquals("http://other:8080 http://other:8080", info.controlAddress + " " + info.rebindAddress);

        // A header without its closing empty line gives 4; a missing SessionId or a non-numeric
        // KeepaliveMillis gives 7.
        String[][] broken = {{"SessionId:S1\r\n", "4"}, {"ControlAddress:other\r\n\r\n", "7"}, {"SessionId:S1\r\nKeepaliveMillis:x\r\n\r\n", "7"}};
        for (String[] header : broken) {
            try {
                translator.readSessionId(lines(header[0]));
                fail(header[0]);
            } catch (PushServerException e) {
                assertEquals(header[0], header[1], String.valueOf(e.getErrorCode()));
            }
        }
    }
}
