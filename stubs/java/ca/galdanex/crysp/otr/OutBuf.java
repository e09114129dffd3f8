// OTR library replacement: the output buffer the message classes write to (big-endian).
package ca.galdanex.crysp.otr;

public class OutBuf {
    private final byte[] buf;
    private int pos;

    public OutBuf(byte[] buf) {
        this.buf = buf;
    }

    public void writeByte(byte b) {
        buf[pos++] = b;
    }

    public void writeShort(short s) {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }
}
