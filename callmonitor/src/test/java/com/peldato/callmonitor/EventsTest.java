/*
 * Publishes the recorder's call and keyword messages through a broker that is started once for the
 * class, and checks the calls the page receives. The page is loaded for each test with operator 7
 * and listens on topic callinfo and queue keyword. Messages for agent 7 also update the current
 * call and can start listening, while messages for other agents only change their status. Each
 * test waits on the page with awaitCall and compares the recorded call strings.
 */
package com.peldato.callmonitor;

import static com.peldato.callmonitor.Fixtures.awaitCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Page;
import stubs.Publisher;
import stubs.Recorder;

/**
 * The recorder's events reach the page through a running broker.
 */
class EventsTest
{
	@TempDir
	static File varhome;
	static OpenMQ broker;
	@TempDir
	File dir;
	Page page;

	@BeforeAll
	static void startBroker() throws Exception
	{
		// One broker, with its data under a class-wide temporary directory, serves every test, and
		// stopBroker shuts it down after the last one.
		broker = new OpenMQ(varhome);
	}

	@AfterAll
	static void stopBroker() throws Exception
	{
		broker.stop();
	}

	@BeforeEach
	void load() throws Exception
	{
		page = Fixtures.page(dir, "<t name=\"calls\" host=\"" + OpenMQ.HOST + "\" destination=\"callinfo\"/>"
			+ "<q name=\"keywords\" host=\"" + OpenMQ.HOST + "\" destination=\"keyword\"/>", "7");
	}

	@AfterEach
	void unload() throws Exception
	{
		// Ends any listening a test started before the page closes.
		page.type("stopListening");
		page.close();
	}

	static void publishCall(String type, String agent, String attributes) throws Exception
	{
		// Every call message names system 1, device 2, channel 3 and call c1; the attributes
		// argument adds the rest.
		Publisher.publish(OpenMQ.HOST, 'T', "callinfo", "<qlogger><callinfo type=\"" + type + "\" agentid=\"" + agent
			+ "\" systemid=\"1\" deviceid=\"2\" chanid=\"3\" callid=\"c1\" voicefileurl=\"c1.wav\" " + attributes + "/></qlogger>");
	}

	/**
	 * The numbers reach the page changed: ani 912345 arrives as 12345, while dnis 9123 arrives
	 * unchanged.
	 */
	static final String CALL = "starttime=\"10:00\" calltype=\"in\" ani=\"912345\" dnis=\"9123\" ";

	@Test
	void startOpensTheListenersAndStopClosesThem() throws Exception
	{
		publishCall("connected", "8", CALL);
		awaitCall(page, 0, "onCallChangeStatus");
		// Closing the page must stop its listeners, so the disconnected message published after it
		// adds no call.
		page.close();
		publishCall("disconnected", "8", CALL);
		Thread.sleep(1000);
		assertEquals(1, page.calls.size(), page.calls.toString());
	}

	@Test
	void operatorsCallReachesThePage() throws Exception
	{
		publishCall("connected", "7", CALL + "sipserver=\"127.0.0.1\" sipport=\"5160\"");
		// Without startListening, the operator's connected call ends in onListeningStopped, the
		// third call the page gets.
		awaitCall(page, 0, "onListeningStopped");
		assertEquals(Arrays.asList("onCallChangeStatus[connected, 7, 10:00, 12345, 9123, 1, 2, 3, c1, in]",
			"onCurrentCallChangeStatus[10:00, in, 12345, 9123, connected, c1]", "onListeningStopped[]"), page.calls);
		assertEquals("12345", page.type("getCurrentCallAttr ani"));

		publishCall("disconnected", "7", CALL);
		// The disconnected message gives the same three calls again, at indexes 3 to 5.
		awaitCall(page, 3, "onListeningStopped");
		assertEquals(Arrays.asList("onCallChangeStatus[disconnected, 7, 10:00, 12345, 9123, 1, 2, 3, c1, in]",
			"onCurrentCallChangeStatus[10:00, in, 12345, 9123, disconnected, c1]", "onListeningStopped[]"),
			page.calls.subList(3, 6));
	}

	@Test
	void operatorsCallIsListenedToWhenAskedAtTheLastSipTarget() throws Exception
	{
		Recorder recorder = new Recorder("127.0.0.1", 5160, 0);
		try
		{
			// Listening is asked for before the call exists, so the connected message itself
			// starts it.
			page.type("startListening");
			publishCall("connected", "7", CALL + "sipserver=\"127.0.0.1\" sipport=\"5160\"");
			int connected = awaitCall(page, 0, "monitor_status[connected.]");
			publishCall("disconnected", "7", CALL);
			int disconnected = awaitCall(page, connected, "monitor_status[disconnected.]");
			// without sipserver and sipport: the earlier ones stay
			publishCall("connected", "7", CALL);
			awaitCall(page, disconnected, "monitor_status[connected.]");
			int invites = 0;
			for (String request : recorder.requests)
				invites += request.startsWith("INVITE sip:1-2-3@127.0.0.1:5160") ? 1 : 0;
			assertEquals(2, invites, recorder.requests.toString());
		}
		finally
		{
			page.type("stopListening");
			recorder.close();
		}
	}

	@Test
	void transferReachesThePageWithItsOwnNumbers() throws Exception
	{
		publishCall("xfer", "7", "starttime=\"10:05\" xfertype=\"out\" xferani=\"51234567890\" xferdnis=\"95555\"");
		// Transfers use xferani and xferdnis: 51234567890 becomes 1234567890 and 95555 becomes
		// 5555.
		assertEquals("onCurrentCallXferStatus[10:05, out, 1234567890, 5555, xfer, c1]",
			page.calls.get(awaitCall(page, 0, "onCurrentCallXferStatus")));
	}

	@Test
	void otherAgentsCallOnlyChangesTheirStatus() throws Exception
	{
		publishCall("connected", "8", "starttime=\"10:00\" calltype=\"in\" ani=\"5123456789012\" dnis=\"812345\"");
		awaitCall(page, 0, "onCallChangeStatus");
		Thread.sleep(1000);
		// Another agent's numbers pass through unchanged, and no current-call or listening call
		// follows within the second.
		assertEquals(Arrays.asList("onCallChangeStatus[connected, 8, 10:00, 5123456789012, 812345, 1, 2, 3, c1, in]"), page.calls);
	}

	@Test
	void messageLackingAnAttributeIsOnlyLogged() throws Exception
	{
		publishCall("connected", "7", "calltype=\"in\" ani=\"912345\" dnis=\"9123\"");
		publishCall("connected", "8", CALL);
		awaitCall(page, 0, "onCallChangeStatus");
		// The first page call is agent 8's, so the operator's message without starttime produced
		// none.
		assertEquals("onCallChangeStatus[connected, 8, 10:00, 12345, 9123, 1, 2, 3, c1, in]", page.calls.get(0));
	}

	@Test
	void keywordNoticeReachesThePage() throws Exception
	{
		Publisher.publish(OpenMQ.HOST, 'Q', "keyword", "<keyword agentid=\"8\" keywordtype=\"complaint\"/>");
		// Keyword notices come through the queue, not the topic, and carry only the agent and the
		// keyword type.
		assertEquals("onKeywordNotification[8, complaint]", page.calls.get(awaitCall(page, 0, "onKeywordNotification")));
	}
}
