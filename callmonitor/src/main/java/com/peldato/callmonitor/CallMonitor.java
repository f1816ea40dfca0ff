/*
 * Bridges a web page and the call-logging back end as an applet. init builds a Configuration from
 * the configurl parameter and takes the page window. start copies the client address and
 * configured ports into it and opens every MQ listener with this applet, and stop closes them.
 * Page script picks a system, device and channel with addSipSetting or the add and set calls, then
 * startListening creates a SipUAC and calls sendInvite for that channel. The on... methods pass
 * call events to JavaScript functions of the same name, and the last status map is kept for
 * getCurrentCallAttr.
 */
package com.peldato.callmonitor;

import com.belrorel.qlogger.monitor.mq.MQListener;
import com.belrorel.qlogger.monitor.sip.SipUAC;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class CallMonitor extends JApplet {
	private Configuration config;
	private SipUAC sipUAC = null;
	/**
	 * Key into config.sipConfiguration for the channel being listened to; set by addSipConfig and
	 * read by setSipConfig and both listening methods.
	 */
	private int loggerSystemId = 0;
	private String userId = "0";
	private String operatorId = "0";

	public Boolean autoConnectSip = false;
	public String isAppletStarted = "";
	public String currentCallId = "";
	/**
	 * Last status map passed to either current-call handler; getCurrentCallAttr reads from it, so
	 * it is empty until the first such event.
	 */
	private Hashtable<String, String> callinf = new Hashtable<String, String>();

	public void init() {
		this.initConfig();
		// Needs initConfig first, since config is created there; this window object is the target
		// of every jsObj.call below.
		this.config.jsObj = JSObject.getWindow(this);
	}

	public void start() {
		System.out.println("callmonitor: applet starting");
		this.setClientInfo();
		this.openMqConnection();
		// The page can read this public string; it becomes "true" only after openMqConnection has
		// returned.
		isAppletStarted = "true";
	}

	public void stop()
	{
		System.out.println("callmonitor: applet stopping");
		this.closeMqConnection();
	}

	public void destroy()
	{
	}

	public void setCurrentUserId(String usrId) {
		this.userId = usrId;
		System.out.println("callmonitor: set user-id="+usrId);
	}

	public String getCurrentUserId() {
		return this.userId;
	}

	public void setOperatorId(String usrId) {
		this.operatorId = usrId;
		System.out.println("callmonitor: set operator-id="+usrId);
	}

	public String getOperatorId() {
		return this.operatorId;
	}

	public void addSipConfig(int sysId, int devId, int chnId)
	{
		// Adding replaces any entry for the same sysId, and loggerSystemId then points at it, so a
		// later setSipConfig fills in this entry.
		this.config.AddSipConfiguration(sysId, devId, chnId);
		this.loggerSystemId = sysId;
		System.out.println("callmonitor: add sip-config="+sysId+"-"+devId+"-"+chnId);
	}

	public void clearSipConfig()
	{
		this.config.clearSipConfiguration();
		System.out.println("callmonitor: clear sip-config");
	}

	public void setSipConfig(String mainSipIP, int mainSipPort)
	{
		// Precondition: addSipConfig must have run for the current loggerSystemId, since the
		// lookup otherwise returns null.
		Configuration.SipConfiguration sipconfig = this.config.sipConfiguration.get( this.loggerSystemId );
		sipconfig.mainSipIP = mainSipIP;
		sipconfig.mainSipPort = mainSipPort;
		System.out.println("callmonitor: set main-sip-ip="+sipconfig.mainSipIP);
		System.out.println("callmonitor: set main-sip-port="+sipconfig.mainSipPort);
	}

	public String addSipSetting(int sysId, int devId, int chnId)
	{
		System.out.println("callmonitor: set sip config using manual");
		System.out.println("callmonitor: s/d/c="+sysId+"/"+devId+"/"+chnId);

		// The host comes from the sip-server entries keyed by the system id as a decimal string,
		// so sysId 3 looks up "3"; the port is the file's single mainsipport, shared by all
		// systems.
		String host = this.config.sip_server.get(Integer.toString(sysId));
		Integer port = Integer.parseInt(this.config.sip.get("mainsipport"));

		if (host == null || port <= 0)
		{
			System.out.println("callmonitor: sip configuration not found. h="+host+",port="+port);
			return "Sip configuration not found.";
		}
		else
		{
			// Order matters: clearing leaves one entry at most, addSipConfig points loggerSystemId
			// at the new entry, and setSipConfig then writes the host and port into it.
			this.clearSipConfig();
			this.addSipConfig(sysId, devId, chnId);
			this.setSipConfig(host, port);
			return "";
		}
	}
	public void startListening()
	{
		// The flag is set even when no configuration exists, and only stopListening(Boolean)
		// clears it.
		autoConnectSip = true;
		System.out.println("callmonitor: start listening call");

    	if (this.config.alreadySetSipConfig())
    	{
			// doPrivileged runs the block with this code's own permissions rather than those of
			// the whole call stack, which matters when page JavaScript is the caller.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					System.out.println("callmonitor: perform start listenning");
					sipUAC = new SipUAC();
	    			Configuration.SipConfiguration sipconfig = config.sipConfiguration.get(loggerSystemId);
	    			// Start runs before sendInvite; any exception from either is only logged with
	    			// its stack trace, so the caller sees no error and sipUAC stays assigned.
	    			try{
						sipUAC.Start(config);
			    		sipUAC.sendInvite(config.systemName, sipconfig.systemId, sipconfig.deviceId, sipconfig.channelId, System.currentTimeMillis());
					}catch(Exception ex){
						System.out.println("callmonitor: failed to start listenning"+ex.getMessage());

						StringWriter stacktrace = new StringWriter();
						PrintWriter writer = new PrintWriter(stacktrace);
						ex.printStackTrace(writer);
						writer.close();
						
						System.out.println(ex.getMessage() +"\n"+ stacktrace.toString());
					}
					return null;
				}});
    	}
    	else
    	{
    		System.err.println("callmonitor: error no sip configuration found");
    	}
	}

	public void stopListening()
	{
    	System.out.println("callmonitor: stopListenning()");
    	AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
				System.out.println("callmonitor: perform stop listenning");
				try{
					// A null sipUAC means nothing is listening, so a second stop call only logs.
					if (sipUAC != null){
		    			Configuration.SipConfiguration sipconfig = config.sipConfiguration.get(loggerSystemId);
			    		// The BYE names the same system, device and channel as the invite, and it
			    		// is sent before Stop is called and the field is cleared.
			    		sipUAC.sendBye(config.systemName, sipconfig.systemId, sipconfig.deviceId, sipconfig.channelId, System.currentTimeMillis());
		    			sipUAC.Stop();
		    			sipUAC = null;
					}else{
						System.out.println("callmonitor: no sipUAC object (null)");
					}
				}catch(Exception ex){
					System.out.println("callmonitor: stop listenning failed "+ex.getMessage());

					StringWriter stacktrace = new StringWriter();
					PrintWriter writer = new PrintWriter(stacktrace);
					ex.printStackTrace(writer);
					writer.close();
					
					System.out.println(ex.getMessage() +"\n"+ stacktrace.toString());
				}
    			return null;
			}});
	}

	public void stopListening(Boolean fromWeb)
	{
		// Unlike the no-argument form, this also clears autoConnectSip.
		this.autoConnectSip = false;
		this.stopListening();
	}

	public void onCurrentCallChangeStatus( Hashtable<String, String> mq_info )
	{
		try {
			System.out.println("callmonitor: call javascript method -> onCurrentCallChangeStatus()");
			System.out.println("callmonitor: status agent_id="+this.operatorId+", status="+mq_info.get("sts"));

			// Keeping the map lets page script fetch fields that are not passed as arguments
			// through getCurrentCallAttr.
			this.callinf = mq_info;

			// Arguments are positional for the JavaScript function: start time, direction, ani,
			// dnis, status, call id; a missing key is passed as null.
			Object[] args = {mq_info.get("st_time"), mq_info.get("call_dir"), mq_info.get("ani"), mq_info.get("dnis"), mq_info.get("sts"), mq_info.get("call_id")};
			this.config.jsObj.call("onCurrentCallChangeStatus", args);
			
		} catch(Exception e) {
			System.err.println("callmonitor: error at onCurrentCallChangeStatus()" + e.getMessage());
		}
	}

	public void onCurrentCallXferStatus( Hashtable<String, String> mq_info )
	{
		try {
			System.out.println("callmonitor: call javascript method -> onCurrentCallXferStatus()");
			System.out.println("callmonitor: status agent_id="+this.operatorId+", status="+mq_info.get("sts"));

			this.callinf = mq_info;

			// Same argument order as onCurrentCallChangeStatus, sent to a separate page function
			// for transfer status.
			Object[] args = {mq_info.get("st_time"), mq_info.get("call_dir"), mq_info.get("ani"), mq_info.get("dnis"), mq_info.get("sts"), mq_info.get("call_id")};
			this.config.jsObj.call("onCurrentCallXferStatus", args);

		} catch(Exception e) {
			System.err.println("callmonitor: error at onCurrentCallXferStatus()" + e.getMessage());
		}
	}

	public void onCallChangeStatus(String type, String agent_id, Hashtable<String, String> mq_info )
	{
		try {
			System.out.println("callmonitor: call javascript method -> onCallChangeStatus()");
			System.out.println("callmonitor: status agent_id="+agent_id+", type="+type);

			// Ten positional arguments: type and agent id first, then time, ani, dnis, system,
			// device, channel, call id and direction, which is a different order from the
			// current-call handlers.
			Object[] args = {type, agent_id, mq_info.get("st_time"), mq_info.get("ani"), mq_info.get("dnis"), mq_info.get("sys"), mq_info.get("dev"), mq_info.get("chn"), mq_info.get("call_id"), mq_info.get("call_dir") };
			this.config.jsObj.call("onCallChangeStatus", args);

		} catch(Exception e) {
			System.err.println("callmonitor: error at onCallChangeStatus()" + e.getMessage());
		}
	}

	public void onListeningStopped()
	{
		System.out.println("callmonitor: onlisteningstopped()");
		try {
			Object[] args = {};
			this.config.jsObj.call("onListeningStopped", args);
		} catch(Exception e) {
			System.err.println("callmonitor: error at onListeningStopped()" + e.getMessage());
		}
	}

	public void onKeywordNotification(String agent_id, String k_type ) {
		System.out.println("callmonitor: onKeywordNotification()");
		try {
			Object[] args = {agent_id, k_type};
			this.config.jsObj.call("onKeywordNotification", args);
		} catch(Exception e) {
			System.err.println("callmonitor: error at onKeywordNotification()" + e.getMessage());
		}
	}

	public String getCurrentCallAttr(String attr)
	{
		String val="";
		try{
			// An absent key returns null rather than the empty default; a null attr makes
			// Hashtable throw, and the catch then returns the empty string.
			val = callinf.get(attr);
		}catch(Exception e){
			System.err.println("callmonitor: unknown name for "+attr);
		}
		return val;
	}

	private void initConfig()
	{
		this.getParameter("rooturl");
		String config_url = this.getParameter("configurl");
		// The parameter replaces the default "0", and getParameter gives null when the page omits
		// it.
		this.operatorId = this.getParameter("operator_id");

		// Constructing Configuration downloads and parses the file at once, so a bad URL shows up
		// only as a logged message and missing values.
		this.config = new Configuration(config_url);
	}

	private void setClientInfo()
	{
		// The client IP serves as both system name and SIP address; the two ports are parsed from
		// strings stored by Configuration, and parseInt throws NumberFormatException for a missing
		// entry.
		String clientIpAdr = this.config.clientIP;
		setSystemName( clientIpAdr );
		setSipIP( clientIpAdr );
		setSipPort( Integer.parseInt(this.config.sip.get("sipport")) );
		setRtpPort( Integer.parseInt(this.config.sip.get("rtpport")) );
	}

	private void setSystemName(String ipadr)
	{
		this.config.systemName = ipadr;
		System.out.println("callmonitor: sys-name="+this.config.systemName);
	}

	private void setSipIP(String sip_ip)
	{
		this.config.sipIP = sip_ip;
		System.out.println("callmonitor: sip-ip="+this.config.sipIP);
	}

	private void setSipPort(int sip_port)
	{
		this.config.sipPort = sip_port;
		System.out.println("callmonitor: sip-port="+this.config.sipPort);
	}

	private void setRtpPort(int rtp_port)
	{
		this.config.rtpPort = rtp_port;
		System.out.println("callmonitor: sip-rtp-port="+this.config.rtpPort);
	}

	private void openMqConnection()
	{
		for( MQListener m : this.config.mq ){
			// Each listener is handed this applet; Configuration created the listeners from the t
			// and q elements.
			m.openConnection(this);
		}
	}

	private void closeMqConnection()
	{
		for( MQListener m : this.config.mq ){
			m.closeConnection();
		}
	}

	public void setSpan(float s)
	{
		// The value is stored even when not listening, so getSpan returns it; only a running
		// SipUAC's receiver is updated live.
		this.config.xAudioSpan = s;
		try{
			if (sipUAC != null){
				sipUAC.rtpReceiver.setRtpSpan(s);
			}
		} catch(Exception e) {
			System.err.println("callmonitor: set span error - " + e.getMessage());
		}
	}

	public void setVolume(float v)
	{
		this.config.xAudioVol = v;
		try{
			if (sipUAC != null){
				// Converts linear gain to decibels as 20 times log10(v): v=1 gives 0 dB, v=0.5
				// about -6.02 dB, v=10 gives 20 dB, and v=0 gives negative infinity.
				float dB = (float)(Math.log(v) / Math.log(10.0) * 20.0);
				sipUAC.rtpReceiver.setRtpVol( dB );
			}
		} catch(Exception e) {
			System.err.println("callmonitor: set volume error - " + e.getMessage());
		}
	}

	public float getVolume() {
		// Returns the linear value last passed to setVolume, not the decibel figure.
		return this.config.xAudioVol;
	}

	public float getSpan() {
		return this.config.xAudioSpan;
	}
}
