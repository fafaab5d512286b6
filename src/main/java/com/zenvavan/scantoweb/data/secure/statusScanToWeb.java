/*
 * Integer constants for the app status, with a source-only annotation marking int parameters meant
 * to take them; getAppStatus in cDataKeyChain returns 0, which is kNewInstall, when no status was
 * stored.
 */
package com.zenvavan.scantoweb.data.secure;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class statusScanToWeb {
    /**
     * SOURCE retention drops the annotation at compile time, so nothing checks the values at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface appStatus {}
    public static final int kNewInstall = 0;
    public static final int kInstalled = 1;
    public static final int kCancelled = 10;
    public static final int kOnHold = 20;
    public static final int kPaused = 30;
    public static final int kExpired = 40;
    public static final int kGracePeriod = 50;
    public static final int kActive = 99;

    /**
     * Only prints the value; main passes kNewInstall and prints "Season :0".
     */
    public statusScanToWeb(@appStatus int season) {
        System.out.println("Season :" + season);
    }
    public static void main(String[] args) {
        new statusScanToWeb(kNewInstall);
    }
}
