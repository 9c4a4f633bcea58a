// Stand-in for the host integration server's user. Sign-in is not rebuilt: no password is accepted.
package com.wm.app.b2b.server;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public boolean checkPassword(String password) {
        return false;
    }

    public String toString() {
        return name;
    }
}
