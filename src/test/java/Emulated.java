import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs a test class inside MicroEmulator: the game starts headless from the suite jar (once per
// JVM), and the test class is loaded by the MIDlet's class loader, so that it works on the running
// game's classes, which find their resources there as on a phone. (That loader keeps no
// annotations, so JUnit reads them from the class as compiled; no @Before/@After.)
public class Emulated extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;
    private final Class inside;

    public Emulated(Class klass) throws InitializationError {
        super(klass);
        // Only the annotations come from klass; the tests run from the copy in the MIDlet's
        // loader.
        inside = load(klass);
    }

    protected Object createTest() throws Exception {
        // Instances come from the inside class, so static reads in Play see the running game's
        // classes.
        return inside.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Looked up by name because method belongs to the outer copy of the class;
                    // only no-argument tests work.
                    inside.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapped so assertion failures show as failures, not as reflection errors.
                    throw e.getCause();
                }
            }
        };
    }

    private static Class load(Class klass) throws InitializationError {
        try {
            return start().loadClass(klass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Synchronized with a null check, so every test class in the JVM shares one emulator and one
     * loader.
     */
    private static synchronized ClassLoader start() throws Exception {
        if (loader == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"target/ball.jar"});
                }
            });
            // A daemon thread, so the JVM can exit when the tests are done.
            emulator.setDaemon(true);
            emulator.start();

            MIDlet midlet = null;
            // the emulator's launcher comes first
            for (int i = 0; i < 300 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GameMIDlet")); i++) {
                Thread.sleep(50);
            }
            loader = midlet.getClass().getClassLoader();
            // the tests, and JUnit's Assert, which that loader does not get from its parent
            Method addURL = loader.getClass().getMethod("addURL", URL.class);
            addURL.invoke(loader, new File("target/test-classes").toURI().toURL());
            addURL.invoke(loader, Assert.class.getProtectionDomain().getCodeSource().getLocation());
        }
        return loader;
    }
}
