package com.taltaro.cityss;

public class Flags {
	// Enables the debug logging of the whole app
	public static boolean verbose = false;
}
