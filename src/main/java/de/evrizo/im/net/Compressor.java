/*
 * Converts strings to and from compressed bytes. compress produces a zlib-wrapped Deflate stream
 * of the UTF-8 bytes, which decompress reverses. compressGZIP writes a GZIP stream, which this
 * Inflater-based decompress does not read.
 */
package de.evrizo.im.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class Compressor
{

    /**
     * compress string byte per byte with Deflater 
     * 
     * @param str - string to zip
     * @return - array of byte
     * @throws IOException
     */
    public static byte[] compress(String str) throws IOException
    {
        // Null or empty input raises the unchecked InvalidParameterException, so an empty stream
        // is never produced.
        if (str == null || str.length() == 0)
        {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_SPEED);
        compressor.setInput(str.getBytes("UTF-8"));
        compressor.finish();
        byte[] tmpBuf = new byte[512];
        // After finish(), deflate keeps draining up to 512 bytes per call until the whole stream,
        // including its trailer, is written.
        while (!compressor.finished())
        {
            int count = compressor.deflate(tmpBuf);
            out.write(tmpBuf, 0, count);
        }
        out.close();
        return out.toByteArray();
    }

    public static byte[] compressGZIP(String str) throws IOException
    {
        if (str == null || str.length() == 0)
        {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gos = new GZIPOutputStream(out);
        // getBytes() uses the platform default charset, unlike compress, which fixes UTF-8.
        gos.write(str.getBytes());
        gos.close();
        byte[] data = out.toByteArray();
        out.close();
        return data;
    }

    public static String decompress(byte[] compressed) throws IOException, DataFormatException
    {       
        Inflater decompressor = new Inflater();
        decompressor.setInput(compressed);
        byte[] tmpBuf = new byte[512];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(compressed.length * 2);
        while (!decompressor.finished())
        {
            int count = decompressor.inflate(tmpBuf);
            // Zero output while the inflater is out of input or wants a dictionary means the data
            // is truncated; without this check the loop would never end.
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
            {
                throw new DataFormatException("Incomplete compressed data");
            }
            bout.write(tmpBuf, 0, count);
        }
        // end() frees the inflater's native memory.
        decompressor.end();
        bout.close();
        return bout.toString("UTF-8");
    }
}
