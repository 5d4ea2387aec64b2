/*
 * Holds the game's loaded assets and the current level in public fields that callers read
 * directly. Images are loaded in groups, one group per screen, and are dropped by setting their
 * fields to null. MIDI players are built realized and prefetched, then started, stopped and closed
 * here. loadMap fills the level fields from a text resource of single-character digits, so those
 * fields hold only the last level loaded.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameResources {
	// image
	public Image indexImage, mainMenuImage;
	public Image helpImages[] = null;
	public Image storyImage;
	public Image soundImage, aboutImage;
	public Image endingImage;
	public Image frameImage;// 相框，相片边框图
	public Image spriteSheet;
	public Image pauseImage;
	public Image firstLogo, secondLogo, thirdLogo;
	// sound
	public Player[] soundEffects = new Player[5];
	public Player bgmPlayer = null;
	// map
	public byte tileMap[][] = null;
	public short startPos[] = null;
	public short timeLimit;
	public short enemies[][] = null;
	public short mapObjects[][] = null;
	public short items[][] = null;
	public short exitPos[] = null;

	public void releaseAllSounds() {
		try {
			for (int i = 0; i < soundEffects.length; i++) {
				if (soundEffects[i] != null) {
					soundEffects[i].stop();
					soundEffects[i].close();
					soundEffects[i] = null;
				}
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void releaseBgm() {
		try {
			if (bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer.close();
				bgmPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private int parseDigit(int c) {
		// Maps one character to a digit: '0' to '9' give 0 to 9, and letters from 'a' give 10
		// upward, so 'c' becomes 12.
		return ((c < '0' + 10) ? (c - '0') : (c - 'a' + 10));
	}

	public void releaseLogos() {
		firstLogo = null;
		secondLogo = null;
		thirdLogo = null;
	}

	public void loadSoundEffects() {
		for (int i = 0; i < soundEffects.length; i++) {
			// Only empty slots are created, so a later call retries just the slots whose earlier
			// load returned null.
			if (soundEffects[i] == null) {
				soundEffects[i] = createPlayer("/" + i + ".mid");
			}
		}
	}

	public void loadBgm() {
		if (bgmPlayer == null) {
			bgmPlayer = createPlayer("/b.mid");
		}
	}

	private Image loadImage(String url) {
		Image image = null;
		try {
			image = Image.createImage(url);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(url + " loading error!!");
		}
		return image;
	}

	public void loadResources() {
		firstLogo = loadImage("/logoYd.png");
		secondLogo = loadImage("/logoSina.png");
		thirdLogo = loadImage("/logoCo.png");
	}

	public void loadIndex() {
		indexImage = loadImage("/index.png");
		mainMenuImage = loadImage("/indexMenu.png");
	}

	public void loadPassGame() {
		endingImage = loadImage("/passGame.png");
		frameImage = loadImage("/frame.png");
	}

	public void loadOption() {
		soundImage = loadImage("/option.png");
		aboutImage = loadImage("/about.png");
	}

	public void loadHelp() {
		// help image
		helpImages = new Image[4];
		for (int i = 0; i < helpImages.length; i++) {
			helpImages[i] = loadImage("/help" + i + ".png");
		}

		storyImage = loadImage("/newGame.png");
	}

	public void loadGame() {
		spriteSheet = loadImage("/game.png");

		pauseImage = loadImage("/pauseMenu.png");
	}

	public void stopBgm() {
		if (bgmPlayer == null) {
			return;
		}
		try {
			bgmPlayer.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void playBgm() {
		if (bgmPlayer == null) {
			return;
		}
		try {
			// MMAPI rejects setLoopCount on a started player, so the player is stopped first. A
			// count of -1 loops without end.
			bgmPlayer.stop();
			bgmPlayer.setLoopCount(-1);
			bgmPlayer.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays only when every loaded effect player is prefetched, so a request made while any
	 * effect is still playing is dropped.
	 */
	public void playSound(short type) {
		if (soundEffects[type] == null) {
			return;
		}
		for (int i = 0; i < soundEffects.length; i++) {
			if (soundEffects[i] != null && soundEffects[i].getState() != Player.PREFETCHED) {
				return;
			}
		}
		try {
			// Rewinds so each request plays the effect from its start.
			soundEffects[type].setMediaTime(0);
			soundEffects[type].start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the stream to each '>' marker and reads the next character as the level id; a record
	 * whose id does not match is passed by skipping 76 bytes. For a match the fields are read in
	 * order: three time-limit digits (1, 2, 0 give 120), the start pair, the enemy count and
	 * pairs, the item count and triples, the object count and triples, the exit pair, then 64 tile
	 * digits.
	 */
	public void loadMap(int id) {
		try {
			InputStream in = this.getClass().getResourceAsStream("peach.map");
			int c = -1;
			while ((c = in.read()) != -1) {
				if (c != '>') {
					continue;
				}
				if (id != parseDigit(in.read())) {
					in.skip(76);
					continue;
				}
				// 读取时限、初始位置、敌人、道具、地图对象、终点
				timeLimit = (short) (parseDigit(in.read()) * 100
						+ parseDigit(in.read()) * 10 + parseDigit(in.read()));
				startPos = new short[2];
				startPos[0] = (short) parseDigit(in.read());
				startPos[1] = (short) parseDigit(in.read());
				// Each count is a single character, so with letters one section holds at most 35
				// entries ('z' gives 35).
				int count = parseDigit(in.read());
				enemies = new short[count][2];
				for (int i = 0; i < count; i++) {
					enemies[i][0] = (short) parseDigit(in.read());
					enemies[i][1] = (short) parseDigit(in.read());
				}
				count = parseDigit(in.read());
				items = new short[count][3];
				for (int i = 0; i < count; i++) {
					items[i][0] = (short) parseDigit(in.read());
					items[i][1] = (short) parseDigit(in.read());
					items[i][2] = (short) parseDigit(in.read());
				}
				count = parseDigit(in.read());
				mapObjects = new short[count][3];
				for (int i = 0; i < count; i++) {
					mapObjects[i][0] = (short) parseDigit(in.read());
					mapObjects[i][1] = (short) parseDigit(in.read());
					mapObjects[i][2] = (short) parseDigit(in.read());
				}
				// 读取终点
				exitPos = new short[] { (short) parseDigit(in.read()),
						(short) parseDigit(in.read()) };
				// 读取地图信息
				tileMap = new byte[8][8];
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						if ((c = in.read()) != -1) {
							tileMap[y][x] = (byte) parseDigit(c);
						}
					}
				}
				in.close();
				// Stops after the first matching record, so later records with the same id are
				// never read.
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Player createPlayer(String url) {

		Player player = null;
		try {
			InputStream in = this.getClass().getResourceAsStream(url);

			player = Manager.createPlayer(in, "audio/midi");
			// Realizing and prefetching up front leaves the player PREFETCHED, the state playSound
			// requires of every effect. On failure null is returned.
			player.realize();
			player.prefetch();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return player;

	}

	public void stopPlayingSounds() {
		// An empty slot 0 is taken to mean no effects are loaded.
		if (soundEffects[0] == null) {
			return;
		}
		try {
			for (int i = 0; i < soundEffects.length; i++) {
				if (soundEffects[i] != null && soundEffects[i].getState() == Player.STARTED) {
					// Stopping a started player returns it to PREFETCHED, which lets playSound's
					// all-prefetched check pass again.
					soundEffects[i].stop();
				}
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
