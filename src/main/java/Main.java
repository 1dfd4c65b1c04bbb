/*
 * Runs a timed race down a scrolling height-map course as a MIDlet. It also keeps a three-level
 * high-score table and an eight-slot tournament with typed names and computer rivals. startApp
 * starts a loader thread that fills fonts, texts, saved data, sounds and animations, then attaches
 * Engine and sets ready; after that, paint drives Engine ticks and each race frame goes through
 * tickFrame, updateObjects and renderFrame. The screens are drawn into nested clip regions on a
 * six-int stack, sized by layout ints that pack x, y, width and height bytes. Level chunks,
 * images, fonts, the db and save records all pass through one 16000-byte buffer, so these loads
 * must run one at a time.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the MIDlet and as the Runnable for its threads; run picks the work by comparing the
 * current thread with the two thread fields. paint, the key handlers, focus and hide callbacks are
 * synchronized on this, so input and Engine ticks never overlap.
 */
public class Main extends MIDlet implements Runnable {
   
    /**
     * Set to true only as the last step of a successful initThread. Until then paint shows the
     * logo and loading bar, and the key handlers return early.
     */
    private volatile boolean ready;
    private Display display;
    /**
     * updateLoop keeps running only while this still refers to the running thread, so pointing it
     * anywhere else ends the loop after the current sleep.
     */
    private volatile Object updateThread;
    private Image logoImage;
    private boolean suspended;
    /**
     * Engine.millis time up to which paint has run 60 ms ticks.
     */
    private int tickAccum;
    /**
     * Set by startApp and cleared when loading finishes, so startApp starts at most one loader
     * while ready is false.
     */
    private volatile Thread gameThread;
    /**
     * Counts finished loading stages from 0 to 5; the bar fills 80 * loadProgress / 5 pixels, so
     * stage 3 gives 48.
     */
    private int loadProgress;
    /**
     * Once this is non-null, checkError suspends the engine and passes it to showDialog in place
     * of the next tick.
     */
    protected volatile String errorMessage;
   
    /**
     * Number of 512-unit map columns across MapConstants.scaledWidth; heightAt and drawRow walk
     * this many columns per row.
     */
    static final int graphWidth = MapConstants.scaledWidth / 512;
    /**
     * Room for 352 map records, each one base byte plus graphWidth/4 bytes of two packed nibbles,
     * which is the same stride heightAt and drawRow use.
     */
    static final int graphBufferSize = (graphWidth / 2 / 2 + 1) * 352;
    /**
     * Tournament points by finishing place after sortScores: the lowest time gets 100, and eighth
     * place gets 5.
     */
    private static final int[] pointTable = new int[] {
        100, 80, 60, 40, 25, 15, 10, 5
    };
    /**
     * Number of human entrants; slots 0 to nameCount-1 hold typed names and the remaining slots
     * hold rivals.
     */
    private int nameCount;
    protected String[] names = new String[4];
    /**
     * Slot of the entrant whose race is running; takeFinishTime and markTimeout write their result
     * here.
     */
    private int nameIndex;
    /**
     * Selects the level chunk in /levels, the db table 5 row used for rival times, and the
     * eight-row block level*8 in the rank tables.
     */
    private int level;
    /**
     * Per slot: -1 for a typed name, else a rival id 0 to 7 that picks text 17+id and a row of db
     * table 6.
     */
    private int[] rivals = new int[8];
    /**
     * Tournament point totals per slot, added to by sortScores and saved two bytes each.
     */
    private int[] scores = new int[8];
    /**
     * Race time per slot in the units formatTime prints; Integer.MAX_VALUE marks a slot that did
     * not finish and sorts last.
     */
    private int[] scoreValues = new int[8];
    /**
     * True while a tournament is saved part-way; saveState then writes the progress block and
     * loadState reads it back.
     */
    protected boolean paused;
    /**
     * 0 for a single race and 1 for a tournament, as set by setupSingleRace and setupTournament.
     */
    private int state;
    private int headerValue;
    protected int mapRows;
    protected byte[] mapData = new byte[graphBufferSize];
    protected Player player;
    private Marker flag;
    protected Marker goal;
    /**
     * Packed position whose x stays at half the scaled width and whose y follows the player, set
     * by placeCamera.
     */
    private long cameraPos;
    /**
     * y values of kind-3 level objects, at most three, in file order; eventIndex is the next one
     * to reach.
     */
    private int[] eventRows = new int[3];
    /**
     * Times taken at each event row by recordScore, indexed by eventIndex.
     */
    private int[] recordTimes = new int[3];
    private int eventCount = 0;
    private int eventIndex;
    private int newScore;
    /**
     * Clock time set by hitTree; once the player is finished, tickFrame ends the race 1000 time
     * units later.
     */
    private int timeoutStart;
    /**
     * Clock time of the last recordScore or takeFinishTime; it drives the 3000-unit banner window
     * and the 1000-unit wait before trigger 29.
     */
    private int lastEventTime;
    /**
     * Set by takeFinishTime; tickFrame fires trigger 29 a second after it while the player is
     * still not finished.
     */
    private boolean finishTimeTaken;
    /**
     * Formatted time of the last computeScore call, shown in the banner and on result screens.
     */
    private String currentTimeText;
    /**
     * Added to the race time: +100 per gate passed on the wrong side and -20 per clean gate hit;
     * going over 200 ends the race.
     */
    private int penalty;
    /**
     * Gates of kinds 1 and 2 in level-file order; targetIndex is the next gate passGate checks.
     */
    private Marker[] targets = new Marker[100];
    private int targetCount;
    private int targetIndex;
    /**
     * Next kind-0 marker ahead in the object list, or null once none is left.
     */
    private Marker nextTree;
    private boolean gameOver;
    /**
     * High-score table for three levels of eight rows, indexed level*8+row and kept in ascending
     * time order by insertScore.
     */
    private String[] rankNames = new String[24];
    private int[] rankScores = new int[24];
    private String[] rankTimes = new String[24];
    /**
     * Maps place to slot: sortScores fills it by ascending race time, and rankScores re-sorts it
     * by descending totals, so the place-based getters read through it.
     */
    private int[] sortOrder = new int[8];
    /**
     * Per-slot display strings: row label, total, time and rank; rankTexts is indexed by place,
     * the others by slot.
     */
    private String[] rowLabels = new String[8];
    private String[] scoreTexts = new String[8];
    private String[] timeTexts = new String[8];
    private String[] rankTexts = new String[8];
    private boolean sorted;
    /**
     * Multi-tap letters for each number key, indexed by digit; the last letter of each entry is
     * the digit itself.
     */
    private static final String[] keyLetters = new String[] {
        " 0", ".,1'-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8",
        "WXYZ9"
    };
    private static final String[] digitLabels = new String[] {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
    };
    /**
     * Animations from /outfits; each draw method uses a fixed index, and several check for null
     * before drawing.
     */
    private final Animation[] outfitFrames = new Animation[17];
    /**
     * Four text boxes sized in loadOutfits; pickTextBox picks one by Engine phase.
     */
    private final TextWrapper textBoxA = new TextWrapper();
    private final TextWrapper textBoxB = new TextWrapper();
    private final TextWrapper textBoxC = new TextWrapper();
    private final TextWrapper textBoxD = new TextWrapper();
    /**
     * Menu selections kept per phase and read or written through getSelection and setSelection.
     */
    private int optionChoice;
    private int slopeChoice;
    /**
     * Menu choice on phase 11; a tournament gets maxEntries+1 human names, and isOverLimit checks
     * nameCursor against it.
     */
    private int maxEntries;
    /**
     * Slot of the name being typed or shown with a caret; names below it are already committed.
     */
    private int nameCursor;
    private boolean showHints;
    private boolean showVectors;
    /**
     * Off-screen image of the terrain, the trails and locked markers, scrolled a little each
     * frame; showTitle drops it and startLevel makes a new one.
     */
    private Image frameImage;
    private Graphics frameGraphics;
    private Image titleImage;
    /**
     * Per column, the screen y of the surface top drawn by the last row; drawRow fills from there
     * down to the new top.
     */
    private final int[] columnTops = new int[graphWidth];
    /**
     * Map row last drawn by drawRow; rows whose index halves equal this one's are skipped because
     * they share a map record.
     */
    private int lastRow;
    static final int[] unusedColumns = new int[graphWidth];
    /**
     * Graph offset at which frameImage was last drawn, used to scroll it and to translate object
     * drawing.
     */
    private int scrollY;
    /**
     * Previous player screen position, where the next trail segment starts.
     */
    private int lastX;
    private int lastY;
    /**
     * Whether the banner now shows the time message; drawTopBar redraws the banner only when
     * isRecentEvent differs from it.
     */
    private boolean bannerShown;
    /**
     * 128 colours indexed by slope delta plus 64, built by initPalette.
     */
    private int[] palette;
    /**
     * Row of the high-score table to blink: -1 after showTitle, else the row insertScore returned,
     * with 8 for none.
     */
    private int newRecordRow;
    /**
     * Shows all result rows at once and lets hasEnoughTime pass at once.
     */
    private boolean fastMode;
    /**
     * True while the title is up, so restartMusic and the music toggle know whether to play sound
     * 2.
     */
    private boolean titleShown;
    /**
     * Multi-tap state: the digit last pressed, its letter position and the key time it was
     * pressed.
     */
    private int lastDigit;
    private int letterIndex;
    private long lastDigitTime;
    /**
     * Name being typed, at most 12 characters.
     */
    private String typedName;
    private int lastKeyCode;
    /**
     * Graphics in use while a screen draws, set by setGraphics; clipWidth and clipHeight are the
     * size of the innermost region.
     */
    protected Graphics graphics;
    protected int clipWidth;
    protected int clipHeight;
    /**
     * Two base slots for the screen size plus six ints per pushed region, so at most 11 regions
     * can be nested.
     */
    private int[] clipStack = new int[72];
    /**
     * Next free slot in clipStack.
     */
    private int clipTop;
    /**
     * Sum of the region offsets pushed so far; beginItem subtracts it to turn absolute layout
     * positions into offsets from the current region.
     */
    private int originY;
    private int originX;
    private long[] keyTimes = new long[10];
    private String pendingText;
    /**
     * Sound last started by playSound; loopSound is set only for a repeating loop-type sound, so
     * the same loop is not restarted.
     */
    private int currentSoundId;
    private Sound currentSound;
    private Sound loopSound;
    private final Sound[] sounds = new Sound[5];
    /**
     * Per sound: bit 0 marks a loop-type sound that needs option 1, and bit 1 marks a repeating
     * sound, taken from the audio file.
     */
    private final byte[] soundFlags = new byte[5];
    /**
     * Option bits: bit 0 allows sounds without the loop flag and bit 1 allows loop-type sounds;
     * saved as the first byte of the record.
     */
    private byte optionMask;
    /**
     * Localized strings by id, filled from the locale resource; ids not in the file stay null.
     */
    private final String[] texts = new String[67];
    private final int[] textWidths = new int[67];
    private String locale;
   
    // Quarter sine wave in 16.16 fixed point, one entry per two degrees.
    private static final int[] sinTable = new int[] {
        0, 2287, 4571, 6850, 9120, 11380, 13625, 15854, 18064, 20251, 22414,
        24550, 26655, 28729, 30767, 32767, 34728, 36647, 38521, 40347, 42125,
        43852, 45525, 47142, 48702, 50203, 51643, 53019, 54331, 55577, 56755,
        57864, 58903, 59870, 60763, 61583, 62328, 62997, 63589, 64103, 64540,
        64898, 65176, 65376, 65496, 65536
    };
   
    private static Random random = new Random();
    /**
     * Shared scratch space for resource reads, level chunks, images, fonts and the save record;
     * each use overwrites the last.
     */
    protected final byte[] buffer = new byte[16000];
    /**
     * Slots 0 to 2 hold system fonts and slot 3 the bitmap font; fontFor takes the index modulo 4.
     */
    private static Object[] fonts = new Object[4];
    protected GameScreen canvas;
    /**
     * Last four hex digits typed on the number keys, sent to onKey when the pound key is pressed.
     */
    private int digitAccum;
    /**
     * One bit per game action held; bits are cleared only in clearKeyEvents, after releasedActions
     * collects them.
     */
    private long keyState;
    private long releasedActions;
    /**
     * Bits per raw key code: codes 0 to 63 in heldKeys and -1 to -63 by magnitude in
     * heldSpecialKeys, with release bits applied in clearKeyEvents.
     */
    private long heldKeys;
    private long heldSpecialKeys;
    private long releasedKeys;
    private long releasedSpecialKeys;
    /**
     * Code of the key last pressed, reset to 0 on any release.
     */
    private int pressedCode;
    private long keyTime;
    /**
     * db tables as flat int arrays in row order, with dbWidths holding the column count of each.
     */
    private static int[][] dbTables;
    private static int[] dbWidths;
    /**
     * Head of the object list, kept in ascending getSortKey order by insertSorted.
     */
    private SceneObject firstObject;
    /**
     * Cleared at the start of updateObjects, which stops walking the list as soon as a catchUp
     * leaves it true.
     */
    private boolean stopUpdate;
    protected GameClock clock;

    /**
     * loadDb has to run before initObjects, because resetScores reads db table 4; the logo is read
     * last because it reuses the shared buffer.
     */
    public Main() {
        clock = new GameClock();
        currentTimeText = "0:00";
        typedName = "";
        pendingText = "";
        currentSoundId = -1;
        currentSound = null;
        loopSound = null;
        loadDb();
        display = Display.getDisplay(this);
        canvas = new GameScreen(this);
        initObjects();
        logoImage = loadImage("/logo.png");
    }
   
    /**
     * Saves options, ranks and any tournament before suspending the engine.
     */
    protected final void destroyApp(boolean appFinished) {
        saveData();
        stopDisplay();
    }
   
