/*
 * Tests the package's lookup caching through invoked services. TN:getInternalId answers from the
 * cache while caching is on, and the wm.ebxml.caching flag in a config file turns that off; the
 * TN:initCache, cache and getCached services keep copies keyed by the content of the input record,
 * with an optional bound on their count. Partner status changes are used to make the live answer
 * differ from a cached one.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Caching of lookups. */
class CacheTest {
    @BeforeAll
    static void started() throws Exception {
        // The host runtime is started once, before any test.
        start();
    }

    static String lookup(String uri) throws Exception {
        // The internal ID for a URI-type external ID, or null when none is returned.
        return ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getInternalId", "id", uri, "idType", "URI"), "internalId");
    }

    static void status(String partnerId, String status) throws Exception {
        // Changes a partner's corporation status, which is how the tests make the live lookup
        // differ from the cached one.
        Corporation c = ((Profile) get(invoke("wm.tn.profile:getProfile", "partnerID", partnerId), "profile")).getCorporation();
        c.setStatus(status);
        invoke("wm.tn.profile:updateCorporation", "corporation", c);
    }

    @Test
    void lookupsAreCachedOnlyWhileCachingIsOn() throws Exception {
        String uri = "urn:cache:" + uid();
        // A fresh URI per run, so no earlier cache entry can answer.
        String id = partner(false, "Active", null, new Destination[0], "URI", uri);
        assertEquals(id, lookup(uri));
        status(id, "Inactive");
        assertEquals(id, lookup(uri), "the cached answer is given");

        Path off = Files.createTempFile("config", ".cnf");
        try {
            Files.writeString(off, "wm.ebxml.caching=false\n");
            // The order matters: the flag is loaded first, then TempCache.init and TN:init rebuild
            // the caches with it, after which a lookup reaches TN again.
            Config.create(off.toString());
            TempCache.init();
            invoke("wm.ip.ebxml.TN:init");
            assertNull(lookup(uri), "TN is asked again");
            status(id, "Active");
            assertEquals(id, lookup(uri));
            status(id, "Inactive");
            assertNull(lookup(uri), "nothing was cached");
        } finally {
            Files.delete(off);
            // Runs even when an assertion fails, so the file is removed and reloadConfig restores
            // caching for the other tests.
            invoke("wm.ip.ebxml.ebif:reloadConfig");
        }
        // reloadConfig read the flag again: caching is on
        status(id, "Active");
        assertEquals(id, lookup(uri));
        status(id, "Inactive");
        assertEquals(id, lookup(uri));
    }

    @Test
    void cachedValuesAreCopiesKeyedByContent() throws Exception {
        String ns = "test:" + uid();
        invoke("wm.ip.ebxml.TN:initCache", "nsname", ns);
        IData out = rec("v", rec("n", "1"));
        invoke("wm.ip.ebxml.TN:cache", "nsname", ns, "in", rec("k", "a"), "out", out);
        // Changing the stored record after caching, and then changing a hit, must affect neither
        // the cache nor the next hit: copies are made both on the way in and on the way out.
        ValuesEmulator.put((IData) get(out, "v"), "n", "changed");
        IData hit = (IData) get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns, "in", rec("k", "a")), "out");
        assertEquals("1", ValuesEmulator.getString((IData) get(hit, "v"), "n"));
        ValuesEmulator.put((IData) get(hit, "v"), "n", "changed");
        hit = (IData) get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns, "in", rec("k", "a")), "out");
        assertEquals("1", ValuesEmulator.getString((IData) get(hit, "v"), "n"));

        // missing inputs and a sub-cache never created are no-ops, like a miss
        invoke("wm.ip.ebxml.TN:cache", "nsname", ns, "in", rec("k", "b"));
        assertNull(get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns, "in", rec("k", "b")), "out"));
        assertNull(get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns), "out"));
        // ns + "x" was never created with initCache, so caching there is a no-op and the lookup
        // misses.
        invoke("wm.ip.ebxml.TN:cache", "nsname", ns + "x", "in", rec("k", "a"), "out", out);
        assertNull(get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns + "x", "in", rec("k", "a")), "out"));
    }

    @Test
    void boundedCacheDropsTheOldestPastTheLimit() throws Exception {
        String ns = "test:" + uid();
        // maxnum "2" bounds this cache to two entries.
        invoke("wm.ip.ebxml.TN:initCache", "nsname", ns, "maxnum", "2");
        for (String k : new String[] {"a", "b", "c", "d"}) {
            invoke("wm.ip.ebxml.TN:cache", "nsname", ns, "in", rec("k", k), "out", rec("v", k));
        }
        // eviction runs before an add once maxnum keys are held, so it holds the last 2
        for (String k : new String[] {"a", "b", "c", "d"}) {
            IData hit = (IData) get(invoke("wm.ip.ebxml.TN:getCached", "nsname", ns, "in", rec("k", k)), "out");
            // a and b are expected to be gone, c and d to hit with their own values.
            assertEquals("a".equals(k) || "b".equals(k) ? null : k, hit == null ? null : ValuesEmulator.getString(hit, "v"), k);
        }
        // A maxnum that is not a number is rejected with a ServiceException.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.TN:initCache", "nsname", ns, "maxnum", "ten"));
    }
}
