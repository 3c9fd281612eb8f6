import java.lang.reflect.Field;
import java.lang.reflect.Method;


import org.junit.Assert;

// What the tests do to the running game: keys as the phone sends them, waits, and a look at its state.
public abstract class Play {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    // a condition to wait for
    public abstract boolean done();

    public static GameCanvas canvas() {
        // Reached through GameCanvas' static midlet field.
        return (GameCanvas) get(get(GameCanvas.class, "midlet"), "canvas");
    }

    public static void waitFor(String what, Play until) {
        // Each wait has its own 20 s limit and polls every 20 ms. done() runs on the test thread,
        // so reads of shared state take the canvas lock.
        long end = System.currentTimeMillis() + 20000;
        while (!until.done()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // a key pressed and let go, as a phone sends it; returns once the game has seen it
    public static void press(int key) {
        canvas().keyPressed(key);
        // The 120 ms sleeps give the game loop time to see the press and the release.
        sleep(120);
        canvas().keyReleased(key);
        sleep(120);
    }

    public static int state() {
        // Element 0 of the state array: 3 is the main menu and 5 is play.
        return ((int[]) get(GameCanvas.class, "state"))[0];
    }

    // waits for the main menu to take keys
    public static ScrollSelector menu() {
        waitFor("main menu", new Play() {
            public boolean done() {
                return state() == 3 && ((Integer) get(GameCanvas.class, "screenMode")).intValue() == 3;
            }
        });
        return (ScrollSelector) get(GameCanvas.class, "menu");
    }

    // the level being played (GameCanvas' private stage)
    public static GameLevel stage() {
        return (GameLevel) get(GameCanvas.class, "stage");
    }

    // a number field of that level, private ones too
    public static int num(String field) {
        return ((Number) get(stage(), field)).intValue();
    }

    public static int popupKind() {
        ListMenu popup = GameCanvas.popup;
        return popup == null ? -1 : popup.kind;
    }

    // waits for a pop-up of this kind to be open
    public static ListMenu popup(final int kind) {
        waitFor("pop-up " + kind, new Play() {
            public boolean done() {
                // it takes keys from the frame after it is open
                return popupKind() == kind && GameCanvas.popup.isOpen() && ((Integer) get(GameCanvas.class, "screenMode")).intValue() == 1;
            }
        });
        return GameCanvas.popup;
    }

    // answers the open pop-up (choice 0 = yes) and waits for it to go
    public static void answer(int choice) {
        final ListMenu popup = GameCanvas.popup;
        if (popup.choiceIndex != choice) {
            // One press of 56 moves one step, so this reaches only the second choice; the assert
            // below checks it.
            press(56);
        }
        Assert.assertEquals(choice, popup.choiceIndex);
        press(53);
        waitFor("pop-up closed", new Play() {
            public boolean done() {
                // Done once the popup field holds any other object or null.
                return GameCanvas.popup != popup;
            }
        });
    }

    public static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null receiver.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object owner, String name, Class[] types, Object[] args) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            // getDeclaredMethod, like getDeclaredField below, finds only members declared in that
            // exact class, not inherited ones.
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner instanceof Class ? null : owner, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapped so the game's own exception is the one reported.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
