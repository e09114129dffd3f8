package de.evrizo.im.net.authhelpers;

import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MSNAuthorizationHelper {

    private TransportManager mTransportManager;

    public MSNAuthorizationHelper(TransportManager tm) {
        this.mTransportManager = tm;
    }


    /**
     * Authentication always runs on a new thread. Only IOException is caught, and then data is
     * still null, so login goes ahead without MSN data. Any other exception ends the thread
     * without sending a login request.
     */
    public void login(final String login, final String password) {

        new Thread("msn-auth") {
            @Override
            public void run() {
                MSNAuthorizationData data = null;
                try {
                    data = getAuthData(login, password);
                    // MSNAuthorizationData has no toString, so the response body itself does not
                    // reach this log line.
                    Logger.v("msn auth data: " + data);
                    sendLoginRequest(login, data);
                } catch (IOException exc) {
                    Logger.d("Can't authenticate in msn", exc);
                    sendLoginRequest(login, data);
                }

            }
        }.start();
    }

    private MSNAuthorizationData getAuthData(String login, String password) throws IOException {
        MSNAuthorizationData data;
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(makeAuthRequest(login, password));
        StatusLine statusLine = response.getStatusLine();
        // A non-200 status becomes an IOException carrying the reason phrase. login() then sends
        // the login request with null data.
        if (  statusLine.getStatusCode() == 200 ) {
            String responseString = readHTTPResponse(response);
            Logger.v("msn getAuthData response length=" + responseString.length());
            // The whole body is kept unparsed and handed on to the login request.
            data = new MSNAuthorizationData(responseString);
        } else {
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }

        return data;
    }

    private HttpPost makeAuthRequest(String login, String password) throws IOException {
        String msnAuthUrl;
        // The match is on "@msn.com" anywhere in the login, not only at the end, and it selects a
        // different host.
        if (login.contains("@msn.com")) {
            msnAuthUrl = "https://msnia.login.live.com/RST.srf";
        } else {
            msnAuthUrl = "https://login.live.com/RST.srf";
        }
        Logger.v("MSN auth request:" + msnAuthUrl);

        HttpPost httppost = new HttpPost(msnAuthUrl);

        // SOAP envelope: %1$s is the login, %2$s the password, both inside CDATA sections
        String request = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\"\n          xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\"\n          xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/03/addressing\"\n          xmlns:wst=\"http://schemas.xmlsoap.org/ws/2004/04/trust\">\n    <Header>\n        <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"PPAuthInfo\">\n            <ps:HostingApp>{00000000-0000-0000-0000-000000000000}</ps:HostingApp>\n            <ps:BinaryVersion>4</ps:BinaryVersion>\n            <ps:UIVersion>1</ps:UIVersion>\n            <ps:Cookies></ps:Cookies>\n            <ps:RequestParams>AQAAAAIAAABsYwQAAAAxMDMz</ps:RequestParams>\n        </ps:AuthInfo>\n        <wsse:Security>\n            <wsse:UsernameToken Id=\"user\">\n                <wsse:Username><![CDATA[%1$s]]></wsse:Username>\n                <wsse:Password><![CDATA[%2$s]]></wsse:Password>\n            </wsse:UsernameToken>\n        </wsse:Security>\n    </Header>\n    <Body>\n        <ps:RequestMultipleSecurityTokens xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"RSTS\">\n            <wst:RequestSecurityToken Id=\"RST0\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>http://Passport.NET/tb</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n            </wst:RequestSecurityToken>\n            <wst:RequestSecurityToken Id=\"RST1\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>messengerclear.live.com</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n                <wsse:PolicyReference URI=\"MBI_KEY\"></wsse:PolicyReference>\n            </wst:RequestSecurityToken>\n            <wst:RequestSecurityToken Id=\"RST2\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>messenger.msn.com</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n                <wsse:PolicyReference URI=\"?id=507\"></wsse:PolicyReference>\n            </wst:RequestSecurityToken>\n            <wst:RequestSecurityToken Id=\"RST3\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>contacts.msn.com</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n                <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference>\n            </wst:RequestSecurityToken>\n            <wst:RequestSecurityToken Id=\"RST4\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>messengersecure.live.com</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n                <wsse:PolicyReference URI=\"MBI_SSL\"></wsse:PolicyReference>\n            </wst:RequestSecurityToken>\n            <wst:RequestSecurityToken Id=\"RST5\">\n                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n                <wsp:AppliesTo>\n                    <wsa:EndpointReference>\n                        <wsa:Address>storage.msn.com</wsa:Address>\n                    </wsa:EndpointReference>\n                </wsp:AppliesTo>\n                <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference>\n            </wst:RequestSecurityToken>\n        </ps:RequestMultipleSecurityTokens>\n    </Body>\n</Envelope>",
                login.replace("]]>", "]]]]><![CDATA[>"), processPassword(password));
        // Both the login and the password pass through the same "]]>" replacement before
        // formatting, so neither can end its CDATA section early.
        httppost.setEntity(new StringEntity(request, "UTF-8"));

        return httppost;
    }

    /**
     * Example: "a]]>b" becomes "a]]]]><![CDATA[>b". This is two adjacent CDATA sections, which an
     * XML parser reads back as "a]]>b".
     */
    private String processPassword(String password) {
        // The password is truncated to 16 characters before escaping, so the escape sequence is
        // never cut in half. A 20-character password sends only its first 16 characters. The
        // escaped result may be longer than 16.
        String p =password.length() > 16 ? password.substring(0, 16) : password;
        return p.contains("]]>") ? p.replace("]]>", "]]]]><![CDATA[>") : p;
    }

    private String readHTTPResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        out.close();
        Logger.v("MSN Response length:" + out.size());
        return out.toString();
    }

    /**
     * A request is sent only if the descriptor exists and is connected or in progress. Unlike the
     * Facebook helper, the ignored case is logged even when the descriptor is missing.
     */
    private void sendLoginRequest(String login, MSNAuthorizationData data) {
        TransportDescriptor descr = mTransportManager.getDescriptor('M', login);
        if (descr != null && descr.isConnectedORInProgress()) {
            Logger.d("send request to login from MSNAuthorizationHelper, lgn: " + login +", data:" + data);
            // MSN data goes in the sixth argument and Facebook data in the seventh; the other slot
            // stays null.
            String req = mTransportManager.getLoginRequest('M', login, mTransportManager.getGlobalStatus(), mTransportManager.getGlobalStatusPsm(-1), null, data, null);
            mTransportManager.sendSafeRequest(req);
        } else Logger.d("MSNAuthorizationHelper.sendLoginRequest ignored, login = " + login + ", state = " + (descr != null ? descr.getState() : null));
    }


    public class MSNAuthorizationData {

        public String response;

        public MSNAuthorizationData(String response) {
            this.response = response;
        }
    }

}
