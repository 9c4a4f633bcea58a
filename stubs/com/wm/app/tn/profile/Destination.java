// Stand-in for TN's Destination: one delivery address of a partner profile.
package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.MBoolean;
import com.wm.util.Values;

public class Destination implements Cloneable {
    private String protocol;
    private String host;
    private String port;
    private String location;
    private boolean primary;

    public String getProtocol() { return protocol; }
    public void setProtocol(String p) { protocol = p; }
    public String getHost() { return host; }
    public void setHost(String h) { host = h; }
    public String getPort() { return port; }
    public void setPort(String p) { port = p; }
    public String getLocation() { return location; }
    public void setLocation(String l) { location = l; }
    public boolean isPrimary() { return primary; }
    public void setPrimary(boolean p) { primary = p; }

    public IData getIData() {
        Values v = new Values();
        v.put("Protocol", protocol);
        v.put("Host", host);
        v.put("Port", port);
        v.put("Location", location);
        v.put("PrimaryAddr", new MBoolean(primary));
        return v;
    }

    Destination copy() {
        try {
            return (Destination) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "Destination" + getIData();
    }
}
