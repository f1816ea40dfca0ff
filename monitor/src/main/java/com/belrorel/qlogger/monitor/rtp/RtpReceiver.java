/*
 * Receives an RTP audio stream on a local port pair, decodes it from A-law to signed PCM and plays
 * it through the sound system, optionally driving a level meter in the page through JavaScript.
 * Start opens the sockets, the RTP session and the audio line, and it must succeed before Stop,
 * setRtpSpan or setRtpVol are used. jlibrtp calls receiveData for each incoming frame. Payloads
 * collect in audioBuffer until it is full, and then the whole buffer is decoded through the
 * converting stream and written to the line. The pan and gain controls taken from the line let the
 * page adjust playback.
 */
package com.belrorel.qlogger.monitor.rtp;

import com.belrorel.qlogger.monitor.Configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import jlibrtp.DataFrame;
import jlibrtp.Participant;
import jlibrtp.RTPAppIntf;
import jlibrtp.RTPSession;

import netscape.javascript.JSObject;

public class RtpReceiver implements RTPAppIntf {
    /**
     * Size in bytes of the collection buffer and of each playback read. Start reads it again when
     * allocating, so a change made before Start takes effect.
     */
    public static int BufferSize = 8000;
    private RTPSession rtpSession = null;
    private int rtpPort = 0;
    private int rtcpPort = 0;
    private SourceDataLine auline = null;
        private byte[] playBuffer = new byte[BufferSize];
        /**
         * Its backing array is also the source of inputStream, so the bytes put here are what the
         * decoder reads.
         */
        private ByteBuffer audioBuffer = ByteBuffer.allocate(BufferSize);
        private AudioFormat inputFormat = null;
        private AudioInputStream inputStream = null;
        private AudioInputStream outputStream = null;
        private FloatControl panControl  = null;
        private FloatControl gainControl  = null;
        private JSObject jsobj;
        private boolean drawmeter;
        
    /**
     * Returns false, after releasing what it had opened, when either port cannot be bound or when
     * the audio line or its controls cannot be obtained.
     */
    public boolean Start(final Configuration config) {
        DatagramSocket rtpSocket = null;
        DatagramSocket rtcpSocket = null;
                
        jsobj = config.jsObj;
        drawmeter = config.drawMeter;
        
        // RTP and RTCP sockets
        try {
            rtpPort = (config.rtpPort);
            // RTCP uses the next port up, so an rtpPort of 5004 gives 5005.
            rtcpPort = (config.rtpPort + 1);
            rtpSocket = new DatagramSocket(rtpPort);
            rtcpSocket = new DatagramSocket(rtcpPort);
            this.playBuffer = new byte[RtpReceiver.BufferSize];
            this.audioBuffer = ByteBuffer.allocate(RtpReceiver.BufferSize);
            System.out.println("Set new RTP Buffer size to " + RtpReceiver.BufferSize);
        } catch (Exception e) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();
            System.out.println("RTP session failed to obtain port " + this.rtpPort + " and " + (this.rtpPort + 1));
            // Only the RTP socket can be open when binding fails, since the RTCP socket is created
            // after it.
            if (rtpSocket != null)
                rtpSocket.close();
            return false;
        }      
        
