package com.belrorel.qlogger.monitor.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.peldato.callmonitor.Configuration;
import com.peldato.callmonitor.Fixtures;

import netscape.javascript.JSObject;
import stubs.Recorder;

class SipUACTest
{
	@TempDir
	File dir;

	@Test
	void callFromAnotherNameIsHungUpUnderThatName() throws Exception
	{
		Configuration config = new Configuration(Fixtures.writeConfig(dir, ""));
		config.sipIP = "127.0.0.1";
		config.sipPort = 5170;
		config.rtpPort = 11000;
		config.systemName = "127.0.0.1";
		config.AddSipConfiguration(1, 2, 3);
		config.sipConfiguration.get(1).mainSipIP = "127.0.0.1";
		config.sipConfiguration.get(1).mainSipPort = 5160;
		final List<Object> status = new CopyOnWriteArrayList<Object>();
		config.jsObj = new JSObject() {
			public Object call(String methodName, Object[] args) {
				if (methodName.equals("monitor_status"))
					status.add(args[0]);
				return null;
			}
		};
		Recorder recorder = new Recorder("127.0.0.1", 5160, 0);
		SipUAC sipUAC = new SipUAC();
		sipUAC.Start(config);
		try
		{
			sipUAC.sendInvite("supervisor", 1, 2, 3, 1L);
			// Waits up to 10 s, 100 tries of 100 ms, for the page to be told connected.
			for (int tries = 0; tries < 100 && !status.contains("connected."); tries++)
				Thread.sleep(100);
			sipUAC.sendBye("supervisor", 1, 2, 3, 2L);
			// There is no wait before this check, so disconnected must already be the last status
			// when sendBye returns.
			assertEquals("disconnected.", status.get(status.size() - 1), status.toString());
			Thread.sleep(500);
			assertTrue(recorder.requests.get(recorder.requests.size() - 1).startsWith("BYE"), recorder.requests.toString());
		}
		finally
		{
			// Stopping the client and closing the recorder frees ports 5170 and 5160 for the other
			// tests.
			sipUAC.Stop();
			recorder.close();
		}
	}
}
