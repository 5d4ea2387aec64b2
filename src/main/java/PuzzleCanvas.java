/*
 * Runs a grid puzzle game on a full-screen canvas, where a screen state machine moves through
 * logos, loading, menus, story pages, play, and win, lose and ending screens. A worker thread
 * calls updateState about every 50 ms, which mostly advances frameTick and asks for repaints;
 * paint then draws the current screen, and on the game screen each paint also runs one tick of
 * game logic. During play a player walks an 8 by 8 board of 20 px cells in 5 px steps and pushes
 * pieces that keep sliding until something stops them, while tiles turn pieces or open and close
 * crate and ghost cells. Once every piece stands on tile 2 or 3 the puzzle counts as solved, and
 * reaching the exit cell before timeLeft runs out finishes the level. Progress and the sound
 * option go through RecordManager, and images and sounds through GameResources.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The worker thread started in the constructor, the key callbacks and paint all read and change
 * screen, frameTick, menuIndex and subState, and none of the methods here is synchronized;
 * frameTick restarts at 0 on most screen changes, and each screen reads it as its own timer.
 */
public class PuzzleCanvas extends FullCanvas implements Runnable {

    // Screen states.
    private static final byte STATE_LOGO = 0;
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_MAIN_MENU = 2;
    private static final byte STATE_GAME = 3;
    private static final byte STATE_SOUND = 4;
    private static final byte STATE_HELP = 5;
    private static final byte STATE_ABOUT = 6;
    private static final byte STATE_PAUSE = 7;
    private static final byte STATE_WIN = 9;
    private static final byte STATE_ENDING = 10;
    private static final byte STATE_LOSE = 11;
    private static final byte STATE_STORY = 12;

    // Sub-state meaning that no message box is shown.
    private static final int NO_MESSAGE = 9;

    /**
     * Extra inset, in px, that drawMessage adds to both text offsets inside the message frame.
     */
    private static final byte MESSAGE_MARGIN = 4;

    /**
     * The width is the 160 px board (8 cells of 20 px) plus an 8 px border on each side, 8 + 160 +
     * 8 = 176; the 32 px of height below y 176 hold the status panel that drawBorder draws.
     */
    private static final int CANVAS_WIDTH = 176;
    private static final int CANVAS_HEIGHT = 208;

    /**
     * Frame counters shared by every crate entry in drawTargets: upFrame counts an opening
     * animation up from 0 and downFrame counts a closing one down from 2; initLevel resets both.
     */
    private byte upFrame;
    private byte downFrame;
    /**
     * One row per levelData.mapObjects entry: [0] is a state from 0 to 3, where drawTargets plays
     * a two-frame animation that turns 1 into 2 and 3 into 0, and [1] is the kind of the piece
     * that last set it, or -1 when the player did.
     */
    private byte[][] crateStates = null;
    /**
     * Index into pieces of the piece the player is pushing, or -1; it must be valid whenever
     * player.level is 2, and advancePieces clears it once that piece comes to rest.
     */
    private int selectedPiece;
    private byte screen;
    /**
     * Board origin on screen, just inside the 8 px border; every board draw adds these to a cell's
     * pixel position.
     */
    private static byte offsetX = 8;
    private static byte offsetY = 8;
    private static PuzzleCanvas instance = null;
    private GameResources levelData = null;
    private RecordManager saveStore = null;
    /**
     * Border, life icons and static tiles rendered once per level; drawLevelScene rebuilds it only
     * when level differs from cachedLevel, so restarting the same level reuses it.
     */
    private Image cachedScene = null;
    private byte cachedLevel = -1;
    /**
     * Zero-based level index; levels 0 to 8 exist, and finishing level 8 shows the ending instead
     * of a next level.
     */
    private byte level;
    private MIDlet midlet = null;
    /**
     * Line count of the last wrapped text drawn by the story or ending screen.
     */
    private int lineCount;
    /**
     * Cursor on whichever menu is shown: 0 to 5 on the main menu, 0 to 1 on the sound screen and 0
     * to 3 on the pause menu; the up and down handlers wrap it within those ranges.
     */
    private int menuIndex;
    /**
     * Which message box is showing: NO_MESSAGE for none, otherwise 0 or 1, whose meaning depends
     * on the screen; the select key is ignored on the main menu, sound and pause screens while a
     * message shows.
     */
    private int subState;
    /**
     * Sixteen {x, y} dot positions for the loading screen, created on its first paint and kept
     * afterwards.
     */
    private int[][] sparkles = null;
    /**
     * nextInt() can be negative, so nextInt() % n ranges from -(n - 1) to n - 1; the sparkle code
     * relies on this signed spread.
     */
    private static final Random random = new Random();
    /**
     * Remaining time in the same units as levelData.timeLimit * 1000; drawTimerBar takes 150 off
     * on each unsolved game tick, and checkTimeout ends the level once it is 0 or less.
     */
    private int timeLeft;
    /**
     * player.col is the movement direction: 0 up, 1 down, 2 left, 3 right, 4 turning, 5 idle. row
     * is the facing kept while idle, layer the requested facing, level is 0 free, 1 blocked or 2
     * pushing, id the animation frame, visible is set once the key is released, and solid once a
     * turn animation ends.
     */
    private ActorData player = null;
    /**
     * Page on the story screen and on the help screen, 0 to 2 on each.
     */
    private int pageIndex;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean soundOn;
    /**
     * Set by drawPieces once every piece is on tile 2 or 3, and cleared only by initLevel; while
     * true, piece logic and the timer stop, tiles 8 and 9 change passability and the exit cell
     * wins.
     */
    private boolean solved;
    /**
     * Sliding blocks of the level, one per levelData.enemies entry; x and y are pixel positions in
     * multiples of 5, direction uses the same 0 to 3 and 5 codes as player.col, and active asks
     * the piece to stop at its next cell boundary.
     */
    private SpriteData[] pieces = null;
    /**
     * Set by quitGame; run leaves its loop when it sees true.
     */
    private boolean quitting;
    /**
     * Per-screen tick counter; game animation frames are derived from it with modulo arithmetic.
     */
    private int frameTick;
    private byte returnScreen;
    /**
     * Frame counter running from 0 to 2, shared by all ghost entries in drawGhosts.
     */
    private byte ghostFrame;
    /**
     * One row per levelData.items entry, laid out like crateStates: [0] a state from 0 to 3
     * animated by drawGhosts, [1] the kind of the piece that set it, or -1 for the player.
     */
    private byte[][] ghostStates = null;

    /**
     * Records are initialised before the saved sound option is read, and every field is set before
     * the worker thread starts calling updateState on instance.
     */
    public PuzzleCanvas(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        this.screen = STATE_LOGO;
        this.saveStore = new RecordManager();
        this.levelData = new GameResources();
        saveStore.initRecords();
        soundOn = saveStore.getSoundOpen();
        levelData.loadResources();
        new Thread(instance).start();
    }

