// Stand-in for TN's set of errors attached to a document.
package com.wm.app.tn.doc;

import java.util.ArrayList;
import java.util.List;

import com.wm.app.tn.err.ActivityLogEntry;

public class BizDocErrorSet {
    private final List<ActivityLogEntry> errors = new ArrayList<>();

    public void addError(ActivityLogEntry entry) {
        errors.add(entry);
    }

    public List<ActivityLogEntry> getErrors() {
        return errors;
    }
}
