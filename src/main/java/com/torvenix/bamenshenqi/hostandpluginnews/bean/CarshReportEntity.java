/*
 * Serializable crash record. Its fields are package-private, so MyCrashHandler, in the same
 * package, assigns them directly, while code in other packages can only read them through the
 * getters. A record written during one crash is read back by deSerialization on a later run.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * One crash as MyCrashHandler stores it, with the fields PluginLoader.uploadCrashLog reports.
 */
public class CarshReportEntity implements Serializable {
    /**
     * Changing this number makes files stored under the old number fail to read with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    int gameId;
    String logInfo;
    int errorCode;
    String deviceModel;
    String deviceSystem;
    int terminalType;
    int userId;
    String version;
    String versionCode;
    int edition;
    String platformId;
    String productId;
    String statisticsNo;
    String terminal;

    public int getGameId() {
        return gameId;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public int getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public int getEdition() {
        return edition;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getProductId() {
        return productId;
    }

    public String getStatisticsNo() {
        return statisticsNo;
    }

    public String getTerminal() {
        return terminal;
    }
}
