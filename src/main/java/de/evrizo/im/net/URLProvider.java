/*
 * Picks the gate host the client connects to from the index in the "CONNECT_VIA" setting, and
 * resolves that host to one IP address. The index selects a row of GATE_URLS, whose first column
 * is the host and second is "+" for production or "-" for test. The same index also selects the
 * label in URL_CHOICE_LABELS, so both arrays must stay aligned row for row. Resolution picks a
 * random address among the DNS results and stores it in shared static state, which is returned
 * again when a later lookup fails.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class URLProvider {
    /**
     * One shared generator picks among the resolved addresses and among the fallback IPs.
     */
    private static final Random randomObj = new Random();

    private static final String PRODUCTION_GATE = "+";
    private static final String TEST_GATE = "-";
    private static final String CUSTOM_IP = "Custom IP";

    public static final String[] URL_CHOICE_LABELS = {
        "Production Gates",
        "Test Gate 1",
        "Test Gate 2",
        "192.168.0.88",
        "Gate5",
        "beep-beta cluster",
        CUSTOM_IP
    };

    /**
     * The last row's host is read from "customgateurl" once, when the class initializes, so later
     * changes to that setting are not seen here.
     */
    private static final String [][] GATE_URLS = new String[][] {
        { "gates.vendor.example", PRODUCTION_GATE },     //gate prod
        { "gatetest1.vendor.example", TEST_GATE },  //test gate 1
        { "gatetest2.vendor.example", TEST_GATE },  //test gate 2
        { "192.168.0.88", TEST_GATE },
        { "gate5.vendor.example", PRODUCTION_GATE },     //gate5
        { "beep-beta.vendor.example", PRODUCTION_GATE },
        { SettingsManager.getStringProperty("customgateurl", ""), TEST_GATE }
    };

    /**
     * Fallback addresses, used only when the DNS lookup fails and the default locale's country is
     * "CN".
     */
    private static final String [] GATE_IPS = new String [] {
        "203.0.113.10",
        "203.0.113.11",
        "203.0.113.12"
    };

    /**
     * Starts empty, so a failure before any successful lookup returns "".
     */
    private static String lastIPAddress = "";

    public synchronized static String getConnectUrl() {
        int connect_via = getConnectionGateIndex();
        String url = GATE_URLS[connect_via][0];
        return url;
    }

    /**
     * An index past the table falls back to row 0. For example, a stored 9 with seven rows yields
     * the production gate.
     */
    private static int getConnectionGateIndex() {
        int connect_via = SettingsManager.getIntProperty("CONNECT_VIA", 0);
        if(connect_via >= GATE_URLS.length) {
            connect_via = 0;
        }
        return connect_via;
    }

    public synchronized static String getConnectAddress() {
        return getConnectAddress(true);
    }

    public synchronized static String getConnectAddress(boolean logging) {
        return getNextDNSIp(getConnectUrl(), logging);
    }

    private static String getNextDNSIp(String host, boolean logging) {
        if(logging) {
            Logger.d("getNextDNSIp: " + host);
        }
        try {
            // Each call can return a different address. Three records give nextInt(3), so any of
            // indexes 0 to 2 may be chosen.
            InetAddress[] add = InetAddress.getAllByName(host);
            int random = randomObj.nextInt(add.length);
            lastIPAddress = add[random].getHostAddress();
            if(logging) {
                Logger.i(random+"-Choosed DNS IP:" + lastIPAddress);
            }
        } catch(UnknownHostException e) {
            Locale locale = Locale.getDefault();
            if (locale.getCountry().equals("CN")) {
                Logger.i("No DNS answer, connect by IP");
                int random = randomObj.nextInt(GATE_IPS.length);
                lastIPAddress = GATE_IPS[random];
            } else {
                // Outside "CN", lastIPAddress keeps its previous value and is returned unchanged.
                Logger.e("get next DNS IP" + e);
            }
        } catch (Exception e) {
            Logger.e("get next DNS IP error: " + e);
        }
        return lastIPAddress;
    }

    public static boolean isConnectionViaTestGates() {
        int connect_via = getConnectionGateIndex();
        // Decided by the marker column, not the label, so the custom row counts as a test gate.
        return TEST_GATE.equals(GATE_URLS[connect_via][1]);
    }

    /**
     * The history service of the test gates is used while connected through a test gate.
     */
    public static boolean isTestGateEnabled() {
        return isConnectionViaTestGates();
    }

    public static String[][] getGateURLS() {
        return GATE_URLS;
    }

    public static String getTestGateSuffix() {
        return TEST_GATE;
    }

    public static boolean isCustomGateEnabled(){
        // True only when the selected index reaches the label CUSTOM_IP, the last row.
        return StringUtils.equals(getConnectType(), CUSTOM_IP);
    }
    
    /**
     * With the custom gate chosen, the address's path and query on the custom gate's host at the
     * port in "customavatarport", as for avatars; otherwise the address unchanged.
     */
    public static String getWebAddress(String address) {
        if (!isCustomGateEnabled()) {
            return address;
        }
        return "http://" + getConnectUrl() + ":" + SettingsManager.getStringProperty("customavatarport", "80")
                + address.substring(address.indexOf('/', address.indexOf("//") + 2));
    }

    private static String getConnectType() {
        int connect_via = getConnectionGateIndex();
        return URL_CHOICE_LABELS[connect_via];
    }
}
