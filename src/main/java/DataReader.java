/*
 * Loads a resource file into a byte array and decodes values from it with a shared read cursor.
 * Multi-byte numbers are read low byte first, and strings end at a zero byte and store each
 * character as 255 minus its code. Each read method advances position by the bytes it consumed.
 */
import java.io.InputStream;

public final class DataReader {

    public int length;
    public byte[] data;
    public int position;

    /**
     * Copy reader
     */
    public DataReader(DataReader reader) {
        length = reader.length;
        data = reader.data;
        // The copy shares the same data array but starts its own cursor at the beginning.
        position = 0;
    }

    public DataReader(String fileName, int skip, int length) {
        position = 0;

        this.length = length;

        try {
            InputStream is = getClass().getResourceAsStream("/" + fileName + ".dat");
            is.skip(skip);

            if (length == 0) {
                // A length of zero means the first three bytes hold the real length, low byte
                // first: bytes 0x10, 0x02, 0x00 give 0x0210 = 528.
                this.length = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8) + ((is.read() & 0xFF) << 16);
            }

            data = new byte[this.length];

            for (int i = 0; i < this.length; ++i) {
                data[i] = (byte) is.read();
            }

            is.close();
        } catch (Exception e) {
        }
    }

    public final void skipBytes(int byteCount) {
        position += byteCount;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public final short readShort() {
        int s = data[position++] & 0xFF;
        // The first byte is the low half: bytes 0x34, 0x12 give 0x1234.
        return (short)((data[position++] & 0xFF) << 8 | s);
    }

    public final int readInt() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8)
                | ((data[position++] & 0xFF) << 16) | ((data[position++] & 0xFF) << 24);
    }

    /**
     * Reads a zero-terminated string whose bytes are stored inverted (255 - c)
     */
    public final String readString() {
        String s = "";
        int character;
        do {
            character = data[position++] & 0xFF;
            if (character != 0) {
                character = 255 - character; // invert
                // Byte 0xB7 (183) becomes 255 - 183 = 72, the character 'H'.
                s += (char) character;
            }
        } while (character != 0);
        return s;
    }
}
