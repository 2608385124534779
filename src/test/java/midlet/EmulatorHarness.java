package midlet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.notification.RunNotifier;
import org.junit.internal.runners.statements.Fail;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * End-to-end test helper: runs a MIDlet in a headless MicroEmulator (240x320, record stores in memory)
 * in this JVM, its HTTP sent through the stand-in server (stubs/server) started on a free port.
 * Test classes run with {@code @RunWith(EmulatorHarness.Fresh.class)} get the program's classes anew,
 * so its static fields start clean as on a fresh phone.
 */
public class EmulatorHarness {

    /** key codes of MicroEmulator's devices */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** URLs the MIDlet handed to platformRequest (external browser, dialling) */
    public final List<String> platformRequests = new Vector<String>();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final Common common;
    private final Object server;
    private final String midletClass;
    private final MIDlet midlet;

    private EmulatorHarness(String midletClass, Object server, RecordStoreManager records) throws Exception {
        this.midletClass = midletClass;
        this.server = server;
        int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("sms.log") == null) {
            System.setProperty("sms.log", "target/sms.log");
        }
        common = new Common(context());
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (records != null) {
            common.setRecordStoreManager(records);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        start.setAccessible(true);
        MIDletContext ctx = (MIDletContext) start.invoke(common, Class.forName(midletClass, true, loader), null);
        if (ctx == null) {
            throw new IllegalStateException(midletClass + " did not start (see the log above)");
        }
        midlet = ctx.getMIDlet();
        settle();
    }

    /** Starts the stand-in server and the MIDlet (class name, loaded by the test's class loader). */
    public static EmulatorHarness start(String midletClass) throws Exception {
        Object server = startServer();
        try {
            return new EmulatorHarness(midletClass, server, null);
        } catch (Exception e) {
            server.getClass().getMethod("stop").invoke(server);
            throw e;
        }
    }

    private static Object startServer() throws Exception {
        Class<?> c = Class.forName("server.StubServer");
        Method dataDir = c.getDeclaredMethod("dataDir");
        dataDir.setAccessible(true);
        Object server = c.getConstructor(int.class, File.class).newInstance(0, dataDir.invoke(null));
        c.getMethod("start").invoke(server);
        return server;
    }

    /**
     * Ends the MIDlet and starts it again with the same record stores and server, in a fresh class loader
     * (clean static fields): reach the new run's objects through {@link #midlet()} and {@link #current()}.
     */
    public EmulatorHarness restart() throws Exception {
        return restart(false);
    }

    /** As restart(); with newServer the stand-in server is stopped and started anew as well. */
    public EmulatorHarness restart(boolean newServer) throws Exception {
        destroy();
        if (newServer) {
            server.getClass().getMethod("stop").invoke(server);
        }
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(new Sandbox());
        try {
            return new EmulatorHarness(midletClass, newServer ? startServer() : server, common.getRecordStoreManager());
        } finally {
            t.setContextClassLoader(old);
        }
    }

    /** Ends the MIDlet (destroyApp(true), as the platform does) and stops the server. */
    public void stop() throws Exception {
        destroy();
        server.getClass().getMethod("stop").invoke(server);
    }

