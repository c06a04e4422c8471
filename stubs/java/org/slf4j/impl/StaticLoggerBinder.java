package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the slf4j-timber binding (com.arcao:slf4j-timber, not on Maven Central): binds slf4j 1.7 to
 * Timber, so the ZBiM SDK's slf4j log lines reach the Timber trees it plants (ZBiMDebugLoggingTree,
 * ZBiMPublicLoggingTree). Each logger tags its lines with the simple name of its class.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/** The slf4j API version this binding is compiled for. */
	public static String REQUESTED_API_VERSION = "1.7.36";

	private final ILoggerFactory factory = new ILoggerFactory() {
		private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

		@Override
		public Logger getLogger(String name) {
			Logger logger = loggers.get(name);
			if (logger == null) {
				Logger created = new TimberLoggerAdapter(name);
				logger = loggers.putIfAbsent(name, created);
				if (logger == null) {
					logger = created;
				}
			}
			return logger;
		}
	};

	private StaticLoggerBinder() {
	}

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		return factory;
	}

	@Override
	public String getLoggerFactoryClassStr() {
		return TimberLoggerAdapter.class.getName();
	}
}
