import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless start (no window) with device/device.xml, RMS in
 * files under a fresh temp folder. The MIDlet's classes are the test's own (system class loader).
 */
public class Emulator {
    public final MIDlet midlet;
    public final File rms;
    private final ThreadGroup threads = new ThreadGroup("midlet");

    /** Starts the MIDlet with empty RMS. */
    public static Emulator start(String midletClass) throws Exception {
        return new Emulator(midletClass, Files.createTempDirectory("rms").toFile());
    }

    /** Starts the MIDlet on the RMS folder of an earlier run (for save and load). */
    public static Emulator start(String midletClass, File rms) throws Exception {
        return new Emulator(midletClass, rms);
    }

    private Emulator(final String midletClass, File rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        this.rms = rms;
        Field home = Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, rms);
        // In its own thread group, so that stop() can end every thread the MIDlet started.
        Thread t = new Thread(threads, () -> Headless.main(new String[] {"--device", "device/device.xml",
                "--rms", "file", "--appclassloader", "system", "--logCallLocation", "false", midletClass}));
        t.start();
        t.join();
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        sync();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the events queued so far (keys, paints, callSerially) have run. */
    public void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        await(done);
    }

    private static void await(CountDownLatch done) throws InterruptedException {
        if (!done.await(10, TimeUnit.SECONDS)) { // an exception in an event ends the event thread
            throw new IllegalStateException("MIDlet's event thread did not answer in 10 s");
        }
    }

    /** Presses and releases a device button by its name in device.xml: UP, DOWN, LEFT, RIGHT,
     *  SELECT, SOFT1, SOFT2, 0..9, ASTERISK, POUND. The device's key code reaches the MIDlet. */
    public void key(String button) throws InterruptedException {
        Device device = DeviceFactory.getDevice();
        for (Object o : device.getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                Thread.sleep(100); // the release reaches the MIDlet 50 ms later
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + button);
    }

    /** Sends a raw key code (press and release) to the current Displayable. */
    public void code(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Paints the current Displayable into a new image, on the event thread. */
    public BufferedImage screen() throws InterruptedException {
        final BufferedImage[] out = new BufferedImage[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                Displayable d = current();
                J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
                display().paint(image.getGraphics());
                out[0] = (BufferedImage) image.getImage();
            } finally {
                done.countDown();
            }
        });
        await(done);
        return out[0];
    }

    /** Destroys the MIDlet and ends the threads it started (a game loop need not end by itself). */
    @SuppressWarnings("deprecation")
    public void stop() throws Exception {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } finally {
            try {
                threads.stop();
            } catch (Throwable e) { // gone in newer Java
                threads.interrupt();
            }
        }
    }
}