    /**
     * Fills the background and shows three parts of one image through clip windows; each drawImage
     * offset chooses which part of the image lands in its window.
     */
    private void drawAboutScreen(final Graphics g) {
        g.setColor(0x6666);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        g.setClip(29, 3, 118, 34);
        g.drawImage(levelData.aboutImage, 29, 3, Graphics.TOP | Graphics.LEFT);

        // The image is drawn at y 11 while the window starts at y 45, so image rows from 34
        // downwards show in it.
        g.setClip(16, 45, 144, 112);
        g.drawImage(levelData.aboutImage, 16, 11, Graphics.TOP | Graphics.LEFT);

        // Drawing at x 39 under a window at x 157 shows image columns from 118 in the 19 by 11
        // bottom-right corner.
        g.setClip(157, 197, 19, 11);
        g.drawImage(levelData.aboutImage, 39, 197, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called only when the player is grid-aligned and walking up. At the top edge it stops;
     * otherwise the cell above is checked for a piece, which may start a push, before applyTile
     * judges its tile. For y 60 and x 40 the target is row (60 - 20) / 20 = 2, column 2.
     */
    private void movePlayerUp() {
        if (player.y <= 0) {
            stopPlayer();
            player.y = 0;
            return;
        }
        // A piece in the way makes isPieceAt return true, so the tile is not judged on this step.
        if (isPieceAt((player.y - 20) / 20, player.x / 20))
            return;
        applyTile((player.y - 20) / 20, player.x / 20);
    }

    private void movePlayerDown() {
        // y + 20 >= 160 means the player already stands in the last row, at 140.
        if (player.y + 20 >= 160) {
            stopPlayer();
            player.y = 140;
            return;
        }
        if (isPieceAt((player.y + 20) / 20, player.x / 20))
            return;
        applyTile((player.y + 20) / 20, player.x / 20);
    }

    /**
     * Same as movePlayerUp along x: at column 0 the player stops, otherwise column (x - 20) / 20
     * is checked.
     */
    private void movePlayerLeft() {
        if (player.x <= 0) {
            stopPlayer();
            player.x = 0;
            return;
        }
        if (isPieceAt(player.y / 20, (player.x - 20) / 20))
            return;
        applyTile(player.y / 20, (player.x - 20) / 20);
    }

    private void movePlayerRight() {
        // x + 20 >= 160 means the player already stands in the last column, at 140.
        if (player.x + 20 >= 160) {
            stopPlayer();
            player.x = 140;
            return;
        }
        if (isPieceAt(player.y / 20, (player.x + 20) / 20))
            return;
        applyTile(player.y / 20, (player.x + 20) / 20);
    }

    /**
     * The cache is sized to the whole canvas and drawn at 0, 0 under a full clip, so it covers
     * everything the previous frame drew before the moving parts are added.
     */
    private void drawLevelScene(final Graphics g) {
        if (this.cachedScene == null || this.cachedLevel != this.level) {
            this.cachedLevel = this.level;
            this.cachedScene = Image.createImage(CANVAS_WIDTH, CANVAS_HEIGHT);
            Graphics t = this.cachedScene.getGraphics();
            drawBorder(t);
            drawLifeIcons(t);
            drawStaticTiles(t);
        }
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        g.drawImage(this.cachedScene, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Draw a message in a centred box.
     */
    private void drawMessage(final Graphics g, final String message) {
        // The frame is centred, and the clip limits everything drawn after it, text included, to
        // the frame's bounds; the clip stays set after return.
        g.setClip((CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2,
                (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2,
                levelData.frameImage.getWidth(),
                levelData.frameImage.getHeight());
        g.drawImage(levelData.frameImage, (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2,
                (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);

        g.setFont(font);
        g.setColor(0x000000);
        // Text starts 40 px right and 26 px down from the frame corner: MESSAGE_MARGIN 4 plus 36,
        // and 4 plus 22.
        g.drawString(message, (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2 + MESSAGE_MARGIN + 36,
                ((CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2) + MESSAGE_MARGIN + 22,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Acts on menuIndex: 0 starts from the story, or asks first when progress is saved; 1
     * continues at the saved level; 2 opens sound settings; 3 help; 4 about; 5 quits.
     */
    private void selectMenuItem() {
        switch (menuIndex) {
        case 0:
            // getMaxLevel above 0 means saved progress; subState 0 shows the clear-progress
            // prompt, and keyPressed starts over only once it is confirmed.
            if (saveStore.getMaxLevel() > 0) {
                // Ask before clearing the saved progress.
                subState = 0;
            } else {
                this.screen = STATE_STORY;
                this.pageIndex = 0;
                frameTick = 0;
                menuIndex = 0;
                level = saveStore.getMaxLevel();
            }
            repaint();
            break;
        case 1:
            if (saveStore.getMaxLevel() > 0) {
                this.screen = STATE_GAME;
                // The saved level is started straight away, skipping the story, with music stopped
                // and loadGame called before startLevel reads the map.
                levelData.stopBgm();
                levelData.loadGame();
                this.pageIndex = 0;
                frameTick = 0;
                menuIndex = 0;
                subState = NO_MESSAGE;
                level = saveStore.getMaxLevel();
                startLevel();
            } else {
                // Nothing saved yet.
                subState = 1;
                // frameTick restarts so updateState can hide the message after 20 ticks.
                frameTick = 0;
            }
            repaint();
            break;
        case 2:
            this.screen = STATE_SOUND;
            frameTick = 0;
            subState = NO_MESSAGE;
            levelData.stopBgm();
            // returnScreen tells the back key which screen to return to.
            returnScreen = STATE_MAIN_MENU;
            // The cursor starts on the option that is active now: 0 when sound is on, 1 when it is
            // off.
            if (soundOn) {
                menuIndex = 0;
            } else {
                menuIndex = 1;
            }
            repaint();
            break;
        case 3:
            this.screen = STATE_HELP;
            this.returnScreen = STATE_MAIN_MENU;
            repaint();
            break;
        case 4:
            this.screen = STATE_ABOUT;
            repaint();
            break;
        case 5:
            quitGame();
            break;
        default:
            break;
        }
        repaint();
    }

    /**
     * Index 0 turns sound on and 1 turns it off; subState shows the matching message for 20 ticks.
     * applySoundOption loads or releases the sound resources to match, and the option is stored at
     * once.
     */
    private void toggleSound() {
        switch (menuIndex) {
        case 0:
            soundOn = true;
            subState = 0;
            break;
        case 1:
            soundOn = false;
            subState = 1;
            break;
        default:
            break;
        }
        applySoundOption();
        saveStore.saveOption((byte) 0, soundOn);
        repaint();
    }

    /**
     * Acts on the pause cursor: 0 resumes, 1 opens sound settings, 2 help, 3 returns to the main
     * menu; sound and help record STATE_PAUSE so their back key comes back here.
     */
    private void selectPauseItem() {
        switch (menuIndex) {
        case 0:
            this.screen = STATE_GAME;
            break;
        case 1:
            this.screen = STATE_SOUND;
            returnScreen = STATE_PAUSE;
            if (soundOn) {
                menuIndex = 0;
                break;
            }
            menuIndex = 1;
            break;
        case 2:
            this.screen = STATE_HELP;
            returnScreen = STATE_PAUSE;
            break;
        case 3:
            this.screen = STATE_MAIN_MENU;
            levelData.playBgm();
            // Leaving play drops all level data, so STATE_GAME must not be painted again before
            // startLevel runs.
            clearLevel();
            frameTick = 0;
            menuIndex = 0;
            subState = NO_MESSAGE;
            break;
        default:
            break;
        }
        repaint();
    }

    /**
     * Sounds are released and quitting set before notifyDestroyed, so the worker loop ends on its
     * next check.
     */
    private void quitGame() {
        levelData.releaseAllSounds();
        levelData.releaseBgm();
        quitting = true;
        midlet.notifyDestroyed();
    }

    /**
     * Greedy wrapping, one character at a time: widths from font are summed, and when the next
     * character would pass wrapWidth the line breaks before it. A newline always ends a line, with
     * a preceding carriage return dropped. An empty input gives an empty array.
     */
    private static String[] wrapText(String str, Font font, int wrapWidth) {
        Vector vecLines = new Vector();
        int start = 0, lineWidth = 0;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch == '\n') { // Newline, add the substring up-to i as a line.
                // For windows a newline is CRLF, if that's the case forget the CR.
                if (i > 0 && str.charAt(i - 1) == '\r')
                    vecLines.addElement(str.substring(start, i - 1));
                else
                    vecLines.addElement(str.substring(start, i));

                // Reset the start of the current line and display width.
                start = i + 1;
                lineWidth = 0;
                continue;
            }

            int chWidth = font.charWidth(ch);
            // The lineWidth != 0 test puts at least one character on every line, so a character
            // wider than wrapWidth still gets a line of its own. With 12 px characters and
            // wrapWidth 168, 14 characters fill 168 px and the fifteenth starts the next line.
            if (lineWidth != 0 && lineWidth + chWidth > wrapWidth) {
                // Overflow on a non-first character, wrap at previous character.
                vecLines.addElement(str.substring(start, i));
                start = i;
                lineWidth = chWidth;
            } else
                lineWidth += chWidth;
        }

        // Add any remainder to the last line.
        if (lineWidth > 0)
            vecLines.addElement(str.substring(start));

        // Convert our Vector of String objects to normal String[] array.
        String[] strLines = new String[vecLines.size()];
        vecLines.copyInto(strLines);
        return strLines;
    }

    /**
     * Runs one game tick per paint: the static layer, timer and HUD, animated tiles, crate and
     * ghost cells, then the rule updates and movement, and last the pieces and player at their new
     * positions. frameTick advances before the win and time-out checks.
     */
    private void drawGameScreen(final Graphics g) {
        drawLevelScene(g);

        // Draw gauge for time remaining.
        drawTimerBar(g);

        // Draw level number
        drawLevelNumber(g);
        // Draw level title.
        drawLevelTitle(g);
        drawTiles(g);
        drawTargets(g);
        drawGhosts(g);
        // Collision and tile decisions are all taken before anything moves: the player moves in
        // movePlayer and pieces in advancePieces, after every check for this tick has run.
        resolvePieceCollisions();
        updateTargetStates();
        updatePieceStates();
        updatePlayer();
        updatePieceAi();
        releaseHeldPiece();
        movePlayer();

        advancePieces();
        drawPieces(g);
        drawPlayer(g);

        frameTick++;
        checkGoalReached();
        checkTimeout();
    }

    /**
     * Draws only the centred frame and two text lines; no background fill is made here.
     */
    private void drawLoseScreen(final Graphics g) {
        g.drawImage(levelData.frameImage, (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2,
                (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        g.setColor(0xCC0066);
        g.drawString("对不起，", (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2 + 42, (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2 + 15 + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("您失败了！", (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2 + 36, (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2 + 35 + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same layout as the lose screen with black text; updateState leaves it after 40 ticks.
     */
    private void drawWinScreen(final Graphics g) {
        g.drawImage(levelData.frameImage, (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2,
                (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        g.setColor(0);
        g.drawString("黄老邪的阵法", (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2 + 28, (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2 + 15 + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("不过如此！", (CANVAS_WIDTH - levelData.frameImage.getWidth()) / 2 + 34, (CANVAS_HEIGHT - levelData.frameImage.getHeight()) / 2 + 35 + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Answers whether a piece may cross the crate cell at (row, col) sideways: true only when that
     * cell's mapObjects entry is in state 3 and the player is not standing on it. A cell with no
     * entry gives false.
     */
    private boolean isCrateTarget(final int row, final int col) {
        // Don't count the player's own cell.
        if (player.x == col * 20 && player.y == row * 20) {
            return false;
        }

        for (int i = 0; i < this.levelData.mapObjects.length; i++) {
            if (this.levelData.mapObjects[i][0] == col && this.levelData.mapObjects[i][1] == row) {
                // Only the first entry at this cell is looked at.
                if (this.crateStates[i][0] == 3) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * One title per level 0 to 7; level 8 and any other value get the default title.
     */
    private String levelName() {
        switch (this.level) {
        case 0:
            return "小试牛刀";
        case 1:
            return "环环相扣";
        case 2:
            return "星罗棋布";
        case 3:
            return "避实就虚";
        case 4:
            return "移花接木";
        case 5:
            return "机关重重";
        case 6:
            return "斗转星移";
        case 7:
            return "八面埋伏";
        default:
            return "乾坤挪移";
        }
    }

    /**
     * Checked only when the player is grid-aligned. After solving, standing on exitPos, which is
     * in cells so {7, 2} means x 140 and y 40, plays sound 0 and ends the level.
     */
    private void checkGoalReached() {
        if (player.step % 4 != 0)
            return;
        if (solved && (player.x == levelData.exitPos[0] * 20
                && player.y == levelData.exitPos[1] * 20)) {
            levelData.playSound((short) 0);
            // Levels 0 to 7 lead on: level is raised and saved as the new maximum, and updateState
            // reloads it 40 ticks later; after level 8 the saved maximum goes back to 0.
            if (this.level < 8) {
                this.screen = STATE_WIN;
                frameTick = 0;
                repaint();
                this.level++;
                saveStore.saveMaxLevel(this.level);
            } else {
                this.screen = STATE_ENDING;
                frameTick = 0;
                repaint();
                // The game is finished; start over next time.
                saveStore.saveMaxLevel((byte) 0);
            }
        }
    }

    /**
     * A 29 px header band with helpImages[3] as its title, then the page image for pageIndex 0 to
     * 2 below it.
     */
    private void drawHelpScreen(final Graphics g) {
        g.setColor(0x6666);
        g.fillRect(0, 0, CANVAS_WIDTH, 29);
        g.drawImage(levelData.helpImages[3], 40, 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(levelData.helpImages[pageIndex], 0, 29, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Decides what happens as the player enters (row, col) while moving in player.col. Each tile
     * sets player.level: 0 lets the move go on, 1 blocks it, which the switch at the end turns
     * into stopPlayer. Crate tiles 10 to 13 and ghost tiles 14 to 17 open for one direction with
     * owner -1 and a sound; a direction a tile does not list leaves player.level as it was.
     */
    private void applyTile(final int row, final int col) {
        switch (this.levelData.tileMap[row][col]) {
        // These tiles never block the player.
        case 0:
        case 1:
        case 2:
        case 3:
        case 6:
        case 7:
        case 18:
        case 19:
        case 20:
        case 21:
            player.level = 0;
            break;
        // Tiles 4 and 5 always block.
        case 4:
        case 5:
            player.level = 1;
            break;
        // Tile 8 blocks until solved; afterwards only horizontal moves (col 2 or 3) are blocked.
        // Tile 9 below is the same for vertical moves.
        case 8:
            if (solved) {
                if (player.col != 2 && player.col != 3) {
                    player.level = 0;
                    break;
                }
                player.level = 1;
                break;
            }
            player.level = 1;
            break;
        case 9:
            if (solved) {
                if (player.col != 0 && player.col != 1) {
                    player.level = 0;
                    break;
                }
                player.level = 1;
                break;
            }
            player.level = 1;
            break;
        // Tile 10 opens on col 1 and blocks cols 2 and 3; tile 11 opens on col 3 and blocks 0 and
        // 1; tile 12 opens on col 0 and blocks 2 and 3; tile 13 opens on col 2 and blocks 0 and 1.
        // Opening sets the crate entry to state 1 with sound 4.
        case 10:
            switch (player.col) {
            case 1:
                player.level = 0;
                this.setCrateState(row, col, (byte) 1, (byte) -1, (short) 4);
                break;
            case 2:
            case 3:
                player.level = 1;
                break;
            default:
                break;
            }
            break;
        case 11:
            switch (player.col) {
            case 0:
            case 1:
                player.level = 1;
                break;
            case 3:
                player.level = 0;
                this.setCrateState(row, col, (byte) 1, (byte) -1, (short) 4);
                break;
            default:
                break;
            }
            break;
        case 12:
            switch (player.col) {
            case 0:
                player.level = 0;
                this.setCrateState(row, col, (byte) 1, (byte) -1, (short) 4);
                break;
            case 2:
            case 3:
                player.level = 1;
                // stopPlayer already resets player.level to 0, so the final switch does not call
                // it a second time.
                stopPlayer();
                break;
            default:
                break;
            }
            break;
        case 13:
            switch (player.col) {
            case 0:
            case 1:
                player.level = 1;
                break;
            case 2:
                player.level = 0;
                this.setCrateState(row, col, (byte) 1, (byte) -1, (short) 4);
                break;
            default:
                break;
            }
            break;
        // Ghost tiles: 14 opens on col 0, 15 on col 2, 16 on col 1 and 17 on col 3, each with
        // sound 3; the other directions listed for each tile block.
        case 14:
            switch (player.col) {
            case 0:
                player.level = 0;
                this.setGhostState(row, col, (byte) 1, (byte) -1, (short) 3);
                break;
            case 1:
                player.level = 1;
                break;
            default:
                break;
            }
            break;
        case 15:
            switch (player.col) {
            case 0:
            case 1:
            case 3:
                player.level = 1;
                stopPlayer();
                break;
            case 2:
                player.level = 0;
                this.setGhostState(row, col, (byte) 1, (byte) -1, (short) 3);
                break;
            default:
                break;
            }
            break;
        case 16:
            switch (player.col) {
            case 0:
            case 2:
            case 3:
                player.level = 1;
                break;
            case 1:
                player.level = 0;
                this.setGhostState(row, col, (byte) 1, (byte) -1, (short) 3);
                break;
            default:
                break;
            }
            break;
        case 17:
            switch (player.col) {
            case 0:
            case 1:
            case 2:
                player.level = 1;
                break;
            case 3:
                player.level = 0;
                this.setGhostState(row, col, (byte) 1, (byte) -1, (short) 3);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // A blocked step leaves the player in the current cell, since movePlayer does nothing once
        // col is 5.
        switch (player.level) {
        case 1:
            stopPlayer();
            break;
        default:
            break;
        }
    }

    /**
     * Moves the player 5 px in the current direction; idle (5) and turning (4) do not move. With
     * the key released (visible) the player stops at the next cell boundary, so a tap walks
     * exactly one cell, and a release before the first step cancels the move.
     */
    private void movePlayer() {
        if ((player.col == 4) || (player.col == 5)) {
            return;
        }
        if (player.visible && (player.step % 4 == 0)) {
            stopPlayer();
            return;
        }

        switch (player.col) {
        case 0:
            player.y -= 5;
            player.step++;
            break;
        case 1:
            player.y += 5;
            player.step++;
            break;
        case 2:
            player.x -= 5;
            player.step++;
            break;
        case 3:
            player.x += 5;
            player.step++;
            break;
        default:
            break;
        }
        // Four 5 px steps make one 20 px cell; the wrap keeps step in 0..3.
        if (player.step == 4)
            player.step = 0;
    }

    /**
     * Loads the map for level and creates a fresh ActorData before initLevel places everything.
     */
    private void startLevel() {
        this.levelData.loadMap(this.level);
        player = new ActorData();
        initLevel();
    }

    /**
     * Three pages, each showing one band of storyImage, picked by drawing the image at y 0, -79 or
     * -155, over a coloured fill, then its text wrapped to 168 px at 16 px line spacing from y 76.
     */
    private void drawStoryScreen(final Graphics g) {
        if (pageIndex == 0) {
            g.setClip(0, 79, CANVAS_WIDTH, 129);
            g.setColor(0x928229);
            g.fillRect(0, 79, CANVAS_WIDTH, 129);
            g.setClip(0, 0, CANVAS_WIDTH, 79);
            g.drawImage(levelData.storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (pageIndex == 1) {
            g.setClip(0, 76, CANVAS_WIDTH, 132);
            g.setColor(0x0C7EF5);
            g.fillRect(0, 76, CANVAS_WIDTH, 132);
            g.setClip(0, 0, CANVAS_WIDTH, 76);
            g.drawImage(levelData.storyImage, 0, -79, Graphics.TOP | Graphics.LEFT);
            // This fill uses the page colour set just before, over a 19 by 11 area at the band's
            // lower left.
            g.fillRect(0, 65, 19, 11);
        }
        if (pageIndex == 2) {
            g.setClip(0, 74, CANVAS_WIDTH, 134);
            g.setColor(0xFC728C);
            g.fillRect(0, 74, CANVAS_WIDTH, 134);
            g.setClip(0, 0, CANVAS_WIDTH, 74);
            g.drawImage(levelData.storyImage, 0, -155, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        g.setFont(font);
        String message = null;
        if (pageIndex == 0) {
            message = "你，武林中无名的小人物，竟有幸被赏善罚恶两名使者敬邀，和天下群侠远赴侠客岛喝腊八粥。";
        }
        if (pageIndex == 1) {
            message = "途中，你乘坐的木船突然遭遇巨大风暴，眼疾手快的你死死抱住一块破木板，正当庆幸逃过一劫时，海中一个巨大的旋涡将你卷入其中…";
        }
        if (pageIndex == 2) {
            message = "你清醒过来，发现自己身处一个盛开着桃花的岛上，莫非这就是传说中的桃花岛？虽深知美丽的桃花林中其实暗藏着极其厉害阵法，但你还是决定探探岛上是否暗藏什么奇珍异宝…";
        }
        // draw story text below the picture
        g.setClip(0, 76, CANVAS_WIDTH, CANVAS_HEIGHT - 76);
        String[] msgLines = wrapText(message, font, 168);
        lineCount = msgLines.length;
        for (int i = 0; i < lineCount; i++)
            g.drawString(msgLines[i], 4, 76 + 16 * i, Graphics.TOP | Graphics.LEFT);
        // draw the back mark
        g.setClip(0, 197, 19, 11);
        // The back mark comes from storyImage through the bottom-left 19 by 11 window.
        g.drawImage(levelData.storyImage, 0, 53, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reload the current level's map and restart it.
     */
    private void reloadLevel() {
        // Unlike startLevel, the existing player object is kept; initLevel resets its position and
        // movement state.
        this.levelData.loadMap(this.level);
        initLevel();
    }

    /**
     * Maps device key codes: -1 or 2 is up, -2 or 8 down, -3 or 4 left, -4 or 6 right, -5 or -6
     * select, -7 back, and star restarts. Each group is its own if, so one press is tested against
     * all of them in order, and any Throwable silently ends the handler.
     */
    public void keyPressed(int keyCode) {
        try {
            if (keyCode == -5 || keyCode == -6) {
                switch (this.screen) {
                case STATE_MAIN_MENU:
                    // Clearing the progress was confirmed: start from the first level.
                    if (this.subState == 0) {
                        this.screen = STATE_STORY;
                        this.pageIndex = 0;
                        this.frameTick = 0;
                        this.menuIndex = 0;
                        saveStore.saveMaxLevel((byte) 0);
                        this.level = 0;
                        repaint();
                    }
                    // The confirmation branch above leaves subState at 0, so a confirming press
                    // does not also pick a menu item.
                    if (this.subState == NO_MESSAGE) {
                        selectMenuItem();
                    }
                    break;
                case STATE_GAME:
                    // Select during play opens the pause menu with the cursor on its first item.
                    this.screen = STATE_PAUSE;
                    this.menuIndex = 0;
                    this.frameTick = 0;
                    repaint();
                    break;
                case STATE_SOUND:
                    if (this.subState == NO_MESSAGE) {
                        toggleSound();
                    }
                    break;
                case STATE_PAUSE:
                    if (this.subState == NO_MESSAGE) {
                        selectPauseItem();
                    }
                    break;
                case STATE_ENDING:
                    this.screen = STATE_MAIN_MENU;
                    this.levelData.playBgm();
                    this.frameTick = 0;
                    subState = NO_MESSAGE;
                    clearLevel();
                    repaint();
                    break;
                case STATE_STORY:
                    // Select turns the story pages; after page 2 play starts at the saved level,
                    // which is 0 when progress was just cleared.
                    if (this.pageIndex < 2) {
                        this.pageIndex++;
                    } else {
                        this.screen = STATE_GAME;
                        this.levelData.stopBgm();
                        this.levelData.loadGame();
                        this.pageIndex = 0;
                        this.frameTick = 0;
                        this.menuIndex = 0;
                        this.subState = NO_MESSAGE;
                        this.level = saveStore.getMaxLevel();
                        startLevel();
                    }
                    repaint();
                    break;
                default:
                    break;
                }
            }

            // '*' restarts the current level.
            if (keyCode == Canvas.KEY_STAR) {
                switch (this.screen) {
                case STATE_GAME:
                    // initLevel alone resets pieces, timer and player from the already loaded map
                    // data, without reading the map again.
                    this.initLevel();
                    break;
                default:
                    break;
                }
            }
            if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                switch (this.screen) {
                case STATE_MAIN_MENU:
                    // Up moves the cursor and wraps from the first item to the last: 5 on the main
                    // menu, 1 on the sound screen, 3 on pause.
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = 5;
                    }
                    repaint();
                    break;
                case STATE_GAME:
                    setPlayerFacing((byte) 0);
                    break;
                case STATE_SOUND:
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = 1;
                    }
                    repaint();
                    break;
                case STATE_HELP:
                    // Help pages stop at 0 and 2 instead of wrapping.
                    if (this.pageIndex > 0) {
                        this.pageIndex--;
                    }
                    repaint();
                    break;
                case STATE_PAUSE:
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = 3;
                    }
                    repaint();
                    break;
                default:
                    break;
                }
            }
            if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                switch (this.screen) {
                case STATE_MAIN_MENU:
                    if (this.menuIndex < 5) {
                        this.menuIndex++;
                    } else {
                        this.menuIndex = 0;
                    }
                    repaint();
                    break;
                case STATE_GAME:
                    setPlayerFacing((byte) 1);
                    break;
                case STATE_SOUND:
                    if (this.menuIndex < 1) {
                        this.menuIndex++;
                    } else {
                        this.menuIndex = 0;
                    }
                    repaint();
                    break;
                case STATE_HELP:
                    if (this.pageIndex < 2) {
                        this.pageIndex++;
                    }
                    repaint();
                    break;
                case STATE_PAUSE:
                    if (this.menuIndex < 3) {
                        this.menuIndex++;
                    } else {
                        this.menuIndex = 0;
                    }
                    repaint();
                    break;
                default:
                    break;
                }
            }
            if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                switch (this.screen) {
                case STATE_GAME:
                    setPlayerFacing((byte) 2);
                    break;
                default:
                    break;
                }
            }
            if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                switch (this.screen) {
                case STATE_GAME:
                    setPlayerFacing((byte) 3);
                    break;
                default:
                    break;
                }
            }
            // Any key leaves the loading screen once loading is done.
            if (this.screen == STATE_LOADING) {
                // Presses before tick 8 are dropped. This test sits before the back handler, so
                // the back press that opens this screen is not also taken as a press that leaves
                // it.
                if (this.frameTick < 8)
                    return;

                this.screen = STATE_MAIN_MENU;
                this.frameTick = 0;
                this.menuIndex = 0;
                this.subState = NO_MESSAGE;
                repaint();
                return;
            }
            // -7 acts as back. On the main menu it opens the loading screen at tick 8, its
            // press-any-key state, or it cancels the clear-progress prompt. Sound and help return
            // to whichever screen opened them, as held in returnScreen.
            if (keyCode == -7) {
                switch (this.screen) {
                case STATE_MAIN_MENU:
                    if (this.subState == NO_MESSAGE) {
                        this.screen = STATE_LOADING;
                        this.frameTick = 8;
                        repaint();
                    }
                    if (this.subState == 0) {
                        this.subState = NO_MESSAGE;
                        repaint();
                    }
                    break;
                case STATE_SOUND:
                    // returnScreen decides whether back leads to the main menu, with music
                    // restarted and the cursor on the sound item, or to the pause menu with the
                    // cursor on its sound item.
                    if (returnScreen == STATE_MAIN_MENU) {
                        this.screen = STATE_MAIN_MENU;
                        this.frameTick = 0;
                        this.menuIndex = 2;
                        this.subState = NO_MESSAGE;
                        levelData.playBgm();
                    }
                    if (returnScreen == STATE_PAUSE) {
                        this.screen = STATE_PAUSE;
                        this.frameTick = 0;
                        this.menuIndex = 1;
                        this.subState = NO_MESSAGE;
                    }
                    repaint();
                    break;
                case STATE_HELP:
                    if (returnScreen == STATE_MAIN_MENU) {
                        this.screen = STATE_MAIN_MENU;
                    }
                    if (returnScreen == STATE_PAUSE) {
                        this.screen = STATE_PAUSE;
                    }
                    this.pageIndex = 0;
                    repaint();
                    break;
                case STATE_ABOUT:
                    this.screen = STATE_MAIN_MENU;
                    repaint();
                    break;
                case STATE_PAUSE:
                    this.screen = STATE_GAME;
                    repaint();
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Marks a key release while the player walks or turns, so movePlayer stops at the next cell
     * boundary; released during a turn, the player ends up facing the new way without walking.
     */
    public void keyReleased(final int keyCode) {
        if (this.screen == STATE_GAME && player.col != 5) {
            player.visible = true;
        }
    }

    /**
     * Ends movement: the direction being walked becomes the idle facing in row, then col is set to
     * idle and the step, release flag and level are cleared.
     */
    public void stopPlayer() {
        if (player.col != 5) {
            player.row = player.col;
        }
        player.col = 5;
        player.visible = false;
        player.step = 0;
        player.level = 0;
    }

    /**
     * Ignored unless the player is idle. Asking for the current facing starts walking at once; any
     * other direction starts a turn (col 4) from frame 0, and updatePlayer switches to that
     * direction once drawPlayerFacing marks the turn finished.
     */
    private void setPlayerFacing(final byte direction) {
        if (player.col != 5) {
            return;
        }

        player.layer = direction;
        if (player.row != player.layer) {
            // Play the turning animation first.
            player.id = 0;
            player.col = 4;
        } else {
            player.col = player.layer;
        }
    }

    /**
     * Shows three logos on white for about 20 ticks each, at ticks 0 to 19, 21 to 39 and 41 to 59,
     * while updateState loads resources in the background of these ticks.
     */
    private void drawIntroScreen(final Graphics g) {
        if (frameTick < 20) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.drawImage(levelData.firstLogo, (CANVAS_WIDTH - levelData.firstLogo.getWidth()) / 2,
                    (CANVAS_HEIGHT - levelData.firstLogo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (frameTick > 20 && frameTick < 40) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.drawImage(levelData.secondLogo, (CANVAS_WIDTH - levelData.secondLogo.getWidth()) / 2,
                    (CANVAS_HEIGHT - levelData.secondLogo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (frameTick > 40 && frameTick < 60) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.drawImage(levelData.thirdLogo, (CANVAS_WIDTH - levelData.thirdLogo.getWidth()) / 2,
                    (CANVAS_HEIGHT - levelData.thirdLogo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // Fade in at the start of each logo and out at its end.
        if (frameTick < 3
                || (frameTick >= 20 + 1 && frameTick < 20 + 3)
                || (frameTick >= 40 + 1 && frameTick < 40 + 3)) {
            // Fading stripes are drawn at ticks 0 to 2, 21 to 22 and 41 to 42.
            drawFade(g, 0xFFCCCC);
        }

        if ((frameTick >= 20 - 2 && frameTick < 20)
                || (frameTick >= 40 - 2 && frameTick < 40)
                || (frameTick >= 60 - 2 && frameTick < 60)) {
            // Closing stripes are drawn at ticks 18 to 19, 38 to 39 and 58 to 59.
            drawScanlines(g, 0xFFCCCC);
        }
    }

    /**
     * Draws title, frame, the current on or off mark, a highlight bar behind the item at
     * menuIndex, the two item labels, the corner marks and the message chosen by subState, all cut
     * from soundImage through clip windows.
     */
    private void drawSoundScreen(final Graphics g) {
        g.setColor(0x6666);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        g.setClip(29, 3, 118, 33);
        g.drawImage(levelData.soundImage, 29, 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(28, 50, 120, 99);
        // UI Frame
        g.drawImage(levelData.soundImage, 28, 50 - 33, Graphics.TOP | Graphics.LEFT);
        // ON/OFF
        if (soundOn) {
            g.setClip(93, 56, 14, 12);
            g.drawImage(levelData.soundImage, 25, 56 - 132, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(95, 56, 12, 12);
            g.drawImage(levelData.soundImage, 39, 56 - 132, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xCCCC99);
        // Rows are 21 px apart: menuIndex 0 highlights y 91 to 107, and 1 highlights y 112 to 128.
        g.setClip(48, 91 + menuIndex * 21, 80, 17);
        g.fillRect(48, 91 + menuIndex * 21, 80, 17);

        for (int i = 0; i < 2; i++) {
            g.setClip(75, 94 + i * 21, 28, 11);
            // Both labels come from image row 132, item 0 at image x 0 and item 1 at x 28, because
            // the draw x moves left by 28 per item while the window stays at x 75.
            g.drawImage(levelData.soundImage, 75 - i * 28, 94 + i * 21 - 132, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 197, 19, 11);
        g.drawImage(levelData.soundImage, -82, 65, Graphics.TOP | Graphics.LEFT);
        g.setClip(157, 197, 19, 11);
        g.drawImage(levelData.soundImage, 56, 65, Graphics.TOP | Graphics.LEFT);

        switch (subState) {
        case 0:
            drawMessage(g, "声音打开");
            break;
        case 1:
            drawMessage(g, "声音关闭");
            break;
        default:
            break;
        }
    }

    /**
     * Draws the current screen; on the game screen this also advances the game by one tick. A
     * Throwable thrown while drawing is swallowed, which leaves that frame unfinished.
     */
    public void paint(final Graphics graphics) {
        try {
            switch (this.screen) {
            case STATE_LOGO:
                drawIntroScreen(graphics);
                break;
            case STATE_LOADING:
                drawLoadingScreen(graphics);
                break;
            case STATE_MAIN_MENU:
                drawMainMenu(graphics);
                break;
            case STATE_GAME:
                drawGameScreen(graphics);
                break;
            case STATE_SOUND:
                drawSoundScreen(graphics);
                break;
            case STATE_HELP:
                drawHelpScreen(graphics);
                break;
            case STATE_ABOUT:
                drawAboutScreen(graphics);
                break;
            case STATE_PAUSE:
                drawPauseScreen(graphics);
                break;
            case STATE_WIN:
                drawWinScreen(graphics);
                break;
            case STATE_ENDING:
                drawEndingScreen(graphics);
                break;
            case STATE_LOSE:
                drawLoseScreen(graphics);
                break;
            case STATE_STORY:
                drawStoryScreen(graphics);
                break;
            default:
                break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Called when the canvas is hidden. Play is paused with its sounds stopped. On any other
     * screen but pause, music stops and sound is switched off and saved as off, so it stays off
     * until turned back on.
     */
    public void hideNotify() {
        if (screen == STATE_GAME) {
            this.screen = STATE_PAUSE;
            menuIndex = 0;
            this.frameTick = 0;
            levelData.stopPlayingSounds();
        } else if (screen != STATE_PAUSE) {
            levelData.stopBgm();
            soundOn = false;
            applySoundOption();
            saveStore.saveOption((byte) 0, soundOn);
        }
    }

    /**
     * Checked only on cell boundaries; once timeLeft is 0 or less, sound 1 plays and the lose
     * screen shows, which updateState leaves for the main menu after 50 ticks.
     */
    private void checkTimeout() {
        if (player.step % 4 != 0)
            return;
        if (this.timeLeft > 0)
            return;
        this.levelData.playSound((short) 1);
        this.screen = STATE_LOSE;
        this.frameTick = 0;
        repaint();
    }

    /**
     * Shows three parts of indexImage, then either the loading text before tick 8 or the animated
     * marks, sparkles and a blinking continue prompt.
     */
    private void drawLoadingScreen(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        g.setClip(49, 51, 112, 54);
        g.drawImage(levelData.indexImage, 49, 51 - 46, Graphics.TOP | Graphics.LEFT);
        g.setClip(20, 23, 95, 46);
        g.drawImage(levelData.indexImage, 20, 23, Graphics.TOP | Graphics.LEFT);
        g.setClip(27, 142, 116, 31);
        g.drawImage(levelData.indexImage, 27, 142 - 100, Graphics.TOP | Graphics.LEFT);
        // Sparkles are created once, on the first paint of this screen, before tick 8 first draws
        // them. The back key re-enters this screen at tick 8 and relies on them already existing.
        if (sparkles == null) {
            sparkles = new int[16][2];
            for (int i = 0; i < sparkles.length; i++) {
                // nextInt() % 66 lies in -65 to 65, so x starts in 24 to 154, and y = 122 plus -53
                // to 53 starts in 69 to 175, inside the 132 by 108 sparkle window at 23, 68.
                sparkles[i][0] = 23 + 66 - random.nextInt() % 66;
                sparkles[i][1] = 68 + 54 + random.nextInt() % 54;
            }
        }
        if (frameTick >= 8) {
            g.setClip(121, 163, 6, 6);
            // frameTick % 10 / 6 is 0 for ticks 0 to 5 of every 10 and 1 for ticks 6 to 9, so each
            // mark flips between two source rows.
            g.drawImage(levelData.indexImage, 121 - 110, 163 - frameTick % 10 / 6 * 6, Graphics.TOP | Graphics.LEFT);

            g.setClip(38, 159, 14, 10);
            g.drawImage(levelData.indexImage, 38 - 102, 159 - 12 - frameTick % 10 / 6 * 10, Graphics.TOP | Graphics.LEFT);

            g.setClip(23, 68, 132, 108);
            g.setColor(0xFF9999);

            for (int i = 0; i < sparkles.length; i++) {
                // Each dot moves right by 2 plus -1 to 1, so 1 to 3 px, and down 1 px per paint,
                // and wraps to the window's left or top edge once past x 155 or y 176.
                g.fillRect(sparkles[i][0] += (2 + random.nextInt() % 2), sparkles[i][1]++, 2, 2);
                if (sparkles[i][0] > 155) sparkles[i][0] = 23;
                if (sparkles[i][1] > 176) sparkles[i][1] = 68;
            }
        }
        if (frameTick < 8) {
            // paint "loading"
            g.setColor(0x3366FF);
            g.setFont(font);
            g.setClip(58, 116, 100, 20);
            g.drawString("载入数据…", 58, 116, Graphics.TOP | Graphics.LEFT);
        } else {
            // frameTick % 12 / 6 changes every 6 ticks, so the prompt alternates between the two
            // blues.
            if (frameTick % 12 / 6 == 0) {
                g.setColor(0x3366FF);
            } else {
                g.setColor(0x99CCFF);
            }
            // draw continue message
            g.setFont(font);
            g.setClip(48, 181, 100, 20);
            g.drawString(">按任意键继续<", 49, 182, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs before any movement in a tick and does nothing once solved. The first loop sets each
     * moving piece's active flag from the tile under it; the second lets a walking player take
     * over or be blocked by moving pieces near it, snapping positions so both stay on the 5 px
     * grid.
     */
    private void resolvePieceCollisions() {
        if (solved)
            return;
        // Pieces standing on tiles 0/2 are released, on tiles 1/3 they stay held.
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].direction != 5) {
                switch (levelData.tileMap[pieces[i].y / 20][pieces[i].x / 20]) {
                case 0:
                case 2:
                    // On tiles 0 and 2 a moving piece is flagged to stop at its next boundary,
                    // except while the player pushes with the key still held (player.level 2,
                    // visible false), when no flag is set; on tiles 1 and 3 the flag is cleared
                    // and the piece keeps sliding.
                    if (player.level != 2) {
                        pieces[i].active = true;
                        break;
                    }
                    if (player.visible)
                        pieces[i].active = true;
                    break;
                case 1:
                case 3:
                    pieces[i].active = false;
                    break;
                default:
                    break;
                }
            }
        }
        // Let the moving player push or follow the moving pieces.
        if (player.col != 5 && player.col != 4) {
            // This runs only while the player is actually walking. Each moving piece falls into
            // one of three cases. A piece going the same way and overlapping the player along that
            // line is put on the cell just behind the player and takes the player's step count.
            // A piece coming head-on that is 0 or 5 px away is taken over: it turns to the
            // player's direction, becomes selectedPiece, and level becomes 2. A piece crossing the
            // player's path within 10 px is taken over only when exactly in line; otherwise the
            // player stops.
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].direction != 5) {
                    switch (pieces[i].direction) {
                    case 0:
                        switch (player.col) {
                        case 0:
                            // With the player at y 40 walking up, a piece rising behind it at y 55
                            // is put at y 60, one cell below.
                            if (player.x == pieces[i].x
                                    && (pieces[i].y < player.y + 20 && pieces[i].y >= player.y + 10)) {
                                pieces[i].y = player.y + 20;
                                // This keeps the piece's step phase equal to the player's, so
                                // both reach a cell boundary on the same tick.
                                pieces[i].step = player.step;
                                if (player.visible)
                                    pieces[i].active = true;
                            }
                            continue;
                        case 1:
                            // Head-on: piece rising, player walking down, 5 px or 0 px apart. With
                            // the player at y 40, a piece at y 65 (65 - 40 - 20 = 5) is snapped to
                            // 60 and then moves down ahead of the player.
                            if (player.x == pieces[i].x
                                    && (pieces[i].y - player.y - 20 == 5 || player.y + 20 == pieces[i].y)) {
                                player.level = 2;
                                pieces[i].y = player.y + 20;
                                if (pieces[i].y != 0) {
                                    pieces[i].direction = player.col;
                                }
                                pieces[i].step = player.step;
                                selectedPiece = i;
                            }
                            continue;
                        case 2:
                            if (player.x - 20 == pieces[i].x
                                    && (pieces[i].y <= player.y + 10 && pieces[i].y >= player.y - 10)) {
                                if (player.y == pieces[i].y) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 3:
                            if (pieces[i].x - 20 == player.x
                                    && (pieces[i].y <= player.y + 10 && pieces[i].y >= player.y - 10)) {
                                if (player.y == pieces[i].y) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        default:
                            continue;
                        }
                    case 1:
                        switch (player.col) {
                        case 0:
                            if (player.x == pieces[i].x
                                    && (player.y - 20 - pieces[i].y == 5 || player.y == 20 + pieces[i].y)) {
                                player.level = 2;
                                pieces[i].y = player.y - 20;
                                pieces[i].direction = player.col;
                                pieces[i].step = player.step;
                                selectedPiece = i;
                            }
                            continue;
                        case 1:
                            if (player.x == pieces[i].x
                                    && (pieces[i].y > player.y - 20 && pieces[i].y <= player.y + 10)) {
                                pieces[i].y = player.y - 20;
                                pieces[i].step = player.step;
                                if (player.visible)
                                    pieces[i].active = true;
                            }
                            continue;
                        case 2:
                            if (player.x - 20 == pieces[i].x
                                    && (pieces[i].y <= player.y + 10 && pieces[i].y >= player.y - 10)) {
                                if (player.y == pieces[i].y) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 3:
                            if (pieces[i].x - 20 == player.x
                                    && (pieces[i].y <= player.y + 10 && pieces[i].y >= player.y - 10)) {
                                if (player.y == pieces[i].y) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        default:
                            continue;
                        }
                    case 2:
                        switch (player.col) {
                        case 0:
                            // A piece moving left in the row above a player walking up; an exact
                            // column match becomes a push, and a near miss within 10 px stops the
                            // player.
                            if (pieces[i].y + 20 == player.y
                                    && (pieces[i].x <= player.x + 10 && pieces[i].x >= player.x - 10)) {
                                if (player.x == pieces[i].x) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 1:
                            if (pieces[i].y - 20 == player.y
                                    && (pieces[i].x <= player.x + 10 && pieces[i].x >= player.x - 10)) {
                                if (player.x == pieces[i].x) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 2:
                            if (player.y == pieces[i].y
                                    && (pieces[i].x < player.x + 20 && pieces[i].x >= player.x + 10)) {
                                pieces[i].x = player.x + 20;
                                pieces[i].step = player.step;
                                if (player.visible)
                                    pieces[i].active = true;
                            }
                            continue;
                        case 3:
                            if (player.y == pieces[i].y
                                    && (pieces[i].x - player.x - 20 == 5 || pieces[i].x == player.x + 20)) {
                                player.level = 2;
                                pieces[i].x = player.x + 20;
                                if (pieces[i].x != 0) {
                                    pieces[i].direction = player.col;
                                }
                                pieces[i].step = player.step;
                                selectedPiece = i;
                            }
                            continue;
                        default:
                            continue;
                        }
                    case 3:
                        switch (player.col) {
                        case 0:
                            if (pieces[i].y + 20 == player.y
                                    && (pieces[i].x <= player.x + 10 && pieces[i].x >= player.x - 10)) {
                                if (player.x == pieces[i].x) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 1:
                            if (pieces[i].y - 20 == player.y
                                    && (pieces[i].x <= player.x + 10 && pieces[i].x >= player.x - 10)) {
                                if (player.x == pieces[i].x) {
                                    player.level = 2;
                                    pieces[i].direction = player.col;
                                    pieces[i].step = player.step;
                                    selectedPiece = i;
                                    continue;
                                }
                                stopPlayer();
                            }
                            continue;
                        case 2:
                            if (player.y == pieces[i].y
                                    && (player.x - 20 - pieces[i].x == 5 || player.x == 20 + pieces[i].x)) {
                                player.level = 2;
                                pieces[i].x = player.x - 20;
                                if (pieces[i].x != 0) {
                                    pieces[i].direction = player.col;
                                }
                                pieces[i].step = player.step;
                                selectedPiece = i;
                            }
                            continue;
                        case 3:
                            // A piece moving right with x from player.x - 15 to player.x + 10 is
                            // put at player.x - 20, right behind the player, and shares its step
                            // phase.
                            if (player.y == pieces[i].y
                                    && (pieces[i].x > player.x - 20 && pieces[i].x <= player.x + 10)) {
                                pieces[i].x = player.x - 20;
                                pieces[i].step = player.step;
                                if (player.visible)
                                    pieces[i].active = true;
                            }
                            continue;
                        default:
                            continue;
                        }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tests whether a 20 by 20 cell at (x, y) overlaps the player or any piece by any amount; if
     * so e is stopped and true returned. The test is strict, so something exactly 20 px away does
     * not count, which also keeps e itself from matching the cell next to it.
     */
    private boolean checkPieceCollision(SpriteData e, int x, int y) {
        if (player.x < x + 20 && player.x > x - 20 && player.y < y + 20 && player.y > y - 20) {
            stopPiece(e);
            return true;
        }
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].x < x + 20 && pieces[i].x > x - 20 && pieces[i].y < y + 20 && pieces[i].y > y - 20) {
                stopPiece(e);
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes a turn once drawPlayerFacing set solid, by switching col to the requested
     * direction. Then, at each cell boundary while walking with the key held, asks the matching
     * movePlayer method about the next cell before movePlayer steps into it.
     */
    private void updatePlayer() {
        if (player.col == 4 && !player.solid) {
            return;
        }
        // The turning animation has finished.
        if (player.solid) {
            player.solid = false;
            player.col = player.layer;
        }
        if (player.step % 4 == 0 && player.col != 5 && !player.visible) {
            switch (player.col) {
            case 0:
                movePlayerUp();
                break;
            case 1:
                movePlayerDown();
                break;
            case 2:
                movePlayerLeft();
                break;
            case 3:
                movePlayerRight();
                break;
            default:
                break;
            }
        }
    }

    /*
     * Try each {dx, dy, direction} entry in turn and send the piece the first free way.
     */
    private void steerPiece(SpriteData e, byte[][] choices) {
        // Entries are {dx, dy, direction} in cells. One pointing off the board sets direction 5,
        // but the loop goes on, so a later free entry still wins. The tests short-circuit, and
        // each can stop the piece, change crate or ghost state or play a sound even for an entry
        // then rejected; every refusal stops the piece, so with no entry accepted it ends at rest.
        for (int i = 0; i < choices.length; i++) {
            int row = e.y / 20 + choices[i][1];
            int col = e.x / 20 + choices[i][0];
            if (row >= 0 && row < 8 && col >= 0 && col < 8) {
                if (!applyPieceTile(row, col, e) && (!hitsPlayer(row, col, e) && !hitsPiece(row, col, e))) {
                    e.direction = choices[i][2];
                    return;
                }
            } else {
                // Example: on tile 6 a piece that last moved up (flags 0) tries left, then up,
                // right and down, taking the first accepted.
                e.direction = 5;
            }
        }
    }

    /**
     * Drops the level's map, player and pieces; it is only called when switching away from the
     * game screen, since game painting needs them.
     */
    private void clearLevel() {
        levelData.tileMap = null;
        player = null;
        levelData.enemies = null;
        levelData.startPos = null;
        levelData.enemies = null;
        levelData.mapObjects = null;
        levelData.items = null;
        levelData.exitPos = null;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                pieces[i] = null;
            }
        }
    }

    // Animated tiles, drawn every frame.
    private void drawTiles(final Graphics g) {
        // Tiles 6 and 7 cycle three frames, 8 and 9 use drawBoxSprite at 0 or 90 degrees, and 18
        // to 21 are one marker drawn at 0, 90, 180 or 270 degrees. Other tile values are not drawn
        // here.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                switch (this.levelData.tileMap[y][x]) {
                case 6:
                case 7:
                    this.drawTurnTile(g, this.levelData.tileMap[y][x] - 6, x * 20, y * 20);
                    break;
                case 8:
                case 9:
                    this.drawBoxSprite(g, this.levelData.tileMap[y][x] - 8, x * 20, y * 20);
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                    this.drawMarker(g, this.levelData.tileMap[y][x] - 18, x * 20, y * 20);
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Static tiles, drawn once into the cached scene.
    private void drawStaticTiles(final Graphics g) {
        // Tiles 0 to 5 are drawn once per level into cachedScene; other values are left to the
        // per-frame drawing.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                switch (levelData.tileMap[y][x]) {
                case 0:
                    drawPlainTile(g, x * 20, y * 20);
                    break;
                case 1:
                    drawVariantTile(g, x * 20, y * 20);
                    break;
                case 2:
                    drawCrateTile(g, x * 20, y * 20);
                    break;
                case 3:
                    drawGroundTile(g, x * 20, y * 20);
                    break;
                case 4:
                    drawDoorTile(g, x * 20, y * 20);
                    break;
                case 5:
                    drawWallTile(g, x * 20, y * 20);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Each tile helper clips a 20 by 20 window at the cell and draws spriteSheet shifted so one
     * sheet cell shows: here the cell at sheet (0, 80); the helpers below use (20, 80), (40, 80),
     * (60, 80), (120, 60) and (120, 100).
     */
    private void drawPlainTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 0, offsetY + y - 80, Graphics.TOP | Graphics.LEFT);
    }

    private void drawVariantTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 20, offsetY + y - 80, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCrateTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 40, offsetY + y - 80, Graphics.TOP | Graphics.LEFT);
    }

    private void drawGroundTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 60, offsetY + y - 80, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDoorTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 120, offsetY + y - 60, Graphics.TOP | Graphics.LEFT);
    }

    private void drawWallTile(final Graphics g, final int x, final int y) {
        g.setClip(offsetX + x, offsetY + y, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + x - 120, offsetY + y - 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each piece from sheet cell (120, 40), or (120, 20) when it stands on tile 2 or 3, and
     * counts the pieces not on such a tile to decide solved.
     */
    private void drawPieces(final Graphics g) {
        // Number of pieces not yet standing on a target tile.
        byte unplaced = 0;
        for (int i = 0; i < pieces.length; i++) {
            g.setClip(offsetX + pieces[i].x, offsetY + pieces[i].y, 20, 20);
            // Position / 20 rounds down, so a piece between cells counts by the cell holding its
            // top-left corner.
            if (levelData.tileMap[pieces[i].y / 20][pieces[i].x / 20] != 2
                    && levelData.tileMap[pieces[i].y / 20][pieces[i].x / 20] != 3) {
                g.drawImage(levelData.spriteSheet, offsetX + pieces[i].x - 120, offsetY + pieces[i].y - 40, Graphics.TOP | Graphics.LEFT);
                unplaced++;
            } else {
                g.drawImage(levelData.spriteSheet, offsetX + pieces[i].x - 120, offsetY + pieces[i].y - 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (solved)
            return;
        // With no piece being pushed, solved is set once every piece stands on tile 2 or 3. A
        // pushed piece must also finish its step (step % 4 == 0). solved then stays true until
        // initLevel.
        if (selectedPiece == -1) {
            if (unplaced == 0) {
                solved = true;
            }
        } else if (unplaced == 0 && pieces[selectedPiece].step % 4 == 0) {
            solved = true;
        }
    }

    /**
     * Draws a marker turned by rotation quarter turns; the source cell cycles x 80, 100, 120 every
     * two ticks (frameTick % 6 / 2) at y 80, and computeSpriteOffset moves that cell to where it
     * lies in the turned sheet.
     */
    private void drawMarker(final Graphics g, int rotation, int dstX, int dstY) {
        g.setClip(offsetX + dstX, offsetY + dstY, 20, 20);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int xy[] = computeSpriteOffset(rotation, 80 + frameTick % 6 / 2 * 20, 80);
        dg.drawImage(levelData.spriteSheet, offsetX + dstX - xy[0], offsetY + dstY - xy[1],
                Graphics.TOP | Graphics.LEFT, rotation * 90);
    }

    /**
     * Resets a level run from the loaded level data: animation counters, solved, no pushed piece,
     * new crate and ghost rows, pieces at rest on their start cells, and the player idle facing
     * down (row 1) at startPos. It does not read the map, so it also serves the restart key.
     */
    private void initLevel() {
        upFrame = 0;
        downFrame = 2;
        ghostFrame = 0;
        solved = false;
        selectedPiece = -1;

        // New byte rows are zero-filled, so every crate and ghost entry starts in state 0 with
        // owner 0.
        crateStates = new byte[this.levelData.mapObjects.length][2];
        ghostStates = new byte[this.levelData.items.length][2];
        pieces = new SpriteData[this.levelData.enemies.length];
        for (int i = 0; i < this.levelData.enemies.length; i++) {
            pieces[i] = new SpriteData();
            // enemies entries are {column, row}, so all piece code indexes
            // tileMap[y / 20][x / 20].
            pieces[i].x = this.levelData.enemies[i][0] * 20;
            pieces[i].y = this.levelData.enemies[i][1] * 20;
            pieces[i].direction = 5;
            pieces[i].active = false;
            pieces[i].state = 0;
            // kind holds the piece's own index, which hitsPlayer uses to set selectedPiece.
            pieces[i].kind = (byte) i;
        }

        // A cell is 20 px, so startPos {3, 5} puts the player at (60, 100).
        this.player.x = this.levelData.startPos[0] * 20;
        this.player.y = this.levelData.startPos[1] * 20;

        player.id = 0;
        // step counts 5 px steps within a cell and wraps at 4, so step % 4 == 0 means the player
        // is grid-aligned.
        player.step = 0;
        player.row = 1;
        player.visible = false;
        player.col = 5;
        player.level = 0;
        // The time budget is timeLimit * 1000 units, drained by 150 per game tick in drawTimerBar.
        this.timeLeft = this.levelData.timeLimit * 1000;
    }

    /**
     * Picks a sprite column from the frame (player.id * 20, shifted 60 px while pushing) and a row
     * from the direction: up y 0, right y 20, down y 40, left y 60. Turning plays frames from the
     * tables below, and idle uses column 20 of the facing row. id then cycles 0, 1, 2, except when
     * idle.
     */
    private void drawPlayer(final Graphics g) {
        g.setClip(offsetX + player.x, offsetY + player.y, 20, 20);
        int frame;
        if (player.level == 2) {
            frame = 60;
        } else {
            frame = 0;
        }

        switch (player.col) {
        case 0:
            g.drawImage(levelData.spriteSheet,
                    offsetX + player.x - frame - player.id * 20, offsetY + player.y,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 1:
            g.drawImage(levelData.spriteSheet,
                    offsetX + player.x - frame - player.id * 20, offsetY + player.y - 40,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            g.drawImage(levelData.spriteSheet,
                    offsetX + player.x - frame - player.id * 20, offsetY + player.y - 60,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 3:
            g.drawImage(levelData.spriteSheet,
                    offsetX + player.x - frame - player.id * 20, offsetY + player.y - 20,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 4:
            // Turning from the old facing (row) to the requested one (layer).
            switch (player.row) {
            case 0: {
                // Each table lists sheet rows, one per turn frame, all from column 20: turning
                // from up to down shows rows 0, 20, 40 over three frames, to left 0 then 60, and
                // to right 0 then 20.
                byte[][] aiFacing = {{0, 60}, {0, 20}, {0, 20, 40}};
                switch (player.layer) {
                case 1:
                    drawPlayerFacing(g, aiFacing[2]);
                    break;
                case 2:
                    drawPlayerFacing(g, aiFacing[0]);
                    break;
                case 3:
                    drawPlayerFacing(g, aiFacing[1]);
                    break;
                default:
                    break;
                }
                break;
            }
            case 1: {
                byte[][] aiFacing2 = {{40, 60}, {40, 20}, {40, 60, 0}};
                switch (player.layer) {
                case 0:
                    drawPlayerFacing(g, aiFacing2[2]);
                    break;
                case 2:
                    drawPlayerFacing(g, aiFacing2[0]);
                    break;
                case 3:
                    drawPlayerFacing(g, aiFacing2[1]);
                    break;
                default:
                    break;
                }
                break;
            }
            case 2: {
                byte[][] aiFacing3 = {{60, 0}, {60, 40}, {60, 0, 20}};
                switch (player.layer) {
                case 0:
                    drawPlayerFacing(g, aiFacing3[0]);
                    break;
                case 1:
                    drawPlayerFacing(g, aiFacing3[1]);
                    break;
                case 3:
                    drawPlayerFacing(g, aiFacing3[2]);
                    break;
                default:
                    break;
                }
                break;
            }
            case 3: {
                byte[][] aiFacing4 = {{20, 0}, {20, 40}, {20, 40, 60}};
                switch (player.layer) {
                case 0:
                    drawPlayerFacing(g, aiFacing4[0]);
                    break;
                case 1:
                    drawPlayerFacing(g, aiFacing4[1]);
                    break;
                case 2:
                    drawPlayerFacing(g, aiFacing4[2]);
                    break;
                default:
                    break;
                }
                break;
            }
            default:
                break;
            }
            break;
        case 5:
            switch (player.row) {
            case 0:
                g.drawImage(levelData.spriteSheet, offsetX + player.x - 20, offsetY + player.y - 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(levelData.spriteSheet, offsetX + player.x - 20, offsetY + player.y - 40, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(levelData.spriteSheet, offsetX + player.x - 20, offsetY + player.y - 60, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawImage(levelData.spriteSheet, offsetX + player.x - 20, offsetY + player.y - 20, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }

        // While turning, id also indexes the turn table, so a two-frame turn uses ids 0 and 1 and
        // sets solid on id 1.
        if (player.id < 2) {
            player.id++;
        } else {
            player.id = 0;
        }
    }

    /**
     * Draws frame player.id of a turn table from sheet column 20 and sets solid on its last entry,
     * which updatePlayer reads on the next tick.
     */
    private void drawPlayerFacing(final Graphics g, byte[] facing) {
        if (player.id < facing.length) {
            g.drawImage(levelData.spriteSheet, offsetX + player.x - 20, offsetY + player.y - facing[player.id], Graphics.TOP | Graphics.LEFT);
        }
        if (player.id == facing.length - 1)
            player.solid = true;
    }

    /**
     * Three frames along x (frameTick % 3 * 20) in sheet row 120 for tile 6 and row 140 for tile
     * 7.
     */
    private void drawTurnTile(final Graphics g, int type, int dstX, int dstY) {
        g.setClip(offsetX + dstX, offsetY + dstY, 20, 20);
        g.drawImage(levelData.spriteSheet, offsetX + dstX - frameTick % 3 * 20, offsetY + dstY - (120 + type * 20),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles 8 and 9 share one cell, with 9 turned 90 degrees. After solving it alternates between
     * x 80 and 100 every two ticks; before that it shows x 60, all at y 100.
     */
    private void drawBoxSprite(final Graphics g, int rotation, int dstX, int dstY) {
        g.setClip(offsetX + dstX, offsetY + dstY, 20, 20);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (solved) {
            int xy[] = computeSpriteOffset(rotation, 80 + frameTick % 4 / 2 * 20, 100);
            dg.drawImage(levelData.spriteSheet, offsetX + dstX - xy[0], offsetY + dstY - xy[1],
                    Graphics.TOP | Graphics.LEFT, rotation * 90);
        } else {
            int xy[] = computeSpriteOffset(rotation, 60, 100);
            dg.drawImage(levelData.spriteSheet, offsetX + dstX - xy[0], offsetY + dstY - xy[1],
                    Graphics.TOP | Graphics.LEFT, rotation * 90);
        }
    }

    /**
     * Three 7 px icons stacked 10 px apart at x 37, all from sheet position (120, 8), drawn into
     * the cached scene.
     */
    private void drawLifeIcons(final Graphics g) {
        for (int i = 0; i < 3; i++) {
            g.setClip(37, 179 + i * 10, 7, 7);
            g.drawImage(levelData.spriteSheet, 37 - 120, 179 + i * 10 - 8, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the one-based level number, so level 0 displays 1, in a 10 by 13 window.
     */
    private void drawLevelNumber(final Graphics g) {
        g.setClip(85, 180, 10, 13);
        g.setColor(0xFF6666);
        g.setFont(font);
        StringBuffer number = new StringBuffer();
        number.append(this.level + 1);
        g.drawString(number.toString(), 85 + 1, 180 + 1, Graphics.TOP | Graphics.LEFT);
        number.reverse();
    }

    /**
     * Draws levelName() in the status panel, clipped to 58 px width.
     */
    private void drawLevelTitle(final Graphics g) {
        g.setClip(100, 179, 58, 13);
        g.setColor(0xFF6666);
        g.setFont(font);
        g.drawString(this.levelName(), 100 + 3, 179, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTimerBar(final Graphics g) {
        g.setClip(66, 201, 100, 2);

        if (!solved) {
            this.timeLeft -= 150;
        }

        // This is the bar width in px out of 100. With timeLimit 30 the level starts at 30000 and
        // loses 150 per tick; after 100 ticks w = 100 * 15000 / 30000 = 50. timeLimit must not be
        // 0, or this divides by zero. A negative timeLeft gives a negative width, for which
        // fillRect draws nothing. In the low band, frameTick % 4 / 2 alternates 0 and 1 every two
        // ticks, so the bar blinks.
        int w = 100 * this.timeLeft / (this.levelData.timeLimit * 1000);

        // Solved turns the bar pale blue; otherwise above 66 is green, 34 to 66 yellow, and 33 or
        // less red.
        if (solved) {
            g.setColor(0x99FFFF);
        } else if (w > 66) {
            g.setColor(0x00FF00);
        } else if (w <= 66 && w > 33) {
            g.setColor(0xFFFF00);
        } else {
            // Blink when time is running out.
            g.setColor(255, frameTick % 4 / 2 * 168, frameTick % 4 / 2 * 168);
        }

        g.fillRect(66, 201, w, 2);
    }

    /*
     * Source position in the sprite sheet of a 20x20 cell that is drawn rotated by rotation * 90 degrees.
     */
    private int[] computeSpriteOffset(int rotation, int srcX, int srcY) {
        int retval[] = new int[2];
        // bottom and right are the distances from the 20 px cell to the sheet's bottom and right
        // edges; turning the whole sheet by one, two or three quarters puts the cell at (srcY,
        // right), (right, bottom) or (bottom, srcX). For two quarters, a cell at (80, 120) in a
        // 200 by 160 sheet moves to (100, 20).
        int bottom = levelData.spriteSheet.getHeight() - srcY - 20;
        int right = levelData.spriteSheet.getWidth() - srcX - 20;

        switch (rotation) {
        case 1:
            srcX = srcY;
            srcY = right;
            break;
        case 2:
            srcX = right;
            srcY = bottom;
            break;
        case 3:
            srcY = srcX;
            srcX = bottom;
            break;
        // Rotation 0, or any other value, returns the cell unchanged.
        default:
            break;
        }

        retval[0] = srcX;
        retval[1] = srcY;

        return retval;
    }

    /**
     * Runs after updatePieceStates, so a direction a tile has just given a piece is checked in the
     * same tick.
     */
    private void updatePieceAi() {
        if (solved)
            return;
        for (int i = 0; i < pieces.length; i++) {
            // A piece looks ahead only on a cell boundary, while moving and not flagged to stop.
            // Directions 0 and 1 move along y (rows), and 2 and 3 along x (columns).
            if (pieces[i].step % 4 == 0 && pieces[i].direction != 5 && !pieces[i].active) {
                switch (pieces[i].direction) {
                case 0:
                    movePieceUp(pieces[i]);
                    break;
                case 1:
                    movePieceDown(pieces[i]);
                    break;
                case 2:
                    movePieceLeft(pieces[i]);
                    break;
                case 3:
                    movePieceRight(pieces[i]);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * If the pushed piece has come to rest, the push ends and the player stops too; this relies on
     * selectedPiece being valid whenever player.level is 2.
     */
    private void releaseHeldPiece() {
        if (player.level == 2 && pieces[selectedPiece].direction == 5) {
            stopPlayer();
        }
    }

    /**
     * Saves the last moving direction in flags for the turning tiles; a piece already at rest
     * keeps its old flags. Also clears active and resets step.
     */
    private void stopPiece(final SpriteData e) {
        if (e.direction != 5) {
            e.flags = e.direction;
        }
        e.direction = 5;
        e.active = false;
        e.step = 0;
        e.state = 0;
    }

    /**
     * Used for direction 2: checks the column to the left (x - 20) and stops at column 0. The
     * player is tested before other pieces, and the tile only when neither blocks.
     */
    private void movePieceLeft(final SpriteData e) {
        if (e.x <= 0) {
            stopPiece(e);
            return;
        }
        // The player is tested first: hitsPlayer can turn the piece to the player's direction and
        // still return false, in which case the later checks use the new direction.
        if (hitsPlayer(e.y / 20, (e.x - 20) / 20, e))
            return;
        if (hitsPiece(e.y / 20, (e.x - 20) / 20, e))
            return;
        applyPieceTile(e.y / 20, (e.x - 20) / 20, e);
    }

    /**
     * Used for direction 0: checks the row above (y - 20) and stops at row 0.
     */
    private void movePieceUp(final SpriteData e) {
        if (e.y <= 0) {
            stopPiece(e);
            return;
        }
        if (hitsPlayer((e.y - 20) / 20, e.x / 20, e))
            return;
        if (hitsPiece((e.y - 20) / 20, e.x / 20, e))
            return;
        applyPieceTile((e.y - 20) / 20, e.x / 20, e);
    }

    /**
     * Used for direction 1: y + 20 >= 160 means the piece is already in the last row.
     */
    private void movePieceDown(final SpriteData e) {
        if (e.y + 20 >= 160) {
            stopPiece(e);
            return;
        }
        if (hitsPlayer((e.y + 20) / 20, e.x / 20, e))
            return;
        if (hitsPiece((e.y + 20) / 20, e.x / 20, e))
            return;
        applyPieceTile((e.y + 20) / 20, e.x / 20, e);
    }

    /**
     * Used for direction 3: x + 20 >= 160 means the piece is already in the last column, at 140.
     */
    private void movePieceRight(final SpriteData e) {
        if (e.x + 20 >= 160) {
            stopPiece(e);
            return;
        }
        if (hitsPlayer(e.y / 20, (e.x + 20) / 20, e))
            return;
        if (hitsPiece(e.y / 20, (e.x + 20) / 20, e))
            return;
        applyPieceTile(e.y / 20, (e.x + 20) / 20, e);
    }

    /**
     * At each cell boundary applies the tile under each piece, moving or not. Turning tiles 6 and
     * 7 steer by flags; arrow tiles 10 to 13 and 18 to 21 send the piece one way when the cell
     * ahead is clear. A piece at rest on an arrow tile is sent off again on every tick until the
     * cell ahead is taken.
     */
    private void updatePieceStates() {
        if (solved)
            return;
        for (int i = 0; i < pieces.length; i++) {
            // Tile rules apply only when a piece is grid-aligned; step counts its 5 px steps the
            // same way player.step does.
            if (pieces[i].step % 4 == 0) {
                switch (levelData.tileMap[pieces[i].y / 20][pieces[i].x / 20]) {
                case 6:
                    // Turning tile: try the exits in an order depending on the last direction.
                    switch (pieces[i].flags) {
                    case 0: {
                        // flags holds the direction the piece entered with. Tile 6 with flags 0
                        // tries left, up, right, down in that order; tile 7 below tries right
                        // first instead.
                        byte[][] aiTile = {{-1, 0, 2}, {0, -1, 0}, {1, 0, 3}, {0, 1, 1}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 1: {
                        byte[][] aiTile = {{1, 0, 3}, {0, 1, 1}, {-1, 0, 2}, {0, -1, 0}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 2: {
                        byte[][] aiTile = {{0, 1, 1}, {-1, 0, 2}, {0, -1, 0}, {1, 0, 3}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 3: {
                        byte[][] aiTile = {{0, -1, 0}, {1, 0, 3}, {0, 1, 1}, {-1, 0, 2}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    default:
                        continue;
                    }
                case 7:
                    switch (pieces[i].flags) {
                    case 0: {
                        byte[][] aiTile = {{1, 0, 3}, {0, -1, 0}, {-1, 0, 2}, {0, 1, 1}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 1: {
                        byte[][] aiTile = {{-1, 0, 2}, {0, 1, 1}, {1, 0, 3}, {0, -1, 0}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 2: {
                        byte[][] aiTile = {{0, -1, 0}, {-1, 0, 2}, {0, 1, 1}, {1, 0, 3}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    case 3: {
                        byte[][] aiTile = {{0, 1, 1}, {1, 0, 3}, {0, -1, 0}, {-1, 0, 2}};
                        steerPiece(pieces[i], aiTile);
                        continue;
                    }
                    default:
                        continue;
                    }
                // Tile 10 sends the piece up when the cell above is clear, 11 left, 12 down and 13
                // right, and sets the crate entry to state 3 owned by this piece. A blocked exit
                // stops the piece through checkPieceCollision and leaves the crate state alone.
                case 10:
                    if (checkPieceCollision(pieces[i], pieces[i].x, pieces[i].y - 20))
                        break;
                    pieces[i].direction = 0;
                    setCrateState(pieces[i].y / 20, pieces[i].x / 20, (byte) 3, (byte) i, (short) -1);
                    break;
                case 11:
                    if (checkPieceCollision(pieces[i], pieces[i].x - 20, pieces[i].y))
                        break;
                    pieces[i].direction = 2;
                    setCrateState(pieces[i].y / 20, pieces[i].x / 20, (byte) 3, (byte) i, (short) -1);
                    break;
                case 12:
                    if (checkPieceCollision(pieces[i], pieces[i].x, pieces[i].y + 20))
                        break;
                    pieces[i].direction = 1;
                    setCrateState(pieces[i].y / 20, pieces[i].x / 20, (byte) 3, (byte) i, (short) -1);
                    break;
                case 13:
                    if (checkPieceCollision(pieces[i], pieces[i].x + 20, pieces[i].y))
                        break;
                    pieces[i].direction = 3;
                    setCrateState(pieces[i].y / 20, pieces[i].x / 20, (byte) 3, (byte) i, (short) -1);
                    break;
                // Ghost tiles only react to a moving piece: the entry goes to state 3 owned by
                // this piece, with no sound.
                case 14:
                case 15:
                case 16:
                case 17:
                    if (pieces[i].direction != 5) {
                        setGhostState(pieces[i].y / 20, pieces[i].x / 20, (byte) 3, (byte) i, (short) -1);
                    }
                    break;
                // Tiles 18 to 21 send the piece up, left, down and right like 10 to 13, without
                // touching any crate entry.
                case 18:
                    if (checkPieceCollision(pieces[i], pieces[i].x, pieces[i].y - 20))
                        break;
                    pieces[i].direction = 0;
                    break;
                case 19:
                    if (checkPieceCollision(pieces[i], pieces[i].x - 20, pieces[i].y))
                        break;
                    pieces[i].direction = 2;
                    break;
                case 20:
                    if (checkPieceCollision(pieces[i], pieces[i].x, pieces[i].y + 20))
                        break;
                    pieces[i].direction = 1;
                    break;
                case 21:
                    if (checkPieceCollision(pieces[i], pieces[i].x + 20, pieces[i].y))
                        break;
                    pieces[i].direction = 3;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Runs only while the player walks and is grid-aligned. The first ghost entry the player
     * opened (state 2, owner -1) moves to state 3 once the player is off it; for crates, the first
     * such entry the player is not on moves to 3. At most one entry of each kind changes per call.
     */
    private void updateTargetStates() {
        if (player.step % 4 != 0)
            return;
        if (player.col == 5 || player.col == 4)
            return;
        for (int i = 0; i < this.ghostStates.length; i++) {
            if (this.ghostStates[i][0] == 2 && this.ghostStates[i][1] == -1) {
                if (!(player.x == this.levelData.items[i][0] * 20
                        && player.y == this.levelData.items[i][1] * 20)) {
                    this.ghostStates[i][0] = 3;
                }
                break;
            }
        }
        for (int i = 0; i < crateStates.length; i++) {
            if (this.crateStates[i][0] == 2 && this.crateStates[i][1] == -1
                    && !(player.x == this.levelData.mapObjects[i][0] * 20
                    && player.y == this.levelData.mapObjects[i][1] * 20)) {
                this.crateStates[i][0] = 3;
                break;
            }
        }
    }

    /**
     * Moves each sliding piece 5 px and ends moves: a piece at rest drops its selectedPiece role,
     * a flagged piece stops on a boundary, and one found outside 0 to 140 is clamped and stopped.
     * Such a clamp returns from the whole method, so pieces later in the array do not move on that
     * tick.
     */
    private void advancePieces() {
        if (solved)
            return;

        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].direction == 5) {
                if (selectedPiece == i) {
                    selectedPiece = -1;
                }
            } else if (pieces[i].active && pieces[i].step % 4 == 0) {
                stopPiece(pieces[i]);
            } else {
                // Off-board checks: y below 0 or above 140 (y + 20 > 160), then the same for x.
                if (pieces[i].y < 0) {
                    stopPiece(pieces[i]);
                    pieces[i].y = 0;
                    return;
                }
                if (pieces[i].y + 20 > 160) {
                    stopPiece(pieces[i]);
                    pieces[i].y = 140;
                    return;
                }
                if (pieces[i].x < 0) {
                    stopPiece(pieces[i]);
                    pieces[i].x = 0;
                    return;
                }
                if (pieces[i].x + 20 > 160) {
                    stopPiece(pieces[i]);
                    pieces[i].x = 140;
                    return;
                }
                switch (pieces[i].direction) {
                case 0:
                    pieces[i].y -= 5;
                    pieces[i].step++;
                    break;
                case 1:
                    pieces[i].y += 5;
                    pieces[i].step++;
                    break;
                case 2:
                    pieces[i].x -= 5;
                    pieces[i].step++;
                    break;
                case 3:
                    pieces[i].x += 5;
                    pieces[i].step++;
                    break;
                default:
                    break;
                }
                // step wraps like player.step, at four 5 px steps per cell.
                if (pieces[i].step == 4)
                    pieces[i].step = 0;
            }
        }
    }

    /**
     * Draws each crate entry at its cell with its stored rotation. Source x follows the state: 80
     * at rest, 80 then 100 while in state 1, 120 in state 2, 120 then 100 in state 3, all at y
     * 120. The two-frame states advance one frame per paint and then move to state 2 or 0.
     */
    private void drawTargets(final Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < crateStates.length; i++) {
            short x = (short) (this.levelData.mapObjects[i][0] * 20);
            short y = (short) (this.levelData.mapObjects[i][1] * 20);
            short rotation = this.levelData.mapObjects[i][2];
            g.setClip(offsetX + x, offsetY + y, 20, 20);

            switch (this.crateStates[i][0]) {
            case 0: {
                int xy[] = computeSpriteOffset(rotation, 80, 120);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy[0], offsetY + y - xy[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                break;
            }
            // upFrame is one counter for all crate entries and goes back to 0 when it reaches 2.
            case 1: {
                int xy2[] = computeSpriteOffset(rotation, 80 + this.upFrame * 20, 120);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy2[0], offsetY + y - xy2[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                this.upFrame++;
                if (this.upFrame == 2) {
                    this.crateStates[i][0] = 2;
                    this.upFrame = 0;
                }
                break;
            }
            case 2: {
                int xy3[] = computeSpriteOffset(rotation, 120, 120);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy3[0], offsetY + y - xy3[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                break;
            }
            case 3: {
                int xy4[] = computeSpriteOffset(rotation, 80 + this.downFrame * 20, 120);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy4[0], offsetY + y - xy4[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                this.downFrame--;
                if (this.downFrame == 0) {
                    this.crateStates[i][0] = 0;
                    this.downFrame = 2;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Like drawTargets for the ghost entries at levelData.items: source x 0 at rest, 0 then 20 in
     * state 1, 40 in state 2, 40 then 20 in state 3, all at y 100.
     */
    private void drawGhosts(final Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < ghostStates.length; i++) {
            short x = (short) (this.levelData.items[i][0] * 20);
            short y = (short) (this.levelData.items[i][1] * 20);
            short rotation = this.levelData.items[i][2];
            g.setClip(offsetX + x, offsetY + y, 20, 20);

            switch (this.ghostStates[i][0]) {
            case 0: {
                int xy[] = computeSpriteOffset(rotation, 0, 100);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy[0], offsetY + y - xy[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                break;
            }
            case 1: {
                int xy2[] = computeSpriteOffset(rotation, 0 + this.ghostFrame * 20, 100);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy2[0], offsetY + y - xy2[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                // ghostFrame is one counter for all ghosts: opening leaves it at 2, which is where
                // closing starts counting down, and another ghost may have moved it already.
                this.ghostFrame++;
                if (this.ghostFrame >= 2) {
                    this.ghostStates[i][0] = 2;
                    this.ghostFrame = 2;
                }
                break;
            }
            case 2: {
                int xy3[] = computeSpriteOffset(rotation, 40, 100);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy3[0], offsetY + y - xy3[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                break;
            }
            case 3: {
                int xy4[] = computeSpriteOffset(rotation, 0 + this.ghostFrame * 20, 100);
                dg.drawImage(levelData.spriteSheet, offsetX + x - xy4[0], offsetY + y - xy4[1],
                        Graphics.TOP | Graphics.LEFT, rotation * 90);
                this.ghostFrame--;
                if (this.ghostFrame <= 0) {
                    this.ghostStates[i][0] = 0;
                    this.ghostFrame = 0;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Finds the first mapObjects entry whose [0] is col and [1] is row, sets its state and owner,
     * and plays sound unless sound is -1; a cell with no entry changes nothing.
     */
    private void setCrateState(int row, int col, byte state, byte owner, short sound) {
        for (int i = 0; i < this.levelData.mapObjects.length; i++) {
            if ((this.levelData.mapObjects[i][1] == row) && (this.levelData.mapObjects[i][0] == col)) {
                this.crateStates[i][0] = state;
                this.crateStates[i][1] = owner;
                if (sound != -1) {
                    this.levelData.playSound(sound);
                }
                break;
            }
        }
    }

    /**
     * Same as setCrateState for levelData.items and ghostStates.
     */
    private void setGhostState(int row, int col, byte state, byte owner, short sound) {
        for (int i = 0; i < this.levelData.items.length; i++) {
            if ((this.levelData.items[i][1] == row) && (this.levelData.items[i][0] == col)) {
                this.ghostStates[i][0] = state;
                this.ghostStates[i][1] = owner;
                if (sound != -1) {
                    this.levelData.playSound(sound);
                }
                break;
            }
        }
    }

    /**
     * Covers the screen with 52 stripes 4 px apart whose height grows with the tick. At tick 18
     * the height is 2 * ((18 - 17) % 3) = 2, and at 19 it is 4, which closes the gaps.
     */
    private void drawScanlines(final Graphics g, int color) {
        g.setColor(color);

        // 52 scanlines are placed evenly apart over the screen.
        for (int i = 0; i < 52; i++) {
            g.fillRect(0, 4 * i, CANVAS_WIDTH,
                    2 * ((frameTick - (7 + frameTick / 10 * 10)) % 3));
        }
    }

    /**
     * The reverse: stripe height is 4 - 2 * (frameTick % 10 % 3), so 4 at tick 0, a solid cover, 2
     * at tick 1 and 0 at tick 2; ticks 21 and 41 give 2, and 22 and 42 give 0.
     */
    private void drawFade(Graphics g, int color) {
        g.setColor(color);

        for (int i = 0; i < 52; i++) {
            g.fillRect(0, 4 * i, CANVAS_WIDTH,
                    4 - 2 * ((frameTick - frameTick / 10 * 10) % 3));
        }
    }

    // Pause menu.
    private void drawPauseScreen(final Graphics g) {
        // Four rows of frame 20 px apart from y 72, labels 0 and 1 from the first column of
        // pauseImage and 2 and 3 from the column 47 px to its right, the corner marks, and the
        // cursor at y 77 + 20 * menuIndex.
        g.setColor(0x6666);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        g.setClip(51, 56, 73, 16);
        g.drawImage(levelData.pauseImage, 38, 56, Graphics.TOP | Graphics.LEFT);
        // UI Frame
        for (int i = 0; i < 4; i++) {
            g.setClip(38, 72 + i * 20, 100, 20);
            g.drawImage(levelData.pauseImage, 38, 72 + i * 20 - 16, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < 4; i++) {
            g.setClip(65, 76 + i * 20, 47, 11);
            if (i < 2) {
                g.drawImage(levelData.pauseImage, 65, 76 + i * 20 - (36 + i * 11), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(levelData.pauseImage, 18, 76 + i * 20 - (36 + (i - 2) * 11), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 197, 19, 11);
        g.drawImage(levelData.pauseImage, 0, 139, Graphics.TOP | Graphics.LEFT);
        g.setClip(157, 197, 19, 11);
        g.drawImage(levelData.pauseImage, 138, 139, Graphics.TOP | Graphics.LEFT);

        g.setClip(45, 77 + menuIndex * 20, 17, 9);
        g.drawImage(levelData.pauseImage, 7, 77 + menuIndex * 20 - 58, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Pink band holding the ending text wrapped to 168 px at 14 px per line from y 2, above
     * endingImage drawn at y 106; a 19 by 11 patch at x 157 is painted in the band colour, and the
     * back mark comes from endingImage at the bottom left.
     */
    private void drawEndingScreen(Graphics g) {
        g.setColor(0xFD748E);
        g.fillRect(0, 0, CANVAS_WIDTH, 106);
        g.drawImage(levelData.endingImage, 0, 106, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFD748E);
        g.fillRect(157, 106, 19, 11);

        g.setColor(0);
        g.setFont(font);
        String message =
                "啊！蓉儿姑娘，你兴奋的大喊大叫，完全忘记了自己的身份。你和蓉儿姑娘一阵乱侃之后，蓉儿姑娘对你颇有好感…最后蓉儿竟将其镇岛之宝—九阴真经送与你，做为定情之物。顿时一个伟大的念头在你脑中浮现——我要独霸武林！";
        String[] msgLines = wrapText(message, font, 168);
        lineCount = msgLines.length;
        for (int i = 0; i < lineCount; i++)
            g.drawString(msgLines[i], 4, 2 + 14 * i, Graphics.TOP | Graphics.LEFT);

        // draw the back mark
        g.setClip(0, 197, 19, 11);
        g.drawImage(levelData.endingImage, -157, 197, Graphics.TOP | Graphics.LEFT);
    }

    // Main menu.
    private void drawMainMenu(final Graphics g) {
        // Six rows of frame 20 px apart from y 52, labels 0 to 2 from the first column of
        // mainMenuImage and 3 to 5 from the column 47 px to its right, the two corner marks, the
        // cursor at y 57 + 20 * menuIndex, then the message for subState 1 or 0.
        g.setColor(0x6666);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        g.setClip(51, 36, 73, 16);
        g.drawImage(levelData.mainMenuImage, 38, 36, Graphics.TOP | Graphics.LEFT);
        // UI Frame
        for (int i = 0; i < 6; i++) {
            g.setClip(38, 52 + i * 20, 100, 20);
            g.drawImage(levelData.mainMenuImage, 38, 52 + i * 20 - 16, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 6; i++) {
            g.setClip(65, 56 + i * 20, 47, 11);
            if (i < 3) {
                g.drawImage(levelData.mainMenuImage, 65, 56 + i * 20 - (36 + i * 11), Graphics.TOP | Graphics.LEFT);
            } else
                g.drawImage(levelData.mainMenuImage, 18, 56 + i * 20 - (36 + (i - 3) * 11), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 197, 19, 11);
        g.drawImage(levelData.mainMenuImage, 0, 197 - 69, Graphics.TOP | Graphics.LEFT);

        g.setClip(157, 197, 19, 11);
        g.drawImage(levelData.mainMenuImage, 157 - 19, 197 - 69, Graphics.TOP | Graphics.LEFT);

        g.setClip(45, 57 + menuIndex * 20, 17, 9);
        g.drawImage(levelData.mainMenuImage, 7, 57 + menuIndex * 20 - 69, Graphics.TOP | Graphics.LEFT);

        if (this.subState == 1) {
            drawMessage(g, "没有记录");
        }
        if (this.subState == 0) {
            drawMessage(g, "清除进度？");
        }
    }

    /**
     * Builds the frame around the board from 8 px sheet cells: four corners, then 20 edge cells
     * per side, which with the corners span 8 + 20 * 8 + 8 = 176 px. The rest fills the 32 px
     * status panel below y 176 from several sheet regions.
     */
    private void drawBorder(final Graphics g) {
        g.setClip(0, 0, 8, 8);
        g.drawImage(levelData.spriteSheet, -80, -140, Graphics.TOP | Graphics.LEFT);
        g.setClip(168, 0, 8, 8);
        g.drawImage(levelData.spriteSheet, 80, -140, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 168, 8, 8);
        g.drawImage(levelData.spriteSheet, -80, 20, Graphics.TOP | Graphics.LEFT);
        g.setClip(168, 168, 8, 8);
        g.drawImage(levelData.spriteSheet, 80, 20, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 20; i++) {
            g.setClip(8 + i * 8, 0, 8, 8);
            g.drawImage(levelData.spriteSheet, 8 + i * 8 - 120, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(8 + i * 8, 168, 8, 8);
            g.drawImage(levelData.spriteSheet, 8 + i * 8 - 128, 168, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 8 + i * 8, 8, 8);
            g.drawImage(levelData.spriteSheet, -96, 8 + i * 8 - 140, Graphics.TOP | Graphics.LEFT);
            g.setClip(168, 8 + i * 8, 8, 8);
            g.drawImage(levelData.spriteSheet, 72, 8 + i * 8 - 148, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 176, 80, 32);
        g.drawImage(levelData.spriteSheet, 0, 16, Graphics.TOP | Graphics.LEFT);
        g.setClip(80, 176, 36, 20);
        g.drawImage(levelData.spriteSheet, 0, 4, Graphics.TOP | Graphics.LEFT);
        g.setClip(80, 196, 24, 12);
        g.drawImage(levelData.spriteSheet, -36, 24, Graphics.TOP | Graphics.LEFT);
        g.setClip(104, 196, 12, 8);
        g.drawImage(levelData.spriteSheet, -12, 12, Graphics.TOP | Graphics.LEFT);
        g.setClip(104, 204, 12, 6);
        g.drawImage(levelData.spriteSheet, -24, 20, Graphics.TOP | Graphics.LEFT);
        g.setClip(116, 176, 60, 32);
        g.drawImage(levelData.spriteSheet, 36, 36, Graphics.TOP | Graphics.LEFT);
        g.setClip(116, 176, 12, 18);
        g.drawImage(levelData.spriteSheet, 12, 36, Graphics.TOP | Graphics.LEFT);
        g.setClip(128, 176, 12, 18);
        g.drawImage(levelData.spriteSheet, 24, 36, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called before the player enters (row, col). Once the puzzle is solved, pieces are only
     * obstacles. The player then halts with col 5 without calling stopPlayer, so row and step are
     * kept.
     */
    private boolean isPieceAt(int row, int col) {
        // Only exact cell positions match, so a piece between cells is not found here.
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].x == col * 20 && pieces[i].y == row * 20) {
                if (solved) {
                    player.col = 5;
                    return true;
                }
                // Start pushing the piece.
                player.level = 2;
                // The piece adopts player.col as its direction, so both move the same way from the
                // next tick.
                pieces[i].direction = player.col;
                selectedPiece = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Loads effects and music when soundOn, or releases both; toggleSound and hideNotify call it
     * after changing soundOn.
     */
    private void applySoundOption() {
        if (soundOn) {
            levelData.loadSoundEffects();
            levelData.loadBgm();
        } else {
            levelData.releaseBgm();
            levelData.releaseAllSounds();
        }
    }

    /**
     * Called when piece e is about to enter (row, col). If the player stands exactly there,
     * walking straight at the piece turns it into the player's direction and makes it
     * selectedPiece, but still returns false so its move goes on; player.level is not changed.
     * Crossing the player's path, or meeting a turning or idle player, stops the piece and returns
     * true. Moving the same way as the player passes.
     */
    private boolean hitsPlayer(int row, int col, SpriteData e) {
        if (player.x == col * 20 && player.y == row * 20) {
            switch (player.col) {
            case 0:
                switch (e.direction) {
                case 1:
                    e.direction = player.col;
                    selectedPiece = e.kind;
                    break;
                case 2:
                case 3:
                    stopPiece(e);
                    return true;
                default:
                    break;
                }
                break;
            case 1:
                switch (e.direction) {
                case 0:
                    e.direction = player.col;
                    selectedPiece = e.kind;
                    break;
                case 2:
                case 3:
                    stopPiece(e);
                    return true;
                default:
                    break;
                }
                break;
            case 2:
                switch (e.direction) {
                case 0:
                case 1:
                    stopPiece(e);
                    return true;
                case 3:
                    e.direction = player.col;
                    selectedPiece = e.kind;
                    break;
                default:
                    break;
                }
                break;
            case 3:
                switch (e.direction) {
                case 0:
                case 1:
                    stopPiece(e);
                    return true;
                case 2:
                    e.direction = player.col;
                    selectedPiece = e.kind;
                    break;
                default:
                    break;
                }
                break;
            case 4:
                stopPiece(e);
                return true;
            case 5:
                stopPiece(e);
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Called when e is about to enter (row, col). A piece resting there stops e; one moving
     * straight at e stops both; one moving across e's path stops only e. A piece moving the same
     * way as e is skipped and the search goes on, so e may follow it.
     */
    private boolean hitsPiece(int row, int col, SpriteData e) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].x == col * 20 && pieces[i].y == row * 20) {
                switch (pieces[i].direction) {
                case 0:
                    switch (e.direction) {
                    case 1:
                        stopPiece(e);
                        stopPiece(pieces[i]);
                        return true;
                    case 2:
                        stopPiece(e);
                        return true;
                    case 3:
                        stopPiece(e);
                        return true;
                    default:
                        continue;
                    }
                case 1:
                    switch (e.direction) {
                    case 0:
                        stopPiece(e);
                        stopPiece(pieces[i]);
                        return true;
                    case 2:
                        stopPiece(e);
                        return true;
                    case 3:
                        stopPiece(e);
                        return true;
                    default:
                        continue;
                    }
                case 2:
                    switch (e.direction) {
                    case 0:
                        stopPiece(e);
                        return true;
                    case 1:
                        stopPiece(e);
                        return true;
                    case 3:
                        stopPiece(e);
                        stopPiece(pieces[i]);
                        return true;
                    default:
                        continue;
                    }
                case 3:
                    switch (e.direction) {
                    case 0:
                        stopPiece(e);
                        return true;
                    case 1:
                        stopPiece(e);
                        return true;
                    case 2:
                        stopPiece(e);
                        stopPiece(pieces[i]);
                        return true;
                    default:
                        continue;
                    }
                case 5:
                    stopPiece(e);
                    return true;
                default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Applies the tile at (row, col) to piece e about to enter it and returns true only when e was
     * stopped. Tiles 4, 5, 8 and 9 always block pieces, while the player may cross 8 or 9 after
     * solving.
     */
    private boolean applyPieceTile(int row, int col, SpriteData e) {
        switch (levelData.tileMap[row][col]) {
        case 4:
        case 5:
        case 8:
        case 9:
            stopPiece(e);
            return true;
        // Turning tiles record the entry direction in flags, which updatePieceStates reads once
        // the piece is centred on the tile.
        case 6:
            e.flags = e.direction;
            levelData.playSound((short) 2);
            break;
        case 7:
            e.flags = e.direction;
            levelData.playSound((short) 2);
            break;
        // Crate tiles mirror applyTile: tile 10 opens (state 1) for a piece moving down; moving
        // sideways it may cross only when isCrateTarget finds the entry in state 3, which then
        // becomes 2, and otherwise stops. Tiles 11 to 13 follow the same pattern along their own
        // axes.
        case 10:
            switch (e.direction) {
            case 1:
                setCrateState(row, col, (byte) 1, e.kind, (short) 4);
                break;
            case 2:
            case 3:
                if (isCrateTarget(row, col)) {
                    setCrateState(row, col, (byte) 2, e.kind, (short) 4);
                    break;
                }
                stopPiece(e);
                return true;
            default:
                break;
            }
            break;
        case 11:
            switch (e.direction) {
            case 0:
            case 1:
                if (isCrateTarget(row, col)) {
                    setCrateState(row, col, (byte) 2, e.kind, (short) 4);
                    break;
                }
                stopPiece(e);
                return true;
            case 3:
                setCrateState(row, col, (byte) 1, e.kind, (short) 4);
                break;
            default:
                break;
            }
            break;
        case 12:
            switch (e.direction) {
            case 0:
                setCrateState(row, col, (byte) 1, e.kind, (short) 4);
                break;
            case 2:
            case 3:
                if (isCrateTarget(row, col)) {
                    setCrateState(row, col, (byte) 2, e.kind, (short) 4);
                    break;
                }
                stopPiece(e);
                return true;
            default:
                break;
            }
            break;
        case 13:
            switch (e.direction) {
            case 0:
            case 1:
                if (isCrateTarget(row, col)) {
                    setCrateState(row, col, (byte) 2, e.kind, (short) 4);
                    break;
                }
                stopPiece(e);
                return true;
            case 2:
                setCrateState(row, col, (byte) 1, e.kind, (short) 4);
                break;
            default:
                break;
            }
            break;
        // Ghost tiles: 14 opens for direction 0 and blocks 1, 15 opens for 2 and blocks 3, 16
        // opens for 1 and blocks 0, 17 opens for 3 and blocks 2; perpendicular moves pass.
        case 14:
            switch (e.direction) {
            case 0:
                setGhostState(row, col, (byte) 1, e.kind, (short) 3);
                break;
            case 1:
                stopPiece(e);
                return true;
            default:
                break;
            }
            break;
        case 15:
            switch (e.direction) {
            case 2:
                setGhostState(row, col, (byte) 1, e.kind, (short) 3);
                break;
            case 3:
                stopPiece(e);
                return true;
            default:
                break;
            }
            break;
        case 16:
            switch (e.direction) {
            case 0:
                stopPiece(e);
                return true;
            case 1:
                setGhostState(row, col, (byte) 1, e.kind, (short) 3);
                break;
            default:
                break;
            }
            break;
        case 17:
            switch (e.direction) {
            case 2:
                stopPiece(e);
                return true;
            case 3:
                setGhostState(row, col, (byte) 1, e.kind, (short) 3);
                break;
            default:
                break;
            }
            break;
        // Arrow tiles only play sound 2 here; updatePieceStates changes the direction once the
        // piece is on them.
        case 18:
        case 19:
        case 20:
        case 21:
            levelData.playSound((short) 2);
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Each pass runs updateState, then sleeps 50 ms, or only 1 ms when updateState took over 100
     * ms. Any Throwable is swallowed so the loop keeps going until quitting is set.
     */
    public void run() {
        while (!quitting) {
            try {
                long nowtime = System.currentTimeMillis();

                updateState();
                if (System.currentTimeMillis() - nowtime > 100) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Advances the non-game screens on each worker tick; the game screen only asks for a repaint,
     * because its logic runs inside paint.
     */
    private void updateState() {
        switch (this.screen) {
        case STATE_LOGO:
            frameTick++;
            // Resources load during the logos at ticks 5, 25 and 45; at tick 60 the logos are
            // released and the loading screen begins at tick 0.
            switch (frameTick) {
            case 5:
                levelData.loadIndex();
                break;
            case 25:
                levelData.loadPassGame();
                break;
            case 45:
                levelData.loadOption();
                break;
            case 60:
                levelData.releaseLogos();
                this.screen = STATE_LOADING;
                this.frameTick = 0;
                subState = NO_MESSAGE;
                break;
            default:
                break;
            }
            repaint();
            break;
        case STATE_LOADING:
            // Help and, with sound on, sounds and music load once at tick 1; the back key
            // re-enters this screen at tick 8, past that point, so nothing loads twice.
            if (frameTick == 1) {
                levelData.loadHelp();
                if (soundOn) {
                    levelData.loadSoundEffects();
                    levelData.loadBgm();
                    levelData.playBgm();
                }
            }
            repaint();
            this.frameTick++;
            break;
        case STATE_MAIN_MENU:
            // Hide the "no record" message after a while.
            if (this.subState == 1) {
                this.frameTick++;
                if (this.frameTick == 20) {
                    this.frameTick = 0;
                    subState = NO_MESSAGE;
                    this.repaint();
                }
            }
            break;
        case STATE_GAME:
            repaint();
            break;
        case STATE_SOUND:
            // subState below 5 means a message, 0 or 1, is shown; it is hidden when frameTick
            // reaches 20, and the counter only runs while a message shows.
            if (this.subState < 5) {
                if (this.frameTick == 20) {
                    this.frameTick = 0;
                    subState = NO_MESSAGE;
                    this.repaint();
                }
                this.frameTick++;
            }
            break;
        case STATE_WIN:
            // Go on to the next level.
            if (this.frameTick == 40) {
                this.reloadLevel();
                this.screen = STATE_GAME;
                repaint();
            }
            frameTick++;
            break;
        case STATE_LOSE:
            // After 50 ticks the lose screen returns to the main menu, dropping the level and
            // restarting music.
            if (this.frameTick == 50) {
                this.screen = STATE_MAIN_MENU;
                clearLevel();
                levelData.playBgm();
                this.frameTick = 0;
                repaint();
            }
            this.frameTick++;
            break;
        default:
            break;
        }
    }
}
