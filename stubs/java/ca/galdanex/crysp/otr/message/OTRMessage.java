// OTR library replacement: base class of the library's message classes.
package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;

public abstract class OTRMessage {
    protected byte messageType;

    public OTRMessage(byte messageType) {
        this.messageType = messageType;
    }

    public abstract byte[] getContent() throws OTRException;
}
