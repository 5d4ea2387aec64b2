/*
 * Drives the game end to end through Phone, one player-visible job per test. Each test launches
 * the MIDlet, reaches the main menu or level id 0, presses keys, and checks the screen byte and
 * canvas fields read by reflection. Progress and the sound option are set up or checked through a
 * RecordManager on the game's own record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** One test a job of the game, each on a freshly launched phone with an empty record store. */
public class GameJobsTest {
    private Phone phone;
    /**
     * Shares the game's record store, so a save made here before a menu choice is what the game
     * finds, as when saveMaxLevel(4) makes Continue open level id 4.
     */
    private final RecordManager records = new RecordManager();

    @After
    public void close() throws Exception {
        // The Phone constructor may have thrown and left nothing to close; calling close then
        // would hide that failure behind a NullPointerException.
        if (phone != null) {
            phone.close();
        }
    }

    private void toMainMenu() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
    }

    /**
     * newGame presses SELECT three times for the story, so this needs nothing saved; saved
     * progress would first bring up the clear-progress box.
     */
    private void toLevel1() throws Exception {
        toMainMenu();
        phone.newGame();
    }

    private void awaitBoxClosed() throws Exception {
        // Fails after 30 seconds; subState 9 is the value these tests take as no box showing.
        Phone.await("the box to close", new Phone.Condition() {
            public boolean met() throws Exception {
                return ((Integer) phone.get("subState")).intValue() == 9;
            }
        });
    }

    @Test
    public void launchShowsLogosThenLoadingThenMenuWithMusic() throws Exception {
        phone = new Phone();
        assertSame(phone.canvas, phone.current());
        assertEquals(Phone.LOGO, phone.screen());
        assertNotNull(phone.resources().firstLogo);
        phone.awaitScreen(Phone.LOADING);
        assertNull("logos are released", phone.resources().thirdLogo);
        // frameTick has not yet been awaited to reach 8, so this key lands before the prompt and
        // is not counted.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("no key counts before the prompt", Phone.LOADING, phone.screen());
        phone.toMainMenu();
        assertEquals(Player.STARTED, phone.resources().bgmPlayer.getState());
    }

    @Test
    public void mainMenuWrapsAndOpensTheEntry() throws Exception {
        toMainMenu();
        // UP from entry 0 wraps to 5, so there are six entries, and DOWN from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, phone.get("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
        // KEY_NUM8 steps down like DOWN, so four presses reach entry 4, which SOFT_LEFT then opens
        // like SELECT.
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.KEY_NUM8);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Phone.ABOUT, phone.screen());
    }

    @Test
    public void newGameAsksBeforeClearingProgressThenTellsTheStory() throws Exception {
        toMainMenu();
        records.saveMaxLevel((byte) 3);
        phone.openMenu(0);
        assertEquals("the clear-progress box", 0, phone.get("subState"));
        Phone.press(Phone.BACK);
        assertEquals(Phone.MAIN_MENU, phone.screen());
        assertEquals(3, records.getMaxLevel());
        // The cursor is still on entry 0: the first SELECT reopens the box and the second confirms
        // it, clearing max level to 0.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.STORY, phone.screen());
        assertEquals(0, records.getMaxLevel());
        // Two SELECTs reach page index 2, the last page; one more starts level id 0.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(2, phone.get("pageIndex"));
        Phone.press(Phone.SELECT);
        assertEquals(Phone.GAME, phone.screen());
        assertEquals((byte) 0, phone.get("level"));
    }

    @Test
    public void continueResumesTheSavedLevelOrSaysThereIsNone() throws Exception {
        toMainMenu();
        // With nothing saved, Continue shows box subState 1, which closes with no key pressed.
        phone.openMenu(1);
        assertEquals("the no-record box", 1, phone.get("subState"));
        awaitBoxClosed();
        // The cursor stays on entry 1, so after this save SELECT goes straight into level id 4.
        records.saveMaxLevel((byte) 4);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.GAME, phone.screen());
        assertEquals((byte) 4, phone.get("level"));
        assertArrayEquals(new int[] { 1, 2 }, phone.cell());
    }

    @Test
    public void clearingALevelWinsAndLoadsTheNextWithProgressSaved() throws Exception {
        toLevel1();
        phone.play(Phone.SOLUTIONS[0]);
        assertEquals(Phone.WIN, phone.screen());
        // WIN passes by itself; the wait ends once the player stands still on level id 1's start
        // cell (3, 5).
        phone.awaitLevelStart();
        assertEquals((byte) 1, phone.get("level"));
        assertArrayEquals(new int[] { 3, 5 }, phone.cell());
        assertEquals(1, records.getMaxLevel());
    }

    @Test
    public void starRestartsTheLevel() throws Exception {
        toLevel1();
        // From the start cell (1, 4), two steps right push piece 0 from (3, 4) to (4, 4).
        phone.play("R2 U1");
        assertArrayEquals(new int[] { 4, 4 }, phone.pieceCells()[0]);
        // KEY_STAR puts the player and piece back and refills the clock, so timeLeft is above
        // 49000 again.
        Phone.press(Canvas.KEY_STAR);
        assertArrayEquals(new int[] { 1, 4 }, phone.cell());
        assertArrayEquals(new int[] { 3, 4 }, phone.pieceCells()[0]);
        assertTrue((Integer) phone.get("timeLeft") > 49000);
    }

    @Test
    public void runningOutOfTimeLosesAndReturnsToTheMenu() throws Exception {
        toLevel1();
        // No key is pressed, so the clock runs out; LOSE then returns to the main menu by itself.
        phone.awaitScreen(Phone.LOSE);
        assertTrue((Integer) phone.get("timeLeft") <= 0);
        phone.awaitScreen(Phone.MAIN_MENU);
        assertNull("the level is dropped", phone.get("player"));
    }

    @Test
    public void selectPausesAndBackResumes() throws Exception {
        toLevel1();
        Phone.press(Phone.SELECT);
        assertEquals(Phone.PAUSE, phone.screen());
        int time = (Integer) phone.get("timeLeft");
        Thread.sleep(300);
        assertEquals("the timer waits", time, phone.get("timeLeft"));
        Phone.press(Phone.BACK);
        assertEquals(Phone.GAME, phone.screen());
        // SOFT_LEFT pauses as well, and SELECT on the pause menu's first entry resumes.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SELECT);
        assertEquals("resume", Phone.GAME, phone.screen());
    }

    @Test
    public void soundOptionIsStoredAndLoadsOrReleasesTheSounds() throws Exception {
        toMainMenu();
        phone.openMenu(2);
        assertEquals(Phone.SOUND, phone.screen());
        // DOWN then SELECT turns sound off: the box shows, false is stored, and music and effects
        // are released at once.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("the sound-off box", 1, phone.get("subState"));
        assertFalse(records.getSoundOpen());
        assertNull(phone.resources().bgmPlayer);
        assertNull(phone.resources().soundEffects[0]);
        awaitBoxClosed();
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertTrue(records.getSoundOpen());
        assertNotNull(phone.resources().soundEffects[4]);
        Phone.press(Phone.BACK);
        assertEquals(Phone.MAIN_MENU, phone.screen());
        assertEquals(2, phone.get("menuIndex"));
        assertEquals(Player.STARTED, phone.resources().bgmPlayer.getState());

        phone.newGame();
        // Pause entry 1 opens the same sound screen; BACK then returns to the pause menu with its
        // cursor kept on 1.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.SOUND, phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(Phone.PAUSE, phone.screen());
        assertEquals(1, phone.get("menuIndex"));
    }

    @Test
    public void helpTurnsThreePagesAndReturnsToItsOpener() throws Exception {
        toMainMenu();
        phone.openMenu(3);
        assertEquals(Phone.HELP, phone.screen());
        // The help pages do not wrap: UP on page 0 stays there, and a third DOWN stays on page 2.
        Phone.press(Phone.UP);
        assertEquals(0, phone.get("pageIndex"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(2, phone.get("pageIndex"));
        Phone.press(Phone.BACK);
        assertEquals(Phone.MAIN_MENU, phone.screen());

        phone.newGame();
        // Pause entry 2 opens help, and BACK returns to the pause menu rather than the main menu.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.HELP, phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(Phone.PAUSE, phone.screen());
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        toMainMenu();
        phone.openMenu(4);
        assertEquals(Phone.ABOUT, phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(Phone.MAIN_MENU, phone.screen());
    }

    @Test
    public void exitReleasesTheSoundsAndEndsTheMidlet() throws Exception {
        toMainMenu();
        GameResources resources = phone.resources();
        // UP wraps from entry 0 to entry 5, the exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertNull(resources.bgmPlayer);
        assertNull(resources.soundEffects[0]);
        assertEquals(Boolean.TRUE, phone.get("quitting"));
        assertNotSame("the MIDlet is gone", phone.canvas, phone.current());
    }

    @Test
    public void clearingTheLastLevelShowsTheEndingAndResetsProgress() throws Exception {
        toMainMenu();
        records.saveMaxLevel((byte) 8);
        phone.openMenu(1);
        phone.play(Phone.SOLUTIONS[8]);
        assertEquals(Phone.ENDING, phone.screen());
        assertEquals(0, records.getMaxLevel());
        Phone.press(Phone.SELECT);
        assertEquals(Phone.MAIN_MENU, phone.screen());
    }

    @Test
    public void backOnTheMenuOpensThePressAnyKeyScreen() throws Exception {
        toMainMenu();
        // BACK returns to the loading screen with frameTick already at least 8, so the prompt is
        // up and any key, DOWN here, reopens the menu.
        Phone.press(Phone.BACK);
        assertEquals(Phone.LOADING, phone.screen());
        assertTrue(phone.tick() >= 8);
        Phone.press(Phone.DOWN);
        assertEquals(Phone.MAIN_MENU, phone.screen());
    }

    @Test
    public void hidingPausesAGameAndElsewhereTurnsTheSoundOff() throws Exception {
        toLevel1();
        phone.hide();
        assertEquals(Phone.PAUSE, phone.screen());
        assertTrue(records.getSoundOpen());
        phone.show();
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.MAIN_MENU, phone.screen());
        // Hidden on the main menu, the game turns sound off, stores that and releases the music.
        phone.hide();
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
        assertFalse(records.getSoundOpen());
        assertNull(phone.resources().bgmPlayer);
    }

    @Test
    public void progressAndSoundOptionSurviveARelaunch() throws Exception {
        Phone.clearDiskStore();
        // With --rms file the store is kept on disk under Phone.HOME, so it outlives this launch
        // and is read by the next.
        phone = new Phone("--rms", "file");
        phone.toMainMenu();
        phone.openMenu(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);
        phone.newGame();
        phone.play(Phone.SOLUTIONS[0]);
        phone.close();

        phone = new Phone("--rms", "file");
        // Already false before the menu is reached, so the stored option is read at startup.
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
        phone.toMainMenu();
        phone.openMenu(1);
        assertEquals(Phone.GAME, phone.screen());
        assertEquals((byte) 1, phone.get("level"));
    }
}