    /**
     * The first call starts the loader thread; later calls only bring the canvas back and resume
     * the engine if it is ready.
     */
    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
        resumeGame();
        if (!ready && gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
   
    protected final void pauseApp() {
        pauseGame();
    }
   
    /**
     * Runs the loader on gameThread and the frame loop on updateThread; any other thread returns
     * at once.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        if (current == gameThread) {
            initThread();
        } else if (current == updateThread) {
            updateLoop();
        }
    }
   
    /**
     * Runs at most two 60 ms Engine ticks per paint; if it is still 60 or more behind after that,
     * it drops the backlog. Example: 200 behind runs two ticks, is left 80 behind, and sets
     * tickAccum to elapsed.
     */
    final synchronized void paint(Graphics g, int width, int height) {
        if (ready) {
            Engine.poll();
            int elapsed = Engine.millis();
            if (elapsed - tickAccum >= 60) {
                checkError();
                tickAccum += 60;
            }
            if (elapsed - tickAccum >= 60) {
                checkError();
                tickAccum += 60;
            }
            if (elapsed - tickAccum >= 60) {
                tickAccum = elapsed;
            }
            // Every paint asks for the next one, so painting keeps going and keeps driving the
            // ticks.
            canvas.repaint();
            g.setClip(0, 0, width, height);
            Engine.render(g);
        } else {
            drawLogo(g, width, height);
            g.setColor(0xCCCCCC);
            // width is reused as the left edge of an 80-pixel bar centred on the screen.
            width = (width - 80) / 2;
            int fillW = 80 * loadProgress / 5;
            // A one-pixel track of 79 pixels, with the filled part three pixels tall over it.
            g.fillRect(width, height - 9, 79, 1);
            g.fillRect(width, height - 10, fillW, 3);
            canvas.repaint();
        }
    }
   
    /**
     * A full redraw is needed because the screen may have been covered while the canvas was
     * hidden.
     */
    final synchronized void onFocus() {
        Engine.setFullRedraw(true);
        if (ready) {
            restartMusic();
        }
    }
   
    /**
     * Key bits are cleared so a key held while hidden does not stay pressed after return.
     */
    final synchronized void pauseOnHide() {
        clearKeys();
        if (ready) {
            onHide();
        }
    }
   
    /**
     * Runs one Engine poll and tick without the 60 ms time check in paint.
     */
    final void repaintIfReady() {
        synchronized (this) {
            if (ready) {
                Engine.poll();
                checkError();
            }
        }
        canvas.repaint();
    }
   
    final boolean isRunning() {
        return ready;
    }
   
    final long getIdleStart() {
        return Device.idleStart;
    }
   
    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
   
    /**
     * Draws the logo centred on white only once, then drops the image.
     */
    private final synchronized void drawLogo(Graphics g, int width, int height) {
        if (logoImage != null) {
            g.setClip(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.drawImage(logoImage, width / 2, height / 2, 3);
            logoImage = null;
        }
    }
   
    /**
     * Runs a canvas frame about every 60 ms and always sleeps at least 10 ms; any exception ends
     * the loop.
     */
    private final void updateLoop() {
        try {
            Thread current = Thread.currentThread();
            while (current == updateThread) {
                long startTime = System.currentTimeMillis();
                if (ready || !suspended) {
                    canvas.runFrame();
                }
                // Frame work time is subtracted from the 60 ms wait, so a 45 ms frame sleeps 15 ms
                // and a 55 ms frame sleeps 10.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                try {
                    Thread.sleep(maxInt(10, 60 - elapsed));
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        }
    }
   
    /**
     * Order matters: texts load before loadGame, since readProgress builds labels from them;
     * initOptions sets defaults that the saved options then replace; sounds load before
     * loadOutfits, whose showTitle plays sound 2. An exception stops loading with ready still
     * false.
     */
    private final void initThread() {
        try {
            loadProgress++;
            loadFonts();
            loadProgress++;
            loadLocale();
            initOptions();
            loadGame();
            loadProgress++;
            loadSounds();
            loadProgress++;
            loadOutfits();
            onStart();
            loadProgress++;
            Engine.attach(this, canvas);
            Engine.resumeEngine();
            ready = true;
            gameThread = null;
        } catch (Exception e) {
        }
    }
   
    /**
     * With no error, it advances the engine one tick and then applies key releases, so a press and
     * release in the same tick are seen once.
     */
    private final void checkError() {
        if (errorMessage == null) {
            Engine.tick();
            clearKeyEvents();
        } else {
            stopDisplay();
            showDialog("Error", errorMessage);
        }
    }
   
    private final void resumeGame() {
        if (ready) {
            Engine.resumeEngine();
        }
    }
   
    private final void pauseGame() {
        if (ready) {
            Engine.pauseEngine();
        }
        if (updateThread != null) {}
    }
   
    private final void stopDisplay() {
        if (ready) {
            Engine.suspend();
        }
        if (updateThread != null) {}
    }
   
    Main getMain() {
        return this;
    }
   
    /**
     * Returns Integer.MAX_VALUE once every event row has passed, so a comparison against it never
     * matches.
     */
    final int getNextEvent() {
        if (eventIndex >= eventCount) {
            return Integer.MAX_VALUE;
        }
        return eventRows[eventIndex];
    }
   
    /**
     * Returns null once every gate has been passed.
     */
    final Marker getNextTarget() {
        if (targetIndex >= targetCount) {
            return null;
        }
        return targets[targetIndex];
    }
   
    final boolean isGameOver() {
        return gameOver;
    }
   
    final String getCurrentName() {
        return names[nameIndex];
    }
   
    final Marker getNextTree() {
        return nextTree;
    }
   
    final String getRankText(int row) {
        return rankTexts[row];
    }
   
    public final long getCameraPos() {
        return cameraPos;
    }
   
    /**
     * Reads ranks, a paused flag and, only if paused, tournament progress; a paused record also
     * sets state to 1. Returns the position after the last byte read.
     */
    public final int loadState(byte[] data, int pos) {
        pos = readRanks(data, pos);
        paused = data[pos++] != 0;
        if (paused) {
            state = 1;
            pos = readProgress(data, pos);
        }
        return pos;
    }
   
    /**
     * Writes the same layout loadState reads and returns the position after the last byte.
     */
    public final int saveState(byte[] data, int pos) {
        pos = writeRanks(data, pos);
        data[pos++] = (byte) (paused ? 1 : 0);
        if (paused) {
            pos = writeProgress(data, pos);
        }
        return pos;
    }
   
    /**
     * Called when loading saved data fails: restores the default ranks and drops any saved
     * tournament.
     */
    public final void clearData() {
        resetScores();
        paused = false;
    }
   
    /**
     * Creates the player and the shared flag and goal markers, kinds 5 and 4, which loadLevel
     * reuses for each race.
     */
    public final void initObjects() {
        player = new Player();
        player.main = getMain();
        flag = new Marker(getMain(), 5);
        goal = new Marker(getMain(), 4);
        resetScores();
    }
   
    /**
     * The first nameCount slots take typed names and get rival -1. The next slot always gets rival
     * 0, and the rest get distinct random rivals. This writes slot nameCount, so nameCount must be
     * at most 7.
     */
    public final void resetNames() {
        int i;
        for (i = 0; i < nameCount; i++) {
            rivals[i] = -1;
            rowLabels[i] = names[i];
            scores[i] = 0;
        }
        rivals[i] = 0;
        rowLabels[i] = getText(17);
        scores[i] = 0;
        for (i++; i < 8; i++) {
            int rival = pickRandomRival(i);
            rivals[i] = rival;
            rowLabels[i] = getText(17 + rival);
            scores[i] = 0;
        }
        assignTimes();
    }
   
    /**
     * Bubble-sorts slots by ascending race time with a strict compare, so equal times keep slot
     * order, then adds pointTable points by place. A non-finisher with MAX_VALUE sorts last and
     * gets 5 points. It ends by saving.
     */
    public final void sortScores() {
        int swapped = 0;
        for (int k = 0; k < 8; k++) {
            sortOrder[k] = k;
        }
        while (swapped == 0) {
            swapped = 1;
            for (int k = 0; k < 7; k++) {
                if (scoreValues[sortOrder[k]] > scoreValues[sortOrder[k + 1]]) {
                    int tmp = sortOrder[k + 1];
                    sortOrder[k + 1] = sortOrder[k];
                    sortOrder[k] = tmp;
                    swapped = 0;
                }
            }
        }
        for (int k = 0; k < 8; k++) {
            scores[sortOrder[k]] += pointTable[k];
        }
        for (int k = 0; k < 8; k++) {
            scoreTexts[k] = Integer.toString(scores[k]);
        }
        sorted = true;
        saveData();
    }
   
    /**
     * Re-sorts sortOrder by descending totals, then numbers places so that equal totals share a
     * rank. Example totals 200, 180, 180, 150 give ranks 1, 2, 2, 4.
     */
    public final void rankScores() {
        int swapped = 0;
        while (swapped == 0) {
            swapped = 1;
            for (int k = 0; k < 7; k++) {
                if (scores[sortOrder[k]] < scores[sortOrder[k + 1]]) {
                    int tmp = sortOrder[k + 1];
                    sortOrder[k + 1] = sortOrder[k];
                    sortOrder[k] = tmp;
                    swapped = 0;
                }
            }
        }
        int rank = 1;
        int prevScore = scores[sortOrder[0]];
        rankTexts[0] = "1";
        int tiedCount = 1;
        for (int k = 1; k < 8; k++) {
            int score = scores[sortOrder[k]];
            if (prevScore != score) {
                rank += tiedCount;
                tiedCount = 1;
            } else {
                tiedCount++;
            }
            rankTexts[k] = Integer.toString(rank);
            prevScore = score;
        }
    }
   
    public final boolean isTournament() {
        if (state == 1) {
            return true;
        }
        return false;
    }
   
    /**
     * True when the race has not ended and the new time is below the slowest entry, row 7, of this
     * level's table.
     */
    public final boolean canRank() {
        if (gameOver) {
            return false;
        }
        int idx = level * 8 + 7;
        if (newScore < rankScores[idx]) {
            return true;
        }
        return false;
    }
   
    public final boolean isHardLevel() {
        if (level == 2) {
            return true;
        }
        return false;
    }
   
    public final boolean isLastName() {
        if (nameIndex == nameCount - 1) {
            return true;
        }
        return false;
    }
   
    public final boolean isSorted() {
        return sorted;
    }
   
    /**
     * Moves to the next level, starts again from the first human and draws new rival times for it.
     */
    public final void nextLevel() {
        level++;
        nameIndex = 0;
        assignTimes();
    }
   
    public final void nextName() {
        nameIndex++;
    }
   
    public final void endRound() {
        stopSound();
        clock.stop();
    }
   
    /**
     * Advances the clock and objects first, then either moves the camera and redraws the terrain
     * or, once the player is finished, waits 1000 units after timeoutStart before marking the race
     * lost.
     */
    public final void tickFrame() {
        clock.tick();
        updateObjects();
        if (!player.isFinished()) {
            placeCamera();
            getMain().renderFrame();
            // After the finish time is taken, trigger 29 fires once 1000 clock units have passed.
            if (hasFinishTime() && getClockTime() - lastEventTime > 1000) {
                Engine.trigger(29);
            }
        } else if (getClockTime() - timeoutStart > 1000) {
            markTimeout();
        }
    }
   
    public final void pumpClock() {
        clock.pump();
    }
   
    public final void disposeScene() {
        clock.reset();
        clearObjects();
    }
   
    /**
     * Clears the scene, the saved tournament flag and the current entrant.
     */
    public final void resetAll() {
        disposeScene();
        resetProgress();
    }
   
    /**
     * Saving here writes the record without the tournament progress block.
     */
    public final void resetProgress() {
        paused = false;
        saveData();
        nameIndex = 0;
    }
   
    public final boolean isPaused() {
        return paused;
    }
   
    /**
     * Reports the current tree, then walks forward to the next kind-0 marker; if none is found,
     * nextTree stays null.
     */
    final void passTree() {
        if (nextTree == null) {
            return;
        }
        SceneObject cur = nextTree.findActiveNext();
        nextTree.reportSelf();
        nextTree = null;
        while (cur != null) {
            if (cur instanceof Marker) {
                Marker candidate = (Marker) cur;
                if (candidate.kind == 0) {
                    nextTree = candidate;
                    return;
                }
            }
            cur = cur.findActiveNext();
        }
    }
   
    /**
     * Only a tournament is saved part-way; sorted is cleared so sortScores runs again after a
     * resume.
     */
    final void saveTournament() {
        if (getState() == 1) {
            sorted = false;
            paused = true;
            saveData();
        }
    }
   
    /**
     * Walks the current level's rows and puts the new time above the first row with a larger time,
     * so an equal time goes below the existing entry. Example: times 100, 200, 300 with new 250
     * insert at row 2. Returns the row, or 8 if it is not faster than any row.
     */
    final int insertScore(String name) {
        for (int i = 0; i < 8; i++) {
            int idx = level * 8 + i;
            if (newScore < rankScores[idx]) {
                // Rows i to 6 shift down one place; the old row 7 is overwritten and dropped.
                int moved = 8 - i - 1;
                if (moved > 0) {
                    System.arraycopy(rankNames, idx, rankNames, idx + 1, moved);
                    System.arraycopy(rankScores, idx, rankScores, idx + 1, moved);
                    System.arraycopy(rankTimes, idx, rankTimes, idx + 1, moved);
                }
                rankNames[idx] = name;
                rankScores[idx] = newScore;
                rankTimes[idx] = formatTime(newScore);
                return i;
            }
        }
        return 8;
    }
   
    /**
     * Fills every level's eight rows with the fixed name and the default time from column 0 of db
     * table 4.
     */
    private final void resetScores() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                int idx = i * 8 + j;
                rankNames[idx] = "Kalle";
                rankScores[idx] = dbValue(4, idx, 0);
                rankTimes[idx] = formatTime(rankScores[idx]);
            }
        }
    }

    /**
     * Only the player's y is followed; the camera x stays at the middle of the course.
     */
    private final void placeCamera() {
        int playerY = lowPart(player.position);
        cameraPos = packPos(MapConstants.scaledWidth / 2, playerY);
    }
   
