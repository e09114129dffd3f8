package ca.galdanex.crysp.otr.iface;

/**
 * Callbacks the OTR code makes into the host application. Every method here is supplied by the
 * application, and the OTR code decides when each one is called.
 */
public interface OTRCallbacks {
    /** 
     * Write the given list of known fingerprints to permanent storage.
     * This is completely up to the application.
     */
    void writeFingerprints();

    /** 
     * Find out the OTR policy for the given context. 
     */
    int getOtrPolicy(OTRContext context);
 
    /**
     * Inject the given message into the given recipient's
     * data stream. This will be called for internal protocol
     * messages that should be sent to the sender.
     */
    void injectMessage(String accountName, String protocol, String recipient,
            String message);
    
    /**
     * Inject a fragment of data into a given protocol stream. Some IM 
     * protocols support fragmentation.
     */
    void injectFragmentMessage(String accountName, String protocol,
            String recipient, String messageFragment);

    /** 
     * Display an OTR-related error to the user.
     *
     * Although the default text may be generic, we recommend that your 
     * application use its own translations if possible.
     */
    String errorMessage(OTRContext context, int errorCode);

    /**
     * Called when a new fingerprint is seen. Display it to the
     * user in a human-verifiable way (probably hex).
     */
    void newFingerprint(OTRInterface otrInterface, String accountName,
            String protocol, String recipient, byte[] fingerprint);
    
    /**
     * Called whenever the list of contexts needs to be refreshed.
     */
    void updateContextList();

    /**
     * Called on events of the Socialist Millionaire's Protocol (SMP).
     * The sender can also provide a question for the receiver.
     *
     * <p>
     * Pass this information along to the user and ask them for their answer
     * to the question. Once their answer has been entered, call the
     * <code>respondSmp()</code> method of the context with the user's secret.
     */
    void handleSmpEvent(int type, OTRContext context, int progress, String question);

    /**
     * Called when a message event occurs.
     *
     * <p>
     * If the user's message will probably not get transmitted, we recommend
     * that you call <code>disconnect()</code> on the appropriate context and then
     * notify the user that their private session has ended.
     */
    void handleMsgEvent(int msgEvent, OTRContext context, String message);
 
    /**
     * Show a notification to the user that encryption is now set up.
     */
    void goneSecure(OTRContext context); 

    /**
     * The OTR library will handle most of the actions when leaving a
     * private conversation. However, we recommend that you notify the
     * user that their conversation is not private at this time.
     */
    void goneUnsecure(OTRContext context);

    /**
     * Reports whether the given local user is logged in for that contact and protocol. The answer
     * is an int, not a boolean, so implementations must agree with callers on its values.
     */
    int isLoggedIn(java.lang.String iappUser, java.lang.String protocol, java.lang.String contactName);

    /**
     * Gives the largest message size allowed for this context's protocol, as an int chosen by the
     * application.
     */
    int maxMessageSize(OTRContext context);

    /**
     * isReply is an int flag, not a boolean. Callers and implementations must agree on its values.
     */
    void stillSecure(OTRContext context, int isReply);
}
