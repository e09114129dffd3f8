/*
 * Exposes a connection as a pair of byte streams plus close; obtaining either stream may throw
 * IOException.
 */
package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface that used to provide I/O access to single transport
 */
public interface ConnectionInterface {

    public void close();

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

}
