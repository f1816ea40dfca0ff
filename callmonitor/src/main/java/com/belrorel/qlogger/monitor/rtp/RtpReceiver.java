package com.belrorel.qlogger.monitor.rtp;

import com.peldato.callmonitor.Configuration;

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
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import jlibrtp.DataFrame;
import jlibrtp.Participant;
import jlibrtp.RTPAppIntf;
import jlibrtp.RTPSession;

import netscape.javascript.JSObject;

public class RtpReceiver implements RTPAppIntf
{
	/**
	 * Shared by all instances; Start overwrites it with config.rtpRxBuffer.
	 */
	public static int BufferSize = 16000;
	private RTPSession rtpSession = null;
	
	private int rtpPort = 0;
	private int rtcpPort = 0;
	
	private SourceDataLine auline = null;		// audio Line for playback prom payload
	private byte playBuffer[] = new byte[BufferSize];
	private ByteBuffer audioBuffer = ByteBuffer.allocate(BufferSize);
	private AudioFormat inputFormat = null;			// format of the received data
	private AudioInputStream inputStream = null;	// provides ALAW data in
	private AudioInputStream outputStream = null;	// prooides PCM_SIGNED data out
	
	private FloatControl panControl = null;
	private FloatControl gainControl = null;

	private JSObject jsObj;
	private boolean drawMeter ;
	
	DatagramSocket rtpSocket = null;
	DatagramSocket rtcpSocket = null;
	
