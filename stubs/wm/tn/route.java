// Stand-in for TN's wm.tn.route services: processing rules in memory, in the order added. A rule
// is a record {RuleName, DocTypes (String[] of document type names), Flags (the pre-processing
// flags, e.g. persist? = yes)}.
package wm.tn;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

public final class route {
    private static final Map<String, IData> rules = new LinkedHashMap<>();

    /** In: rule; one with the same RuleName is replaced in place. */
    public static final synchronized void addRule(IData pipeline) throws ServiceException {
        IData rule = (IData) ValuesEmulator.get(pipeline, "rule");
        String name = ValuesEmulator.getString(rule, "RuleName");
        if (name == null || !(ValuesEmulator.get(rule, "DocTypes") instanceof String[])) {
            throw new ServiceException("A rule needs RuleName and DocTypes");
        }
        rules.put(name, rule);
    }

    /** In: bizdoc. Out: rule, the first whose DocTypes name the document's type; else none. */
    public static final synchronized void getFirstMatch(IData pipeline) {
        BizDocEnvelope d = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
        String type = d == null || d.getDocType() == null ? null : d.getDocType().getName();
        ValuesEmulator.remove(pipeline, "rule");
        for (IData rule : rules.values()) {
            for (String t : (String[]) ValuesEmulator.get(rule, "DocTypes")) {
                if (t.equals(type)) {
                    ValuesEmulator.put(pipeline, "rule", rule);
                    return;
                }
            }
        }
    }

    /** In: rule (optional). Out: merge, the rule's flags; empty without a rule. */
    public static final void mergeFlags(IData pipeline) throws Exception {
        IData merge = IDataFactory.create();
        IData flags = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(pipeline, "rule"), "Flags");
        IDataUtil.append(IDataUtil.deepClone(flags), merge);
        ValuesEmulator.put(pipeline, "merge", merge);
    }
}
