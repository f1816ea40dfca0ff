/*
 * Acts as a SIP user agent client that asks the SIP server configured for a system id to send one
 * device channel's audio to this host, and tears that call down again. Start builds the NIST
 * JAIN-SIP stack, the factories and a UDP listening point, and registers this object as listener,
 * so it must run before the other methods. sendInvite sends an INVITE whose SDP offers a
 * receive-only PCMA/PCMU stream on the configured RTP port. The 200 reaches processResponse, which
 * acknowledges it, starts an RtpReceiver and stores the session in a table shared with sendBye and
 * processBye. Either side can end the call: sendBye sends a BYE from the stored dialog and
 * processBye answers an incoming one. Both stop the receiver, drop the session and report status
 * to the hosting page through JavaScript calls.
 */
package com.belrorel.qlogger.monitor.sip;

import com.belrorel.qlogger.monitor.rtp.RtpReceiver;
import com.peldato.callmonitor.CallMonitor;
import com.peldato.callmonitor.Configuration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpConstants;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.TimeDescription;
import javax.sdp.Version;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import netscape.javascript.JSObject;

public class SipUAC implements SipListener {

	private SdpFactory sdpFactory;
	private SipStack sipStack;
	private SipFactory sipFactory;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private SipProvider sipProvider;
	private ListeningPoint listeningPoint;
	/**
	 * Built once in Start and added to every INVITE.
	 */
	private UserAgentHeader userAgentHeader;
	
	/**
	 * Address and port of the UDP listening point, also used as host of the From and Contact URIs
	 * and in the SDP origin and connection lines.
	 */
	private String localSipIP;
	private int localSipPort;
	private Configuration configuration;
	
	private Hashtable<Integer, Long> rtpList;
	/**
	 * Each answered INVITE stores its session under two keys, the dialog id and "from:to", so it
	 * can be found from an incoming BYE's dialog or from the page's device triple.
	 */
	private Hashtable<String, SipSession> sessions;
	
	/**
	 * Receiver started for the most recent 200; null when that start failed.
	 */
	public RtpReceiver rtpReceiver = null;
	/**
	 * Handle on the hosting page, used for status text and audio meter calls.
	 */
	private JSObject jsobj;
	
	/**
	 * Must complete before sendInvite, sendBye or any incoming event, since the factories and the
	 * sessions table are only set here.
	 */
	public void Start(Configuration config) throws InvalidArgumentException, TooManyListenersException, SipException, ParseException {
		configuration = config;
		localSipIP = config.sipIP;
		localSipPort = config.sipPort;
		
		jsobj = config.jsObj;
		
		sdpFactory = SdpFactory.getInstance();
		sipFactory = SipFactory.getInstance();
		// Selects the NIST JAIN-SIP implementation for the stack and the factories.
		sipFactory.setPathName("gov.nist");
		
		Properties properties = new Properties();
		// STACK_NAME is required by JAIN-SIP; IP_ADDRESS binds the stack to the configured local
		// address.
		properties.setProperty("javax.sip.STACK_NAME", config.sipStackName);
		properties.setProperty("javax.sip.IP_ADDRESS",config.sipIP);
		sipStack = sipFactory.createSipStack(properties);
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		messageFactory = sipFactory.createMessageFactory();
		
		// The listening point is always UDP, whatever configuration.sipTransport says for the
		// outgoing Via and request URI.
		listeningPoint = sipStack.createListeningPoint(localSipIP, localSipPort, "udp");
		sipProvider = sipStack.createSipProvider(listeningPoint);
		
		// From here on the stack delivers requests, responses and events to this object's process
		// methods on its own threads.
		sipProvider.addSipListener(this);
		
		ArrayList<String> userAgent = new ArrayList<String>();
		userAgent.add("Speech Monitor");
		userAgent.add("-");
		// Version from the jar manifest; null when the manifest gives none.
		userAgent.add(CallMonitor.class.getPackage().getImplementationVersion());
		
		userAgentHeader = headerFactory.createUserAgentHeader(userAgent);
		
		sessions = new Hashtable<String, SipSession>();
	}
	
	public void Stop() throws ObjectInUseException {
		// Only the stack is stopped; stored sessions and their RTP receivers are left as they are.
		sipStack.stop();
	}
	
	/**
	 * Dialog, I/O, timeout and transaction-end events are ignored, so the page keeps its last
	 * status.
	 */
	@Override
	public void processDialogTerminated(
			DialogTerminatedEvent dialogTerminatedEvent) {

	}

