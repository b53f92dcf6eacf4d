/*
 * Runs inside the Eclipse runtime, where MCUUtilsActivator is started as a bundle. The tests check
 * that the bundle is active and that debugLog writes to the platform log only for enabled trace
 * options or a null option. They also check that a stop and restart writes the instance
 * preferences to their settings file, and that runtime arguments are matched as whole arguments.
 * Log checks read the log file back and count INFO entries of this plug-in with an exact message.
 */
package fr.ac6.mcu.utils.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.osgi.framework.Bundle;

import fr.ac6.mcu.utils.MCUUtilsActivator;
import fr.ac6.mcu.utils.MCUUtilsActivator.DebugOption;

/**
 * The activator as the Eclipse runtime starts it: tracing options come from
 * src/test/resources/debug.options and -nonIntrusive from the application arguments (pom.xml).
 */
public class MCUUtilsActivatorIT {

	@Test
	public void runtimeStartsThePlugin() {
		MCUUtilsActivator activator = MCUUtilsActivator.getDefault();
		assertNotNull(activator);
		assertEquals("fr.ac6.mcu.utils", activator.getBundle().getSymbolicName());
		assertEquals(Bundle.ACTIVE, activator.getBundle().getState());
	}

	@Test
	public void debugLogFollowsTheTraceOptions() throws Exception {
		// A unique suffix keeps entries left in the same log by earlier runs from being counted.
		String id = Long.toString(System.nanoTime());
		MCUUtilsActivator.debugLog(DebugOption.DEBUG_DOWNLOAD, "download " + id);
		MCUUtilsActivator.debugLog(DebugOption.DEBUG_FILEUI, "fileui " + id);
		MCUUtilsActivator.debugLog(null, "plain " + id);

		// Waits for the plain message, which is logged last.
		String log = waitForLog("plain " + id);
		assertEquals(1, countEntries(log, "download " + id));
		assertEquals(0, countEntries(log, "fileui " + id));
		assertEquals(1, countEntries(log, "plain " + id));
	}

	@Test
	public void stopSavesThePreferences() throws Exception {
		Bundle bundle = MCUUtilsActivator.getDefault().getBundle();
		// The preference store of the plug-in keeps its values in this node.
		MCUUtilsActivator.getDefault().getPreferenceStore();
		InstanceScope.INSTANCE.getNode("fr.ac6.mcu.utils").put("stopped", "saved");
		// Stopping and starting the bundle must leave the preference file holding the value put
		// just before.
		bundle.stop();
		bundle.start();
		assertEquals(Bundle.ACTIVE, MCUUtilsActivator.getDefault().getBundle().getState());
		Path preferences = Paths.get(Platform.getInstanceLocation().getURL().getPath(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/fr.ac6.mcu.utils.prefs");
		assertTrue(Files.exists(preferences));
		assertTrue(new String(Files.readAllBytes(preferences), StandardCharsets.UTF_8).contains("stopped=saved"));
	}

	@Test
	public void runtimeArgumentsMatchWholeArguments() {
		assertTrue(MCUUtilsActivator.isNonIntrusiveRuntime());
		assertFalse(MCUUtilsActivator.hasRuntimeArgument("-notPassed"));
		// -nonIntrusive alone is reported present, yet "-nonIntrusive=1" is not, so a prefix match
		// is not enough.
		assertFalse(MCUUtilsActivator.hasRuntimeArgument("-nonIntrusive=1"));
	}

	private static String waitForLog(String message) throws IOException, InterruptedException {
		String log = "";
		// Polls every 100 ms at most 50 times, about 5 s, and returns the last read even when the
		// message never appears, leaving the count assertions to fail.
		for (int i = 0; i < 50 && !log.contains(message); i++) {
			Thread.sleep(100);
			log = new String(Files.readAllBytes(Paths.get(Platform.getLogFileLocation().toOSString())), StandardCharsets.UTF_8);
		}
		return log;
	}

	/**
	 * Counts the INFO entries of this plug-in whose message is the given one.
	 */
	private static int countEntries(String log, String message) {
		int count = 0;
		// Each piece after the split starts with the plug-in id and severity 1, the INFO level.
		for (String entry : log.split("\n!ENTRY ")) {
			// The newlines around the message make it match whole: "plain 12" would not count an
			// entry whose message is "plain 123".
			if (entry.startsWith("fr.ac6.mcu.utils 1 ") && entry.contains("\n!MESSAGE " + message + "\n")) {
				count++;
			}
		}
		return count;
	}
}
