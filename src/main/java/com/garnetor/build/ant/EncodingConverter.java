package com.garnetor.build.ant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Re-encodes a stream from one charset into another.
 */
public class EncodingConverter {

    /**
     * Decodes all of in with inEncoding and writes it to out with outEncoding; both streams are
     * closed afterwards, so the caller can use the written file at once.
     */
    public static void convert(InputStream in, String inEncoding, OutputStream out, String outEncoding)
        throws IOException {
        Reader reader = new InputStreamReader(in, inEncoding);
        Writer writer = new OutputStreamWriter(out, outEncoding);
        try {
            // Reads in chunks of up to 4096 chars. n can be shorter on the last read, so only n
            // chars are written.
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // The writer is closed first so that buffered characters are encoded and reach out.
            // The nested finally still closes the reader if closing the writer throws.
            try {
                writer.close();
            } finally {
                reader.close();
            }
        }
    }
}
