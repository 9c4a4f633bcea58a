/*
 * Tests the message-order services for one sender "s" and receiver "r". The sender side hands out
 * sequence numbers for each conversation. The receiver side holds back messages that arrive early
 * and releases them in sequence. The helpers next and receive wrap the two services and turn their
 * output into short strings for the assertions. Each test takes a fresh conversation ID from uid,
 * and the first test shows that counters are kept per conversation, so the tests do not share
 * order state. The last test holds the order-state locks itself, which makes both services fail.
 */
package wm.ip.ebxml.order;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Message order. */
class MessageOrderTest {
    @BeforeAll
    static void started() throws Exception {
        start();
    }

    /**
     * Returns the sequenceNumber output. In the first test a null status and "Continue" both
     * advance the counter, and "Reset" starts it again at 0.
     */
    static String next(String conv, String status) throws Exception {
        return (String) get(invoke("wm.ip.ebxml.order.util:getNextSequenceNumber", "senderID", "s", "receiverID", "r",
                "conversationID", conv, "status", status), "sequenceNumber");
    }

    /**
     * Builds the string the assertions compare against, such as "true [b1, b2, b3]" when waiting
     * messages are released, or "false -" when the message is held and bizdocIDs is null.
     */
    static String receive(String conv, String seq, String bizdocID) throws Exception {
        IData p = invoke("wm.ip.ebxml.order.util:processMessageOrder", "senderID", "s", "receiverID", "r",
                "conversationID", conv, "sequenceNumber", seq, "bizdocID", bizdocID);
        String[] ids = (String[]) get(p, "bizdocIDs");
        return get(p, "inOrder") + " " + (ids == null ? "-" : Arrays.toString(ids));
    }

    @Test
    void senderNumbersCountUpUnderTheLockAndRestartOnReset() throws Exception {
        String conv = uid();
        // Trace: the first call on a new conversation gives 0 and "Continue" gives 1. Another
        // conversation starts at 0 on its own. "Reset" gives 0 again, and the next plain call
        // gives 1.
        assertEquals("0", next(conv, null));
        assertEquals("1", next(conv, "Continue"));
        assertEquals("0", next(uid(), null), "each conversation counts alone");
        assertEquals("0", next(conv, "Reset"));
        assertEquals("1", next(conv, null));

        // The serial calls leave the counter at 1, so 40 concurrent calls on 8 threads must hand
        // out exactly 2 to 41. A duplicate or a gap would show that two callers read the same
        // counter.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> got = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            got.add(pool.submit(() -> next(conv, null)));
        }
        Set<Integer> numbers = new TreeSet<>();
        for (Future<String> f : got) {
            numbers.add(Integer.valueOf(f.get()));
        }
        pool.shutdown();
        // The TreeSet drops duplicates, so a size of 40 means no number was given twice. With 40
        // distinct values, the ends 2 and 41 also rule out gaps.
        assertEquals(40, numbers.size());
        assertEquals(List.of(2, 41), List.of(((TreeSet<Integer>) numbers).first(), ((TreeSet<Integer>) numbers).last()));
    }

    @Test
    void receiverReleasesWaitingMessagesInOrder() throws Exception {
        String conv = uid();
        // 0 is in order and delivered at once. 2 and 3 are held because 1 is missing. When 1
        // arrives it releases b1, b2 and b3 together. 4 then follows directly, and 6 is held
        // waiting for 5.
        assertEquals("true [b0]", receive(conv, "0", "b0"));
        assertEquals("false -", receive(conv, "2", "b2"));
        assertEquals("false -", receive(conv, "3", "b3"));
        assertEquals("true [b1, b2, b3]", receive(conv, "1", "b1"));
        assertEquals("true [b4]", receive(conv, "4", "b4"));
        assertEquals("false -", receive(conv, "6", "b6"));

        // number 0 restarts the order and drops what was waiting
        for (int i = 0; i <= 6; i++) {
            // When i reaches 6, only c6 is returned and not the b6 that had been waiting, which
            // shows the restart at 0 discarded it.
            assertEquals("true [c" + i + "]", receive(conv, Integer.toString(i), "c" + i));
        }
    }

    @Test
    void orderStateThatCannotBeStoredIsAnError() throws Exception {
        String conv = uid();
        next(conv, null);
        receive(conv, "0", "b0");
        // The test takes the locks on the sender record "OrderInfo-S-" and the receiver record
        // "OrderInfo-R-" for this conversation. While they are held, both services must throw
        // ServiceException instead of going on without storing their state.
        TPALock sender = TPAStore.current().getTPALock("s", "r", "OrderInfo-S-" + conv);
        TPALock receiver = TPAStore.current().getTPALock("s", "r", "OrderInfo-R-" + conv);
        try {
            assertThrows(ServiceException.class, () -> next(conv, "Reset"));
            assertThrows(ServiceException.class, () -> receive(conv, "0", "b1"));
        } finally {
            // Released in finally so the locks are not left held when an assertion fails.
            TPAStore.current().releaseTPALock(sender);
            TPAStore.current().releaseTPALock(receiver);
        }
    }
}
