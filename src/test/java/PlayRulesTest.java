/*
 * Checks movement, pushing, solving and ghost rules by playing real levels with Phone.play. Each
 * test starts at the main menu, and continueAt jumps to any level by storing it as the max level
 * and choosing Continue.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of a level, played through the phone's keys on the levels of peach.map. */
public class PlayRulesTest {
    private Phone phone;
    private final RecordManager records = new RecordManager();

    @Before
    public void launch() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Leaves the level through the pause menu and continues at level id. */
    private void continueAt(int id) throws Exception {
        // From a level, SELECT pauses, UP wraps to the pause menu's last entry and SELECT leads
        // back to the main menu.
        if (phone.screen() == Phone.GAME) {
            Phone.press(Phone.SELECT);
            Phone.press(Phone.UP);
            Phone.press(Phone.SELECT);
        }
        records.saveMaxLevel((byte) id);
        phone.openMenu(1);
        assertEquals(Phone.GAME, phone.screen());
    }

    private void assertCell(int column, int row) throws Exception {
        assertArrayEquals(new int[] { column, row }, phone.cell());
    }

    @Test
    public void thePlayerStopsAtTheEdgeWallsAndClosedGates() throws Exception {
        phone.newGame();
        // Level id 0 starts at (1, 4): U4 reaches row 0 and the extra U1 stays at the edge.
        phone.play("U4 U1");
        assertCell(1, 0);
        continueAt(1);
        phone.play("D1 D1");
        assertCell(3, 6);
        phone.play("U2 U1");
        assertCell(3, 4);
        continueAt(4);
        // Level id 4 starts at (1, 2); the last D1 is blocked, leaving the player on (3, 3).
        phone.play("D1 R2 D1");
        assertCell(3, 3);
    }

    @Test
    public void aPushedPieceStopsAtTheEdgeAWallAndAnotherPiece() throws Exception {
        phone.newGame();
        // U4 pushes piece 0 up to row 0; the last U1 cannot push it past the edge, so neither
        // piece nor player moves.
        phone.play("D1 R2 U4 U1");
        assertCell(3, 1);
        assertArrayEquals(new int[] { 3, 0 }, phone.pieceCells()[0]);
        continueAt(1);
        phone.play("R1 U3 L1 U1 R3");
        assertCell(5, 1);
        assertArrayEquals(new int[] { 6, 1 }, phone.pieceCells()[1]);
        continueAt(8);
        phone.play("D4 R1 U3");
        assertCell(2, 3);
        // Piece 1 stops at (2, 2) against piece 0 at (2, 1), and the player stops behind it.
        assertArrayEquals(new int[] { 2, 2 }, phone.pieceCells()[1]);
        assertArrayEquals(new int[] { 2, 1 }, phone.pieceCells()[0]);
    }

    @Test
    public void aLevelIsSolvedOnlyWithEveryPieceOnATargetAndWonOnlyOnTheExit() throws Exception {
        continueAt(1);
        // Standing on the exit (4, 7) before every piece is on a target does not win.
        phone.play("R1 D2");
        assertCell(4, 7);
        assertEquals("the exit before the solve", Phone.GAME, phone.screen());
        phone.play("U2 L1 L1");
        assertArrayEquals(new int[] { 1, 5 }, phone.pieceCells()[0]);
        assertEquals(Boolean.FALSE, phone.get("solved"));
        phone.play("R2 U3 L1 U1 R2");
        assertEquals(Boolean.TRUE, phone.get("solved"));
        assertEquals(Phone.GAME, phone.screen());
        phone.play("D6 L1 D1");
        assertEquals(Phone.WIN, phone.screen());
    }

    /**
     * First byte of ghost i's state; these tests read 2 as open and 0 as closed.
     */
    private int ghost(int i) throws Exception {
        return ((byte[][]) phone.get("ghostStates"))[i][0];
    }

    @Test
    public void aGhostOpensUnderThePlayerAndClosesBehindItWhateverWasOpenBefore() throws Exception {
        continueAt(8);
        phone.play("D5 R4");
        assertEquals("open under the player", 2, ghost(0));
        // After KEY_STAR restarts the level, the same walk must open ghost 0 again, so the restart
        // leaves no stale ghost state.
        Phone.press(Canvas.KEY_STAR);
        phone.play("D5 R4");
        assertEquals("open again after a restart", 2, ghost(0));
        continueAt(6);
        phone.play("D2 U1 D1");
        assertEquals(2, ghost(2));
        phone.play("L1");
        assertEquals("open beside one still open", 2, ghost(1));
        // Walking on closes ghosts 1 and 2 behind the player, though ghost 2 was still open when
        // ghost 1 opened.
        phone.play("L2");
        assertEquals("closed behind the player", 0, ghost(1));
        assertEquals(0, ghost(2));
    }

    @Test
    public void aSoundEffectThatFailedToLoadStopsNoOtherEffect() throws Exception {
        GameResources resources = phone.resources();
        // Effect 3 is closed and removed before play, so clearing level id 0 reaches WIN only if a
        // missing effect is passed over.
        resources.soundEffects[3].close();
        resources.soundEffects[3] = null;
        phone.newGame();
        phone.play(Phone.SOLUTIONS[0]);
        assertEquals(Phone.WIN, phone.screen());
    }

    @Test
    public void everyLevelIsClearedByItsWrittenSolution() throws Exception {
        phone.newGame();
        for (int id = 0; id < 9; id++) {
            assertEquals((byte) id, phone.get("level"));
            phone.play(Phone.SOLUTIONS[id]);
            phone.awaitScreen(id < 8 ? Phone.WIN : Phone.ENDING);
            if (id < 8) {
                // Each written solution starts from the start cell, so the next one waits until
                // the player stands still there.
                phone.awaitLevelStart();
            }
        }
    }
}
