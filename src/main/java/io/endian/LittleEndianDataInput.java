/*
 * Reads values from a stream whose multi-byte numbers are stored least significant byte first.
 * Reads of 2, 4 or 8 bytes fill a shared 8-byte buffer with readFully, so a stream that ends early
 * throws EOFException, and one instance must not be read from two threads at once. Single bytes,
 * lines, UTF strings and skips go straight to the wrapped DataInputStream and keep its format.
 */
package io.endian;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianDataInput
    implements DataInput
{
  protected final byte[] buffer;
  protected final InputStream stream;
  protected final DataInputStream dataStream;

  public LittleEndianDataInput(final InputStream stream) {
    this.stream = stream;
    dataStream = new DataInputStream(stream);
    buffer = new byte[8];
  }

  @Override
  public final boolean readBoolean() throws IOException {
    return dataStream.readBoolean();
  }

  @Override
  public final byte readByte() throws IOException {
    return dataStream.readByte();
  }

  @Override
  public final char readChar() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    return (char)(
        (buffer[0] & 0xFF) |
        (buffer[1] & 0xFF) << 8
    );
  }

  @Override
  public final double readDouble() throws IOException {
    // Reinterprets the bits of the little-endian long, so the double is also stored low byte
    // first.
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  @Override
  public final void readFully(final byte[] input) throws IOException {
    dataStream.readFully(input, 0, input.length);
  }

  @Override
  public final void readFully(final byte[] input, final int start, final int length) throws IOException {
    dataStream.readFully(input, start, length);
  }

  @Override
  public final int readInt() throws IOException {
    dataStream.readFully(buffer, 0, 4);
    // Bytes 01 02 03 04 give 0x04030201. The top byte is not masked because the shift by 24 pushes
    // its sign-extended bits out, so a top byte of 0xFF gives a negative int.
    return
        (buffer[0] & 0xFF      ) |
        (buffer[1] & 0xFF) <<  8 |
        (buffer[2] & 0xFF) << 16 |
        buffer[3]          << 24;
  }

  @Override
  public final String readLine() throws IOException {
    return dataStream.readLine();
  }

  @Override
  public final long readLong() throws IOException {
    // Same order as readInt over eight bytes; the 0xFFL masks and the cast keep the shifts in long
    // arithmetic, because an int shift by 32 or more would wrap around.
    dataStream.readFully(buffer, 0, 8);
    return
       (buffer[0] & 0xFFL      ) |
       (buffer[1] & 0xFFL) <<  8 |
       (buffer[2] & 0xFFL) << 16 |
       (buffer[3] & 0xFFL) << 24 |
       (buffer[4] & 0xFFL) << 32 |
       (buffer[5] & 0xFFL) << 40 |
       (buffer[6] & 0xFFL) << 48 |
       (long)buffer[7]     << 56;
  }

  @Override
  public final short readShort() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    return (short)(
        (buffer[0] & 0xFF) |
        (buffer[1] & 0xFF) << 8
    );
  }

  @Override
  public final String readUTF() throws IOException {
    return dataStream.readUTF();
  }

  @Override
  public final int readUnsignedByte() throws IOException {
    return dataStream.readUnsignedByte();
  }

  @Override
  public final int readUnsignedShort() throws IOException {
    // Both bytes are masked and the result is not cast to short, so it ranges from 0 to 65535 and
    // never goes negative.
    dataStream.readFully(buffer, 0, 2);
    return
        buffer[0] & 0xFF |
        (buffer[1] & 0xFF) << 8;
  }

  @Override
  public final int skipBytes(final int length) throws IOException {
    return dataStream.skipBytes(length);
  }
}
