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
		byte[] pcm = new byte[2000 * 4];
		for (int frame = 0; frame < 2000; frame++)
		{
			pcm[4 * frame] = (byte)(frame < 400 ? 0x40 : 0);
			pcm[4 * frame + 2] = (byte)0xc0;
		}
		final List<String> calls = new ArrayList<String>();
		new MeterDrawer(pcm, pcm.length, new JSObject() {
			public Object call(String methodName, Object[] args) {
				calls.add(methodName + Arrays.toString(args));
				return null;
			}
		}).run();

		assertEquals(Arrays.asList("doDrawAudioMeter[L, 25]", "doDrawAudioMeter[R, 0]",
			"doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]", "doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]",
			"doDrawAudioMeter[L, 0]", "doDrawAudioMeter[R, 0]"), calls);
	}
}
