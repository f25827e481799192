/*
 * Checks the game's front end from inside the emulator: the sound question at start, the main
 * menu's items and help pages, high scores and continue read from the RMS record stores, the music
 * volume and its stop when the canvas is hidden, and taps on the soft-key corners. Each JUnit
 * method passes a static method of the same name to Game.inside, which runs it in the MIDlet's
 * class loader so it reads the game's own statics. deleteSave, putRecord and record are helpers
 * that the other test classes also call to set or read the "Level" and "score" stores.
 */
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// First of all, so that the start is seen as it left the game
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FrontEndTest {

    @Test
    @Order(1)
    void startDeclinesSoundAndReachesTheMainMenu() throws Throwable {
        Game.inside(FrontEndTest.class, "start");
    }

    static void start() {
        // The start went through the sound question with the left soft key: music off
        Game.expectEqual(7, GameCanvas.screen, "screen");
        Game.expect(!Game.musicOn(), "music off");
        // Level 0 goes with music off, as the volume test below also shows.
        Game.expectEqual(0, Game.intField("musicLevel"), "music level");
        // Sprite definitions are loaded by the time the menu is reached.
        Game.expectEqual(32, GameCanvas.spriteDefs.length, "sprite definitions");
    }

    @Test
    void menuItemsSkipContinueWithoutSaveAndPageTheirText() throws Throwable {
        Game.inside(FrontEndTest.class, "menu");
    }

    static void menu() throws Exception {
        // Clearing the save first keeps the result from depending on what an earlier test saved.
        deleteSave();
        Game.setScreen(7);
        Game.expectEqual(1, Game.intField("menuIndex"), "first item without a save");
        // Right from new game wraps past the hidden continue item to exit
        Game.press(-4);
        // From item 1, -4 moves toward item 0, which is hidden without a save, so the selection
        // wraps to the last item, 5.
        Game.expectEqual(5, Game.intField("menuIndex"), "item after new game");
        // Help: texts[85] with the about lines, in more than one page
        Game.choose(4);
        Game.expect(GameCanvas.texts[85].endsWith("service@studio.example|"), "about lines");
        Game.expect(GameCanvas.wrappedLines.length > 1, "help in pages");
        Game.press(-2);
        // lineIndex counts pages of wrappedLines, and -2 turns one page forward.
        Game.expectEqual(1, GameCanvas.lineIndex, "page after down");
        // Two presses of -1 from page 1: the first reaches page 0, the second wraps to the last
        // page, so lineIndex ends at wrappedLines.length - 1.
        Game.press(-1);
        Game.press(-1);
        Game.expectEqual(GameCanvas.wrappedLines.length - 1, GameCanvas.lineIndex, "page after up from the first");
    }

    // No saved stage, in the store and in memory
    static void deleteSave() throws Exception {
        // Removing the store alone would leave the copy the game already read into saveData, so
        // its first byte, the saved stage, is reset as well.
        try {
            RecordStore.deleteRecordStore("Level");
        } catch (Exception e) {
            // There was none
        }
        ((byte[]) Game.get(GameCanvas.class, null, "saveData"))[0] = 0;
    }

    /**
     * Writes record as record 1 of the named store, creating the store if needed; MIDP gives the
     * first added record ID 1, so both branches reach the same record and setRecord replaces it
     * whole.
     */
    static void putRecord(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /**
     * Reads record 1 of an existing store; opening with false throws if the store is absent, so a
     * test or the game must have written it first.
     */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    void highScoresAndContinueComeFromTheRecordStores() throws Throwable {
        Game.inside(FrontEndTest.class, "highScores");
    }

    static void highScores() throws Exception {
        // The score record holds five decimal digits per stage for six stages, 30 bytes; row 2
        // spans bytes 5 to 9, and with byte 5 left 0 the digits 0,1,2,3,4 read 1234.
        byte[] scores = new byte[30];
        // Row 2 holds 1234: five decimal digits, most significant first
        scores[6] = 1;
        scores[7] = 2;
        scores[8] = 3;
        scores[9] = 4;
        putRecord("score", scores);
        // The Level bytes are read back as stage, weapon, rank and bonus, then stars per stage
        // from byte 4: five for stage 1, three for stage 2.
        putRecord("Level", new byte[]{2, 1, 2, 1, 5, 3, 0, 0, 0, 0});
        // The main menu reads the records; the start of the next one sees the saved stage
        Game.setScreen(7);
        Game.setScreen(7);
        int[] highScores = (int[]) Game.get(GameCanvas.class, null, "highScores");
        // highScores is indexed by stage from 0, so index 1 holds row 2.
        Game.expectEqual(1234, highScores[1], "score of stage 2");
        Game.expectEqual(0, highScores[0], "score of stage 1");
        byte[] saveData = (byte[]) Game.get(GameCanvas.class, null, "saveData");
        Game.expectEqual(3, saveData[5], "stars of stage 2");
        // With a saved stage the menu starts on continue
        Game.expectEqual(0, Game.intField("menuIndex"), "first item with a save");
        // choose only moves the selection and waits; shownItem confirms that the menu displays
        // item 2.
        Game.choose(2);
        Game.expectEqual(2, Game.intField("shownItem"), "item shown");
        // The save is removed so later tests see the menu without continue.
        deleteSave();
    }

    @Test
    void musicVolumeMovesOverFiveStepsAndTheLowestTurnsMusicOff() throws Throwable {
        Game.inside(FrontEndTest.class, "volume");
    }

    static void volume() {
        Game.setScreen(7);
        Game.choose(3);
        // Six steps up are more than the five levels 0 to 4 need, so the level stops at 4 whatever
        // it started at.
        for (int i = 0; i < 6; i++) {
            Game.press(-2);
        }
        Game.expectEqual(4, Game.intField("musicLevel"), "highest level");
        Game.expect(Game.musicOn(), "music on");
        // Five steps down from 4 reach 0, the lowest level.
        for (int i = 0; i < 5; i++) {
            Game.press(-1);
        }
        Game.expectEqual(0, Game.intField("musicLevel"), "lowest level");
        Game.expect(!Game.musicOn(), "music off");
    }

    @Test
    void musicStopsWhenTheCanvasIsHiddenAndRestartsWhenShown() throws Throwable {
        Game.inside(FrontEndTest.class, "music");
    }

    static void music() {
        Game.setScreen(7);
        Game.choose(3);
        // One step up from level 0 turns the music on, so there is a player for hideNotify to
        // stop.
        Game.press(-2);
        Game.expect(Game.get(GameCanvas.class, Game.canvas(), "music") != null, "music playing");
        // hideNotify and showNotify run on the emulator's thread between frames, so they cannot
        // race the game loop.
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().hideNotify();
            }
        });
        Game.expect(Game.get(GameCanvas.class, Game.canvas(), "music") == null, "music stopped");
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().showNotify();
            }
        });
        Game.expect(Game.get(GameCanvas.class, Game.canvas(), "music") != null, "music again");
        // Two steps down bring the level back to 0, leaving the music off for the next test.
        Game.press(-1);
        Game.press(-1);
    }

    @Test
    void tapsActAsTheSoftKeys() throws Throwable {
        Game.inside(FrontEndTest.class, "taps");
    }

    static void taps() {
        // A tap on the right soft key's corner answers the sound question: on, at level 2
        Game.setScreen(2);
        // (200, 310) lies in the bottom-right corner of the 240 by 320 screen that Game.inside
        // sets up; (40, 310) is used for the left corner in StageTest.
        tap(200, 310);
        Game.expectEqual(52, GameCanvas.screen, "screen after the sound question");
        Game.expect(Game.musicOn(), "music on");
        Game.expectEqual(2, Game.intField("musicLevel"), "music level");
        Game.setScreen(7);
        Game.press(-1);
        Game.press(-1);
    }

    /**
     * Press and release are sent in one serial run, then three frames give the game time to act,
     * as Game.press does for keys.
     */
    static void tap(final int x, final int y) {
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().pointerPressed(x, y);
                Game.canvas().pointerReleased(x, y);
            }
        });
        Game.frames(3);
    }
}
