/*
 * Eclipse plugin activator that keeps the running instance in a static field so its static helpers
 * can reach the plugin log and debug flag. It writes INFO entries to the plugin log when debugging
 * is enabled, optionally filtered by per-feature debug options, and checks the command-line
 * arguments of the running application.
 */
package fr.ac6.mcu.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MCUUtilsActivator extends AbstractUIPlugin {
	/**
	 * Set in start and cleared in stop, so getDefault returns null outside the bundle's active
	 * lifetime.
	 */
	private static MCUUtilsActivator instance;
	
	// Runtime argument that enables the non-intrusive mode.
	public static final String ARG_NON_INTRUSIVE = "-nonIntrusive";
	
	private static final String PLUGIN_ID = "fr.ac6.mcu.utils";
	
	/**
	 * Keys of debug options under this plugin's id; toString yields the key passed to
	 * Platform.getDebugOption.
	 */
	public enum DebugOption {
		DEBUG_DOWNLOAD(PLUGIN_ID + "/debug/download"),
		DEBUG_FILEUI(PLUGIN_ID + "/debug/fileui")
		;

		final String debugOption;

		private DebugOption(String debugOption) {
			this.debugOption = debugOption;
		}

		@Override
		public String toString() {
			return debugOption;
		}
	}
	
	private static final String TRUE = "true";

	public static MCUUtilsActivator getDefault() {
		return instance;
	}
	
	private static boolean isDebuggingStatic() {
		return getDefault().isDebugging();
	}

	public static void debugLog(final String message) {
		debugLog(null, message);
	}
	
	/**
	 * A null option logs whenever plugin debugging is on; otherwise the option's value must equal
	 * "true" ignoring case, and an unset option (null) logs nothing.
	 */
	public static void debugLog(DebugOption option, final String message) {
		if (isDebuggingStatic()) {
			String opt = TRUE;
			if (option != null) {
				opt = Platform.getDebugOption(option.toString());
			}
			if (TRUE.equalsIgnoreCase(opt)) {
				getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
			}
		}
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		instance = this;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		instance = null;
		super.stop(bundleContext);
	}

	
	/**
	 * @return True if the plugin is running in non intrusive mode, false otherwise.
	 */
	public static boolean isNonIntrusiveRuntime() {
		return hasRuntimeArgument(ARG_NON_INTRUSIVE);
	}

	
	/**
	 * @param arg
	 * @return True if the given argument was provided to the running runtime, false otherwise.
	 */
	public static boolean hasRuntimeArgument(String arg) {
		// Matches whole arguments exactly and case-sensitively.
		for (String applicationArg : Platform.getApplicationArgs()) {
			if (applicationArg.equals(arg)) {
				return true;
			}
		}
		return false;
	}
	
	
}
