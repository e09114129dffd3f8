/*
 * Declares what an IM-system adaptor exposes for one conversation: who it is with, on which
 * account and protocol, and actions that end the session or drive SMP, each reporting through the
 * given OTRCallbacks.
 */
package ca.galdanex.crysp.otr.iface;

// Interface for an IM system specific adaptor.
public interface OTRContext {
    public String getRecipient();

    public String getAccountName();

    public String getProtocol();

    public void disconnect(OTRCallbacks callbacks) throws Exception;

    public void initiateSmp(String secret, OTRCallbacks callbacks) throws Exception;
    
    public void initiateSmp_q(String question, String secret, OTRCallbacks callbacks) throws Exception;

    public void abortSmp(OTRCallbacks callbacks) throws Exception;

    public void respondSmp(String secret, OTRCallbacks callbacks) throws Exception;
}