	@Override
	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {
		
		if(requestEvent.getDialog() != null)
			System.out.println(">> SIP Request: Dialog Id=" + requestEvent.getDialog().getDialogId() + "\n" + requestEvent.getRequest().toString());
		else
			System.out.println(">> SIP Request: No Dialog\n" + requestEvent.getRequest().toString());
		
		String method = requestEvent.getRequest().getMethod();
		// Only BYE is acted on; other requests are logged and get no reply from this code.
		if(method.equals(Request.BYE))
			processBye(requestEvent);
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {
		
		Response response = responseEvent.getResponse();
		System.out.println(">> Receive SIP Response\n");
		System.out.println(response.toString());
		
		// For a 200 the dialog state separates the two cases: CONFIRMED after the answer to an
		// INVITE, TERMINATED after the answer to a BYE sent by sendBye.
		if(response.getStatusCode() == Response.OK) {			
			try {
				Dialog dialog = responseEvent.getDialog();
				if(dialog.getState() == DialogState.CONFIRMED) {
					
					this.processInviteOK(responseEvent);
				
				} else if (dialog.getState() == DialogState.TERMINATED) {
					dialog.delete();
				}
			} catch (Exception e) {
				// The trace is printed into a string so message and trace reach stdout in one
				// write.
				StringWriter stacktrace = new StringWriter();
				PrintWriter writer = new PrintWriter(stacktrace);
				e.printStackTrace(writer);
				writer.close();
				
				System.out.println(e.getMessage() + "\n" + stacktrace.toString());
			}
		} else if(response.getStatusCode() >= Response.OK) {
			// Provisional responses are passed over; every final response other than 200 is
			// reported to the page as "No response!".
			Object[] paramS = {"No response!"};
			jsobj.call("monitor_status", paramS);
		}
		
	}

	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {

	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminateEvent) {

	}

	public void sendInvite(String from, int systemid, int device, int channel, long callid) {
		
		System.out.println("<< Sending INVITE for device " + systemid + "-" + device + "-" + channel);
		Object[] paramS = {"connecting..."};
		// The page shows "connecting..." until the answer, an error or a non-200 final response
		// replaces it.
		jsobj.call("monitor_status", paramS);
		
		try {
			int rtpPort = configuration.rtpPort;
			
			// With no caller name the system name becomes the From user; sendBye applies the same
			// default so its session key matches.
			if(from == null)
				from = configuration.systemName;
			
			SipURI fromUri = addressFactory.createSipURI(from, localSipIP);
			fromUri.setPort(localSipPort);
			Address fromAddress = addressFactory.createAddress(fromUri);
			fromAddress.setDisplayName(configuration.systemName);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Long.toString(callid));
			
			// Remote user is "systemid-device-channel", e.g. system 3, device 1, channel 7 gives
			// "3-1-7"; the same string becomes the To display name that processInviteOK uses as
			// half of the session key.
			String toUser = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + Integer.toString(channel);
			// Target host and port come from the entry for systemid; an id with no entry throws
			// here and ends in the catch block as a connection error.
			String toHost = configuration.sipConfiguration.get(systemid).mainSipIP;
			int toPort = configuration.sipConfiguration.get(systemid).mainSipPort;
			SipURI toUri = addressFactory.createSipURI(toUser, toHost);
			toUri.setPort(toPort);
			Address toAddress = addressFactory.createAddress(toUri);
			toAddress.setDisplayName(toUser);
			ToHeader toHeader = headerFactory.createToHeader(toAddress, null);
			
			SipURI requestURI = addressFactory.createSipURI(toUser, toHost);
			requestURI.setPort(toPort);
			requestURI.setTransportParam(configuration.sipTransport);
			
			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			// The Via carries a fixed branch value and the configured transport.
			ViaHeader viaHeader = headerFactory.createViaHeader(localSipIP, localSipPort, configuration.sipTransport, "branch1");
			viaHeaders.add(viaHeader);
			
			// A new Call-ID is drawn for every INVITE; the callid argument only becomes the From
			// tag, since the To tag of a new dialog is the far end's to give.
			CallIdHeader callIdHeader = sipProvider.getNewCallId();
			
			// CSeq starts at 1; processInviteOK copies the number from the 200 into its ACK.
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1L, Request.INVITE);
			
			MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);
			
			// Contact reuses the From URI, so in-dialog requests from the far end, such as its
			// BYE, come back to the local listening point.
			Address contactAddress = addressFactory.createAddress(fromUri);
			contactAddress.setDisplayName(configuration.systemName);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			
			ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
			ContentDispositionHeader contentDispositionHeader =	headerFactory.createContentDispositionHeader("session;handling=required");	
			
			// Create SDP
			SessionDescription sdp = sdpFactory.createSessionDescription();
			Version sdpVersion = sdpFactory.createVersion(0);
			
			// Origin session id and version are both 0.
			Origin sdpOrigin = sdpFactory.createOrigin(configuration.systemName, 0L, 0L, "IN", "IP4", localSipIP);
			
