package com.teldezo.tpms.app;

import com.teldezo.tpms.stub.WebServiceStandIn;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the web service stand-in on an ephemeral loopback port, once for the test JVM, and points
 * the app at it (tpms.service.host) before any app class is loaded.
 */
public class TpmsTestRunner extends RobolectricTestRunner {
	/** The running stand-in; TestSupport.setServiceUp takes it down and brings it back. */
	static WebServiceStandIn service;

	static {
		try {
			service = new WebServiceStandIn(0);
			System.setProperty("tpms.service.host", service.getBaseUrl());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public TpmsTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
