/*
 * Static logging facade that sends each message to every registered printer, but only when its
 * level passes a threshold read from the current config. Each level method asks shouldLogLevel
 * first, which installs a DefaultLogConfig on first use if none was set, then passes it the build
 * level (debug or release, from the flag set by init) and the tag. Printers live in one shared
 * static list that addPrinter, both removePrinter overloads and the log loops all read or change.
 */
package com.qualetra.sdk.util;

import java.util.ArrayList;
import java.util.List;

public final class Logger {
	private static final List<ILogPrinter> printers = new ArrayList<ILogPrinter>();
private static ILogConfig config = null;

	/**
	 * Boxed flag: calling init(null) makes getBuildConfigLevel throw a NullPointerException when
	 * it unboxes the value.
	 */
	private static Boolean isDebug = false;

	private Logger() {

	}

	public static void debug(String tag, String message) {
		if (shouldLogLevel(LogLevel.DEBUG, tag)) {
			for (ILogPrinter printer : printers) {
				printer.debug(tag, message);
			}
		}
	}

	public static void debug(String tag, String message, Throwable ex) {
		if (shouldLogLevel(LogLevel.DEBUG, tag)) {
			for (ILogPrinter printer : printers) {
				printer.debug(tag, message, ex);
			}
		}
	}

	public static void info(String tag, String message) {
		if (shouldLogLevel(LogLevel.INFO, tag)) {
			for (ILogPrinter printer : printers) {
				printer.info(tag, message);
			}
		}
	}

	public static void info(String tag, String message, Throwable ex) {
		if (shouldLogLevel(LogLevel.INFO, tag)) {
			for (ILogPrinter printer : printers) {
				printer.info(tag, message, ex);
			}
		}
	}

	public static void warn(String tag, String message) {
		if (shouldLogLevel(LogLevel.WARN, tag)) {
			for (ILogPrinter printer : printers) {
				printer.warn(tag, message);
			}
		}
	}

	public static void warn(String tag, String message, Throwable ex) {
		if (shouldLogLevel(LogLevel.WARN, tag)) {
			for (ILogPrinter printer : printers) {
				printer.warn(tag, message, ex);
			}
		}
	}

	public static void error(String tag, String message) {
		if (shouldLogLevel(LogLevel.ERROR, tag)) {
			for (ILogPrinter printer : printers) {
				printer.error(tag, message);
			}
		}
	}

	public static void error(String tag, String message, Throwable ex) {
		if (shouldLogLevel(LogLevel.ERROR, tag)) {
			for (ILogPrinter printer : printers) {
				printer.error(tag, message, ex);
			}
		}
	}

	public static void setLogConfig(ILogConfig config) {
		Logger.config = config;
	}

	public static ILogConfig getLogConfig() {
		return config;
	}

	public static void addPrinter(ILogPrinter printer) {
		// A printer is rejected if any registered printer has the same name or is equal to it, so
		// a name is held at most once; a null printer throws here on getName().
		if (!containsPrinterWithName(printer.getName()) && !printers.contains(printer)) {
			printers.add(printer);
		}
	}

	private static boolean containsPrinterWithName(String printerName) {
		for (int i = 0; i < printers.size(); i++) {
			if (printerName.equals(printers.get(i).getName())) {
				return true;
			}
		}
		return false;
	}

	public static void removePrinter(ILogPrinter printer) {
		printers.remove(printer);
	}

	public static void removePrinter(String name) {
		for (int i = 0; i < printers.size(); i++) {
			// Removes only the first printer with a matching name, then stops; the object overload
			// then removes it by equality.
			if (printers.get(i).getName().equals(name)) {
				removePrinter(printers.get(i));
				return;
			}
		}
	}

	public static void init(Boolean isDebug) {
		Logger.isDebug = isDebug;
	}

	private static ILogConfig.BuildConfigLevel getBuildConfigLevel () {
		return isDebug ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE;
	}

	private static boolean shouldLogLevel(LogLevel logLevel, String tag) {
		if (config == null) {
			// Lazy default, so logging works before setLogConfig; a later setLogConfig replaces
			// it.
			config = new DefaultLogConfig();
		}

		LogLevel currentLogLevel = config.getLogLevel(getBuildConfigLevel(), tag);

		// Lower ordinal means more verbose: a call logs when its level is declared at or after the
		// configured level in LogLevel, so a threshold of WARN lets warn and error calls through
		// but drops debug calls if LogLevel declares DEBUG before WARN.
		return currentLogLevel.ordinal() <= logLevel.ordinal();
	}
}
