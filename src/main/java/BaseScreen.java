import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, game loop, keys, settings store and resource loading for the game screen. Everything is
 * kept in logical pixels: the canvas is drawn at twice the logical size.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    /** Milliseconds per tick: 23 ticks make one round-clock unit of about a second. */
    private static final int TICK = 43;
    private static final String STORE = "settings";

    public int screenWidth;
    public int screenHeight;
    /** Scene number; DuelScene reads and writes it. */
    public int state;
    /** Set by DuelScene once the current scene can be drawn and updated. */
    public boolean ready;
    /** The loop runs while this is the running thread; start.java replaces or clears it. */
    public Thread thread;
    /** Sound of the last effect played, released by start.destroyApp. */
    public com.nokia.mid.sound.Sound playingSound;
    /** The MIDI track that is playing (never one without a player), stopped by start.destroyApp. */
    public MidiPlayer music;
    public MidiPlayer currentMidi;
    public SoundEffect currentSound;
    public String versionText;

    /** Animation directory of the bank /anim.dat; offsets index the bank's data. */
    public int animationCount;
    public String[] animationNames;
    public int[] animationOffsets;

    public boolean firePressed, selectPressed, backPressed, upPressed, downPressed;
    public boolean leftPressed, rightPressed, softPressed, confirmPressed, touchPressed, keyPressed;
    public boolean key2Pressed, key4Pressed, key5Pressed, key6Pressed, key8Pressed, altFirePressed;
    public boolean kickLightPressed, kickMediumPressed, kickHeavyPressed;
    public boolean punchLightPressed, punchMediumPressed;

    private start midlet;
    private DataReader animationBank;
    private final Random rng = new Random();
    private final Object lock = new Object();
    private boolean initialized;
    private boolean paused;
    private boolean resumePending;
    private final int[] settings = new int[29];
    private final int[][] scores = new int[2][10];
    private final String[][] names = new String[2][10];

    public BaseScreen() {
        setFullScreenMode(true);
        for (int i = 0; i < 10; i++) {
            names[0][i] = names[1][i] = "";
        }
    }

    public abstract void init();

    public abstract void update();

    public abstract void drawScreen(Graphics g);

    public abstract void pauseGame();

    public abstract void beginExit();

    public final void setMidlet(start m) {
        midlet = m;
        versionText = m.getAppProperty("MIDlet-Version");
    }

    /**
     * The first thread to get here sets the screen size, loads the settings and the animation
     * bank and calls init. Every thread then ticks until start.java replaces or clears it.
     */
    public void run() {
        Thread me = Thread.currentThread();
        synchronized (lock) {
            if (!initialized) {
                // The full-screen size is only real once the canvas is shown.
                for (int i = 0; i < 50 && !isShown(); i++) {
                    pause(20);
                }
                screenWidth = getWidth() >> 1;
                screenHeight = getHeight() >> 1;
                loadSettings();
                animationBank = new DataReader("anim", 0, 0);
                if (animationBank.data != null) {
                    animationCount = animationBank.readShort();
                    animationNames = new String[animationCount];
                    animationOffsets = new int[animationCount];
                    for (int i = 0; i < animationCount; i++) {
                        int len = animationBank.readUnsignedByte();
                        animationNames[i] = new String(animationBank.data, animationBank.position, len);
                        animationBank.skipBytes(len);
                        animationOffsets[i] = animationBank.readInt();
                    }
                }
                init();
                initialized = true;
            }
        }
        while (thread == me) {
            long t0 = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            pause(Math.max(1, TICK - (System.currentTimeMillis() - t0)));
        }
    }

    /**
     * One tick of the game. A key press acts in one scene only: the keys are cleared when the
     * scene changes.
     */
    final void tick() {
        synchronized (lock) {
            if (resumePending) {
                // Both call unpause first.
                resumePending = false;
                pauseGame();
                beginExit();
            }
            int scene = state;
            if (ready && !paused) {
                update();
            }
            syncAudio();
            if (state != scene) {
                clearKeys();
            }
        }
    }

    protected void paint(Graphics g) {
        if (initialized && ready) {
            int scene = state;
            drawScreen(g);
            if (state != scene) {
                clearKeys();
            }
        }
    }

    protected void hideNotify() {
        paused = true;
        clearKeys();
    }

    protected void showNotify() {
        if (paused) {
            resumePending = true;
        }
    }

    public final void unpause() {
        paused = false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Points playingSound and music at what is playing now, for start.destroyApp. */
    private void syncAudio() {
        playingSound = currentSound != null ? currentSound.sound : null;
        music = currentMidi != null && currentMidi.player != null ? currentMidi : null;
    }

    public final void exitApp() {
        syncAudio();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // ---- keys ----

    /**
     * Soft keys: -6 left (select, soft), -7 right (back); -5 centre and FIRE (fire, confirm).
     * Digits 2/4/6/8 are directions and 5 is fire; 1/3 punch light/medium, 7/9 kick
     * light/medium, 0, * and # kick heavy, and those also set altFirePressed.
     */
    protected void keyPressed(int k) {
        keyPressed = true;
        switch (k) {
            case -6: selectPressed = softPressed = true; return;
            case -7: backPressed = true; return;
            case KEY_NUM1: punchLightPressed = altFirePressed = true; return;
            case KEY_NUM3: punchMediumPressed = altFirePressed = true; return;
            case KEY_NUM7: kickLightPressed = altFirePressed = true; return;
            case KEY_NUM9: kickMediumPressed = altFirePressed = true; return;
            case KEY_NUM0: case KEY_STAR: case KEY_POUND: kickHeavyPressed = altFirePressed = true; return;
            case KEY_NUM2: key2Pressed = true; break;
            case KEY_NUM4: key4Pressed = true; break;
            case KEY_NUM5: key5Pressed = true; break;
            case KEY_NUM6: key6Pressed = true; break;
            case KEY_NUM8: key8Pressed = true; break;
        }
        switch (actionOf(k)) {
            case UP: upPressed = true; break;
            case DOWN: downPressed = true; break;
            case LEFT: leftPressed = true; break;
            case RIGHT: rightPressed = true; break;
            case FIRE: firePressed = confirmPressed = true; break;
        }
    }

    /** Repeats directions only. */
    protected void keyRepeated(int k) {
        int a = actionOf(k);
        if (a == UP || a == DOWN || a == LEFT || a == RIGHT) {
            keyPressed(k);
        }
    }

    /** Clears the held flags of the released key; the other flags stay until read. */
    protected void keyReleased(int k) {
        switch (k) {
            case KEY_NUM2: key2Pressed = false; break;
            case KEY_NUM4: key4Pressed = false; break;
            case KEY_NUM6: key6Pressed = false; break;
            case KEY_NUM8: key8Pressed = false; break;
        }
        int a = actionOf(k);
        if (a == LEFT) leftPressed = false;
        else if (a == RIGHT) rightPressed = false;
    }

    protected void pointerPressed(int x, int y) {
        touchPressed = keyPressed = true;
    }

    /** Game action of a key: digits 2/4/5/6/8 and -5 are fixed, other digits and soft keys have none. */
    private int actionOf(int k) {
        switch (k) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            case KEY_NUM5: case -5: return FIRE;
            case -6: case -7: case KEY_STAR: case KEY_POUND: return 0;
        }
        if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            return 0;
        }
        try {
            return getGameAction(k);
        } catch (Exception e) {
            return 0;
        }
    }

    public final void clearKeys() {
        firePressed = selectPressed = backPressed = upPressed = downPressed = false;
        leftPressed = rightPressed = softPressed = confirmPressed = touchPressed = keyPressed = false;
        key2Pressed = key4Pressed = key5Pressed = key6Pressed = key8Pressed = altFirePressed = false;
        kickLightPressed = kickMediumPressed = kickHeavyPressed = false;
        punchLightPressed = punchMediumPressed = false;
    }

    // ---- settings and high scores (one record: 29 ints, then 2 x 10 score/name rows) ----

    private void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    for (int i = 0; i < settings.length; i++) {
                        settings[i] = in.readInt();
                    }
                    for (int t = 0; t < 2; t++) {
                        for (int r = 0; r < 10; r++) {
                            scores[t][r] = in.readInt();
                            names[t][r] = in.readUTF();
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** 0 when the slot was never written. */
    public final int readSetting(int slot) {
        return settings[slot];
    }

    /** In memory only; saveSettings stores it. */
    public final void writeSetting(int slot, int value) {
        settings[slot] = value;
    }

    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            for (int t = 0; t < 2; t++) {
                for (int r = 0; r < 10; r++) {
                    out.writeInt(scores[t][r]);
                    out.writeUTF(names[t][r]);
                }
            }
            out.close();
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                } else {
                    rs.setRecord(1, b, 0, b.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Inserts into table 0 or 1 (descending, 10 rows). Returns the rank 0..9, or -1. */
    public final int addHighScore(int score, String name, int table) {
        int[] s = scores[table];
        String[] n = names[table];
        int rank = 0;
        while (rank < 10 && s[rank] >= score) {
            rank++;
        }
        if (rank == 10) {
            return -1;
        }
        for (int i = 9; i > rank; i--) {
            s[i] = s[i - 1];
            n[i] = n[i - 1];
        }
        s[rank] = score;
        n[rank] = name == null ? "" : name;
        return rank;
    }

    public final int getHighScore(int rank, int table) {
        return scores[table][rank];
    }

    public final String getHighScoreName(int rank, int table) {
        return names[table][rank];
    }

    // ---- resources ----

    /** Reader for /name.dat, or null when the resource is absent. */
    public final DataReader loadData(String name) {
        // DataReader leaves data null when the resource cannot be read.
        DataReader r = new DataReader(name, 0, 0);
        return r.data != null ? r : null;
    }

    /** /name.png, or null. */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Colour variant with the same geometry; falls back to the base image. */
    public final Image loadImage(String name, String variant) {
        Image image = loadImage(variant);
        return image != null ? image : loadImage(name);
    }

    public final Image loadImageDirect(String name) {
        return loadImage(name);
    }

    /** Mutable image; the tag names no resource. */
    public final Image createBuffer(int w, int h, String tag) {
        return Image.createImage(w, h);
    }

    public final PixelSurface loadSurface(int w, int h, boolean transparent, String tag) {
        return new PixelSurface(w, h, transparent);
    }

    /** Indexed sheet: s16 width, s16 height, palette, width*height index bytes. Null when absent. */
    public final PixelSurface loadFrames(String name) {
        DataReader r = loadData(name);
        if (r == null) {
            return null;
        }
        int w = r.readShort();
        int h = r.readShort();
        short[] palette = readPalette(r);
        byte[] indices = new byte[w * h];
        System.arraycopy(r.data, r.position, indices, 0, w * h);
        return new PixelSurface(indices, palette, w, h, true, 0);
    }

    /** The indices of base with the palette /paletteName.dat (base's own when absent). */
    public final PixelSurface deriveFrames(PixelSurface base, String paletteName) {
        if (base == null) {
            return null;
        }
        DataReader r = loadData(paletteName);
        return new PixelSurface(base.indices, r != null ? readPalette(r) : base.palette,
                base.width, base.height, base.transparent, base.depth);
    }

    /** s16 count, count x s16 ARGB4444. */
    private static short[] readPalette(DataReader r) {
        short[] palette = new short[r.readShort()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = r.readShort();
        }
        return palette;
    }

    /** Each sprite reads the animation bank through its own copy reader. */
    public final Sprite createSprite(String anim, int x, int y, int w, int h, int layer) {
        return new Sprite(this, new DataReader(animationBank), anim, x, y, w, h, layer);
    }

    public final SoundEffect loadSound(String name, int priority) {
        return new SoundEffect(this, name, priority);
    }

    public final MidiPlayer loadMusic(String name) {
        return new MidiPlayer(this, name);
    }

    /** Nothing is cached here. */
    public final void releaseResources() {
    }

    // ---- numbers ----

    /** Uniform in 0..n-1; 0 when n <= 0. */
    public final int random(int n) {
        return n > 0 ? rng.nextInt(n) : 0;
    }

    /** 256 * sin(deg), for any angle in degrees. */
    public final int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 256 + 0.5);
    }

    /** Floor of the square root; 0 for v <= 0. */
    public final int sqrt(int v) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int t = root | bit;
            if ((long) t * t <= v) {
                root = t;
            }
        }
        return root;
    }

    public final int toScreenX(int pos, int size, int layer) {
        return pos;
    }

    /** Layers 2 (fighters) and 6 (floor) stand on the bottom edge; other layers are screen rows. */
    public final int toScreenY(int pos, int size, int layer) {
        return layer == 2 || layer == 6 ? screenHeight - pos - size : pos;
    }
}
