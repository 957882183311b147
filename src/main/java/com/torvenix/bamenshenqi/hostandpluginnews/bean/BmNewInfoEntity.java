/*
 * Immutable holder of four values that the constructor sets once and the getters only read: a code
 * string, an int id, an auth flag and a birthday string.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * The signed-in account the plugin hands to the host.
 */
public class BmNewInfoEntity {
    private final String bmCode;
    private final int uuid;
    private final boolean auth;
    private final String birthday;

    public BmNewInfoEntity(String bmCode, int uuid, boolean auth, String birthday) {
        this.bmCode = bmCode;
        this.uuid = uuid;
        this.auth = auth;
        this.birthday = birthday;
    }

    public String getBmCode() {
        return bmCode;
    }

    public int getUuid() {
        return uuid;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getBirthday() {
        return birthday;
    }
}
