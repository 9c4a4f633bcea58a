// Stand-in for TN's wm.tn:log service (class wm.tn_2, as package wm.tn takes the name) and the
// activity log it writes, kept in memory.
package wm;

import java.util.ArrayList;
import java.util.List;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class tn_2 {
    private static final List<ActivityLogEntry> entries = new ArrayList<>();

    /** In: entryType, briefMessage, fullMessage, relatedDocId. */
    public static final void log(IData pipeline) {
        add(ValuesEmulator.getString(pipeline, "entryType"), null, ValuesEmulator.getString(pipeline, "briefMessage"),
                ValuesEmulator.getString(pipeline, "fullMessage"), ValuesEmulator.getString(pipeline, "relatedDocId"));
    }

    public static synchronized void add(String type, String entryClass, String brief, String full, String docId) {
        entries.add(new ActivityLogEntry(type, entryClass, brief, full, docId));
    }

    /** A copy of the log, oldest first. */
    public static synchronized List<ActivityLogEntry> getEntries() {
        return new ArrayList<>(entries);
    }
}
