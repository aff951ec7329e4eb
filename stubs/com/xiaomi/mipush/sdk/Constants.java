package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push SDK's Constants: which push environment registrations go to.
 */
public class Constants {

	static String sEnvironment = "official";

	public static void useOfficial() {
		sEnvironment = "official";
	}

	public static void useSandbox() {
		sEnvironment = "sandbox";
	}
}
