/*
 * Holds a message string under type code 1, returns it as default-charset bytes, and can cut it at
 * a fixed whitespace marker.
 */
package ca.galdanex.crysp.otr.message;

import ca.galdanex.crysp.otr.OTRException;

public class TaggedPlaintextMessage extends OTRMessage {
    private String contents;

    public TaggedPlaintextMessage(String c){
        super((byte) 1);
        contents = c;
    }

    @Override
    public byte[] getContent() throws OTRException {
        return contents.getBytes();
    }

    public String getStripped() {
        int whitespaceIndex;
        String strippedContents;
        
        // The result keeps only the text before the first marker; contents must hold it, since
        // indexOf gives -1 otherwise and substring(0, -1) throws.
        whitespaceIndex = contents.indexOf(" \t  \t\t\t\t \t \t \t  ");
        strippedContents = contents.substring(0, whitespaceIndex);

        return strippedContents;
    }
}
