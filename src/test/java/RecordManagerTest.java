/*
 * Checks how RecordManager lays out the store "peachLove": record 1 holds two bytes, the byte
 * passed to saveOption and then the sound flag, and record 2 holds the max level. Each test
 * launches a Phone so the emulator's record store is ready, then deletes that store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RecordManager on the phone's record store, starting each test from no store at all. */
public class RecordManagerTest {
    private Phone phone;
    private final RecordManager records = new RecordManager();

    @Before
    public void emptyStore() throws Exception {
        phone = new Phone();
        RecordStore.deleteRecordStore("peachLove");
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Opens the existing store without creating it and reads one record directly, bypassing
     * RecordManager.
     */
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("peachLove", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void initRecordsPutsTheOptionFirstAndTheMaxLevelSecond() throws Exception {
        records.initRecords();
        assertArrayEquals(new byte[] { 1, 1 }, record(1));
        assertArrayEquals(new byte[] { 0 }, record(2));
        assertTrue(records.getSoundOpen());
        assertEquals(0, records.getMaxLevel());
        records.initRecords();
        // A next record ID of 3 means only records 1 and 2 exist.
        assertEquals("a second call adds nothing", 3, RecordStore.openRecordStore("peachLove", false).getNextRecordID());
    }

    @Test
    public void theSoundFlagIsReadAfterTheLevelByte() throws Exception {
        records.initRecords();
        records.saveOption((byte) 1, false);
        assertArrayEquals(new byte[] { 1, 0 }, record(1));
        assertFalse(records.getSoundOpen());
        records.saveOption((byte) 0, true);
        // A fresh RecordManager reads the flag back from the store.
        assertTrue(new RecordManager().getSoundOpen());
    }

    @Test
    public void savesAreDroppedWhileTheirRecordIsMissing() throws Exception {
        records.saveOption((byte) 0, false);
        records.saveMaxLevel((byte) 5);
        // With no store both saves are dropped and the getters give defaults; initOption alone
        // still leaves the level save nowhere to go.
        assertEquals(0, records.getMaxLevel());
        records.initOption();
        records.saveMaxLevel((byte) 5);
        assertEquals(0, records.getMaxLevel());
        assertTrue("the dropped option save left the default", records.getSoundOpen());
        records.initMaxLevel();
        records.saveMaxLevel((byte) 5);
        assertEquals(5, new RecordManager().getMaxLevel());
    }
}
