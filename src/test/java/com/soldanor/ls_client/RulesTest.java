/*
 * Tests client classes directly rather than through LSClient. They cover a table merging its
 * fields, a sequence ordering message outcomes, the argument checks on messages, the request limit
 * of a batch line, and the error for an unreadable MPN answer. Each test builds its own objects
 * and checks the results or the error codes of the exceptions.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

/**
 * The rules that tables, messages, batches and MPN answers rest on.
 */
public class RulesTest {

    @Test
    public void aTableKeepsUnchangedValuesAndRefusesAWrongFieldCount() throws Exception {
        Recorder events = new Recorder();
        TableManager table = new TableManager(new SimpleTableInfo("a b", "MERGE", "f1 f2", false), events);
        ServerUpdateEvent first = new ServerUpdateEvent("1", "2");
        first.addValue("x");
        first.addValue("y");
        // The first update sets both fields; the Recorder turns it into an update line for item b,
        // the second name in the group "a b".
        table.doUpdate(first);
        ServerUpdateEvent second = new ServerUpdateEvent("1", "2");
        // UNCHANGED in the first field makes the table keep x from the previous update, which the
        // second awaited line checks.
        second.addValue(ServerUpdateEvent.UNCHANGED);
        second.addValue("z");
        table.doUpdate(second);
        assertEquals("update 2 b [x, y]", events.await(""));
        assertEquals("update 2 b [x, z]", events.await(""));
        // Only one value for a two-field schema, so doUpdate must throw with error code 5.
        ServerUpdateEvent shorter = new ServerUpdateEvent("1", "1");
        shorter.addValue("x");
        try {
            table.doUpdate(shorter);
            fail();
        } catch (PushServerException e) {
            assertEquals(5, e.getErrorCode());
        }
    }

    @Test
    public void aSequenceGivesOutOfOrderOutcomesInOrderAndOnlyTheFirstOutcomeCounts() throws Exception {
        SequenceHandler sequence = new SequenceHandler();
        MessageManager first = new MessageManager(new MessageInfo("a", "S"), null);
        MessageManager second = new MessageManager(new MessageInfo("b", "S"), null);
        // enqueue numbers the messages from 1 in the order they are added.
        assertEquals(1, sequence.enqueue(first));
        assertEquals(2, sequence.enqueue(second));
        try {
            // Notifying before any outcome is set must be refused with code 13.
            first.notifyListener();
            fail();
        } catch (PushServerException e) {
            assertEquals(13, e.getErrorCode());
        }
        // Outcomes are set out of order, with second getting one first. Only the first outcome of
        // a message returns true, so the later abort on second is ignored.
        assertTrue(second.setOutcome(new ServerUpdateEvent("S", 2)));
        assertFalse(second.setAbort(new Exception()));
        // The head of the sequence, first, has no outcome yet, so nothing is extracted even though
        // second is ready.
        assertNull(sequence.ifFirstHasOutcomeExtractIt());
        assertTrue(first.setAbort(new Exception()));
        assertFalse(first.setOutcome(new ServerUpdateEvent("S", 1)));
        // Once first has an outcome, extraction gives first and then second, which restores the
        // enqueue order.
        assertSame(first, sequence.ifFirstHasOutcomeExtractIt());
        assertSame(second, sequence.ifFirstHasOutcomeExtractIt());
    }

    @Test
    public void aMessageNeedsAMessageAndAPlainSequenceName() {
        // The refused pairs are a null, empty or hyphenated sequence name, and a null message.
        for (String[] bad : new String[][] {{"m", null}, {"m", ""}, {"m", "a-b"}, {null, "S"}}) {
            try {
                new MessageInfo(bad[0], bad[1]);
                fail(bad[0] + " " + bad[1]);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
    }

    @Test
    public void aBatchLineMustFitTheRequestLimit() throws Exception {
        HttpProvider provider = new HttpProvider("http://server");
        HashMap<String,String> line = new HashMap<String,String>();
        line.put("LS_op", "a b");
        // One provider and one line, checked against four limits: 9, 20 and 0 must accept it, and
        // 18 must refuse it.
        assertTrue(provider.addLine(line, 9));
        assertFalse(provider.addLine(line, 18));
        assertTrue(provider.addLine(line, 20));
        assertTrue(provider.addLine(line, 0));
    }

    @Test
    public void anUnreadableMpnAnswerIsAnUnexpectedAnswer() {
        try {
            // Text that isn't JSON must end as a PushServerException with code 7. Any other
            // exception type fails the cast with a ClassCastException, which fails the test.
            new MpnJsonTranslator().extractMap("{not json");
            fail();
        } catch (Exception e) {
            assertEquals(7, ((PushServerException) e).getErrorCode());
        }
    }
}
