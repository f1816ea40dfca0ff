/*
 * Stand-in for the call recorder's SIP side. It answers an INVITE with 200 and an SDP answer (one
 * whose To header has a tag, naming a dialog that it does not have, with 481), then
 * streams a stereo A-law tone by RTP (payload 8, 20 ms packets of 160 frames, the left channel at
 * LEFT_LEVEL and the right at RIGHT_LEVEL of full scale) to the address and port of the offer until
 * a BYE, which it answers with 200. Given hang-up seconds, it sends BYE itself after that time.
 * It prints a line for each request it gets and how many packets it sent.
 * Usage: Recorder <address> <port> [hang-up seconds]
 */
package stubs;

import gov.nist.javax.sip.SipStackImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Recorder implements SipListener
{
	public static final double LEFT_LEVEL = 0.5;
	public static final double RIGHT_LEVEL = 0.25;
	private static final int FRAMES = 160;

	/** The requests got, in order, as "METHOD request-uri". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final SipStack sipStack;
	private final SipProvider provider;
	private final MessageFactory messageFactory;
	private final HeaderFactory headerFactory;
	private final AddressFactory addressFactory;
	private final int hangupSeconds;
	private final byte[] payload;
	private volatile Dialog dialog;
	private volatile Thread streamer;

	public Recorder(String address, int port, int hangupSeconds) throws Exception
	{
		this.hangupSeconds = hangupSeconds;
		payload = tone();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "recorder");
		// Made directly: SipFactory gives every caller in this JVM the one stack of an IP address.
		sipStack = new SipStackImpl(properties);
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		messageFactory = factory.createMessageFactory();
		headerFactory = factory.createHeaderFactory();
		addressFactory = factory.createAddressFactory();
		provider = sipStack.createSipProvider(sipStack.createListeningPoint(address, port, "udp"));
		provider.addSipListener(this);
		System.out.println("recorder: SIP on " + address + ":" + port);
	}

	/** One packet's payload: 160 stereo frames of a 400 Hz tone, A-law coded. */
	private static byte[] tone() throws IOException
	{
		byte[] pcm = new byte[FRAMES * 4];
		for (int i = 0; i < FRAMES; i++)
		{
			double wave = Math.sin(2 * Math.PI * 400 * i / 8000) * Short.MAX_VALUE;
			short left = (short)(LEFT_LEVEL * wave);
			short right = (short)(RIGHT_LEVEL * wave);
			pcm[4 * i] = (byte)(left >> 8);
			pcm[4 * i + 1] = (byte)left;
			pcm[4 * i + 2] = (byte)(right >> 8);
			pcm[4 * i + 3] = (byte)right;
		}
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000f, 16, 2, true, true), FRAMES);
		byte[] alaw = new byte[FRAMES * 2];
		new DataInputStream(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ALAW, in)).readFully(alaw);
		return alaw;
	}

	public void processRequest(RequestEvent event)
	{
		Request request = event.getRequest();
		String method = request.getMethod();
		requests.add(method + " " + request.getRequestURI());
		System.out.println("recorder: " + method + " " + request.getRequestURI());
		try
		{
			if (method.equals(Request.INVITE))
				answer(event);
			else if (method.equals(Request.BYE))
			{
				stopStreaming();
				transaction(event).sendResponse(messageFactory.createResponse(Response.OK, request));
			}
		}
		catch (Exception e)
		{
			System.out.println("recorder: " + method + " failed: " + e);
		}
	}

	private ServerTransaction transaction(RequestEvent event) throws Exception
	{
		ServerTransaction transaction = event.getServerTransaction();
		return transaction != null ? transaction : provider.getNewServerTransaction(event.getRequest());
	}

	private void answer(RequestEvent event) throws Exception
	{
		Request invite = event.getRequest();
		ServerTransaction transaction = transaction(event);
		// A To tag names a dialog, and this side has none: the request is refused as SIP has it.
		if (((ToHeader)invite.getHeader(ToHeader.NAME)).getTag() != null)
		{
			transaction.sendResponse(messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, invite));
			return;
		}
		SessionDescription offer = SdpFactory.getInstance().createSessionDescription(new String(invite.getRawContent(), "UTF-8"));
		String rtpAddress = offer.getConnection().getAddress();
		int rtpPort = ((MediaDescription)offer.getMediaDescriptions(false).get(0)).getMedia().getMediaPort();

		ListeningPoint point = provider.getListeningPoint("udp");
		String host = point.getIPAddress();
		Response ok = messageFactory.createResponse(Response.OK, invite);
		ok.addHeader(headerFactory.createContactHeader(addressFactory.createAddress("sip:recorder@" + host + ":" + point.getPort())));
		ok.setContent("v=0\r\no=recorder 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
			+ "m=audio 9 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000/2\r\na=sendonly\r\n",
			headerFactory.createContentTypeHeader("application", "sdp"));
		transaction.sendResponse(ok);
		dialog = transaction.getDialog();
		stream(new InetSocketAddress(rtpAddress, rtpPort));
	}

	private void stream(final InetSocketAddress to) throws IOException
	{
		final DatagramSocket socket = new DatagramSocket();
		streamer = new Thread("recorder-rtp") {
			public void run() {
				byte[] packet = new byte[12 + payload.length];
				packet[0] = (byte)0x80;
				packet[1] = 8;
				System.arraycopy(payload, 0, packet, 12, payload.length);
				long start = System.currentTimeMillis();
				int sent = 0;
				try
				{
					while (hangupSeconds <= 0 || sent < hangupSeconds * 50)
					{
						int timestamp = sent * FRAMES;
						packet[2] = (byte)(sent >> 8);
						packet[3] = (byte)sent;
						for (int i = 0; i < 4; i++)
							packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
						socket.send(new DatagramPacket(packet, packet.length, to));
						sent++;
						Thread.sleep(Math.max(0, start + 20L * sent - System.currentTimeMillis()));
					}
					System.out.println("recorder: hanging up");
					dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
				}
				catch (InterruptedException e)
				{
				}
				catch (Exception e)
				{
					System.out.println("recorder: streaming failed: " + e);
				}
				socket.close();
				System.out.println("recorder: sent " + sent + " RTP packets to " + to);
			}
		};
		streamer.start();
	}

	private void stopStreaming() throws InterruptedException
	{
		Thread running = streamer;
		if (running != null)
		{
			running.interrupt();
			running.join();
		}
	}

	public void close() throws InterruptedException
	{
		stopStreaming();
		sipStack.stop();
	}

	public void processResponse(ResponseEvent event)
	{
		System.out.println("recorder: response " + event.getResponse().getStatusCode());
	}

	public void processTimeout(TimeoutEvent event)
	{
	}

	public void processIOException(IOExceptionEvent event)
	{
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event)
	{
	}

	public void processDialogTerminated(DialogTerminatedEvent event)
	{
	}

	public static void main(String[] args) throws Exception
	{
		new Recorder(args[0], Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
	}
}
