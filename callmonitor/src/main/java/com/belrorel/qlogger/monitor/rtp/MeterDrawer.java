package com.belrorel.qlogger.monitor.rtp;

import java.util.Arrays;

import netscape.javascript.JSObject;

public class MeterDrawer implements Runnable
{
	
private byte playBuffer[] = null;
int nByteRead = 0;
private final JSObject jsobj;

	/**
	 * playBuffer holds nByteRead bytes of 16-bit stereo PCM, 4 bytes per frame.
	 */
	MeterDrawer(byte[] playBuffer, int nByteRead, JSObject jsobj) 
	{
		this.playBuffer = playBuffer;
		this.nByteRead = nByteRead;
		this.jsobj = jsobj;
	}
	
	@Override
	public void run()
	{
		// PCM_SIGNED 음성을 부동소수점 벡터로 변환함.

		int sam_len = nByteRead >> 2;
		double [] bufL = new double[sam_len];
		double [] bufR = new double[sam_len];
		int ampL = 0;
		int ampR = 0;		

		for(int i = 0; i < nByteRead; i += 4)
		{

			// Left sample, then right, high byte first, scaled to about -1..1.
			bufL[i/4] = (short)(((playBuffer[i]   & 0xff) << 8) + (playBuffer[i+1] & 0xff)) / 32767.0;
			bufR[i/4] = (short)(((playBuffer[i+2] & 0xff) << 8) + (playBuffer[i+3] & 0xff)) / 32767.0;
		}
		
		// 0.1초 단위로 최대값과 최소값의 차이를 구해서 rms 를 계산함.

		int segStartPos = 0;
		// 800 frames at 8000 Hz is 0.1 s, and windows overlap by half. E.g. nByteRead 16000 gives
		// 4000 frames and windows starting at 0, 400, ... 3200; a window that would run past the
		// last frame ends there.
		int segLength = 800;
		int segOverlap = segLength / 2;
		int segEndPos = 0;
		double [] tmpBufL = new double[segLength];
		double [] tmpBufR = new double[segLength];
		
		do
		{
			segEndPos = Math.min(segStartPos + segLength, sam_len);
			int segSize = segEndPos - segStartPos;
			
			System.arraycopy(bufL, segStartPos, tmpBufL, 0, segSize);
			System.arraycopy(bufR, segStartPos, tmpBufR, 0, segSize);
			
			Arrays.sort(tmpBufL, 0, segSize);
			Arrays.sort(tmpBufR, 0, segSize);
			
			// rms = (max - min) * 0.5 * max_vol
			ampL = (int)((tmpBufL[segSize-1] - tmpBufL[0]) * 100) / 2; // % 단위 RMS 
			ampR = (int)((tmpBufR[segSize-1] - tmpBufR[0]) * 100) / 2; // max_vol 100
			
			Object[] paramL = { "L", ampL };
			jsobj.call("doDrawAudioMeter", paramL);
			
			Object[] paramR = { "R", ampR };
			jsobj.call("doDrawAudioMeter", paramR);
			
			segStartPos = segEndPos - segOverlap;
		}
		while(segEndPos < sam_len);
	}
}
