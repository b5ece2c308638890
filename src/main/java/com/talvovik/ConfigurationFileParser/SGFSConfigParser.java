/*
 * Loads sgfs.properties from the classpath into a Properties object and answers per-plugin size
 * limits from it; parseAndGetSGConfiguration must run before getPluginSize, or every lookup finds
 * nothing.
 */
package com.talvovik.ConfigurationFileParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the configuration shipped on the classpath as sgfs.properties.
 */
public class SGFSConfigParser {

	private static final String CONFIG_FILE = "sgfs.properties";
	private static final String PLUGIN_SIZE_PREFIX = "plugin.size.";

	private final Properties properties = new Properties();

	/**
	 * Loads the configuration and returns this parser. A missing or unreadable file throws.
	 */
	public SGFSConfigParser parseAndGetSGConfiguration() {
		// getResourceAsStream returns null rather than throwing when the resource is absent, hence
		// the explicit check; try-with-resources closes the stream on every path.
		try (InputStream in = SGFSConfigParser.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			if (in == null) {
				throw new IllegalStateException(CONFIG_FILE + " not found on the classpath");
			}
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	/**
	 * Maximum file size in bytes for a backup plugin type; a type without an entry of its own gets
	 * the default size.
	 */
	public long getPluginSize(int pluginType) {
		// For plugin type 5 the key is plugin.size.5, falling back to plugin.size.default; if
		// neither exists, size is null and trim throws NullPointerException.
		String size = properties.getProperty(PLUGIN_SIZE_PREFIX + pluginType,
				properties.getProperty(PLUGIN_SIZE_PREFIX + "default"));
		// trim tolerates spaces around the value; non-numeric text throws NumberFormatException.
		return Long.parseLong(size.trim());
	}
}
