/*
 * Wraps a plain string as an OTRMessage with fixed type code 19; getContent returns its bytes in
 * the platform default charset.
 */
package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;

/* OTR PLAINTEXT MESSAGE */
public class PlaintextMessage extends OTRMessage {
    private String contents;

    public PlaintextMessage(String input) {
        super((byte) 19);
        contents = input;
    }

    @Override
    public byte[] getContent() throws OTRException {
        return contents.getBytes();
    }
}
