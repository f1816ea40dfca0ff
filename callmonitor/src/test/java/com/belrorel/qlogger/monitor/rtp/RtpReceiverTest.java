/*
 * Drives the receiver with real UDP datagrams on port 11000 and checks both results of Start. A
 * successful run must play every full buffer, with payloads split across buffer ends, and the
 * played bytes are read back from the file named by CALLMONITOR_SOUND_FILE. A failed Start must
 * leave its two ports free and every mixer's source lines closed.
 */
package com.belrorel.qlogger.monitor.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.peldato.callmonitor.Configuration;
import com.peldato.callmonitor.Fixtures;

import netscape.javascript.JSObject;

class RtpReceiverTest
{
	@TempDir
	File dir;

	@Test
	void payloadsStraddlingTheBufferEndAreAllPlayed() throws Exception
	{
		Configuration config = new Configuration(Fixtures.writeConfig(dir, ""));
		config.rtpPort = 11000;
		config.drawMeter = false;
		config.jsObj = new JSObject() {
			public Object call(String methodName, Object[] args) {
				return null;
			}
		};
		RtpReceiver receiver = new RtpReceiver();
		// Fixtures sets rtpRxBuf to 8000, so Start resizes the receive buffer to 8000 bytes, which
		// is 4000 stereo A-law frames.
		assertTrue(receiver.Start(config));

		// 34 payloads of 480 bytes fill two 8000-byte buffers, the 17th and 34th across their ends.
		byte[] alaw = new byte[34 * 480];
		for (int i = 0; i < alaw.length; i++)
			alaw[i] = (byte)(i * 7);
		DatagramSocket sender = new DatagramSocket();
		for (int packet = 0; packet < 34; packet++)
		{
			byte[] rtp = new byte[12 + 480];
			// A 12-byte RTP header: version 2 in the first byte and payload type 8, A-law, in the
			// second; the other header fields stay zero.
			rtp[0] = (byte)0x80;
			rtp[1] = 8;
			System.arraycopy(alaw, packet * 480, rtp, 12, 480);
			sender.send(new DatagramPacket(rtp, rtp.length, new InetSocketAddress("127.0.0.1", 11000)));
			Thread.sleep(5);
		}
		sender.close();
		// Gives the receiving thread time to take all 34 packets before Stop drains and closes the
		// line.
		Thread.sleep(500);
		receiver.Stop();

		AudioFormat format = new AudioFormat(AudioFormat.Encoding.ALAW, 8000f, 8, 2, 2, 8000f, true);
		AudioInputStream decoded = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
			new AudioInputStream(new ByteArrayInputStream(alaw), format, 8000));
		byte[] expected = new byte[32000];
		new DataInputStream(decoded).readFully(expected);
		byte[] played = Files.readAllBytes(Paths.get(System.getenv("CALLMONITOR_SOUND_FILE")));
		// big-endian decoded, little-endian played
		for (int i = 0; i < expected.length; i += 2)
		{
			byte high = expected[i];
			expected[i] = expected[i + 1];
			expected[i + 1] = high;
		}
		assertArrayEquals(expected, played);
	}

	@Test
	void failedStartReleasesItsPortsAndLine() throws Exception
	{
		Configuration config = new Configuration(Fixtures.writeConfig(dir, ""));
		config.rtpPort = 11000;
		// a page without initiate_volmspan, whose call fails as LiveConnect's does
		config.jsObj = new JSObject() {
			public Object call(String methodName, Object[] args) {
				throw new IllegalStateException(methodName + " is not a function");
			}
		};
		// The throwing page makes Start's initiate_volmspan call fail after the line has opened,
		// so Start must close the line and end the session before it returns false.
		assertFalse(new RtpReceiver().Start(config));

		// a socket closed while a thread receives on it lets go of its port when that thread wakes
		Thread.sleep(200);
		// Binding throws if either port is still held.
		new DatagramSocket(11000).close();
		new DatagramSocket(11001).close();
		for (Mixer.Info mixer : AudioSystem.getMixerInfo())
			assertEquals(0, AudioSystem.getMixer(mixer).getSourceLines().length, mixer.toString());
	}
}
