package com.peldato.callmonitor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;

import stubs.Page;

/**
 * Test configurations written as files, and waiting on what the page gets.
 */
public class Fixtures
{
	public static String writeConfig(File dir, String entries) throws Exception
	{
		File file = new File(dir, "callmonitor.xml");
		Files.write(file.toPath(), ("<callmonitor><config rtpRxBuf=\"8000\"/>"
			+ "<sip sipport=\"5170\" rtpport=\"11000\" mainsipport=\"5160\"/>"
			+ "<sip-server system-id=\"1\" ip=\"127.0.0.1\"/>" + entries + "</callmonitor>").getBytes("UTF-8"));
		return file.toURI().toString();
	}

	static Page page(File dir, String entries, String operator) throws Exception
	{
		return new Page(CallMonitor.class.getName(), "configurl=" + writeConfig(dir, entries), "operator_id=" + operator);
	}

	/** Waits for the page's first call at or after index from that starts with prefix, and gives its index. */
	static int awaitCall(Page page, int from, String prefix) throws InterruptedException
	{
		for (int tries = 0; tries < 100; tries++)
		{
			for (int i = from; i < page.calls.size(); i++)
				if (page.calls.get(i).startsWith(prefix))
					return i;
			Thread.sleep(100);
		}
		fail("no page call " + prefix + " after " + page.calls.subList(from, page.calls.size()));
		return -1;
	}
}
