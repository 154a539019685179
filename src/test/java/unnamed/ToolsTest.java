/*
 * Checks Tools' record store save and load, its pack reader, and its inclusive random range.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void recordIsWrittenAndReadBackAndAMissingOneThrows() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception none) {
        }
        // With the store deleted, loadRecord(0) must throw a RuntimeException. A second saveRecord
        // to slot 0 replaces the first.
        try {
            Tools.loadRecord(0);
            fail("a missing record must throw");
        } catch (RuntimeException expected) {
        }
        Tools.saveRecord(0, new byte[] { 1, 2, 3 });
        Tools.saveRecord(0, new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, Tools.loadRecord(0));
    }

    @Test
    public void packIsReadBackIntoImages() throws Exception {
        // Builds a pack: an int count, then for each image an int byte length followed by its PNG
        // bytes. Image i is 3i by 5i, so entry 1 is 6 by 10.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        for (int i = 1; i <= 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(i * 3, i * 5, BufferedImage.TYPE_INT_RGB), "png", png);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        // The file is written to the classpath root so that openPak finds it as /test.pak.
        File file = new File(ToolsTest.class.getResource("/").toURI().getPath(), "test.pak");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();

        Tools.openPak("/test.pak");
        assertEquals(2, Tools.pakData.length);
        Image second = Tools.pakImage(1);
        assertEquals(6, second.getWidth());
        assertEquals(10, second.getHeight());
        // closePak must leave pakData null.
        Tools.closePak();
        assertNull(Tools.pakData);
    }

    @Test
    public void randomIncludesBothEnds() {
        boolean[] seen = new boolean[3];
        // 300 draws from 0 to 2 must stay in range and produce all three values. Equal bounds must
        // return that bound.
        for (int i = 0; i < 300; i++) {
            int r = Tools.random(0, 2);
            assertTrue(r >= 0 && r <= 2);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(-10, Tools.random(-10, -10));
    }
}
