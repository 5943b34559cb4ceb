/*
 * Reads a read-only random-access file whose text fields each take a fixed number of ASCII bytes
 * and whose float blocks are big-endian, on top of RandomAccessFile's own primitive readers.
 */
package co.melvetro.griddeddataformat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class GDFReader extends RandomAccessFile {
    int stringFieldLength;

    GDFReader(File inFile, int stringFieldLength) throws FileNotFoundException {
        super(inFile, "r");
        this.stringFieldLength = stringFieldLength;
    }

    public String readString() throws IOException {
        byte[] b = new byte[stringFieldLength];
        readFully(b);
        // trim strips characters at or below the space character, such as space or NUL padding,
        // from both ends of the field.
        return new String(b, StandardCharsets.US_ASCII).trim();
    }

    public float[] readFloats(int floatCount) throws IOException {
        byte[] b = new byte[floatCount * 4];
        readFully(b);
        float[] f = new float[floatCount];
        ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).asFloatBuffer().get(f);
        return f;
    }
}
