package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;

/* OTR ERROR MESSAGE
 * We provide a readable ASCII string until a protocol error message
 * is specified.
 */
public class ErrorMessage extends OTRMessage {

    private String contents;
  
    public ErrorMessage(String input) {
        // Type byte 14. The content is the text encoded with the platform default charset, so a
        // null input fails only in getContent.
        super((byte) 14);
        contents = input;
    }

    @Override
    public byte[] getContent() throws OTRException {
        return contents.getBytes();
    }
}
