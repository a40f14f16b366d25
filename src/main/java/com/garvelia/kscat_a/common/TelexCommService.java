package com.garvelia.kscat_a.common;

import android.content.Context;

import com.garvelia.interfaces.Approval;

/**
 * Sends an approval request through Approval and fills the caller's response buffer.
 */
public class TelexCommService {
    public static final String TAG = "TelexCommService";

    Approval mApproval;
    Context mAppContext;

    StateSetting mApp;

    public TelexCommService(Context ctx) {
        mApp = (StateSetting) ctx.getApplicationContext();
        mApproval = new Approval();
        mAppContext = ctx;
    }

    /**
     * timeout is in seconds and is converted to milliseconds, so 30 becomes 30000. Any exception
     * from the request returns 3099; a failure in the logging step is caught and ret is returned.
     */
    public int requestApproval(byte[] requestbuf, byte[] responsebuf, String ip, int port, int timeout ) {
        try {
            int ret = mApproval.request(ip, port, 5, requestbuf, responsebuf, timeout * 1000);
            if (mApp.getLogType() == 1) {
                try {
                    // The first 4 response bytes are read as a decimal length that excludes those 4
                    // bytes, so "0300" dumps 304 bytes. A non-numeric prefix throws, which is caught
                    // here so ret is still returned.
                    Utils.LogWrapper.writeLog(mAppContext, "#ICCheck", "VAN recv Telex : \n" + Utils.HexDump.dumpHexString16(responsebuf, Integer.parseInt(new String(responsebuf, 0, 4)) + 4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            Utils.LogWrapper.writeLog(mAppContext, TAG, Utils.getPrintStackTrace(e));
        }
        return 3099;
    }
}