    // Each map row stores a base height followed by packed 4-bit slope deltas.
    final int heightAt(long pos) {
        // A negative record index reads as height 0. Other indices wrap by mapRows, and two
        // neighbouring indices share one record. The stride graphWidth/2/2+1 must stay equal to
        // the graphWidth/4+1 used in drawRow.
        int row = lowPart(pos) / 512;
        int column = highPart(pos) / 512;
        if (row < 0) {
            return 0;
        }
        // Two neighbouring rows share a record because of the halving before the stride. Each
        // record starts with a base byte and then packs two signed nibbles per byte, each in -8 to
        // 7 after the byte cast and shift. Columns past graphWidth, and negative ones, fall
        // through every group and return the height after the last one.
        int idx = row % mapRows / 2 * (graphWidth / 2 / 2 + 1);
        int h = mapData[idx++] & 0xFF;
        int prev = 0;
        int pairOff = 0;
        while (true) {
            if (pairOff >= graphWidth) {
                return h;
            }
            byte packed = mapData[idx++];
            // A group of four columns works from base h and slope prev: column 1 is halfway along
            // the first slope, column 2 adds the whole of it, and column 3 adds half of the second
            // slope. Example: h 100, prev 0, byte 0x21 gives 100, 101, 102, 103, with the next
            // base at 105.
            switch (column - pairOff) {
                case 0:
                    return h;
                case 1:
                    return h + (prev + ((byte)(packed & 0xf0) >> 4)) / 2;
                case 2:
                    return h + (prev + ((byte)(packed & 0xf0) >> 4));
                case 3: {
                    int mid = prev + ((byte)(packed & 0xf0) >> 4);
                    return h + mid + (mid + ((byte)((packed & 0xf) << 4) >> 4)) / 2;
                }
                default: {
                    int mid = prev + ((byte)(packed & 0xf0) >> 4);
                    int next = h + mid;
                    prev = mid + ((byte)((packed & 0xf) << 4) >> 4);
                    h = next + prev;
                    pairOff += 4;
                    continue;
                }
            }
        }
    }
   
    /**
     * True for 3000 clock units after each recorded event or finish time, but never before the
     * first event.
     */
    final boolean isRecentEvent() {
        if (eventIndex == 0) {
            return false;
        }
        if (getClockTime() - lastEventTime < 3000) {
            return true;
        }
        return false;
    }
   
    final boolean hasFinishTime() {
        return finishTimeTaken;
    }
   
    final int getState() {
        return state;
    }
   
    /**
     * Sets mode, level and human count together; setupSingleRace and setupTournament each pass
     * their own values.
     */
    final void setLevel(int st, int lvl, int count) {
        state = st;
        level = lvl;
        nameCount = count;
    }
   
    /**
     * slope selects the level block of the rank table and row the place inside it.
     */
    final String getName(int slope, int row) {
        return rankNames[slope * 8 + row];
    }
   
    final String getTimeText(int slope, int row) {
        return rankTimes[slope * 8 + row];
    }
   
    final String getMessage() {
        return currentTimeText;
    }
   
    final String getNameTag() {
        return "X";
    }
   
    /**
     * Counts how many leading places share the top total after rankScores; the winners screen
     * lists that many names.
     */
    final int countTied() {
        int count = 0;
        int first = scores[sortOrder[0]];
        for (int k = 0; scores[sortOrder[k]] == first; k++) {
            count++;
        }
        return count;
    }
   
    /**
     * i is a place, which sortOrder turns into a slot.
     */
    final String getRankName(int i) {
        return rowLabels[sortOrder[i]];
    }
   
    final String getRankTime(int i) {
        return timeTexts[sortOrder[i]];
    }
   
    final String getScoreText(int i) {
        return scoreTexts[sortOrder[i]];
    }
   
    /**
     * Only slots from nameCount up are checked, which already include the rival-0 slot. With 8
     * rivals and at most 8 slots a free rival always exists, so the loop ends.
     */
    private final int pickRandomRival(int upTo) {
        int pick = randomBelow(8);
        while (true) {
            boolean dup = false;
            for (int k = nameCount; k < upTo; k++) {
                if (rivals[k] == pick) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                return pick;
            }
            pick = randomBelow(8);
        }
    }
   
    /**
     * Each rival time is the level base from db table 5 times 100, plus the rival's minimum from
     * table 6 column 1, plus a random part below the span to column 0. Example: base 1, minimum
     * 50, column 0 80 gives 150 to 179. randomBelow needs a positive span, so column 0 must exceed
     * column 1.
     */
    private final void assignTimes() {
        for (int k = nameCount; k < 8; k++) {
            int idx = rivals[k];
            int score = dbValue(5, level, 0) * 100 + dbValue(6, idx, 1) + randomBelow(dbValue(6, idx, 0) - dbValue(6, idx, 1));
            boolean again = true;
            // Raises the time by one until no lower slot holds the same value, which keeps the
            // places distinct.
            while (again) {
                again = false;
                for (int m = k - 1; m >= 0; m--) {
                    if (scoreValues[m] == score) {
                        again = true;
                        score++;
                    }
                }
            }
            scoreValues[k] = score;
            timeTexts[k] = formatTime(score);
        }
    }
   
    /**
     * Each wrong-side pass adds 100 and, while the total is 200 or less, spawns a kind-1 bonus at
     * the gate being passed.
     */
    private final void applyPenalty() {
        penalty += 100;
        SceneObject target = getNextTarget();
        if (penalty <= 200) {
            Bonus.spawn(getMain(), 1, target.position);
        }
    }
   
    /**
     * A hit is the player coming within 3072 units of the gate. A kind-2 gate penalises a player x
     * at or left of the gate, a kind-1 gate one at or right of it. A clean hit takes 20 off and
     * resets the speed. Example: penalty 200 plus a miss gives 300 and ends the race.
     */
    final void passGate() {
        int playerX = highPart(player.position);
        Marker target = getNextTarget();
        boolean hit = withinPos(player.position, target.position, 3072);
        if (hit) {
            playSound(3);
            target.hitTime = getClockTime();
        }
        int targetX = highPart(target.position);
        boolean penaltyAdd = false;
        if (target.kind == 2 && playerX <= targetX) {
            penaltyAdd = true;
            applyPenalty();
        }
        if (target.kind == 1 && playerX >= targetX) {
            penaltyAdd = true;
            applyPenalty();
        }
        if (hit && !penaltyAdd) {
            penalty -= 20;
            player.resetSpeed();
        }
        // The gate counts as passed whether it was hit, missed or penalised.
        targetIndex++;
        if (penalty > 200) {
            markTimeout();
        }
    }
   
    /**
     * Writes the current time into the next event slot; only three slots exist, matching the most
     * event rows a level can set.
     */
    final void recordScore() {
        recordTimes[eventIndex++] = computeScore();
        lastEventTime = getClockTime();
    }
   
    /**
     * Raises the finish time by one until it differs from every earlier human's time and every
     * rival's, so places never tie. The text shown is the one computeScore formatted.
     */
    final void takeFinishTime() {
        playSound(1);
        newScore = computeScore();
        int attempt = 1;
        while (attempt != 0) {
            attempt = 0;
            int k;
            for (k = 0; k < nameIndex; k++) {
                if (scoreValues[k] == newScore) {
                    attempt = 1;
                    newScore++;
                }
            }
            for (k = nameCount; k < 8; k++) {
                if (scoreValues[k] == newScore) {
                    attempt = 1;
                    newScore++;
                }
            }
        }
        lastEventTime = getClockTime();
        finishTimeTaken = true;
        scoreValues[nameIndex] = newScore;
        timeTexts[nameIndex] = currentTimeText;
    }
   
    /**
     * Starts the wait that tickFrame measures from, and marks the tree so drawObject draws it in
     * the live layer.
     */
    final void hitTree() {
        timeoutStart = getClockTime();
        nextTree.hitTime = getClockTime();
    }
   
    /**
     * Stores MAX_VALUE so the slot sorts last and shows "-".
     */
    private final void markTimeout() {
        gameOver = true;
        Engine.trigger(29);
        scoreValues[nameIndex] = Integer.MAX_VALUE;
        timeTexts[nameIndex] = "-";
    }
   
    /**
     * The time is a tenth of the clock, plus a random 0 to 9, plus the penalty. Example: clock
     * 61230 with random 4 and penalty 100 gives 6227, shown as "62:27".
     */
    private int computeScore() {
        int score = (getClockTime() / 10 + randomBelow(10) + penalty) * 100 / 100;
        currentTimeText = formatTime(score);
        return score;
    }
   
