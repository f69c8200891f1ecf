package emu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: boots MicroEmulator headless (as its Headless runner does, without a window) on a
 * 240x320 device with the suite's JAD properties and an in-memory record store, starts one MIDlet
 * from the test class path, and drives it as a user would: keys, pointer, commands, pause.
 */
public final class Emu {
    /** URLs the MIDlet handed to platformRequest, in order. */
    public static final List<String> platformRequests = new ArrayList<String>();

    /**
     * Built by the first start and kept for every later one in the same JVM.
     */
    private static Common common;

    private Emu() {
    }

    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Class.getResourceAsStream resolves a name without a leading '/' against the running
            // MIDlet's package.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // The MIDlet's thread adds here while a test may read, so readers should lock the list
            // too.
            synchronized (platformRequests) {
                platformRequests.add(url);
            }
            // The URL is only recorded; nothing is opened.
            return false;
        }
    };

    /** Starts the named MIDlet (startApp has run when this returns) and gives it back. */
    public static MIDlet start(String midletClass) {
        List<String> params = new ArrayList<String>();
        params.add("--usesystemclassloader");
        params.add("--rms");
        params.add("memory");
        params.add("--propertiesjad");
        params.add("suite/suite.jad");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add(midletClass);
        // Only the first call builds Common; later calls reuse it with new parameters.
        if (common == null) {
            common = new Common(CONTEXT);
        }
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A null or differently named current MIDlet means this start failed, so it throws rather
        // than hand back a MIDlet left from an earlier start.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        return m;
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    public static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** The Displayable that is shown now. */
    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    /** Waits, at most 3 s, until the display's event queue has handled what was put in before. */
    public static void flush() {
        serially(() -> { });
    }

    /**
     * Runs r on the display's event thread after what was put in before, as the phone runs paints
     * and keys, and waits at most 3 s for it.
     */
    private static void serially(Runnable r) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // With no MIDlet or no context, for example after it has ended, r never runs and this
        // returns at once.
        if (m != null && MIDletBridge.getMIDletContext(m) != null) {
            CountDownLatch done = new CountDownLatch(1);
            javax.microedition.lcdui.Display.getDisplay(m).callSerially(() -> {
                try {
                    r.run();
                } finally {
                    // In finally, so a throwing r still releases the waiter instead of holding it
                    // the full 3 s.
                    done.countDown();
                }
            });
            try {
                // After 3 s the caller goes on whether or not r has run.
                done.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Releases a key; nothing when the press has ended the MIDlet. */
    public static void release(int keyCode) {
        DisplayAccess d = display();
        // Null when the press ended the MIDlet.
        if (d != null) {
            d.keyReleased(keyCode);
            flush();
        }
    }

    /** Presses and releases a key, with a short pause so that game loops see both. */
    public static void key(int keyCode) {
        press(keyCode);
        sleep(60);
        release(keyCode);
        sleep(60);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        flush();
        sleep(40);
        display().pointerReleased(x, y);
        flush();
        sleep(40);
    }

    /**
     * Paints the current Displayable into a new 240x320 image, as the screen would show it, on the
     * event thread, so that it never runs beside the emulator's own paint.
     */
    public static Image paint() {
        // Mutable, so it starts all white; it stays so if serially could not run the paint.
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        serially(() -> display().paint(g));
        return img;
    }

    /** The ARGB pixel at x, y of an image. */
    public static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        // Scan length 1 reads exactly one pixel; x, y outside the image throw.
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** The commands the current Displayable holds. */
    @SuppressWarnings("unchecked")
    public static Vector<Command> commands() {
        try {
            // getCommands is not public MIDP API, so it is reached by reflection on Displayable
            // itself.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(current());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the current Displayable's command with this label, as a soft key press would. */
    public static void command(String label) {
        Displayable d = current();
        for (Command c : commands()) {
            // The first command with the label wins; a null label throws.
            if (label.equals(c.getLabel())) {
                // Not flushed like keys; the pause gives the listener time to act.
                display().commandAction(c, d);
                sleep(60);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    public static void pauseApp() {
        access().pauseApp();
    }

    public static void resumeApp() {
        try {
            // Wraps the checked MIDletStateChangeException so tests need not declare it.
            access().startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field, private or inherited, of an object, or a static one when o is its Class. */
    public static Object get(Object o, String name) {
        try {
            // A Class argument selects a static field of that class, read with a null receiver,
            // never a field of the Class object itself.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a field, private or inherited, of an object, or a static one when o is its Class. */
    public static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object o, String name) {
        // Walks up from the class; the first declaration found wins, so a subclass field hides a
        // same-named one above it.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits until the condition holds, at most ms milliseconds; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        // With ms = 500 the condition is checked about every 20 ms, some 25 times.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep counts; ms <= 0 checks just once.
        return condition.getAsBoolean();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and returns early.
            Thread.currentThread().interrupt();
        }
    }
}
