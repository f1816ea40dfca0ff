/*
 * Computes left and right level readings for one chunk of decoded stereo audio and sends them to a
 * JavaScript draw_meter function, one pair of calls per window. RtpReceiver starts it on its own
 * thread with a private copy of the chunk.
 */
package com.belrorel.qlogger.monitor.rtp;

import java.util.Arrays;

import netscape.javascript.JSObject;

public class MeterDrawer implements Runnable{
    
    private byte[] playBuffer = null;
    int nByteRead = 0;
    private final JSObject jsobj;

    MeterDrawer(byte[] playBuffer, int nByteRead, JSObject jsobj) {
        this.playBuffer = playBuffer;
        this.nByteRead = nByteRead;
        this.jsobj = jsobj;
    }
    
    @Override
    public void run() { 
        short s;
        // Each stereo frame takes four bytes, two per channel, so 8000 bytes give 2000 frames.
        int sam_len = nByteRead >> 2;
        int ampL = 0;
        int ampR = 0;

        double[] bufL = new double[sam_len];
        double[] bufR = new double[sam_len];
        for(int i = 0;i < nByteRead;i = i + 4) {
            // Samples are read high byte first as signed 16-bit values and divided by 32767 to
            // scale them to about -1.0 to 1.0.
            s = (short)(((playBuffer[i] & 0xff) << 8) + (playBuffer[i + 1] & 0xff));
            bufL[i / 4] = s / 32767.0;
            s = (short)(((playBuffer[i + 2] & 0xff) << 8) + (playBuffer[i + 3] & 0xff));
            bufR[i / 4] = s / 32767.0;
        }

        
        int segStartPos = 0;
        // Windows of 800 frames step by 400, and one that would run past the last frame ends there.
        // With 2000 frames, windows start at 0, 400, 800 and 1200.
        int segLength = 800; // 100 * 8
        int segOverlap = segLength / 2;
        int segEndPos = 0;
        double[] tmpBufL = new double[segLength];
        double[] tmpBufR = new double[segLength];
        
        do {
            segEndPos = Math.min(segStartPos + segLength, sam_len);
            int segSize = segEndPos - segStartPos;
            
            System.arraycopy(bufL, segStartPos, tmpBufL, 0, segSize);
            System.arraycopy(bufR, segStartPos, tmpBufR, 0, segSize);

            // Only the first segSize entries are sorted, so leftovers from a longer earlier window
            // are ignored. After sorting, the two ends hold the window's minimum and maximum.
            Arrays.sort(tmpBufL, 0, segSize);
            Arrays.sort(tmpBufR, 0, segSize);

            // The reading is half the peak-to-peak range as a percentage: a minimum of -0.4 and a
            // maximum of 0.6 give (int)(1.0 * 100) / 2 = 50.
            ampL = (int)((tmpBufL[segSize-1] - tmpBufL[0]) * 100) / 2;
            ampR = (int)((tmpBufR[segSize-1] - tmpBufR[0]) * 100) / 2;

            Object[] paramL = {"L", ampL};
            jsobj.call("draw_meter", paramL);

            Object[] paramR = {"R", ampR};
            jsobj.call("draw_meter", paramR);

            segStartPos = segEndPos - segOverlap;
        }while(segEndPos < sam_len);
                
    }
    
    
}
