/*
 * Drives a MIDP game screen as a small state machine in which mode selects what updateState runs
 * and what paint draws. Mode 0 is a screen where the first key sets musicOn, 1 is a splash, 2 the
 * menus, 3 a level and 4 a loading screen. requestState only records a target; updateState then
 * calls startStateThread, which shows mode 4 and runs switchState on a new thread to free the old
 * mode's objects, preload an image group and build the new mode. During play, updateGame moves the
 * actors, the car and four parallax camera layers, and collideItems and countHit feed
 * updateObjectives and evaluateStage. Scores, unlocks, the player name and a high-score table are
 * stored as strings in one record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets switchState run on a loader thread, PlayerListener lets playerUpdate restart music
 * at its end, and CommandListener handles the player-name form.
 */
public final class GameScreen implements Runnable, PlayerListener, CommandListener {
	/**
	 * Set by the constructor; loadMusic and playSound register whatever this holds at call time as
	 * the players' listener.
	 */
	public static GameScreen instance;

	/**
	 * Mode that was showing before the current switch; switchState frees that mode's objects.
	 */
	public int prevMode = -1;
    /**
     * Starts at 4, the loading screen. startStateThread sets 4 while switchState runs, and
     * switchState sets the final value only after everything is built.
     */
    public int mode = 4;
    /**
     * Target of the running switch, -1 before any; paint's loading case uses it to choose the
     * progress bar's total.
     */
    public int pendingMode = -1;
    /**
     * Volatile because loadLevel increments it on the loader thread while paint reads it;
     * startStateThread zeroes it before each switch.
     */
    public static volatile int progress = 0;
    /**
     * Bar total for loading a level, set by loadLevel; paint draws no bar while it is 0.
     */
    private int totalItems = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public Font font;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static int volume = 50;
    public static int trackIndex = -1;
    /**
     * Frame counter that paces every animation and blink here through tick % n tests.
     */
    public static long tick;
    /**
     * Tick at which the current mode began or a locked level was picked; drawBanner times its 18
     * ticks from it.
     */
    public static long stateStartTick;
    /**
     * Tick of the last key pressed while a message was up, 0 for none; updateState and keyReleased
     * dismiss the message from it.
     */
    private static long pauseStartTick;
    public static boolean paused = false;
    /**
     * Must be filled before the constructor runs, which reads entries 3, 4, 5, 15 and 86.
     */
    public static String[] texts;
    public static final Random random = new Random();
    public AnimSprite splashSprite;
    public Car car;
    private AnimSprite hudArrowSprite;
    public AnimSprite carSprite;
    private AnimSprite smokeSprite;
    public static boolean exiting = false;
    public static boolean menuOpen = false;
    private int currentMenu = -1;
    public MenuItem mainMenu;
    public MenuItem highscoreItem;
    public MenuItem helpItem;
    public MenuItem aboutItem;
    public MenuItem playItem;
    public MenuItem levelList;
    public MenuItem playersItem;
    public MenuItem pauseMenu;
    public MenuItem messageItem;
    public MenuItem selectedItem;
    public boolean panelShown = false;
    public boolean pauseShown = false;
    public boolean messageActive = false;
    /**
     * Rows are x, y for the two guide sprites at the bottom corners of the menu. Like other field
     * initializers that read screenWidth, screenHeight, centerX or centerY, this one uses their
     * values at construction, so they must be set first.
     */
    public int[][] carGuides = {
        {-10, screenHeight - 24},
        {screenWidth - 55, screenHeight - 24}
    };
    public AnimSprite[] sprites = new AnimSprite[4];
    public AnimSprite[] secondarySprites = new AnimSprite[4];
    public AnimSprite[] backgroundSprites = new AnimSprite[4];
    public int menuWidth = 150;
    public int menuHeight = 130;
    /**
     * Rows are x offset, y offset and sprites index for the eleven border pieces drawFrame places
     * around a menu's top-left corner.
     */
    private static final int[][] frameOffsets = {
        {-18, -15, 1},
        {-18, 49, 1},
        {-17, 107, 3},
        {19, 107, 3},
        {68, 107, 3},
        {109, 107, 3},
        {129, 40, 1},
        {129, -15, 1},
        {83, -16, 3},
        {37, -16, 3},
        {-9, -16, 3}
    };
    private String[] menuTexts;
    /**
     * One flag per level 0 to 10, persisted as record 2; level 11 has no entry.
     */
    public static boolean[] unlockedFlags = new boolean[11];
    /**
     * Best points per level, persisted as record 7; score is their sum.
     */
    public static int[] bestScores = new int[unlockedFlags.length];
    public static String playerName = "amigo";
    public Form form;
    public TextField nameField;
    public Command okCommand;
    public Command cancelCommand;
    /**
     * Sum of bestScores, persisted as record 4 and entered in the high-score table by
     * insertHighscore.
     */
    public static int score = 0;
    /**
     * Parallel with highscoreValues and kept in descending order of value; both are persisted
     * together as record 6.
     */
    public static String[] highscoreNames = {"ace", "bolt", "comet", "drift", "echo", "fizz", "glide", "hopper", "ivy", "jolt"};
    public static int[] highscoreValues = {2154, 1932, 1834, 1543, 1452, 1411, 1403, 1399, 1264, 823};
    public static AnimSprite fontSprite;
    public static AnimSprite digitSprite;
    /**
     * 0 main menu, 1 play submenu, 2 level list, 3 player count, 11 to 13 the high-score, help and
     * about panels.
     */
    private static int menuState = 0;
	/**
	 * Level being played or last chosen, 0 to 11; it indexes levelRules, bestScores, the track
	 * table in updateState and the message texts.
	 */
	public static int unlockedLevel = 3;
    /**
     * Labels drawn in the bottom corners of the menu screen; keyPressed switches rightLabel
     * between texts[4] and texts[5].
     */
    private static String leftLabel;
    private static String rightLabel;
    public boolean levelFinished;
    public AnimSprite backgroundBanner;
    public boolean loaded = false;
    private boolean needsRestart = false;
    private int requestedState = 0;
    public static Player musicPlayer;
    public static int playerIndex = 0;
    /**
     * Set by stopSound(true) so that playerUpdate does not restart a track that was stopped on
     * purpose.
     */
    public static boolean ignoreEndOfMedia = false;
    /**
     * true plays through the players prepared by loadMusic; false makes playSound build a new
     * player each time.
     */
    public static boolean useSinglePlayer = true;
    public static Player[] trackPlayers;
    public static Player currentTrack;
    public static final String[] trackFiles = {"menu.mid", "bg1.mid", "bg2.mid", "bg3.mid"};
    public static boolean hasAssets = true;
    /**
     * Rows are x, y and a tick divisor. In drawIntro row i places carParts[i] and advances its
     * frame when tick % divisor is 0; rows 7 to 9 place carParts[7].
     */
    public final int[][] hudLayout = {
        {12, screenHeight - scale(77), 14},
        {screenWidth - 49, screenHeight - scale(60), 13},
        {centerX - 18, 40, 1},
        {centerX - 9, 30, 1},
        {centerX - 5, 0, 5},
        {5, screenHeight - scale(70), 5},
        {screenWidth - 54, screenHeight - scale(66), 5},
        {screenWidth - 43, screenHeight - scale(43), 5},
        {screenWidth - 44, screenHeight - scale(42), 5},
        {screenWidth - 42, screenHeight - scale(42), 5}
    };
    public AnimSprite[] carParts = new AnimSprite[8];
    /**
     * Menu slide-in offset, starting at screenHeight; drawIntro lowers it to 0 and adds it to the
     * y of the menu and two car parts.
     */
    public int scrollY = screenHeight;
    /**
     * Nodes of the dashed line drawn on the menu screen, spaced by spreadPoints.
     */
    public int[][] trackPoints = new int[20][2];
    public int[][] trackPointsShadow = new int[20][2];
    private int scrollTick = 0;
    private int scrollOffset = 0;
    /**
     * scale returns its argument unchanged here, so this is 2592; it is the height of one level in
     * pixels.
     */
    public static final int worldHeight = scale(2592);
    public static final int worldWidth = scale(208);
    public static final int screenOffset = scale(104);
    public static final int worldDepth = worldHeight << 4;
    public static int lastSpawnX;
    public static int lastSpawnY;
    /**
     * Camera positions per layer in 1/16 pixel, the values moveCamera accumulates; x in column 0,
     * y in column 1.
     */
    public int[][] cameraPosShifted = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Per layer: pixel x, pixel y, index of the layer's first object in objects, and its object
     * count.
     */
    public int[][] cameraPos = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Per layer: x, y + worldHeight, two unused slots, a wrap flag (1 wraps in clampScroll) and a
     * value setCameraPos resets to -1.
     */
    public int[][] cameraTargets = {{0, 0, 0, 0, 1, -1}, {0, 0, 0, 0, -1, -1}, {0, 0, 0, 0, -1, -1}, {0, 0, 0, 0, 1, -1}};
    public static boolean multiplayer = false;
    private Listener objects = new Listener();
    public Listener enemies = new Listener();
    public Listener effects = new Listener();
    /**
     * Object kinds that loadLevel builds as Collectible rather than Actor.
     */
    public int[] collectibleKinds = {0, 1, 2, 3, 4, 5, 7, 11, 12, 14, 15, 16, 19, 42};
    /**
     * Each row is an id followed by name fragments; markLevelItems flags every group-3 image whose
     * name contains a fragment of a matching row.
     */
    public String[][] levelTags = {
        {"0", "chm1", "chmo1"}, {"1", "chm2", "chmo2"}, {"2", "chm3", "chmo3"},
        {"3", "chm4", "chmo4"}, {"4", "chmn1"}, {"5", "chmn2"}, {"7", "chmtr"}, {"8", "chmbu", "blysk"},
        {"9", "chmod"}, {"10", "chmsn", "sn1"}, {"11", "bung1"}, {"12", "bung2"}, {"14", "pal2"},
        {"15", "pal3"}, {"16", "bulw"}, {"19", "kakt1"}, {"42", "kakt2"}, {"22", "aniol1", "aure", "aniol4"},
        {"23", "glan2", "tulan", "zzz"}, {"24", "aniol3", "aure", "aniol4", "bull"}, {"25", "sepik", "aure"},
        {"26", "teq"}, {"27", "balon", "sznur"}, {"46", "papry"}, {"29", "bal"}, {"31", "boc"}, {"39", "zur"},
        {"20", "osiol", "aure"}, {"21", "despe"}, {"43", "kurz1"}, {"44", "kurz2"}, {"-1", "om"}, {"-1", "ow"},
        {"-1", "pl"}, {"-1", "sl"}, {"-1", "gsmow"}, {"-1", "tu"}, {"-1", "wskaz"}, {"-1", "font"},
        {"-1", "czcyfr"}, {"-1", "wska"}, {"-2", "stp"}, {"-2", "strz"}
    };
    /**
     * Added to every layer's x when scrollCamera hands positions to objects.
     */
    public static int stageIndex = 0;
    public static boolean fastFall = false;
    private int slideOffset = 0;
    public static int cameraShake = 0;
    /**
     * Vertical offset of the level intro slide; it runs from screenOffset down to -screenOffset,
     * and drawing and input test whether it has reached the end.
     */
    private int slideY = centerY;
    private AnimSprite[] slideSprites = new AnimSprite[7];
    private int slideStep = 20;
    private int slideBaseX = 3 * centerX >> 1;
    private int slideBaseY = centerY - 23;
    /**
     * Divisors for each slide sprite's x and y offset in drawSlide; none may be 0.
     */
    private int[][] slideScales = {{100, 100}, {100, 100}, {-100, -100}, {-50, -50}, {-83, -83}, {-31, -31}, {-22, -22}};
    /**
     * Width of the high-score, help and about panels and of their MenuItems.
     */
    private final int rightX = screenWidth - 10;
    /**
     * Height of those panels, derived in switchState from carGuides and two car-part heights.
     */
    private int bottomY;
    /**
     * Level number (minus one) that drawBanner reports as locked; 0 means no banner, which is why
     * level 0 cannot be reported and resetUnlocks keeps it unlocked.
     */
    public int lockedLevel = 0;
    private AnimSprite bottomSprite;
    private AnimSprite ropeSprite;
    private AnimSprite topSprite;
    public boolean messageVisible = false;
    private int arrowAngle = 0;
    /**
     * x and y of the fuel gauge that drawPlaying shows in level 0 before launch.
     */
    public final int baseY = centerX - 40;
    public final int groundY = centerY - 5 + 20;
    public int arrowX = 0;
    /**
     * Screen position of the depth needle; arrowY is moved in drawPlaying.
     */
    public int arrowY = screenHeight;
    public boolean arrowHidden = false;
    public int countdownValue = 0;
    /**
     * 8 hides the countdown ring; resetCounter sets 0 and updateGame counts up to 8.
     */
    public int countdownTick = 8;
    /**
     * 0 not started, 1 running, 2 succeeded, 3 failed; evaluateStage sets 2 or 3.
     */
    public int stageState = 0;
    /**
     * Per level 0 to 11: kills needed, points needed and a time limit (0 means no timer), read by
     * evaluateStage, resetStage and drawPlaying.
     */
    public int[][] levelRules = {
        {0, 0, 0}, {10, 0, 0}, {0, 0, 0}, {10, 0, 0}, {10, 0, 0}, {0, 0, 0}, {6, 0, 0}, {0, 0, 35},
        {0, 0, 30}, {0, 0, 0}, {0, 4000, 0}, {0, 0, 0}
    };
    public int stageKills = 0;
    public int timeLeft = 0;
    public int objectiveTick = 0;
    public boolean stageCleared = false;
    /**
     * Number of attempts in the level 11 contest, set from the player-count menu.
     */
    public int attemptCount = 2;
    /**
     * Attempt in progress, counted from 1 once the contest starts.
     */
    public int attemptNumber = 0;
    public int[] attemptPoints = new int[3];
    public AnimSprite steerArrow;
    public AnimSprite pointerArrow;
    public int pointerBob = 0;
    public int pointerStep = -1;
    public Listener pointedItems = new Listener();
    /**
     * Tutorial and message script position. -2 shows a level's opening message, -1 the next one,
     * and level 0 then walks stepThresholds.
     */
    public int scriptStep = -2;
    // tutorial steps: camera height at which the step starts, then the kinds of objects to point at
    public int[][] stepThresholds = {
        {-400}, {-480, 11, 12, 14, 15}, {-666, 26}, {-880, 46}, {-1005, 27}, {-1300, 25}, {-1552, 9},
        {-1641, 10}, {-2073, 8}, {-worldHeight + 100 + screenHeight}
    };
    public static int[] resourceGroups;
    public static String[] resourceNames;
    public static int[][] resourceSizes;
    public static int[] resourceIndex;

