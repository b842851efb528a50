import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet start in MicroEmulator, headless, and then drives its canvas tick by tick in place
 * of the canvas's own thread: BaseScreen's tick, then a paint.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    static DuelScene game;
    private static Graphics screen;

    /** Starts the MIDlet again in the same emulator, so the record store is kept. */
    static DuelScene restart() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "start.jad", "--resizableDevice", "352", "416", "start"});
        } else {
            // After a quit from the game the emulator's launcher is the current MIDlet.
            if (MIDletBridge.getCurrentMIDlet() instanceof start) {
                start old = (start) MIDletBridge.getCurrentMIDlet();
                old.destroyApp(true);
                old.notifyDestroyed();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        game = ((start) MIDletBridge.getCurrentMIDlet()).canvas;
        long end = System.currentTimeMillis() + 20000;
        while (!(game.state == 29 && game.ready) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Take over from the canvas's thread.
        game.thread = null;
        Thread.sleep(150);
        screen = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        return game;
    }

    /** A first start: the record store is wiped before the MIDlet starts. */
    static DuelScene firstStart() throws Exception {
        if (game != null) {
            try {
                RecordStore.deleteRecordStore("settings");
            } catch (Exception e) {
            }
        }
        DuelScene g = restart();
        if (g.readSetting(1) != 0) {
            throw new IllegalStateException("store not wiped");
        }
        return g;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(screen);
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        tick(1);
        game.keyReleased(key);
        tick(1);
    }

    interface Check {
        boolean ok();
    }

    /** Ticks until the check holds; false when it has not after max ticks. */
    static boolean until(Check c, int max) {
        for (int i = 0; i < max; i++) {
            if (c.ok()) {
                return true;
            }
            tick(1);
        }
        return c.ok();
    }

    /** Ticks until the scene is the one given, or fails. */
    static void reach(int scene, int max) {
        if (!until(() -> game.state == scene, max)) {
            throw new AssertionError("scene " + game.state + " instead of " + scene);
        }
    }

    /** From a start to the main menu: splash, language (first start), sound prompt, title. */
    static void toMenu() {
        reach(game.readSetting(1) == 0 ? 11 : 12, 400);
        if (game.state == 11) {
            press(SELECT);
            reach(12, 10);
        }
        press(SELECT);
        reach(23, 10);
        if (!until(() -> game.ready && (Integer) get("inputDelayUntil") != 0, 200)) {
            throw new AssertionError("loading did not end");
        }
        press(FIRE);
        reach(13, 10);
    }

    /** From row 0 of a menu or list: down to the row, then select. */
    static void pick(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Ticks until the scene given; returns the scenes passed through, e.g. "15 4 5 6 7". */
    static String trail(int scene, int max) {
        StringBuilder s = new StringBuilder();
        int[] last = {-1};
        until(() -> {
            if (game.state != last[0]) {
                s.append(last[0] < 0 ? "" : " ").append(last[0] = game.state);
            }
            return game.state == scene;
        }, max);
        return s.toString();
    }

    /**
     * In a fight: walks the player up to the opponent and attacks (fire) until a hit lands. The
     * player's health is held meanwhile, so the CPU cannot end the round first, and the CPU is held
     * idle once close, so its blocks cannot hold the hit off for long.
     */
    static boolean hit(int max) {
        int h = game.opponentFighter.health, mine = game.playerFighter.health;
        boolean ok = until(() -> {
            game.playerFighter.health = mine;
            int dx = game.opponentFighter.sprite.screenX - game.playerFighter.sprite.screenX;
            game.keyReleased(dx > 0 ? LEFT : RIGHT);
            if (Math.abs(dx) > 28) {
                game.keyPressed(dx > 0 ? RIGHT : LEFT);
            } else {
                game.keyReleased(dx > 0 ? RIGHT : LEFT);
                game.keyPressed(FIRE);
                if (game.opponentFighter.health == h) {
                    game.opponentFighter.setState(0);
                }
            }
            return game.opponentFighter.health < h;
        }, max);
        game.keyReleased(LEFT);
        game.keyReleased(RIGHT);
        return ok;
    }

    /** A first start to the menu, with the tutorial that is otherwise forced once cleared. */
    static DuelScene menuWithoutTutorial() throws Exception {
        firstStart();
        toMenu();
        set("tutorialPending", false);
        return game;
    }

    /** Presses fire until the popup of scene 14 or 17 is closed. */
    static boolean closePopup() {
        return until(() -> {
            press(FIRE);
            return (Integer) get("menuPopup") == 0;
        }, 20);
    }

    /** Wins the match: each round the opponent is left 1 health and knocked out by a real hit. */
    static void winMatch() {
        Fighter me = game.playerFighter, cpu = game.opponentFighter;
        for (int round = 1; me.roundsWon < 2; round++) {
            reach(7, 1000);
            cpu.health = 1;
            if (round > 3 || !hit(600) || cpu.health != 0 || !until(() -> game.state != 7, 1000)) {
                throw new AssertionError("round " + round + " not won by a knock-out");
            }
        }
    }

    /** Reads one of DuelScene's own fields, private ones included. */
    static Object get(String name) {
        try {
            java.lang.reflect.Field f = DuelScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = DuelScene.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