    /**
     * Prints value/100, a colon and value%100 padded to two digits, so 6105 gives "61:05" and
     * MAX_VALUE gives "-".
     */
    private String formatTime(int value) {
        if (value == Integer.MAX_VALUE) {
            return "-";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(value / 100);
        buffer.append(':');
        value %= 100;
        if (value < 10) {
            buffer.append('0');
        }
        buffer.append(value);
        return buffer.toString();
    }
   
    /**
     * Level chunk layout: a header u16, the map row count u16, the map length u16, the map
     * bytes, an object byte count u16, then 3-byte objects. Everything is parsed from the shared
     * buffer, so nothing may reload into it until parsing ends.
     */
    final void loadLevel() {
        int i;
        // Per-race state is reset before the chunk is read, so a failed load still starts from
        // zero gates and events.
        eventIndex = 0;
        lastEventTime = 0;
        targetIndex = 0;
        gameOver = false;
        penalty = 0;
        finishTimeTaken = false;
        timeoutStart = 0;
        loadChunk("/levels", level);
        int pos = 0;
        // The three header fields are big-endian unsigned shorts.
        headerValue = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
        mapRows = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
        int dataLen = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
        System.arraycopy(buffer, pos, mapData, 0, dataLen);
        int cursor = pos + dataLen;
        eventCount = 0;
        targetCount = 0;
        // The object count is in bytes, three per object, so 12 means four objects.
        i = (buffer[cursor++] & 0xFF) << 8 | buffer[cursor++] & 0xFF;
        for(; i > 0;) {
            // Coordinates are signed bytes, x scaled by 8 and y by 16 before spawnObject scales by
            // 512.
            spawnObject(buffer[cursor++], buffer[cursor++] * 8, buffer[cursor++] * 16);
            i -= 3;
        }

        // The player starts centred in x on row 1.
        player.setPosition(packPos(MapConstants.scaledWidth / 2, 1));
        player.reset();
        // Unlocking the flag and goal lets drawMarkersToImage draw them into the new frame image
        // once.
        flag.setPosition(0L);
        flag.locked = false;
        goal.locked = false;
        placeCamera();
        nextTree = null;
        // Picks the first kind-0 marker, a tree, in list order as the next tree.
        SceneObject obj = getFirstObject();
        while (obj != null) {
            if (obj instanceof Marker) {
                Marker marker = (Marker) obj;
                if (marker.kind == 0) {
                    nextTree = marker;
                    return;
                }
            }
            obj = obj.findActiveNext();
        }
    }
   
    /**
     * Kinds 1 and 2 fill the 100-slot target list in file order. Kind 3 stores only its y as an
     * event row, in 3 slots. Kind 4 moves the shared goal marker. Other kinds are ignored.
     */
    private final void spawnObject(int type, int x, int y) {
        switch (type) {
            case 0:
                new Marker(getMain(), type).setPosition(packPos(x * 512, y * 512));
                break;

            case 1:
            case 2:
                Marker marker = new Marker(getMain(), type);
                marker.setPosition(packPos(x * 512, y * 512));
                targets[targetCount++] = marker;
                break;

            case 3:
                eventRows[eventCount++] = y;
                break;

            case 4:
                goal.setPosition(packPos(x * 512, y * 512));
                break;
        }
    }
   
    /**
     * Per row: a length byte, that many name bytes in the platform encoding, then the time as /100
     * and %100 bytes. Bytes are signed, so the scheme only holds names under 128 bytes and times
     * up to 12799.
     */
    private final int readRanks(byte[] data, int pos) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                int idx = i * 8 + j;
                byte len = data[pos++];
                rankNames[idx] = new String(data, pos, len);
                pos += len;
                int score = data[pos++] * 100 + data[pos++];
                rankScores[idx] = score;
                rankTimes[idx] = formatTime(score);
            }
        }
        return pos;
    }
   
    /**
     * Writes the layout readRanks reads; the name length is cast to a byte.
     */
    private final int writeRanks(byte[] data, int pos) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                int idx = i * 8 + j;
                byte[] bytes = rankNames[idx].getBytes();
                data[pos++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, data, pos, bytes.length);
                pos += bytes.length;
                data[pos++] = (byte) (rankScores[idx] / 100);
                data[pos++] = (byte) (rankScores[idx] % 100);
            }
        }
        return pos;
    }
   
    /**
     * Layout: sorted flag, level, current slot, human count, the human names as length plus bytes,
     * then eight slot blocks.
     */
    private final int readProgress(byte[] data, int pos) {
        sorted = data[pos++] != 0;
        level = data[pos++];
        nameIndex = data[pos++];
        nameCount = data[pos++];
        int i;
        for (i = 0; i < nameCount; i++) {
            byte len = data[pos++];
            names[i] = new String(data, pos, len);
            pos += len;
        }
        for (i = 0; i < 8; i++) {
            byte rivalId = data[pos++];
            rivals[i] = rivalId;
            // A rival id of -1 marks a slot that uses a typed name. Other ids use text 17 + id.
            rowLabels[i] = rivalId == -1 ? names[i] : getText(17 + rivalId);
            byte hi = data[pos++];
            byte lo = data[pos++];
            if (hi == 99 && lo == 99) {
                scoreValues[i] = Integer.MAX_VALUE;
            } else {
                scoreValues[i] = hi * 100 + lo;
            }
            timeTexts[i] = formatTime(scoreValues[i]);
            int score = data[pos++] * 100 + data[pos++];
            scores[i] = score;
            scoreTexts[i] = Integer.toString(score);
            // sortOrder goes back to identity, so sortScores or rankScores has to run before the
            // place-based getters are used.
            sortOrder[i] = i;
        }
        return pos;
    }
   
    private final int writeProgress(byte[] data, int pos) {
        data[pos++] = (byte) (sorted ? 1 : 0);
        data[pos++] = (byte) level;
        data[pos++] = (byte) nameIndex;
        data[pos++] = (byte) nameCount;
        for (int i = 0; i < nameCount; i++) {
            byte bytes[] = names[i].getBytes();
            data[pos++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, data, pos, bytes.length);
            pos += bytes.length;
        }
       
        // Per slot the layout is the rival id, the time and the total, each number split into /100
        // and %100 bytes. Integer.MAX_VALUE is written as 99, 99, which readProgress turns back
        // into MAX_VALUE.
        for (int i = 0; i < 8; i++) {
            data[pos++] = (byte) rivals[i];
            int value = scoreValues[i];
            if (value == Integer.MAX_VALUE) {
                data[pos++] = 99;
                data[pos++] = 99;
            } else {
                data[pos++] = (byte) (value / 100);
                data[pos++] = (byte) (value % 100);
            }
            int score = scores[i];
            data[pos++] = (byte) (score / 100);
            data[pos++] = (byte) (score % 100);
        }
        return pos;
    }

    final int getPhase() {
        return Engine.phase();
    }

    final int now() {
        return Engine.millis();
    }

    final int phaseTime() {
        return Engine.phaseTime();
    }

    final int phaseTimeLeft() {
        return Engine.phaseTimeLeft();
    }

    public final void onStart() {
    }

    /**
     * Menu phases 7 and 13 have three items, 9 has two and 11 has four; other phases use Engine's
     * own count.
     */
    public final int getItemCount() {
        switch (getPhase()) {
            case 7:
            case 13:
                return 3;
            case 9:
                return 2;
            case 11:
                return 4;
            default:
                return Engine.defaultCount();
        }
    }

    public final int getSelection() {
        switch (getPhase()) {
            case 7:
            case 13:
                return slopeChoice;
            case 9:
                return optionChoice;
            case 11:
                return maxEntries;
            default:
                return Engine.defaultSelection();
        }
    }

    public final void setSelection(int value) {
        switch (getPhase()) {
            case 7:
            case 13:
                slopeChoice = value;
                break;
            case 11:
                maxEntries = value;
                break;
            case 9:
                optionChoice = value;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the phase's title text into the phase's box; phases with no title text leave the text
     * null.
     */
    public final TextWrapper createTextBox() {
        TextWrapper box = pickTextBox();
        box.setText(getTitleText());
        return box;
    }

    public final void restartMusic() {
        if (titleShown) {
            playSound(2);
        }
    }

    /**
     * Stops any sound and fires trigger 28 when the screen hides in phase 18.
     */
    public final void onHide() {
        stopSound();
        if (getPhase() == 18) {
            Engine.trigger(28);
        }
    }

    /**
     * Codes are the hex values handleDigit builds from number keys and sends on the pound key. One
     * code toggles the debug vectors anywhere; others act only in phase 18 or phase 1.
     */
    public final void onKey(int code) {
        int phase = getPhase();
        if (code == 33576) {
            showVectors = !showVectors;
        } else {
            if (phase == 18) {
                if (code == 9831) {
                    takeFinishTime();
                } else if (code == 9253) {
                    recordScore();
                }
            } else if (phase == 1 && code == 10295) {
                showHints = !showHints;
            }
        }
    }

    /**
     * Toggles the option bit picked on the menu; if bit 1 changed, it stops sound or, on the
     * title, starts sound 2. A full redraw then shows the new tick mark.
     */
    public final void updateMusicToggle() {
        boolean was = isOptionOn(1);
        toggleOption(optionChoice);
        if (isOptionOn(1) != was) {
            if (was) {
                stopSound();
            } else if (titleShown) {
                playSound(2);
            }
        }
        Engine.setFullRedraw(true);
    }

    /**
     * Pushing lastDigitTime back by 1000 means the next digit press starts a new letter instead of
     * changing the one before.
     */
    public void eraseChar() {
        if (typedName.length() > 0) {
            lastDigit = -1;
            lastDigitTime = keyEventTime() - 1000L;
            typedName = typedName.substring(0, typedName.length() - 1);
            Engine.refreshText();
        }
    }

    /**
     * The frame image is made once and kept; the level must load before renderGraph, which reads
     * mapData and the player position, and the trail starts at the player's screen position.
     */
    public void startLevel() {
        stopSound();
        titleShown = false;
        titleImage = null;
        if (frameImage == null) {
            frameImage = Image.createImage(Layout.imageWidth, Layout.imageHeight);
            frameGraphics = frameImage.getGraphics();
        }
        nameCursor = 0;
        loadLevel();
        renderGraph();
        lastX = fromFixed(player.getX());
        lastY = fromFixed(player.getY());
        lastY = getScreenY(lastY, player.getScreenPos());
        bannerShown = false;
    }

    public void restartScreen() {
        stopSound();
        titleShown = false;
        nameCursor = 0;
    }

    /**
     * Sound 2 starts only on the first entry to the title, so going back to the title from a menu
     * does not restart it.
     */
    public void showTitle() {
        frameImage = null;
        frameGraphics = null;
        titleImage = loadImage("/title.png");
        if (!titleShown) {
            playSound(2);
        }
        titleShown = true;
        newRecordRow = -1;
    }

    public boolean isBeforeFirst() {
        if (nameCursor < 0) {
            return true;
        }
        return false;
    }

    public boolean isOverLimit() {
        if (nameCursor > maxEntries) {
            return true;
        }
        return false;
    }

    public boolean hasText() {
        if (typedName.trim().length() > 0) {
            return true;
        }
        return false;
    }

    public boolean isTextEmpty() {
        if (typedName.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Rejects a blank name and one equal to any name already committed below the cursor.
     */
    public boolean isNewName() {
        if (isTextEmpty()) {
            return false;
        }
        for (int i = 0; i < nameCursor; i++) {
            if (typedName.equals(names[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the trimmed name and moves to the next slot.
     */
    public void commitName() {
        typedName = typedName.trim();
        names[nameCursor] = typedName;
        nameCursor++;
    }

    public void removeName() {
        nameCursor--;
    }

    /**
     * Returns to a stored name, or an empty string for an unused slot.
     */
    public void loadNameFromSlot() {
        typedName = names[nameCursor];
        if (typedName == null) {
            typedName = "";
        }
    }

    /**
     * A phase must have run 3200 time units before it can move on, unless fast mode is on.
     */
    public boolean hasEnoughTime() {
        if (!fastMode && phaseTime() < 3200) {
            return false;
        }
        return true;
    }

    public void enableFastMode() {
        fastMode = true;
    }

    /**
     * Leaving fast mode also awards the race points and saves.
     */
    public final void disableFastMode() {
        fastMode = false;
        sortScores();
    }

    /**
     * A single race uses the chosen slope as the level and has one human entrant.
     */
    public void setupSingleRace() {
        setLevel(0, slopeChoice, 1);
        nameCursor = 0;
        loadNameFromSlot();
    }

    /**
     * A tournament starts at level 0 with maxEntries+1 human entrants.
     */
    public void setupTournament() {
        setLevel(1, 0, maxEntries + 1);
        nameCursor = 0;
        loadNameFromSlot();
    }

    /**
     * Inserts the finish time into the high score table. newRecordRow marks the new row for
     * blinking, and 8 marks none.
     */
    public void insertRecord() {
        typedName = typedName.trim();
        newRecordRow = insertScore(typedName);
    }

    public void onGameOver() {
        playSound(4);
        saveTournament();
    }

    /**
     * Multi-tap entry: the same digit again within 1000 ms changes the last letter in turn.
     * Example: key 2 pressed four times gives A, B, C, 2, and a fifth press gives A again. Any
     * other digit, or a later press, appends a new letter while the name is shorter than 12.
     */
    public final void handleDigitKey() {
        lastKeyCode = getLastKey();
        int digit = lastKeyCode - Canvas.KEY_NUM0;
        if (digit >= 0 && digit <= 9) {
            long now = keyEventTime();
            if (typedName.length() > 0 && digit == lastDigit && now - lastDigitTime < 1000L) {
                letterIndex++;
                if (letterIndex >= keyLetters[lastDigit].length()) {
                    letterIndex = 0;
                }
                typedName = new StringBuffer(String.valueOf(typedName.substring(0, typedName.length() - 1))).append(keyLetters[lastDigit].charAt(letterIndex)).toString();
            } else {
                lastDigit = digit;
                letterIndex = 0;
                if (typedName.length() < 12) {
                    typedName = new StringBuffer(typedName).append(keyLetters[lastDigit].charAt(letterIndex)).toString();
                }
            }
            lastDigitTime = now;
            Engine.refreshText();
        } else {
            // Non-digit keys: left erases, right adds a space, fire sends trigger 0; key code -8
            // also erases.
            switch (getMain().canvas.getGameAction(lastKeyCode)) {
                default:
                    break;
                case Canvas.LEFT:
                    eraseChar();
                    break;
                case Canvas.RIGHT:
                    appendSpace();
                    break;
                case Canvas.FIRE:
                    Engine.trigger(0);
                    break;
            }

            if (lastKeyCode == -8) {
                eraseChar();
            }
            // Any non-digit key ends the multi-tap, so the next digit starts a new letter.
            lastDigit = -1;
            lastDigitTime = keyEventTime() - 1000L;
        }
    }

    /**
     * Animations load first because the text boxes and title use them; showTitle plays sound 2, so
     * the sounds must already be loaded.
     */
    public final void loadOutfits() {
        getMain().loadFrames(outfitFrames, 0, "/outfits");
        configureText(textBoxA, 1, 45264, 101292720);
        configureText(textBoxB, 3, 84715133, 185768488);
        configureText(textBoxD, 3, 87270986, 188324392);
        configureText(textBoxC, 3, 87270986, 238785597);
        initPalette();
        showTitle();
    }

    /**
     * The title image is drawn only on a full redraw, while the footer band is cleared and drawn
     * every frame.
     */
    public final void drawBackground() {
        if (Engine.isFullRedraw()) {
            fillBackground(0xFFFFFF);
            beginRegion(45264);
            graphics.drawImage(titleImage, 0, 0, 20);
            popClip();
        }
        beginRegion(12365844);
        fillBackground(0xFFFFFF);
        popClip();
        drawFooter(26772);
        if (showHints) {
            drawMessage(getText(59));
        }
    }

    public final void drawMenu() {
        drawBackground();
        drawItemList();
    }

    public final void drawTextScreen() {
        drawBackground();
        drawTextPanel();
    }

    public final void drawScoreMenu() {
        drawBackground();
        drawItemList();
    }

    public void drawGeneric() {
        drawBackground();
        drawItemList();
    }

    /**
     * With animation 6 present, it draws that picture under selectable rows; otherwise it falls
     * back to the normal item list. Each row pops its own region, and the two outer regions are
     * popped before the footer.
     */
    public final void drawLevelSelect() {
        drawBackground();
        Animation frame = outfitFrames[6];
        if (frame != null) {
            beginRegion(84715139);
            drawFrameBorder();
            beginRegion(135241853);
            if (frame != null) {
                frame.draw(graphics, 0, 0);
            }
            int items = getItemCount();
            int sel = getSelection();
            for (int i = 0; i < items; i++) {
                beginItem(135241753, 0, i * layoutHeight(135241753));
                if (sel == i) {
                    drawSelectionBox();
                }
                popClip();
            }

            popClip();
            popClip();
            drawFooter(26772);
            return;
        }
        drawItemList();
    }

    public void drawStatic() {
        drawBackground();
        drawItemList();
    }

    public final void drawHeader() {
        drawTopPanelText();
        drawFooter(0xFFFFFF);
    }

    public final void drawScoreHeader() {
        drawTopPanelText();
        drawFooter(0xFFFFFF);
    }

    public final void drawStatusBars() {
        drawClosingBars();
    }

    public final void clearScreen() {
        fillBackground(0);
    }

    public final void drawProgressBars() {
        drawClosingBars();
    }

    public final void drawHud() {
        drawTopBar();
        drawOpeningBars();
    }

    public final void drawBars3() {
        drawClosingBars();
    }

    public final void drawResultBars() {
        drawBackground();
        drawOpeningBars();
    }

    public final void drawOptionsScreen() {
        drawBackground();
        drawItemList();
    }

    /**
     * Shows the high-score table for the chosen slope; the row insertRecord filled flashes white
     * when the blink is on.
     */
    public final void drawScoresTable() {
        beginRegion(45264);
        drawGradient(9949425, 26772);
        beginRegion(722101264);
        Animation frame = outfitFrames[5];
        if (frame != null) {
            frame.draw(graphics, 0, 0);
        } else {
            graphics.setColor(0x112244);
            drawCenteredText(3, getText(7), 3);
        }
        popClip();
        beginRegion(337680016);
        for (int i = 0; i < 8; i++) {
            beginItem(337679890, 0, i * layoutHeight(337679890));
            if (newRecordRow == i && isBlinkOn()) {
                fillBackground(0xFFFFFF);
            }
            beginRegion(371265552);
            graphics.setColor(0xFFFFFF);
            drawCenteredText(3, digitLabels[i], 10);
            popClip();
            beginRegion(740390928);
            graphics.setColor(0xFFFFFF);
            drawCenteredText(3, getName(slopeChoice, i), 6);
            drawCenteredText(3, getTimeText(slopeChoice, i), 10);
            popClip();
            popClip();
        }

        popClip();
        beginRegion(33826861);
        Animation frame2 = outfitFrames[2];
        if (frame2 != null) {
            frame2.draw(graphics, 0, 0);
        }
        popClip();
        popClip();
        drawFooter(0xFFFFFF);
    }

    public final void clearWhite() {
        fillBackground(0xFFFFFF);
    }

    /**
     * Committed names are drawn as text and the cursor slot shows the name being typed with a
     * caret, one row per slot up to the cursor.
     */
    public final void drawNamesList() {
        drawBackground();
        beginRegion(84715133);
        drawFrameBorder();
        for (int i = 0; i <= nameCursor; i++) {
            beginItem(188520978, 0, i * layoutHeight(188520978));
            if (nameCursor == i) {
                drawNameCursor();
            } else {
                graphics.setColor(0xFFFFFF);
                drawCenteredText(3, names[i], 6);
            }
            popClip();
        }

        textBoxB.drawText(graphics);
        popClip();
    }

    public final void drawGetReady() {
        drawTopBar();
        beginRegion(22064674);
        graphics.setColor(26772);
        drawCenteredText(3, getText(16), 17);
        // A single race shows text 15 in place of an entrant's name.
        drawCenteredText(3, getState() == 0 ? getText(15) : getCurrentName(), 33);
        popClip();
        beginRegion(12365844);
        fillBackground(26772);
        graphics.setColor(9949425);
        graphics.drawLine(0, 0, clipWidth, 0);
        popClip();
        drawHint();
    }

    public final void drawTopBar() {
        drawGameBackground();
        // The banner is redrawn only when the recent-event state has changed since the last draw,
        // or when Engine.isFullRedraw is true.
        if (Engine.isFullRedraw() || isRecentEvent() != bannerShown) {
            beginRegion(45076);
            fillBackground(9949425);
            graphics.setColor(26772);
            graphics.drawLine(0, clipHeight - 1, clipWidth, clipHeight - 1);
            bannerShown = isRecentEvent();
            graphics.setColor(26772);
            if (bannerShown) {
                drawCenteredText(3, getMessage(), 3);
            }
            popClip();
        }
        if (Engine.isFullRedraw()) {
            drawSeparator();
            drawFooter(0xFFFFFF);
        }
    }

    public final void drawPauseScreen() {
        drawTopBar();
        beginRegion(257200671);
        drawSelectionBox();
        graphics.setColor(26772);
        drawCenteredText(3, getText(6), 3);
        popClip();
        drawFooter(0xFFFFFF);
    }

    /**
     * After a lost race, text 12 is shown if the player is not finished and text 13 blinks.
     * Otherwise a rank-worthy time blinks text 4, other times show text 3, and the time goes on
     * the line below.
     */
    public final void drawStatusText() {
        drawTopBar();
        if (isGameOver()) {
            beginRegion(22064674);
            graphics.setColor(26772);
            if (!player.isFinished()) {
                drawCenteredText(3, getText(12), 17);
            }
            if (isBlinkOn()) {
                drawCenteredText(3, getText(13), 33);
            }
            popClip();
        } else {
            beginRegion(22064674);
            String s = null;
            if (canRank()) {
                if (isBlinkOn()) {
                    s = getText(4);
                }
            } else {
                s = getText(3);
            }
            graphics.setColor(26772);
            if (s != null) {
                drawCenteredText(3, s, 17);
            }
          
            drawCenteredText(3, getMessage(), 33);
            popClip();
        }
    }

    public final void drawDialogText() {
        drawTopBar();
        if (isGameOver()) {
            beginRegion(22064674);
            graphics.setColor(26772);
            if (!player.isFinished()) {
                drawCenteredText(3, getText(12), 17);
            }
            if (isBlinkOn()) {
                drawCenteredText(3, getText(13), 33);
            }
            popClip();
        } else {
            beginRegion(22064674);
            graphics.setColor(26772);
            if (isBlinkOn()) {
                // The '$' in text 5 is replaced by the name tag.
                drawCenteredText(3, replacePlaceholder(getText(5), getNameTag()), 17);
            }
          
            drawCenteredText(3, getMessage(), 33);
            popClip();
        }
    }

    public final void drawNameEntry() {
        drawTopBar();
        beginRegion(87270986);
        drawFrameBorder();
        beginRegion(191076882);
        drawNameCursor();
        popClip();
        textBoxD.drawText(graphics);
        popClip();
        drawSeparator();
        drawFooter(0xFFFFFF);
    }

    public final void drawNewRecord() {
        drawScoresTable();
    }

    public final void drawQuitPrompt() {
        drawTopBar();
        drawTextPanel();
        drawFooter(0xFFFFFF);
    }

    public void drawResults() {
        drawResultsBoard();
        drawFooter(0xFFFFFF);
    }

    public void drawStandings() {
        drawStandingsBoard(getText(isHardLevel() ? 10 : 9));
        drawFooter(0xFFFFFF);
    }

    /**
     * Lists one name for each entrant tied for first place.
     */
    public void drawWinners() {
        fillBackground(0xFFFFFF);
        beginRegion(558329145);
        outfitFrames[3].draw(graphics, 0, 0);
        popClip();
        int count = countTied();
        for (int i = 0; i < count; i++) {
            beginItem(91792916, 0, i * layoutHeight(91792916));
            graphics.setColor(26772);
            drawCenteredText(3, getRankName(i), 3);
            popClip();
        }

        drawHint();
    }

    /**
     * Redraws the whole frame image from scratch: column tops reset to 0 so the first rows fill
     * from the top, and a translate maps image rows to world rows starting at the graph offset.
     */
    private final void renderGraph() {
        lastRow = -1;
        for (int i = 0; i < graphWidth; i++) {
            columnTops[i] = 0;
        }

        int top = getGraphOffset();
        scrollY = top;
        frameGraphics.translate(0, -top);
        // One map row covers two pixel rows, so every second pixel row is enough.
        for (int i = 0; i < Layout.imageHeight; i += 2) {
            drawRow(scrollY + i);
        }
        drawMarkersToImage();
        frameGraphics.translate(0, top);
    }

    /**
     * Scrolls the image by drawing it onto itself moved up by the distance travelled, then draws
     * only the new bottom row, rounded to an even y. Example: scrollY 100 and new top 103 draw the
     * image at -3.
     */
    final void renderFrame() {
        int top = getGraphOffset();
        frameGraphics.drawImage(frameImage, 0, -(top - scrollY), 20);
        frameGraphics.translate(0, -top);
        drawRow(top / 2 * 2 + Layout.imageHeight);
        drawTrails();
        drawMarkersToImage();
        frameGraphics.translate(0, top);
        scrollY = top;
    }

    /**
     * Trails are drawn only while airHeight is at most 0, but the last position moves every frame,
     * so a jump leaves a gap in the trail.
     */
    private final void drawTrails() {
        int px = player.getX();
        int py = player.getY();
        int screenX = fromFixed(px);
        int screenY = getScreenY(fromFixed(py), player.getScreenPos());
        if (player.airHeight <= 0) {
            drawTrail(screenX, -2, screenY);
            drawTrail(screenX, 2, screenY);
        }
        lastX = screenX;
        lastY = screenY;
    }

    /**
     * Draws a three-pixel-wide trail segment from the last position, with the outer line in a
     * slightly different colour on the left trail.
     */
    private final void drawTrail(int x, int dx, int y) {
        int x1 = x + dx;
        int x2 = lastX + dx;
        frameGraphics.setColor(0x99EEFF);
        frameGraphics.drawLine(x1, y, x2, lastY);
        if (dx < 0) {
            frameGraphics.drawLine(x1 + 1, y, x2 + 1, lastY);
            frameGraphics.setColor(0x99DDFF);
            frameGraphics.drawLine(x1 - 1, y, x2 - 1, lastY);
        } else {
            frameGraphics.drawLine(x1 - 1, y, x2 - 1, lastY);
            frameGraphics.setColor(0x99EEFF);
            frameGraphics.drawLine(x1 + 1, y, x2 + 1, lastY);
        }
    }

    /**
     * Takes a quarter of the offset off y, the same quarter-scale drawRow uses for terrain
     * heights.
     */
    private final int getScreenY(int y, int offset) {
        return y - offset / 4;
    }

    /**
     * Keeps the player vertically centred: the offset is the player's row position minus half of
     * Layout.viewHeight.
     */
    private final int getGraphOffset() {
        return fromFixed(lowPart(getCameraPos())) - Layout.viewHeight / 2;
    }

    /**
     * Each packed byte covers four columns two pixels wide, so x moves by 8 per byte. Columns are
     * filled only down from their last top, and MIDP fillRect draws nothing for a negative height,
     * so terrain hidden by nearer rows is left alone. Colour is palette[delta + 64], so delta 0
     * gives the palest blue.
     */
    private final void drawRow(int y) {
        int row;
        // Negative rows are brought into range by adding mapRows until the row is non-negative.
        for (row = toFixed(y) / 512; row < 0; row += mapRows) {}
        int mapRow = row % mapRows;
        // toFixed(y)/512 halves y, and two rows share a record, so a record spans four pixel rows
        // and is drawn once.
        if (mapRow / 2 == lastRow / 2) {
            return;
        }
        lastRow = mapRow;
        int idx = mapRow / 2 * (graphWidth / 4 + 1);
        int h = mapData[idx++] & 0xFF;
        int prev = 0;
        int x = 0;
        int pair = 0;
        while (pair < graphWidth) {
            byte packed = mapData[idx++];
            int t0 = y - h / 4;
            int old0 = columnTops[pair];
            frameGraphics.setColor(palette[prev + 64]);
            frameGraphics.fillRect(x, old0, 2, t0 - old0);
            columnTops[pair++] = t0;
            int delta1 = prev + ((byte)(packed & 0xf0) >> 4);
            // Heights step by half slopes: h 100 and byte 0x21 give 101 and 102 from slope 2, then
            // slope 3 gives 103, and the next base is 104.
            int mid1 = h + delta1 / 2;
            int t1 = y - mid1 / 4;
            int old1 = columnTops[pair];
            frameGraphics.setColor(palette[delta1 + 64]);
            frameGraphics.fillRect(x + 2, old1, 2, t1 - old1);
            columnTops[pair++] = t1;
            int mid2 = mid1 + delta1 / 2;
            int t2 = y - mid2 / 4;
            int old2 = columnTops[pair];
            frameGraphics.setColor(palette[delta1 + 64]);
            frameGraphics.fillRect(x + 4, old2, 2, t2 - old2);
            columnTops[pair++] = t2;
            prev = delta1 + ((byte)((packed & 0xf) << 4) >> 4);
            int mid3 = mid2 + prev / 2;
            int t3 = y - mid3 / 4;
            int old3 = columnTops[pair];
            frameGraphics.setColor(palette[prev + 64]);
            frameGraphics.fillRect(x + 6, old3, 2, t3 - old3);
            columnTops[pair++] = t3;
            h = mid3 + prev / 2;
            x += 8;
        }
    }

    /**
     * Slope deltas of -8 or less share the darkest blue, -7 to 0 brighten step by step, and any
     * rise uses the palest shade.
     */
    private final void initPalette() {
        palette = new int[128];
        int i = 0;
        do {
            if (i > 56) {
                break;
            }
            palette[i] = 0x44AADD;
            i++;
        } while (true);
        palette[57] = 0x55BBEE;
        palette[58] = 0x66CCFF;
        palette[59] = 0x88CCFF;
        palette[60] = 0x77DDFF;
        palette[61] = 0x99DDFF;
        palette[62] = 0x99EEFF;
        palette[63] = 0xBBEEFF;
        palette[64] = 0xCCEEFF;
        for (int j = 65; j <= 127; j++) {
            palette[j] = 0xDDEEFF;
        }

    }

    /**
     * The caret blinks every 500 units, and is hidden during a multi-tap window unless the name is
     * empty.
     */
    private final void drawNameCursor() {
        fillBackground(0xCCCCDD);
        graphics.setColor(0);
        graphics.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
        drawFont(3, typedName, 2, clipHeight / 2, 6);
        if ((now() - lastDigitTime) / 500L % 2L == 0L && (typedName.length() == 0 || now() - lastDigitTime >= 1000L)) {
            graphics.setColor(0);
            graphics.fillRect(measureFont(3, typedName) + 3, 2, 2, clipHeight - 4);
        }
    }

    private final void drawSeparator() {
        beginRegion(12365844);
        fillBackground(26772);
        graphics.setColor(9949425);
        graphics.drawLine(0, 0, clipWidth, 0);
        popClip();
    }

    /**
     * Draws the scrolled terrain image, then the live objects on top of it, inside the game
     * region.
     */
    private final void drawGameBackground() {
        beginRegion(1355944);
        fillBackground(0xFFFFFF);
        graphics.drawImage(frameImage, 0, 0, 20);
        drawObjects();
        popClip();
    }

    /**
     * Objects more than 35 pixels above the view are reported; the loop stops at the first object
     * more than 35 pixels past the bottom, so it relies on later list entries being no higher on
     * screen.
     */
    private void drawObjects() {
        graphics.translate(0, -scrollY);
        SceneObject obj = getFirstObject();
        while (obj != null) {
            int screenY = getScreenY(fromFixed(obj.getY()), obj.getScreenPos());
            if (screenY > scrollY + Layout.imageHeight - 35) {
                break;
            }
            if (screenY < scrollY - 35) {
                obj.reportSelf();
            } else {
                drawObject(obj);
            }
            obj = obj.findActiveNext();
        }
        graphics.translate(0, scrollY);
    }

    /**
     * Unhit trees are already baked into the frame image, so only a hit tree, with hitTime set, is
     * drawn live; gates are always drawn live so their animation can play.
     */
    private void drawObject(SceneObject obj) {
        if (obj == player) {
            drawPlayer();
        } else if (obj instanceof Bonus) {
            drawBonus((Bonus) obj);
        } else if (obj instanceof Marker) {
            Marker marker = (Marker) obj;
            switch (marker.kind) {
                case 0:
                    if (marker.hitTime != 0) {
                        drawMarker(marker, graphics);
                    }
                    break;

                case 1:
                case 2:
                    drawTarget(marker, graphics);
                    break;

                case 4:
                    drawMarker(marker, graphics);
                    break;
            }
        }
    }

    /**
     * Draws each marker into the frame image once and then locks it; it stops at the first marker
     * below the image, so markers further down are drawn on later frames.
     */
    private void drawMarkersToImage() {
        SceneObject obj = getFirstObject();
        while (obj != null) {
            if (obj instanceof Marker) {
                Marker marker = (Marker) obj;
                if (getScreenY(fromFixed(marker.getY()), marker.getScreenPos()) > scrollY + Layout.imageHeight - 35) {
                    return;
                }
                if (!marker.locked) {
                    drawMarker(marker, frameGraphics);
                }
                marker.locked = true;
            }
            obj = obj.findActiveNext();
        }
    }

    /**
     * The shadow sits at ground level, while the body is raised by a quarter of airHeight. Debug
     * vectors show the ski angle at length 40 and the heading scaled by speed, so a speed of 2048
     * in fixed point gives 40 pixels.
     */
    private void drawPlayer() {
        int px = player.getX();
        int py = player.getY();
        int screenX = fromFixed(px);
        int baseY = getScreenY(fromFixed(py), player.getScreenPos());
        int lane = player.getColumn();
        if (!player.isFinished()) {
            Animation shadow = outfitFrames[16];
            if (shadow == null) {
                graphics.setColor(0x9999FF);
                graphics.fillArc(screenX - 6, baseY - 6, 13, 12, 0, 360);
            } else {
                shadow.drawFrame(graphics, screenX, baseY, lane);
            }
        }
        int tailY = getScreenY(baseY, player.airHeight);
        if (player.isFinished()) {
            outfitFrames[0].draw(graphics, screenX, tailY);
        } else {
            if (showVectors) {
                int ski = player.getSkiAngle() - 90;
                graphics.setColor(0xFF2222);
                graphics.drawLine(screenX, baseY, screenX + cosScaled(ski, 40), tailY - sinScaled(ski, 40));
                int heading = player.getHeading() - 90;
                int len = 40 * fromFixed(player.getCurrentSpeed()) / fromFixed(2048);
                graphics.setColor(0);
                graphics.drawLine(screenX, baseY, screenX + cosScaled(heading, len), tailY - sinScaled(heading, len));
            }
            outfitFrames[4].drawFrame(graphics, screenX, tailY, lane);
            if (player.airHeight <= 0) {
                Animation frame = null;
                // Lanes 0 and 8 add animation 14 or 15, played by clock time, but only on the
                // ground.
                if (lane == 0) {
                    frame = outfitFrames[14];
                } else if (lane == 8) {
                    frame = outfitFrames[15];
                }
                if (frame != null) {
                    frame.drawFrame(graphics, screenX, tailY, getClockTime());
                }
            }
        }
    }

    /**
     * Kind 0 draws three dots 120 degrees apart turning by the bonus angle, with height and dot
     * size from the amount's sine and cosine; kind 1 draws text 11.
     */
    private void drawBonus(Bonus bonus) {
        int px = bonus.getX();
        int py = bonus.getY();
        int screenX = fromFixed(px);
        int baseY = getScreenY(fromFixed(py), bonus.getScreenPos());
        switch (bonus.kind) {
            case 0: {
                graphics.setColor(0xFFFFFF);
                int radius = sinScaled(bonus.getAmount(), 24);
                int size = cosScaled(bonus.getAmount(), 6);
                int angle = bonus.getAngle();
                int top = baseY - radius;
                for (int i = 0; i < 360; i += 120) {
                    int py2 = top + sinScaled(i + angle, radius / 4);
                    int px2 = screenX + cosScaled(i + angle, radius / 4);
                    graphics.fillArc(px2 - 1, py2 - 1, size, size, 0, 360);
                }
                break;
            }

            case 1: {
                // Rises by amount percent of a quarter of the view height.
                int top = baseY - Layout.viewHeight / 4 * bonus.getAmount() / 100;
                graphics.setColor(0);
                drawFont(3, getText(11), screenX, top, 33);
                break;
            }
        }
    }
   
    /**
     * hitTime is 0 until the marker is hit. The frame is clamped to the animation
     * length so it stops on its last frame.
     */
    private void drawTarget(Marker marker, Graphics gfx) {
        int px = marker.getX();
        int py = marker.getY();
        int screenX = fromFixed(px);
        int screenY = getScreenY(fromFixed(py), marker.getScreenPos());
        // Kind 1 uses animation 8 over base image 10, and kind 2 uses animation 9 over base image
        // 11.
        Animation anim = outfitFrames[9 + (marker.kind - 2)];
       
        int phase = marker.hitTime == 0 ? 0 : minInt(getClockTime() - marker.hitTime, anim.getDuration());
        // The base image is drawn only until the marker is baked into the frame image, which
        // already holds it.
        if (!marker.locked) {
            outfitFrames[10 + (marker.kind - 1)].draw(gfx, screenX, screenY);
        }
        anim.drawFrame(gfx, screenX, screenY, phase);
    }
   
    private void drawMarker(Marker marker, Graphics gfx) {
        int px = marker.getX();
        int py = marker.getY();
        int screenX = fromFixed(px);
        int screenY = getScreenY(fromFixed(py), marker.getScreenPos());
        switch (marker.kind) {
            case 0:
                outfitFrames[7].draw(gfx, screenX, screenY);
                break;

            case 1:
                outfitFrames[10].draw(gfx, screenX, screenY);
                break;

            case 2:
                outfitFrames[11].draw(gfx, screenX, screenY);
                break;

            case 4:
                if (outfitFrames[12] != null) {
                    outfitFrames[12].draw(gfx, screenX, screenY);
                }
                break;

            case 5:
                if (outfitFrames[13] != null) {
                    outfitFrames[13].draw(gfx, screenX, getScreenY(fromFixed(player.getY()), player.getScreenPos()));
                }
                break;
        }
    }
   
    /**
     * Phases 4 and 24 share box C, phase 12 uses B, phase 20 uses D, and every other phase uses A.
     */
    private final TextWrapper pickTextBox() {
        switch (getPhase()) {
            case 4:
            case 24:
                return textBoxC;

            case 12:
                return textBoxB;

            case 20:
                return textBoxD;

            default:
                return textBoxA;
        }
    }

    /**
     * Phase 5 picks text 52 when the platform string starts with either of two fixed prefixes,
     * else text 51. Phase 12 puts in the slot number, so cursor 0 shows "1". Unlisted phases
     * return null.
     */
    private final String getTitleText() {
        int phase = getPhase();
        String s = null;
        switch (phase) {
            case 4:
                s = getText(57);
                break;
            case 5: {
                String property = System.getProperty("microedition.platform");
                if (property.startsWith("Nokia3650")
                    || property.startsWith("Nokia3600"))
                {
                    s = getText(52);
                }
                else
                {
                    s = getText(51);
                }
                break;
            }
            case 12:
                s = replacePlaceholder(getText(54), digitLabels[nameCursor]);
                break;
            case 6:
                s = getText(53);
                break;
            case 20:
                s = getText(56);
                break;
            case 24:
                s = getText(58);
                break;
        }
        return s;
    }

    /**
     * Labels come from fixed text ranges per menu phase, from the option names in phase 9, and
     * from Engine otherwise.
     */
    private final String getItemLabel(int i) {
        switch (getPhase()) {
            case 7:
            case 13:
                return getText(64 + i);
            case 9:
                return getOptionLabel(i);
            case 11:
                return getText(60 + i);
            default:
                return Engine.keyLabel(i);
        }
    }

    private final boolean isItemFlagged(int i) {
        switch (getPhase()) {
            case 9:
                return isOptionOn(i);
            default:
                return false;
        }
    }

    /**
     * Adds a space only inside a name of 1 to 11 characters, and not while a multi-tap letter can
     * still change.
     */
    private final void appendSpace() {
        int length = typedName.length();
        if (length <= 0 || length >= 12) {
            return;
        }
        if (lastDigit == -1 || now() - lastDigitTime >= 1000L) {
            typedName = new StringBuffer(typedName).append(' ').toString();
            Engine.refreshText();
        }
    }

    /**
     * Opens a frame and a list region, then one region per row with label, tick mark and selection
     * box; each push has a matching pop before the method returns.
     */
    private final void drawItemList() {
        beginRegion(84715139);
        drawFrameBorder();
        beginRegion(135241853);
        int items = getItemCount();
        int sel = getSelection();
        for (int i = 0; i < items; i++) {
            beginItem(135241753, 0, i * layoutHeight(135241753));
            if (sel == i) {
                fillBackground(17527);
            }
            beginRegion(621904149);
            graphics.setColor(0xFFFFFF);
            drawCenteredText(3, getItemLabel(i), 6);
            popClip();
            if (isItemFlagged(i)) {
                beginRegion(168891669);
                outfitFrames[1].drawAligned(graphics, 0, 0, clipWidth, clipHeight, 0);
                popClip();
            }
            if (sel == i) {
                drawSelectionBox();
            }
            popClip();
        }

        popClip();
        popClip();
    }

    /**
     * Engine labels 0 and 1 go at the left and right of the footer band, each centred in height.
     */
    private final void drawFooter(int color) {
        beginRegion(12365844);
        beginRegion(96445967);
        graphics.setColor(color);
        drawCenteredText(3, Engine.label(0), 6);
        drawCenteredText(3, Engine.label(1), 10);
        popClip();
        popClip();
    }

    /**
     * Text 14 blinks in the footer band.
     */
    private final void drawHint() {
        beginRegion(12365844);
        if (isBlinkOn()) {
            graphics.setColor(26772);
            drawCenteredText(3, getText(14), 3);
        }
        popClip();
    }

    private final void drawTopPanelText() {
        beginRegion(45264);
        drawGradient(9949425, 26772);
        textBoxA.drawText(graphics);
        drawProgress();
        popClip();
    }

    private final void drawTextPanel() {
        beginRegion(87270986);
        drawFrameBorder();
        textBoxC.drawText(graphics);
        popClip();
    }

    /**
     * Draws a scroll bar only for multi-page text; page p of n fills the band from clipHeight*p/n.
     * Example: height 40, page 1 of 4 fills rows 10 to 19.
     */
    private final void drawProgress() {
        int page = textBoxA.getPage();
        int pages = textBoxA.getPageCount();
        if (pages == 1) {
            return;
        }
        beginRegion(-1559689296);
        drawFrameBorder();
        int y0 = clipHeight * page / pages;
        int y1 = clipHeight * (page + 1) / pages - 1;
        pushClip(0, y0, clipWidth, y1 - y0);
        fillBackground(17527);
        popClip();
        popClip();
    }

    private final void drawResultsBoard() {
        beginRegion(45264);
        if (Engine.isFullRedraw()) {
            drawGradient(9949425, 26772);
        }

        // Rows are placed by index, so place 8 draws lowest and the list fills from the bottom.
        beginRegion(69052568);
        // Rows appear bottom-up, one per 400 units of phaseTime: 1200 shows rows 7, 6 and 5.
        // Fast mode shows all 8.
        int rows = fastMode ? 8 : minInt(8, phaseTime() / 400);
        for (int i = 7; i >= 8 - rows; i--) {
            beginItem(69052435, 0, i * layoutHeight(69052435));
            graphics.setColor(0xFFFFFF);
            beginRegion(69012499);
            drawCenteredText(3, digitLabels[i], 10);
            popClip();
            beginRegion(337467923);
            drawCenteredText(3, getRankName(i), 6);
            popClip();
            beginRegion(-2044910061);
            drawCenteredText(3, getRankTime(i), 10);
            popClip();
            popClip();
        }

        popClip();
        popClip();
        if (Engine.isFullRedraw()) {
            beginRegion(16887319);
            drawScanlines();
            drawCenteredTextFull(getText(8));
            popClip();
        }
    }

    private final void drawStandingsBoard(String s) {
        beginRegion(45264);
        if (Engine.isFullRedraw()) {
            drawGradient(9949425, 26772);
        }

        beginRegion(69052568);
        // Uses the same reveal timing as the results board, but shows ranks and totals.
        int rows = fastMode ? 8 : minInt(8, phaseTime() / 400);
        for (int i = 7; i >= 8 - rows; i--) {
            beginItem(69052435, 0, i * layoutHeight(69052435));
            graphics.setColor(0xFFFFFF);
            beginRegion(69012499);
            drawCenteredText(3, getRankText(i), 10);
            popClip();
            beginRegion(337467923);
            drawCenteredText(3, getRankName(i), 6);
            popClip();
            beginRegion(-2044910061);
            drawCenteredText(3, getScoreText(i), 10);
            popClip();
            popClip();
        }

        popClip();
        popClip();
        if (Engine.isFullRedraw()) {
            beginRegion(16887319);
            drawScanlines();
            drawCenteredTextFull(s);
            popClip();
        }
    }

    /**
     * Bar height grows with the share of the phase elapsed: halfway gives 104 pixels each, which
     * meets in the middle of a 208-pixel screen.
     */
    private final void drawClosingBars() {
        int a = phaseTime();
        drawBlackBars(208 * a / (a + phaseTimeLeft()));
    }

    /**
     * The reverse of the closing bars: they shrink from full cover as the phase runs.
     */
    private final void drawOpeningBars() {
        int h1 = phaseTimeLeft();
        drawBlackBars(208 * h1 / (phaseTime() + h1));
    }

    /**
     * Uses fixed 176 by 208 screen sizes, the same ones resetClip stores.
     */
    private final void drawBlackBars(int h) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, h);
        graphics.fillRect(0, 208 - h, 176, h);
    }

    /**
     * Lines on every second row of the region.
     */
    private final void drawScanlines() {
        graphics.setColor(26772);
        for (int i = 0; i < clipHeight; i += 2) {
            graphics.drawLine(0, i, clipWidth - 1, i);
        }
    }

    /**
     * A gradient panel with dark outer and inner frames around a white line.
     */
    private final void drawFrameBorder() {
        drawGradient(9949425, 26772);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(1, 1, clipWidth - 3, clipHeight - 3);
        graphics.setColor(26772);
        graphics.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
        graphics.drawRect(2, 2, clipWidth - 5, clipHeight - 5);
    }

    /**
     * The box alternates between white and a dark colour with the blink.
     */
    private final void drawSelectionBox() {
        int color = isBlinkOn() ? 0xFFFFFF : 17527;
        graphics.setColor(color);
        graphics.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
    }

    /**
     * Toggles every 500 units of phaseTime.
     */
    private final boolean isBlinkOn() {
        if (((phaseTime() / 500) % 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the first '$' is replaced; text without one is returned as it is.
     */
    private final String replacePlaceholder(String s, String replacement) {
        int index = s.indexOf(36);
        if (index == -1) {
            return s;
        }
        return new StringBuffer(String.valueOf(s.substring(0, index))).append(replacement).append(s.substring(index + 1)).toString();
    }

    /**
     * The box is placed at the offset of region to from region from and takes to's size, with
     * fixed text and background colours.
     */
    private final void configureText(TextWrapper box, int font, int from, int to) {
        box.configure(layoutX(to) - layoutX(from), layoutY(to) - layoutY(from), layoutWidth(to), layoutHeight(to), font, 0xFFFFFF, 0x112244);
    }

    /**
     * Blends the two colours per channel over 32 bands; band 16 is the even mix. Each band also
     * draws a line two pixels above its top edge.
     */
    private final void drawGradient(int top, int bottom) {
        int topR = top >> 16 & 0xFF;
        int bottomR = bottom >> 16 & 0xFF;
        int topG = top >> 8 & 0xFF;
        int bottomG = bottom >> 8 & 0xFF;
        int topB = top & 0xFF;
        int bottomB = bottom & 0xFF;
        int prevY = 0;
        for (int step = 1; step <= 32; step++) {
            int y = clipHeight * step / 32;
            int color = ((topR * (32 - step) + bottomR * step) / 32 << 16) | ((topG * (32 - step) + bottomG * step) / 32 << 8) | (topB * (32 - step) + bottomB * step) / 32;
            graphics.setColor(color);
            graphics.fillRect(0, prevY, clipWidth, y - prevY);
            graphics.drawLine(0, prevY - 2, clipWidth, prevY - 2);
            prevY = y;
        }
    }

    /**
     * Text wider than the region enters from the right and scrolls left by one pixel per 20 time
     * units, repeating.
     */
    private final void drawCenteredTextFull(String s) {
        int width = measureFont(3, s);
        graphics.setColor(0xFFFFFF);
        if (width < clipWidth) {
            drawCenteredText(3, s, 3);
        } else {
            // Too wide to fit: scroll the text horizontally.
            drawFont(3, s, clipWidth - phaseTime() / 20 % (clipWidth + width), clipHeight / 2, 6);
        }
    }

    /**
     * A black 176 by 16 strip at the top with small text.
     */
    private final void drawMessage(String s) {
        pushClip(0, 0, 176, 16);
        fillBackground(0);
        graphics.setColor(0xCC99CC);
        drawCenteredText(1, s, 6);
        popClip();
    }

    /**
     * Must be called before any region push, since it resets the clip stack and origin for the new
     * Graphics.
     */
    public final void setGraphics(Graphics g) {
        graphics = g;
        resetClip();
    }

    public final void clearGraphics() {
        graphics = null;
    }

    protected final void beginRegion(int layout) {
        beginItem(layout, 0, 0);
    }

    // The layout value packs x, y, width and height into one byte each.
    protected final void beginItem(int layout, int x, int y) {
        // Example: bytes 10, 20, 80, 16 give a region at absolute 10,20 sized 80 by 16. The x and
        // y arguments shift only the clip, so list rows are offsets from the item's base while the
        // origin moves only by the base.
        int height = layout & 0xff;
        layout >>= 8;
        int width = layout & 0xff;
        layout >>= 8;
        int top = (layout & 0xff) - originY;
        int left = (layout >> 8 & 0xff) - originX;
        pushClipFull(left + x, top + y, width, height, left, top);
    }

    protected final void pushClip(int x, int y, int w, int h) {
        pushClipFull(x, y, w, h, x, y);
    }

    /**
     * Pushes the frame as x, y, ox, oy, w, h; translate builds up through the nesting, while the
     * origin adds only ox and oy.
     */
    private final void pushClipFull(int x, int y, int w, int h, int ox, int oy) {
        clipStack[clipTop++] = x;
        clipStack[clipTop++] = y;
        clipStack[clipTop++] = ox;
        clipStack[clipTop++] = oy;
        clipStack[clipTop++] = w;
        clipWidth = w;
        clipStack[clipTop++] = h;
        clipHeight = h;
        graphics.translate(x, y);
        graphics.setClip(0, 0, w, h);
        originX += ox;
        originY += oy;
    }

    /**
     * The frame is six slots (x, y, ox, oy, w, h); its w and h are skipped. The new clip size
     * comes from the w and h slots of the frame below, which for the outermost region are the two
     * screen-size slots written by resetClip.
     */
    protected final void popClip() {
        clipTop -= 2;
        int oy = clipStack[--clipTop];
        int ox = clipStack[--clipTop];
        int y = clipStack[--clipTop];
        int x = clipStack[--clipTop];
        int ch = clipHeight = clipStack[clipTop - 1];
        int cw = clipWidth = clipStack[clipTop - 2];
        graphics.translate(-x, -y);
        graphics.setClip(0, 0, cw, ch);
        originX -= ox;
        originY -= oy;
    }

    protected final void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
    }

    /**
     * These four unpack the same byte layout beginItem reads: x, y, width and height from the high
     * byte down.
     */
    protected static final int layoutX(int value) {
        return (value & 0xff000000) >> 24;
    }

    protected static final int layoutY(int value) {
        return (value & 0xff0000) >> 16;
    }

    protected static final int layoutWidth(int value) {
        return (value & 0xff00) >> 8;
    }

    protected static final int layoutHeight(int value) {
        return value & 0xff;
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: RIGHT and HCENTER set x to the right edge or
     * the middle, BOTTOM and VCENTER set y to the bottom or the middle, and BASELINE moves y down
     * by one font height.
     */
    protected final void drawStringAt(Object font, String s, int align) {
        if (s == null) {
            return;
        }
        int x = 0;
        int y = 0;
        if ((align & 8) != 0) {
            x += clipWidth;
        } else if ((align & 1) != 0) {
            x += clipWidth / 2;
        }
        if ((align & 0x20) != 0) {
            y += clipHeight;
        } else if ((align & 2) != 0) {
            y += clipHeight / 2;
        } else if ((align & 0x40) != 0) {
            y += getFontHeight(font);
        }
        drawFontString(font, s, x, y, align);
    }

    /**
     * MIDP drawString does not accept VCENTER, so it is swapped for TOP and y is raised by half of
     * fontBaseline; bitmap fonts handle the anchor themselves.
     */
    final void drawFontString(Object font, String s, int x, int y, int align) {
        if (font instanceof BitmapFont) {
            ((BitmapFont) font).drawString(graphics, s, x, y, align);
            return;
        }
        graphics.setFont((Font) font);
        if ((align & 2) != 0) {
            align = (align ^ 2) | 0x10;
            y -= fontBaseline(font) / 2;
        }
        graphics.drawString(s, x, y, align);
    }

    private final int getFontHeight(Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont) font).getLineHeight();
        }
        return ((Font)font).getBaselinePosition();
    }

    /**
     * The screen size goes in the two base slots, so popping the outermost region restores 176 by
     * 208.
     */
    private final void resetClip() {
        clipTop = 0;
        originY = 0;
        originX = 0;
        clipStack[clipTop++] = 176;
        clipWidth = 176;
        clipStack[clipTop++] = 208;
        clipHeight = 208;
    }

    /**
     * Does nothing if no sound has ever played; otherwise it stops the last one and forgets any
     * loop.
     */
    public final void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSoundId = -1;
            loopSound = null;
        }
    }

    /**
     * A missing sound ends any loop that is playing. A repeating sound is played with loop count 0
     * and others with 1, and a loop already playing is not restarted.
     */
    public final void playSound(int id) {
        if (!canPlay(id)) {
            return;
        }
        Sound sound = sounds[id];
        if (sound == null) {
            stopLooping();
            return;
        }
        currentSoundId = id;
        currentSound = sound;
        boolean repeat = isRepeat(id);
        if (loopSound != sound) {
            sound.play(repeat ? 0 : 1);
        }
        if (isLoop(id) && repeat) {
            loopSound = sound;
        } else {
            loopSound = null;
        }
    }

    /**
     * Audio file: a count byte, then per slot a present flag, a repeat flag, a length, the data
     * and a flags byte; slots marked absent stay null. The repeat flag is stored as bit 1.
     */
    public final void loadSounds() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/audio"));
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                if (!stream.readBoolean()) {
                    continue;
                }
                boolean repeat = stream.readBoolean();
                int len = stream.readUnsignedShort();
                byte[] bs = new byte[len];
                stream.readFully(bs, 0, len);
                sounds[i] = new Sound(bs, 1);
                int flags = stream.readUnsignedByte();
                soundFlags[i] = (byte) (flags | (repeat ? 2 : 0));
            }

            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    private final void stopLooping() {
        if (loopSound != null) {
            stopSound();
        }
    }

    /**
     * Loop-type sounds follow option 1 and all others follow option 0.
     */
    private final boolean canPlay(int id) {
        if (isLoop(id)) {
            return isOptionOn(1);
        }
        return isOptionOn(0);
    }

    private final boolean isLoop(int id) {
        if ((soundFlags[id] & 1) == 1) {
            return true;
        }
        return false;
    }

    private final boolean isRepeat(int id) {
        if ((soundFlags[id] & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isOptionOn(int bit) {
        if ((optionMask & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    public final void toggleOption(int bit) {
        optionMask = (byte)(optionMask ^ (1 << bit));
    }

    public final String getOptionLabel(int i) {
        if (i == 0) {
            return getText(0);
        }
        if (i == 1) {
            return getText(1);
        }
        return null;
    }

    /**
     * Reads the one option byte and returns the position after it.
     */
    public final int readOptions(byte[] data, int pos) {
        optionMask = data[pos++];
        return pos;
    }

    public final int writeOptions(byte[] data, int pos) {
        data[pos++] = optionMask;
        return pos;
    }

    /**
     * Both option bits start on; loadGame replaces them with the saved byte when a record exists.
     */
    void initOptions() {
        optionMask = 3;
    }

    final String getText(int i) {
        return texts[i];
    }

    /**
     * Hint texts start at id 25.
     */
    final String getHintText(int i) {
        return texts[25 + i];
    }

    /**
     * The locale is kept only when it is a substring of "en", so "en" passes and "en-US" or "fi"
     * fall back to "en"; the result is also the resource name for the texts.
     */
    protected final void loadLocale() {
        locale = System.getProperty("microedition.locale");
        if (locale == null || "en".indexOf(locale) == -1) {
            locale = "en";
        }
        loadTexts();
    }

    /**
     * Text file: a count, then per entry an id, two skipped shorts and a UTF string; ids must be
     * below 67.
     */
    private final void loadTexts() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(locale));
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int index = stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                texts[index] = stream.readUTF();
            }

            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Fixed point with 8 fraction bits, so 3 becomes 768 and fromFixed(768) is 3.
     */
    static final int toFixed(int value) {
        return value << 8;
    }

    static final int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * bound must be positive; the result takes the remainder of a non-negative draw.
     */
    static final int randomBelow(int bound) {
        return absValue(random.nextInt()) % bound;
    }

    static final int absValue(int value) {
        return value < 0 ? -value : value;
    }

    static final int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    static final int minInt(int a, int b) {
        return a < b ? a : b;
    }

    static final int signOf(int value) {
        if (value == 0) {
            return 0;
        }
        return value < 0 ? -1 : 1;
    }

    /**
     * Cosine is the sine shifted by 90 degrees.
     */
    static final int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    /**
     * Folds the angle into 0 to 359 and mirrors it into the quarter table, with odd angles
     * rounding down to even entries. Example: angle 30 and scale 40 give entry 32767, and 32767 *
     * 40 >> 16 is 19.
     */
    static final int sinScaled(int angle, int scale) {
        int a = angle % 360;
        long value = 0L;
        if (a < 0) {
            a += 360;
        }
        switch (a / 90) {
            case 0:
                value = sinEntry(a);
                break;

            case 1:
                value = sinEntry(180 - a);
                break;

            case 2:
                value = -1 * sinEntry(a - 180);
                break;

            case 3:
                value = -1 * sinEntry(360 - a);
                break;
        }
        return (int) ((value * scale) >> 16);
    }

    private static final int sinEntry(int i) {
        return sinTable[i / 2];
    }

    /**
     * The squares are taken in long so large fixed-point distances do not overflow the sum.
     */
    static final boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long r = radius;
        if (dx * dx + dy * dy <= r * r) {
            return true;
        }

        return false;
    }

    static final void showDialog(String title, String message) {
    }

    /**
     * x in the high 32 bits and y in the low 32; y is masked so a negative y does not fill the
     * high half. Example: packPos(1, -1) is 0x00000001FFFFFFFF.
     */
    static long packPos(int high, int low) {
        return ((long)high << 32) | ((long)low & 0xffffffffL);
    }

    /**
     * The y part is the negated sine, so an angle of 90 gives a negative y.
     */
    static long packVector(int angle, int length) {
        return packPos(cosScaled(angle, length), -sinScaled(angle, length));
    }

    static int highPart(long value) {
        return (int)(value >> 32);
    }

    static int lowPart(long value) {
        return (int)(value & 0xffffffffL);
    }

    /**
     * Adds each half on its own, so a carry out of y never reaches x.
     */
    static long addPos(long a, long b) {
        return packPos(highPart(a) + highPart(b), lowPart(a) + lowPart(b));
    }

    static final boolean withinPos(long a, long b, int radius) {
        return withinRadius(highPart(a), lowPart(a), highPart(b), lowPart(b), radius);
    }

    /**
     * Fills frames from offset on; an IO error leaves the rest as they were.
     */
    final void loadFrames(Animation frames[], int offset, String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(name));
            readAnimations(frames, offset, stream);
            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The image is decoded from the shared buffer, so the next load overwrites the bytes.
     */
    final Image loadImage(String name) {
        int size = readResourceSize(name);
        return GameScreen.createImage(buffer, size);
    }

    final Image readImage(DataInputStream stream) throws IOException {
        return readImageBytes(stream, buffer);
    }

    /**
     * Copies the bytes out of the shared buffer so they outlive the next load.
     */
    final byte[] readResource(String name) {
        int size = readResourceSize(name);
        byte bs[] = new byte[size];
        System.arraycopy(buffer, 0, bs, 0, bs.length);
        return bs;
    }

    /**
     * The resource is a run of chunks, each a length and that many bytes, ended by a zero length.
     * Chunks before index are skipped, so index 2 skips two and reads the third into the buffer.
     */
    final int loadChunk(String name, int index) {
        DataInputStream stream = null;
        int count = 0;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(name));
            int len = stream.readUnsignedShort();
            count = len;
            for (int i = 0; len > 0; i++) {
                if (i == index) {
                    stream.readFully(buffer, 0, len);
                    break;
                }
                stream.skipBytes(len);
                len = stream.readUnsignedShort();
            }

            stream.close();
        } catch (IOException e) {
            return count;
        }
        return count;
    }

    /**
     * Returns the byte count of a single read into the shared buffer, or 0 on an IO error.
     */
    private final int readResourceSize(String name) {
        int size = 0;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            size = stream.read(buffer);
            stream.close();
        } catch (IOException e) {
        }
        return size;
    }

    /**
     * An animation file holds a shared list of images and arrays, then animations that refer to
     * them by index.
     */
    private final void readAnimations(Animation frames[], int offset, DataInputStream stream) throws IOException {
        Object shared[] = readObjects(stream);
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            frames[offset + i] = readAnimation(stream, shared);
        }

    }

    private Object[] readObjects(DataInputStream stream) throws IOException {
        Object objects[] = new Object[stream.readUnsignedByte()];
        for (int i = 0; i < objects.length; i++)
        {
            objects[i] = readObject(stream, buffer);
        }

        return objects;
    }

    /**
     * A tag of 0 reads an image; any other tag reads a short array.
     */
    private final Object readObject(DataInputStream stream, byte[] bs) throws IOException {
        if (stream.readUnsignedByte() == 0) {
            return readImageBytes(stream, bs);
        } else {
            return readShortArray(stream);
        }
    }

    private final Image readImageBytes(DataInputStream stream, byte[] bs) throws IOException {
        int len = stream.readUnsignedShort();
        stream.readFully(bs, 0, len);
        return GameScreen.createImage(bs, len);
    }

    /**
     * Reads w*h shorts and adds w and h at the end, so the shape travels with the values.
     */
    private final short[] readShortArray(DataInputStream stream) throws IOException {
        short w = (short) stream.readUnsignedShort();
        short h = (short) stream.readUnsignedShort();
        short values[] = new short[w * h + 2];
        int i = 0;
        for (; i < w * h; i++) {
            values[i] = stream.readShort();
        }

        values[i++] = w;
        values[i++] = h;
        return values;
    }

    /**
     * Record: a present flag, frame size, signed offset, anchor flags, frame time, then either one
     * shared index or frameCount image indices, and a table that is null when its length is 0.
     */
    private final Animation readAnimation(DataInputStream stream, Object[] shared) throws IOException {
        if (!stream.readBoolean()) {
            return null;
        }
        int frameWidth = stream.readUnsignedByte();
        int frameHeight = stream.readUnsignedByte();
        byte offsetX = stream.readByte();
        byte offsetY = stream.readByte();
        int anchorFlags = stream.readUnsignedByte();
        int frameDuration = stream.readUnsignedByte();
        Object source;
        int frameCount = stream.readUnsignedByte();
        if (frameCount != 1) {
            Image images[] = new Image[frameCount];
            for (int i = 0; i < frameCount; i++) {
                images[i] = (Image) shared[stream.readUnsignedByte()];
            }

            source = images;
        } else {
            source = shared[stream.readUnsignedByte()];
        }
        int tableLen = stream.readUnsignedByte();
        byte table[];
        if (tableLen == 0) {
            table = null;
        } else {
            table = new byte[tableLen];
            stream.readFully(table);
        }
        return new Animation(source, offsetX, offsetY, frameWidth, frameHeight, anchorFlags, frameDuration, table);
    }

    /**
     * Slot 0 is the small system font, 1 the medium and 2 the large, by the MIDP size bits; the
     * loop runs once and loads /font1 into slot 3.
     */
    protected final void loadFonts() {
        fonts[0] = createFont(8);
        fonts[1] = createFont(0);
        fonts[2] = createFont(16);
        int i = 0;
        do {
            if (i >= 1) {
                break;
            }
            fonts[3 + i] = loadBitmapFont((new StringBuffer("/font")).append(1 + i).toString());
            i++;
        } while (true);
    }

    /**
     * Splits the packed style into the MIDP face, style and size fields.
     */
    private Font createFont(int style) {
        return Font.getFont(style & 0x60, style & 7, style & 0x18);
    }

    /**
     * Font indices wrap modulo 4, so 3 and 7 both use the bitmap font.
     */
    final void drawFont(int font, String s, int x, int y, int align) {
        drawFontString(fontFor(font % 4), s, x, y, align);
    }

    final void drawCenteredText(int font, String s, int align) {
        drawStringAt(fontFor(font % 4), s, align);
    }

    final int measureFont(int font, String s) {
        return stringWidthOf(s, fontFor(font));
    }

    private final BitmapFont loadBitmapFont(String name) {
        DataInputStream stream = null;
        BitmapFont result = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(name));
            result = readBitmapFont(stream);
            stream.close();
        } catch (IOException e) {
            return result;
        }
        return result;
    }

    private final BitmapFont readBitmapFont(DataInputStream stream) throws IOException {
        int cellWidth = stream.readUnsignedByte();
        int charHeight = stream.readUnsignedByte();
        int charAdvance = stream.readUnsignedByte();
        int ascent = stream.readUnsignedByte();
        int descent = stream.readUnsignedByte();
        boolean upperCaseOnly = stream.readBoolean();
        String text = stream.readUTF();
        byte glyphs[] = new byte[text.length()];
        stream.readFully(glyphs);
        Image image = readImage(stream);
        if (stream.readBoolean()) {
            byte offset = stream.readByte();
            byte extra[] = new byte[text.length()];
            stream.read(extra);
            Image accent = readImage(stream);
            return new BitmapFont(image, accent, cellWidth, charHeight, charAdvance, ascent, descent, upperCaseOnly, offset, text, glyphs, extra);
        } else {
            return new BitmapFont(image, null, cellWidth, charHeight, charAdvance, ascent, descent, upperCaseOnly, 0, text, glyphs, null);
        }
    }

    /**
     * Records each line's start offset in starts and returns the line count; start is passed to
     * findBreak as the line width. At the first line of each page of maxLines, extra '|' breaks
     * are stepped over.
     */
    static final int wrapText(char[] cs, int len, int start, short[] starts, Object font, int maxLines) {
        int count = 0;
        int next;
        for (int i = 0; i < len; i = next + 1) {
            starts[count++] = (short)i;
            next = findBreak(cs, len, i, start, font);
            if (count % maxLines == 1) {
                for (; next == i && cs[i] == '|'; i++, next = findBreak(cs, len, i, start, font)) {}
            }
        }
       
        return count;
    }

    /**
     * '|' forces a break, a leading '*' is skipped, '_' is a break point that reserves a dash's
     * width, and a space or '-' is a break point unless ':', '?' or '!' follows. When the width is
     * reached, it breaks at the last break point, or just before the current character if there is
     * none.
     */
    static final int findBreak(char[] cs, int len, int from, int width, Object font) {
        int lastBreak = -1;
        int run = 0;
        int dashWidth = charWidthOf('-', font);
        for (int i = from; i < len; i++) {
            char ch = cs[i];
            if (i > from || ch != '*') {
                if (ch == '|') {
                    return i;
                }
                if (ch == '_') {
                    if (run + dashWidth <= width) {
                        lastBreak = i;
                    }
                } else {
                    if (ch == ' ' || ch == '-') {
                        if (i < len - 1) {
                            char next = cs[i + 1];
                            if (next != ':' && next != '?' && next != '!')
                            {
                                lastBreak = i;
                            }
                        } else {
                            lastBreak = i;
                        }
                    }
                    run += charWidthOf(ch, font);
                }
                if (run >= width) {
                    if (lastBreak < from) {
                        return maxInt(i - 1, from);
                    } else {
                        return lastBreak;
                    }
                }
            }
        }
        return cs.length;
    }

    /**
     * Bitmap fonts use one cell width for every character.
     */
    private static final int charWidthOf(char c, Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont)font).getCellWidth();
        }
        return ((Font)font).charWidth(c);
    }

    static final int stringWidthOf(String s, Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont)font).measureString(s);
        }
        return ((Font)font).stringWidth(s);
    }

    static final Object fontFor(int index) {
        return fonts[index % 4];
    }

    /**
     * For system fonts, the midpoint of the baseline and the full height, used to centre text on
     * y.
     */
    static final int fontBaseline(Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont)font).getBlockHeight();
        }
        return (((Font)font).getBaselinePosition() + ((Font)font).getHeight()) / 2;
    }

    /**
     * Checks up, down, left, right in that order and returns 1, 4, 8 or 2, or 0 when none is held.
     */
    final int getDirection() {
        if (isKeyHeld(Canvas.UP)) {
            return 1;
        }
        if (isKeyHeld(Canvas.DOWN)) {
            return 4;
        }
        if (isKeyHeld(Canvas.LEFT)) {
            return 8;
        }
        return !isKeyHeld(Canvas.RIGHT) ? 0 : 2;
    }

    final boolean isKeyHeld(int bit) {
        if ((keyState & (1L << bit)) > 0L) {
            return true;
        }
        return false;
    }

    final void clearKeys() {
        keyState = 0L;
    }

    final void clearKeyMasks() {
        heldKeys = 0L;
        heldSpecialKeys = 0L;
    }

    final int getLastKey() {
        return pressedCode;
    }

    final long keyEventTime() {
        return keyTime;
    }

    /**
     * Releases take effect only here, after a tick, so a press and release between two ticks still
     * count for one tick.
     */
    final void clearKeyEvents() {
        keyState &= ~releasedActions;
        releasedActions = 0L;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0L;
        heldSpecialKeys &= ~releasedSpecialKeys;
        releasedSpecialKeys = 0L;
    }

    /**
     * Up and down move the index by one; with wrap, up from 0 of 3 goes to 2, without it stays 0.
     * Keys are cleared after a move, so holding a key moves only once.
     */
    final int moveCursor(int index, int count, boolean wrap) {
        switch (getDirection()) {
            case 1:
                if (--index < 0) {
                    index = wrap ? count - 1 : 0;
                }
                clearKeys();
                break;

            case 4:
                index++;
                if (index > count - 1) {
                    index = wrap ? 0 : count - 1;
                }
                clearKeys();
                break;
        }
        return index;
    }

    /**
     * Records raw key bits, lets the canvas take soft keys, sets the game-action bit, feeds the
     * hex code, and then tries menu navigation. An action that is still not handled, and that
     * Engine has not mapped, sends trigger 27.
     */
    final synchronized void onKeyDown(int code) {
        if (!getMain().isRunning()) {
            return;
        }
        pressedCode = code;
        keyTime = Engine.millis();
        if (code >= 0 && code <= 63) {
            heldKeys |= 1L << code;
        } else if (code < 0 && code >= -63) {
            heldSpecialKeys |= 1L << -code;
        }
        if (isHandled(code)) {
            return;
        }
        int gameAction = canvas.getGameAction(code);
        if (gameAction != 0) {
            keyState |= 1 << gameAction;
        }
        handleDigit(code);
        if (handleNav(code)) {
            return;
        }
        if (gameAction != 0) {
            if (Engine.isActionMapped(gameAction)) {
                return;
            }
        }
        Engine.trigger(27);
    }

    /**
     * Bits are only marked for release here; clearKeyEvents clears them after the next tick.
     */
    final synchronized void onKeyUp(int code) {
        if (!getMain().isRunning()) {
            return;
        }
        pressedCode = 0;
        if (code >= 0 && code <= 63) {
            releasedKeys |= 1L << code;
        } else if (code < 0 && code >= -63) {
            releasedSpecialKeys |= 1L << -code;
        }
        int gameAction = canvas.getGameAction(code);
        if (gameAction != 0) {
            releasedActions |= 1L << gameAction;
        }
    }

    private final boolean isHandled(int code) {
        return canvas.handleSoftKey(code);
    }

    /**
     * Only for Engine menus with items: up or down changes the wrapped selection, and fire commits
     * it.
     */
    private final boolean handleNav(int code) {
        if (Engine.defaultCount() == 0) {
            return false;
        }
        int current = Engine.defaultSelection();
        int next = moveCursor(Engine.defaultSelection(), Engine.defaultCount(), true);
        if (next != current) {
            Engine.setSelectionIndex(next);
            return true;
        }
        if (isKeyHeld(Canvas.FIRE)) {
            Engine.commit();
            return true;
        }
        return false;
    }

    // Digits build a hex code that is submitted with '#'.
    final void handleDigit(int code) {
        if (code == Canvas.KEY_POUND) {
            getMain().onKey(digitAccum);
            digitAccum = 0;
        } else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Each digit shifts in as one hex nibble and only the last four are kept, so 1, 2, 3,
            // 4, 5 give 0x2345.
            digitAccum <<= 4;
            digitAccum |= code - Canvas.KEY_NUM0;
            digitAccum &= 0xffff;
        }
    }

    /**
     * Record 1 holds the option byte and then the game state; an empty store keeps the defaults,
     * and any failure resets ranks and drops the saved tournament.
     */
    final void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            store.getRecord(1, buffer, 0);
            int pos = readOptions(buffer, 0);
            loadState(buffer, pos);
            store.closeRecordStore();
        } catch (Exception e) {
            clearData(); 
        }
    }

    /**
     * Writes into the shared buffer, adds the record on the first save and overwrites record 1
     * after that; errors are ignored.
     */
    final void saveData() {
        try {
            int size = writeOptions(buffer, 0);
            int len = saveState(buffer, size);
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, len);
            } else {
                store.setRecord(1, buffer, 0, len);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The row count is the value count divided by the column count.
     */
    static final int dbRowCount(int table) {
        return dbTables[table].length / dbWidths[table];
    }

    static final int dbValue(int table, int row, int column) {
        return dbTables[table][dbWidths[table] * row + column];
    }

    /**
     * Layout: a table count, then per table a column count, a byte width per column, a row count
     * and big-endian values. Example: width 2 with bytes 0xFF 0x10 gives -240.
     */
    final void loadDb() {
        byte[] bs = readResource("/db");
        int pos = 0;
        int tableCount = bs[pos++];
        dbTables = new int[tableCount][];
        dbWidths = new int[tableCount];
        for (int t = 0; t < tableCount; t++) {
            byte width = bs[pos++];
            byte[] widths = new byte[width];
            for (int c = 0; c < width; c++) {
                widths[c] = bs[pos++];
            }
            int rows = bs[pos++];
            int[] values = new int[rows * width];
            int k = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < width; c++) {
                    int v = 0;
                    // Only the first byte of a value is sign-extended.
                    for (int b = 0; b < widths[c]; b++) {
                        v = (v << 8) | (b > 0 ? bs[pos++] & 0xff : bs[pos++]);
                    }
                    values[k++] = v;
                }
            }
            dbTables[t] = values;
            dbWidths[t] = width;
        }
    }

    final SceneObject getFirstObject() {
        return firstObject;
    }

    /**
     * Each object catches up in list order; a catchUp that sets stopUpdate ends the pass.
     */
    final void updateObjects() {
        stopUpdate = false;
        for (SceneObject obj = firstObject; obj != null; obj = obj.findActiveNext()) {
            obj.catchUp();
            if (stopUpdate) {
                return;
            }
        }
    }

    /**
     * Ends only once reportSelf has unlinked every object, each call moving firstObject on.
     */
    final void clearObjects() {
        while (firstObject != null) {
            firstObject.reportSelf();
        }
    }

    /**
     * The object is linked in key order before it is activated.
     */
    final void addObject(SceneObject obj) {
        onAdd(obj);
        insertSorted(obj, null, firstObject);
        obj.activate();
    }

    final void removeObject(SceneObject obj) {
        onRemove(obj);
        unlinkObject(obj);
        obj.deactivate();
    }

    /**
     * Walks forward past smaller keys and back past larger ones, so any start point ends between
     * neighbours in order. An equal key goes before the first existing object with that key, so
     * inserting 3 into 1, 3, 3, 5 puts it after 1.
     */
    final void insertSorted(SceneObject obj, SceneObject prev, SceneObject next) {
        int key = obj.getSortKey();
        for (; next != null && next.getSortKey() < key; next = next.findActiveNext())
        {
            prev = next;
        }
        for (; prev != null && prev.getSortKey() > key; prev = prev.findActivePrev())
        {
            next = prev;
        }
        SceneObject.link(prev, obj);
        SceneObject.link(obj, next);
        if (prev == null) {
            firstObject = obj;
        }
    }

    /**
     * Moves the head on first when the head itself is removed.
     */
    final void unlinkObject(SceneObject obj) {
        if (obj == firstObject) {
            firstObject = obj.findActiveNext();
        }
        SceneObject.link(obj.findActivePrev(), obj.findActiveNext());
    }

    final int getClockTime() {
        return clock.getTime();
    }

    public final void onAdd(SceneObject obj) {
    }

    public final void onRemove(SceneObject obj) {
    }

    public final void onMove(SceneObject obj, long pos) {
    }

    static int toFixedUnused(int value) {
        return value << 8;
    }
}
