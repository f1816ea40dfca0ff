/*
 * Runs an OpenMQ broker as a separate JVM on port 7686 with its state under the given directory,
 * blocks until the broker log contains B1039, and stop() ends the process and waits for it.
 */
package com.peldato.callmonitor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The real OpenMQ broker that the build unpacks, started for the tests on their own port.
 */
class OpenMQ
{
	static final String HOST = "127.0.0.1:7686";
	private final Process process;

	OpenMQ(File varhome) throws Exception
	{
		String mq = System.getProperty("openmq.home");
		File log = new File(varhome, "broker.log");
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-Xmx256m",
			"-Dimq.home=" + mq, "-Dimq.varhome=" + varhome, "-cp", mq + "/lib/imqbroker.jar",
			"com.sun.messaging.jmq.jmsserver.Broker", "-port", "7686", "-Dimq.hostname=127.0.0.1")
			.redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 100 ms for up to 600 tries, about 60 seconds, and fails early if the broker
		// process exits.
		for (int tries = 0; !new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("B1039"); tries++)
		{
			if (tries == 600 || !process.isAlive())
				throw new IllegalStateException("the broker did not start, see " + log);
			Thread.sleep(100);
		}
	}

	void stop() throws InterruptedException
	{
		process.destroy();
		process.waitFor();
	}
}
