// OTR library replacement: the engine; it hands the protocol (AKE, data messages, fragments, SMP) to otr4j.
package ca.galdanex.crysp.otr;

import ca.galdanex.crysp.otr.crypt.KeyPair;
import ca.galdanex.crysp.otr.crypt.Provider;
import ca.galdanex.crysp.otr.iface.OTRCallbacks;
import ca.galdanex.crysp.otr.iface.OTRContext;
import ca.galdanex.crysp.otr.iface.OTRInterface;
import ca.galdanex.crysp.otr.iface.OTRTLV;
import ca.galdanex.crysp.otr.iface.StringTLV;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.otr4j.OtrEngineHost;
import net.java.otr4j.OtrEngineListener;
import net.java.otr4j.OtrException;
import net.java.otr4j.OtrPolicy;
import net.java.otr4j.OtrPolicyImpl;
import net.java.otr4j.OtrSessionManager;
import net.java.otr4j.OtrSessionManagerImpl;
import net.java.otr4j.crypto.OtrCryptoEngineImpl;
import net.java.otr4j.crypto.OtrCryptoException;
import net.java.otr4j.session.FragmenterInstructions;
import net.java.otr4j.session.InstanceTag;
import net.java.otr4j.session.Session;
import net.java.otr4j.session.SessionID;
import net.java.otr4j.session.SessionStatus;

/**
 * Sessions are keyed by account, protocol and contact. Every callback is made during the call
 * that caused it, to the callbacks passed to that call; an SMP result comes after the reply it
 * sends. Event numbers: messages 1 encryption required, 3 connection ended, 8 unreadable,
 * 12 error, 13 unencrypted; SMP 1 error, 2 aborted, 3 cheated, 4 question, 5 secret, 7 success,
 * 8 failure.
 */
public class UserState implements OTRInterface {
    protected final Map<Account, PrivKey> privkeys = new HashMap<Account, PrivKey>();
    private final Provider provider;
    private final OtrSessionManager sessions = new OtrSessionManagerImpl(new Host());
    private final List<Runnable> smpResults = new ArrayList<Runnable>();
    private OTRCallbacks cb;

    public UserState(Provider provider) {
        this.provider = provider;
        sessions.addOtrEngineListener(new OtrEngineListener() {
            @Override
            public void sessionStatusChanged(SessionID id) {
                Session session = sessions.getSession(id);
                if (session.getSessionStatus() == SessionStatus.ENCRYPTED) {
                    cb.newFingerprint(UserState.this, id.getAccountID(), id.getProtocolName(), id.getUserID(),
                            fingerprint(session.getRemotePublicKey()));
                    cb.goneSecure(new Context(id));
                } else {
                    cb.goneUnsecure(new Context(id));
                }
            }

            @Override
            public void multipleInstancesDetected(SessionID id) {}

            @Override
            public void outgoingSessionChanged(SessionID id) {}
        });
    }

    public PrivKey getPrivKey(Account acc, boolean create) throws OTRException {
        PrivKey key = privkeys.get(acc);
        if (key == null && create) {
            key = new PrivKey(provider.generateDSAKeyPair());
            privkeys.put(acc, key);
        }
        return key;
    }

    /** This side's fingerprint for the account, or null while it has no key. */
    public byte[] getFingerprint(String accountName, String protocol) {
        PrivKey key = privkeys.get(new Account(accountName, protocol));
        return key == null ? null : fingerprint(key.getKeyPair().getPublicKey().getDSAPublicKey());
    }

    public OTRContext getContext(String accountName, String protocol, String recipient) {
        return new Context(new SessionID(accountName, recipient, protocol));
    }

