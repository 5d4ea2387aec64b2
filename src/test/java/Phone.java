import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator as a phone does (the launch-count trial first), presses the
 * phone's keys through its display, and reads what the game shows and stores.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, BACK = -7;
    static final byte LOGO = 0, LOADING = 1, MAIN_MENU = 2, GAME = 3, SOUND = 4, HELP = 5, ABOUT = 6,
            PAUSE = 7, WIN = 9, ENDING = 10, LOSE = 11, STORY = 12;
    /** Where the record store lives when a test keeps it on disk. */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    /** A written solution for each level of peach.map, as moves for play(). */
    static final String[] SOLUTIONS = {
        "R3 U4 R3",
        "L1 R2 U3 L1 U1 R2 D6 L1 D1",
        "D1 R1 D4 R3 U1 R1 D2",
        "D1 R1 D1 R2 D1 R2 D1 L1 U1 L1 U1 L3 D4",
        "R3 D1 L1 D2 R3 D2",
        "L1 D1 L1 D1 R1 U5 R2 D1 L1 D3 L4 U1 U1 D2 L1",
        "D2 L4 D1 L1 U2 D4 R1 R2 L3 U1 L1",
        "R1 D4 R4 U1 L1 R1 D2",
        "R1 L1 D3 R1 D2 R5",
    };

    final PuzzleCanvas canvas;

    /** Starts the MIDlet; extra emulator options such as "--rms file" come first. */
    Phone(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "GameMIDlet";
        Headless.main(args);
        canvas = (PuzzleCanvas) field(PuzzleCanvas.class, null, "instance");
    }

    static void clearDiskStore() {
        delete(HOME);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Ends this launch as a phone ends a process, without hiding the game first, so that the next
     * launch starts on a clean phone.
     */
    void close() throws Exception {
        set("quitting", Boolean.TRUE);
        Thread.sleep(150);
        resources().releaseAllSounds();
        resources().releaseBgm();
        GameMIDlet midlet = (GameMIDlet) field(GameMIDlet.class, null, "instance");
        if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() throws Exception {
        sync();
        return display().getCurrent();
    }

    /** Waits until the display's event thread has handled everything sent before. */
    static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /** Puts another screen in front of the game, as the phone does for a call, and back. */
    void hide() throws Exception {
        display().getDisplay().setCurrent(new Form("call"));
        sync();
        sync();
    }

    void show() throws Exception {
        display().getDisplay().setCurrent(canvas);
        sync();
        sync();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    void awaitScreen(final byte screen) throws Exception {
        await("screen " + screen, new Condition() {
            public boolean met() throws Exception {
                return screen() == screen;
            }
        });
    }

    /** Waits until a level has started: the player stands still on its start cell. */
    void awaitLevelStart() throws Exception {
        await("the level's start", new Condition() {
            public boolean met() throws Exception {
                short[] start = resources().startPos;
                return screen() == GAME && player().col == 5 && start != null
                        && player().x == start[0] * 20 && player().y == start[1] * 20;
            }
        });
    }

    /** Goes from the launch to the main menu, through the logos and the loading screen. */
    void toMainMenu() throws Exception {
        await("the press-any-key prompt", new Condition() {
            public boolean met() throws Exception {
                return screen() == LOADING && tick() >= 8;
            }
        });
        press(SELECT);
        awaitScreen(MAIN_MENU);
    }

    /** Moves the main menu's cursor to entry n and opens it. */
    void openMenu(int n) throws Exception {
        for (int at; (at = ((Integer) get("menuIndex")).intValue()) != n;) {
            press(at < n ? DOWN : UP);
        }
        press(SELECT);
    }

    /** New game from the main menu, with nothing saved: three story pages, then level 1. */
    void newGame() throws Exception {
        openMenu(0);
        for (int i = 0; i < 3; i++) {
            press(SELECT);
        }
        awaitScreen(GAME);
    }

    byte screen() throws Exception {
        return ((Byte) get("screen")).byteValue();
    }

    int tick() throws Exception {
        return ((Integer) get("frameTick")).intValue();
    }

    Object get(String name) throws Exception {
        return field(PuzzleCanvas.class, canvas, name);
    }

    void set(String name, Object value) throws Exception {
        Field f = PuzzleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    GameResources resources() throws Exception {
        return (GameResources) get("levelData");
    }

    ActorData player() throws Exception {
        return (ActorData) get("player");
    }

    SpriteData[] pieces() throws Exception {
        return (SpriteData[]) get("pieces");
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The player's cell as {column, row}. */
    int[] cell() throws Exception {
        return new int[] { player().x / 20, player().y / 20 };
    }

    /** The pieces' cells as {column, row} each. */
    int[][] pieceCells() throws Exception {
        SpriteData[] pieces = pieces();
        int[][] cells = new int[pieces.length][];
        for (int i = 0; i < pieces.length; i++) {
            cells[i] = new int[] { pieces[i].x / 20, pieces[i].y / 20 };
        }
        return cells;
    }

    /**
     * Plays moves such as "R3 U4": the direction key is held until the player has walked that many
     * cells (or is stopped), then released, and the board is left to come to rest.
     */
    void play(String moves) throws Exception {
        for (String move : moves.split(" ")) {
            walk("URDL".indexOf(move.charAt(0)), Integer.parseInt(move.substring(1)));
        }
    }

    private void walk(int direction, int cells) throws Exception {
        final int key = new int[] { UP, RIGHT, DOWN, LEFT }[direction];
        final ActorData p = player();
        final int x0 = p.x, y0 = p.y, far = (cells - 1) * 20 + 5;
        display().keyPressed(key);
        sync();
        await("a step", new Condition() {
            public boolean met() throws Exception {
                return p.col == 5 || screen() != GAME || Math.abs(p.x - x0) + Math.abs(p.y - y0) >= far;
            }
        });
        display().keyReleased(key);
        sync();
        // At rest: the player stopped and every piece stopped (or frozen by the solve) for 4 ticks.
        await("the board at rest", new Condition() {
            int since = -1;

            public boolean met() throws Exception {
                if (screen() != GAME) {
                    return true;
                }
                boolean rest = p.col == 5;
                for (SpriteData piece : pieces()) {
                    rest &= piece.direction == 5 || ((Boolean) get("solved")).booleanValue();
                }
                if (!rest) {
                    since = -1;
                } else if (since < 0) {
                    since = tick();
                }
                return rest && tick() - since >= 4;
            }
        });
    }
}