        // RTP session
        rtpSession = new RTPSession(rtpSocket, rtcpSocket);
        rtpSession.naivePktReception(true);
        // Registers this object so that jlibrtp delivers received frames to receiveData.
        rtpSession.RTPSessionRegister(this, null, null);
        

        
        // RTP audio stream
        this.inputFormat = new AudioFormat( AudioFormat.Encoding.ALAW, 8000.0F, 8, 2, 2, 8000.0F, true);
        ByteArrayInputStream  bais = new ByteArrayInputStream( this.audioBuffer.array() );
        // The length is given in frames: 8000 bytes / 2 = 4000 frames, so the stream ends after
        // one full buffer and read then returns -1.
        this.inputStream = new AudioInputStream( bais, this.inputFormat, RtpReceiver.BufferSize / this.inputFormat.getFrameSize());
        // This stream decodes A-law to signed PCM, and its format also sets the format of the
        // playback line.
        this.outputStream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, this.inputStream);      

        
        // log the input audio format
        System.out.println(" + RTP Audio channel: " + this.inputFormat.getChannels());
        System.out.println(" + RTP Audio sample size (bit): " + this.inputFormat.getSampleSizeInBits());
        System.out.println(" + RTP Audio sample rate: " + this.inputFormat.getSampleRate());
        System.out.println(" + RTP Audio frame size: " + this.inputFormat.getFrameSize());
        System.out.println(" + RTP Audio frame rate: " + this.inputFormat.getFrameRate());
        
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, this.outputStream.getFormat());
        try {
            auline = (SourceDataLine) AudioSystem.getLine(info);
            auline.open(this.outputStream.getFormat());
            auline.start();
            
            // A line without PAN or MASTER_GAIN throws here, and Start closes it and returns false.
            panControl = (FloatControl)this.auline.getControl(FloatControl.Type.PAN);
            gainControl = (FloatControl)this.auline.getControl(FloatControl.Type.MASTER_GAIN);
            
            jsobj.call("initiate_volmspan", null);
            
        } catch (Exception e) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();
            
            System.out.println(e.getMessage() + "\n" + stacktrace.toString());
            if (auline != null)
                auline.close();
            rtpSession.endSession();
            return false;
        }
    
        return true;
    }
    
    public void Stop()
    {
        // Call only after a successful Start. drain lets audio already queued finish playing
        // before the line closes.
        auline.drain();
        auline.close();
        auline = null;
        
        rtpSession.endSession();
        rtpSession = null;
    }

	@Override
	public int frameSize(int payloadType) {
            
                return 1;
	}

	@Override
        
	public void receiveData(DataFrame frame, Participant p) {
            // Payload bytes are split across buffer boundaries. With 7900 bytes already held and a
            // 160-byte payload arriving, 100 bytes complete the buffer, it is played, and the
            // other 60 start the next buffer.
            byte[] data = frame.getConcatenatedData();
            int offset = 0;
            while (offset < data.length) {
            int len = Math.min(data.length - offset, this.audioBuffer.remaining());
            this.audioBuffer.put(data, offset, len);
            offset += len;

            // A full buffer triggers playback, while a partial one waits for more payloads.
            if( this.audioBuffer.position() >= RtpReceiver.BufferSize || !this.audioBuffer.hasRemaining() )
            {
                
                if (auline != null) {
                    try {
                        int nByteRead = 0;
                        // Reads until the decoding stream reports the end of input, which comes
                        // after one buffer's worth of frames, and writes each decoded piece to the
                        // line.
                        while (nByteRead >= 0) {
                            nByteRead = outputStream.read(playBuffer, 0, RtpReceiver.BufferSize);
                            if (nByteRead > 0) {
                                auline.write(playBuffer, 0, nByteRead);
                                if (drawmeter) {
                                    // A new thread is started for each chunk read, with its own
                                    // copy of the chunk, since the next read refills playBuffer.
                                    Runnable meterDrawer = new MeterDrawer(Arrays.copyOf(playBuffer, nByteRead), nByteRead, jsobj);
                                    Thread t_draw = new Thread(meterDrawer);
                                    t_draw.start();
                                }
                                
                            }
                        }
                        // Called after the stream is exhausted, so the next buffer filled into the
                        // same array can be read through it again.
                        outputStream.reset();
                    } catch (IOException e) {
                        StringWriter stacktrace = new StringWriter();
                        PrintWriter writer = new PrintWriter(stacktrace);
                        e.printStackTrace(writer);
                        writer.close();
                        System.out.println(e.getMessage() + "\n" + stacktrace.toString());
                        
                    }
                    
                }

                // The buffer is emptied even when no line is open, so incoming audio is discarded
                // rather than piling up.
                this.audioBuffer.clear();
            }
            }
            
	}
    
    
	@Override
	public void userEvent(int type, Participant[] participant) {
	}
        
    
    public int getRtpPort() {
        return this.rtpPort;
    }
    
    public int getRtcpPort() {
        return this.rtcpPort;
    }
    
    /**
     * Both setters need a successful Start, and a value outside the control's minimum and maximum
     * makes setValue throw IllegalArgumentException.
     */
    public void setRtpSpan(float s) {
        this.panControl.setValue(s);
    }
    
    public void setRtpVol(float v) {
        this.gainControl.setValue(v);
    }


}
