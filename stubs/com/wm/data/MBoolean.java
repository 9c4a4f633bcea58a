// Stand-in for the host integration server's MBoolean: a boolean kept as a record value.
package com.wm.data;

public class MBoolean {
    private final boolean value;

    public MBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
