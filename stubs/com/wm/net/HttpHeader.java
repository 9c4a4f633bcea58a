// Stand-in for the host integration server's HTTP response header: status code and fields.
package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeader {
    private int responseCode = 200;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setResponseCode(int code) {
        responseCode = code;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setField(String name, String value) {
        fields.put(name, value);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
