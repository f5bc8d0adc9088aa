package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.MusicServer;
import xlib.framework.GameLoop;

/**
 * The app as a user runs it: the music server stand-in on a loopback port, and app.MainApp in an
 * in-process MicroEmulator whose RMS and memory card live in a folder of the test's own.
 */
class Phone {
	final MusicServer server;
	final Emu emu;
	final File dir;

	Phone(String name, String device, File data) throws Exception {
		this(name, device, data, true);
	}

	/** With online false the server's port is closed again before the app starts. */
	Phone(String name, String device, File data, boolean online) throws Exception {
		dir = new File("target/phones/" + name).getAbsoluteFile();
		new File(dir, "card/c").mkdirs();
		server = MusicServer.start(0, data);
		if (!online)
			server.stop();
		File jad = new File(dir, "app.jad");
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		w.write("MIDlet-1: Music player, /logo.png, app.MainApp\nMIDlet-Name: Music player\nMIDlet-Vendor: Example\nMIDlet-Version: 1.0.0\n"
				+ "Server-URL: http://127.0.0.1:" + server.getPort() + "/nmusic\nSMS-Phone: 8x77\nSMS-Cost: 1.000d\n");
		w.close();
		System.setProperty("sms.outbox", new File(dir, "outbox.txt").getPath());
		emu = new Emu("app.MainApp", jad, new File(dir, "rms"), new File(dir, "card"), device);
	}

	Phone(String name) throws Exception {
		this(name, "devices/phone240x320/device.xml", new File("stubs/data"));
	}

	/** Removes a phone's folder (RMS and card), as on a phone the app was never run on. */
	static void wipe(String name) {
		wipe(new File("target/phones/" + name));
	}

	static void wipe(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			wipe(files[i]);
		f.delete();
	}

	/** A copy of the stand-in server's data in dir (text files, and these MP3s) that a test may edit. */
	static File copyData(File dir, String... mp3s) throws Exception {
		new File(dir, "mp3").mkdirs();
		for (String f : new String[] { "categories.txt", "tracks.txt", "offers.txt", "settings.properties" })
			Files.copy(new File("stubs/data", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (String f : mp3s)
			Files.copy(new File("stubs/data/mp3", f).toPath(), new File(dir, "mp3/" + f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** The screen the loop shows now. */
	Menu screen() {
		try {
			Field f = GameLoop.class.getDeclaredField("currentScreen");
			f.setAccessible(true);
			return (Menu) f.get(GameLoop.getInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the loop shows a screen of this class. */
	<T extends Menu> T waitFor(Class<T> type) {
		for (int i = 0; i < 200 && !type.isInstance(screen()); i++)
			Emu.sleep(50);
		if (!type.isInstance(screen()))
			throw new AssertionError("screen is " + screen() + ", not " + type.getSimpleName());
		Emu.sleep(150);
		return type.cast(screen());
	}

	/** Waits until the current screen shows a message popup, and returns its text. */
	String waitForMessage() {
		for (int i = 0; i < 200; i++) {
			Dialog d = screen().messagePopup;
			if (d != null && d.isEnabled())
				return ((Label) d.children.elementAt(0)).getText();
			Emu.sleep(50);
		}
		throw new AssertionError("no message on " + screen());
	}

	/** Presses a device button and gives the loop time to handle it. */
	void press(String... buttons) {
		for (String b : buttons) {
			emu.press(b);
			Emu.sleep(120);
		}
	}

	void stop() throws Exception {
		emu.stop();
		server.stop();
	}
}
