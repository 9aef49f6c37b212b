package com.syrorio.shelp.util;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * This class will store the user's double click time in milliseconds.
 */
public class GetDoubleClickTime {
    /**
     * -99 means "not looked up yet". Any result, including the -1 failure value, is then reused
     * for the rest of the run.
     */
    static long doubleClickTime = -99L;

    /** 
     * @return the users double click time in millis: -1 if we could not
     * retrieve it, or in Linux, since we can't detect it.
     */
    public static long getDoubleClickTimeMillis() {
        if (doubleClickTime != -99) {
            return doubleClickTime;
        }
        try {
            if (OS.isWindows()) {
                // The registry holds the value as text in milliseconds.
                String str = WReg.get("HKEY_CURRENT_USER\\Control Panel\\Mouse",
                        "DoubleClickSpeed", "REG_SZ");
                doubleClickTime = Long.parseLong(str.trim());
            } else if (OS.isLinux()) {
                doubleClickTime = -1; // we won't check this one.
            } else if (OS.isMacOS()) {
                // the threshold is read as decimal seconds
                String str = RunCommandGetOutput.runCommandGetOutputThrowErrors(
                        "defaults read -g com.apple.mouse.doubleClickThreshold")[0];
                // For example, "0.5" becomes 500 ms. Any fraction of a millisecond is truncated.
                doubleClickTime = (long) (1000 * Double.parseDouble(str));
            } else {
                doubleClickTime = -1;
            }
        } catch (Exception x) {
            System.out.println("[GetDoubleClickTime] Could not detect double click time: "+
                    x.getMessage());
            doubleClickTime = -1L;
        }
        return doubleClickTime;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Double click time is "+getDoubleClickTimeMillis()+
                "ms");
    }
}
