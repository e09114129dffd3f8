/*
 * Stores the given string under fixed type code 7 and returns its bytes in the platform default
 * charset from getContent.
 */
package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;

public class QueryMessage extends OTRMessage {
    private String contents;
    
    public QueryMessage(String input) {
        super((byte) 7);
        contents = input;
    }

    @Override
    public byte[] getContent() throws OTRException {
        return contents.getBytes();
    }
}
