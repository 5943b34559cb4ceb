/*
 * Reads the wrapped stream ahead on a thread that the constructor starts, so read hands out bytes
 * that were already fetched. The reader thread fills bufInput and appends it to bufOutput under
 * oOutputLock. read takes bytes from the front of bufOutput and shifts the rest down under the
 * same lock. A shared byte count and three flags (finished, failed, asked to stop) carry the state
 * between the two threads.
 */
package co.melvetro.ot.threading;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncBufferedInputStream extends FilterInputStream {
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE / 4;
    private final int desiredReadSize;
    private final int bufSize;
    private final byte[] bufInput;
    private final byte[] bufOutput;
    private final Object oOutputLock = new Object();
    /**
     * Valid bytes at the start of bufOutput; only the reader thread raises it and only read lowers
     * it.
     */
    private final AtomicInteger iBytesInOutBuffer = new AtomicInteger(0);
    private final AtomicBoolean bStreamFinished = new AtomicBoolean(false);
    private final AtomicBoolean bThreadShouldFinish = new AtomicBoolean(false);
    private final AtomicBoolean bFailed = new AtomicBoolean(false);
    private volatile Throwable throwable = null;

    public AsyncBufferedInputStream(InputStream in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    public AsyncBufferedInputStream(InputStream in, int desiredReadSize) {
        super(in);
        this.desiredReadSize = Math.min(desiredReadSize, MAX_BUFFER_SIZE);
        // A requested size below 8192 gets a BufferedInputStream underneath unless the stream
        // already is one; bufSize is four times the requested size, so 1024 gives 4096.
        if (desiredReadSize < DEFAULT_BUFFER_SIZE &&! (in instanceof BufferedInputStream))
            this.in = new BufferedInputStream(in);
        this.bufSize = desiredReadSize * 4  ;
        this.bufInput = new byte[bufSize];
        this.bufOutput = new byte[bufSize];
        Runnable reader = new Runnable() {
            @Override
            public void run() {
                boolean bDummyReadDone = false;
                int read = 0;
                int freeSizeInBuffer;
                try {
                    while (read != -1 && !bThreadShouldFinish.get()) {
                        // Spins while bufOutput is full; only read can lower the count meanwhile,
                        // so the free space seen here can only grow and stays valid for the copy.
                        do {
                            freeSizeInBuffer = bufSize - iBytesInOutBuffer.get();
                        } while (freeSizeInBuffer == 0 && !bThreadShouldFinish.get());
                        // the first read may fill the whole free buffer, later reads are limited
                        if (bDummyReadDone)
                            freeSizeInBuffer = Math.min(freeSizeInBuffer, desiredReadSize);
                        else
                            bDummyReadDone = true;

                        // A 0-byte read copies nothing and the loop goes on; -1 ends the loop and
                        // marks the stream finished.
                        if ((read = in.read(bufInput, 0, freeSizeInBuffer)) > 0)
                            synchronized (oOutputLock) {
                                System.arraycopy(bufInput, 0,
                                        bufOutput, iBytesInOutBuffer.get(), read);
                                iBytesInOutBuffer.addAndGet(read);
                            }
                    }
                    bStreamFinished.set(true);
                    return;
                } catch (Exception e) {
                    throwable = e;
                    bFailed.set(true);
                }
            }
        };
        Thread threadReader = new Thread(reader);
        threadReader.start();
    }

    @Override
    public void close() throws IOException {
        bThreadShouldFinish.set(true);
        in.close();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int lenMin = Math.min(len, this.desiredReadSize);
        while (iBytesInOutBuffer.get() == 0 && !bStreamFinished.get() && !bFailed.get())
            Thread.yield();
        if (bFailed.get())
            throw new IOException(throwable);
        else if (iBytesInOutBuffer.get() > 0)
            synchronized (oOutputLock) {
                int iRead = iBytesInOutBuffer.get();
                if (lenMin > 0)
                    iRead = Math.min(lenMin, iRead);
                System.arraycopy(bufOutput, 0, b, off, iRead);
                // Example: with 100 bytes buffered and len 30, 30 bytes go out, the count drops to
                // 70 and those 70 bytes move to index 0.
                if (iBytesInOutBuffer.addAndGet(iRead * -1) > 0)
                    System.arraycopy(bufOutput, iRead, bufOutput, 0, iBytesInOutBuffer.get());
                return iRead;
            }
        else
            return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        // Masking with 0xFF gives 0 to 255, which leaves -1 free to mean end of stream.
        return read(buf) > 0 ? buf[0] & 0xFF : -1;
    }
}
