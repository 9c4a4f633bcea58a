// Stand-in for the host integration server's user store. Sign-in is not rebuilt: it knows no users.
package com.wm.app.b2b.server;

public class UserManager {
    public static User getUser(String name) {
        return null;
    }
}
