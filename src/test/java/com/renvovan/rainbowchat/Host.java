/*
 * Starts and stops one shared StubServer kept in a static field, bound to the port parsed from
 * ServerConfig's base URL and seeded from stubs/seed.json, and runs Robolectric's main looper
 * until a test's condition holds. startServer always stops any earlier server first, so tests may
 * call it repeatedly, and tests read Host.server directly to inspect recorded traffic.
 */
package com.renvovan.rainbowchat;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stub server at the port of the base-URL setting, and waiting on the main looper. */
public final class Host
{
	public static StubServer server;

	public static StubServer startServer() throws IOException
	{
		stopServer();
		server = StubServer.start(Uri.parse(ServerConfig.getBaseUrl()).getPort(), new File("stubs/seed.json"));
		return server;
	}

	public static void stopServer()
	{
		if (server != null)
			server.stop();
		server = null;
	}

	/** Runs the main looper until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs tasks posted to the main looper, such as results handed back from other
			// threads, and the short sleep gives those threads time between checks; the 20-second
			// deadline above turns a condition that never holds into a failure instead of a hang.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
