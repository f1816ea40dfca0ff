/*
 * Stand-in for the jlibrtp library, which no registry serves. It receives RTP on the given socket,
 * strips the fixed 12-byte header and any CSRC list, and hands each payload to the registered
 * application as it arrives; the RTCP socket is only held until the session ends.
 */
package jlibrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class RTPSession
{
	private final DatagramSocket rtpSocket;
	private final DatagramSocket rtcpSocket;
	private RTPAppIntf application;

	public RTPSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket)
	{
		this.rtpSocket = rtpSocket;
		this.rtcpSocket = rtcpSocket;
	}

	/**
	 * Packets are always handed on in arrival order, without reordering.
	 */
	public void naivePktReception(boolean naive)
	{
	}

	public void RTPSessionRegister(RTPAppIntf rtpApp, Object rtcpApp, Object debugApp)
	{
		this.application = rtpApp;
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		}, "RTPSession-" + rtpSocket.getLocalPort());
		receiver.setDaemon(true);
		receiver.start();
	}

	private void receive()
	{
		int port = rtpSocket.getLocalPort();
		byte[] buffer = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try
		{
			while (true)
			{
				packet.setLength(buffer.length);
				rtpSocket.receive(packet);
				int header = 12 + 4 * (buffer[0] & 0x0f);
				if (packet.getLength() > header)
					application.receiveData(new DataFrame(Arrays.copyOfRange(buffer, header, packet.getLength())), null);
			}
		}
		catch (IOException e)
		{
			System.out.println("rtpsession: receiving ended on port " + port);
		}
	}

	public void endSession()
	{
		rtpSocket.close();
		rtcpSocket.close();
	}
}
