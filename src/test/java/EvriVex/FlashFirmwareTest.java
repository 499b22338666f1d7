package EvriVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmcstandin.BmcStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlashFirmwareTest {
    static final String IP = "127.0.0.11";
    static BmcStandIn standIn;
    final List<String> messages = new CopyOnWriteArrayList<>();
    final List<Integer> states = new CopyOnWriteArrayList<>();
    final FlashFirmwareRedFishControl control = new FlashFirmwareRedFishControl(new FlashRedFishInterface() {
        public void updateMessage(String message) { messages.add(message); }
        public void updateState(int state) { states.add(state); }
    });
    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start(IP, "board", "X12");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Writes a small text image whose header names the family and version; getImageVersion reads
     * these and refuses a family not of the board.
     */
    File image(String family, String version) throws Exception {
        File f = new File(dir, family + ".bin");
        Files.writeString(f.toPath(), "EVXIMG family=" + family + " version=" + version + "\npayload");
        return f;
    }

    @Test
    void flashingAnImageOfTheBoardFamilyChangesTheVersion() throws Exception {
        // getTargetVersion is called before each doFlashing here; with a wrong password, the next
        // flash stops with state 2.
        assertEquals("1.73.06", control.getTargetVersion(IP, "ADMIN", "ADMIN"));
        File image = image("X12", "01.74.02");
        assertEquals("01.74.02", control.getImageVersion(IP, image.getPath()));
        control.setConfiguration(true, true, false, true);
        control.imageFile = image;
        control.doFlashing();
        // Waits for state 7, then requires exactly 1 then 7, with no messages at all.
        assertTrue(StandIn.waitFor(() -> states.contains(7), 15000), states + " " + messages);
        assertEquals(List.of(1, 7), states);
        assertEquals(List.of(), messages);
        assertEquals("01.74.02", standIn.state.get("firmware"));
        // The version is read back without the leading zero, as the default 01.73.06 was above.
        assertEquals("1.74.02", control.getTargetVersion(IP, "ADMIN", "ADMIN"));
    }

    @Test
    void refusedImagesWrongLoginAndMissingFileStopBeforeFlashing() throws Exception {
        // A foreign family gives null and a message naming it; an empty path gives null and a
        // message of its own.
        assertNull(control.getImageVersion(IP, image("H13", "01.80.01").getPath()));
        assertTrue(messages.get(0).contains("H13"), messages.toString());
        assertNull(control.getImageVersion(IP, ""));
        assertEquals("filename cannot be empty", messages.get(1));

        assertNull(control.getTargetVersion(IP, "ADMIN", "WRONG"));
        control.setConfiguration(true, true, true, false);
        control.imageFile = image("X12", "01.75.00");
        control.doFlashing();
        assertEquals(List.of(1, 2), states);

        control.getTargetVersion(IP, "ADMIN", "ADMIN");
        control.imageFile = new File(dir, "missing.bin");
        control.doFlashing();
        // A missing image file adds 1 then 4 after the earlier states, and firmware never becomes
        // 01.75.00.
        assertEquals(List.of(1, 2, 1, 4), states);
        assertNotEquals("01.75.00", standIn.state.get("firmware"));
    }
}
