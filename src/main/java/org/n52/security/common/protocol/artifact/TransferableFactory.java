/*
 * Shared, eagerly created factory for Transferables, plus the stream reader that
 * SecuritySystemClient and the tests use to take whole bodies into memory.
 */
package org.n52.security.common.protocol.artifact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates {@link Transferable}s.
 */
public class TransferableFactory {
    private static TransferableFactory sInstance = new TransferableFactory();

    public static TransferableFactory getInstance() {
        return sInstance;
    }

    public Transferable createTextualTransferable(String pType, String pText, String pEncoding) {
        return new Transferable(pType, pText);
    }

    /**
     * Reads the whole stream at once, so that the payload can be sent again.
     *
     * @param pEncoding the encoding of the stream; null for UTF-8
     */
    public Transferable createStreamTransferable(String pType, InputStream pStream, String pEncoding)
            throws IOException {
        // The whole stream is decoded at once with the named charset, or with UTF-8 when none is
        // named.
        String lEncoding = (pEncoding == null) ? "UTF-8" : pEncoding;
        return new Transferable(pType, new String(readFully(pStream), lEncoding));
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFully(InputStream pStream) throws IOException {
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        byte[] lBuffer = new byte[4096];
        // Reads in chunks of up to 4096 bytes until read returns -1; with full reads, a 10000-byte
        // body arrives as 4096, 4096 and 1808 bytes, then -1 ends the loop.
        for (int lRead = pStream.read(lBuffer); lRead >= 0; lRead = pStream.read(lBuffer)) {
            lBytes.write(lBuffer, 0, lRead);
        }
        pStream.close();
        return lBytes.toByteArray();
    }
}
