// Stand-in for the operator's subscriber-check service (STC), which can't be reached here: no number is known and every check fails.
package de.evrizo.im.util;

public class STCServiceAPI {

    /** Code of an answer that passes the check; any other code is an error. */
    private static final int CODE_OK = 0;

    /** The operator reports the subscriber's number; "0" means none is known. */
    public static String getMSISDN() {
        return "0";
    }

    /** The operator's status code for the number; the service can't be reached, so it is an error code. */
    public static String checkStatus(String msisdn) {
        return "-1";
    }

    public static boolean isCodeError(int code) {
        return code != CODE_OK;
    }
}
