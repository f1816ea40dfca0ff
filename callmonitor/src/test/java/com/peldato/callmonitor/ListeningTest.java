package com.peldato.callmonitor;

import static com.peldato.callmonitor.Fixtures.awaitCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Page;
import stubs.Recorder;

/**
 * The page listens to a call of the recorder stand-in, heard on the sound card stand-in.
 */
class ListeningTest
{
	@TempDir
	File dir;
	Page page;
	Recorder recorder;

	void load(int hangupSeconds) throws Exception
	{
		// hangupSeconds goes to the recorder; recorderHangingUpDisconnects passes 1 and expects
		// the recorder to end the call.
		recorder = new Recorder("127.0.0.1", 5160, hangupSeconds);
		page = Fixtures.page(dir, "", "7");
	}

	@AfterEach
	void unload() throws Exception
	{
		page.type("stopListening");
		page.close();
		recorder.close();
	}

	int listen() throws Exception
	{
		page.type("addSipSetting 1 2 3");
		page.type("startListening");
		return awaitCall(page, 0, "monitor_status[connected.]");
	}

	@Test
	void listeningPlaysTheCallAndDrawsItsLevels() throws Exception
	{
		load(0);
		int connected = listen();
		assertEquals("monitor_status[connecting...]", page.calls.get(awaitCall(page, 0, "monitor_status")));
		// Start asks the page for initiate_volmspan before the status turns to connected.
		assertTrue(awaitCall(page, 0, "initiate_volmspan[]") < connected);
		assertTrue(recorder.requests.get(0).startsWith("INVITE sip:1-2-3@127.0.0.1:5160"), recorder.requests.toString());

		String left = page.calls.get(awaitCall(page, connected, "doDrawAudioMeter[L"));
		String right = page.calls.get(awaitCall(page, connected, "doDrawAudioMeter[R"));
		// Meter levels are percentages, so each must lie within 2 of the recorder's channel level
		// times 100.
		assertEquals(100 * Recorder.LEFT_LEVEL, level(left), 2);
		assertEquals(100 * Recorder.RIGHT_LEVEL, level(right), 2);
		page.type("stopListening");
		// Bytes 0 to 8000 hold the first 2000 played frames, a quarter second of audio, whose left
		// channel is checked here.
		assertTrue(peak(sound(), 0, 0, 8000) > 15000);
	}

	@Test
	void listeningNeedsASipConfiguration() throws Exception
	{
		load(0);
		page.type("startListening");
		Thread.sleep(1000);
		assertTrue(recorder.requests.isEmpty());
		assertTrue(page.calls.isEmpty(), page.calls.toString());
	}

	@Test
	void stopListeningHangsUpAndCanListenAgain() throws Exception
	{
		load(0);
		int connected = listen();
		awaitCall(page, connected, "doDrawAudioMeter");
		page.type("stopListening");

		// Stopping draws both meters at 0 just before the disconnected status.
		int left = awaitCall(page, connected, "doDrawAudioMeter[L, 0]");
		assertEquals("doDrawAudioMeter[R, 0]", page.calls.get(left + 1));
		assertEquals("monitor_status[disconnected.]", page.calls.get(left + 2));
		assertTrue(recorder.requests.get(recorder.requests.size() - 1).startsWith("BYE"), recorder.requests.toString());

		page.type("startListening");
		awaitCall(page, left + 3, "monitor_status[connected.]");
	}

	@Test
	void volumeAndBalanceChangeWhatIsPlayed() throws Exception
	{
		load(0);
		int connected = listen();
		awaitCall(page, connected, "doDrawAudioMeter");
		page.type("setVolume 0.1");
		page.type("setSpan 1");
		// two more 0.5 s buffers
		Thread.sleep(1500);
		page.type("stopListening");

		byte[] sound = sound();
		// Compares the right channel's first and last 8000 played bytes: a volume of 0.1 must
		// bring its peak to a tenth, within a fiftieth, and a balance of 1 must leave the left
		// channel's peak below 100.
		int before = peak(sound, 1, 0, 8000);
		int after = peak(sound, 1, sound.length - 8000, sound.length);
		assertEquals(before / 10.0, after, before / 50.0);
		assertTrue(peak(sound, 0, sound.length - 8000, sound.length) < 100);
	}

	@Test
	void recorderHangingUpDisconnects() throws Exception
	{
		load(1);
		int connected = listen();
		awaitCall(page, connected, "monitor_status[disconnected.]");
		// after the INVITE only ACKs, one more when the recorder's 200 came again
		for (String request : recorder.requests.subList(1, recorder.requests.size()))
			assertTrue(request.startsWith("ACK"), recorder.requests.toString());
		// the call's RTP receiver has ended, and its socket, once the receiving thread wakes
		Thread.sleep(200);
		new DatagramSocket(11000).close();
	}

	@Test
	void listeningWhoseRtpPortsAreTakenCanStillHangUp() throws Exception
	{
		load(0);
		// Holding port 11001 makes the call's RTCP bind fail, so its RTP receiver cannot start,
		// yet the call still connects and must hang up.
		DatagramSocket rtcp = new DatagramSocket(11001);
		int connected = listen();
		page.type("stopListening");
		int disconnected = awaitCall(page, connected, "monitor_status[disconnected.]");
		rtcp.close();

		page.type("startListening");
		// With the port free again, a second listening must play the audio and draw the meter.
		awaitCall(page, awaitCall(page, disconnected, "monitor_status[connected.]"), "doDrawAudioMeter");
	}

	static int level(String meterCall)
	{
		// Keeps only the digits, e.g. doDrawAudioMeter[L, 25] gives 25; a level is never negative,
		// since it comes from max minus min.
		return Integer.parseInt(meterCall.replaceAll("\\D", ""));
	}

	static byte[] sound() throws Exception
	{
		// The played audio is read back from the file named by the CALLMONITOR_SOUND_FILE
		// environment variable.
		return Files.readAllBytes(Paths.get(System.getenv("CALLMONITOR_SOUND_FILE")));
	}

	/** The highest magnitude of a channel (0 left, 1 right) of 16-bit little-endian stereo. */
	static int peak(byte[] sound, int channel, int from, int to)
	{
		int peak = 0;
		// Starts 2 bytes in for the right channel and steps one 4-byte frame at a time; the check
		// i + 1 < to keeps each high byte inside the range.
		for (int i = from + 2 * channel; i + 1 < to; i += 4)
			peak = Math.max(peak, Math.abs((short)((sound[i + 1] << 8) | (sound[i] & 0xff))));
		return peak;
	}
}