    private void destroy() {
        if (exited()) {
            return;
        }
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /** Whether the MIDlet ended itself (notifyDestroyed). */
    public boolean exited() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public MIDlet midlet() {
        return midlet;
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    public Displayable current() {
        return display().getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key (Canvas key code: '0'..'9', '*', '#', or the constants above). */
    public void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    public void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        settle();
    }

    /** Runs the current Displayable's command with this label, as the soft key menu would. */
    public void command(String label) throws Exception {
        final Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector<?>) m.invoke(d)) {
            final Command c = (Command) o;
            if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) {
                display().callSerially(new Runnable() {
                    public void run() {
                        access().commandAction(c, d);
                    }
                });
                settle();
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /** Waits until the queued events ran, and those they queued in turn (e.g. a setCurrent). */
    public void settle() {
        for (int round = 0; round < 2; round++) {
            final Object done = new Object();
            synchronized (done) {
                display().callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notifyAll();
                        }
                    }
                });
                try {
                    done.wait(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * For tests of the program's classes without a running MIDlet: the emulator parts they reach,
     * record stores in memory and the fonts AppConfig measures.
     */
    public static void useEmulatorParts() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        final J2SEFontManager fonts = new J2SEFontManager();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getRecordStoreManager") ? rms
                        : method.getName().equals("getFontManager") ? fonts : null;
            }
        };
        ClassLoader loader = EmulatorHarness.class.getClassLoader();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(loader, new Class[] { MicroEmulator.class }, handler));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(loader, new Class[] { Device.class }, handler));
    }

    /** Lines the SMS stand-in (org.microemu.cldc.sms.Connection) recorded so far: "SMS to number: text". */
    public static List<String> smsLog() throws IOException {
        File f = new File(System.getProperty("sms.log"));
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /**
     * Polls the condition every 50 ms; fails with "timed out: what" after timeoutMillis. A condition that
     * throws, as it read a list the program was changing, counts as not yet met.
     */
    public void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!met(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + " (current: " + current() + ")");
            }
            Thread.sleep(50);
        }
    }

    private static boolean met(Callable<Boolean> condition) throws Exception {
        try {
            return Boolean.TRUE.equals(condition.call());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A copy of the device screen, once pending repaints are done. */
    public BufferedImage screen() {
        settle();
        access().serviceRepaints();
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    private EmulatorContext context() {
        return new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
    }

    /** Runs a test class in its own class loader; see the class comment. */
    public static class Fresh extends BlockJUnit4ClassRunner {

        public Fresh(Class<?> testClass) throws InitializationError {
            super(load(testClass));
        }

        private static Class<?> load(Class<?> testClass) throws InitializationError {
            try {
                return Class.forName(testClass.getName(), true, new Sandbox());
            } catch (ClassNotFoundException e) {
                throw new InitializationError(e);
            }
        }

        @Override
        public void run(RunNotifier notifier) {
            Thread t = Thread.currentThread();
            ClassLoader old = t.getContextClassLoader();
            t.setContextClassLoader(getTestClass().getJavaClass().getClassLoader());
            try {
                super.run(notifier);
            } finally {
                t.setContextClassLoader(old);
            }
        }

        /** Each test runs on the class loaded anew as well, so no two tests share static fields. */
        @Override
        protected Statement methodBlock(FrameworkMethod method) {
            final Class<?> fresh;
            final Statement block;
            try {
                fresh = load(getTestClass().getJavaClass());
                block = new Copy(fresh).block(new FrameworkMethod(fresh.getMethod(method.getName())));
            } catch (Exception e) {
                return new Fail(e);
            }
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    Thread t = Thread.currentThread();
                    ClassLoader old = t.getContextClassLoader();
                    t.setContextClassLoader(fresh.getClassLoader());
                    try {
                        block.evaluate();
                    } finally {
                        t.setContextClassLoader(old);
                    }
                }
            };
        }

        private static class Copy extends BlockJUnit4ClassRunner {
            Copy(Class<?> testClass) throws InitializationError {
                super(testClass);
            }

            Statement block(FrameworkMethod method) {
                return methodBlock(method);
            }
        }
    }

    /**
     * Loads the project's own classes (those in class directories) anew; the platform, MicroEmulator,
     * the device stand-ins (javax.*, org.microemu.*), the server and this harness come from the parent.
     */
    static class Sandbox extends ClassLoader {

        Sandbox() {
            super(EmulatorHarness.class.getClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            URL u = name.startsWith("java") || name.startsWith("org.") || name.startsWith("server.")
                    || name.startsWith(EmulatorHarness.class.getName()) ? null
                    : getParent().getResource(name.replace('.', '/') + ".class");
            if (u == null || !"file".equals(u.getProtocol())) {
                return super.loadClass(name, resolve);
            }
            try {
                byte[] b = Files.readAllBytes(Paths.get(u.toURI()));
                return defineClass(name, b, 0, b.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
