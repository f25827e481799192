/*
 * Runs the whole game on one canvas: initActors starts a thread whose run() asks for a repaint at
 * most once every 75 ms and then re-queues itself with callSerially, so each paint() is one frame.
 * Each frame, paint() takes one key snapshot from the key queue, then dispatches on the screen
 * number to update and draw that screen. setScreen loads and frees the images each screen needs
 * and resets the per-screen counters. Game objects live in a fixed pool of 200 actors, kept on
 * doubly linked active and free lists, and updateLevel activates stage actors whose boxes enter
 * the view rectangle. Stage data loads over many frames in updateLoading, and scores and progress
 * are kept in the "score" and "Level" record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all fields are static, so screen state, pools and images outlive any single call;
 * musicOn, music, fireHeldKeys and the two menu icon arrays are the only per-instance fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * When true, startup begins at the logo screen 0 instead of the loading screen 47, and
     * loadStrings appends extra '|'-separated lines to texts[85].
     */
    static boolean demoMode = true;

    /**
     * Counts gameplay frames while GameFlow.progress[0] is below 2; once it passes 1333, screen 10
     * calls gameFlow.next() instead of running that frame.
     */
    private static int idleTickCount;

    // When set, text is drawn with the system font instead of the bitmap font
    static boolean useSystemFont = false;

    // Resource path table for the sprite slots
    private static String[] resourcePaths = new String[]{
            "/player", "/enemy1", "/enemy2", "/enemy3", "/enemy4", "/enemy5", "/enemy6",
            "/enemy7", "/enemy8", "/enemy9", "/enemy10", "/enemy11", "/enemy12",
            "/bo1", "/bo2", "/bo3", "/bo4", "/bo5", "/bo6",
            "/xr", "/e_bo1", "/e_bo2", "/e_b", "/laser", "/item", "/p_b", "/p_fh", "/p_man",
            "/b_m", "/p_b_b", "/b_hint", "/dialog"
    };

    // Global sprite slots
    public static Sprite[] spriteSlots = new Sprite[32];

    // All loaded sprite definitions
    static SpriteData[] spriteDefs;
    // Packed asset data for the current stage
    static byte[] packedData;
    /**
     * Start offset of each stage actor's record inside packedData, indexed by stage actor number;
     * filled by loadSections.
     */
    static int[] actorOffsets;
    /**
     * Activation box of each stage actor as four shorts x1, y1, x2, y2 at index i << 2, read from
     * record bytes 14 to 21. A box whose x1 equals x2 never passes the visibility test in
     * updateLevel.
     */
    static short[] actorBoxes;

    // Doubly-linked lists of active and free actors
    private static int resCount;
    /**
     * Fixed pool of 200 Actor objects, made once in initActors and reused; an actor's position in
     * this array is the pool index that deactivateActor takes.
     */
    static Actor[] actors;
    /**
     * Next link for whichever list the index is on, active or free; -1 ends a list. Activating or
     * releasing an actor only moves its index between the two lists and never allocates.
     */
    static short[] nextActor;
    /**
     * Previous link matching nextActor; the head of each list holds -1 here, which is how
     * unlinking knows when it must move the head itself.
     */
    private static short[] prevActor;
    /**
     * First index of the active list, -1 when nothing is active. New actors are pushed at the
     * front, so a walk from here meets the newest actor first.
     */
    static int listHead;
    /**
     * First index of the free list, -1 when all 200 actors are in use; activateActor always takes
     * this entry.
     */
    private static int freeHead;
    // Links of the depth-sorted render list
    private static short[] sortNext;
    /**
     * Walk cursor shared by updateLevel and drawLevel. Reading the next index before acting on the
     * current one lets an actor be released during its own update without breaking the walk.
     */
    private static int tempNext;
    /**
     * Negative link value for actors that have no stage slot. It starts at -i - 64 and drops by 64
     * each time such an actor is released, so each reuse of an index carries a different value;
     * for index 3 it is -67, then -131.
     */
    private static int[] actorTags;
    /**
     * Number of actors on the active list: activateActor adds one, deactivateActor subtracts one
     * and resetActors sets it to zero.
     */
    private static int activeCount;

    // Scrolling background images
    private static Image[] bgImages = new Image[3];
    // Background vertical offsets
    private static int[] bgOffsets = new int[3];

    // Section tables of the packed stage data
    private static int sectionCount;
    /**
     * Id of each section of the stage data.
     */
    private static short[] sectionIds;
    /**
     * Entry count of each section, stored as a signed byte.
     */
    private static byte[] sectionSizes;
    /**
     * For each section, one short per entry, read just before that entry's frame bytes.
     */
    private static short[][] sectionData;
    /**
     * For each section and entry, the raw frame bytes, eight per record.
     */
    private static byte[][][] sectionFrames;

    // Scroll/focus state
    static int focusActor;
    /**
     * Horizontal camera offset in pixels; it stays at 0 except while the screen shakes or the
     * horizontal limits apply.
     */
    static int scrollX;
    /**
     * Vertical camera position in map pixels. It grows by scrollDx each frame while scrolling, and
     * the HUD progress marker is derived from it.
     */
    static int scrollY;
    // Screen-visible rectangle (x1,y1,x2,y2)
    private static short[] viewRect = new short[4];
    /**
     * Left and right camera limits; both must differ from -1 for updateLevel to clamp the camera
     * and the player.
     */
    private static int minScrollX;
    private static int maxScrollX;
    /**
     * scrollX of the previous frame, restored when the right screen edge would reach maxScrollX.
     */
    private static int lastScrollX;
    // Scrolling flag
    static boolean scrolling = false;
    /**
     * Counters advanced by scrollDy and bgSpeed in every updateLevel call, whether or not
     * scrolling is on; initScroll seeds both from the starting scroll row.
     */
    private static int camBaseX = 0;
    private static int camBaseY = 0;
    /**
     * Pixels added to scrollY per frame while scrolling; initScroll sets it to 1. It is also
     * subtracted from bgSpeed to give the trail speed.
     */
    static int scrollDx;
    static int scrollDy;
    /**
     * Set to 3 by initScroll; the trail end falls behind at bgSpeed - scrollDx pixels per frame.
     */
    static int bgSpeed;

    /**
     * Number of stage actor records, read from the first two bytes of packedData; it bounds
     * actorFlags, actorBoxes and actorSlots.
     */
    private static int actorCount;
    /**
     * Flag bits of each stage actor: 0x10 skips the box test, and 4 or 0x400 stop automatic
     * activation when the box comes into view.
     */
    static int[] actorFlags;
    /**
     * Current stage, 0 to 5. It indexes scrollThresholds, highScores and the star bytes saveData[4
     * + stage], and it picks the slice of "/c" and the boss sprite.
     */
    static int stage;
    /**
     * For each stage actor, the pool index of its live actor or -1; activateActor refuses a second
     * copy unless forced.
     */
    private static short[] actorSlots;
    /**
     * Frames since resetLevel, counted only on the screens where updateLevel scrolls.
     */
    private static int frameCounter;
    // Key sequence that sets fireHeld on the main menu
    private int[] fireHeldKeys = new int[]{0x20, 0x80, 0x800, 0x2000};
    /**
     * Position reached in fireHeldKeys. A press of any other key leaves it unchanged, and it
     * returns to 0 only when the sequence completes.
     */
    private static int fireHeldStep;
    static boolean fireHeld = false;

    /**
     * Stage actor index that is activated even when its box is off screen, as long as its flag
     * 0x400 is clear; -1 matches no actor.
     */
    private static int lockedActor = -1;

    // Screen shake state
    private static boolean shaking = false;
    /**
     * Frames of shaking left; startShake sets 4.
     */
    private static int shakeTime = 0;
    /**
     * Step of the current shake, flipped in sign every frame so that scrollX alternates.
     */
    private static int shakeDir = 4;

    /**
     * When set, the next run() call ends the application instead of painting.
     */
    static boolean exitRequested;

    /**
     * Clock reading taken at the start of the current run() call.
     */
    private static long lastFrameTime;
    /**
     * Time of the last repaint request; compared with the clock to space frames 75 ms apart.
     */
    private static long lastPaintTime;

    static int energy = 10;
    // Scroll distance of each stage, used by the HUD progress marker
    private static int[] scrollThresholds = new int[]{0xb40, 0xf00, 0x1400, 0x1900, 0x1e00, 0x2300};

    /**
     * The two logo frames, loaded on first use by screen 0 and dropped before leaving it.
     */
    private static Image[] logoImages;
    private static GameFlow gameFlow = new GameFlow();

    /**
     * Step counter of both the startup load (screen 47) and the stage load (screen 9); both
     * loading bars show it as a percentage of 100. setScreen resets it to 0.
     */
    private static int loadPhase = 0;
    /**
     * Number of the active screen; paint() dispatches on it, and in this class only setScreen
     * writes it.
     */
    static int screen;
    /**
     * Frames since the last setScreen. It does not advance on the pause screen 11, so blinking and
     * reveal timing freeze there.
     */
    static int tickCount = 0;
    /**
     * Frames since the last setScreen, advanced on every screen including pause; it drives the
     * volume knob and the page arrow animation.
     */
    private static int animTick = 0;

    // Graphics context used by helper drawing routines
    static Graphics screenGraphics;

    // Title slide-in state
    private static int titleX = 240;
    /**
     * Pixels the title moves left per frame; it grows by titleAccel each frame up to
     * titleMaxSpeed.
     */
    private static int titleSpeed = 15;
    private static int titleAccel = 3;
    private static int titleMaxSpeed = 30;
    /**
     * Set when titleX reaches 0 or less; from then on titleX takes the bounceSteps values, one per
     * frame.
     */
    private static boolean titleArrived = false;
    private static int bounceIndex = 0;
    /**
     * Bounce positions after arrival, after which the title screen 1 opens. With these values the
     * title is drawn at 240, 225, 207, 186, 162, 135, 105, 75, 45, 15, -15, then 10, 0, 6, 0, 3.
     */
    private static byte[] bounceSteps = new byte[]{0xa, 0, 6, 0, 3, 0};

    /**
     * True when a stage restarts from the failure screen; updateLoading then goes straight to
     * gameplay and skips the intro dialogue. The upgrade screen clears it when it starts a stage.
     */
    private static boolean retrying;
    // Game-over panel timer
    private static int slideTime;

    // Loading screen images
    private static Image[] loadingImages = new Image[3];

    // Menu/UI images
    static Image[] menuImages = new Image[23];

    /**
     * Sound question image shown on screen 2.
     */
    private static Image soundImage;
    /**
     * Strip of seven soft-key labels stacked vertically; drawBottomBar cuts row n out of it, so
     * the label values are row numbers.
     */
    private static Image optionsImage;

    /**
     * HUD pieces: 0 the panel at the right edge, 1 the hit point icon, 2 the progress marker, 3
     * the rank bar.
     */
    private static Image[] hudImages = new Image[4];
    /**
     * Failure caption drawn by drawFailCurtain.
     */
    private static Image failImage;

    // Menu item buttons
    private static Image[] menuItemImages = new Image[2];

    // Upgrade screen images
    private static Image[] upgradeImages = new Image[20];

    // Main menu item icons
    private byte[] mainMenuIcons = new byte[]{1, 0, 2, 3, 4, 5};
    // Main menu description text indices
    private static byte[] mainMenuTexts = new byte[]{0x53, 0x52, 0x54, 0x58, 0x55, 0x57};
    // Pause menu description text indices
    private static byte[] pauseMenuTexts = new byte[]{0x53, 0x59, 0x58, 0x57};
    // Pause menu item icons
    private byte[] pauseMenuIcons = new byte[]{1, 6, 3, 5};

    /**
     * Trail image drawn over the layered background and cut off at Actor.trailEnd.
     */
    private static Image trailImage;

    // Upgrade panel positions
    private static short[][] menuPositions = new short[][]{
            {0x6b, 0x22}, {0x35, 0x50}, {0x35, 0x8e}, {0x35, 0xcc}, {0x6b, 0xf6}
    };
    /**
     * Offsets from an upgrade panel's corner to its minus button, item icon, plus button and level
     * digits, in the order of the part switch.
     */
    private static byte[][] menuOffsets = new byte[][]{{4, 10}, {0x13, 5}, {0x30, 10}, {0x10, 0x28}};

    // Scrolling item name strip
    private static Image nameImage;
    /**
     * Graphics of nameImage; both are created together the first time screen 49 opens with
     * nameImage empty.
     */
    private static Graphics nameGraphics;

    // Number of revealed characters of the current dialogue page
    private static int textPos;
    /**
     * Its length of 6 bounds the menuIndex counter that drawDialogue cycles while text is still
     * revealing.
     */
    private static byte[] cursorFrames = new byte[]{0, 0, 0, 1, 1, 1};
    /**
     * Set when the last page has been reached, either by drawDialogue revealing it or by a key
     * press. It blocks the first-press reveal and stops the portrait animation.
     */
    private static boolean dialogueEnded = false;
    /**
     * Set by the first confirm press on a dialogue screen: the page is shown at once and pages
     * stop advancing on their own.
     */
    private static boolean textDone = false;
    /**
     * Portrait shown beside dialogue; updateLoading gives it sprite definition 31, and
     * drawDialogue switches its expression with show().
     */
    private static Actor dialogActor = new Actor();
    /**
     * Pixel width of nameText in the strip font, measured by setNameStrip.
     */
    private static int nameWidth;
    /**
     * Current x of the scrolling name inside nameImage.
     */
    private static int nameX;
    private static String nameText;
    /**
     * x the name restarts from; every call shown passes the strip width.
     */
    private static int nameStartX;
    /**
     * Left edge the name must fully pass before it restarts; setNameStrip always sets 0.
     */
    private static int nameEndX;
    private static int nameY;

    /**
     * Full-screen backdrop behind the title, menus and upgrade screens. It is loaded lazily in
     * several places because unloadUpgradeImages and unloadTitleImages both drop it.
     */
    static Image titleImage;
    private static Image introImage;
    /**
     * The two parts of the "press any key" prompt; the second part blinks.
     */
    private static Image[] anykeyImages = new Image[2];

    // Menu slide-in animation state
    private static int menuSlideX;
    /**
     * Current y of the menu panel; 240 is below the screen and 20 is its resting place.
     */
    private static int menuSlideY;
    /**
     * Set when the panel first reaches y 20; until then the up and down keys on the main menu are
     * ignored.
     */
    private static boolean slideDone;
    /**
     * Page of wrappedLines being shown; dialogue screens move it forward and menus page it both
     * ways.
     */
    static int lineIndex = 0;
    /**
     * 150 by 120 offscreen image for panel text. It is drawn to the screen turned 90 degrees, so
     * its rows become screen columns.
     */
    static Image textBuffer;
    static Graphics textGraphics;
    /**
     * True while the panel slides in; false makes drawMenuFrame slide it out and then restart with
     * the new selection.
     */
    private static boolean slidingIn;
    /**
     * Bounce positions after the panel arrives at 20, one per frame.
     */
    private static short[] slideSteps = new short[]{0x1e, 0x14, 0x19};
    /**
     * Next index into slideSteps.
     */
    private static int slideStep;
    // Menu item whose description is shown
    private static int shownItem;

    // Bottom bar label indices
    private static int noLabel = -1;
    /**
     * Each label value is a row of optionsImage for drawBottomBar; noLabel, -1, leaves that side
     * of the bar empty.
     */
    private static int labelOn = 0;
    private static int labelOff = 1;
    private static int labelRetry = 2;
    static int labelOk = 3;
    static int labelBack = 4;
    private static int labelMenu = 6;

    /**
     * Set by the new-game item; when the notice on screen 50 closes, the upgrade preview is
     * rebuilt only if this is set.
     */
    private static boolean noticeFromNewGame = false;
    // Bitmap font state
    private static Sprite currentFont;
    /**
     * Bitmap fonts held as Sprites; drawText uses entry 1, or entry 0 when bigFontFlag is set.
     */
    private static Sprite[] fontSprites = new Sprite[3];
    /**
     * Added to glyph indices as fontOffset * fontCharCount; drawText resets it to 0.
     */
    private static int fontOffset;
    /**
     * Row step between text lines, set to the system font height plus 2.
     */
    private static int lineHeight;
    /**
     * Characters of the active bitmap font in glyph order; a character's position here is its
     * glyph number.
     */
    private static String fontChars = "";
    private static int fontCharCount;
    /**
     * System font, bold, small size code 8.
     */
    private static Font smallFont = Font.getFont(0, 1, 8);
    /**
     * System font, bold, size code 16, which is Font.SIZE_LARGE.
     */
    private static Font mediumFont = Font.getFont(0, 1, 16);
    /**
     * Font chosen by drawText on the system-font path.
     */
    private static Font activeFont;
    /**
     * Reset to false at the start of every drawText call, so drawText always takes the small
     * system font or bitmap font 1.
     */
    private static boolean bigFontFlag;
    // Glyph index and known-glyph flag buffers
    private static short[] glyphIndices = new short[200];
    /**
     * glyphIndices holds each character's glyph index by its position within the line, and
     * glyphKnown marks, by position in the whole string, whether the character was found in
     * fontChars; both hold 200 entries.
     */
    private static boolean[] glyphKnown = new boolean[200];
    /**
     * Whether music may play; playMusic does nothing while it is false.
     */
    private boolean musicOn;
    /**
     * Selection on the menus and the upgrade screen. It is also reused as the curtain height on
     * screens 37, 53 and 54, and as a 0 to 5 counter while dialogue text is revealing.
     */
    private static int menuIndex;
    /**
     * Ten bytes saved as record 1 of "Level": 0 the stage to continue from, 1 weapon, 2 rank, 3
     * bonus, and 4 to 9 the best star count of each stage.
     */
    private static byte[] saveData = new byte[10];
    /**
     * Best score of each of the six stages.
     */
    private static int[] highScores = new int[6];
    /**
     * Scores in stored form: five decimal digits per score for six scores, 30 bytes.
     */
    private static byte[] scoreBytes = new byte[30];
    /**
     * Key bits held in the snapshot taken this frame.
     */
    private static int keysDown;
    /**
     * Key bits that went down this frame; isPressed tests these, so each press acts for exactly
     * one frame.
     */
    private static int keysPressed;
    /**
     * Key bits pressed a second time within four frames of the first press; set for one frame.
     */
    private static int keysRepeat;
    /**
     * Last pressed key bits, kept as the candidate for a quick second press.
     */
    private static int keyCandidate;
    /**
     * Frames since keyCandidate was set.
     */
    private static int holdTicks;
    /**
     * Live key bits, updated by the key events.
     */
    private static int rawKeys;
    /**
     * Ring of key snapshots, queued on every key event so that presses shorter than a frame still
     * reach paint().
     */
    private static int[] keyQueue = new int[6];
    /**
     * Write position in keyQueue.
     */
    private static int queueHead;
    /**
     * Read position in keyQueue; it equals queueHead when the queue is empty.
     */
    private static int queueTail;
    /**
     * Movement paths read from "/path": for each path, a list of points of seven shorts each.
     */
    static short[][][] paths;
    /**
     * Two bytes per path, read after its point count.
     */
    static byte[][] pathInfo;
    /**
     * Hit points of each actor kind, read from "/cfValue".
     */
    static short[] hitPointsByKind = new short[90];
    /**
     * Score of each actor kind, read from "/cfValue".
     */
    static short[] scoreByKind = new short[90];
    // Offset table of the stage sections in "/c"
    private static byte[] sectionEnds;
    /**
     * Number of four-byte end offsets at the start of "/c".
     */
    private static int sectionEndCount;
    /**
     * String table from "/s". Many entries are parsed as numbers, such as kill targets, table
     * counts and per-stage values.
     */
    public static String[] texts;
    /**
     * Pages produced by wrapText; the lines within a page are separated by '|'.
     */
    static String[] wrappedLines;
    /**
     * Type byte of each entry in "/a"; a set high bit marks an entry that reuses the definition at
     * the index in the low seven bits.
     */
    private static byte[] spriteDefTypes;
    private static DataInputStream dataStream;
    /**
     * Source of numbers for randomRange.
     */
    private static Random rng = new Random();
    // Music objects
    private Player music = null;
    /**
     * Track names for playMusic; ".mid" is appended to form the resource name, so track 1 reads
     * "game_start_star.mid".
     */
    private static String[] musicNames = new String[]{"menu_bgm", "game_start_star", "game_over", "game_title"};
    /**
     * Volume step from 0 to 4; playMusic sets the player volume to musicLevel * 25, so 0 to 100.
     */
    private static int musicLevel = 0;


    /**
     * Resets the flow when GameFlow.progress[0] is at most 1, then opens the logo screen or the
     * loading screen. The actor arrays stay null until initActors runs.
     */
    public GameCanvas() {
        if (GameFlow.progress[0] <= 1) {
            GameFlow.flowStart = 0;
            gameFlow.reset();
        }

        String vendor = RA.midlet.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            vendor.indexOf("sammy");
        }

        if (demoMode) {
            setScreen(0);
        } else {
            setScreen(47);
        }

        setFullScreenMode(true);
    }

    /**
     * Creates the actor pool and starts the frame loop. The new thread calls run() once; from then
     * on run() keeps itself going through callSerially.
     */
    final void initActors() {
        // Actor instance pool
        actors = new Actor[200];
        nextActor = new short[200];
        prevActor = new short[200];
        sortNext = new short[200];
        actorTags = new int[200];

        for (int i = 0; i < 200; i++) {
            actors[i] = new Actor();
        }
        loadPhase = 0;

        new Thread(this).start();
    }

    /**
     * Frame pacing: a repaint is requested only when 75 ms have passed since the last one, or when
     * the clock has gone backwards.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        if (!exitRequested) {
            if (lastFrameTime >= lastPaintTime + 75L || lastFrameTime < lastPaintTime) {
                if (screen == 9) {
                    // On the stage loading screen the last paint time is set 70 ms into the past,
                    // so the next repaint is due only 5 ms later and loading steps run almost back
                    // to back. With the clock at 1000, lastPaintTime becomes 930 and the next
                    // repaint is due at 1005.
                    lastPaintTime = System.currentTimeMillis() + 5L - 75L;
                } else {
                    lastPaintTime = System.currentTimeMillis();
                }
                repaint();
            }

            // callSerially runs this method again after the pending repaint has been serviced,
            // which keeps the loop going.
            Display.getDisplay(RA.midlet).callSerially(this);
        } else {
            // Once exitRequested is set, the loop is not rescheduled and the application ends.
            RA.midlet.destroyApp(true);
        }
    }

    /**
     * When the application loses the display during gameplay, it switches to the pause menu; music
     * stops on every screen.
     */
    protected final void hideNotify() {
        if (screen == 10) {
            setScreen(11);
        }

        stopMusic();
    }

    /**
     * Restores music when the canvas is shown again: menu, upgrade and flow screens get track 0,
     * while gameplay, pause and failure screens get track 1. playMusic ignores both while musicOn
     * is false.
     */
    protected final void showNotify() {
        if (screen == 7 || screen == 26 || screen == 55 || screen == 50 || screen == 49) {
            playMusic(0, -1);
            return;
        }

        if (screen == 10 || screen == 11 || screen == 53 || screen == 54) {
            playMusic(1, -1);
        }

    }

    // Put every actor back into the free list
    private static void resetActors() {
        // actorSlots is left as it is; callers that reuse the stage table clear it themselves, as
        // resetLevel does.
        activeCount = 0;

        for (int i = 0; i < 200; i++) {
            // Chain the free list
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actors[i].slot = -1;
            actors[i].clearSlot();
            // Tags for actors without a level slot
            actorTags[i] = -i - 64;
        }

        // The loop already set prevActor[0] to -1 but set nextActor[199] to 200; both ends of the
        // free list are set to -1 here.
        prevActor[0] = -1;
        nextActor[199] = -1;
        // Active list is empty
        listHead = -1;
        // Free list starts at the first actor
        freeHead = 0;
    }

    // Pull an actor out of the free list and activate it
    static Actor activateActor(int levelSlot, boolean force) {
        // Always takes the head of the free list; -1 means all 200 actors are active, and nothing
        // is created.
        short index = (short) freeHead;
        if (index < 0) {
            return null;
        }
        boolean allowed;
        // A stage actor that is already alive in actorSlots is not duplicated unless force is set;
        // actors with a negative levelSlot are always allowed.
        if (levelSlot >= 0 && !force && actorSlots[levelSlot] >= 0) {
            allowed = false;
        } else {
            allowed = true;
        }

        try {
            // attach can still refuse; in that case the actor stays on the free list and no links
            // change.
            if (!allowed || !actors[index].attach(index, levelSlot)) {
                return null;
            }
            if (levelSlot >= 0) {
                // Register the slot
                actorSlots[levelSlot] = index;
            } else {
                // Actors without a stage slot take their tag as the link value. levelSlot then
                // becomes that negative tag, so the onActivate call below is skipped for them.
                actors[index].linkSlot = actorTags[index];
                levelSlot = actors[index].linkSlot;
            }
            // Remove the actor from the free list
            freeHead = nextActor[index];
            // The index was the free head, so only the new free head's back link needs clearing.
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            // Insert at the front of the active list
            nextActor[index] = (short) listHead;
            // The actor is pushed on the front of the active list, and the previous head links
            // back to it.
            if (listHead >= 0) {
                prevActor[listHead] = index;
            }
            listHead = index;
            activeCount++;

            if (levelSlot >= 0) {
                actors[index].onActivate();
            }

            return actors[index];
        } catch (Exception e) {
            System.out.println("ActorActivate Exception");
            e.printStackTrace();
            return null;
        }
    }

    // Return a finished actor to the pool
    static Actor deactivateActor(int index) {
        // Takes a pool index. If detach refuses, nothing changes and null is returned.
        try {
            if (!actors[index].detach()) {
                return null;
            }
            int levelSlot;
            // A stage actor frees its slot, so updateLevel may activate it again when it meets the
            // view and its flags allow; an actor without a slot moves its tag down by 64.
            if ((levelSlot = actors[index].linkSlot) >= 0) {
                actorSlots[levelSlot] = -1;
            } else {
                actorTags[index] -= 64;
            }

            // Unlinks the actor from the active list; with no previous entry it was the head, so
            // listHead moves on.
            if (prevActor[index] >= 0) {
                nextActor[prevActor[index]] = nextActor[index];
            } else {
                listHead = nextActor[index];
            }

            if (nextActor[index] >= 0) {
                prevActor[nextActor[index]] = prevActor[index];
            }

            // Push onto the free list
            prevActor[index] = -1;
            // The released index becomes the new free head, so it is the next one activateActor
            // hands out.
            nextActor[index] = (short) freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) index;
            }

            freeHead = index;
            activeCount--;
            return actors[index];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the three background layers of a zero-based level from "/background" + (level + 1) +
     * "_" + layer + ".png", so stage 2 layer 3 reads "/background3_3.png". Only empty slots are
     * loaded, which is why updateLoading clears bgImages first, and every layer offset restarts at
     * 0.
     */
    private static void loadBackgrounds(int level) {
        try {
            for (int layer = 1; layer <= 3; layer++) {
                if (bgImages[layer - 1] == null) {
                    bgImages[layer - 1] = Image.createImage((new StringBuffer("/background")).append(level + 1).append("_").append(layer).append(".png").toString());
                }
                bgOffsets[layer - 1] = 0;
            }

        } catch (Exception e) {
            System.out.print("MapCreate Exception");
        }
    }

    // Initialize camera scrolling
    static void initScroll() {
        // Scroll speeds: scrollY advances 1 pixel per frame, and the two camera counters advance 2
        // and 3.
        scrollDx = 1;
        scrollDy = 2;
        bgSpeed = 3;
        // Player positions are 8-bit fixed point. The view starts 179 pixels above the player, or
        // 160 on screen 36, and never above map row 0; a player at y 0x10000, which is 256 pixels,
        // starts the view at row 77.
        int top = Actor.player.posY >> 8;
        if (screen != 36) {
            top -= 179;
        } else {
            top -= 160;
        }

        if (top <= 0) {
            top = 0;
        }
        scrollX = 0;
        scrollY = top;

        // Both camera counters start from the same starting row.
        camBaseX = top;
        camBaseY = scrollY;
        // View rectangle, 240 by 320 from the scroll position, used by the first activation check.
        viewRect[0] = (short) scrollX;
        viewRect[1] = (short) scrollY;
        viewRect[2] = (short) (scrollX + 240);
        viewRect[3] = (short) (scrollY + 320);

        scrolling = true;

        shaking = false;
    }

    private static void resetLevel() {
        // Empties the actor pool and forgets the player and the focus actor. Outside the upgrade
        // screen 49, the loop needs actorSlots to hold actorCount entries.
        resetActors();

        Actor.player = null;

        frameCounter = 0;

        focusActor = -1;

        // The upgrade screen keeps the slot table
        if (screen != 49) {
            for (int i = 0; i < actorCount; i++) {
                actorSlots[i] = -1;
            }
        }

        // Disable horizontal limits
        minScrollX = -1;
        maxScrollX = -1;

        shaking = false;

        // A zero view rectangle fails the view[0] != view[2] test, so until updateLevel rebuilds
        // it, only actors flagged 0x10 or lockedActor can activate.
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();

    }

    /**
     * One simulation step. It updates every active actor, then, on stage screens, activates stage
     * actors that came into view, applies the shake and the horizontal limits, rebuilds the view
     * rectangle and scrolls. Activation uses the rectangle built by the previous call.
     */
    private static void updateLevel() {
        // Walk all active actors; the next link is read first since an update may free the actor
        for (int index = listHead; index >= 0; index = tempNext) {
            tempNext = nextActor[index];
            actors[index].update();
        }

        // Screens 49, 47 and 50 only animate the active actors: no stage actors spawn and nothing
        // scrolls there.
        if (screen != 49 && screen != 47 && screen != 50) {
            try {
                for (int i = 0; i < actorCount; i++) {
                    int flags = actorFlags[i];
                    // Only stage actors with no live actor are checked.
                    if (actorSlots[i] < 0) {
                        boolean visible = true;
                        if ((flags & 0x10) == 0) {
                            short[] view = viewRect;
                            short[] box = Actor.tmpBox;
                            box[0] = actorBoxes[i << 2];
                            box[1] = actorBoxes[(i << 2) + 1];
                            box[2] = actorBoxes[(i << 2) + 2];
                            box[3] = actorBoxes[(i << 2) + 3];
                            // Strict overlap of the actor box and the view, so touching edges do
                            // not count. With the view 0,100,240,420, the box 10,410,40,440
                            // overlaps, because 100 < 440 and 420 > 410.
                            visible = view[0] != view[2] && box[0] != box[2] && view[0] < box[2] && view[2] > box[0]
                                    && view[1] < box[3] && view[3] > box[1];
                        }

                        // Visible actors spawn unless flag 4 or 0x400 is set; lockedActor also
                        // spawns off screen, but 0x400 still blocks it.
                        if (visible && (flags & 4) == 0 && (flags & 0x400) == 0) {
                            activateActor(i, false);
                        } else if (lockedActor == i && (flags & 0x400) == 0) {
                            activateActor(i, false);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("LevalUpdate Exception");
                e.printStackTrace();
            }

            if (shaking) {
                // The step flips sign before it is added, so after startShake scrollX runs -4, 0,
                // -4, 0 over four frames, and shaking ends on the fourth.
                shaking = --shakeTime > 0;
                shakeDir = -shakeDir;
                scrollX += shakeDir;
            }
            // Horizontal limits apply only when both ends are set. Actor.player must exist then,
            // because its position is clamped too.
            if (minScrollX != -1 && maxScrollX != -1) {
                if (scrollX <= minScrollX) {
                    scrollX = minScrollX;
                }

                // Instead of clamping at the right edge, the previous frame's scrollX is restored.
                if (scrollX + 240 >= maxScrollX) {
                    scrollX = lastScrollX;
                }

                // Keep the player inside the limits
                if (Actor.player.posX >> 8 <= minScrollX) {
                    Actor.player.posX = minScrollX << 8;
                }

                if (Actor.player.posX >> 8 >= maxScrollX) {
                    Actor.player.posX = maxScrollX << 8;
                }
            }

            // Keeps this frame's position for the right-limit restore and publishes the view used
            // by the next activation pass.
            lastScrollX = scrollX;
            viewRect[0] = (short) scrollX;
            viewRect[1] = (short) scrollY;
            viewRect[2] = (short) (scrollX + 240);
            viewRect[3] = (short) (scrollY + 320);

            if (scrolling) {
                // scrollY advances after the rectangle is built, so the view lags the scroll by
                // one frame.
                scrollY += scrollDx;
            }
            if (scrolling) {
                // The three layers drift up 1, 2 and 3 pixels per frame and wrap to 0 once they
                // have moved a full image height; bgImages must be loaded whenever scrolling is
                // on.
                bgOffsets[0]--;
                if (bgOffsets[0] < -bgImages[0].getHeight()) {
                    bgOffsets[0] = 0;
                }

                bgOffsets[1] -= 2;
                if (bgOffsets[1] < -bgImages[1].getHeight()) {
                    bgOffsets[1] = 0;
                }

                bgOffsets[2] -= 3;
                if (bgOffsets[2] < -bgImages[2].getHeight()) {
                    bgOffsets[2] = 0;
                }
            }

            // Both camera counters run every frame, even when scrolling is off.
            camBaseX += scrollDy;
            camBaseY += bgSpeed;

            frameCounter++;
        }
    }

    // Trigger screen shake
    static void startShake() {
        // Resets the horizontal offset so the shake swings around 0.
        scrollX = 0;
        shakeDir = 4;
        shaking = true;
        shakeTime = 4;
    }

    // Compose and render all gameplay layers
    private static void drawLevel(Graphics graphics) {
        // The upgrade screen draws only its actors here, over a background its caller draws.
        if (screen != 49) {
            // Backdrop values 1 to 6 fill the screen with one of three flat colours, two values
            // per colour. Every other value, including 0 and the 10 set by releaseLevel, draws the
            // layered background.
            switch (Actor.backdrop) {
                case 1:
                case 2:
                    graphics.setColor(16775830);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                case 3:
                case 4:
                    graphics.setColor(16764565);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                case 5:
                case 6:
                    graphics.setColor(16570073);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                default:
                    // Scrolling background layers
                    graphics.drawImage(bgImages[0], 240, bgOffsets[0], 24);
                    // Layer 0 is anchored at the right edge (anchor 24, top right) and drawn
                    // twice, one image height apart, so its wrap never shows a gap.
                    graphics.drawImage(bgImages[0], 240, bgOffsets[0] + bgImages[0].getHeight(), 24);

                    // Layer 2 is tiled from the left edge until it covers the 320-pixel screen
                    // plus one more image, enough for any offset down to minus one image height.
                    for (int i = 0; i * bgImages[2].getHeight() <= 320 + bgImages[2].getHeight(); i++) {
                        graphics.drawImage(bgImages[2], 0, i * bgImages[2].getHeight() + bgOffsets[2], 20);
                    }

                    // Layer 1 sits just left of layer 0's width, and it is also drawn twice for
                    // the wrap.
                    graphics.drawImage(bgImages[1], 240 - bgImages[0].getWidth(), bgOffsets[1], 24);
                    graphics.drawImage(bgImages[1], 240 - bgImages[0].getWidth(), bgOffsets[1] + bgImages[1].getHeight(), 24);
                    // trailEnd falls behind the player at bgSpeed - scrollDx pixels per frame. It
                    // stays 8-bit fixed point like the player positions.
                    if (Actor.player.posY < Actor.trailEnd) {
                        Actor.trailEnd -= bgSpeed - scrollDx << 8;
                    }
                    // The trail image is cut off at trailEnd, converted from map space to screen
                    // space by subtracting scrollY.
                    graphics.setClip(0, 0, 240, (Actor.trailEnd >> 8) - scrollY);
                    // The trail is drawn at x 12 under that clip, so only the part above the trail
                    // end shows.
                    graphics.drawImage(trailImage, 12, 0, 0);
                    break;
            }
        }
        // The full clip is restored before the actors draw.
        graphics.setClip(0, 0, 240, 320);

        // Build the list of actors sorted by draw order
        int sortedHead = -1;
        // Insertion sort of the active list into the sortNext chain by ascending drawOrder; actors
        // with a negative drawOrder are left out and not drawn.
        for (int index = listHead; index >= 0; index = nextActor[index]) {
            int order;
            if ((order = actors[index].drawOrder) >= 0) {
                int next = sortedHead;
                int previous = -1;
                // The search stops at the first actor whose order is not lower, so a new actor
                // goes before existing ones of equal order. The active list A(5), B(2), C(5) sorts
                // to B, C, A.
                for (; next >= 0 && actors[next].drawOrder < order; next = sortNext[next]) {
                    previous = next;
                }
                if (previous < 0) {
                    sortedHead = index;
                } else {
                    sortNext[previous] = (short) index;
                }
                sortNext[index] = (short) next;
            }
        }

        // Actors draw in sorted order, lowest drawOrder first, so higher orders appear on top.
        // Actors of kind 32 stay in the list but are not drawn.
        tempNext = sortedHead;
        while (tempNext >= 0) {
            if (actors[tempNext].kind != 32) {
                // The clip is reset through screenGraphics, the Graphics saved on the first paint,
                // before each actor draws.
                screenGraphics.setClip(0, 0, 240, 320);
                actors[tempNext].draw(graphics);
            }

            tempNext = sortNext[tempNext];
        }

        if (screen == 49) {
            return;
        }

        // Backdrop 0 covers the finished frame with a near-white fill.
        if (Actor.backdrop == 0) {
            graphics.setColor(16710906);
            graphics.fillRect(0, 0, 240, 320);
        }

        // During gameplay the backdrop value rises once per frame. Starting from 0, this gives one
        // white frame, then two frames of each of the three flat colours behind the actors, then
        // the layered background from 7 on.
        if (screen == 10) {
            Actor.backdrop++;
        }

    }

    /**
     * rank draws bars, hitPoints draws icons down the right edge, and score is drawn bottom-up
     * ending at y 213.
     */
    private static void drawHud(int rank, int hitPoints, int score) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(hudImages[0], 240 - hudImages[0].getWidth(), 0, 0);
        // Icons stack downward from y 8, each one overlapping the previous one by one pixel.
        int iconY = 8;
        // Icons blink while three or fewer remain
        if (hitPoints > 3) {
            for (int i = 0; i < hitPoints; i++) {
                screenGraphics.drawImage(hudImages[1], 230, iconY, 0);
                iconY += hudImages[1].getHeight() - 1;
            }
        } else if (tickCount % 3 != 0) {
            for (int i = 0; i < hitPoints; i++) {
                screenGraphics.drawImage(hudImages[1], 230, iconY, 0);
                iconY += hudImages[1].getHeight() - 1;
            }
        }

        // The score digits end at y 213 and grow upward; they come from the HUD digit strip, which
        // unloadMenuImages keeps.
        drawDigitsVertical(menuImages[11], score, 231, 213, 1, 1, screenGraphics);
        // Stage progress marker
        screenGraphics.drawImage(hudImages[2], 234, 226 + scrollY * 40 / scrollThresholds[stage], 0);
        int barY = 4;

        // Rank bars run down from y 4 at x 210, one pixel apart.
        for (int i = 0; i < rank; i++) {
            screenGraphics.drawImage(hudImages[3], 210, barY, 0);
            barY += hudImages[3].getHeight() + 1;
        }

    }

    /**
     * One frame: loading work first, then key sampling, then the current screen's update and
     * drawing, then the soft key release. An exception inside the screen code is printed and ends
     * that part of the frame.
     */
    protected final void paint(Graphics graphics) {
        // Startup loading: images first, then a pause. Strings, config, paths and sprite
        // definitions all load in one frame at phase 40, and the bar runs on to 100.
        if (screen == 47) {
            // Phase 0 loads the menu, title and sound images while the bar shows 0.
            if (loadPhase == 0) {
                loadMenuImages();
                loadTitleImages();
                loadSoundImage();
                loadPhase++;
            } else if (loadPhase < 40) {
                // Phases 1 to 39 only advance the bar.
                loadPhase++;
            } else if (loadPhase < 50) {
                loadStrings();
                loadConfig();
                loadPaths();

                try {
                    // Layout of "/a": an unsigned short count, then a type byte and a 64-bit stage
                    // mask per entry, then one definition block per entry.
                    dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                    resCount = dataStream.readUnsignedShort();
                    spriteDefTypes = new byte[resCount];
                    SpriteData.masks = new long[resCount];

                    for (int i = 0; i < resCount; i++) {
                        spriteDefTypes[i] = dataStream.readByte();
                        // Bitmask of the stages that use this resource
                        SpriteData.masks[i] = dataStream.readLong();
                    }

                    spriteDefs = new SpriteData[resCount];
                    SpriteData.sizes = new int[resCount];

                    for (int i = 0; i < resCount; i++) {
                        // A shared entry must point at a lower index, because definitions are
                        // filled in order; it still reads its own size from the stream.
                        if ((spriteDefTypes[i] & 0x80) != 0) {
                            // Shares the definition of another entry
                            spriteDefs[i] = spriteDefs[spriteDefTypes[i] & 0x7f];
                            SpriteData.sizes[i] = dataStream.readInt();
                        } else {
                            // Each definition of its own is preceded by an unsigned short that is
                            // skipped.
                            dataStream.readUnsignedShort();
                            SpriteData definition = new SpriteData();
                            spriteDefs[i] = definition;
                            definition.read(dataStream);
                            SpriteData.sizes[i] = definition.size;
                        }
                    }

                    dataStream.close();
                    dataStream = null;

                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                } catch (Exception e) {
                    System.out.println("loadRes Exception");
                    e.printStackTrace();
                }

                // Jumps past the remaining single-step phases; the bar then runs from 50 to 100
                // before screen 2 opens.
                loadPhase = 50;
            } else if (loadPhase < 100) {
                loadPhase++;
            } else if (loadPhase >= 100) {
                // At 100 the sound question appears; setScreen sets loadPhase back to 0.
                setScreen(2);
            }
        } else if (screen == 9) {
            // updateLoading also runs in the screen 9 case below, so each frame there advances the
            // stage load by up to two steps.
            updateLoading();
        }

        try {
            if (screenGraphics == null) {
                // The first Graphics passed in is kept for all later helper drawing.
                screenGraphics = graphics;
            }

            // Read key state
            int keys;
            // One snapshot per frame. Queued snapshots come first, so a press and release between
            // two frames still shows as a press for one frame; the live bits are used once the
            // queue is empty.
            if (queueHead == queueTail) {
                keys = rawKeys;
            } else {
                keys = keyQueue[queueTail];
                queueTail = (queueTail + 1) % 6;
            }

            // Edge detection: the bits set now that were clear in the previous snapshot.
            keysPressed = ~keysDown & keys;
            keysDown = keys;
            holdTicks++;
            if (keysPressed != 0) {
                // A second press of the same key within four frames
                if (keyCandidate != 0 && holdTicks < 4 && keyCandidate == keysPressed) {
                    // A second press of the same bits within four frames puts them in keysRepeat
                    // for this frame and uses up the candidate; a press at frame 10 and another at
                    // frame 12 sets keysRepeat at frame 12.
                    keysRepeat = keysPressed;
                    keyCandidate = 0;
                } else {
                    holdTicks = 0;
                    keysRepeat = 0;
                    keyCandidate = keysPressed;
                }
            } else if (keysRepeat != 0) {
                // keysRepeat lasts one frame when no new key comes down.
                keysRepeat = 0;
            }

            switch (screen) {
                case 0:
                    // Screen 0 shows the first logo for frames 0 to 14 and the second for frames
                    // 15 to 29, then opens the loading screen; the logo images are loaded here and
                    // released on leaving.
                    if (logoImages == null) {
                        logoImages = new Image[2];
                        for (int i = 0; i < logoImages.length; i++) {
                            logoImages[i] = Image.createImage((new StringBuffer("/logo_")).append(i).append(".png").toString());
                        }
                    }

                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    if (tickCount < 15) {
                        graphics.drawImage(logoImages[0], 120, 160, 3);
                    } else if (tickCount < 30) {
                        graphics.drawImage(logoImages[1], 120, 160, 3);
                    } else {
                        logoImages = null;
                        setScreen(47);
                    }
                    break;

                case 1:
                    // Title screen with the "press any key" prompt
                    graphics.drawImage(titleImage, 0, 0, 20);
                    graphics.drawImage(anykeyImages[0], 5, (320 - anykeyImages[0].getHeight()) / 2, 20);
                    // The second prompt part is hidden when tickCount % 12 is 0, 1 or 2.
                    if (tickCount % 12 > 2) {
                        graphics.drawImage(anykeyImages[1], 7, (320 - anykeyImages[1].getHeight()) / 2, 20);
                    }

                    // Any newly pressed key opens the main menu.
                    if (keysPressed != 0) {
                        setScreen(7);
                        stopMusic();
                        if (musicOn) {
                            playMusic(0, -1);
                        }
                    }
                    break;

                case 2:
                    // Sound on/off question
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, (320 - soundImage.getHeight()) / 2, 20);
                    drawBottomBar(labelOff, labelOn);
                    // The left soft key turns music off; the right soft key turns it on at level
                    // 2, volume 50, and starts the title track.
                    if (isPressed(65536)) {
                        musicOn = false;
                        musicLevel = 0;
                        setScreen(52);
                    } else if (isPressed(131072)) {
                        musicOn = true;
                        musicLevel = 2;
                        playMusic(3, -1);
                        setScreen(52);
                    }
                    break;

                case 7:
                    // Main menu
                    if (isPressed(fireHeldKeys[fireHeldStep]) && fireHeldStep++ >= 3) {
                        fireHeld = true;
                        fireHeldStep = 0;
                    }

                    graphics.drawImage(titleImage, 0, 0, 20);
                    drawMenuFrame();
                    drawMenuItems(graphics, mainMenuIcons, 206, 210, 26);
                    drawBottomBar(noLabel, labelOk);
                    // Input is read after drawing, so a selection change shows from the next
                    // frame.
                    handleMenuInput(mainMenuIcons.length);
                    handleMenuSelect(menuIndex);
                    break;

                case 9:
                    // Loading screen progress bars
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(loadingImages[0], 5, (320 - loadingImages[0].getHeight()) / 2, 20);
                    // Bar fill: inside a clip the size of loadingImages[1], that image shifts up
                    // by loadPhase percent of its height and loadingImages[2] follows right below
                    // it. At phase 40 with a height of 100, image 1 fills the top 60 rows and the
                    // top 40 rows of image 2 fill the lower 40.
                    graphics.setClip(11, (320 - loadingImages[0].getHeight()) / 2 + 7, loadingImages[1].getWidth(), loadingImages[1].getHeight());
                    graphics.drawImage(loadingImages[1], 11, (320 - loadingImages[0].getHeight()) / 2 + 7 - loadingImages[1].getHeight() * loadPhase / 100, 20);
                    graphics.drawImage(loadingImages[2], 11, (320 - loadingImages[0].getHeight()) / 2 + 7 + loadingImages[1].getHeight() - loadingImages[1].getHeight() * loadPhase / 100, 20);
                    updateLoading();
                    break;

                case 10:
                    // Gameplay
                    if (GameFlow.progress[0] < 2 && ++idleTickCount > 1333) {
                        gameFlow.next();
                        break;
                    }
                    // The right soft key pauses the game, and music switches to track 0.
                    if (isPressed(131072)) {
                        stopMusic();
                        setScreen(11);
                        playMusic(0, -1);
                    }
                    // The update runs before drawing, so the frame shows the positions after this
                    // step.
                    updateLevel();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    drawLevel(graphics);
                    drawHud(Actor.rank, Actor.player.hitPoints, Actor.score);
                    break;

                case 11:
                    // Pause menu
                    drawLevel(graphics);
                    drawMenuFrame();
                    drawMenuItems(graphics, pauseMenuIcons, 206, 210, 26);
                    drawBottomBar(labelBack, labelOk);
                    handleMenuInput(pauseMenuIcons.length);
                    handleMenuSelect(menuIndex);
                    break;

                case 16:
                    // Stage intro dialogue
                    drawLevel(graphics);
                    drawDialogue();
                    drawBottomBar(noLabel, labelOk);
                    // The confirm keys are fire, the right soft key and key 5: the bits 1048576 |
                    // 131072 | 512 make 1180160.
                    if (isPressed(1180160)) {
                        // First press reveals the page, later presses advance
                        if (!textDone && !dialogueEnded) {
                            textDone = true;
                        } else if (++lineIndex > wrappedLines.length - 1) {
                            lineIndex--;
                            dialogueEnded = true;
                            setScreen(10);
                            textDone = false;
                            if (musicOn) {
                                playMusic(1, -1);
                            }
                        }
                    }
                    break;

                case 32: {
                    // Stage result panel
                    drawLevel(graphics);
                    // The panel is menuImages[0] drawn twice: the left half turned 180 degrees and
                    // the right half as is, meeting at x 120.
                    screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(), (320 - menuImages[0].getHeight()) / 2, 20);
                    screenGraphics.drawImage(menuImages[0], 120, (320 - menuImages[0].getHeight()) / 2, 20);
                    clearTextBuffer();
                    int rowStep = menuImages[20].getHeight() + 10;
                    textGraphics.drawImage(menuImages[20], 1, 1, 0);
                    // Score digits are right-aligned (mode 1), ending 30 pixels before the
                    // buffer's right edge.
                    drawDigitsHorizontal(menuImages[14], Actor.score, textBuffer.getWidth() - 30, 1, 1, 1, textGraphics);
                    int rowY = rowStep + 1;
                    textGraphics.drawImage(menuImages[16], 1, rowY, 0);
                    drawDigitsHorizontal(menuImages[14], highScores[stage], textBuffer.getWidth() - 30, rowY, 1, 1, textGraphics);
                    rowY += rowStep;
                    textGraphics.drawImage(menuImages[17], 1, rowY, 0);
                    drawDigitsHorizontal(menuImages[14], Actor.kills, textBuffer.getWidth() - 30, rowY, 1, 1, textGraphics);
                    rowY += rowStep;
                    textGraphics.drawImage(menuImages[18], 1, rowY, 0);
                    int percent;
                    // Completion percentage against the target count in texts[76 + stage], capped
                    // at 99; 45 kills out of 50 give 90.
                    if ((percent = Actor.kills * 100 / Integer.parseInt(texts[76 + stage])) >= 99) {
                        percent = 99;
                    }

                    drawDigitsHorizontal(menuImages[14], percent, textBuffer.getWidth() - menuImages[19].getWidth() - 2 - 30, rowY, 1, 1, textGraphics);
                    textGraphics.drawImage(menuImages[19], textBuffer.getWidth() - menuImages[19].getWidth() - 30, rowY, 0);
                    rowY += rowStep;
                    // Star rating from the percentage and the remaining count
                    int stars = 5;
                    // How far hitPoints fell below the per-stage value in texts[stage].
                    int difference = Actor.player.hitPoints - Integer.parseInt(texts[stage]);
                    // Stars start at 5. Below 95 percent, each ten-point band costs one star, down
                    // to minus 4 at 64 or less, and hit points under the stage value cost stars in
                    // steps of three. 90 percent with a difference of -5 gives 5 - 1 - 2 = 2.
                    if (percent >= 85 && percent <= 94) {
                        stars--;
                    } else if (percent >= 75 && percent <= 84) {
                        stars -= 2;
                    } else if (percent >= 65 && percent <= 74) {
                        stars -= 3;
                    } else if (percent <= 64) {
                        stars -= 4;
                    }
                    if (difference <= -1 && difference >= -3) {
                        stars--;
                    } else if (difference <= -4 && difference >= -6) {
                        stars -= 2;
                    } else if (difference <= -7 && difference >= -9) {
                        stars -= 3;
                    } else if (difference < -9) {
                        stars -= 4;
                    }

                    textGraphics.drawImage(menuImages[22], 10, rowY, 0);
                    // Zero or fewer stars draws none; the best count for the stage is kept in
                    // saveData[4 + stage] for the save below.
                    if (stars > 0) {
                        if (stars > saveData[4 + stage]) {
                            saveData[4 + stage] = (byte) stars;
                        }

                        for (int i = 0; i < stars; i++) {
                            textGraphics.drawImage(menuImages[15], 40 + (i << 3), rowY, 0);
                        }
                    }

                    screenGraphics.drawRegion(textBuffer, 0, 0, textBuffer.getWidth(), textBuffer.getHeight(), 5, 58, (320 - textBuffer.getHeight()) / 2, 20);
                    drawBottomBar(noLabel, labelOk);
                    if (isPressed(1180160)) {
                        // After the last stage the ending is shown
                        boolean ending = ++stage >= 6;
                        try {
                            RecordStore scoreStore = RecordStore.openRecordStore("score", true);
                            if (highScores[stage - 1] < Actor.score) {
                                highScores[stage - 1] = Actor.score;
                            }
                            saveRecords(highScores);

                            // Record 1 is created on the first save and overwritten after that.
                            if (scoreStore.getNumRecords() == 0) {
                                scoreStore.addRecord(scoreBytes, 0, scoreBytes.length);
                            } else {
                                scoreStore.setRecord(1, scoreBytes, 0, scoreBytes.length);
                            }

                            scoreStore.closeRecordStore();
                            RecordStore levelStore = RecordStore.openRecordStore("Level", true);

                            // After the last stage the saved game starts over. Otherwise rank
                            // goes up by one per cleared stage and stops at 3.
                            if (stage >= 6) {
                                stage = 0;
                                Actor.weapon = 0;
                                Actor.rank = 1;
                                Actor.bonus = 0;
                            } else if (++Actor.rank >= 3) {
                                Actor.rank = 3;
                            }

                            // The saved stage is the next one to play, and 0 after the final
                            // stage.
                            saveData[0] = (byte) stage;
                            saveData[1] = (byte) Actor.weapon;
                            saveData[2] = (byte) Actor.rank;
                            saveData[3] = (byte) Actor.bonus;
                            if (levelStore.getNumRecords() == 0) {
                                levelStore.addRecord(saveData, 0, saveData.length);
                            } else {
                                levelStore.setRecord(1, saveData, 0, saveData.length);
                            }

                            levelStore.closeRecordStore();
                        } catch (Exception e) {
                            System.out.println("SaveRecord Exception");
                            e.printStackTrace();
                        }

                        // ending was decided before stage wrapped to 0, so the last stage leads to
                        // the ending text.
                        if (ending) {
                            wrapText(texts[104]);
                            setScreen(40);
                        } else {
                            // Otherwise the upgrade screen opens with a fresh preview, and the
                            // flow advances while its progress is below 5, or below 6 for variant
                            // 1.
                            setScreen(49);
                            startGameplay();
                            if (GameFlow.progress[0] < 5 || GameFlow.variant == 1 && GameFlow.progress[0] < 6) {
                                gameFlow.next();
                            }

                            stopMusic();
                            if (musicOn) {
                                playMusic(0, -1);
                            }
                        }
                    }
                    break;
                }

                case 37:
                    // Closing curtain before the failure screen
                    updateLevel();
                    drawLevel(graphics);
                    screenGraphics.setColor(0);
                    // The curtain grows 20 pixels per frame from the 0 that setScreen gave
                    // menuIndex, so it fills the screen after 16 frames and the failure screen
                    // takes over. menuIndex is set to 320 and slideTime to 0 after setScreen,
                    // because setScreen resets the one and leaves the other alone.
                    if ((menuIndex += 20) >= 320) {
                        setScreen(53);
                        slideTime = 0;
                        menuIndex = 320;
                    }

                    // A black strip from x 100 to 160 grows down, and the two halves of
                    // upgradeImages[17] slide down with its lower edge.
                    screenGraphics.fillRect(100, 0, 60, menuIndex);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3, 160, menuIndex - 320, 20);
                    screenGraphics.drawImage(upgradeImages[17], 100, menuIndex - 320, 0);
                    break;

                case 40:
                    // Ending dialogue
                    drawLevel(graphics);
                    drawDialogue();
                    drawBottomBar(noLabel, labelOk);
                    if (isPressed(1180160)) {
                        if (!textDone && !dialogueEnded) {
                            textDone = true;
                        } else if (++lineIndex > wrappedLines.length - 1) {
                            lineIndex--;
                            dialogueEnded = true;
                            // After the ending, the level data and images are dropped and the main
                            // menu returns with track 0.
                            releaseLevel(true);
                            unloadLevelImages();
                            setScreen(7);
                            playMusic(0, -1);
                            textDone = false;
                        }
                    }
                    break;

                case 47:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(loadingImages[0], 5, (320 - loadingImages[0].getHeight()) / 2, 20);
                    graphics.setClip(11, (320 - loadingImages[0].getHeight()) / 2 + 7, loadingImages[1].getWidth(), loadingImages[1].getHeight());
                    graphics.drawImage(loadingImages[1], 11, (320 - loadingImages[0].getHeight()) / 2 + 7 - loadingImages[1].getHeight() * loadPhase / 100, 20);
                    graphics.drawImage(loadingImages[2], 11, (320 - loadingImages[0].getHeight()) / 2 + 7 + loadingImages[1].getHeight() - loadingImages[1].getHeight() * loadPhase / 100, 20);
                    break;

                case 49: {
                    // Upgrade screen
                    graphics.drawImage(titleImage, 0, 0, 20);
                    // upgradeImages[0] is drawn four times, plain and with transforms 2, 3 and 1,
                    // to build a symmetric frame around the screen centre (120, 160).
                    graphics.drawImage(upgradeImages[0], 120, 160, 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2, 120 - upgradeImages[0].getWidth(), 160, 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3, 120 - upgradeImages[0].getWidth(), 160 - upgradeImages[0].getHeight(), 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120, 160 - upgradeImages[0].getHeight(), 0);
                    graphics.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), 160 - upgradeImages[1].getHeight() / 2, 0);
                    graphics.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2, 240 - (upgradeImages[1].getWidth() << 1), 160 - upgradeImages[1].getHeight() / 2, 0);

                    // The preview actors run with the levels one lower
                    for (int i = 0; i < Actor.upgradeLevels.length; i++) {
                        Actor.upgradeLevels[i]--;
                    }

                    updateLevel();
                    drawLevel(graphics);
                    for (int i = 0; i < Actor.upgradeLevels.length; i++) {
                        Actor.upgradeLevels[i]++;
                    }

                    graphics.drawImage(upgradeImages[2], 240 - upgradeImages[2].getWidth() - (upgradeImages[1].getWidth() << 1) + 5, 160 - upgradeImages[2].getHeight() / 2, 0);
                    graphics.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
                    graphics.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160, 0);

                    // For each upgrade panel, the selected one uses the highlight image. The minus
                    // and plus keys act only on the selected panel, and because the level digits
                    // are drawn after the buttons, they show the change in the same frame.
                    for (int item = 0; item < Actor.upgradeLevels.length; item++) {
                        if (item == menuIndex) {
                            graphics.drawImage(upgradeImages[19], menuPositions[menuIndex][0], menuPositions[menuIndex][1], 0);
                        } else {
                            graphics.drawImage(upgradeImages[4], menuPositions[item][0], menuPositions[item][1], 0);
                        }

                        for (int part = 0; part < menuOffsets.length; part++) {
                            switch (part) {
                                // Minus button
                                case 0:
                                    // Key bit 4 lowers the selected level; at 0 it stays 0 and no
                                    // coin is refunded.
                                    if (isPressed(4) && item == menuIndex) {
                                        Actor.upgradeLevels[menuIndex]--;
                                        if (Actor.upgradeLevels[menuIndex] < 0) {
                                            Actor.upgradeLevels[menuIndex] = 0;
                                        } else {
                                            // Refund one coin
                                            Actor.coins++;
                                            // Item 2 rebuilds the helpers. makeHelpers is called
                                            // with the level one lower, as the preview expects.
                                            if (menuIndex == 2) {
                                                if (Actor.helpers != null) {
                                                    // Existing helpers are released before makeHelpers
                                                    // builds the new set.
                                                    for (int i = 0; i < Actor.helpers.length; i++) {
                                                        deactivateActor(Actor.helpers[i].slot);
                                                    }
                                                }

                                                Actor.upgradeLevels[menuIndex]--;
                                                Actor.helpers = Actor.makeHelpers();
                                                Actor.upgradeLevels[menuIndex]++;
                                            } else if (menuIndex == 4 && Actor.upgradeLevels[menuIndex] == 0 && Actor.shield != null) {
                                                deactivateActor(Actor.shield.slot);
                                                Actor.shield = null;
                                            }
                                        }

                                        // The pressed image is shown for the one frame in which
                                        // the key went down.
                                        graphics.drawImage(upgradeImages[9], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                        break;
                                    }
                                    graphics.drawImage(upgradeImages[8], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;

                                // Item icon
                                case 1:
                                    graphics.drawImage(upgradeImages[item + 10], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;

                                // Plus button
                                case 2:
                                    if (isPressed(8) && item == menuIndex) {
                                        // Key bit 8 raises the selected level when a coin is left;
                                        // 3 is the cap, and a press at the cap spends nothing.
                                        if (Actor.coins > 0) {
                                            Actor.upgradeLevels[menuIndex]++;
                                            if (Actor.upgradeLevels[menuIndex] > 3) {
                                                Actor.upgradeLevels[menuIndex] = 3;
                                            } else {
                                                Actor.coins--;
                                                if (menuIndex == 2) {
                                                    if (Actor.helpers != null) {
                                                        for (int i = 0; i < Actor.helpers.length; i++) {
                                                            deactivateActor(Actor.helpers[i].slot);
                                                        }
                                                    }

                                                    Actor.upgradeLevels[menuIndex]--;
                                                    Actor.helpers = Actor.makeHelpers();
                                                    Actor.upgradeLevels[menuIndex]++;
                                                } else if (menuIndex == 4 && Actor.shield == null) {
                                                    // The shield spawns at the 8-bit fixed-point
                                                    // position (37120, 46848), which is pixel (145,
                                                    // 183).
                                                    Actor.shield = Actor.spawn(27, 0, 37120, 46848, false);
                                                }
                                            }
                                        }

                                        graphics.drawImage(upgradeImages[7], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                        break;
                                    }
                                    graphics.drawImage(upgradeImages[6], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;

                                // Current level
                                case 3:
                                    // Level digits come from upgradeImages[15], read top-down.
                                    drawDigitsVertical(upgradeImages[15], Actor.upgradeLevels[item], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 1, 0, screenGraphics);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Cursor frame
                    graphics.drawImage(upgradeImages[5], menuPositions[menuIndex][0], menuPositions[menuIndex][1], 0);
                    // Scrolling item name strip
                    nameGraphics.setColor(0);
                    // The strip is cleared and redrawn in its own image every frame, then shown
                    // turned 90 degrees at (20, 46).
                    nameGraphics.fillRect(0, 0, nameImage.getWidth(), nameImage.getHeight());
                    nameGraphics.setColor(52326);
                    nameGraphics.setFont(Font.getFont(0, 1, 0));
                    nameGraphics.drawString(nameText, nameX, nameY, 0);
                    // The name scrolls left 3 pixels per frame and restarts at nameStartX once the
                    // whole string has passed x 0.
                    if ((nameX -= 3) < nameEndX - nameWidth) {
                        nameX = nameStartX;
                    }

                    screenGraphics.drawRegion(nameImage, 0, 0, nameImage.getWidth(), nameImage.getHeight(), 5, 20, 46, 20);

                    // Coin icon and count
                    graphics.drawImage(upgradeImages[16], 124, 124, 0);
                    // The coin count ends at y 196 and grows upward.
                    drawDigitsVertical(upgradeImages[15], Actor.coins, 122, 196, 1, 1, screenGraphics);
                    drawBottomBar(labelMenu, labelOk);
                    if (isPressed(1180160)) {
                        // Leaving with unspent coins shows notice texts[95] on screen 50 instead
                        // of starting the stage.
                        if (Actor.coins != 0) {
                            // Unspent coins: show a notice first
                            clearTextBuffer();
                            wrapText(texts[95]);
                            setScreen(50);
                            noticeFromNewGame = false;
                        } else {
                            // Before the stage load begins, the levels are lowered by one, the
                            // same shift the preview applies.
                            for (int i = 0; i < Actor.upgradeLevels.length; i++) {
                                Actor.upgradeLevels[i]--;
                            }

                            stopMusic();
                            retrying = false;
                            // Four fresh Actor flags for the new stage.
                            Actor.flags = new boolean[4];
                            setScreen(9);
                        }
                    } else if (isPressed(65536)) {
                        setScreen(7);
                    } else if (isPressed(1)) {
                        // Key bits 1 and 2 move between the panels without wrapping; the name
                        // strip restarts with texts[90 + index] only when the index actually
                        // changed.
                        if (--menuIndex < 0) {
                            menuIndex = 0;
                        } else {
                            setNameStrip(texts[90 + menuIndex], nameImage.getWidth(), 0, 2);
                        }
                    } else if (isPressed(2)) {
                        if (++menuIndex >= Actor.upgradeLevels.length) {
                            menuIndex = Actor.upgradeLevels.length - 1;
                        } else {
                            setNameStrip(texts[90 + menuIndex], nameImage.getWidth(), 0, 2);
                        }
                    }
                    break;
                }

                case 50: {
                    // Notice shown over the upgrade screen
                    graphics.drawImage(titleImage, 0, 0, 20);
                    graphics.drawImage(upgradeImages[0], 120, 160, 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2, 120 - upgradeImages[0].getWidth(), 160, 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3, 120 - upgradeImages[0].getWidth(), 160 - upgradeImages[0].getHeight(), 0);
                    graphics.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120, 160 - upgradeImages[0].getHeight(), 0);
                    graphics.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), 160 - upgradeImages[1].getHeight() / 2, 0);
                    graphics.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2, 240 - (upgradeImages[1].getWidth() << 1), 160 - upgradeImages[1].getHeight() / 2, 0);
                    graphics.drawImage(upgradeImages[2], 240 - upgradeImages[2].getWidth() - (upgradeImages[1].getWidth() << 1) + 5, 160 - upgradeImages[2].getHeight() / 2, 0);
                    graphics.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
                    graphics.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160, 0);
                    // The same layout as screen 49, but every panel is drawn unselected and no
                    // keys are handled.
                    for (int item = 0; item < Actor.upgradeLevels.length; item++) {
                        graphics.drawImage(upgradeImages[4], menuPositions[item][0], menuPositions[item][1], 0);
                        for (int part = 0; part < menuOffsets.length; part++) {
                            switch (part) {
                                // Minus button
                                case 0:
                                    graphics.drawImage(upgradeImages[8], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;
                                // Item icon
                                case 1:
                                    graphics.drawImage(upgradeImages[item + 10], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;
                                // Plus button
                                case 2:
                                    graphics.drawImage(upgradeImages[6], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 0);
                                    break;
                                case 3:
                                    drawDigitsVertical(upgradeImages[15], Actor.upgradeLevels[item], menuPositions[item][0] + menuOffsets[part][0], menuPositions[item][1] + menuOffsets[part][1], 1, 0, screenGraphics);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    graphics.drawImage(upgradeImages[5], menuPositions[menuIndex][0], menuPositions[menuIndex][1], 0);
                    graphics.drawImage(upgradeImages[16], 124, 124, 0);
                    drawDigitsVertical(upgradeImages[15], Actor.coins, 122, 196, 1, 1, screenGraphics);
                    screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(), (320 - menuImages[0].getHeight()) / 2, 20);
                    screenGraphics.drawImage(menuImages[0], 120, (320 - menuImages[0].getHeight()) / 2, 20);
                    int textColor = 52326;
                    // The notice text uses the system font; the flag is set only around this call.
                    useSystemFont = true;
                    clearTextBuffer();
                    drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                    useSystemFont = false;
                    screenGraphics.drawRegion(textBuffer, 0, 0, textBuffer.getWidth(), textBuffer.getHeight(), 5, 58, (320 - textBuffer.getHeight()) / 2 - 6, 20);
                    drawBottomBar(noLabel, labelOk);

                    // Confirm returns to the upgrade screen. After a new game the preview is
                    // rebuilt there, since setScreen(49) removed the shield and helpers.
                    if (isPressed(1180160)) {
                        setScreen(49);
                        if (noticeFromNewGame) {
                            startGameplay();
                        }
                    }
                    break;
                }

                // Screen 51 is a dialogue like screen 16, but it starts no music when it ends.
                case 51:
                    drawLevel(graphics);
                    drawDialogue();
                    drawBottomBar(noLabel, labelOk);
                    if (isPressed(1180160)) {
                        if (!textDone && !dialogueEnded) {
                            textDone = true;
                        } else if (++lineIndex > wrappedLines.length - 1) {
                            lineIndex--;
                            dialogueEnded = true;
                            setScreen(10);
                            textDone = false;
                        }
                    }
                    break;

                case 52:
                    // Title image slides in and bounces
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // The title slides in from x 240 with rising speed, then takes each
                    // bounceSteps value in turn.
                    graphics.drawImage(titleImage, titleX, 0, 20);
                    if (titleArrived) {
                        titleX = bounceSteps[bounceIndex];
                        if (++bounceIndex >= bounceSteps.length) {
                            setScreen(1);
                        }
                    } else {
                        if ((titleX -= titleSpeed) <= 0) {
                            titleArrived = true;
                        }

                        if ((titleSpeed += titleAccel) >= titleMaxSpeed) {
                            titleSpeed = titleMaxSpeed;
                        }
                    }
                    break;

                case 53:
                    // Failure screen, level still running behind it
                    updateLevel();
                    drawLevel(graphics);
                    drawFailCurtain();
                    drawBottomBar(labelRetry, labelMenu);
                    // After 320 frames the failure screen switches to its still form, screen 54,
                    // with the caption centred.
                    if (++slideTime >= 320) {
                        setScreen(54);
                        menuIndex = 320;
                    }
                    if (isPressed(65536)) {
                        stopMusic();
                        // retrying means the stage skips its intro dialogue. Saved
                        // values are reloaded, and stage 0 starts from defaults.
                        retrying = true;
                        if (stage != 0) {
                            loadRecords();
                        } else {
                            Actor.weapon = 0;
                            Actor.rank = 1;
                            Actor.bonus = 0;
                        }

                        // For variant 0 from stage 2 on, the retry goes through gameFlow while its
                        // progress is below 6; otherwise the stage reloads at once.
                        if (GameFlow.variant == 0 && stage >= 2 && GameFlow.progress[0] < 6) {
                            gameFlow.next();
                        } else {
                            setScreen(9);
                        }
                    }
                    // The right soft key leaves for the main menu, dropping the level data and the
                    // level images.
                    if (isPressed(131072)) {
                        releaseLevel(true);
                        unloadLevelImages();
                        setScreen(7);
                        stopMusic();
                        if (musicOn) {
                            playMusic(0, -1);
                        }
                    }
                    break;

                case 54:
                    // Screen 54 keeps the failure curtain but no longer updates the level.
                    drawLevel(graphics);
                    drawFailCurtain();
                    drawBottomBar(labelRetry, labelMenu);
                    if (isPressed(65536)) {
                        stopMusic();
                        retrying = true;
                        if (stage != 0) {
                            loadRecords();
                        } else {
                            Actor.weapon = 0;
                            Actor.rank = 1;
                            Actor.bonus = 0;
                        }

                        setScreen(9);
                    }
                    if (isPressed(131072)) {
                        releaseLevel(true);
                        unloadLevelImages();
                        setScreen(7);
                        stopMusic();
                        if (musicOn) {
                            playMusic(0, -1);
                        }
                    }
                    break;

                case 55:
                    // Flow page drawn by GameFlow. With more than one page, arrows show, key bits
                    // 2 or 4096 page forward and 1 or 64 page back, and paging wraps at both ends.
                    gameFlow.draw(graphics);
                    if (wrappedLines.length > 1) {
                        drawCursor(320 - menuImages[0].getHeight() >> 1);
                        if (isPressed(2) || isPressed(4096)) {
                            // Next page
                            lineIndex = ++lineIndex >= wrappedLines.length ? 0 : lineIndex;
                        } else if (isPressed(1) || isPressed(64)) {
                            // Previous page
                            lineIndex = --lineIndex < 0 ? wrappedLines.length - 1 : lineIndex;
                        }
                    }
                    break;

                case 56:
                    screenGraphics.drawImage(titleImage, 0, 0, 20);
                    GameFlow.drawPage(graphics);
                    // The flow text is wrapped again every frame from GameFlow.options[6].
                    wrapText(GameFlow.options[6]);
                    GameFlow.tick();
                    drawBottomBar(noLabel, labelOk);
                    // Key 5, fire or the right soft key return to the main menu.
                    if (isPressed(512) || isPressed(1048576) || isPressed(131072)) {
                        setScreen(7);
                    }
                    break;
                default:
                    break;
            }

            // tickCount stays put on screen 11, so timers in the paused game keep their values.
            if (screen != 11) {
                tickCount++;
            }

            animTick++;
        } catch (Exception e) {
            System.out.println("Paint Exception");
            e.printStackTrace();
        }

        // Soft keys act once per press
        if (isPressed(65536)) {
            // pointerReleased clears no bits, so the soft key bits set by a touch are cleared by
            // this synthetic release; it also makes a held soft key act only once.
            keyReleased(-6);
            return;
        }

        if (isPressed(131072)) {
            keyReleased(-7);
        }
    }

    /**
     * Switches screens: loads and frees what the new screen needs, then resets menuIndex,
     * tickCount, animTick, loadPhase, textPos, dialogueEnded and, except on screen 55, lineIndex.
     * Callers that need another menuIndex or loadPhase set it after the call.
     */
    static void setScreen(int newScreen) {
        // Without a saved game the main menu starts on the second item
        if (newScreen == 7 && saveData[0] <= 0) {
            menuIndex = 1;
        } else {
            menuIndex = 0;
        }

        try {
            switch (newScreen) {
                // Title screen: the intro image is dropped.
                case 1:
                    introImage = null;
                    break;

                // Main menu
                case 7:
                    // The main menu frees all level, upgrade and title resources and every sprite
                    // before reloading the menu images; this needs spriteDefs, so it can only run
                    // after the startup load.
                    releaseLevel(true);
                    unloadLevelImages();
                    unloadUpgradeImages();
                    unloadTitleImages();
                    clearSprites();
                    loadMenuImages();
                    // This slide-in still sees the old screen value; the call at the end of
                    // setScreen repeats it once screen is 7.
                    startMenuSlideIn();
                    Actor.score = 0;
                    loadRecords();
                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                    break;

                case 10:
                    // Gameplay keeps only the HUD score digits among the menu images.
                    unloadMenuImages();
                    unloadUpgradeImages();
                    break;

                // Pause menu
                case 11:
                    // Pause reloads the menu images that were dropped when gameplay started.
                    loadMenuImages();
                    ensureTextBuffer();
                    startMenuSlideIn();
                    break;

                case 16:
                    // Dialogue screens need the two frame pieces upgradeImages[17] and [18] and
                    // the text buffer.
                    loadMenuImages();
                    ensureTextBuffer();
                    if (upgradeImages[17] == null) {
                        upgradeImages[17] = Image.createImage("/up_17.png");
                    }
                    if (upgradeImages[18] == null) {
                        upgradeImages[18] = Image.createImage("/up_18.png");
                    }
                    break;

                case 32:
                    clearSprites();
                    loadMenuImages();
                    ensureTextBuffer();
                    break;

                case 37:
                    clearSprites();
                    ensureTextBuffer();
                    if (menuImages[0] == null) {
                        menuImages[0] = Image.createImage("/menu_0.png");
                    }
                    if (menuImages[6] == null) {
                        menuImages[6] = Image.createImage("/menu_6.png");
                    }
                    if (upgradeImages[17] == null) {
                        upgradeImages[17] = Image.createImage("/up_17.png");
                    }
                    break;

                case 40:
                    // Ending: stage and actor state are reset before the ending dialogue, and the
                    // portrait sprite 31 is loaded and attached to definition 31.
                    stage = 0;
                    Actor.clearAll();
                    Actor.resetAll();
                    loadMenuImages();
                    ensureTextBuffer();
                    if (upgradeImages[17] == null) {
                        upgradeImages[17] = Image.createImage("/up_17.png");
                    }
                    if (upgradeImages[18] == null) {
                        upgradeImages[18] = Image.createImage("/up_18.png");
                    }
                    ensureTextBuffer();
                    loadSprite(31, true);
                    spriteDefs[31].sprite = spriteSlots[31];
                    break;

                // Startup loading screen
                case 47:
                    // Loading bar images; a failed load is ignored and leaves that slot empty.
                    try {
                        for (int i = 0; i < loadingImages.length; i++) {
                            if (loadingImages[i] == null) {
                                loadingImages[i] = Image.createImage((new StringBuffer("/loading_")).append(i).append(".png").toString());
                            }
                        }
                    } catch (IOException e) {
                    }

                    // Saved records load here, so the main menu knows whether a saved game exists.
                    loadRecords();
                    if (optionsImage == null) {
                        optionsImage = Image.createImage("/options.png");
                    }
                    break;

                // Upgrade screen
                case 49:
                    unloadLevelImages();
                    if (nameImage == null) {
                        // The name strip image is made once and kept along with its Graphics.
                        nameImage = Image.createImage(230, 28);
                        nameGraphics = nameImage.getGraphics();
                    }

                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                    if (menuImages[6] == null) {
                        menuImages[6] = Image.createImage("/menu_6.png");
                    }
                    // Sprites 0, 25, 26 and 27 are forced in for the upgrade preview; releaseLevel
                    // also keeps these slots.
                    loadSprite(0, true);
                    loadSprite(25, true);
                    loadSprite(26, true);
                    loadSprite(27, true);
                    loadUpgradeImages();
                    break;

                case 50:
                    ensureTextBuffer();
                    if (menuImages[0] == null) {
                        menuImages[0] = Image.createImage("/menu_0.png");
                    }
                    break;

                case 51:
                    loadMenuImages();
                    ensureTextBuffer();
                    loadSprite(31, true);
                    spriteDefs[31].sprite = spriteSlots[31];
                    if (upgradeImages[17] == null) {
                        upgradeImages[17] = Image.createImage("/up_17.png");
                    }
                    if (upgradeImages[18] == null) {
                        upgradeImages[18] = Image.createImage("/up_18.png");
                    }
                    break;

                // Flow pages
                case 55:
                case 56:
                    loadMenuImages();
                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("resManager Exception");
            e.printStackTrace();
        }

        // On the upgrade screen the shield and helpers are released; only the upgrade buttons
        // build them again.
        if (newScreen == 7) {
            Actor.score = 0;
        } else if (newScreen == 49) {
            if (Actor.shield != null) {
                deactivateActor(Actor.shield.slot);
                Actor.shield = null;
            }

            if (Actor.helpers != null) {
                for (int i = 0; i < Actor.helpers.length; i++) {
                    deactivateActor(Actor.helpers[i].slot);
                }

                Actor.helpers = null;
            }
        }

        tickCount = 0;
        animTick = 0;
        loadPhase = 0;
        // Flow pages keep their page index across the switch.
        if (newScreen != 55) {
            lineIndex = 0;
        }

        dialogueEnded = false;
        textPos = 0;

        screen = newScreen;
        // Second slide-in, now that screen is 7, so the description comes from the main menu
        // tables.
        if (newScreen == 7) {
            startMenuSlideIn();
        }

    }

    // Curtain with the failure text
    private static void drawFailCurtain() {
        // Here the strip is always full height; menuIndex moves only the failure caption, which
        // slides down from above into the vertical centre as menuIndex reaches 320.
        screenGraphics.setColor(0);
        if ((menuIndex += 20) >= 320) {
            menuIndex = 320;
        }

        screenGraphics.fillRect(100, 0, 60, 320);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3, 160, 0, 20);
        screenGraphics.drawImage(upgradeImages[17], 100, 0, 0);
        // Caption y = menuIndex - 320 + (320 - height) / 2, so at 320 it is centred.
        screenGraphics.drawImage(failImage, 115, menuIndex - 320 + (320 - failImage.getHeight()) / 2, 0);
    }

    // Draw a number from a vertical digit strip, top-down (mode 0) or bottom-up (mode 1)
    private static void drawDigitsVertical(Image digits, int value, int x, int y, int spacing, int mode, Graphics graphics) {
        // The strip holds digits 0 to 9 from top to bottom; each digit is drawn by clipping to one
        // cell and shifting the strip up by digit * cell height.
        int digitHeight = digits.getHeight() / 10;
        int digitWidth = digits.getWidth();
        String text = Integer.toString(value);

        // Mode 0 draws downward from y, one pixel between digits.
        if (mode == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, digitHeight);
                graphics.drawImage(digits, x, y - digit * digitHeight, 0);
                y += digitHeight + 1;
            }
        } else if (mode == 1) {
            // With a cell height of 8, the value 305 at y 213 puts 5 at 205, 0 at 196 and 3 at
            // 187.
            for (int i = text.length() - 1; i >= 0; i--) {
                y -= digitHeight;
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, digitHeight);
                graphics.drawImage(digits, x, y - digit * digitHeight, 0);
                y--;
            }
        }
        // The clip is restored to the full screen, and callers that draw into the 150 by 120 text
        // buffer get that clip too.
        graphics.setClip(0, 0, 240, 320);
    }

    // Draw a number from a horizontal digit strip, left-to-right (mode 0) or right-aligned (mode 1)
    private static void drawDigitsHorizontal(Image digits, int value, int x, int y, int spacing, int mode, Graphics graphics) {
        // Horizontal strip with digits 0 to 9 from left to right, one cell width each.
        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();
        String text = Integer.toString(value);
        if (mode == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, digitHeight);
                graphics.drawImage(digits, x - digit * digitWidth, y, 0);
                x += digitWidth + 1;
            }
        } else if (mode == 1) {
            // The last digit ends at x and earlier digits go left, one pixel apart; 42 at x 100
            // with a cell width of 6 puts 2 at 94 and 4 at 87.
            for (int i = text.length() - 1; i >= 0; i--) {
                x -= digitWidth;
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, digitHeight);
                graphics.drawImage(digits, x - digit * digitWidth, y, 0);
                x--;
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Loads menu_0 to menu_22 and the two menu item sheets, skipping those already loaded; an
     * error stops the remaining loads and is printed.
     */
    private static void loadMenuImages() {
        try {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    menuImages[i] = Image.createImage((new StringBuffer("/menu_")).append(i).append(".png").toString());
                }
            }

            for (int i = 0; i < menuItemImages.length; i++) {
                if (menuItemImages[i] == null) {
                    menuItemImages[i] = Image.createImage((new StringBuffer("/menuItem")).append(i + 1).append(".png").toString());
                }
            }

            ensureTextBuffer();
        } catch (Exception e) {
            System.out.println("LoadFontRes Exception");
            e.printStackTrace();
        }
    }

    /**
     * Frees the menu images for gameplay but keeps menuImages[11], the HUD score digits, and drops
     * the text buffer; ensureTextBuffer makes a new one later.
     */
    private static void unloadMenuImages() {
        for (int i = 0; i < menuImages.length; i++) {
            // Keep the HUD score digits
            if (i != 11) {
                menuImages[i] = null;
            }
        }

        for (int i = 0; i < menuItemImages.length; i++) {
            menuItemImages[i] = null;
        }

        textBuffer = null;
        System.gc();

    }

    // Dialogue with the speaker portrait, revealing the page one character at a time
    private static void drawDialogue() {
        // Dialogue box: a black area from x 110, two frame pieces, the portrait at (133, 59), and
        // the revealed text turned 90 degrees at (110, 140).
        screenGraphics.setColor(0);
        screenGraphics.fillRect(110, 0, 240, 320);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3, 240 - upgradeImages[17].getWidth(), 0, 20);
        screenGraphics.drawImage(upgradeImages[18], 240 - upgradeImages[17].getWidth() - upgradeImages[18].getWidth(), 90, 0);
        screenGraphics.drawImage(upgradeImages[17], 240 - (upgradeImages[17].getWidth() << 1) - upgradeImages[18].getWidth(), 0, 0);
        dialogActor.sprite.draw(0, dialogActor.frame, 133, 59, false, false);
        if (!dialogueEnded) {
            // The portrait animates only until the dialogue ends; a finished state 3 animation
            // moves on to state 4.
            dialogActor.advance();
            if (dialogActor.finished && dialogActor.state == 3) {
                dialogActor.show(4, true);
            }
        }

        // Until the page is forced open, pages advance on their own: a fully revealed page moves
        // to the next one at textPos 0, and the last page sets dialogueEnded.
        if (!textDone) {
            if (textPos < wrappedLines[lineIndex].length()) {
                if (++menuIndex >= cursorFrames.length) {
                    menuIndex = 0;
                }
            } else if (++lineIndex > wrappedLines.length - 1) {
                lineIndex--;
                dialogueEnded = true;
            } else {
                textPos = 0;
            }
        } else {
            // A page that has been forced open shows in full.
            textPos = wrappedLines[lineIndex].length();
        }

        // Only the revealed part of the page is drawn.
        String shown = wrappedLines[lineIndex].substring(0, textPos);
        clearTextBuffer();
        int textColor = 52326;

        // Expression markers are shown as commas
        shown = replaceChar(replaceChar(replaceChar(replaceChar(replaceChar(shown, '%', '\uff0c'), '#', '\uff0c'), '$', '\uff0c'), '*', '\uff0c'), '{', '.');
        useSystemFont = true;
        drawText(shown, 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
        useSystemFont = false;
        screenGraphics.drawRegion(textBuffer, 0, 0, textBuffer.getWidth(), textBuffer.getHeight(), 5, 110, 140, 20);

        // Once the page is forced open, the portrait returns to expression 0 and no more markers
        // are processed.
        if (textDone) {
            if (dialogActor.state != 0) {
                dialogActor.show(0, true);
            }
            return;
        }
        // One character is revealed every second frame. A marker switches the portrait expression
        // when it is revealed: '#' to 1, '$' to 2, '%' to 0, '*' to 3, '{' to 4.
        if (tickCount % 2 == 0 && textPos < wrappedLines[lineIndex].length()) {
            // Markers switch the speaker's expression
            switch (wrappedLines[lineIndex].charAt(textPos)) {
                case '#':
                    dialogActor.show(1, true);
                    break;

                case '$':
                    dialogActor.show(2, true);
                    break;

                case '%':
                    dialogActor.show(0, true);
                    break;

                case '*':
                    dialogActor.show(3, true);
                    break;

                case '{':
                    dialogActor.show(4, true);
                    break;
                default:
                    break;
            }

            textPos++;
        }
    }

    /**
     * Returns a copy of text with every from replaced by to; an empty text gives an empty string.
     */
    private static String replaceChar(String text, char from, char to) {
        String result = "";

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == from) {
                result = (new StringBuffer(String.valueOf(result))).append(to).toString();
            } else {
                result = (new StringBuffer(String.valueOf(result))).append(ch).toString();
            }
        }

        return result;
    }

    // Set the text of the scrolling name strip
    private static void setNameStrip(String text, int startX, int offsetY, int gap) {
        // The name starts at startX and y 2; its width in the strip's font decides when the scroll
        // restarts, so a 100-pixel name restarts once nameX falls below -100.
        nameStartX = startX;
        nameEndX = 0;
        nameY = 2;
        nameText = text;

        nameGraphics.setFont(Font.getFont(0, 1, 0));
        Font font = nameGraphics.getFont();
        nameWidth = font.stringWidth(text);
        nameX = startX;
    }

    /**
     * Loads up_0 to up_19 where missing, plus the portrait sprite 31 attached to definition 31; it
     * needs spriteDefs from the startup load.
     */
    private static void loadUpgradeImages() {
        try {
            for (int i = 0; i < upgradeImages.length; i++) {
                if (upgradeImages[i] == null) {
                    upgradeImages[i] = Image.createImage((new StringBuffer("/up_")).append(i).append(".png").toString());
                }
            }
            loadSprite(31, true);
            spriteDefs[31].sprite = spriteSlots[31];
        } catch (Exception e) {
            System.out.println("loadUpgradeRes Exception");
            e.printStackTrace();
        }
    }

    /**
     * Drops the upgrade images together with the title backdrop, the name strip image and the
     * portrait sprite; spriteDefs must exist. setScreen(49) remakes nameImage and nameGraphics
     * when nameImage is null.
     */
    private static void unloadUpgradeImages() {
        for (int i = 0; i < upgradeImages.length; i++) {
            if (upgradeImages[i] != null) {
                upgradeImages[i] = null;
            }
        }

        titleImage = null;
        nameImage = null;
        spriteSlots[31] = null;
        spriteDefs[31].sprite = null;
        System.gc();
    }

    /**
     * Drops the HUD, failure and trail images after a stage; updateLoading loads them again.
     */
    private static void unloadLevelImages() {
        for (int i = 0; i < hudImages.length; i++) {
            hudImages[i] = null;
        }

        failImage = null;
        trailImage = null;
        System.gc();
    }

    private static void loadSoundImage() {
        try {
            soundImage = Image.createImage("/sound.png");
        } catch (Exception e) {
            System.out.println("loadSoundImage Exception");
            e.printStackTrace();
        }
    }

    /**
     * Loads both prompt images on each call, replacing any already loaded.
     */
    private static void loadTitleImages() {
        try {
            for (int i = 0; i < anykeyImages.length; i++) {
                anykeyImages[i] = Image.createImage((new StringBuffer("/anykey")).append(i).append(".png").toString());
            }
        } catch (IOException e) {
            System.out.println("loadTitleImage Exception");
            e.printStackTrace();
        }
    }

    /**
     * Also drops the title backdrop; setScreen loads it again for screens 7, 49, 55 and 56.
     */
    private static void unloadTitleImages() {
        for (int i = 0; i < anykeyImages.length; i++) {
            anykeyImages[i] = null;
        }

        titleImage = null;
    }

    // Draw the row of menu item buttons from right to left
    private static void drawMenuItems(Graphics graphics, byte[] icons, int x, int y, int step) {
        // Each sheet holds seven icons side by side, and icon k is cut from the right: sourceX =
        // width - (k + 1) * iconWidth. A 140-wide sheet gives 20-pixel icons, with icon 2 at x 80.
        int iconWidth = menuItemImages[0].getWidth() / 7;
        int first = 0;
        // Without a saved game the "continue" item is hidden
        if (saveData[0] <= 0 && screen == 7) {
            first = 1;
            // The row starts 25 pixels left of x when the first item is skipped, and 12 pixels
            // otherwise.
            x -= 25;
        } else {
            x -= 12;
        }

        // Buttons go right to left, 26 pixels apart, on a fixed row at y 210.
        for (int i = first; i < icons.length; i++) {
            graphics.drawImage(menuImages[3], x - menuImages[3].getWidth(), 210, 0);
            int sheet;
            // Highlight the selected entry
            if (menuIndex == i) {
                graphics.drawImage(menuImages[4], x - menuImages[4].getWidth(), 210, 0);
                sheet = 1;
            } else {
                sheet = 0;
            }

            int sourceX = menuItemImages[sheet].getWidth() - (icons[i] + 1) * iconWidth;
            graphics.drawRegion(menuItemImages[sheet], sourceX, 0, iconWidth, menuItemImages[sheet].getHeight(), 0, x - menuImages[3].getWidth() + 4, 210 + menuImages[3].getHeight() / 2 - menuItemImages[sheet].getHeight() / 2, 0);
            x -= 26;
        }

    }

    /**
     * Creates the 150 by 120 text buffer and its Graphics once; after unloadMenuImages drops the
     * buffer, the next call makes a new one.
     */
    static void ensureTextBuffer() {
        if (textBuffer == null) {
            textBuffer = Image.createImage(150, 120);
            textGraphics = textBuffer.getGraphics();
            clearTextBuffer();
        }

    }

    /**
     * Fills the buffer with black; the 240 by 320 rectangle is clipped to the buffer. textGraphics
     * must exist, so ensureTextBuffer must have run.
     */
    private static void clearTextBuffer() {
        textGraphics.setColor(0);
        textGraphics.fillRect(0, 0, 240, 320);
    }

    // Restart the menu panel animation and load the description of the selected item
    static void startMenuSlideIn() {
        // The panel starts below the screen at y 240 and x 23; the description belongs to the
        // current menuIndex and is chosen by the current screen value.
        menuSlideX = 23;
        menuSlideY = 240;
        slideDone = false;
        slidingIn = true;
        slideStep = 0;
        shownItem = menuIndex;
        clearTextBuffer();
        if (screen != 55) {
            lineIndex = 0;
        }

        String text;
        // On the main menu, item 1 shows texts[96] when a saved game exists, and other items show
        // their mainMenuTexts entry. Pause items use pauseMenuTexts except item 0, which uses
        // texts[97]; flow screens 55 and 56 show GameFlow.hint.
        if (screen == 7) {
            if (shownItem == 1) {
                if (saveData[0] > 0) {
                    text = texts[96];
                } else {
                    text = texts[mainMenuTexts[shownItem]];
                }
            } else {
                text = texts[mainMenuTexts[shownItem]];
            }
        } else if (screen != 55 && screen != 56) {
            if (shownItem == 0) {
                text = texts[97];
            } else {
                text = texts[pauseMenuTexts[shownItem]];
            }
        } else {
            text = GameFlow.hint;
        }

        // wrapText replaces wrappedLines, so the page arrows and drawText read the new item's
        // pages.
        wrapText(text);
    }

    // Draw the menu panel with the description of the current item
    static void drawMenuFrame() {
        // Header image centred at the top, then the two panel halves at the slide position.
        screenGraphics.drawImage(menuImages[5], (240 - menuImages[5].getWidth()) / 2, 0, 20);
        screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, menuSlideX, menuSlideY, 20);
        screenGraphics.drawImage(menuImages[0], menuSlideX + menuImages[0].getWidth(), menuSlideY, 20);

        int textColor = 52326;

        // Main menu contents: item 3 shows the volume selector, item 2 the high score table, items
        // 0 and 1 text with '@' replaced, and the others plain text pages. The pause menu shows
        // the volume selector at item 2.
        if (screen == 7) {
            if (wrappedLines.length > 1) {
                drawCursor(menuSlideY);
            }

            if (shownItem != 3) {
                if (shownItem == 2) {
                    // High score table
                    textGraphics.setColor(textColor);
                    textGraphics.drawImage(menuImages[21], 4, 1, 0);
                    textGraphics.drawImage(menuImages[16], 60, 1, 0);
                    textGraphics.drawImage(menuImages[22], 110, 1, 0);

                    // Six rows 18 pixels apart: the rank number, the best score right-aligned at x
                    // 100, and that stage's saved stars.
                    for (int row = 0; row < 6; row++) {
                        textGraphics.drawImage(menuImages[13], 2, 20 + row * 18, 0);
                        drawDigitsHorizontal(menuImages[14], row + 1, 2 + menuImages[13].getWidth() + 2, 20 + row * 18, 1, 0, textGraphics);
                        drawDigitsHorizontal(menuImages[14], highScores[row], 100, 20 + row * 18, 1, 1, textGraphics);
                        for (int star = 0; star < saveData[row + 4]; star++) {
                            textGraphics.drawImage(menuImages[15], 110 + (star << 3), 20 + row * 18, 0);
                        }
                    }
                } else {
                    useSystemFont = true;
                    if (shownItem == 4) {
                        drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                    } else if (shownItem == 5) {
                        drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                    } else if (shownItem != 0 && shownItem != 1) {
                        drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                    } else {
                        // "@" is replaced by the saved stage number
                        int marker;
                        // '@' becomes the saved stage number plus one, so saved stage 2 reads as
                        // 3.
                        if ((marker = wrappedLines[lineIndex].indexOf("@")) != -1) {
                            String head = wrappedLines[lineIndex].substring(0, marker);
                            String withStage = new StringBuffer(String.valueOf(head)).append(saveData[0] + 1).toString();
                            String full = new StringBuffer(String.valueOf(withStage)).append(wrappedLines[lineIndex].substring(marker + 1, wrappedLines[lineIndex].length())).toString();
                            drawText(full, 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                        } else {
                            drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
                        }
                    }
                    useSystemFont = false;
                }
            } else {
                drawVolume();
            }
        } else if (shownItem != 2) {
            useSystemFont = true;
            drawText(wrappedLines[lineIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, textGraphics);
            useSystemFont = false;
        } else {
            drawVolume();
        }

        // The text buffer is drawn turned 90 degrees, just below the panel's top edge.
        screenGraphics.drawRegion(textBuffer, 0, 0, textBuffer.getWidth(), textBuffer.getHeight(), 5, 58, menuSlideY + 15, 20);
        screenGraphics.drawImage(menuImages[1], 153, menuSlideY + menuImages[0].getHeight(), 20);

        // While slidingIn is false the panel slides out 60 pixels per frame; at 240 the slide-in
        // restarts for the new selection.
        if (!slidingIn) {
            // Slide out, then restart with the new item
            if ((menuSlideY += 60) >= 240) {
                menuSlideY = 240;
                startMenuSlideIn();
            }
        } else if (slideDone) {
            // Bounce after arriving
            if (slideStep >= slideSteps.length) {
                menuSlideY = 20;
            } else {
                menuSlideY = slideSteps[slideStep];
                slideStep++;
            }
        } else if (menuSlideY <= 20) {
            menuSlideY = 20;
            slideDone = true;
        } else {
            menuSlideY -= 60;
        }
        screenGraphics.drawImage(menuImages[2], 240 - menuImages[2].getWidth(), 320 - menuImages[2].getHeight() - menuImages[6].getHeight(), 20);
    }

    // Draw the bottom bar with the soft key labels
    static void drawBottomBar(int left, int right) {
        // The bar image is drawn mirrored on the left half and plain on the right, along the
        // bottom of the screen.
        screenGraphics.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 0, 320 - menuImages[6].getHeight(), 20);
        screenGraphics.drawImage(menuImages[6], menuImages[6].getWidth(), 320 - menuImages[6].getHeight(), 20);
        // A label row is the options image height divided by 7; the left label is anchored
        // top-left at x 8 and the right label top-right at x 232.
        int labelHeight = optionsImage.getHeight() / 7;
        if (left != noLabel) {
            screenGraphics.drawRegion(optionsImage, 0, left * labelHeight, optionsImage.getWidth(), labelHeight, 0, 8, 320 - labelHeight - 3, 20);
        }

        if (right != noLabel) {
            screenGraphics.drawRegion(optionsImage, 0, right * labelHeight, optionsImage.getWidth(), labelHeight, 0, 232, 320 - labelHeight - 3, 24);
        }

    }

    /**
     * Builds a fresh upgrade-preview scene. Order matters: resetLevel and releaseLevel clear the
     * actor pool and level tables before the player is spawned. nameImage must already exist,
     * which setScreen(49) guarantees.
     */
    private static void startGameplay() {
        // The name strip starts with texts[90], the first upgrade item.
        setNameStrip(texts[90], nameImage.getWidth(), 0, 2);
        resetLevel();
        releaseLevel(true);
        // On screen 49, updateLevel only runs the active actors, and there are none after the
        // resets.
        updateLevel();
        // Spawn the player for the upgrade preview
        Actor.clearAll();
        // The player spawns at the fixed-point position (37120, 41728), which is pixel (145, 163).
        Actor.spawn(0, 0, 37120, 41728, false);
        Actor.resetAll();
    }

    // Handle the confirm and back keys of the main and pause menus
    private void handleMenuSelect(int item) {
        // The confirm keys act on the given item of the current menu.
        if (isPressed(1180160)) {
            if (screen == 7) {
                switch (item) {
                    case 0:
                        // Continue from the saved stage
                        if ((stage = saveData[0]) != 0) {
                            loadRecords();
                        }

                        setScreen(49);
                        startGameplay();
                        // The flow advances unless its progress has reached 5, or 6 for variant 1.
                        if (GameFlow.progress[0] >= 5 && (GameFlow.variant != 1 || GameFlow.progress[0] >= 6)) {
                            break;
                        }
                        gameFlow.next();
                        break;
                    case 1:
                        // New game
                        Actor.weapon = 0;
                        Actor.rank = 1;
                        Actor.bonus = 0;
                        stage = 0;
                        clearTextBuffer();
                        setScreen(49);
                        startGameplay();
                        if (GameFlow.progress[0] >= 5 && (GameFlow.variant != 1 || GameFlow.progress[0] >= 6)) {
                            // With the flow finished, a new game shows notice texts[109] on screen
                            // 50; its confirm rebuilds the preview because noticeFromNewGame is
                            // set below.
                            wrapText(texts[109]);
                            setScreen(50);
                        } else {
                            gameFlow.next();
                        }
                        noticeFromNewGame = true;
                        break;

                    case 5:
                        // Main menu item 5 exits the application, as does pause item 3 below.
                        RA.midlet.destroyApp(true);
                        break;
                    default:
                        break;
                }
            } else {
                switch (item) {
                    case 0:
                        // Pause item 0 resumes gameplay with track 1.
                        stopMusic();
                        setScreen(10);
                        playMusic(1, -1);
                        break;
                    case 1:
                        // Exit to the main menu
                        releaseLevel(true);
                        unloadLevelImages();
                        loadMenuImages();
                        setScreen(7);
                        stopMusic();
                        playMusic(0, -1);
                        break;
                    case 3:
                        RA.midlet.destroyApp(true);
                        break;
                    default:
                        break;
                }
            }

        }

        // The left soft key on the pause menu also resumes.
        if (isPressed(65536) && screen == 11) {
            unloadMenuImages();
            setScreen(10);
            playMusic(1, -1);
        }

    }

    // Draw "|"-separated lines with the system font or the bitmap font
    static boolean drawText(String text, int start, int x, int y, int spacing, int maxLines, int width, boolean wrap,
            int anchor, int color, boolean shadow, Graphics graphics) {
        // Each call clears bigFontFlag and fontOffset, so text always uses the small system font
        // when useSystemFont is set and bitmap font 1 otherwise.
        bigFontFlag = false;
        fontOffset = 0;

        if (useSystemFont) {
            graphics.setColor(color);
            if (bigFontFlag) {
                activeFont = mediumFont;
            } else {
                activeFont = smallFont;
            }

            graphics.setFont(activeFont);
            // Only the system-font path sets the line step; bitmap text uses whatever lineHeight
            // was set last.
            lineHeight = activeFont.getHeight() + 2;
        } else if (bigFontFlag) {
            (currentFont = fontSprites[0]).setColor(color);
            // Characters of the large glyph sheet
            fontChars = "\u8fd4\u9000\u5173\u58f0\u82f1\u7ee7\u65b0\u56de\u51fa\u4e8e\u97f3\u96c4\u7eed\u7684\u4e3b\u6e38\u6311\u8bbe\u699c\u594b\u6218\u83dc\u5355\u620f\u7f6e\u52a9\u5e2e\u4e89\u91cd\u8bd5\u7ffb\u9875\u786e\u5b9a\u5f00";
            fontCharCount = fontChars.length();
        } else {
            (currentFont = fontSprites[1]).setColor(color);
            // Characters of the small glyph sheet
            fontChars = "\u6e38\u620f\u4ecb\u7ecd\u864e\u4e4b\u56fd\u5168\u529b\u62b5\u6297\u9e70\u7684\u5165\u4fb5\u4f46\u5374\u56e0\u4e3a\u843d\u540e\u800c\u51e0\u4e4e\u519b\u8986\u6ca1\u76f4\u5230\u51fa\u73b0\u4e86\u6280\u672f\u9ad8\u8d85\u5f02\u5e38\u8d2a\u8d22\u5929\u624d\u5766\u514b\u5236\u9020\u8005\u827e\u7433\u5a1c\u5c0f\u59d0\u652f\u4ed8\u5979\u5927\u91cf\u91d1\u94b1\u53f2\u4e0a\u6700\u5f3a\u7834\u574f\u8bde\u751f\u73a9\u5bb6\u63a7\u5c04\u51fb\u654c\u4eba\u5e76\u83b7\u5f97\u5404\u79cd\u9053\u5177\u548c\u6536\u96c6\u5229\u7528\u5728\u5404\u5c3e\u8d2d\u4e70\u5e76\u5347\u7ea7\u89c4\u5219\u8fc7\u5173\u8eb2\u907f\u5b50\u5f39\u5728\u547d\u503c\u672a\u6d88\u8017\u5b8c\u524d\u6bc1\u5e95\u5934\u76ee\u5c31\u6210\u529f\u6b7b\u4ea1\u6bcf\u5f53\u88ab\u4e2d\u90fd\u4f1a\u51cf\u5c11\u8d39\u4e3b\u89d2\u64cd\u4f5c\u5bfc\u822a\u952e\u4e0b\u5de6\u53f3\u79fb\u52a8\u8c03\u6574\u526f\u6218\u8f66\u5c04\u65b9\u5411\u786e\u5b9a\u53d1\u7ea7\u6b66\u5668\u8f6f\u4ef6\u6253\u5f00\u83dc\u5355\u8fd0\u8425\u5317\u4eac\u89c6\u901a\u4fe1\u606f\u6709\u9650\u516c\u53f8\u7535\u8bdd\u5ba2\u670d\u90ae\u7bb1\u3002\uff0c\uff1a\u201c\u201d\uff01-\uff1f@abcdefghijklmnopqrstuvwxyz1234567890";
            fontCharCount = fontChars.length();
        }

        int end = 0;
        int length = text.length();
        // Each pass handles one line, up to the next '|' or the end. Lines at y 0 or above are
        // skipped but still advance y, and a line below y 320 stops drawing and returns false.
        for (; maxLines > 0; maxLines--) {
            while (end < length && text.charAt(end) != '|') {
                end++;
            }
            if (y > 320) {
                return false;
            }

            if (y > 0) {
                int align = 0;
                int drawX = 0;
                int drawY = y;
                int glyph = 0;
                int lineWidth = 0;
                // Look up glyphs and measure the line
                for (int i = start; i < end; i++) {
                    try {
                        glyphKnown[i] = false;
                        char ch = text.charAt(i);
                        // On the bitmap path, characters missing from fontChars map to glyph 0 and
                        // are marked unknown.
                        if (!useSystemFont) {
                            if ((glyph = fontChars.indexOf(ch)) >= 0) {
                                glyphKnown[i] = true;
                            } else {
                                glyph = 0;
                            }

                            glyphIndices[i - start] = (short) (glyph + fontOffset * fontCharCount);
                        }

                        if (glyph >= 0 && align != 4) {
                            if (useSystemFont) {
                                lineWidth += activeFont.charWidth(ch) - 1;
                            } else {
                                lineWidth += currentFont.glyphWidths[glyph + fontOffset * fontCharCount << 1];
                            }
                            lineWidth++;
                        }
                    } catch (Exception e) {
                        System.out.println("DrawTextLine Exception");
                        e.printStackTrace();
                    }
                }

                if (align == 8) {
                    drawY = y - lineWidth;
                } else if (align == 1) {
                    drawY = y - lineWidth / 2;
                }

                if (useSystemFont) {
                    graphics.setFont(activeFont);
                    // The line is drawn at x 0 and the current y, anchored top-left.
                    graphics.drawString(text.substring(start, end), drawX, y, 20);
                } else {
                    for (int i = start; i < end; i++) {
                        short index;
                        // Glyph 0 is drawn only when the character really is the first font
                        // character; an unknown character still advances the position, which
                        // leaves a gap.
                        if ((index = glyphIndices[i - start]) % fontCharCount != 0 || glyphKnown[i]) {
                            currentFont.drawGlyph(screenGraphics, index, drawX, drawY, 0);
                        }

                        // Bitmap glyphs run down the screen: drawY advances by the glyph width,
                        // four pixels less for glyph indices above 177, plus one pixel. The glyphs
                        // are drawn to screenGraphics.
                        if (index >= 0) {
                            if (index > 177) {
                                drawY += currentFont.glyphWidths[index << 1] - 4;
                            } else {
                                drawY += currentFont.glyphWidths[index << 1];
                            }
                            drawY++;
                        }
                    }
                }
            }
            // On the last line, the result is whether y is negative.
            if (end == length) {
                return y < 0;
            }

            // The '|' is skipped and the next line starts one lineHeight further on.
            y += lineHeight;
            end++;
            start = end;
        }

        return y < 0;
    }

    // Move the menu selection and change the page or the music volume
    private boolean handleMenuInput(int itemCount) {
        // Key bits 8 and 4 move the selection with wrapping and start the panel slide-out; without
        // a saved game, the main menu skips item 0 in both directions.
        if (isPressed(8)) {
            // From item 1 with no save, moving back lands on the last item.
            if (--menuIndex < 0 || screen == 7 && saveData[0] <= 0 && menuIndex == 0) {
                menuIndex = itemCount - 1;
            }

            slidingIn = false;
            return true;
        }
        if (isPressed(4)) {
            if (++menuIndex >= itemCount) {
                menuIndex = 0;
                if (screen == 7 && saveData[0] <= 0) {
                    menuIndex = 1;
                }
            }

            slidingIn = false;
            return true;
        }
        // On the main menu, key bits 1 and 2 act only once the panel has arrived: on the volume
        // item they change musicLevel, and on other items they page through the description.
        if (screen == 7) {
            if (slideDone) {
                if (isPressed(1)) {
                    clearTextBuffer();
                    if (menuIndex == 3) {
                        // Lower the volume, the lowest step turns music off
                        if (musicLevel > 0) {
                            musicLevel--;
                        } else {
                            musicLevel = 0;
                            musicOn = false;
                        }

                        playMusic(0, -1);
                    } else if (--lineIndex < 0) {
                        lineIndex = wrappedLines.length - 1;
                    }

                    return true;
                }

                if (isPressed(2)) {
                    clearTextBuffer();
                    if (menuIndex == 3) {
                        musicOn = true;
                        if (musicLevel < 4) {
                            musicLevel++;
                        } else {
                            musicLevel = 4;
                        }

                        playMusic(0, -1);
                    } else if (++lineIndex >= wrappedLines.length) {
                        lineIndex = 0;
                    }

                    return true;
                }
            }
        } else if (isPressed(1)) {
            clearTextBuffer();
            if (menuIndex == 2) {
                if (musicLevel > 0) {
                    musicLevel--;
                } else {
                    musicLevel = 0;
                    musicOn = false;
                }

                playMusic(0, -1);
            } else if (--lineIndex < 0) {
                lineIndex = wrappedLines.length - 1;
            }
        } else if (isPressed(2)) {
            clearTextBuffer();
            if (menuIndex == 2) {
                musicOn = true;
                if (musicLevel < 4) {
                    musicLevel++;
                } else {
                    musicLevel = 4;
                }

                playMusic(0, -1);
            } else if (++lineIndex >= wrappedLines.length) {
                lineIndex = 0;
            }
        }

        return false;
    }

    // Draw the five-step music volume selector
    private static void drawVolume() {
        // Volume selector: a bar built from menuImages[7] and its mirror image, with a blinking
        // knob at one of five positions.
        textGraphics.drawImage(menuImages[12], 10, 1, 0);
        textGraphics.drawImage(menuImages[7], textBuffer.getWidth() / 2 - menuImages[7].getWidth(), 40, 0);
        textGraphics.drawRegion(menuImages[7], 0, 0, menuImages[7].getWidth(), menuImages[7].getHeight(), 2, textBuffer.getWidth() / 2, 40, 20);
        int centerX = textBuffer.getWidth() / 2 - menuImages[8].getWidth() / 2;
        // Blinking knob
        Image knob;
        // The knob uses menuImages[9] for three frames out of every twelve.
        if (animTick % 12 > 2) {
            knob = menuImages[8];
        } else {
            knob = menuImages[9];
        }
        // Positions are set around the buffer's middle, offset by half and a quarter of its width
        // with small insets; for the 150-wide buffer the offsets are -67, -33, 0, 33 and 67.
        switch (musicLevel) {
            case 0:
                textGraphics.drawImage(knob, centerX - textBuffer.getWidth() / 2 + 8, 40, 0);
                return;
            case 1:
                textGraphics.drawImage(knob, centerX - textBuffer.getWidth() / 4 + 4, 40, 0);
                return;
            case 2:
                textGraphics.drawImage(knob, centerX, 40, 0);
                return;
            case 3:
                textGraphics.drawImage(knob, centerX + textBuffer.getWidth() / 4 - 4, 40, 0);
                return;
            case 4:
                textGraphics.drawImage(knob, centerX + textBuffer.getWidth() / 2 - 8, 40, 0);
                break;
            default:
                break;
        }

    }

    // Animated up/down page arrows
    static void drawCursor(int y) {
        // The arrows sit 10 pixels from the panel's middle for six frames and 15 pixels for four,
        // in a ten-frame cycle; the lower arrow is the same image turned 180 degrees.
        int offset;
        if (animTick % 10 > 5) {
            offset = 15;
        } else {
            offset = 10;
        }

        // The centre line is half the panel height below y.
        int centerY = menuImages[0].getHeight() / 2 + y;
        screenGraphics.drawImage(menuImages[10], 35, centerY - offset - menuImages[10].getHeight(), 0);
        screenGraphics.drawRegion(menuImages[10], 0, 0, menuImages[10].getWidth(), menuImages[10].getHeight(), 3, 35, centerY + offset, 20);
    }

    // Load scores and progress
    private static void loadRecords() {
        // Reads six scores from record 1 of "score" and the ten save bytes from record 1 of
        // "Level", then copies weapon, rank and bonus into Actor. With no score record, the scores
        // are zeroed and the save bytes and Actor values are left as they were.
        try {
            RecordStore scoreStore;
            if ((scoreStore = RecordStore.openRecordStore("score", true)).getNumRecords() == 0) {
                for (int i = 0; i < 6; i++) {
                    highScores[i] = 0;
                }
                scoreStore.closeRecordStore();
                return;
            }
            scoreStore.getRecord(1, scoreBytes, 0);

            // Each score is stored as five decimal digits
            for (int i = 0; i < highScores.length; i++) {
                // Digits are weighted from 10000 down to 1, so the bytes 0, 1, 2, 3, 4 give 1234.
                highScores[i] = scoreBytes[i * 5] * 10000 + scoreBytes[i * 5 + 1] * 1000 + scoreBytes[i * 5 + 2] * 100 + scoreBytes[i * 5 + 3] * 10 + scoreBytes[i * 5 + 4];
            }

            scoreStore.closeRecordStore();
            // If "Level" has no record 1 yet, getRecord throws, and the catch leaves saveData and
            // the Actor values unchanged.
            RecordStore levelStore;
            (levelStore = RecordStore.openRecordStore("Level", true)).getRecord(1, saveData, 0);
            Actor.weapon = saveData[1];
            Actor.rank = saveData[2];
            Actor.bonus = saveData[3];
            levelStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("LoadRecord Exception");
            e.printStackTrace();
        }
    }

    // Split the scores into five decimal digits each
    private static void saveRecords(int[] scores) {
        // Splits each score into five decimal digits in scoreBytes, most significant first, so
        // 1234 becomes 0, 1, 2, 3, 4. A score must be below 100000 to fit in five digits.
        for (int i = 0; i < scores.length; i++) {
            scoreBytes[i * 5] = (byte) (scores[i] / 10000);
            scoreBytes[i * 5 + 1] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000) / 1000);
            scoreBytes[i * 5 + 2] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000) / 100);
            scoreBytes[i * 5 + 3] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000 - scoreBytes[i * 5 + 2] * 100) / 10);
            scoreBytes[i * 5 + 4] = (byte) (scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000 - scoreBytes[i * 5 + 2] * 100 - scoreBytes[i * 5 + 3] * 10);
        }

    }

    /**
     * Adds a key snapshot to the six-slot ring. One slot stays empty to tell full from empty, so
     * at most five can wait; when the ring is full, the snapshot is dropped and false is returned.
     */
    private static boolean queueKey(int keys) {
        if ((queueHead + 1) % 6 == queueTail) {
            return false;
        }
        keyQueue[queueHead] = keys;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    /**
     * True while any bit of mask is held in this frame's snapshot.
     */
    static boolean isHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in the frame in which any bit of mask went down.
     */
    static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the action bit in the live state and queues the resulting snapshot; unknown keys map to
     * 0 and queue an unchanged snapshot.
     */
    protected final void keyPressed(int keyCode) {
        int action = keyToAction(keyCode);
        queueKey(rawKeys |= action);
    }

    /**
     * Clears the action bit; keyReleased(0) clears nothing but still queues the current bits.
     */
    protected final void keyReleased(int keyCode) {
        queueKey(rawKeys &= ~keyToAction(keyCode));
    }

    /**
     * Touch maps to soft keys. On the title screen a touch anywhere acts as the right soft key.
     * During gameplay the bottom-left 20-pixel corner is the left soft key, and a strip at x 228
     * to 238, y 275 to 315 is the right soft key. On other screens the two 75-pixel ends of the
     * bottom bar act as the soft keys.
     */
    public final void pointerPressed(int x, int y) {
        if (screen == 1) {
            keyPressed(-7);
            return;
        }
        if (screen == 10) {
            if (x > 0 && x < 20 && y > 300 && y < 320) {
                keyPressed(-6);
                return;
            }

            if (x > 228 && x < 238 && y > 275 && y < 315) {
                keyPressed(-7);
                return;
            }
        } else {
            if (x > 5 && x < 80 && y > 300 && y < 320) {
                keyPressed(-6);
                return;
            }

            if (x > 160 && x < 235 && y > 300 && y < 320) {
                keyPressed(-7);
            }
        }

    }

    /**
     * Passes 0, which maps to no action; paint() clears the soft key bits from a touch after the
     * frame that saw them.
     */
    public final void pointerReleased(int x, int y) {
        keyReleased(0);
    }

    /**
     * Maps key codes to action bits: negative codes are the directions, fire and the soft keys;
     * number keys 2, 4, 6 and 8 reuse the direction bits, and 0, 1, 3, 5, 7 and 9 have bits of
     * their own.
     */
    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -7:
            case 35:
                // Right soft key or '#'
                return 131072;
            case -6:
            case 42:
                // Left soft key or '*'
                return 65536;
            case -5:
                // Fire
                return 1048576;
            case -4:
                // Right
                return 8;
            case -3:
                // Left
                return 4;
            case -2:
                // Down
                return 2;
            case -1:
                // Up
                return 1;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 512;
            case 54:
                return 8;
            case 55:
                return 2048;
            case 56:
                return 2;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Reads "/path": a path count byte, then for each path a skipped short, a point count, two
     * info bytes and the points. A read error ends loading quietly and leaves the later paths
     * unset.
     */
    private void loadPaths() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/path"));
            byte pathCount = stream.readByte();
            paths = new short[pathCount][][];
            pathInfo = new byte[pathCount][2];

            for (int i = 0; i < pathCount; i++) {
                stream.readShort();
                byte pointCount = stream.readByte();
                pathInfo[i][0] = stream.readByte();
                pathInfo[i][1] = stream.readByte();
                // Each point holds five little-endian shorts followed by two signed bytes, seven
                // values in all.
                paths[i] = new short[pointCount][7];

                for (int j = 0; j < pointCount; j++) {
                    // Low byte comes first
                    byte low = stream.readByte();
                    byte high = stream.readByte();
                    paths[i][j][0] = joinShort(high, low);
                    low = stream.readByte();
                    high = stream.readByte();
                    paths[i][j][1] = joinShort(high, low);
                    low = stream.readByte();
                    high = stream.readByte();
                    paths[i][j][2] = joinShort(high, low);
                    low = stream.readByte();
                    high = stream.readByte();
                    paths[i][j][3] = joinShort(high, low);
                    low = stream.readByte();
                    high = stream.readByte();
                    paths[i][j][4] = joinShort(high, low);
                    paths[i][j][5] = stream.readByte();
                    paths[i][j][6] = stream.readByte();
                }
            }
            stream.close();
        } catch (IOException e) {
            return;
        }

    }

    /**
     * "/cfValue" holds 90 pairs of big-endian shorts: the hit points and the score of each kind.
     */
    private void loadConfig() {
        // A read error stops early and leaves the later kinds at 0.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/cfValue"));

            for (int i = 0; i < 90; i++) {
                hitPointsByKind[i] = stream.readShort();
                scoreByKind[i] = stream.readShort();
            }
            stream.close();
        } catch (IOException e) {
            return;
        }

    }

    // Parse the packed stage data: actor records, then the section tables
    private static void loadSections() {
        // Stage data starts with a two-byte actor count, followed by one record per actor.
        actorCount = bytesToInt(packedData, 0, 2);
        actorOffsets = new int[actorCount];
        int offset = 2;
        actorBoxes = new short[actorCount << 2];
        actorFlags = new int[actorCount];

        for (int i = 0; i < actorCount; i++) {
            actorOffsets[i] = offset;
            // Flags are read as four bytes at record offset 4 but cast to short, so only the low
            // 16 bits remain.
            actorFlags[i] = (short) bytesToInt(packedData, offset + 4, 4);
            // Activation box of the actor
            actorBoxes[i << 2] = (short) bytesToInt(packedData, offset + 14, 2);
            actorBoxes[(i << 2) + 1] = (short) bytesToInt(packedData, offset + 16, 2);
            actorBoxes[(i << 2) + 2] = (short) bytesToInt(packedData, offset + 18, 2);
            actorBoxes[(i << 2) + 3] = (short) bytesToInt(packedData, offset + 20, 2);
            // Each record is 6 bytes plus the length stored in its first two bytes, so a length of
            // 20 moves on by 26 bytes.
            offset += 6 + bytesToInt(packedData, offset, 2);
        }

        // The section count is a signed byte; with 0 the section tables keep their previous
        // values, which are null after releaseLevel.
        if ((sectionCount = packedData[offset]) != 0) {
            offset++;
            sectionIds = new short[sectionCount];
            sectionSizes = new byte[sectionCount];
            sectionData = new short[sectionCount][];
            sectionFrames = new byte[sectionCount][][];

            for (int i = 0; i < sectionCount; i++) {
                // Each section is a big-endian id and an entry count byte, then for each entry a
                // short, a record count byte and that many 8-byte records.
                sectionIds[i] = bytesToShort(packedData, offset);
                offset += 2;
                byte entryCount = packedData[offset];
                offset++;
                sectionSizes[i] = entryCount;
                sectionData[i] = new short[entryCount];
                sectionFrames[i] = new byte[entryCount][];

                for (int j = 0; j < entryCount; j++) {
                    sectionData[i][j] = bytesToShort(packedData, offset);
                    offset += 2;
                    byte recordCount = packedData[offset];
                    offset++;
                    // Eight bytes per record
                    sectionFrames[i][j] = new byte[recordCount << 3];
                    System.arraycopy(packedData, offset, sectionFrames[i][j], 0, sectionFrames[i][j].length);
                    offset += sectionFrames[i][j].length;
                }
            }
        }
    }

    /**
     * Big-endian signed short; the low byte is masked so its sign does not spread. The bytes 0x01,
     * 0xFF give 511.
     */
    private static short bytesToShort(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    // Load the string table and the actor texts built from it
    private static void loadStrings() {
        // String table "/s": an unsigned short count followed by that many UTF strings.
        try {
            DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            int count = stream.readUnsignedShort();
            texts = new String[count];

            for (int i = 0; i < count; i++) {
                texts[i] = stream.readUTF();
            }

            if (demoMode) {
                texts[85] = (new StringBuffer(String.valueOf(texts[85]))).append("||==游戏关于==|内容提供：|示例游戏工作室|客服电话：|000-00000000|客服邮箱：|service@studio.example|").toString();
            }

            stream.close();
            // Entries 6, 19, 40 and 46 hold counts parsed as numbers, and the weapon tables share
            // the count from texts[46]. A malformed number stops the remaining tables, and the
            // error is printed.
            Actor.enemyStats = Actor.makeTexts(7, Integer.parseInt(texts[6]));
            Actor.bossStats = Actor.makeTexts(20, Integer.parseInt(texts[19]));
            Actor.itemEffects = Actor.makeTexts(41, Integer.parseInt(texts[40]));
            int value = Integer.parseInt(texts[46]);
            Actor.weaponDamage = Actor.makeTexts(47, value);
            Actor.weaponFireTimes = Actor.makeTexts(50, value);
            Actor.weaponShotSpeeds = Actor.makeTexts(53, value);
            Actor.makeTexts(56, value);
            Actor.playerStats = Actor.makeTexts(59, 1);
            Actor.shotSpeedStage1 = Actor.makeTexts(64, 1);
            Actor.shotSpeedStage2 = Actor.makeTexts(65, 1);
            Actor.shotSpeedStage3 = Actor.makeTexts(66, 1);
            Actor.shotSpeedStage4 = Actor.makeTexts(67, 1);
            Actor.shotSpeedStage5 = Actor.makeTexts(68, 1);
            Actor.shotSpeedStage6 = Actor.makeTexts(69, 1);
        } catch (Exception e) {
            System.out.println("LoadString Exception");
            e.printStackTrace();
        }
    }

    // Split a text into pages that fit the text box; lines are joined with '|'
    static void wrapText(String text) {
        // Pages are built character by character, up to 20 pages; the text must not be empty,
        // since the first pass reads its first character.
        String[] pages = new String[20];
        int fontHeight = smallFont.getHeight();
        int lineY = 1;
        int page = 0;
        int lineStart = 0;
        int lineLength = 0;
        nextPage:
        while (true) {
            pages[page] = "";
            do {
                // A page takes lines while lineY stays below 120 - fontHeight - 1; with a 14-pixel
                // font, lines start at 1, 16, 31 and so on up to 91, seven per page.
                if (lineY >= 120 - fontHeight - 1) {
                    lineY = 1;
                    page++;
                    continue nextPage;
                }
                // Width of the line so far, without the current character. The break comes only
                // once that width already exceeds 128, so a line can end up to one character past
                // 128 pixels.
                int lineWidth = smallFont.substringWidth(text, lineStart, lineLength);
                // Manual line break
                if (text.charAt(lineStart + lineLength) == '|') {
                    // 2000 forces the break and marks it as manual, so the '|' itself is skipped
                    // rather than copied.
                    lineWidth = 2000;
                }

                if (lineWidth > 128) {
                    lineStart += lineLength;
                    lineLength = 0;
                    // A break appends '|' to the page, and the next line starts at the current
                    // character.
                    pages[page] = (new StringBuffer(String.valueOf(pages[page]))).append('|').toString();
                    if (lineWidth == 2000) {
                        lineStart++;
                    }

                    lineY += fontHeight + 1;
                } else {
                    pages[page] = (new StringBuffer(String.valueOf(pages[page]))).append(text.charAt(lineStart + lineLength)).toString();
                    lineLength++;
                }
            } while (lineStart + lineLength < text.length());

            int count;
            // Only the pages actually started are kept.
            for (count = 0; count < 20 && pages[count] != null; count++) {
            }

            String[] result = new String[count];
            System.arraycopy(pages, 0, result, 0, result.length);
            wrappedLines = result;
            return;
        }
    }

    // Stage load state machine, one step per frame
    private int updateLoading() {
        // Stage loading, one step per call, with loadPhase as the bar value: 0 frees menu and
        // upgrade resources and sprites, 1 loads the HUD and failure images, 2 releases the old
        // level, 19 to 50 load one sprite slot each, 68 the boss, 73 the backgrounds, 80 the stage
        // data, 99 parses it, and 100 starts the stage.
        try {
            if (loadPhase < 1) {
                Actor.kills = 0;
                for (int i = 0; i < bgImages.length; i++) {
                    bgImages[i] = null;
                }
                System.gc();
                unloadMenuImages();
                unloadUpgradeImages();
                clearSprites();
                loadPhase = 1;
            } else if (loadPhase < 2) {
                try {
                    for (int i = 0; i < hudImages.length; i++) {
                        if (hudImages[i] == null) {
                            hudImages[i] = Image.createImage((new StringBuffer("/i_")).append(i).append(".png").toString());
                        }
                    }
                    failImage = Image.createImage("/shibaizi.png");
                    trailImage = Image.createImage("/guiji.png");
                } catch (IOException e) {
                }
                loadPhase = 2;
            } else if (loadPhase < 19) {
                releaseLevel(true);
                // Jumps to 19 so that the sprite phases map slot n to phase 19 + n.
                loadPhase = 19;
            } else if (loadPhase < 19 + spriteSlots.length) {
                // One sprite per frame
                loadSprite(loadPhase - 19, false);
                loadPhase++;
            } else if (loadPhase < 68) {
                // Phases 51 to 67 keep requesting the portrait sprite; it loads on the first of
                // them, and the rest only advance the bar.
                loadSprite(31, true);
                spriteDefs[31].sprite = spriteSlots[31];
                loadPhase++;
            } else if (loadPhase == 68) {
                loadBossSprite();
                loadPhase = 69;
            } else if (loadPhase == 69) {
                // Phases 69 to 72 only advance the bar.
                loadPhase = 70;
            } else if (loadPhase == 70) {
                loadPhase = 71;
            } else if (loadPhase == 71) {
                loadPhase = 72;
            } else if (loadPhase == 72) {
                loadPhase = 73;
            } else if (loadPhase == 73) {
                loadBackgrounds(stage);
                loadPhase = 80;
            } else if (loadPhase == 80) {
                // "/c" starts with a table of end offsets, three sections per stage
                int entry = stage * 3;
                DataInputStream stream = new DataInputStream("/c".getClass().getResourceAsStream("/c"));
                sectionEndCount = stream.readUnsignedShort();
                sectionEnds = new byte[sectionEndCount << 2];
                stream.readFully(sectionEnds, 0, sectionEndCount << 2);
                int skip = 0;
                if (entry > 0) {
                    // This stage's slice begins at the end offset of the previous entry, and stage
                    // 0 starts at 0. For stage 1, ends[2] bytes are skipped and ends[3] - ends[2]
                    // bytes are read.
                    skip = bytesToInt(sectionEnds, entry - 1 << 2, 4);
                }

                stream.readFully(new byte[skip]);
                int begin = 0;
                if (entry > 0) {
                    begin = bytesToInt(sectionEnds, entry - 1 << 2, 4);
                }

                int size = bytesToInt(sectionEnds, entry << 2, 4) - begin;
                packedData = new byte[size];
                stream.readFully(packedData, 0, size);
                stream.close();
                System.gc();
                loadPhase = 99;
            } else if (loadPhase == 99) {
                loadSections();
                // actorSlots must exist before resetLevel fills it with -1.
                actorSlots = new short[actorCount];
                resetLevel();
                // The first updateLevel runs with the zeroed view, so only always-visible or
                // locked actors spawn, and it builds the view rectangle.
                updateLevel();
                loadPhase++;
            } else if (loadPhase == 100) {
                // Intro pages come from texts[98 + stage], and the portrait uses sprite definition
                // 31.
                wrapText(texts[98 + stage]);
                dialogActor.sprite = spriteDefs[31];
                dialogActor.show(0, true);
                // A retried stage skips the intro dialogue
                if (!retrying) {
                    setScreen(16);
                } else {
                    setScreen(10);
                    if (musicOn) {
                        playMusic(1, -1);
                    }
                }
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("LoadLevel Exception");
            e.printStackTrace();
        }

        return loadPhase;
    }

    // Release level resources
    private static void releaseLevel(boolean keepShared) {
        // Drops the stage data and all actors and clears the player; backdrop 10 selects the
        // layered background.
        Actor.backdrop = 10;
        Actor.score = 0;
        actorFlags = null;
        actorSlots = null;
        sectionIds = null;
        sectionSizes = null;
        sectionData = null;
        sectionFrames = null;
        focusActor = -1;
        Actor.player = null;
        resetActors();

        // Sprites shared with the menus stay loaded
        for (int i = 0; i < spriteSlots.length; i++) {
            // Slots 0, 25, 26, 27 and 31, the ones the upgrade screen uses, stay loaded; every
            // other sprite, and its definition's sprite, is dropped. spriteDefs must already
            // exist.
            if (i != 0 && i != 25 && i != 26 && i != 27 && i != 31) {
                spriteSlots[i] = null;
            }
        }

        for (int i = 0; i < spriteDefs.length; i++) {
            if (i != 0 && i != 25 && i != 26 && i != 27 && i != 31) {
                spriteDefs[i].sprite = null;
            }
        }

        packedData = null;
        scrolling = false;
        System.gc();
    }

    // Load one sprite slot; unless forced, only if the current stage uses it
    private static void loadSprite(int index, boolean force) {
        // A forced load fills an empty slot whatever the stage.
        if (force) {
            if (spriteSlots[index] == null) {
                spriteSlots[index] = new Sprite();
                spriteSlots[index].load(resourcePaths[index]);
                spriteSlots[index].setOrigin(0, 0);
                spriteSlots[index].prepare();
            }
        } else if (((SpriteData.masks[index] & 1L << stage * 3) != 0L || index == 19 || index == 20 || index == 21 || index == 22 || index == 23 || index == 24 || index == 28 || index == 29 || index == 30 || index == 0 || index == 26 || index == 27 || index == 25)
                && spriteSlots[index] == null) {
            // An unforced load needs bit stage * 3 of the slot's mask, or a slot that every stage
            // uses: 0 and 19 to 30. Stage 2 tests bit 6, a mask value of 64; a slot that is
            // already loaded is kept.
            spriteSlots[index] = new Sprite();
            spriteSlots[index].load(resourcePaths[index]);
            spriteSlots[index].setOrigin(0, 0);
            spriteSlots[index].prepare();
        }

    }

    /**
     * Drops every sprite slot, including the shared slots that releaseLevel keeps.
     */
    private static void clearSprites() {
        for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = null;
        }

        System.gc();
    }

    // Load the boss sprite of the current stage (slots 13 to 18)
    private static void loadBossSprite() {
        // All six boss slots are cleared and only slot stage + 13 is loaded, so stage must be 0 to
        // 5.
        for (int i = 13; i < 19; i++) {
            spriteSlots[i] = null;
        }
        System.gc();
        spriteSlots[stage + 13] = new Sprite();
        spriteSlots[stage + 13].load(resourcePaths[stage + 13]);
        spriteSlots[stage + 13].setOrigin(0, 0);
        spriteSlots[stage + 13].prepare();
    }

    // Read a big-endian unsigned value of the given byte count
    static int bytesToInt(byte[] data, int offset, int count) {
        // Big-endian unsigned value for up to three bytes; with four bytes, a set top bit gives a
        // negative int. The bytes 0x01, 0x02 give 258.
        int value = 0;

        for (int i = 0; i < count; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }

        return value;
    }

    /**
     * Joins two bytes into a signed short; masking the low byte keeps its sign from spreading into
     * the high byte. High 0x01 with low 0xFF gives 511.
     */
    private static short joinShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    // Shift a collision rectangle by (dx, dy).
    static void offsetBox(short[] box, int dx, int dy) {
        // Moves both corners of a box laid out x1, y1, x2, y2, the same layout as actorBoxes.
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    // Random integer in [min, max].
    static int randomRange(int min, int max) {
        // Inclusive range, so max must not be below min; randomRange(2, 5) takes a non-negative
        // value modulo 4 and adds 2.
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    // Start a looping track when music is enabled
    public final void playMusic(int track, int mode) {
        // Replaces any playing track: the old player is closed first, then the MIDI resource is
        // realized, its volume set to musicLevel * 25, and it loops without end. Failures are
        // printed.
        if (musicOn && track >= 0) {
            try {
                stopMusic();
                music = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer(
                        String.valueOf(musicNames[track]))).append(".mid").toString()), "audio/midi");
                music.realize();
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(musicLevel * 25);
                music.setLoopCount(-1);
                music.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops and closes the current player; a null player does nothing, and any error is ignored.
     */
    public final void stopMusic() {
        try {
            if (music == null) {
                return;
            }

            music.stop();
            music.close();
            music = null;
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * These readers wrap DataInputStream reads and rethrow any failure unchecked, so callers need
     * no throws clause.
     */
    static byte readSignedByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static byte readUnsignedByte(DataInputStream stream) {
        try {
            return (byte) (stream.readByte() & 0xff);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian value from 0 to 65535; the bytes 0x12, 0x34 give 4660.
     */
    static int readUnsignedShort(DataInputStream stream) {
        try {
            return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian signed value; the high byte keeps its sign.
     */
    static short readShort(DataInputStream stream) {
        try {
            return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian 32-bit value built from four masked bytes.
     */
    static int readInt(DataInputStream stream) {
        try {
            return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                    | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Read length bytes into the start of buffer; -1 on failure
    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) {
        // Returns -1 for a null buffer, a length larger than the buffer, or a read error; bytes
        // read before an error stay in the buffer.
        if (buffer == null) {
            return -1;
        }
        if (length > buffer.length) {
            return -1;
        }
        int count = 0;
        while (count < length) {
            try {
                buffer[count] = stream.readByte();
                count++;
            } catch (Exception e) {
                return -1;
            }
        }
        return count;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the original throwable is thrown
        // unchanged; callers write throw rethrow(t) so the compiler sees that the path ends there.
        throw (T) thrown;
    }
}