    /** Hands the text, encrypted or as the session requires, to the callbacks' inject methods; a query starts the session. */
    public void messageSending(String accountName, String protocol, String recipient, String message,
            OTRTLV[] tlvs, int flags, OTRCallbacks callbacks) throws OTRException {
        cb = callbacks;
        SessionID id = new SessionID(accountName, recipient, protocol);
        try {
            if (message.startsWith("?OTR?") || message.startsWith("?OTRv")) {
                sessions.getSession(id).startSession();
                return;
            }
            String[] parts = sessions.getSession(id).transformSending(message);
            if (parts != null) {
                for (String part : parts) {
                    inject(id, part);
                }
            }
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    /** Returns the text to show, or null for protocol traffic. */
    public StringTLV messageReceiving(String accountName, String protocol, String sender, String message,
            OTRCallbacks callbacks) throws OTRException {
        cb = callbacks;
        try {
            String text = sessions.getSession(new SessionID(accountName, sender, protocol)).transformReceiving(message);
            return text == null ? null : new StringTLV(text);
        } catch (OtrException e) {
            throw new OTRException(e);
        } finally {
            for (Runnable result : smpResults) {
                result.run();
            }
            smpResults.clear();
        }
    }

    private void inject(SessionID id, String message) {
        if (message.startsWith("?OTR,")) {
            cb.injectFragmentMessage(id.getAccountID(), id.getProtocolName(), id.getUserID(), message);
        } else {
            cb.injectMessage(id.getAccountID(), id.getProtocolName(), id.getUserID(), message);
        }
    }

    private static byte[] fingerprint(PublicKey key) {
        try {
            return new OtrCryptoEngineImpl().getFingerprintRaw(key);
        } catch (OtrCryptoException e) {
            return null;
        }
    }

    private class Context implements OTRContext {
        private final SessionID id;

        Context(SessionID id) {
            this.id = id;
        }

        public String getRecipient() {
            return id.getUserID();
        }

        public String getAccountName() {
            return id.getAccountID();
        }

        public String getProtocol() {
            return id.getProtocolName();
        }

        public void disconnect(OTRCallbacks callbacks) throws OtrException {
            cb = callbacks;
            sessions.getSession(id).endSession();
        }

        public void initiateSmp(String secret, OTRCallbacks callbacks) throws OtrException {
            initiateSmp_q(null, secret, callbacks);
        }

        public void initiateSmp_q(String question, String secret, OTRCallbacks callbacks) throws OtrException {
            cb = callbacks;
            sessions.getSession(id).initSmp(question, secret);
        }

        public void abortSmp(OTRCallbacks callbacks) throws OtrException {
            cb = callbacks;
            sessions.getSession(id).abortSmp();
        }

        public void respondSmp(String secret, OTRCallbacks callbacks) throws OtrException {
            cb = callbacks;
            sessions.getSession(id).respondSmp(null, secret);
        }
    }

    private class Host implements OtrEngineHost {
        public void injectMessage(SessionID id, String msg) {
            inject(id, msg);
        }

        public void unreadableMessageReceived(SessionID id) {
            cb.handleMsgEvent(8, new Context(id), null);
        }

        public void unencryptedMessageReceived(SessionID id, String msg) {
            cb.handleMsgEvent(13, new Context(id), msg);
        }

        public void showError(SessionID id, String error) {
            cb.handleMsgEvent(12, new Context(id), error);
        }

        public void smpError(SessionID id, int tlvType, boolean cheated) {
            cb.handleSmpEvent(cheated ? 3 : 1, new Context(id), 0, null);
        }

        public void smpAborted(SessionID id) {
            cb.handleSmpEvent(2, new Context(id), 0, null);
        }

        public void finishedSessionMessage(SessionID id, String msg) {
            cb.handleMsgEvent(3, new Context(id), msg);
        }

        public void requireEncryptedMessage(SessionID id, String msg) {
            cb.handleMsgEvent(1, new Context(id), msg);
        }

        // the policy bits are the same in both libraries
        public OtrPolicy getSessionPolicy(SessionID id) {
            return new OtrPolicyImpl(cb.getOtrPolicy(new Context(id)));
        }

        public FragmenterInstructions getFragmenterInstructions(SessionID id) {
            return new FragmenterInstructions(FragmenterInstructions.UNLIMITED, cb.maxMessageSize(new Context(id)));
        }

        public java.security.KeyPair getLocalKeyPair(SessionID id) throws OtrException {
            try {
                KeyPair pair = getPrivKey(new Account(id.getAccountID(), id.getProtocolName()), true).getKeyPair();
                return new java.security.KeyPair(pair.getPublicKey().getDSAPublicKey(),
                        pair.getPrivateKey().getDSAPrivateKey());
            } catch (OTRException e) {
                throw new OtrException(e);
            }
        }

        public byte[] getLocalFingerprintRaw(SessionID id) {
            return getFingerprint(id.getAccountID(), id.getProtocolName());
        }

        public void askForSecret(SessionID id, InstanceTag tag, String question) {
            cb.handleSmpEvent(question == null ? 5 : 4, new Context(id), 25, question);
        }

        // otr4j reports the result before it sends the last SMP message: held until that is sent
        public void verify(SessionID id, String fingerprint, boolean approved) {
            smpResults.add(() -> cb.handleSmpEvent(7, new Context(id), 100, null));
        }

        public void unverify(SessionID id, String fingerprint) {
            smpResults.add(() -> cb.handleSmpEvent(8, new Context(id), 100, null));
        }

        public String getReplyForUnreadableMessage(SessionID id) {
            String reply = cb.errorMessage(new Context(id), 3);
            return reply != null ? reply : "You sent an unreadable encrypted message.";
        }

        public String getFallbackMessage(SessionID id) {
            return " An Off-the-Record private conversation was requested.";
        }

        public void messageFromAnotherInstanceReceived(SessionID id) {}

        public void multipleInstancesDetected(SessionID id) {}
    }
}
