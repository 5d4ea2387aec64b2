/*
 * Loads each of the level ids 0 to 8 with GameResources.loadMap and checks that the board is 8 by
 * 8, every position lies on it, and pieces, items and objects agree with the tiles under them; a
 * last test loads an id past the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The level file as GameResources.loadMap reads it. */
public class PeachMapTest {
    @Test
    public void everyLevelLoadsWhole() {
        for (int id = 0; id < 9; id++) {
            GameResources map = new GameResources();
            map.loadMap(id);
            String level = "level id " + id;
            assertTrue(level, map.timeLimit > 0);
            assertEquals(level, 8, map.tileMap.length);
            assertOnBoard(level, map.startPos);
            assertOnBoard(level, map.exitPos);
            assertTrue(level, map.enemies.length > 0);
            int targets = 0;
            for (byte[] row : map.tileMap) {
                assertEquals(level, 8, row.length);
                for (byte tile : row) {
                    assertTrue(level, tile >= 0 && tile <= 21);
                    // Tiles 2 and 3 are targets, and there must be at least one per piece.
                    targets += tile == 2 || tile == 3 ? 1 : 0;
                }
            }
            assertTrue(level, targets >= map.enemies.length);
            for (short[] piece : map.enemies) {
                assertOnBoard(level, piece);
            }
            for (short[] ghost : map.items) {
                assertOnBoard(level, ghost);
                // tileMap is indexed row first; an item's third value offsets tile 14, so a value
                // of 1 needs tile 15 at its cell.
                assertEquals(level, 14 + ghost[2], map.tileMap[ghost[1]][ghost[0]]);
            }
            for (short[] crate : map.mapObjects) {
                assertOnBoard(level, crate);
                assertEquals(level, 10 + crate[2], map.tileMap[crate[1]][crate[0]]);
            }
        }
    }

    private static void assertOnBoard(String level, short[] cell) {
        assertTrue(level, cell[0] >= 0 && cell[0] < 8 && cell[1] >= 0 && cell[1] < 8);
    }

    @Test
    public void anIdThatIsNotThereKeepsTheEarlierLevel() {
        GameResources map = new GameResources();
        map.loadMap(5);
        byte[][] tiles = map.tileMap;
        short[][] pieces = map.enemies;
        // Id 9 has no level, so level 5's arrays and its limit of 150 stay.
        map.loadMap(9);
        assertSame(tiles, map.tileMap);
        assertSame(pieces, map.enemies);
        assertEquals(150, map.timeLimit);
    }
}