			SessionName sdpSessionName = sdpFactory.createSessionName("-");

			Connection connection = sdpFactory.createConnection("IN", "IP4", localSipIP);
			
			TimeDescription timeDescription = sdpFactory.createTimeDescription();
			Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
			timeDescriptions.add(timeDescription);
			
			Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
			Vector<Attribute> attributes = new Vector<Attribute>();
			
			MediaDescription mediaDescription = null;	
			Attribute attribute = null;
			int[] formats = null;
			
			// recvonly tells the far end this side only receives audio.
			attribute = sdpFactory.createAttribute("recvonly", null);
			attributes.add(attribute);
			
			// PCMA (8) and PCMU (0)
			formats = new int[2];
			formats[0] = SdpConstants.PCMA;
			formats[1] = SdpConstants.PCMU;			
			
			// One audio stream on the configured RTP port offering both codecs, PCMA listed first
			// as the preferred payload.
			mediaDescription = sdpFactory
								.createMediaDescription("audio", rtpPort, SdpConstants.avpChannels[SdpConstants.PCMA], "RTP/AVP", formats);	
			mediaDescriptions.add(mediaDescription);
			
			
			// Gives an rtpmap line such as "8 PCMA/8000" from the library's payload tables.
			attribute = sdpFactory
					.createAttribute("rtpmap", SdpConstants.PCMA + " " + 
							SdpConstants.avpTypeNames[SdpConstants.PCMA] + "/" + SdpConstants.avpClockRates[SdpConstants.PCMA]);
			attributes.add(attribute);
			
			attribute = sdpFactory
							.createAttribute("rtpmap", SdpConstants.PCMU + " " + 
									SdpConstants.avpTypeNames[SdpConstants.PCMU] + "/" + SdpConstants.avpClockRates[SdpConstants.PCMU]);
			attributes.add(attribute);
			
			
			sdp.setVersion(sdpVersion);
			sdp.setOrigin(sdpOrigin);	
			sdp.setSessionName(sdpSessionName);
			sdp.setConnection(connection);
			sdp.setTimeDescriptions(timeDescriptions);
			sdp.setMediaDescriptions(mediaDescriptions);
			// The recvonly and rtpmap attributes are set at session level, not inside the media
			// description.
			sdp.setAttributes(attributes);
			
			// The SDP object becomes the message body, described by the application/sdp content
			// type.
			Request request = messageFactory.createRequest(requestURI, Request.INVITE, callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader, contentTypeHeader, sdp);
			request.addHeader(contactHeader);
			request.addHeader(userAgentHeader);
			request.addHeader(contentDispositionHeader);
			
			ClientTransaction inviteTid = sipProvider.getNewClientTransaction(request);
			// The RTP port travels with the transaction as its application data.
			inviteTid.setApplicationData(rtpPort);

			// Returns once the request is sent; the answer arrives asynchronously in
			// processResponse.
			inviteTid.sendRequest();
			
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			
			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
			
