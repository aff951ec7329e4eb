package com.lanbenor.findapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose tests share one stand-in server, started before the first and stopped after the last. */
public abstract class WithServer {

	@BeforeClass
	public static void startServer() throws Exception {
		AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppRun.stopServer();
	}
}
