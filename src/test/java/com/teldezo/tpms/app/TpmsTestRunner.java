package com.teldezo.tpms.app;

import com.teldezo.tpms.stub.WebServiceStandIn;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the web service stand-in on an ephemeral loopback port, once for the test JVM, and points
 * the app at it (tpms.service.host) before any app class is loaded.
 */
public class TpmsTestRunner extends RobolectricTestRunner {
	static {
		try {
			System.setProperty("tpms.service.host", new WebServiceStandIn(0).getBaseUrl());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public TpmsTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
