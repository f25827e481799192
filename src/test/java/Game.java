import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless, once per test JVM. Checks run inside the MIDlet's
 * class loader, so they share the game's statics; key presses and screen changes go through the
 * canvas on the emulator's thread.
 */
final class Game {

    /**
     * Null until the emulator is started; after that, every check's class comes from this loader.
     */
    private static ClassLoader midletLoader;

    private Game() {
    }

    // From a JUnit test: run the static method of the named class inside the game
    static void inside(Class<?> owner, String method) throws Throwable {
        // Only the first caller starts the emulator; the rest wait here and then find the loader
        // set.
        synchronized (Game.class) {
            if (midletLoader == null) {
                // The tests' tap coordinates assume this 240 by 320 screen.
                Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclasspath",
                        System.getProperty("game.classpath"), "RA"});
                // Gives the MIDlet up to 20 seconds to start, polling every 50 ms.
                long end = System.currentTimeMillis() + 20000;
                while (!"RA".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("the MIDlet did not start");
                    }
                    Thread.sleep(50);
                }
                midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // Runs only once, so every test after the first starts from the main menu with
                // sound declined.
                call("Game", "toMenu");
            }
        }
        call(owner.getName(), method);
    }

    private static void call(String owner, String name) throws Throwable {
        // The target must be a static method without parameters; private methods work through
        // setAccessible.
        Method method = midletLoader.loadClass(owner).getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            method.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the cause so a failed check inside the game reaches JUnit as itself.
            throw e.getCause();
        }
    }

    // From the start: logos, loading, sound off, the title, any key
    static void toMenu() {
        waitFor(2);
        press(-6);
        waitFor(1);
        press(-5);
        waitFor(7);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(RA.midlet).getCurrent();
    }

    // Runs between two frames on the emulator's thread and waits for it
    static void serially(final Runnable task) {
        // The flag keeps a notify that comes before the wait from being missed.
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        Display.getDisplay(RA.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    // What the task throws stays on the emulator's thread; the finally block still
                    // releases the waiting caller.
                    task.run();
                } finally {
                    synchronized (done) {
                        finished[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) {
                try {
                    // The timeout only rechecks the flag; the loop ends once the task has run.
                    done.wait(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void setScreen(final int screen) {
        serially(new Runnable() {
            public void run() {
                GameCanvas.setScreen(screen);
            }
        });
    }

    // A key pressed and released: two queued key states, one frame each
    static void press(final int keyCode) {
        serially(new Runnable() {
            public void run() {
                canvas().keyPressed(keyCode);
                canvas().keyReleased(keyCode);
            }
        });
        // Three frames of 80 ms: one for each queued state and one to spare.
        frames(3);
    }

    static void hold(final int keyCode, boolean down) {
        // No frames are waited here; the caller waits as long as it needs.
        final boolean pressed = down;
        serially(new Runnable() {
            public void run() {
                if (pressed) {
                    canvas().keyPressed(keyCode);
                } else {
                    canvas().keyReleased(keyCode);
                }
            }
        });
    }

    /*
     * Checks for code that runs inside the game. JUnit's own assertions can't be used there: the
     * emulator's class loader rewrites every class it loads and can't read JUnit's.
     */
    static void expect(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }

    static void expectEqual(long expected, long actual, String what) {
        if (expected != actual) {
            throw new AssertionError(what + ": expected " + expected + " but was " + actual);
        }
    }

    static int intField(String name) {
        // A static field, hence the null instance; it must hold an int.
        return ((Integer) get(GameCanvas.class, null, name)).intValue();
    }

    static boolean musicOn() {
        // An instance field, read from the canvas currently shown.
        return ((Boolean) get(GameCanvas.class, canvas(), "musicOn")).booleanValue();
    }

    // A private field of the game, read or written by name
    static Object get(Class<?> owner, Object instance, String name) {
        try {
            // getDeclaredField finds only fields declared in the owner class itself, not inherited
            // ones.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(final Class<?> owner, final String name, final Object value) {
        serially(new Runnable() {
            public void run() {
                try {
                    Field field = owner.getDeclaredField(name);
                    field.setAccessible(true);
                    // Static fields only; written between two frames.
                    field.set(null, value);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    // Main menu item by pressing right (toward item 0) from where it stands
    static void choose(int item) {
        // The item must be one the menu shows, or the loop never ends.
        while (intField("menuIndex") != item) {
            press(-4);
        }
        // 640 ms for the chosen item to settle.
        frames(8);
    }

    // Past every purchase step through the flow's own pages, the billing answering paid
    static void buyFullGame() {
        Billing.answerPaid(true);
        while (GameFlow.progress[0] < 5) {
            setScreen(7);
            choose(1);
            press(-5);
            waitFor(55);
            press(-6);
        }
        Billing.answerPaid(false);
    }

    // New game from the main menu, to the shop
    static void newGame() {
        buyFullGame();
        setScreen(7);
        choose(1);
        press(-5);
        waitFor(50);
        press(-5);
        waitFor(49);
    }

    // Continue from a saved stage, weapon, rank and bonus, to the shop
    static void continueFrom(byte[] level) throws Exception {
        // 30 zero bytes: no best score for any of the six stages.
        FrontEndTest.putRecord("score", new byte[30]);
        FrontEndTest.putRecord("Level", level);
        // The main menu reads the records; the start of the next one sees the saved stage
        setScreen(7);
        setScreen(7);
        choose(0);
        press(-5);
        waitFor(49);
    }

    // The player's last hit point taken
    static void destroyPlayer() {
        serially(new Runnable() {
            public void run() {
                Actor.player.hitPoints = 1;
                Actor.player.hurt();
            }
        });
    }

    // From the shop with no coins to play: loading, then the intro paged through
    static void startStage() {
        // With no coins, leaving the shop skips the notice about coins left.
        Actor.coins = 0;
        press(-5);
        waitFor(16);
        // Each press pages the intro until the stage starts.
        while (GameCanvas.screen == 16) {
            press(-5);
        }
        waitFor(10);
    }

    static void frames(int count) {
        try {
            // Counts a frame as 80 ms.
            Thread.sleep(count * 80L);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.screen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + GameCanvas.screen + " instead of " + screen);
            }
            frames(1);
        }
        // Two more frames, so the new screen has run before any check.
        frames(2);
    }
}
