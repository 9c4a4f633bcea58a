// Stand-in for TN's wm.tn.dictionary services, and the table of partner ID types they serve.
package wm.tn;

import java.util.Hashtable;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class dictionary {
    /** ID type descriptions; the code of each is its index. */
    private static final String[] ID_TYPES = {null, "DUNS", "DUNS+4", "URI", "Mutually Defined", "User Defined"};

    /** Code (as a String) to description. */
    public static Hashtable<String, String> idTypesByID() {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 1; i < ID_TYPES.length; i++) {
            t.put(Integer.toString(i), ID_TYPES[i]);
        }
        return t;
    }

    /** Description to code. */
    public static Hashtable<String, Integer> idTypes() {
        Hashtable<String, Integer> t = new Hashtable<>();
        for (int i = 1; i < ID_TYPES.length; i++) {
            t.put(ID_TYPES[i], i);
        }
        return t;
    }

    /** Out: idTypesByID. */
    public static final void getIDTypes(IData pipeline) {
        ValuesEmulator.put(pipeline, "idTypesByID", idTypesByID());
    }
}
