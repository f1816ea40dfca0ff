/*
 * Loads the configuration from a file URL and checks what its fields hold, both for a written file
 * and for one that does not exist.
 */
package com.peldato.callmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belrorel.qlogger.monitor.mq.MQListener;

class ConfigurationTest
{
	@TempDir
	File dir;

	@Test
	void loadsSipSettingsAndOneListenerPerTopicOrQueue() throws Exception
	{
		Configuration config = new Configuration(Fixtures.writeConfig(dir,
			"<sip-server system-id=\"2\" ip=\"10.1.1.2\"/>"
			+ "<t name=\"calls\" host=\"127.0.0.1:7676\" destination=\"callinfo\"/>"
			+ "<q name=\"keywords\" host=\"127.0.0.1:7677\" destination=\"keyword\"/>"));

		// rtpRxBuf in the config element replaces the 16000 default.
		assertEquals(8000, config.rtpRxBuffer);
		assertEquals("5170", config.sip.get("sipport"));
		assertEquals("11000", config.sip.get("rtpport"));
		assertEquals("5160", config.sip.get("mainsipport"));
		assertEquals("127.0.0.1", config.sip_server.get("1"));
		assertEquals("10.1.1.2", config.sip_server.get("2"));
		// A t entry and a q entry each give one listener, kept in the order they are written.
		assertEquals(2, config.mq.size());
		MQListener topic = config.mq.get(0);
		assertEquals("127.0.0.1:7676", topic.Host);
		// A listener's client ID joins its name and the client IP with a dash.
		assertEquals("calls-" + config.clientIP, topic.ClientID);
		assertEquals("127.0.0.1:7677", config.mq.get(1).Host);
	}

	@Test
	void unreadableUrlKeepsTheDefaults()
	{
		Configuration config = new Configuration(new File(dir, "missing.xml").toURI().toString());

		// A missing file makes the constructor raise nothing, and every value stays at its
		// default.
		assertEquals(16000, config.rtpRxBuffer);
		assertTrue(config.sip.isEmpty());
		assertTrue(config.sip_server.isEmpty());
		assertTrue(config.mq.isEmpty());
	}
}