	/**
	 * Returns false, with the ports and the line let go, if either port cannot be bound or no mixer
	 * gives a line for the PCM format, or if the line lacks pan or gain; true once playback has
	 * started.
	 */
	public boolean Start(Configuration config)
	{
		rtpSocket = null;
		rtcpSocket = null;
		
		jsObj = config.jsObj;
		drawMeter = config.drawMeter;
		
		try
		{
			/*
			 *  Opens up the sockets and the rtp session
			 *  Now we also specify the local rtcp socket for binding
			 *  purposes.
			 */
			rtpPort = config.rtpPort;
			// RTCP takes the port right after the RTP port, as RTP convention expects.
			rtcpPort = config.rtpPort + 1;
			
			rtpSocket = new DatagramSocket(rtpPort);
			rtcpSocket = new DatagramSocket(rtcpPort);
			
			BufferSize = config.rtpRxBuffer;
			// Both buffers are resized before the audio streams below wrap audioBuffer's array, so
			// the streams read the resized array.
			playBuffer = new byte[BufferSize];
			audioBuffer = ByteBuffer.allocate(BufferSize);
			
			System.out.println("rtpreceiver: optain port" + rtpPort + " and " + rtcpPort);
			System.out.println("rtpreceiver: set RTP buffer size to " + BufferSize);
		}
		catch (Exception e)
		{
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			System.out.println("rtpreceiver: RTP session failed to obtain port " + rtpPort + " and " + (rtpPort + 1));
			System.out.println("rtpreceiver: RTP session " + e.getMessage() + "\n" + stacktrace.toString());
			if (rtpSocket != null)
				rtpSocket.close();
			
			return false;
		}
		
		// Indicate supported encodings
		try
		{
			System.out.print("rtpreceiver: system encodings supported are");
			
			// getTargetEncoding: Obtains the set of target encodings for the source format 
			// that are supported by this format converter.
			for (AudioFormat.Encoding enc : AudioSystem.getTargetEncodings(AudioFormat.Encoding.PCM_SIGNED))
			{
				System.out.print(" " + enc.toString());
			}
			
			System.out.println("");
		}
		catch (Exception e)
		{
			System.err.println("rtpreceiver: can not get target encodings.");
		}
		
		rtpSession = new RTPSession(rtpSocket, rtcpSocket);
		rtpSession.naivePktReception(true);
		// Register an object with the session, RTP packets are have no 
		// inter dependencies
		rtpSession.RTPSessionRegister(this, null, null);
		
		// Received data is read as ALAW and converted to PCM_SIGNED for playback
		inputFormat = new AudioFormat(AudioFormat.Encoding.ALAW, 8000f, 8, 2, 2, 8000f, true);
		// frameRate = SampleSamplingRate, one frame holding a sample of each channel
		
		// initialiazing inputstream's format in case of the difference with the received data.
		ByteArrayInputStream bais = new ByteArrayInputStream(audioBuffer.array());
		// The stream reads the array behind audioBuffer and holds BufferSize / 2 frames, e.g.
		// 16000 bytes is 8000 stereo A-law frames.
		inputStream = new AudioInputStream(bais, inputFormat, BufferSize / (inputFormat.getFrameSize()) );
		// 8-bit A-law becomes 16-bit PCM, so each full buffer yields twice its size: 16000 bytes
		// in, 32000 out.
		outputStream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, inputStream);
		
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, outputStream.getFormat());
		
		System.out.println("rtpreceiver: input-info " + inputStream.getFormat().toString());
		System.out.println("rtpreceiver: output-info " + outputStream.getFormat().toString());
				
		try
		{
			if (!AudioSystem.isLineSupported(info))
				System.out.println("rtpreceiver: line not supported " + outputStream.getFormat().toString());
				
			// The first mixer that hands out the line is used; a failure on one mixer is skipped
			// and the next is tried.
			for(Mixer.Info minfo : AudioSystem.getMixerInfo())
			{
				try
				{
					Mixer mixer = AudioSystem.getMixer(minfo);
					System.out.println("mixer: mixer info " + mixer.getMixerInfo().toString());
					
					if (mixer.isLineSupported(info))
					{
						try
						{
							auline = (SourceDataLine)mixer.getLine(info);
						}
						catch(LineUnavailableException e)
						{
							System.out.println("rtpreceiver: line is not available");
							
							StringWriter stacktrace = new StringWriter();
							PrintWriter writer = new PrintWriter(stacktrace);
							e.printStackTrace(writer);
							writer.close();
							System.out.println(e.getMessage() + "\n" + stacktrace.toString());
						}
						
						if (auline != null)
							break;
					}
					else	
						System.out.println("mixer: line not supported");
				}
				catch(Exception e)
				{
					StringWriter stacktrace = new StringWriter();
					PrintWriter writer = new PrintWriter(stacktrace);
					e.printStackTrace(writer);
					writer.close();
				}
			}
			
			if (auline == null)
			{
				System.out.println("rtpreceiver: mixer dataline not support");
				rtpSession.endSession();
				return false;
			}
			
			// Open should get the sizes right
			auline.open(outputStream.getFormat());
			auline.start();
			
			// Extract pan and gain controls from the line
			panControl = (FloatControl) auline.getControl(FloatControl.Type.PAN);
			// If the line has no pan or gain control, getControl throws and Start closes the line
			// and returns false.
			gainControl = (FloatControl) auline.getControl(FloatControl.Type.MASTER_GAIN);
			
			// The page applies its volume and balance to the new line.
			jsObj.call("initiate_volmspan", null);
		}
		catch(Exception e)
		{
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
	
	/**
	 * @brief to stop the RTP Session
	 * @Param NONE
	 * @return NONE
	 */
	public void Stop()
	{
		// drain() blocks until queued audio has played. Only valid after a successful Start.
		auline.drain();
		auline.close();
		auline = null;
		
		rtpSession.endSession();
		rtpSession = null;
		
		System.out.println("rtpreceiver: RTP Session closed");
	}
	/**
	 * @brief RTP Data receiver 
	 * 수신 데이터를 버퍼에 모아 가득 차면 PCM_SIGNED 로 변환하여 재생함.
	 */
	public void receiveData(DataFrame frame, Participant p)
	{
		byte[] data = frame.getConcatenatedData();
		// Takes only what still fits; the rest of the packet starts the next buffer, after
		// playback below.
		int length = Math.min(audioBuffer.remaining(), data.length);
		audioBuffer.put(data, 0, length);
		
		if (audioBuffer.position() >= BufferSize)
		{
			if (auline != null)
			{
				try
				{
					int nByteRead = 0;
					
					// Reads until the converter reports end of data (-1); with 16000-byte buffers
					// that is two 16000-byte writes.
					while(nByteRead >= 0)
					{
						nByteRead = outputStream.read(playBuffer, 0, BufferSize);

						System.out.println("ReadBytes:"+nByteRead);
						if(nByteRead > 0)
						{
							int nByteWritten = auline.write(playBuffer, 0, nByteRead);
							System.out.println("WrittenBytes:"+nByteWritten);
							
							if(drawMeter)
							{
								try
								{
								Runnable md = new MeterDrawer(Arrays.copyOf(playBuffer, nByteRead), nByteRead, jsObj);
								Thread tmd = new Thread(md);
								tmd.start();
								}
								catch(Exception e)
								{
									StringWriter stacktrace = new StringWriter();
									PrintWriter writer = new PrintWriter(stacktrace);
									e.printStackTrace(writer);
									writer.close();
									System.out.println(e.getMessage() + "\n" + stacktrace.toString());
								}
							}

						}
					}
					// Rewinds the converted stream for the next full buffer, which fills the same
					// array.
					outputStream.reset();
				}
				catch (IOException e)
				{
					StringWriter stacktrace = new StringWriter();
					PrintWriter writer = new PrintWriter(stacktrace);
					e.printStackTrace(writer);
					writer.close();
					System.out.println(e.getMessage() + "\n" + stacktrace.toString());
				}
			}
			else
			{
				System.out.println("rtpreceiver: no auline");
			}
			
			audioBuffer.clear();
			// E.g. BufferSize 16000, position 15900 and a 320-byte packet: 100 bytes complete this
			// buffer and 220 start the next.
			audioBuffer.put(data, length, Math.min(audioBuffer.remaining(), data.length - length));
		}
		
		return;
	}
	
	/**
	 * @brief user event
	 */
	public void userEvent(int type, Participant[] p)
	{
	}
	
	
	/**
	 * @brief return rtp port
	 * @param NONE
	 * @return rtp port
	 */
	public int getRtpPort()
	{
		return rtpPort;
	}
	
	
	/**
	 * @brief  return rtcp port 
	 * @param NONE
	 * @return rtcp port
	 */
	public int getRtcpPort()
	{
		return rtcpPort;
	}
	
	
	/**
	 * @brief frame size for any payload type
	 */
	public int frameSize(int payloadType) { return 1; }
	
	public void setRtpSpan(float s)
	{
		// panControl and gainControl exist only after Start succeeded; setValue rejects values
		// outside the control's minimum and maximum.
		panControl.setValue(s);
	}
	
	public void setRtpVol(float v)
	{
		gainControl.setValue(v);
	}
}
