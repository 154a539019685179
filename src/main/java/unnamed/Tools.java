package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Image packs, random numbers and the save record. An image pack (.pak) is big-endian: an int
 * image count, then for each image an int length and that many bytes of PNG.
 */
public final class Tools {
    // The images of the open pack, as PNG bytes
    public static byte[][] pakData;
    private static final Random rnd = new Random();
    private static final String STORE = "save";

    private Tools() {
    }

    public static void openPak(String name) throws IOException {
        DataInputStream input = new DataInputStream(Tools.class.getResourceAsStream(name));
        try {
            pakData = new byte[input.readInt()][];
            for (int i = 0; i < pakData.length; i++) {
                pakData[i] = new byte[input.readInt()];
                input.readFully(pakData[i]);
            }
        } finally {
            input.close();
        }
    }

    public static Image pakImage(int index) {
        return Image.createImage(pakData[index], 0, pakData[index].length);
    }

    public static void closePak() {
        pakData = null;
    }

    // A number from low to high, both included
    public static int random(int low, int high) {
        return low + (rnd.nextInt() >>> 1) % (high - low + 1);
    }

    // Writes record id, replacing what it held
    public static void saveRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            while (store.getNextRecordID() <= id + 1) store.addRecord(null, 0, 0);
            store.setRecord(id + 1, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    // The bytes of record id; a missing store or record is a RuntimeException
    public static byte[] loadRecord(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(id + 1);
            if (data == null) throw new RuntimeException("record " + id + " is empty");
            return data;
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
