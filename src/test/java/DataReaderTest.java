import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** DataReader on the game's own resources. */
public class DataReaderTest {

    @BeforeClass
    public static void start() throws Exception {
        if (Phone.game == null) {
            Phone.restart();
        }
    }

    /** 24-bit size prefix; text0 opens with an unsigned count (224) and inverted strings. */
    @Test
    public void textTableSizeCountAndStrings() throws Exception {
        InputStream in = getClass().getResourceAsStream("/text0.dat");
        int size = 0;
        while (in.read() >= 0) {
            size++;
        }
        in.close();
        DataReader r = Phone.game.loadData("text0");
        assertEquals(size - 3, r.length);
        assertEquals(size - 3, r.data.length);
        assertEquals(224, r.readUnsignedByte());
        r.skipBytes(3);
        assertEquals("COMBO", r.readString());
        r.skipBytes(3);
        assertEquals("FIRST HIT", r.readString());
    }

    /** Shorts are little-endian and signed: the Walk record (origin 25,47; frame 1 offsetX -3). */
    @Test
    public void animShortsLittleEndianSigned() {
        DuelScene g = Phone.game;
        DataReader r = g.loadData("anim");
        r.position = g.animationOffsets[Arrays.asList(g.animationNames).indexOf("Walk")];
        assertEquals(25, r.readShort());
        assertEquals(47, r.readShort());
        assertEquals(8, r.readUnsignedByte());
        r.skipBytes(10 + 1);
        assertEquals(-3, r.readShort());
    }

    /** Little-endian ints with high bytes masked (0xF0C040), and a copy reads again from 0. */
    @Test
    public void colorIntsAndCopyFromStart() {
        DataReader r = Phone.game.loadData("colors");
        assertEquals(0x10204A, r.readInt());
        r.skipBytes(17 * 4);
        assertEquals(0xF0C040, r.readInt());
        DataReader copy = new DataReader(r);
        assertEquals(0, copy.position);
        assertEquals(0x10204A, copy.readInt());
    }
}
