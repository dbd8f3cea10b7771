package ru.selrovan.smpp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * InKor routes from the classpath resource inkor.properties: key = destination address prefix,
 * value = route. Without the resource there are no routes.
 */
public class InKorMapping {
	private static Category logger = Category.getInstance(InKorMapping.class);

	/**
	 * Routes are read once, when the class is initialized; later changes to the resource are not
	 * seen.
	 */
	private static final InKorMapping instance = new InKorMapping();

	private final Properties routes = new Properties();

	private InKorMapping() {
		InputStream in = InKorMapping.class.getClassLoader().getResourceAsStream("inkor.properties");
		if (in == null)
			return;
		try {
			routes.load(in);
			in.close();
			// A read error is logged and the mapping keeps whatever routes it holds.
			logger.info("Loaded " + routes.size() + " InKor routes");
		} catch (IOException e) {
			logger.error("Could not load inkor.properties", e);
		}
	}

	public static InKorMapping getInstance() {
		return instance;
	}

	/** The route of the longest prefix of the destination, null for none. */
	public String lookup(String destinationAddress) {
		if (destinationAddress == null)
			return null;
		// The longest prefix wins: with keys 7900 and 790012, 79001234567 gets the route of
		// 790012. Every key is checked on each call.
		String best = null;
		for (String prefix : routes.stringPropertyNames())
			if (destinationAddress.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		return best == null ? null : routes.getProperty(best);
	}
}
