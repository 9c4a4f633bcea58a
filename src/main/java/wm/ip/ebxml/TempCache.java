/*
 * Keeps named in-memory caches of IData values behind one shared instance, each cache a table from
 * a key's toString() to a SoftReference. create registers a plain or size-bounded table, put
 * stores the value after IDataUtil.deepClone, and get returns the referent passed through
 * deepClone again, dropping entries whose referent the garbage collector has cleared. Whether
 * caching is on is read from the wm.ebxml.caching property once, when the instance is built; init
 * discards the instance so the next current() reads it again, starting with no named caches.
 */
package wm.ip.ebxml;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.LinkedList;

public class TempCache {

  private Hashtable cache = new Hashtable();
  /**
   * Fixed at construction: only the exact value "true" enables it, and while it is false get
   * always returns null and put does nothing.
   */
  boolean isEnabled = false;

  private static TempCache  _instance = null;

protected TempCache() {
  super();
        if ("true".equals(Config.getProperty("wm.ebxml.caching"))) {
            isEnabled = true;
        }
        else
        {
          isEnabled = false;
        }

}

    public void create(String cacheName) {
    cache.put(cacheName, new Hashtable());
  }

    public void create(String cacheName, int maxSize) {
    cache.put(cacheName, new BoundedHashtable(maxSize));
  }

    public static synchronized TempCache current() {
    if(_instance == null) {
      _instance = new TempCache();
    }
        return _instance;
  }

    public IData get(String cacheName, IData key) {
        if (!isEnabled) {
            return null;
        }
        IData value = null;
        Hashtable existingCache = (Hashtable) (cache.get(cacheName));
        if (existingCache != null) {
            // Lookup is by key.toString(), so two keys with the same string form share one entry;
            // a cache name never passed to create yields null.
            SoftReference ref = (SoftReference) (existingCache.get(key.toString()));
            if (ref != null) {
                value = (IData)ref.get();
                if (value == null) {
                    existingCache.remove(key.toString());
                    return null;
                } else {
                    try {
                        value = (IData)IDataUtil.deepClone(value);
                    } catch (java.io.IOException ioe) {
                        // fall back to the cached instance itself
                    }
                    
                    return value;
                }
            } else {
                return null;
            }
        }
        
        return null;
  }

  public static synchronized void init()
  {
    _instance = null;
  }

  public void put(String cacheName, IData key, IData value) {
    if (!isEnabled) { return; }
    Hashtable existingCache = (Hashtable) (cache.get(cacheName));
    if (existingCache != null) {

      synchronized(existingCache) {
        try {
          value = (IData) (com.wm.data.IDataUtil.deepClone(value));
        } catch (java.io.IOException ioe) {
          // fall back to storing the original value
        }
        SoftReference ref = new SoftReference(value);


        existingCache.put(key.toString(), ref);
      }
    }
  }

  /**
   * Eviction runs before the add once the list holds maxSize keys, so the table holds at most
   * maxSize entries: with maxSize 2 it settles at 2. Putting the same key again moves it to the
   * front of the list.
   */
  public static class BoundedHashtable extends java.util.Hashtable {

    int maxSize;
    public BoundedHashtable(int maxSize) {
      // maxSize must be at least 1: with 0 the first put finds size 0 >= 0 and calls getLast on an
      // empty list, which throws NoSuchElementException.
      super(maxSize);
      this.maxSize = maxSize;
    }
    private LinkedList list = new LinkedList();

    public Object put (Object key, Object value)
    {
      synchronized(list)
      {
          // Removing the key first keeps each key in the list once, so putting it again does not
          // count twice toward maxSize.
          list.remove(key);
          // evict the oldest key once the limit is reached
          if (list.size() >= maxSize)
          {
            Object rkey = list.getLast();
            list.removeLast();
            super.remove(rkey);
          }
          list.addFirst(key);

          return super.put(key, value);
      }
    }
    
  }

}
