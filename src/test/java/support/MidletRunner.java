package support;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import javax.microedition.midlet.MIDlet;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class the way MicroEmulator runs the game: a headless device with RMS in memory, and the
 * game's classes (and the test's) loaded and instrumented by its MIDlet class loader, so that lcdui, RMS
 * and "".getClass().getResourceAsStream work as in the game.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (loader == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name); }
				public boolean platformRequest(String url) { return false; }
			};
			Common common = new Common(context);
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
				public boolean classLoadByParent(String name) {
					// the test framework is the host's, not the MIDlet's
					return name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.")
							|| super.classLoadByParent(name);
				}
			};
			loader.addURL(new File("target/classes").toURI().toURL());
			loader.addURL(new File("target/test-classes").toURI().toURL());
			MIDletResourceLoader.classLoader = loader;
			// lcdui finds images through the current MIDlet's class, as when the emulator starts the game
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			MIDletBridge.setCurrentMIDlet((MIDlet) loader.loadClass("main.MainMidlet").newInstance());
		}
		return loader.loadClass(test.getName());
	}
}
