package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;
import ca.galdanex.crysp.otr.OutBuf;

/**
 * Base class of all OTR protocol messages which carry a protocol
 * version number.
 */ 
public abstract class OTREncodedMessage extends OTRMessage {

    /**
     * The version of the OTR protocol.
     */
    protected short protocolVersion;

    /**
     * Create a new object.
     *
     * @param protocolVersion
     *            the version of the OTR protocol
     * @param messageType
     *            the type of this message
     */
    public OTREncodedMessage(short protocolVersion, byte messageType) {
        super(messageType);

        this.protocolVersion = protocolVersion;
    }

    /**
     * Return the version of the OTR protocol.
     *
     * @return the version of the OTR protocol
     */
    public short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Write the contents of an object into an <code>OutBuf</code> stream.
     *
     * @param dis
     *            the <code>OutBuf</code> stream to which the data will be
     *            written
     * @throws OTRException
     *             if the OTR protocol has a problem
     */
    public void write(OutBuf dis) throws OTRException {
        // The header is written as the version first and then the message type. Anything reading
        // it must use the same order, and subclass fields must follow this header.
        dis.writeShort(this.protocolVersion);
        dis.writeByte(this.messageType);
    }
}
