package com.belrorel.qlogger.monitor.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import netscape.javascript.JSObject;

class MeterDrawerTest
{
	@Test
	void levelIsHalfThePeakToPeakOfEachHalfOverlappingWindow()
	{
		// 2000 frames, so windows of 800 start at frames 0, 400, 800 and 1200. Left is at half
		// scale in the first 400 frames only; right holds a constant, which has no level.
		assertEquals(Arrays.asList("doDrawAudioMeter[L, 25]", "doDrawAudioMeter[R, 0]",
			"doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]", "doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]",
			"doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]"), levels(2000, 0, 400));
	}

	@Test
	void lastWindowEndsAtTheLastFrame()
	{
		// 1000 frames, as a 4000-byte buffer gives: windows 0 to 800 and 400 to 1000
		assertEquals(Arrays.asList("doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]",
			"doDrawAudioMeter[L, 25]", "doDrawAudioMeter[R, 0]"), levels(1000, 900, 1000));
	}

	/** The meter calls for that many frames, left at half scale from frame loud to frame quiet. */
	static List<String> levels(int frames, int loud, int quiet)
	{
		byte[] pcm = new byte[frames * 4];
		for (int frame = 0; frame < frames; frame++)
		{
			pcm[4 * frame] = (byte)(frame >= loud && frame < quiet ? 0x40 : 0);
			pcm[4 * frame + 2] = (byte)0xc0;
		}
		final List<String> calls = new ArrayList<String>();
		new MeterDrawer(pcm, pcm.length, new JSObject() {
			public Object call(String methodName, Object[] args) {
				calls.add(methodName + Arrays.toString(args));
				return null;
			}
		}).run();
		return calls;
	}
}