	static {
		// Sizes of the consecutive groups in resourceNames: group 0 is names 0 and 1, group 1 name
		// 2, group 2 names 3 to 18, group 3 names 19 to 70, group 4 is empty.
		resourceGroups = new int[]{2, 1, 16, 52, 0};
		resourceNames = new String[]{
			"mq_sepm_53x48_53",
			"qmg_font_5x8",
			"s_spla1_240x320",
			"mq_sepm_53x48_53",
			"m_osm_53x54_54",
			"gm_chm2_41x80_01",
			"gm_chm1_39x80_00",
			"gm_chmtr_67x43_07",
			"gm_chm3_65x44_02",
			"qmg_font_5x8",
			"gm_chm4_61x39_03",
			"gm_aure_27x19_41",
			"gm_chmn2_60x28_05",
			"gm_chmn1_50x24_04",
			"m_nodes_37x27_57",
			"m_gldes_23x33",
			"m_krazk_11x27_56",
			"m_oos_15x13",
			"gm_wskaz_11x11",
			"g_despe_42x46_21",
			"g_sepik_56x47_25",
			"g_aniol3_44x49_24",
			"g_gsmow_45x51",
			"g_osiol_58x58_20",
			"g_aniol1_45x41_22",
			"g_kurz1_50x42_43",
			"g_glan2_38x32_23",
			"g_kurz2_40x39_44",
			"g_chmod_48x20_09",
			"gm_chm2_41x80_01",
			"gm_chm1_39x80_00",
			"gm_chmtr_67x43_07",
			"gm_chm3_65x44_02",
			"g_czcyfr_16x17",
			"qmg_font_5x8",
			"g_chmbu_51x25_08",
			"g_balon_21x30_27",
			"g_pal3_40x62_15",
			"gm_chm4_61x39_03",
			"g_bung2_52x45_12",
			"gm_aure_27x19_41",
			"g_ow_45x45_50",
			"g_sl_45x45_52",
			"g_bulw_54x34_16",
			"g_bung1_48x36_11",
			"gm_chmn2_60x28_05",
			"g_aniol4_40x40",
			"g_pal2_30x50_14",
			"g_kakt1_34x42_19",
			"gm_chmn1_50x24_04",
			"g_wska_34x34",
			"g_tu_36x31",
			"g_papry_24x23_46",
			"g_chmsn_50x21_10",
			"g_kakt2_30x34_42",
			"g_boc_25x20_31",
			"g_om_31x31_49",
			"g_teq_24x20_26",
			"g_strz_21x22",
			"g_zur_20x15_39",
			"g_tulan2_32x15",
			"g_bal_17x25_29",
			"gm_wskaz_11x11",
			"g_zzz_16x11",
			"g_blysk_8x20",
			"g_bull_11x7_58",
			"g_strzd_19x15",
			"g_pl_15x15_51",
			"g_sznur_4x16",
			"g_sn2_11x11",
			"g_sn1_5x5"
		};
		// Frame width and height for each resourceNames entry, same order; createSprite and the
		// Actor constructors read the first two columns.
		resourceSizes = new int[][]{
			{53, 48, 53},
			{5, 8, -1},
			{240, 320, -1},
			{53, 48, 53},
			{53, 54, 54},
			{41, 80, 1},
			{39, 80, 0},
			{67, 43, 7},
			{65, 44, 2},
			{5, 8, -1},
			{61, 39, 3},
			{27, 19, 41},
			{60, 28, 5},
			{50, 24, 4},
			{37, 27, 57},
			{23, 33, -1},
			{11, 27, 56},
			{15, 13, -1},
			{11, 11, -1},
			{42, 46, 21},
			{56, 47, 25},
			{44, 49, 24},
			{45, 51, -1},
			{58, 58, 20},
			{45, 41, 22},
			{50, 42, 43},
			{38, 32, 23},
			{40, 39, 44},
			{48, 20, 9},
			{41, 80, 1},
			{39, 80, 0},
			{67, 43, 7},
			{65, 44, 2},
			{16, 17, -1},
			{5, 8, -1},
			{51, 25, 8},
			{21, 30, 27},
			{40, 62, 15},
			{61, 39, 3},
			{52, 45, 12},
			{27, 19, 41},
			{45, 45, 50},
			{45, 45, 52},
			{54, 34, 16},
			{48, 36, 11},
			{60, 28, 5},
			{40, 40, -1},
			{30, 50, 14},
			{34, 42, 19},
			{50, 24, 4},
			{34, 34, -1},
			{36, 31, -1},
			{24, 23, 46},
			{50, 21, 10},
			{30, 34, 42},
			{25, 20, 31},
			{31, 31, 49},
			{24, 20, 26},
			{21, 22, -1},
			{20, 15, 39},
			{32, 15, -1},
			{17, 25, 29},
			{11, 11, -1},
			{16, 11, -1},
			{8, 20, -1},
			{11, 7, 58},
			{19, 15, -1},
			{15, 15, 51},
			{4, 16, -1},
			{11, 11, -1},
			{5, 5, -1}
		};
		// Maps an object kind byte read by loadLevel to a resourceNames index; -1 means the object
		// is skipped.
		resourceIndex = new int[]{
			30, 29, 32, 38, 49, 45, -1, 31, 35, 28, 53, 44, 39, -1, 47, 37, 43, -1, -1, 48, 23, 19, 24, 26,
			21, 20, 57, 36, -1, 61, -1, 55, -1, -1, -1, -1, -1, -1, -1, 59, -1, 40, 54, 25, 27, -1, 52, -1, -1, 56,
			41, 67, 42, 3, 4, -1, 16, 14, 65, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1
		};
	}

