package ca.galdanex.crysp.otr.message;

/**
 * OTR Fragment Message
 * 
 * The structure of this message is NOT prescribed; the contents are kept
 * as a plain string.
 */
public class FragmentMessage extends OTRMessage {
 
    private String contents;

    public FragmentMessage(String input) {
        // Type byte 21. A null string is accepted here but makes getContent throw
        // NullPointerException.
        super((byte) 21);
        contents = input;
    }

    @Override
    public byte[] getContent() {
        return contents.getBytes();
    }
}
