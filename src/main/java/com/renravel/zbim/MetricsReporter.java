/*
 * A base class for metric reporters that offers a debug-only dump of a parameter map to the log.
 */
package com.renravel.zbim;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code shared by metrics reporters.
 */
public abstract class MetricsReporter {

	protected static final Logger logger = LoggerFactory
			.getLogger(MetricsReporter.class);

	/**
	 * Does nothing outside debug builds. Otherwise it logs one line per entry, giving the key, the
	 * value's string and its simple class name. For example, key user_id with the String value u1
	 * gives "Key: user_id Value: u1 Type: String".
	 */
	protected static void dumpMap(String method, Map<String, Object> toDump) {
		if (BuildConfig.DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append(MessageFormat.format("Dumping from {0}, Params in payload: \n",
					method));
			Iterator<String> itor = toDump.keySet().iterator();
			while (itor.hasNext()) {
				String key = itor.next();
				Object value = toDump.get(key);
				sb.append(MessageFormat.format(
						"\tKey: {0} \tValue: {1} \tType: {2} \n", key,
						value.toString(), value.getClass().getSimpleName()));
			}
			sb.append("End params");
			logger.debug(sb.toString());
		}
	}
}