			// Any failure while building or sending reports "connection error." to the page.
			Object[] paramS2 = {"connection error."};
			jsobj.call("monitor_status", paramS2);
		}

	}
	
	public void sendBye(String from, int systemid, int device, int channel, long callid)
	{
		if(from == null)
			from = configuration.systemName;
		
		String toName = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + Integer.toString(channel);
		// Rebuilds the key stored by processInviteOK, e.g. from "monitor" with 3, 1, 7 gives
		// "monitor:3-1-7".
		String sessionName = from + ":" + toName;
		
		SipSession session = sessions.get(sessionName);
		
		// Diagnostic dump of every stored dialog; a session present under both keys prints twice.
		for (SipSession ss : sessions.values()) {
			System.out.println("Current DialogId: " + ss.getCurrentDialog().getDialogId());
			System.out.println("Current LocalTag: " + ss.getCurrentDialog().getLocalTag());
			System.out.println("Current RemoteTag: " + ss.getCurrentDialog().getRemoteTag());
			System.out.println("Current CallId: " + ss.getCurrentDialog().getCallId().getCallId());
			System.out.println("Current LocalParty: " + ss.getCurrentDialog().getLocalParty().toString());
			System.out.println("Current RemoteParty: " + ss.getCurrentDialog().getRemoteParty().toString());
			System.out.println("Current RemoteTarget: " + ss.getCurrentDialog().getRemoteTarget().toString());
			System.out.println();
		}
		

		System.out.println("Session name: " + sessionName);
		System.out.println(" + contain session name: " + sessionName + "? ... " + sessions.containsKey(sessionName) );
		
		System.out.println(" + session is null? ... " + (session == null));

		if(session != null && session.getCurrentDialog() != null)
			System.out.println("Get DialogId: " + session.getCurrentDialog().getDialogId());
		
		// With no stored session or dialog nothing is sent, the finally block below never runs,
		// and the page status is not changed.
		if(session == null || session.getCurrentDialog() == null) {
			System.out.println("session: " + "null");
			return;
		}
		
		try {
			// The dialog builds the BYE with its Call-ID, tags and next CSeq.
			Request bye = session.getCurrentDialog().createRequest(Request.BYE);
			ClientTransaction ct = sipProvider.getNewClientTransaction(bye);
			
			session.getCurrentDialog().sendRequest(ct);
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			
			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
		} finally {
			// Clean-up runs whether or not the BYE could be sent, so the receiver stops and the
			// session is dropped even after a send failure.
			if(session.getRtpReceiver() != null)
				session.getRtpReceiver().Stop();
			else
				System.out.println("RTP receiver is null");
			
			System.out.println(sessions.size());
			
			sessions.remove(sessionName);
			
			System.out.println(sessions.size());
			
			// The dialog-id entry goes too; the entries of other sessions stay.
			sessions.remove(session.getCurrentDialog().getDialogId());
			
			System.out.println(sessions.size());
			
			session = null;
			
			// Both audio meters, L and R, are reset to 0 on the page.
			Object[] paramL = {"L", 0};
			jsobj.call("doDrawAudioMeter", paramL);
			Object[] paramR = {"R", 0};
			jsobj.call("doDrawAudioMeter", paramR);
			
			Object[] paramS = {"disconnected."};
			jsobj.call("monitor_status", paramS);
		}
	}
	


	private void processInviteOK(ResponseEvent responseEvent) throws InvalidArgumentException, SipException {
		Dialog dialog = responseEvent.getDialog();
		Response response = responseEvent.getResponse();
		CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader("CSeq");
		
		// The ACK for a 2xx carries the INVITE's CSeq number, taken here from the response.
		Request ack = dialog.createAck(cSeqHeader.getSeqNumber());
		dialog.sendAck(ack);
		
		// Each 200 starts a new receiver and overwrites the public field; an earlier receiver
		// stays reachable only through its session. A receiver that fails to start is not kept.
		rtpReceiver = new RtpReceiver();
		if(!rtpReceiver.Start(configuration))
			rtpReceiver = null;
		
		// The To display name is the "systemid-device-channel" string set in sendInvite, as long
		// as the far end returns it unchanged.
		ToHeader toHeader = (ToHeader)response.getHeader("To"); 
		FromHeader fromHeader = (FromHeader)response.getHeader("From");
		
		// The session is stored under both the dialog id and the "from:to" name
		SipSession session = new SipSession();
		session.setRtpReceiver(rtpReceiver);
		session.setCurrentDialog(dialog);
		sessions.put(dialog.getDialogId(), session);
		System.out.println("Put DialogId -" + dialog.getDialogId());
		
		// sendBye rebuilds this key as from + ":" + "systemid-device-channel"; the From user is
		// sendInvite's from, or configuration.systemName when that was null.
		sessions.put(((SipURI)fromHeader.getAddress().getURI()).getUser() + ":" + toHeader.getAddress().getDisplayName(), session);
		System.out.println("Put fromHeader:toHeader - " + ((SipURI)fromHeader.getAddress().getURI()).getUser() + ":" + toHeader.getAddress().getDisplayName());
		
		Object[] paramS = {"connected."};
		jsobj.call("monitor_status", paramS);
	}

	/**
	 * Method to process the bye request
	 */
	protected void processBye(RequestEvent requestEvent) {		

		try
		{
			// The BYE arrives within a dialog known to the stack, whose id is one of the keys
			// processInviteOK stored.
			System.out.println("Receive BYE on dialog " + requestEvent.getDialog().getDialogId());

			// A 200 OK built from the BYE is sent on the server transaction of that request.
			Response response = this.messageFactory.createResponse(Response.OK, requestEvent.getRequest());
			ServerTransaction st = requestEvent.getServerTransaction();

			st.sendResponse(response);		
		} 
		catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			
			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
		} finally {
			System.out.println("Remove session: " + requestEvent.getDialog().getDialogId());
			// The session leaves the table under both its keys, and its RTP receiver is stopped.
			SipSession session = sessions.remove(requestEvent.getDialog().getDialogId());
			if(session != null) {
				sessions.values().remove(session);
				if(session.getRtpReceiver() != null)
					session.getRtpReceiver().Stop();
			}
			
			// The status becomes "disconnected." even when no session was stored for this dialog.
			Object[] paramS = {"disconnected."};
			jsobj.call("monitor_status", paramS);
		}
	}

}
