/*
 * Holds one reader's device name with a getter and a setter; nothing else is stored.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview;

public class ReaderData {
    private String tv_DeviceName;

    public ReaderData(String tv_DeviceName) {
        this.tv_DeviceName = tv_DeviceName;
    }

    public String getTv_DeviceName() {
        return tv_DeviceName;
    }

    public void setTv_DeviceName(String tv_DeviceName) {
        this.tv_DeviceName = tv_DeviceName;
    }
}
