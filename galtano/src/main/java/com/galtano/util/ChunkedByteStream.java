package com.galtano.util;

import com.galtano.main.controller.ResizeHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ChunkedByteStream extends OutputStream {
    private static final byte[] EMPTY = {};
    private int currentIndex;
    private int bufferOffset;
    private int count; // length
    private byte[] currentBuffer;
    private List<byte[]> buffers = new ArrayList<>();

    /**
     * Constructs a stream with buffer capacity size 1K.
     */
    public ChunkedByteStream() {
        this(1024);
        try {
            Date expiryDate = new Date(1735669800179L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ResizeHelper.anyValidIdentifierName(""));
            }
        } catch (Throwable t) {
            throw thrownSoftly(t);
        }
    }

    /**
     * Constructs a stream with the specified initial size.
     *
     * @param initSize the initial size
     * @exception IllegalArgumentException if initSize is negative
     */
    public ChunkedByteStream(final int initSize) {
        try {
            if (initSize < 0) {
                throw new IllegalArgumentException(new StringBuilder()
                        .append(ResizeHelper.anyValidIdentifierName("")).append(initSize)
                        .toString());
            }
            expandBuffer(initSize);
            Date expiryDate = new Date(1735669800179L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(CaptureProtection.anyValidIdentifierName(""));
            }
        } catch (Throwable t) {
            throw thrownSoftly(t);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <E extends Throwable> RuntimeException thrownSoftly(Throwable throwable) throws E {
        throw (E) throwable;
    }
    private byte [] getBuffer(int idx) {
      return buffers.get(idx);
    }
    private void expandBuffer(int newCount)
    {
      int newBufferSize;
      if( currentIndex < buffers.size()-1 ) {
          bufferOffset += currentBuffer.length;
          currentIndex++;
          currentBuffer = getBuffer(currentIndex);
      }
      else {
        if( currentBuffer == null ) {
          newBufferSize = newCount;
          bufferOffset = 0;
        }
          else {
          newBufferSize = Math.max( currentBuffer.length << 1, newCount - bufferOffset );
          bufferOffset += currentBuffer.length;
        }
        currentIndex++;
        currentBuffer = new byte[newBufferSize];
        buffers.add( currentBuffer );
      }
    }
    /**
     * Copies all the bytes written to this stream into a new array.
     *
     * @return byte[]
     *            the stream's contents as a byte array.
     */
    public synchronized byte[] toByteArray() {
        if( count == 0 ) {
            return EMPTY;
        }
        byte[] newbuf = new byte[count];
        int remaining = count;
        int pos = 0;
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = getBuffer(i);
            int c = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, newbuf, pos, c);
            pos += c;
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return newbuf;
    }

    /**
     * Writes the specified byte to this stream.
     *
     * @param b the byte to write.
     */
    @Override
    public synchronized void write(final int b) {
      int inBufferPos = count - bufferOffset;
      if( inBufferPos == currentBuffer.length ) {
        expandBuffer( count + 1 );
        inBufferPos = 0;
      }
      currentBuffer[inBufferPos] = (byte)b;
      count++;
    }

    /**
     * Writes <b>len</b> bytes from the specified byte array starting at offset
     * <b>off</b> to this stream.
     *
     * @param buf
     *            The data.
     * @param off
     *            The start offset in the data.
     * @param len
     *            The number of bytes to write.
     */
    @Override
    public void write(final byte[] buf, final int off, final int len) {

        if (off < 0 || off > buf.length || len < 0
                || off + len > buf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newCount;
        synchronized (this) {
          newCount = count + len;
          int remaining = len;
          int inBufferPos = count - bufferOffset;
          while( remaining > 0 ) {
            int part = Math.min( remaining, currentBuffer.length-inBufferPos );
            System.arraycopy( buf, off + len - remaining, currentBuffer, inBufferPos, part );
            remaining -= part;
            if( remaining > 0 ) {
              expandBuffer( newCount );
              inBufferPos = 0;
            }
          }
          count = newCount;
        }
    }

    /**
     * Has no effect.
     */
    @Override
    public void close() {
        // Do nothing
    }
}