    /**
     * Needs texts and the screen sizes set first. Builds the name form, whose OK and Cancel arrive
     * in commandAction, and loads the car and smoke sprites that the loading screen animates
     * before any mode is built.
     */
    public GameScreen(int variant) {
        instance = this;
        leftLabel = texts[3];
        rightLabel = texts[4];
        form = new Form(texts[15]);
        nameField = new TextField(" ", playerName, 5, TextField.ANY);
        form.append(nameField);
        form.append(texts[86]);
        okCommand = new Command(texts[3], Command.OK, 1);
        cancelCommand = new Command(texts[5], Command.CANCEL, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        splashSprite = createSprite(2);
        carSprite = createSprite(23);
        carSprite.setFrames(new int[]{0, 1, 2, 1});
        smokeSprite = createSprite(11);
    }

    /**
     * Only the name form's commands are handled; both return to the game canvas and clear menuOpen
     * so keys and pauseGame work again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == form) {
            if (command == okCommand) {
                // A new name starts a fresh profile: the name is saved as record 5, best scores
                // and unlocks are wiped and the total is zeroed before the level list opens.
                playerName = nameField.getString();
                saveRecord(playerName, 5);
                resetScores();
                resetUnlocks();
                // resetUnlocks allocated a new array, while levelList still held the old one.
                levelList.flags = unlockedFlags;
                score = 0;
                saveRecord(String.valueOf(score), 4);
                menuState = 2;
                // After resetUnlocks only levels 0 and 1 are unlocked, so this selects level 1.
                selectLevelItem();
                setMenu(5);
                Main.display.setCurrent(Main.mc);
                menuOpen = false;
            } else if (command == cancelCommand) {
                Main.display.setCurrent(Main.mc);
                menuOpen = false;
            }
        }
    }

	/**
	 * Ignored while the name form is open. Otherwise music stops and canvasWasHide makes the next
	 * keyPressed restart it; during play the pause menu opens too.
	 */
	public final void pauseGame() {
		if (!menuOpen) {
			stopSound(true);
			exiting = true;
			Main.canvasWasHide = true;
			if (mode == 3) {
				paused = true;
				pauseMenu.open();
				pauseShown = true;
			}
		}
	}

	/**
	 * Called once per frame. Per-mode logic runs first, and a state switch requested during that
	 * logic starts only at the end.
	 */
	public final void updateState() {
		switch (mode) {
			case 0:
				if (tick % 2 == 0) {
					backgroundBanner.nextFrame();
				}
				break;
			case 2:
				// A panel item that reports itself activated while selected closes back to the
				// main menu, as the confirm and back keys do in keyPressed.
				if ((helpItem.activated && selectedItem == helpItem)
					|| (aboutItem.activated && selectedItem == aboutItem)
					|| (highscoreItem.activated && selectedItem == highscoreItem)) {
					menuState = 0;
					panelShown = false;
					rightLabel = texts[4];
					setMenu(0);
				}
				break;
			case 3:
				// A key held during a message sets pauseStartTick; holding it more than 5 ticks
				// dismisses the message here, without waiting for keyReleased.
				if (messageActive && !pauseShown && pauseStartTick + 5 < tick
					&& pauseStartTick != 0) {
					messageActive = false;
					messageItem.open();
					paused = false;
					pauseStartTick = 0;
				}
				if (!loaded) {
					// Levels cycle through tracks 1, 2 and 3; twelve entries cover levels 0 to 11,
					// so level 3 gets track 1.
					int[] tracks = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
					loaded = true;
					playSound(tracks[unlockedLevel]);
				}
				if (!paused) {
					updateGame();
				}
				break;
		}
		// Runs after this frame's logic, so a switch requested inside updateGame starts once
		// updateGame has returned.
		if (needsRestart) {
			startStateThread();
			needsRestart = false;
		}
	}

	/**
	 * value * 10000 / 10000 returns value unchanged as long as value * 10000 fits in an int.
	 */
	public static final int scale(int value) {
		return value * 10000 / 10000;
	}

    /**
     * Draws the eleven border pieces and then fills the menu rectangle on top of them, so only the
     * parts of each piece that stick out of the rectangle stay visible.
     */
    private void drawFrame(Graphics graphics, int x, int y) {
        for (int i = 0; i < frameOffsets.length; i++) {
            sprites[frameOffsets[i][2]].setPosition(x + frameOffsets[i][0], y + frameOffsets[i][1]);
            sprites[frameOffsets[i][2]].draw(graphics);
        }
        graphics.setColor(16777215);
        graphics.fillRect(x, y, menuWidth, menuHeight);
    }

	/**
	 * drawFrame reads entries 1 and 3 and drawIntro entry 2, so this must run before either draws.
	 */
	private final void loadTopSprites() {
		sprites[1] = createSprite(5);
		sprites[2] = createSprite(8);
		sprites[0] = createSprite(6);
		sprites[3] = createSprite(10);
	}

	/**
	 * Entries 0 to 2 drift across the menu background in drawIntro; entry 3 is tiled along the
	 * top.
	 */
	private final void loadBottomSprites() {
		backgroundSprites[0] = createSprite(13);
		backgroundSprites[0].setPosition(25, 30);
		backgroundSprites[1] = createSprite(12);
		backgroundSprites[1].setPosition(screenWidth - 30, centerY);
		backgroundSprites[2] = createSprite(13);
		backgroundSprites[2].setPosition(90, screenHeight - 30);
		backgroundSprites[3] = createSprite(7);
	}

    /**
     * Drops the references so the images can be collected when switchState calls System.gc.
     */
    private void clearSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < secondarySprites.length; i++) {
            secondarySprites[i] = null;
        }
        for (int i = 0; i < backgroundSprites.length; i++) {
            backgroundSprites[i] = null;
        }
    }

    /**
     * Records which menu receives keys and is drawn. Menus 1 to 4 and 6 to 8 are opened first; 0
     * and 5 only become selected.
     */
    private void setMenu(int index) {
        currentMenu = index;
        switch (currentMenu) {
            default:
                return;
            case 0:
                selectedItem = mainMenu;
                return;
            case 1:
                highscoreItem.open();
                selectedItem = highscoreItem;
                return;
            case 2:
                helpItem.open();
                selectedItem = helpItem;
                return;
            case 3:
                aboutItem.open();
                selectedItem = aboutItem;
                return;
            case 4:
                playItem.open();
                selectedItem = playItem;
                return;
            case 5:
                selectedItem = levelList;
                return;
            case 6:
                playersItem.open();
                selectedItem = playersItem;
                return;
            case 7:
                pauseMenu.open();
                selectedItem = pauseMenu;
                return;
            case 8:
                messageItem.open();
                selectedItem = messageItem;
                return;
        }
    }

    /**
     * Only menus shown inside a border frame are drawn here; drawPanel draws the panels 1 to 3 and
     * drawHud the message.
     */
    private void drawMenu(Graphics graphics, int x, int y) {
        switch (currentMenu) {
            default:
                return;
            case 0:
                mainMenu.draw(graphics, x, y);
                return;
            case 4:
                playItem.draw(graphics, x, y);
                return;
            case 5:
                levelList.draw(graphics, x, y);
                return;
            case 6:
                playersItem.draw(graphics, x, y);
                return;
            case 7:
                pauseMenu.draw(graphics, x, y);
                return;
        }
    }

    /**
     * Draws the panel for menus 1 to 3 as a rounded box rightX wide and bottomY tall, with the
     * item's text inset inside it.
     */
    private void drawPanel(Graphics graphics, int x, int y) {
        switch (currentMenu) {
            default:
                return;
            case 1:
                graphics.setColor(16777215);
                graphics.fillRoundRect(x, y, rightX, bottomY, 20, 15);
                graphics.setColor(0);
                graphics.drawRoundRect(x, y, rightX, bottomY, 20, 15);
                highscoreItem.draw(graphics, x - 5, y + 8);
                return;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRoundRect(x, y, rightX, bottomY, 20, 15);
                graphics.setColor(0);
                graphics.drawRoundRect(x, y, rightX, bottomY, 20, 15);
                helpItem.draw(graphics, x - 5, y + 8);
                return;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRoundRect(x, y, rightX, bottomY, 20, 15);
                graphics.setColor(0);
                graphics.drawRoundRect(x, y, rightX, bottomY, 20, 15);
                aboutItem.draw(graphics, x - 5, y + 8);
                return;
        }
    }

    /**
     * Builds the main menu from texts 6 to 12. Entry 4 becomes texts[10] with texts[1] or texts[2]
     * after it by musicOn, and entry 5 is removed, leaving six rows. Then builds the panels, the
     * play submenu, the level list for texts 18 to 28 and the player-count list.
     */
    private void buildMainMenu() {
        menuTexts = subArray(texts, 6, 12);
        if (musicOn) {
            menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[1]).toString(), 4);
        } else {
            menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[2]).toString(), 4);
        }
        // Entry 4 keeps its index after removing entry 5, which the music toggle in keyPressed
        // relies on when it rewrites index 4.
        menuTexts = removeElement(menuTexts, 5);
        mainMenu = new MenuItem(menuWidth, menuHeight, 3, 2, "", false, this, 2, 0);
        mainMenu.setItems(menuTexts, 1);
        mainMenu.layout();
        highscoreItem = new MenuItem(rightX, bottomY - 16, 3, 2, texts[7], true, this, 2, 10);
        highscoreItem.solid = true;
        helpItem = new MenuItem(rightX, bottomY - 16, 0, 2, texts[8], true, this, 1, 10);
        helpItem.setText(new String[]{texts[30]}, 4);
        helpItem.layout();
        helpItem.solid = true;
        aboutItem = new MenuItem(rightX, bottomY - 16, 0, 2, texts[9], true, this, 1, 10);
        aboutItem.setText(new String[]{texts[31]}, 4);
        aboutItem.layout();
        aboutItem.solid = true;
        playItem = new MenuItem(menuWidth, menuHeight, 0, 0, "", false, this, 1, 0);
        playItem.setItems(subArray(texts, 14, 16), 1);
        playItem.layout();
        levelList = new MenuItem(menuWidth, menuHeight, 0, 0, "", false, this, 1, 0);
        levelList.wrap = true;
        levelList.setItems(subArray(texts, 18, 28), 4);
        levelList.color = -65536;
        // levelList reads unlock flags from this array; after resetUnlocks replaces the array it
        // has to be assigned again.
        levelList.flags = unlockedFlags;
        levelList.layout();
        playersItem = new MenuItem(menuWidth, menuHeight, 0, 0, "", false, this, 1, 0);
        // Rows read 2, 3 and 4 before texts[90]; keyPressed turns the selected row into selected +
        // 2 attempts.
        playersItem.setItems(new String[]{new StringBuffer().append("2 ").append(texts[90]).toString(), new StringBuffer().append("3 ").append(texts[90]).toString(), new StringBuffer().append("4 ").append(texts[90]).toString()}, 1);
        playersItem.layout();
    }

    /**
     * Builds the pause menu from texts 32 to 36; entry 2 becomes the music label for musicOn and
     * entry 3 is removed, leaving four rows.
     */
    private void buildSettingsMenu() {
        menuTexts = subArray(texts, 32, 36);
        if (musicOn) {
            menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[1]).toString(), 2);
        } else {
            menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[2]).toString(), 2);
        }
        menuTexts = removeElement(menuTexts, 3);
        pauseMenu = new MenuItem(menuWidth, menuHeight, 3, 0, "", false, this, 2, 0);
        pauseMenu.setItems(menuTexts, 1);
        pauseMenu.layout();
    }

    /**
     * Called when leaving the menu or the game; the next mode's build step recreates what it
     * needs.
     */
    private void clearMenus() {
        menuTexts = null;
        mainMenu = null;
        highscoreItem = null;
        helpItem = null;
        aboutItem = null;
        playItem = null;
        levelList = null;
        playersItem = null;
        pauseMenu = null;
        messageItem = null;
        selectedItem = null;
    }

    /**
     * The font is set first because the menus and the timer draw with graphics.drawString.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (mode) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                backgroundBanner.draw(graphics);
                MenuItem.drawText(graphics, texts[87], centerX, backgroundBanner.y + backgroundBanner.height + 5, false, 17);
                drawText(graphics, texts[88], 4, (screenHeight - 4) - fontSprite.height, false, 4);
                drawText(graphics, texts[89], screenWidth - 4, (screenHeight - 4) - fontSprite.height, false, 8);
                return;
            case 1:
                splashSprite.setPosition(0, 0);
                splashSprite.draw(graphics);
                graphics.setColor(16777215);
                // The prompt is drawn on 5 of every 8 ticks, making it blink.
                if (tick % 8 > 2) {
                    graphics.setColor(16777215);
                    graphics.drawString(texts[92], screenWidth - 4, screenHeight - font.getHeight() - 3, 8 | 16);
                }
                return;
            case 2:
                drawIntro(graphics);
                return;
            case 3:
                drawPlaying(graphics);
                return;
            case 4:
                // While the menu or a level loads, the car and smoke sprites built in the
                // constructor animate in the centre of the loading screen.
                if (pendingMode == 2 || pendingMode == 3) {
                    if (tick % 2 == 0) {
                        carSprite.nextFrame();
                    }
                    if (tick % 6 == 0) {
                        smokeSprite.nextFrame();
                    }
                    graphics.setColor(13823737);
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // Centres the car, then puts the smoke near the car's right edge, overlapping
                    // it by five quarters of the smoke width.
                    carSprite.setPosition(centerX - (carSprite.width / 2), centerY - (carSprite.height / 2));
                    smokeSprite.setPosition(carSprite.x + carSprite.width - (5 * (smokeSprite.width >> 2)), carSprite.y + (smokeSprite.height >> 2));
                    carSprite.draw(graphics);
                    smokeSprite.draw(graphics);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                }
                graphics.setColor(0x0000ff);
                if (pendingMode == 1) {
                    if (splashSprite != null) {
                        splashSprite.setPosition(0, 0);
                        splashSprite.draw(graphics);
                    }
                    graphics.setColor(3460864);
                    // The splash switch also preloads group 2's 16 images, so the total is 17. On
                    // a 240-pixel screen with progress 8 the bar is 236 * 8 / 17 = 111 pixels
                    // wide.
                    graphics.fillRoundRect(2, screenHeight - 7, ((screenWidth - 4) * progress) / (resourceGroups[2] + 1), 5, 2, 2);
                } else if (pendingMode == 3) {
                    if (totalItems > 0) {
                        // totalItems is 0 until loadLevel has counted the level, and the check
                        // avoids dividing by it.
                        graphics.fillRoundRect(2, screenHeight - 7, ((screenWidth - 4) * progress) / totalItems, 5, 2, 2);
                    }
                } else if (pendingMode >= 0) {
                    graphics.fillRoundRect(2, screenHeight - 7, ((screenWidth - 4) * progress) / resourceGroups[pendingMode], 5, 2, 2);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Writes one "true" or "false" per level, each followed by "|", as record 2.
     */
    private static void saveUnlocks() {
        String str = new String();
        for (int i = 0; i < unlockedFlags.length; i++) {
            str = new StringBuffer().append(str).append(String.valueOf(unlockedFlags[i])).append("|").toString();
        }
        saveRecord(str, 2);
    }

    /**
     * Replaces both arrays, so objects holding the old arrays, such as levelList.flags, must be
     * pointed at the new ones; levels 0 and 1 start unlocked.
     */
    public static void resetUnlocks() {
        unlockedFlags = new boolean[11];
        bestScores = new int[unlockedFlags.length];
        unlockedFlags[0] = true;
        unlockedFlags[1] = true;
        saveUnlocks();
    }

    /**
     * Selects the highest unlocked level; does nothing while levelList is not built.
     */
    private void selectLevelItem() {
        int idx = 0;
        // The last unlocked index wins; with no flag set idx stays 0.
        for (int i = 0; i < unlockedFlags.length; i++) {
            if (unlockedFlags[i]) {
                idx = i;
            }
        }
        if (levelList != null) {
	    levelList.select(idx);
        }
    }

    /**
     * Reads record 2 back into unlockedFlags in order; only as many flags as stored tokens are
     * changed.
     */
    public static void loadUnlocks() {
        Vector split = splitString(loadRecord(2), "|");
        for (int i = 0; i < split.size(); i++) {
            unlockedFlags[i] = parseBool((String) split.elementAt(i));
        }
    }

    public static void saveScores() {
        String str = new String();
        for (int i = 0; i < bestScores.length; i++) {
            str = new StringBuffer().append(str).append(String.valueOf(bestScores[i])).append("|").toString();
        }
        saveRecord(str, 7);
    }

    private static void resetScores() {
        bestScores = new int[unlockedFlags.length];
        saveScores();
    }

    /**
     * A token that is not a number leaves that level's best score as it was.
     */
    public static void loadScores() {
        Vector split = splitString(loadRecord(7), "|");
        for (int i = 0; i < split.size(); i++) {
            try {
		bestScores[i] = Integer.parseInt((String) split.elementAt(i));
	    } catch (Exception ex) {
	    }
        }
    }

    /**
     * Only the exact string "true" gives true; any other text gives false.
     */
    public static boolean parseBool(String str) {
        if (str.compareTo("true") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes name, tab, value and a newline for each table row as record 6.
     */
    public static void saveHighscores() {
        String str = new String();
        for (int i = 0; i < highscoreNames.length; i++) {
            str = new StringBuffer().append(str).append(highscoreNames[i]).append("\t").append(highscoreValues[i]).append("\n").toString();
        }
        saveRecord(str, 6);
    }

    /**
     * Lines and fields are split the way saveHighscores wrote them; a value that does not parse
     * keeps the entry's previous value.
     */
    public static void loadHighscores() {
        Vector split = splitString(loadRecord(6), "\n");
        for (int i = 0; i < split.size(); i++) {
            Vector split2 = splitString((String) split.elementAt(i), "\t");
            highscoreNames[i] = (String) split2.elementAt(0);
	    try {
		highscoreValues[i] = Integer.parseInt((String) split2.elementAt(1));
	    } catch (Exception e) {
	    }
        }
    }

    /**
     * Saves the total first, then inserts it before the first entry it equals or beats, so a tie
     * ranks above the older entry. Entries below shift down one place and the last drops off. A
     * total below all ten entries is not inserted.
     */
    private static void insertHighscore() {
        saveRecord(String.valueOf(score), 4);
        for (int i = 0; i < highscoreValues.length; i++) {
            if (score >= highscoreValues[i]) {
                System.arraycopy(highscoreNames, i, highscoreNames, i + 1, (highscoreNames.length - i) - 1);
                System.arraycopy(highscoreValues, i, highscoreValues, i + 1, (highscoreValues.length - i) - 1);
		highscoreNames[i] = playerName;
		highscoreValues[i] = score;
                saveHighscores();
                return;
            }
        }
    }

    /**
     * Replaces only the first match and returns str unchanged when str2 is absent;
     * updateObjectives and drawBanner fill "#X" and "#1234" placeholders with it.
     */
    private static String replaceFirst(String str, String str2, String str3) {
        int indexOf = str.indexOf(str2);
        StringBuffer stringBuffer = new StringBuffer(str);
        if (indexOf != -1) {
            stringBuffer.delete(indexOf, indexOf + str2.length());
            stringBuffer.insert(indexOf, str3);
        }
        return stringBuffer.toString();
    }

    /**
     * After the screen was hidden, the first key restarts the last track. Keys are then handled by
     * mode: the menus in mode 2, the music choice in 0, leaving the splash in 1 and driving or
     * menus in 3.
     */
    public final void keyPressed(int keyCode) {
        if (!Main.canvasWasHide) {
        } else {
            Main.canvasWasHide = false;
            playSound(-1);
        }
        if (mode == 2) {
            // While the menu is still sliding in, key 20 asks to exit and any other key finishes
            // the slide.
            if (scrollY != 0) {
                switch (keyCode) {
                    case 20:
                        GameFlags.exitRequested = true;
                        return;
                    default:
                        scrollY = 0;
                        return;
                }
            }
            // The current menu sees every key first, so its selection is up to date before the
            // codes below act on it.
            switch (currentMenu) {
                case 0:
                    mainMenu.handleKey(keyCode);
                    break;
                case 1:
                    highscoreItem.handleKey(keyCode);
                    break;
                case 2:
                    helpItem.handleKey(keyCode);
                    break;
                case 3:
                    aboutItem.handleKey(keyCode);
                    break;
                case 4:
                    playItem.handleKey(keyCode);
                    break;
                case 5:
                    levelList.handleKey(keyCode);
                    break;
                case 6:
                    playersItem.handleKey(keyCode);
                    break;
            }
            switch (keyCode) {
                case 15:
                case 17:
                case 50:
                case 51:
                case 56:
                    return;
                case 19:
                case 21:
                case 53:
                    switch (menuState) {
                        case 0:
                            // Actions are chosen by which text the selected row contains, in the
                            // order below, so a row whose text contains an earlier entry's text
                            // would trigger that entry instead.
                            String text = mainMenu.getText();
                            if (text.indexOf(texts[6]) != -1) {
                                menuState = 1;
                                rightLabel = texts[5];
                                setMenu(4);
                                return;
                            } else if (text.indexOf(texts[7]) != -1) {
                                rightLabel = texts[5];
                                panelShown = true;
                                highscoreItem.setText(buildHighscoreText(), 1);
                                highscoreItem.layout();
                                menuState = 11;
                                setMenu(1);
                                return;
                            } else if (text.indexOf(texts[8]) != -1) {
                                panelShown = true;
                                rightLabel = texts[5];
                                menuState = 12;
                                setMenu(2);
                                return;
                            } else if (text.indexOf(texts[9]) != -1) {
                                panelShown = true;
                                rightLabel = texts[5];
                                menuState = 13;
                                setMenu(3);
                                return;
                            } else if (text.indexOf(texts[10]) != -1) {
                                if (musicOn) {
                                    musicOn = false;
                                    stopSound(true);
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[2]).toString(), 4);
                                } else {
                                    musicOn = true;
                                    playSound(0);
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[1]).toString(), 4);
                                }
                                // Replacing the items can move the cursor, so the row that was
                                // selected is selected again.
                                int vert = mainMenu.selected;
                                mainMenu.setItems(menuTexts);
                                mainMenu.select(vert);
                                return;
                            } else if (text.indexOf(texts[11]) != -1) {
                                if (soundOn) {
                                    soundOn = false;
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[11]).append(" ").append(texts[2]).toString(), 5);
                                } else {
                                    soundOn = true;
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[11]).append(" ").append(texts[1]).toString(), 5);
                                }
                                int vert = mainMenu.selected;
                                mainMenu.setItems(menuTexts);
                                mainMenu.select(vert);
                                return;
                            } else if (text.indexOf(texts[12]) != -1) {
                                GameFlags.exitRequested = true;
                                return;
                            } else {
                                return;
                            }
                        case 1:
                            switch (playItem.selected) {
                                case 0:
                                    setMultiplayer(false);
                                    menuState = 2;
                                    // Re-pointed because unlockedFlags may have been replaced
                                    // since levelList was built.
                                    levelList.flags = unlockedFlags;
                                    setMenu(5);
                                    return;
                                case 1:
                                    setMultiplayer(false);
                                    menuOpen = true;
                                    Main.showNameForm = true;
                                    nameField.setString(playerName);
                                    return;
                                case 2:
                                    menuState = 3;
                                    setMenu(6);
                                    return;
                                default:
                                    return;
                            }
                        case 2:
                            // A locked level does not start; lockedLevel and stateStartTick show
                            // drawBanner's notice for 18 ticks.
                            if (unlockedFlags[levelList.selected]) {
				lockedLevel = 0;
                                unlockedLevel = levelList.selected;
                                requestState(3);
                                return;
                            } else {
                                lockedLevel = levelList.selected;
                                stateStartTick = tick;
                                return;
                            }
                        case 3:
                            // playersItem lists 2, 3 and 4, which become the number of attempts in
                            // level 11.
                            attemptCount = playersItem.selected + 2;
                            // attemptCount is set just above because resetAttempts sizes
                            // attemptPoints from it.
                            resetAttempts();
                            setMultiplayer(true);
                            unlockedLevel = 11;
                            requestState(3);
                            return;
                        case 4:
                            return;
                        case 11:
                        case 12:
                        case 13:
                            menuState = 0;
                            panelShown = false;
                            rightLabel = texts[4];
                            setMenu(0);
                            return;
                        default:
                            return;
                    }
                case 20:
                    switch (menuState) {
                        case 0:
                            GameFlags.exitRequested = true;
                            return;
                        case 1:
                        case 11:
                        case 12:
                        case 13:
                            // The back key leaves the play submenu and the panels for the main
                            // menu, and the level and player lists for the play submenu.
                            panelShown = false;
                            menuState = 0;
                            rightLabel = texts[4];
                            setMenu(0);
                            return;
                        case 2:
                        case 3:
                            menuState = 1;
                            rightLabel = texts[5];
                            setMenu(4);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else if (mode == 0) {
            switch (keyCode) {
                case 19:
                case 21:
                case 53:
                    // The first key on this screen decides musicOn, then the splash loads.
                    musicOn = true;
                    requestState(1);
                    return;
                case 20:
                    musicOn = false;
                    requestState(1);
                    return;
                default:
                    return;
            }
        } else {
            if (mode == 1) {
                requestState(2);
                return;
            } else if (mode == 3) {
                // Driving keys work only while no pause menu or message is up; otherwise keys go
                // to the message or the pause menu.
                if (!paused && !messageActive) {
                    switch (keyCode) {
                        case 16:
                        case 54:
                            // Steering needs the car in state 2 and not braking; while reversing
                            // the two keys swap direction.
                            if (car.state != 2 || car.braking) {
                                return;
                            } else if (car.reversing) {
                                car.turnLeft(true);
                                return;
                            } else {
                                car.turnRight(true);
                                return;
                            }
                        case 18:
                        case 52:
                            if (car.state != 2 || car.braking) {
                                return;
                            } else if (car.reversing) {
                                car.turnRight(true);
                                return;
                            } else {
                                car.turnLeft(true);
                                return;
                            }
                        case 19:
                        case 20:
                            paused = true;
                            pauseMenu.open();
                            pauseShown = true;
                            return;
                        case 21:
                        case 53:
                            // Once the intro slide is over, this key launches or releases the car
                            // depending on its state. Before that, it skips the slide: the camera
                            // jumps to its start and slideY is pinned at its end, which also stops
                            // advanceSlide's scroll.
                            if (slideY <= (-screenOffset)) {
                                switch (car.state) {
                                    case 0:
                                        if (scriptStep >= -1) {
                                            boolean yes = true;
                                            // Levels 0 and 11 wait for their script to reach step
                                            // 0, and no level launches while a message is visible.
                                            if ((unlockedLevel == 0 || unlockedLevel == 11) && scriptStep != 0) {
                                                yes = false;
                                            }
                                            if (messageActive && messageVisible) {
                                                yes = false;
                                            }
                                            if (yes) {
                                                car.setState(2);
                                                stageState = 1;
                                                // Locks the car to the hanging car sprite's centre,
                                                // taken in world coordinates by negating the
                                                // sprite's screen y.
                                                car.lockTo(carSprite.x + (carSprite.width / 2), -carSprite.y);
                                            }
                                            return;
                                        }
                                        break;
                                    case 2:
                                        // Release is allowed only once the hanging sprite has left
                                        // the top of the screen entirely.
                                        if (carSprite.y + carSprite.height > 0) {
                                            break;
                                        } else {
                                            car.lockTo(carSprite.x + (carSprite.width / 2), -carSprite.y);
                                            car.setState(3);
                                            return;
                                        }
                                }
                                return;
                            }
                            scrollTo(-132 + centerX, -worldWidth);
                            cameraShake = 0;
                            slideY = -screenOffset;
                            return;
                        case 49:
                        case 51:
                            return;
                        default:
                            return;
                    }
                } else if (messageActive && !pauseShown) {
                    messageItem.handleKey(keyCode);
                    // Recording the press time lets keyReleased and updateState dismiss the
                    // message after the key has been held a few ticks.
                    pauseStartTick = tick;
                    return;
                } else {
                    pauseMenu.handleKey(keyCode);
                    switch (keyCode) {
                        default:
                            return;
                        case 19:
                        case 20:
                        case 21:
                        case 53:
                            String text2 = pauseMenu.getText();
                            if (text2.indexOf(texts[32]) != -1) {
                                pauseShown = false;
                                paused = false;
                                return;
                            } else if (text2.indexOf(texts[33]) != -1) {
                                // Restart has no return; it falls out of the switch to the end of
                                // the method.
                                respawn();
                                if (unlockedLevel == 11) {
                                    resetAttempts();
                                }
                            } else if (text2.indexOf(texts[34]) != -1) {
                                if (musicOn) {
                                    musicOn = false;
                                    stopSound(true);
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[2]).toString(), 2);
                                } else {
                                    musicOn = true;
                                    playSound(-1);
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[10]).append(" ").append(texts[1]).toString(), 2);
                                }
                                int vert = pauseMenu.selected;
                                pauseMenu.setItems(menuTexts);
                                pauseMenu.select(vert);
                                return;
                            } else if (text2.indexOf(texts[35]) != -1) {
                                if (soundOn) {
                                    soundOn = false;
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[11]).append(" ").append(texts[2]).toString(), 3);
                                } else {
                                    soundOn = true;
                                    menuTexts = setElement(menuTexts, new StringBuffer().append(texts[11]).append(" ").append(texts[1]).toString(), 3);
                                }
                                int vert = pauseMenu.selected;
                                pauseMenu.setItems(menuTexts);
                                pauseMenu.select(vert);
                                return;
                            } else if (text2.indexOf(texts[36]) == -1) {
                                return;
                            } else {
                                // Quitting sets levelFinished, which makes switchState return to
                                // the main menu instead of the level or player list.
                                levelFinished = true;
                                finishRound();
                                return;
                            }
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns to the start of the current level: messages and pause are cleared, the camera reset,
     * the slide replayed from screenOffset, and the car, every object and the stage counters
     * reset.
     */
    private void respawn() {
        messageVisible = false;
        pauseShown = false;
        paused = false;
        scrollTo(-132 + centerX, 0);
        slideY = screenOffset;
        carSprite.setPosition(cameraPos[1][0] + 132 - (carSprite.width >> 1), screenOffset + slideY);
	car.setState(0);
        resetPositions();
    }

    /**
     * Clears any locked-level notice and asks for the menu state; the switch happens at the end of
     * the current updateState.
     */
    private void finishRound() {
        Car.engineOn = false;
        lockedLevel = 0;
        rightLabel = texts[5];
        requestState(2);
        paused = false;
    }

    public final void keyReleased(int keyCode) {
        if (mode != 3) {
        } else {
            // Releasing a key held more than 3 ticks during a message dismisses it; a shorter
            // press leaves it up. Either way the press time is cleared.
            if (messageActive && !pauseShown && pauseStartTick + 3 < tick && pauseStartTick != 0) {
                messageActive = false;
                messageItem.open();
                paused = false;
            }
            pauseStartTick = 0;
        }
        if (mode == 0) {
            switch (keyCode) {
                case 16:
                    slideOffset = 0;
                    return;
                case 18:
                    slideOffset = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The pause menu is drawn last over the level, in a border frame centred on screen.
     */
    private void drawOverlay(Graphics graphics) {
        if (pauseShown) {
            drawFrame(graphics, centerX - (menuWidth / 2), centerY - (menuHeight / 2));
            drawMenu(graphics, centerX - (menuWidth / 2), centerY - (menuHeight / 2));
        }
    }

    /**
     * Runs on the loader thread. Objects of the mode being left are dropped, the image cache is
     * cleared and memory collected, the next group preloaded, and the new mode's sprites, menus
     * and level built. mode changes last, so paint shows the loading screen until then.
     */
    private void switchState() {
        switch (prevMode) {
            case 0:
                fontSprite = null;
                backgroundBanner = null;
                break;
            case 1:
                splashSprite = null;
                break;
            case 2:
                fontSprite = null;
                clearLevelSprites();
                clearSprites();
                clearMenus();
                stopSound(true);
                break;
            case 3:
                clearSprites();
                clearMenus();
                loaded = false;
                objects.clear();
                objects = new Listener();
                enemies.clear();
                enemies = new Listener();
                effects.clear();
                effects = new Listener();
                pointedItems.clear();
                pointedItems = new Listener();
                stopSound(true);
                clearHud();
                hudArrowSprite = null;
                car = null;
                break;
        }
        // going from the splash to the menu keeps the cached images
        if (prevMode != 1 || pendingMode != 2) {
            Display.clearCache();
        }
        System.gc();
        // Levels load their own images through loadLevel with per-image flags, and the
        // splash-to-menu step already loaded its images while the splash was built.
        if (pendingMode != 3 && (prevMode != 1 || pendingMode != 2)) {
            loadAssets(pendingMode, null);
        }
        switch (pendingMode) {
            case 0:
                fontSprite = createSprite(1);
                MenuItem.fontSprite = fontSprite;
                backgroundBanner = createSprite(0);
                backgroundBanner.setPosition(centerX - (backgroundBanner.width / 2), centerY - backgroundBanner.height);
                backgroundBanner.setFrames(new int[]{0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 0, 0});
                break;
            case 1:
                // The splash also preloads the menu's group 2 and builds the menus, so the switch
                // to the menu needs no loading.
                loadAssets(2, null);
                loadTopSprites();
                loadBottomSprites();
                buildLevelSprites();
                // carParts must exist first, which buildLevelSprites ensures above.
                bottomY = carGuides[0][1] - (carParts[4].height + carParts[5].height) + 16;
                buildMainMenu();
                setMenu(0);
                break;
            case 2:
                fontSprite = createSprite(1);
                // Only coming back from a level rebuilds the menus, because leaving the game
                // cleared them; after the splash they are still built.
                if (prevMode == 3) {
                    buildLevelSprites();
                    loadTopSprites();
                    loadBottomSprites();
                    buildMainMenu();
                    // multiplayer is true after a level-11 run started from menu state 3. levelFinished
                    // is true only after quitting from the pause menu, which returns to the main
                    // menu. A normal finish returns to menu 6 after a level-11 run, and to the
                    // level list otherwise.
                    if (multiplayer) {
                        if (levelFinished) {
                            panelShown = false;
                            menuState = 0;
                            rightLabel = texts[4];
                            setMenu(0);
                        } else {
                            menuState = 3;
                            setMenu(6);
                        }
                    } else {
                        selectLevelItem();
                        if (levelFinished) {
                            panelShown = false;
                            menuState = 0;
                            rightLabel = texts[4];
                            setMenu(0);
                        } else {
                            setMenu(5);
                        }
                    }
                }
                playSound(0);
                break;
            case 3:
                // loadLevel runs first because it fills objects and the section ranges that
                // scrollTo and the camera read. Its resetStage call skips the car, which is null
                // here, so resetStage runs again once the car exists.
                loadLevel(unlockedLevel);
                carSprite = createSprite(23);
                carSprite.setFrames(new int[]{0, 1, 2, 1});
                fontSprite = createSprite(1);
                smokeSprite = createSprite(11);
                loadTopSprites();
                buildSettingsMenu();
                setMenu(7);
                pauseShown = false;
                initHud();
                loadSlideSprites();
                slideY = screenOffset;
                scrollTo(-132 + centerX, 0);
                slideY = screenOffset;
                digitSprite = createSprite(33);
                carSprite.setPosition(cameraPos[1][0] + 132 - (carSprite.width >> 1), 0);
                hudArrowSprite = createSprite(50);
                hudArrowSprite.setPosition(0, screenHeight - hudArrowSprite.height);
                car = new Car(this, Display.loadImage(resourceNames[19]), resourceSizes[19][0], resourceSizes[19][1]);
                resetStage();
                break;
        }
        // Set only after everything is built, so updateState and paint never see a half-built
        // mode.
        mode = pendingMode;
        stateStartTick = tick;
    }

    /**
     * Only records the target; updateState starts the switch at the end of its next call.
     */
    public final void requestState(int idx) {
        needsRestart = true;
        requestedState = idx;
    }

    /**
     * prevMode is saved before mode becomes 4 so switchState knows which objects to free.
     */
    private void startStateThread() {
        progress = 0;
        prevMode = mode;
        mode = 4;
        pendingMode = requestedState;
        new Thread(this).start();
    }

    public final void run() {
        switchState();
    }

    /**
     * Maps selected character codes above the ASCII range to fixed frames in the font sprite; any
     * other code gives -1.
     */
    public static int glyphFrame(int charCode) {
        switch (charCode) {
            case 225:
                return 2;
            case 228:
                return 64;
            case 233:
                return 3;
            case 237:
                return 4;
            case 243:
                return 60;
            case 250:
                return 65;
            case 253:
                return 5;
            case 269:
                return 6;
            case 271:
                return 59;
            case 283:
                return 8;
            case 328:
                return 63;
            case 345:
                return 29;
            case 353:
                return 9;
            case 357:
                return 61;
            case 367:
                return 30;
            case 382:
                return 28;
        }
        return -1;
    }

    /**
     * Gives frame 64 or 65 for two pairs of codes, -1 otherwise. drawText asks glyphFrame first,
     * so 228 gets 64 from it and this only decides 196, 220 and 252.
     */
    public static int altGlyphFrame(int charCode) {
        switch (charCode) {
            case 196:
            case 228:
                return 64;
            case 220:
            case 252:
                return 65;
        }
        return -1;
    }

    /**
     * Draws str with a sprite font, one frame per glyph and a 1-pixel gap. numeric uses
     * digitSprite frames 0..9 and skips other characters. Otherwise lowercase is shifted to
     * uppercase and some higher codes go through glyphFrame or altGlyphFrame. The rest subtract 32, so
     * a space is frame 0 and 'A' is frame 33, and frames outside 0..65 are skipped. Skipped
     * characters take no space, but the anchor width still counts them.
     */
    static void drawText(Graphics graphics, String str, int startX, int y, boolean numeric, int anchor) {
        if (fontSprite == null) {
	    if (!numeric) {
		return;
	    }
        }
        if (digitSprite == null) {
	    if (numeric) {
		return;
	    }
        }
        AnimSprite animSprite = numeric ? digitSprite : fontSprite;
        // Example: "12" in 16-pixel glyphs is 2 * 16 + 1 = 33 wide, so anchor 8 at screenWidth
        // starts at screenWidth - 33. Any other anchor than 1 or 8 leaves startX as the left edge.
        int width = (str.length() * animSprite.width) + (str.length() - 1);
        if (anchor == 8) {
	    startX -= width;
        }
        if (anchor == 1) {
	    startX -= (width / 2);
        }
        for (int i = 0; i < str.length(); i++) {
	    int charCode = str.charAt(i);
	    if (numeric) {
		charCode -= 48;
		if (charCode < 0 || charCode > 9) {
		    continue;
		}
	    } else {
		if (charCode >= 97 && charCode <= 122) {
		    charCode -= 32;
		}
		int mapped = glyphFrame(charCode);
		if (mapped != -1) {
		    charCode = mapped;
		} else if (altGlyphFrame(charCode) != -1) {
		    charCode = altGlyphFrame(charCode);
		} else {
		    charCode -= 32;
		}
		if (charCode < 0 || charCode > 65) {
		    continue;
		}
	    }
	    animSprite.setPosition(startX, y);
	    animSprite.setFrame(charCode);
	    animSprite.draw(graphics);
	    startX += animSprite.width + 1;
        }
    }

    /**
     * Both bounds are inclusive, so subArray(texts, 6, 12) returns 7 entries.
     */
    private static String[] subArray(String[] strArr, int from, int to) {
        String[] result = new String[(to - from) + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = strArr[i + from];
        }
        return result;
    }

    /**
     * Changes strArr in place and returns the same array, so every holder of it sees the change.
     */
    private static String[] setElement(String[] strArr, String str, int index) {
        strArr[index] = str;
        return strArr;
    }

    /**
     * Returns a new array one shorter; index must be inside strArr.
     */
    private static String[] removeElement(String[] strArr, int index) {
        String[] newArray = new String[strArr.length - 1];
        System.arraycopy(strArr, 0, newArray, 0, index);
        System.arraycopy(strArr, index + 1, newArray, index, (strArr.length - index) - 1);
        return newArray;
    }

    /**
     * Expects a one-character separator, since it steps past one character per match. Text after
     * the last separator is kept, but a string with no separator at all gives an empty vector, and
     * "a|b|" gives two tokens.
     */
    private static Vector splitString(String str, String str2) {
        Vector vector = new Vector();
        int start = 0, end = str.indexOf(str2);
        while (end >= 0 && start < str.length()) {
            vector.addElement(str.substring(start, end));
            start = end + 1;
            end = str.indexOf(str2, start);
            if (end == -1) {
                end = str.length();
            }
        }
        return vector;
    }

	/**
	 * Slot pos is record id pos + 1. A missing slot is appended at the next free id, which is pos
	 * + 1 only when exactly pos records exist: in an empty store, saveRecord(x, 4) lands in slot
	 * 0. Store errors are ignored.
	 */
	public static void saveRecord(String str, int pos) {
		try {
			RecordStore recs = RecordStore.openRecordStore("data", true);
			int count = recs.getNumRecords();
			byte[] data = str.getBytes();
			if (pos + 1 > count) {
				recs.addRecord(data, 0, data.length);
			} else {
				recs.setRecord(pos + 1, data, 0, data.length);
			}
			recs.closeRecordStore();
		} catch (RecordStoreException localRecordStoreException) {
		}
	}

	/**
	 * Returns null when the slot is beyond the store's records, when the record holds no data, or
	 * when the store cannot be read.
	 */
	public static String loadRecord(int pos) {
		String str = null;
		RecordStore recs;
		try {
			recs = RecordStore.openRecordStore("data", true);
			int count = recs.getNumRecords();
			byte[] data;
			if ((pos + 1 <= count) && ((data = recs.getRecord(pos + 1)) != null)) {
				str = new String(data);
			}
			recs.closeRecordStore();
		} catch (RecordStoreException localRecordStoreException1) {
		}
		return str;
	}

    /**
     * Slot 0 being absent or empty is taken as the first run.
     */
    public static boolean isFirstRun() {
	if (loadRecord(0) == null) {
	    return true;
	}
	return false;
    }

    /**
     * nextInt() % (max + 1) lies between -max and max, so the absolute value lies between 0 and
     * max; randomInt(1) gives 0 or 1.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt() % (max + 1));
    }

    /**
     * Both bounds are inclusive: randomRange(3, 5) returns 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return randomInt(max - min) + min;
    }

    /**
     * Prefixes name with basePath and a slash, the same path form loadMusic, playSound and
     * loadLevel build by hand.
     */
    public static String resourcePath(String name) {
        StringBuffer sb = new StringBuffer();
        sb.append(basePath());
        String separator = "/";
        sb.append(new StringBuffer().append(separator).append(name).toString());
        return sb.toString();
    }

    private static String basePath() {
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        sb.append("nokia_6280");
        return sb.toString();
    }

    /**
     * Prepares one MIDI player per track file and returns true only if all were created; any
     * exception makes it return false. Each player reports to instance, so a GameScreen should
     * exist first.
     */
    public static boolean loadMusic() {
        trackPlayers = new Player[trackFiles.length];
        int index = 0;
        try {
            for (int i = 0; i < trackFiles.length; i++) {
                InputStream input = trackFiles.getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/").append(trackFiles[i]).toString());
                trackPlayers[i] = Manager.createPlayer(input, "audio/midi");
		trackPlayers[i].addPlayerListener(instance);
                if (trackPlayers[i] != null) {
                    index++;
                }
            }
            if (index != trackFiles.length) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The previous track must stop first; if that fails, nothing starts. setLoopCount(15) plays
     * the track 15 times before endOfMedia reaches playerUpdate.
     */
    private static boolean playTrack(int index) {
        if (stopTrack()) {
            try {
                trackPlayers[index].realize();
                trackPlayers[index].prefetch();
                trackPlayers[index].setLoopCount(15);
                trackPlayers[index].start();
                currentTrack = trackPlayers[index];
                return true;
            } catch (MediaException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false only when stopping or releasing the current player throws; with no current
     * track it succeeds.
     */
    private static boolean stopTrack() {
        if (currentTrack != null) {
            try {
                currentTrack.stop();
                currentTrack.deallocate();
                currentTrack = null;
            } catch (MediaException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 means the last track played. playerIndex is recorded even while music is off, so turning
     * music back on resumes the right track. The previous player is stopped and the thread sleeps
     * 80 ms before the new one starts.
     */
    private static void playSound(int index) {
        if (index == -1) {
            index = playerIndex;
        }
	playerIndex = index;
        if (musicOn) {
	    stopSound(true);
	    try {
		Thread.sleep(80);
	    } catch (InterruptedException interruptedException) {
		interruptedException.printStackTrace();
	    }
	    if (useSinglePlayer) {
		playTrack(index);
	    } else {
		try {
		    InputStream input = trackFiles.getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/").append(trackFiles[index]).toString());
		    musicPlayer = Manager.createPlayer(input, "audio/midi");
		    musicPlayer.realize();
		    musicPlayer.prefetch();
		    musicPlayer.addPlayerListener(instance);
		    VolumeControl volume = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
		    volume.setLevel(GameScreen.volume);
		    musicPlayer.start();
		} catch (Exception e) {
		}
	    }
        }
    }

    /**
     * At the end of a track the same track starts again, unless stopSound(true) marked the stop as
     * intended. The flag is cleared by the next event other than "stopped", so one intended stop
     * suppresses one restart.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (event.equals("stopped")) {
                return;
            }
            if (event.equals("endOfMedia") && !ignoreEndOfMedia) {
		stopSound(true);
                playSound(-1);
	    }
            ignoreEndOfMedia = false;
        } catch (Exception e) {
        }
    }

    /**
     * justStop true marks the stop as intended so playerUpdate does not restart music.
     */
    public static void stopSound(boolean justStop) {
        ignoreEndOfMedia = justStop;
	if (useSinglePlayer) {
	    stopTrack();
	    return;
	}
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    private void clearLevelSprites() {
        for (int i = 0; i < carParts.length; i++) {
            carParts[i] = null;
        }
    }

    /**
     * Car parts decorate the menu screen in drawIntro. trackPoints are spread from the screen
     * centre toward the lower right, and carParts[2] anchors the dashed line's second end.
     */
    private void buildLevelSprites() {
        carParts[0] = createSprite(11);
        carParts[1] = createSprite(11);
        carParts[2] = createSprite(14);
        carParts[3] = createSprite(15);
        carParts[4] = createSprite(16);
        carParts[5] = createSprite(0);
	carParts[6] = createSprite(4);
	carParts[7] = createSprite(17);
	carParts[5].setFrames(new int[] {0, 1, 2, 1, 2, 1, 2, 1, 3, 4, 3, 4, 3, 4});
	carParts[7].setFrames(new int[] {0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1});
	carParts[2].setPosition(centerX, 0);
        spreadPoints(trackPoints, centerX, 18, screenWidth - 30, screenHeight);
    }

    /**
     * Steps are the span divided by the number of points, so the last point stops one step short
     * of the end. Example: x from 120 to 210 with 20 points steps 4 and reaches 196. abs makes the
     * points run forward even when the end lies before the start.
     */
    private static void spreadPoints(int[][] points, int fromX, int fromY, int toX, int toY) {
	int stepX = Math.abs(toX - fromX) / points.length;
	int stepY = Math.abs(toY - fromY) / points.length;
        for (int i = 0; i < points.length; i++) {
            points[i][0] = fromX + i * stepX;
            points[i][1] = fromY + i * stepY;
        }
    }

    /**
     * Draws the menu screen: gradient sky, tiled and drifting background sprites, the dashed line,
     * the menu sliding in with scrollY, the panel, corner guides and labels, the animated car
     * parts and the locked-level banner.
     */
    private void drawIntro(Graphics graphics) {
        fillGradient(graphics, 0, 0, screenWidth, screenHeight, 2102366, 6222833, screenHeight / 5, 0);
        if (tick % 2 == 0) {
            // Every second tick the menu moves up 8 three times and down 5 once, a net 19 pixels
            // per four moves, until scrollY reaches 0.
            if (scrollY > 0) {
                if (scrollTick < 3) {
                    scrollY -= 8;
                    scrollTick++;
                } else {
                    scrollY += 5;
                    scrollTick = 0;
                }
            } else {
                scrollY = 0;
            }
        }
	if (tick % 8 == 0) {
	    // Starting at 0, the offset walks down to -3 and then alternates between -3 and -2, a
	    // one-pixel sway.
	    if (scrollOffset > -3) {
		scrollOffset--;
	    } else if (scrollOffset < 3) {
		scrollOffset++;
	    }
	}
        // Copies overlap by 10 pixels starting at x -10: a 67-pixel sprite on a 240-pixel screen
        // needs 250 / 57 + 1 = 5 copies.
        int lampPointCount = ((screenWidth + 10) / (backgroundSprites[3].width - 10)) + 1;
        for (int i = 0; i < lampPointCount; i++) {
            backgroundSprites[3].setPosition(-10 + i * (backgroundSprites[3].width - 10), -20);
            backgroundSprites[3].draw(graphics);
        }
        for (int i = 0; i < 3; i++) {
            backgroundSprites[i].draw(graphics);
            backgroundSprites[i].move(-1, 0);
            // A sprite that has left the left edge entirely re-enters at the right edge.
            if (backgroundSprites[i].x + backgroundSprites[i].width <= 0) {
                backgroundSprites[i].setPosition(screenWidth, backgroundSprites[i].y);
            }
            if (randomInt(10) == 5) {
                backgroundSprites[i].move(0, randomInt(1) == 0 ? -1 : 1);
            }
        }
	graphics.setColor(0xfba602);
	graphics.drawLine(centerX - 4, 20, centerX - 4, 30);
	spreadPoints(trackPointsShadow, centerX - 4, 20 - screenHeight + scrollY, carParts[2].x + carParts[2].width / 2, carParts[2].y + 2 * carParts[2].height / 2);
        // Segments alternate two colours by index; while the menu is still sliding in, the pattern
        // swaps every 5 ticks, so the line appears to move.
        for (int i = 0; i < trackPointsShadow.length - 2; i++) {
	    if (scrollY != 0) {
	    int col = 0;
	    if (tick % 10 >= 5) {
		if (i%2 != 0) {
		    col = 0;
		} else {
		    col = 0xfba602;
		}
	    } else {
		if (i%2 == 0) {
		    col = 0;
		} else {
		    col = 0xfba602;
		}
	    }
	    graphics.setColor(col);
	    } else {
		graphics.setColor(i%2 == 0?0xfba602 : 0);
	    }
	    if (trackPointsShadow[i][1] > 16 && scrollY != 0) {
            graphics.drawLine(trackPointsShadow[i][0], trackPointsShadow[i][1], trackPointsShadow[i + 1][0], trackPointsShadow[i + 1][1]);
	    }
            graphics.drawLine(trackPoints[i][0] - scrollOffset, trackPoints[i][1], trackPoints[i + 1][0] - scrollOffset, trackPoints[i + 1][1]);
        }
        drawFrame(graphics, centerX - (menuWidth / 2) + scrollOffset, 68 + scrollY);
        drawMenu(graphics, centerX - (menuWidth / 2) + scrollOffset, 68 + scrollY);
        drawPanel(graphics, 5, 20);
        int leftLabelWidth = (leftLabel.length() * fontSprite.width) + (leftLabel.length() - 1);
        int rightLabelWidth = (rightLabel.length() * fontSprite.width) + (rightLabel.length() - 1);
        for (int i = 0; i < carGuides.length; i++) {
            sprites[2].setPosition(carGuides[i][0], carGuides[i][1]);
            sprites[2].draw(graphics);
            // A label wider than the space next to its guide sprite gets a second copy of the
            // sprite drawn just past the label's end.
            if (i == 0 && carGuides[i][0] + sprites[2].width - 8 < leftLabelWidth) {
                int offset = leftLabelWidth - (carGuides[i][0] + sprites[2].width);
                sprites[2].setPosition(carGuides[i][0] + offset + 8, carGuides[i][1]);
                sprites[2].draw(graphics);
            } else if (i == 1 && screenWidth - carGuides[i][0] - 8 < rightLabelWidth) {
                int offset = rightLabelWidth - (screenWidth - carGuides[i][0]);
                sprites[2].setPosition(carGuides[i][0] - offset - 8, carGuides[i][1]);
                sprites[2].draw(graphics);
            }
        }
        carParts[4].setPosition(hudLayout[4][0], hudLayout[4][1]);
        carParts[4].draw(graphics);
        // carParts[7] is left out here. It is placed at hudLayout[7 + carParts[6].state], so
        // carParts[6] may only show frames 0..2.
        for (int i = 0; i < carParts.length - 1; i++) {
	    if (i == 2) {
		carParts[i].setPosition(hudLayout[i][0] + scrollOffset, hudLayout[i][1] + scrollY);
	    } else if (i == 3) {
		carParts[i].setPosition(hudLayout[i][0] + 2 * scrollOffset, hudLayout[i][1] + scrollY);
	    } else {
		carParts[i].setPosition(hudLayout[i][0], hudLayout[i][1]);
	    }
            // With a panel open, parts 2 and 3 are hidden; otherwise part 4 is skipped because it
            // was drawn just above.
            if (panelShown ? (i != 2 && i != 3) : i != 4) {
                carParts[i].draw(graphics);
            }
            carParts[7].setPosition(hudLayout[7 + carParts[6].state][0], hudLayout[7 + carParts[6].state][1]);
            carParts[7].draw(graphics);
            // Each part advances at its own rate, hudLayout column 2; carParts[7] animates only
            // once carParts[5].state passes 7 and shows frame 0 otherwise.
            if (tick % hudLayout[i][2] == 0) {
                carParts[i].nextFrame();
                if (carParts[5].state > 7) {
                    carParts[7].nextFrame();
                } else {
                    carParts[7].setFrame(0);
                }
            }
        }
        if (tick % 10 >= 5) {
            graphics.setColor(0xfba602);
            graphics.drawArc(screenWidth - 46, screenHeight - 20, 20, 30, 20, 35);
            graphics.setColor(0);
            graphics.drawArc(screenWidth - 46, screenHeight - 20, 20, 30, 55, 35);
        } else {
            graphics.setColor(0);
            graphics.drawArc(screenWidth - 46, screenHeight - 20, 20, 20, 20, 35);
            graphics.setColor(0xfba602);
            graphics.drawArc(screenWidth - 46, screenHeight - 20, 20, 20, 55, 35);
        }
        graphics.setColor(2102366);
        MenuItem.drawText(graphics, leftLabel, 1, screenHeight - 2, false, 36);
        MenuItem.drawText(graphics, rightLabel, screenWidth - 1, screenHeight - 2, false, 40);
        drawBanner(graphics, centerX, 2);
    }

    /**
     * Uses 10-bit fixed point, and steps must be positive. Type 0 gives horizontal bands stacked
     * down, type 1 vertical bands across. Example: height 320 in 64 steps has increment 5120, so
     * bands start 5 pixels apart and are 6 tall, the extra pixel hiding rounding gaps. Band i has
     * each channel at start + i * (end - start) / steps.
     */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int steps, int type) {
        int startR = (startColor & 16711680) >> 16;
        int startG = (startColor & 65280) >> 8;
        int startB = startColor & 255;
        int endR = (endColor & 16711680) >> 16;
        int endG = (endColor & 65280) >> 8;
        int endB = endColor & 255;
	int shiftedSteps = steps << 10;
	int position = 0;
	int increment = 0;
        if (type == 0) {
	    position = y << 10;
	    increment = (height << 10) / steps;
        } else if (type == 1) {
	    position = x << 10;
	    increment = (width << 10) / steps;
        }
        for (int i = 0; i < steps; i++) {
	    graphics.setColor(startR + ((i * (endR - startR)) << 10) / shiftedSteps,
		startG + ((i * (endG - startG)) << 10) / shiftedSteps,
		startB + ((i * (endB - startB)) << 10) / shiftedSteps);
	    if (type == 0) {
		graphics.fillRect(x, position >> 10, width, (increment >> 10) + 1);
	    } else if (type == 1) {
		graphics.fillRect(position >> 10, y, (increment >> 10) + 1, height);
	    }
	    position += increment;
        }
    }

    /**
     * Sets multiplayer and turns wrapping on (1) or off (-1) for every layer in clampScroll.
     */
    private void setMultiplayer(boolean on) {
        multiplayer = on;
        for (int i = 0; i < 4; i++) {
            cameraTargets[i][4] = on?1:-1;
        }
    }

    /**
     * Builds an Actor from resource animIndex at a world position, plays the animation for its
     * kind and adds it to effects, which updateActors updates and drawPlaying draws.
     */
    private void createEffect(int animIndex, int type, int posX, int posY) {
        Actor enemy = new Actor(Display.loadImage(resourceNames[animIndex]), resourceSizes[animIndex][0], resourceSizes[animIndex][1], 0, resourceNames[animIndex]);
        enemy.kind = type;
        enemy.logicX = posX;
        enemy.logicY = posY;
        enemy.startX = enemy.logicX;
        enemy.startY = enemy.logicY;
        enemy.playKindAnimation();
        effects.add(enemy);
    }

    /**
     * Back to front: layer 2, layer 1, the enemies, then layers 0 and 3 over them.
     */
    private void drawWorld(Graphics graphics) {
        drawLayer(graphics, 2);
        drawLayer(graphics, 1);
        for (int i = 0; i < enemies.size; i++) {
            Behavior enemy = enemies.get(i);
            enemy.draw(graphics);
        }
        drawLayer(graphics, 0);
        drawLayer(graphics, 3);
    }

    /**
     * Draws the layer's slice of objects given by cameraPos, skipping objects whose y lies outside
     * -100 to screenHeight.
     */
    private void drawLayer(Graphics graphics, int index) {
        int to = cameraPos[index][2] + cameraPos[index][3];
        for (int i = cameraPos[index][2]; i < to; i++) {
            Behavior obj = objects.get(i);
            if (obj.getY() + 100 > 0) {
                if (obj.getY() < screenHeight) {
                    obj.draw(graphics);
                }
            }
        }
    }

    /**
     * Objects update only inside the same vertical band drawLayer draws. Enemies always update
     * and, unless the car is in state 3, a touched one is collected, removed and replaced by an
     * effect near the car's lower third.
     */
    private void updateActors() {
        for (int i = 0; i < objects.size; i++) {
            Behavior obj = objects.get(i);
            if (obj.getY() + 100 > 0) {
                if (obj.getY() < screenHeight) {
                    obj.update();
                }
            }
        }
        for (int i = 0; i < enemies.size; i++) {
            Behavior obj = enemies.get(i);
            obj.update();
            if (car.state != 3) {
                if (obj.collidesWith(car)) {
                    car.collect(obj.getKind());
                    car.startEffect(12);
                    enemies.remove(obj);
                    createEffect(27, 44, Math.abs(cameraPos[1][0]) + car.x, Math.abs(cameraPos[1][1]) + car.y + car.height - (car.height / 3));
                }
            }
        }
        for (int i = 0; i < effects.size; i++) {
            Behavior obj = effects.get(i);
            obj.update();
        }
    }

    /**
     * Every object returns to its start, then the stage counters reset.
     */
    private void resetPositions() {
        for (int i = 0; i < objects.size; i++) {
            Behavior obj = objects.get(i);
            obj.reset();
        }
        resetStage();
    }

    /**
     * Linear search in collectibleKinds.
     */
    private boolean isCollectible(int kind) {
        for (int i = 0; i < collectibleKinds.length; i++) {
            if (kind == collectibleKinds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group 3 starts after groups 0 to 2, at name index 19. Matching is by substring, so a
     * fragment also flags longer names that contain it. Rows whose id is not a number are skipped
     * by the catch.
     */
    private void markLevelItems(int id, int[] flags) {
        int idx = 0;
        for (int i = 0; i < 3; i++) {
            idx += resourceGroups[i];
        }
        for (int i = 0; i < levelTags.length; i++) {
	    try {
		if (Integer.parseInt(levelTags[i][0]) != id) {
		    continue;
		}
		for (int j = 1; j < levelTags[i].length; j++) {
		    String name = levelTags[i][j];
		    for (int k = 0; k < flags.length; k++) {
			if (resourceNames[idx + k].indexOf(name) != -1) {
			    flags[k] = 1;
			}
		    }
		}
		// negative ids mark every matching row, the others only the first
		if (id < 0) {
		} else {
		    return;
		}
	    } catch (Exception ex) {
	    }
        }
    }

    /**
     * Reads the level into objects, sets each section's range in cameraPos, works out which
     * group-3 images the level needs and preloads them, then scrolls the camera to its start.
     */
    private void loadLevel(int level) {
        int itemCount = 0;
        try {
            resetStage();
            String str1 = new StringBuffer().append("/level_").append(level).append(".lev3").toString();
            DataInputStream level1 = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(basePath()).append(str1).toString()));
            DataInputStream firstStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/first.lev3").toString()));
	    firstStream.readUTF();
	    firstStream.readShort();
	    level1.readUTF();
	    // Both files start with a UTF string and a section count; only the level file's count is
	    // kept, and it must not exceed the four rows of cameraPos.
	    short secondSections = level1.readShort();
	    int[] sectionSizes = new int[secondSections];
	    int totalObjects = 0, offset = 0;
	    // section 0 comes from first.lev3, the others from the level file
	    for (int section = 0; section < secondSections; section++) {
		if (section == 0) {
		    // The section sizes are read from both streams in step, so each stream moves past
		    // every header. Sections are laid end to end in objects: sizes 3 and 5 give ranges
		    // starting at 0 and 3.
		    sectionSizes[section] = firstStream.readShort();
		    level1.readShort();
		} else {
		    firstStream.readShort();
		    sectionSizes[section] = level1.readShort();
		}
		itemCount += sectionSizes[section];
		cameraPos[section][3] = sectionSizes[section];
		cameraPos[section][2] = offset;
		offset += cameraPos[section][3];
		totalObjects += sectionSizes[section];
	    }
            objects = new Listener(totalObjects);
	    int[] flags = new int[resourceGroups[3]];
	    // Each file then lists a byte count followed by that many ids, each marking images through
	    // levelTags.
	    int idx = firstStream.readByte();
	    for (int i = 0; i < idx; i++) {
		int ch = firstStream.readByte();
		markLevelItems(ch, flags);
	    }
	    idx = level1.readByte();
	    for (int i = 0; i < idx; i++) {
		int ch = level1.readByte();
		markLevelItems(ch, flags);
		// Ids 26 and 46 also need the images of row 27.
		if (ch == 26 || ch == 46) {
		    markLevelItems(27, flags);
		}
	    }
	    // Rows with negative ids hold images every level uses, and -2 only level 0; ids 20, 21, 43
	    // and 44 are marked for every level.
	    markLevelItems(-1, flags);
	    if (level == 0) {
		markLevelItems(-2, flags);
	    }
	    markLevelItems(20, flags);
	    markLevelItems(21, flags);
	    markLevelItems(43, flags);
	    markLevelItems(44, flags);
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    itemCount++;
                }
            }
            // totalItems is the loading bar's total: all objects plus the flagged images, plus two
            // for level 0's arrow sprites. progress grows here by one per placed object.
            if (level == 0) {
                itemCount += 2;
            }
            totalItems = itemCount;
            loadAssets(3, flags);
            if (level == 0) {
                steerArrow = createSprite(58);
                pointerArrow = createSprite(66);
            }
            for (int section = 0; section < secondSections; section++) {
                // Section 0's object records are in first.lev3, later sections in the level file;
                // each record is a short x, a short y and a kind byte.
                DataInputStream progressStream = section == 0 ? firstStream : level1;
                for (int i = 0; i < sectionSizes[section]; i++) {
                    short posX = progressStream.readShort();
                    short posY = progressStream.readShort();
                    byte kind = progressStream.readByte();
                    int resIndex = resourceIndex[kind];
                    if (resIndex != -1) {
                        Behavior obj;
                        // Kinds listed in collectibleKinds become Collectible objects built from the
                        // cached image. All other kinds become Actors placed in their section.
                        if (isCollectible(kind)) {
                            obj = new Collectible(Display.loadCached(resourceNames[resIndex]), posX, posY, kind, section);
                        } else {
                            Actor enemy = new Actor(Display.loadImage(resourceNames[resIndex]), resourceSizes[resIndex][0], resourceSizes[resIndex][1], 0, resourceNames[resIndex]);
                            obj = enemy;
                            enemy.placeAt(section, kind, posX, posY);
                        }
                        objects.add(obj);
                        progress++;
                    }
                }
            }
            level1.close();
            firstStream.close();
        } catch (Exception ex) {
	    ex.printStackTrace();
        }
        // Runs even after a read error, keeping whatever objects were read.
        objects.trim();
        scrollTo(-132 + centerX, 0);
    }

    /**
     * dx and dy are in 1/16 pixel. Layer 1 moves by the full amount, layers 0 and 3 by 2.2 times
     * vertically and layer 2 by about a sixth horizontally and a twelfth vertically. Example: dy
     * -48 moves layer 1 by -48, layers 0 and 3 by -105 and layer 2 by -4.
     */
    private void scrollCamera(int dx, int dy) {
	moveCamera(dx, dy, 1);
	moveCamera(dx, dy + (dy*120) / 100, 0);
	moveCamera(dx - (dx*83) / 100, dy - (dy*92) / 100, 2);
	moveCamera(dx, dy + (dy*120) / 100, 3);
        // Layer 0 may not scroll right past x 0; the correction scrolls every layer back, each at
        // its own rate, by recursing.
        if (cameraPosShifted[0][0] > 0) {
            scrollCamera(-cameraPosShifted[0][0], 0);
        }
        // 4224 is the 264 pixel wide layer in 1/16 pixel units
        if (cameraPosShifted[0][0] + 4224 < (screenWidth << 4)) {
            scrollCamera((screenWidth << 4) - (cameraPosShifted[0][0] + 4224), 0);
        }
        if (!multiplayer) {
            // Without wrapping (multiplayer false), layer 1 may not scroll past the world's end. Its
            // bottom edge, y + worldHeight, is held at or below the screen's bottom.
            if (cameraPosShifted[1][1] + (worldHeight << 4) < (screenHeight << 4)) {
                scrollCamera(0, (screenHeight << 4) - (cameraPosShifted[1][1] + (worldHeight << 4)));
            }
        }
        // Wrapping must be applied before positions are handed to objects.
        clampScroll();
        // Objects get their layer's position; enemies and effects move with layer 1.
        for (int i = 0; i < 4; i++) {
            for (int j = cameraPos[i][2]; j < cameraPos[i][2] + cameraPos[i][3]; j++) {
                Behavior obj = objects.get(j);
                obj.setPosition(cameraPos[i][0] + stageIndex, cameraPos[i][1], cameraTargets[i][1]);
            }
            if (i == 1) {
                for (int j = 0; j < enemies.size; j++) {
                    Behavior obj = enemies.get(j);
                    obj.setPosition(cameraPos[i][0] + stageIndex, cameraPos[i][1], cameraTargets[i][1]);
                }
                for (int j = 0; j < effects.size; j++) {
                    Behavior obj = effects.get(j);
                    obj.setPosition(cameraPos[i][0] + stageIndex, cameraPos[i][1], cameraTargets[i][1]);
                }
            }
        }
    }

    /**
     * A wrapping layer that has scrolled a full world height up is moved down by worldHeight, so
     * the level repeats. The layer's objects are unreversed, and for layer 1 the car is relocked
     * near the top at its current x.
     */
    private void clampScroll() {
        for (int i = 0; i < 4; i++) {
            if (cameraTargets[i][4] == 1 && cameraPos[i][1] + worldHeight <= 0) {
                if (i == 1) {
		    car.lockTo((Math.abs(cameraPos[1][0]) + car.x > 132) ?
			-cameraPos[1][0] + car.x : -cameraPos[1][0] + car.cameraOffsets[1][0], -car.height);
                }
                for (int j = cameraPos[i][2]; j < cameraPos[i][2] + cameraPos[i][3]; j++) {
                    Behavior obj = objects.get(j);
                    obj.setReversed(false);
                }
                cameraPos[i][1] = cameraPos[i][1] + worldHeight;
                cameraPosShifted[i][1] = cameraPos[i][1] << 4;
                cameraTargets[i][1] = cameraPos[i][1] + worldHeight;
            }
        }
    }

    /**
     * Returns a bitmask: 4 when a's bottom half-sum lies above b's, 2 when a's centre x is left of
     * b's first eighth, 1 when it is right of b's last eighth. Example: b at x 100, width 40 gives
     * thresholds 105 and 135, so a centre at 103 sets 2.
     */
    private static int sideFlags(AnimSprite a, Behavior b) {
        boolean[] sides = {false, false, false};
        if (a.x + (a.width >> 1) < b.getX() + (b.getWidth() >> 3)) {
            sides[1] = !sides[1];
        } else if (((a.x + (a.width >> 1)) > (b.getX() + b.getWidth()) - (b.getWidth() >> 3))) {
            sides[2] = !sides[2];
        }
        if (((a.y + a.height) >> 1) < ((b.getY() + b.getHeight()) >> 1)) {
            sides[0] = !sides[0];
        }
        return (sides[0] ? 4 : 0) + (sides[1] ? 2 : 0) + (sides[2] ? 1 : 0);
    }

    /**
     * Checks visible objects of layers 0 and 1 against the car. Each hit is counted and triggered,
     * an untriggered item is collected while the world's bottom is still below the screen, and
     * only the first non-excluded hit per layer applies its effect.
     */
    private AnimSprite[] collideItems() {
        boolean carCollidedWithHazard = false;
        int jointType = 0;
        int[] sections = {0, 1};
        for (int i = 0; i < sections.length; i++) {
            int start = cameraPos[i][2];
            int end = cameraPos[i][2] + cameraPos[i][3];
            for (int j = start; j < end; j++) {
                Behavior obj = objects.get(j);
                if (obj.getY() + 100 > 0) {
                    if (obj.getY() < screenHeight) {
                        if (obj.collidesWith(car)) {
                            countHit(obj);
                            int kind = obj.getKind();
                            if (obj.getTriggerTick() == 0) {
                                if (cameraPos[1][1] + worldHeight - car.height > screenHeight) {
                                    car.collect(kind);
                                }
                            }
                            // Kinds 22 to 27 never take the hazard path; they are only counted and
                            // triggered.
                            if (!carCollidedWithHazard && kind != 22 && kind != 23 && kind != 24 && kind != 25 && kind != 26 && kind != 27) {
                                switch (kind) {
                                    case 8:
					car.startEffect(14);
                                        break;
                                    case 9:
                                        jointType = 8;
                                        // falls through to the bump
                                    default:
                                        // Only layer 1 objects bump the car; kind 9 adds 8 to the
                                        // side flags from sideFlags.
                                        if (i > 0) {
                                            car.braking = true;
                                            car.bump(jointType + sideFlags(car, obj));
                                            jointType = 0;
                                        }
                                        // The effect appears 8 pixels to the left when the object
                                        // is left of the car, otherwise 8 to the right.
                                        boolean flag = obj.getX() <= car.x ? true : false;
                                        if (kind != 19 && kind != 42) {
                                            createEffect(25, 43, Math.abs(cameraPos[1][0]) + car.x + (flag ? -8 : 8), Math.abs(cameraPos[1][1]) + car.y + car.height - (car.height / 3));
                                        } else {
                                            createEffect(27, 43, Math.abs(cameraPos[1][0]) + car.x + (flag ? -8 : 8), Math.abs(cameraPos[1][1]) + car.y + car.height - (car.height / 3));
                                        }
                                        break;
                                    case 10:
                                        car.startEffect(11);
                                        car.braking = true;
                                        fastFall = true;
                                        break;
                                    case 46:
                                        fastFall = true;
					car.startEffect(13);
                                        break;
                                }
                                carCollidedWithHazard = true;
                            }
                            obj.triggerAction();
                        }
                    }
                }
            }
            carCollidedWithHazard = false;
        }
	return null;
    }

    /**
     * All layers are reset to 0 and then scrolled together, so the parallax rates set the other
     * layers' positions. Example: centerX 120 gives toX -12, so dx is -192 in 1/16 pixel.
     */
    private void scrollTo(int toX, int toY) {
        for (int i = 0; i < 4; i++) {
            setCameraPos(0, 0, i);
        }
	scrollCamera((toX - cameraPos[1][0]) << 4, (toY - cameraPos[1][1]) << 4);
    }

    /**
     * Sets the pixel and 1/16-pixel positions together so the next moveCamera starts from the same
     * point.
     */
    private void setCameraPos(int x, int y, int layer) {
        cameraPos[layer][0] = x;
        cameraPos[layer][1] = y;
        cameraPosShifted[layer][0] = cameraPos[layer][0] << 4;
        cameraPosShifted[layer][1] = cameraPos[layer][1] << 4;

        cameraTargets[layer][0] = cameraPos[layer][0];
        cameraTargets[layer][1] = cameraPos[layer][1] + worldHeight;
        cameraTargets[layer][5] = -1;
    }

    /**
     * Accumulates in 1/16 pixel, and the arithmetic shift rounds down: -40 gives pixel -3.
     */
    private void moveCamera(int dx, int dy, int layer) {
        cameraPosShifted[layer][0] += dx;
        cameraPosShifted[layer][1] += dy;
        cameraPos[layer][0] = cameraPosShifted[layer][0] >> 4;
        cameraPos[layer][1] = cameraPosShifted[layer][1] >> 4;
        cameraTargets[layer][0] = cameraPos[layer][0];
        cameraTargets[layer][1] = cameraPos[layer][1] + worldHeight;
    }

    /**
     * Order matters here. advanceSlide sets the intro slide's scroll, the car's state may then
     * override cameraShake, and scrollCamera applies it last, after the car has moved.
     */
    private void updateGame() {
        updateActors();
        // Car and smoke animate only while the hanging car sprite is still on screen.
        advanceSlide();
	if (carSprite.y + carSprite.height > 0) {
	    if (tick%2 == 0) {
		carSprite.nextFrame();
	    }
	    if (tick%7 == 0) {
		smokeSprite.nextFrame();
	    }
        }
	// The car's advance gives the horizontal scroll for this frame.
	slideOffset = car.advance();
        switch (car.state) {
            case 0:
                // Engine state and sound flags follow the car's state: off before launch, on while
                // falling or released, off after states 4 and 5.
                Car.engineOn = false;
                Car.engineSound = true;
                break;
            case 2:
                Car.engineOn = true;
                collideItems();
                if (fastFall) {
                    // The scroll is in 1/16 pixel. Speed 48 scrolls 3 pixels per tick, or 64 (4
                    // pixels) in fastFall.
                    cameraShake = (-(car.speed << 2)) / 3;
                } else {
                    cameraShake = -car.speed;
                }
                break;
            case 3:
                Car.engineOn = true;
                Car.soundMode = 1;
                break;
            case 4:
            case 5:
                cameraShake = 0;
                Car.engineOn = false;
                Car.engineSound = false;
                break;
        }
        if (countdownTick < 8) {
            countdownTick++;
        }
        // Places the car in world coordinates from its screen position and layer 1's offset.
        car.moveBy(-cameraPos[1][0] + car.screenX, -cameraPos[1][1] + car.y);
        updateObjectives();
        scrollCamera(slideOffset, cameraShake);
    }

    /**
     * drawSlide draws entry 0 behind the world and entries 1 to 6 in front.
     */
    private void loadSlideSprites() {
        slideSprites[0] = createSprite(42);
        slideSprites[1] = createSprite(67);
        slideSprites[2] = createSprite(56);
        slideSprites[3] = createSprite(41);
        slideSprites[4] = createSprite(67);
        slideSprites[5] = createSprite(56);
        slideSprites[6] = createSprite(67);
    }

    /**
     * Positions the seven slide sprites around (slideBaseX, slideBaseY). Each offset is divided by
     * its slideScales entry, so every sprite moves at its own rate and negative entries mirror
     * it; slideStep 20 gives +20 for 100 and -40 for -50. flag true draws only sprite 0, behind
     * the world; false draws the rest in front. Once the slide is over, it stops the scroll and
     * pins slideY.
     */
    private void drawSlide(Graphics graphics, boolean flag) {
        if (slideY > (-screenOffset)) {
            graphics.setColor(16777215);
            for (int i = 0; i < slideSprites.length; i++) {
                AnimSprite sprite = slideSprites[i];
		sprite.setPosition(slideBaseX + ((100 * slideStep) / slideScales[i][0]) - (sprite.width / 2), slideBaseY + ((100 * slideY) / slideScales[i][1]) - (sprite.height / 2));
                if (flag && i < 1 || (!flag && i > 0)) {
                    sprite.draw(graphics);
                }
            }
        } else {
            cameraShake = 0;
            slideY = -screenOffset;
        }
    }

    /**
     * The slide rises 5 pixels per tick while scrolling the world 80/16 = 5 pixels to match. With
     * screenOffset 104 it ends after 42 ticks, when slideY reaches -106.
     */
    private void advanceSlide() {
        if (slideY > (-screenOffset)) {
            slideY -= 5;
            cameraShake = -80;
        }
    }

    /**
     * Builds one text block: rank, a dot, the name padded to 6 and the value right-aligned in 6,
     * lines joined by newlines without a final one. Ranks below 10 get "/" in front, so every rank
     * takes two characters: "ace" with 2154 gives "/1.ace     2154".
     */
    private static String[] buildHighscoreText() {
        String[] result = new String[1];
	String strings = new String();
        for (int i = 0; i < highscoreNames.length; i++) {
            String name = highscoreNames[i];
            for (int j = 0; j < 6 - highscoreNames[i].length(); j++) {
                name = new StringBuffer().append(name).append(" ").toString();
            }
	    String str = "";
	    for (int j = 0; j < 6 - Integer.toString(highscoreValues[i]).length(); j++) {
		str = new StringBuffer().append(str).append(" ").toString();
	    }
	    str = new StringBuffer().append(str).append(Integer.toString(highscoreValues[i])).toString();
	    strings = new StringBuffer().append(strings).append(i < 9 ? new StringBuffer().append("/").append(String.valueOf(i + 1)).toString() : String.valueOf(i + 1)).append(".").append(name).append(str).
		append(i != highscoreNames.length - 1 ? "\n" : "").toString();
	}
	result[0] = strings;

	return result;
    }

    /**
     * Shows texts[0], with #1234 replaced by lockedLevel + 1, for 18 ticks from stateStartTick,
     * hidden one tick in four. Afterwards lockedLevel is cleared.
     */
    private void drawBanner(Graphics graphics, int x, int y) {
        if (lockedLevel == 0 || stateStartTick + 18 <= tick) {
            lockedLevel = 0;
            return;
        } else if (tick % 4 >= 1) {
            String text = replaceFirst(texts[0], "#1234", Integer.toString(lockedLevel + 1));
            // The text width plus 6 pixels sets the gradient bar; half ellipses at both ends round
            // it off.
            int width = (text.length() * fontSprite.width) + (text.length() - 1) + 6;
            int height = fontSprite.height + 4;
            fillGradient(graphics, x - width / 2, y, width, height,
                    16772096, 16737792, 33, 1);
            graphics.setColor(16772096);
            graphics.fillArc(x - (width / 2 + 3), y, 6, height, 90, 180);
            graphics.setColor(16737792);
            graphics.fillArc(x + (width / 2 - 4), y, 6, height, -90, 180);
            MenuItem.drawText(graphics, text, x, y + 2, false, 17);
        }
    }

    /**
     * Builds the message panel's rope, top and bottom sprites and the message item drawHud shows;
     * the message starts inactive.
     */
    private void initHud() {
        createSprite(18);
        createSprite(18);
        topSprite = createSprite(51);
        ropeSprite = createSprite(22);
        bottomSprite = createSprite(11);
	ropeSprite.setFrames(new int[] {0, 2, 3, 2, 3, 0, 0, 0, 0, 2, 3, 2, 3, 2, 3});
        messageItem = new MenuItem(screenWidth - ropeSprite.width - 13, 56, 0, 2, "", false, this, 1, 4);
        messageItem.setText(new String[]{"temporary"}, 4);
        messageItem.solid = true;
        messageActive = false;
    }

    private void clearHud() {
        messageItem = null;
        topSprite = null;
        ropeSprite = null;
        bottomSprite = null;
    }

    /**
     * causePause stops updateGame until the message is dismissed.
     */
    private void showMessage(String message, boolean causePause) {
        paused = causePause;
        messageItem.setMessage(new String[]{message}, 2);
        messageItem.open();
        messageVisible = true;
        messageActive = true;
    }

    /**
     * Stacks the sprites above the panel from y + 55. While the message is up the rope cycles its
     * sequence; once messageItem reports activation, the rope shows frame 4 and the message closes
     * and unpauses.
     */
    private void drawHud(Graphics graphics, int x, int y) {
        if (messageActive) {
            topSprite.setPosition(x, (y + 55 - topSprite.height));
            ropeSprite.setPosition(x + 8, (y + 55 - topSprite.height) - 39);
            bottomSprite.setPosition(x, (y + 55 - topSprite.height) - 54);
            if (tick % 7 == 0) {
                bottomSprite.nextFrame();
            }
            if (messageItem.activated) {
		if (ropeSprite.getFrame() > 5) ropeSprite.setFrames(null);
		ropeSprite.setFrame(4);
            } else {
		if (ropeSprite.getFrame() < 6) ropeSprite.setFrames(new int[] {0, 2, 3, 2, 3, 0, 0, 0, 0, 2, 3, 2, 3, 2, 3});
                if (tick % 3 == 0) ropeSprite.nextFrame();
            }
            if (messageItem.activated) {
                messageActive = false;
                paused = false;
                pauseStartTick = 0;
                messageItem.open();
                return;
            }
            graphics.setColor(0xecea32);
	    graphics.fillRoundRect(x, y - 5, screenWidth, 10, 15, 10);
	    fillGradient(graphics, x, y + 1, screenWidth, 55, 0xecea32,
		0x0cbc3b,
		18,
		0);
	    messageItem.draw(graphics, x + 9 + ropeSprite.width, y - 5 + 2);
            topSprite.draw(graphics);
            ropeSprite.draw(graphics);
            bottomSprite.draw(graphics);
        }
    }

    /**
     * Nothing is drawn in multiplayer or on hidden blink ticks. The needle turns by up to 90 as
     * the car goes down: at half of worldHeight deep, arrowAngle is 45. It is updated only in car
     * states 0 and 2 and frozen otherwise.
     */
    private void drawArrow(Graphics graphics, int x, int y, boolean hidden) {
        if (multiplayer || hidden) {
            return;
        }
        if ((car.state == 0 || car.state == 2)) {
            this.arrowAngle = 90 * Math.abs(cameraPos[1][1] - car.y - car.height) / worldHeight;
        }
        hudArrowSprite.setPosition(x, y - hudArrowSprite.width);
        hudArrowSprite.draw(graphics);
        graphics.setColor(0);
        graphics.fillTriangle(x + (24 * Car.cos(261 + this.arrowAngle)) / 100, y + (24 * Car.sin(261 + this.arrowAngle)) / 100, x + (24 * Car.cos(276 + this.arrowAngle)) / 100, y + (24 * Car.sin(276 + this.arrowAngle)) / 100, x, y);
        graphics.fillTriangle(Car.pointOnCircle(x, y, 24, 261 + this.arrowAngle)[0], Car.pointOnCircle(x, y, 24, 261 + this.arrowAngle)[1], Car.pointOnCircle(x, y, 24, 276 + this.arrowAngle)[0], Car.pointOnCircle(x, y, 24, 276 + this.arrowAngle)[1], x, y);
        graphics.fillTriangle(Car.pointOnCircle(x, y, 24, 250 + this.arrowAngle)[0], Car.pointOnCircle(x, y, 24 + 2, 250 + this.arrowAngle)[1], Car.pointOnCircle(x, y, 24, 287 + this.arrowAngle)[0], Car.pointOnCircle(x, y, 24 + 2, 287 + this.arrowAngle)[1], Car.pointOnCircle(x, y, 24 + 12, 270 + this.arrowAngle)[0], Car.pointOnCircle(x, y, 24 + 12, 270 + this.arrowAngle)[1]);
        graphics.setColor(16777215);
        graphics.fillTriangle(Car.pointOnCircle(x, y - 1, 24, 266 + this.arrowAngle)[0], Car.pointOnCircle(x, y - 1, 24, 266 + this.arrowAngle)[1], Car.pointOnCircle(x, y - 1, 24, 274 + this.arrowAngle)[0], Car.pointOnCircle(x, y - 1, 24, 274 + this.arrowAngle)[1], x, y - 1);
        graphics.fillTriangle(Car.pointOnCircle(x, y - 1, 24, 255 + this.arrowAngle)[0], Car.pointOnCircle(x, y - 1, 24, 255 + this.arrowAngle)[1], Car.pointOnCircle(x, y - 1, 24, 285 + this.arrowAngle)[0], Car.pointOnCircle(x, y - 1, 24, 285 + this.arrowAngle)[1], Car.pointOnCircle(x, y - 1, 24 + 10, 270 + this.arrowAngle)[0], Car.pointOnCircle(x, y - 1, 24 + 10, 270 + this.arrowAngle)[1]);
    }

    /**
     * Drawn only when value and car.shieldTicks are both positive or both non-positive. Above 10
     * the bar is two caps around a gradient body value - 10 wide; otherwise a red ellipse value
     * wide. Example: 25 shield ticks give 17, a 7-pixel body in 5 steps.
     */
    private void drawBar(Graphics graphics, int x, int y, int value, int type) {
        if (value > 0) {
            if (car.shieldTicks == 0) {
                return;
            }
        } else if (car.shieldTicks > 0) {
            return;
        }
        int color1 = 0xecea32;
        int color2 = 0x0cbc3b;
        // 1 draws the bar on every tick, the turbo value makes it blink
        int blink = 1;
        if (car.turbo) {
            color1 = 0xe8cb2d;
            color2 = 0xec2222;
	    blink = 4;
        }
        // blink 1 draws on every tick; blink 4 draws on 2 of every 4.
        if (tick % blink >= blink/2) {
            if (value > 10) {
		graphics.setColor(color1);
		graphics.fillArc(x, y + 1, 10, type, 90, 180);
		fillGradient(graphics, x + 5, y + 1, value - 10, type, color1, color2,
		    value / 3 == 0 ? 1 : value / 3
		    , 1);
		graphics.setColor(color2);
		graphics.fillArc((x + value - 10) - 2, y + 1, 10, type, -90, 180);
            } else {
		graphics.setColor(0xFF0000);
		graphics.fillArc(x, y + 1, value, type, 0, 360);
            }
        }
    }

    /**
     * Draws back to front: sky, slide sprites behind, world, gauge, points, car, effects, slide
     * sprites in front, tutorial pointers, shield bar, depth needle, countdown, pause menu, timer
     * and message panel.
     */
    private void drawPlaying(Graphics graphics) {
        fillGradient(graphics, 0, 0, screenWidth, screenHeight, 2102366, 6222833, screenHeight / 5, 0);
        drawSlide(graphics, true);
        drawWorld(graphics);
        if (car.state == 0) {
            if (slideY <= (-screenOffset) && unlockedLevel == 0) {
                fillGradient(graphics, baseY, groundY, 40, 10, 65280, 16711680, 13, 1);
                fillGradient(graphics, baseY + 40 - 1, groundY, 40, 10, 16711680, 65280, 13, 1);
                graphics.fillArc((baseY - 4) + 1, groundY, 8, 10, 90, 180);
                graphics.fillArc(baseY + 80 - 2 - 4, groundY, 8, 10, 270, 180);
                graphics.setColor(0xffff00);
                // Fuel 16 puts the marker at the gauge's right end and 192 at its left: fuel 104
                // gives 88 * 80 / 176 = 40, the middle.
                graphics.drawLine((baseY + 80) - (((car.fuel - 16) * 80) / 176), groundY, (baseY + 80) - (((car.fuel - 16) * 80) / 176), groundY + 10);
            }
        }
        graphics.setColor(0);
	// In tutorial step 5 the points blink while the message is up.
	if (!messageActive || scriptStep != 5 || tick%8 > 6) drawText(graphics, Integer.toString(car.points), screenWidth, 0, true, 8);
	car.setPosition(car.screenX, car.screenY + screenOffset + slideY);
	car.drawAt(graphics, car.x + 20, car.y + 20);
	if (carSprite.y > -carSprite.height) {
	    if (car.state == 0) {
		graphics.setColor(0);
		graphics.drawLine(cameraPos[1][0] + 132 - 9, carSprite.height - 7 + screenOffset + slideY, car.tipX, car.tipY + screenOffset + slideY);
		carSprite.setPosition(cameraPos[1][0] + 132 - (carSprite.width >> 1), screenOffset + slideY);
	    } else {
		carSprite.setPosition(cameraPos[1][0] + 132 - (carSprite.width >> 1), cameraPos[1][1] - 2 * slideY);
	    }
	    smokeSprite.setPosition(carSprite.x + carSprite.width - (5 * (smokeSprite.width >> 2)), carSprite.y + (smokeSprite.height >> 2));
	    carSprite.draw(graphics);
	    smokeSprite.draw(graphics);
	}
	car.draw(graphics);
        for (int i = 0; i < effects.size; i++) {
            effects.get(i).draw(graphics);
        }
        graphics.setColor(0);
        drawSlide(graphics, false);
        if (unlockedLevel == 0) {
            if (pointerStep == -1) {
                pointerBob += 2;
            } else if (pointerStep == 1) {
                pointerBob -= 2;
            }
            // pointerBob bobs between 0 and 10 in steps of 2. The step must divide 10, or it never
            // meets the turning points.
            if (pointerBob == 0 || pointerBob == 10) {
                pointerStep *= -1;
            }
            for (int i = 0; i < pointedItems.size; i++) {
                Behavior obj = pointedItems.get(i);
                if (obj.isActive()) {
                    pointerArrow.setPosition((obj.getX() + (obj.getWidth() / 2)) - (pointerArrow.width / 2), (obj.getY() - pointerArrow.height) - pointerBob);
                    pointerArrow.draw(graphics);
                    if (tick % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.drawLine(obj.getX(), obj.getY(), obj.getX() + 4, obj.getY());
                        graphics.drawLine(obj.getX(), obj.getY(), obj.getX(), obj.getY() + 4);
                    }
                }
            }
            if (scriptStep == 1 && messageActive) {
                if (tick % 3 != 0) {
                    steerArrow.setFrame(0);
                    steerArrow.setPosition(centerX - (2 * steerArrow.width), centerY);
                    steerArrow.draw(graphics);
                    steerArrow.setFrame(1);
                    steerArrow.setPosition(centerX + steerArrow.width, centerY);
                    steerArrow.draw(graphics);
                }
            }
        }
        if (scriptStep != 2 || !messageActive || unlockedLevel != 0 || tick % 8 <= 6) {
            drawBar(graphics, 0, 0, scale(car.shieldTicks * 7 / 10), 0x0f);
        }
        if (cameraPos[1][1] > (-worldHeight) + 100 + screenHeight || unlockedLevel == 1) {
            arrowY = screenHeight;
        } else {
            if (tick % 4 <= 1) {
                arrowHidden = true;
                arrowY = (messageActive && unlockedLevel == 0 && scriptStep == 10) ? centerY : screenHeight;
            } else {
                arrowHidden = false;
            }
        }
        drawArrow(graphics, arrowX, arrowY, arrowHidden);
        drawCountdown(graphics);
        drawOverlay(graphics);
        // The timer loses one unit every 10 ticks while the stage runs, the game is not paused and
        // the car is not in states 3 to 5. 35 shows as "00:35", turns red and blinks at 5 or less.
        if (levelRules[unlockedLevel][2] != 0) {
            if (stageState == 1 && !paused && (tick % 10 == 0) && car.state != 3 && car.state != 4 && car.state != 5) {
                timeLeft--;
            }
            int min = 0, sec = 0;
            String msg = null;
            if (timeLeft > 0) {
                min = timeLeft / 60;
                sec = timeLeft % 60;
                msg = new StringBuffer().append(min > 9 ? String.valueOf(min) : new StringBuffer().append("0").append(min).toString()).append(":").append(sec > 9 ? String.valueOf(sec) : new StringBuffer().append("0").append(sec).toString()).toString();
                graphics.setColor(0);
                if (min == 0 && sec <= 5 && sec >= 0) {
                    graphics.setColor(16711680);
                }
            } else {
                graphics.setColor(16711680);
                msg = "00:00";
            }
            // On reaching 0 the car is put in state 5 once; -1 keeps this from repeating.
            if (timeLeft == 0) {
                car.setState(5);
                timeLeft--;
            }
            if (min != 0 || sec > 5 || tick % 2 == 0) {
                graphics.drawString(msg, screenWidth - 1, screenHeight - 1, 40);
            }
        }
        drawHud(graphics, 0, screenHeight - 55);
    }

    /**
     * The count shows for 8 ticks after resetCounter, with a ring that grows 3 pixels per tick.
     */
    private void drawCountdown(Graphics graphics) {
        if (countdownTick < 8) {
            drawText(graphics, Integer.toString(countdownValue), centerX, centerY - (digitSprite.height / 2), true, 1);
            graphics.setColor(16776960);
            int size = Math.max(digitSprite.width, digitSprite.height);
            int offset = 3 * countdownTick;
            graphics.drawArc(centerX - (size / 2) - offset, centerY - (size / 2) - offset, size + (2 * offset), size + (2 * offset), 0, 360);
        }
    }

    private final void resetCounter(int value) {
        countdownValue = value;
        countdownTick = 0;
    }

    /**
     * Level 1 succeeds when stageCleared is set and the car is not in state 5. Other levels need
     * the car in neither state 4 nor 5 and within two car heights of the world's bottom. All need
     * levelRules kills and points, and levels 7 and 8 time left.
     */
    private void evaluateStage() {
	boolean result = true;
	if (unlockedLevel == 7 || unlockedLevel == 8) {
	    if (timeLeft <= 0) {
		result = false;
	    }
	}
	if (stageKills < levelRules[unlockedLevel][0]) {
	    result = false;
	}
	if (car.points < levelRules[unlockedLevel][1]) {
	    result = false;
	}
	if (car.state == 5 || car.state == 4) {
	    if (unlockedLevel != 1) result = false;
	}
	if (car.state == 5 || !stageCleared) {
	    if (unlockedLevel == 1) result = false;
	}
	if (Math.abs(cameraPos[1][1]) + car.topOffset + car.height < worldHeight - 2 * car.height) {
	    if (unlockedLevel != 1) result = false;
	}
	if (unlockedLevel == 0) {
	    // Moves the tutorial to its end so updateObjectives shows the result message.
	    scriptStep = stepThresholds.length;
	}
	if (result) {
	    stageState = 2;
	} else {
	    stageState = 3;
	}
    }

    /**
     * The timer starts from levelRules; level 2 also gives the car 25 shield ticks.
     */
    private void resetStage() {
        objectiveTick = 0;
        stageKills = 0;
        timeLeft = levelRules[unlockedLevel][2];
	if (car != null) {
	    car.topOffset = 0;
	    if (unlockedLevel == 2) car.shieldTicks = 25;
	}
        scriptStep = -2;
        pointedItems.clear();
        stageCleared = false;
        stageState = 0;
        arrowHidden = false;
        Car.engineOn = false;
        if (mode == 3) {
            playSound(-1);
        }
    }

    /**
     * One slot per attempt, so attemptCount must be set first.
     */
    private void resetAttempts() {
        attemptNumber = 0;
        attemptPoints = new int[attemptCount];
    }

    /**
     * After the car stops, crashes or leaves the top of the screen, the stage is judged 36 ticks
     * later. Then each level's script shows messages, and other levels than 11 finish on success
     * or respawn on failure once the message is gone.
     */
    private void updateObjectives() {
	if ((car.state == 5
	    || car.state == 4
	    || car.state == 3 && car.y + car.height <= 0)
	    && stageState == 1) objectiveTick++;
	if (objectiveTick == 36) {
	    evaluateStage();
	    objectiveTick = 0;
	}
        switch (unlockedLevel) {
            case 0:
                if (car.state != 3) {
                    if (scriptStep == -2 && !messageActive && slideY <= (-screenOffset)) {
                        showMessage(texts[37], false);
                        scriptStep++;
                    }
                    if (scriptStep == -1 && !messageActive && car.state == 0) {
                        showMessage(texts[38], false);
                        scriptStep++;
                    }
                    // Each tutorial step starts when layer 1 has scrolled past its threshold.
                    // Example: step 1 at -480 points at kinds 11, 12, 14 and 15 in view and shows
                    // texts[40] with the game paused.
                    if (scriptStep < stepThresholds.length && scriptStep >= 0 && cameraPos[1][1] <= stepThresholds[scriptStep][0]) {
                        pointedItems.clear();
                        for (int i = 1; i < stepThresholds[scriptStep].length; i++) {
                            Listener list = findInView(stepThresholds[scriptStep][i]);
                            for (int j = 0; j < list.size; j++) {
                                pointedItems.add(list.get(j));
                            }
                        }
                        showMessage(texts[39 + scriptStep], true);
                        scriptStep++;
                    }
                }
                if (scriptStep == stepThresholds.length && (stageState == 2 || stageState == 3)) {
                    if (stageState == 2) {
                        commitScore();
                        showMessage(texts[49], false);
                        scriptStep++;
                    }
                    if (stageState == 3) {
                        showMessage(texts[50], false);
                        scriptStep++;
                    }
                }
                break;
            // Runs attemptCount attempts. attemptNumber counts them from 1, so
            // attemptPoints[attemptNumber - 1] stays in range while attemptNumber <= attemptCount.
            case 11:
                if (stageState == 0) {
                    if (attemptNumber == 0 && scriptStep == -2) {
                        showMessage(texts[81], false);
                        scriptStep++;
                        attemptNumber++;
                    }
                }
                if (scriptStep == -1 && !messageActive && car.state == 0) {
                    showMessage(replaceFirst(texts[82], "#X", String.valueOf(attemptNumber)), false);
                    scriptStep++;
                }
                if ((stageState == 2 || stageState == 3) && !messageActive && attemptNumber <= attemptCount && scriptStep == 0) {
                    showMessage(replaceFirst(replaceFirst(texts[83], "#X", String.valueOf(attemptNumber)), "#1234", String.valueOf(car.points)), true);
                    attemptPoints[attemptNumber - 1] = car.points;
                    scriptStep++;
                    attemptNumber++;
                }
                if ((stageState == 2 || stageState == 3) && !messageActive && scriptStep == 1) {
                    if (attemptNumber <= attemptCount) {
                        respawn();
                    } else {
                        // The first attempt with the highest points wins, attempt 1 when all are
                        // 0. Any two attempts with equal points count as a tie, not only equal
                        // best scores.
                        int bestIndex = 0, bestPoints = 0;
                        boolean tie = false;
                        for (int i = 0; i < attemptPoints.length; i++) {
                            if (attemptPoints[i] > bestPoints) {
                                bestPoints = attemptPoints[i];
                                bestIndex = i;
                            }
                        }
                        for (int i = 0; i < attemptPoints.length; i++) {
                            for (int j = 0; j < attemptPoints.length; j++) {
                                if (i == j) {
                                    continue;
                                }
                                if (attemptPoints[i] == attemptPoints[j]) {
                                    tie = true;
                                    break;
                                }
                            }
                        }
                        if (tie) {
                            showMessage(texts[91], true);
                        } else {
                            showMessage(replaceFirst(texts[84], "#X", String.valueOf(bestIndex + 1)), true);
                        }
                    }
                    scriptStep++;
                }
                if ((stageState == 2 || stageState == 3) && !messageActive && scriptStep == 2) {
                    levelFinished = false;
                    finishRound();
                }
                break;
            default:
                if (stageState == 0 && scriptStep == -2 && slideY <= (-screenOffset)) {
                    // Each level from 1 to 10 has three texts from 51 + (level - 1) * 3: opening,
                    // success and failure; level 2 uses 54, 55 and 56.
                    showMessage(texts[51 + ((unlockedLevel - 1) * 3)], false);
                    scriptStep++;
                }
                if (stageState == 2 && scriptStep == -1) {
                    commitScore();
                    // The last level has no next one to unlock.
                    if (unlockedLevel < unlockedFlags.length - 1) {
                        unlockedFlags[unlockedLevel + 1] = true;
                    }
                    saveUnlocks();
                    showMessage(texts[52 + ((unlockedLevel - 1) * 3)], false);
                    scriptStep++;
                }
                if (stageState == 3 && scriptStep == -1) {
                    showMessage(texts[53 + ((unlockedLevel - 1) * 3)], false);
                    scriptStep++;
                }
                break;
        }
        if (unlockedLevel != 11) {
            if (stageState == 2 && !messageActive) {
                levelFinished = false;
                finishRound();
            }
            if (stageState == 3 && !messageActive) {
                respawn();
            }
        }
    }

    /**
     * The total keeps one best result per level: improving a level from 300 to 450 adds 150. The
     * new best, the total and the high-score table are saved.
     */
    private void commitScore() {
        if (car.points > bestScores[unlockedLevel]) {
            score -= bestScores[unlockedLevel];
            score += car.points;
            bestScores[unlockedLevel] = car.points;
            saveScores();
            saveRecord(String.valueOf(score), 4);
            insertHighscore();
        }
    }

    /**
     * Only an object's first touch counts, while its trigger tick is 0. Levels 1, 3, 4 and 6 count
     * kills of their own kind; in level 1, kind 12 near the world's bottom clears the stage with
     * ten bursts.
     */
    private void countHit(Behavior enemy) {
        if (enemy.getTriggerTick() != 0) {
            return;
        } else {
            switch (unlockedLevel) {
                case 1:
                    if (enemy.getKind() == 27) {
                        stageKills++;
                        resetCounter(stageKills);
                    }
                    if (enemy.getKind() == 12) {
                        if (enemy.getStartY() >= worldHeight - 2 * car.height) {
                            stageCleared = true;
                            for (int i = 0; i < 10; i++) {
                                createEffect(25, 43, Math.abs(cameraPos[1][0]) + enemy.getX() - 10 + randomRange(0, enemy.getWidth() + 10), Math.abs(cameraPos[1][1]) + enemy.getY() - 10 + randomRange(0, enemy.getHeight()));
                            }
                            enemy.setActive(false);
                        }
                    }
                    return;
                case 3:
                    if (enemy.getKind() != 23) {
                        return;
                    }
                    stageKills++;
                    resetCounter(stageKills);
                    return;
                case 4:
                    if (enemy.getKind() != 22) {
                        return;
                    }
                    stageKills++;
                    resetCounter(stageKills);
                    return;
                case 6:
                    if (enemy.getKind() != 25) {
                        return;
                    }
                    stageKills++;
                    resetCounter(stageKills);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Collects layer 1 objects of one kind inside the screen, with margins of 67 pixels left and
     * 80 above.
     */
    private Listener findInView(int kind) {
        Listener found = new Listener();
        for (int i = cameraPos[1][2]; i < cameraPos[1][2] + cameraPos[1][3]; i++) {
            Behavior obj = objects.get(i);
            if (obj.getX() < screenWidth) {
                if (obj.getX() + 67 > 0) {
                    if (obj.getY() + 80 > 0) {
                        if (obj.getY() < screenHeight) {
                            if (obj.getKind() == kind) {
                                found.add(obj);
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The group starts at the sum of earlier group sizes: group 3 spans names 19 to 70. For group
     * 3 only flagged names are loaded, so flags must hold one entry per name in the group.
     */
    private static void loadAssets(int group, int[] flags) {
        int idx = 0;
        int count = resourceGroups[group];
        for (int i = 0; i < group; i++) {
            idx += resourceGroups[i];
        }
        for (int i = idx; i < idx + count; i++) {
            if (group == 3) {
                if (flags[i - idx] == 1) {
                    Display.loadCached(resourceNames[i]);
                }
            } else {
                Display.loadCached(resourceNames[i]);
            }
        }
    }

    /**
     * Builds a sprite from resource index with its frame size and sets the origin at its centre.
     */
    public static AnimSprite createSprite(int index) {
        AnimSprite sprite = new AnimSprite(Display.loadImage(resourceNames[index]), resourceSizes[index][0], resourceSizes[index][1]);
        sprite.setOrigin(sprite.width / 2, sprite.height / 2);
        return sprite;
    }
}
