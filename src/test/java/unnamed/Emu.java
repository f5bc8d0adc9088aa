package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * In-process MicroEmulator (same JVM and class loader as the test), i.e. what org.microemu.app.Headless
 * does, but keeping a handle on Common so the test can restart the MIDlet. One Emu per JVM.
 */
public class Emu {
	public final Common common;
	public final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	private final J2SEInputMethod input = new J2SEInputMethod();

	/**
	 * @param midlet  MIDlet class name (loaded by the system class loader: statics are shared with the test)
	 * @param jad     .jad file whose attributes getAppProperty() returns (must exist), or null
	 * @param rmsDir  folder holding the *.rs record stores (kept across restarts and JVMs)
	 * @param fsRoot  folder whose sub-folders are the FileConnection roots (file:///c/... = fsRoot/c/...)
	 * @param device  class-path resource of a device.xml (e.g. "devices/phone240x320/device.xml"),
	 *                or "WxH" for MicroEmulator's stock resizable device at that size
	 */
	public Emu(String midlet, File jad, final File rmsDir, File fsRoot, String device) {
		final DeviceDisplay[] display = new DeviceDisplay[1];
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext ctx = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(ctx);
		common = new Common(ctx);
		rmsDir.mkdirs();
		common.setRecordStoreManager(new FileRecordStoreManager() {
			protected File getSuiteFolder() { return rmsDir; }
		});
		Map fs = new HashMap();
		fs.put("fsRoot", fsRoot.getAbsolutePath());
		common.registerImplementation("org.microemu.cldc.file.CardFileSystem", fs, true);
		List args = new ArrayList(Arrays.asList(new String[] { "--appclassloader", System.getProperty("emu.cl", "system"), midlet }));
		if (device.endsWith(".xml")) {
			args.addAll(Arrays.asList(new String[] { "--device", device }));
		} else {
			String[] wh = device.split("x");
			args.addAll(Arrays.asList(new String[] { "--resizableDevice", wh[0], wh[1] }));
		}
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad.getAbsolutePath());
		}
		common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);   // calls startApp() on this thread
		idle();
	}

	/** Destroys the running MIDlet (destroyApp(true)) and starts a fresh instance of the same class. */
	public void restart() {
		common.initMIDlet(true);
		idle();
	}

	/** Stops the running MIDlet as the phone would on exit: destroyApp(true), display cleaned, context dropped. */
	public void stop() throws Exception {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		if (ma != null) ma.destroyApp(true);
	}

	public static DisplayAccess da() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null ? null : ma.getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess da = da();
		return da == null ? null : da.getCurrent();
	}

	/** Waits until every event queued so far (keys, pointer, paints, callSerially) has been handled. */
	public static void idle() {
		final CountDownLatch done = new CountDownLatch(1);
		da().getDisplay().callSerially(new Runnable() {
			public void run() { done.countDown(); }
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread busy");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Device button by its device.xml name: SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0..9 ASTERISK POUND (+ any added). */
	public static J2SEButton button(String name) {
		for (Iterator it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			if (b.getName().equals(name)) return b;
		}
		throw new IllegalArgumentException("no button " + name);
	}

	/** Press and release a device button the way the Swing skin / keyboard does (soft keys fire commands unless full screen). */
	public void press(String name) {
		J2SEButton b = button(name);
		input.buttonPressed(b, '\0');
		input.buttonReleased(b, '\0');
		sleep(80);   // device has repeat events: the release is delivered by a 50 ms timer
		idle();
	}

	/** Raw key code straight to the current Displayable (e.g. -8 CLEAR, which the stock skins lack). */
	public void key(int code) {
		da().keyPressed(code);
		da().keyReleased(code);
		idle();
	}

	/** Tap at canvas coordinates (what SwingDisplayComponent passes after subtracting the paintable origin). */
	public void tap(int x, int y) {
		input.pointerPressed(x, y);
		input.pointerReleased(x, y);
		idle();
	}

	/** Types text into the focused native TextBox as a PC keyboard does in the Swing window (chars go through the input method). */
	public void type(String text) {
		J2SEButton any = button("1");
		for (int i = 0; i < text.length(); i++) {
			input.buttonPressed(any, text.charAt(i));
			input.buttonReleased(any, text.charAt(i));
		}
		sleep(80);
		idle();
	}

	/** Fill the current TextBox as the user's typing would end, and fire its command with that label. */
	public void typeAndCommand(String text, String label) {
		TextBox tb = (TextBox) current();
		tb.setString(text);
		command(label);
	}

	/** Fires a command of the current Displayable by label, through the Display's CommandListener path. */
	public void command(String label) {
		Displayable d = current();
		Command c = findCommand(d, label);
		da().commandAction(c, d);
		idle();
	}

	static Command findCommand(Displayable d, String label) {
		for (Iterator it = DeviceFactory.getDevice().getSoftButtons().iterator(); it.hasNext();) {
			Command c = ((SoftButton) it.next()).getCommand();
			if (c != null && c.getLabel().equals(label)) return c;
		}
		try {   // package-private Displayable.getCommands()
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Iterator it = ((java.util.Vector) m.invoke(d)).iterator(); it.hasNext();) {
				Command c = (Command) it.next();
				if (c.getLabel().equals(label)) return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException("no command " + label + " on " + d);
	}

	/** PNG of the whole device screen as last painted (full display incl. soft-key bar unless full screen). */
	public void screenshot(File png) throws java.io.IOException {
		da().repaint();
		idle();
		J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
		ImageIO.write((java.awt.image.BufferedImage) img.getImage(), "png", png);
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
