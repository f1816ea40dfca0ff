/*
 * Loads the monitor's settings at construction. It first resolves the local host address, then
 * downloads and parses the XML file at the given URL into the RTP buffer size, the SIP port
 * strings, a map from system id to SIP server address, and one MQListener per t or q element. The
 * applet adds and clears per-channel SipConfiguration entries later, keyed by system id. The
 * applet also writes the client name, ports and audio settings into the public fields.
 */
package com.peldato.callmonitor;

import com.belrorel.qlogger.monitor.mq.MQListener;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

 public class Configuration {
	public String configFileUrl = "";
	public String sipIP = null;
	public int sipPort = 5060;
	public int rtpPort = 10000;
	public int rtpRxBuffer = 16000;
	public String sipTransport = "udp";
	public int maxRtpPort = 20000;
	public int systemId = 0;
	public String systemName = null;
	public int secondTimer = 3;
	public String sipStackName = "CallMonitor";
	public String clientIP = null;
	public float xAudioVol = 0.000f;
	public float xAudioSpan = 0.000f;

	public ArrayList<MQListener> mq = new ArrayList<MQListener>();
	/**
	 * String values from the sip element under the keys sipport, rtpport and mainsipport; the
	 * applet parses them into integers.
	 */
	public Hashtable<String, String> sip = new Hashtable<String, String>();
	/**
	 * Maps the system-id attribute, as written in the file, to the server's ip attribute.
	 */
	public Hashtable<String, String> sip_server = new Hashtable<String, String>();

	public Hashtable<Integer, SipConfiguration> sipConfiguration = new Hashtable<Integer, SipConfiguration>();

	public boolean drawMeter = true;

	public JSObject jsObj;

	/**
	 * Tag names of topic and queue elements; the uppercased first letter becomes the listener's
	 * receive mode.
	 */
	private final String mqTopic = "t";
	private final String mqQueue = "q";

	public class SipConfiguration {
		public int systemId = 0;
		public int deviceId = 0;
		public int channelId = 0;

		public String mainSipIP = null;
		public String backupSipIP = null;

		public int mainSipPort = 5060;
		public int backupSipPort = 5060;

		public boolean isMainActive = true;
		public boolean isBackupActive = true;

		public int rtpRxBuffer = 16000;

		public int secondTimer = 5;
	}

	public Configuration(String config_url) {
		this.configFileUrl = config_url;
		setClientIP();
		// setClientIP runs first because the MQ client IDs built during loading include clientIP.
		loadConfiguration();
	}
	
	public void AddSipConfiguration( int systemid, int deviceid, int channelid )
	{
		SipConfiguration sipconfig = new SipConfiguration();
		sipconfig.systemId = systemid;
		sipconfig.deviceId = deviceid;
		sipconfig.channelId = channelid;

		// put replaces any existing entry for the same system id, so each system holds at most one
		// channel.
		this.sipConfiguration.put( systemid, sipconfig );
	}

	public void clearSipConfiguration() {
		if (!this.sipConfiguration.isEmpty()) {
			this.sipConfiguration.clear();
		}
	}

	public Boolean alreadySetSipConfig()
	{
		return !this.sipConfiguration.isEmpty();
	}

	private void loadConfiguration()
	{
		this.printCnf("url="+this.configFileUrl);
		try {
			URL url = new URL(this.configFileUrl);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the downloaded document
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			Document document = documentBuilder.parse(url.openStream());
			document.getDocumentElement().normalize();

			NodeList nodeLst = document.getElementsByTagName("config");
			// Only the first config and sip elements are read; a missing element or attribute
			// raises an exception that ends loading, keeping the values already set and the
			// defaults for the rest.
			this.rtpRxBuffer  = Integer.parseInt( nodeLst.item(0).getAttributes().getNamedItem("rtpRxBuf").getNodeValue() );

			nodeLst = document.getElementsByTagName("sip");
			String sipPort  = nodeLst.item(0).getAttributes().getNamedItem("sipport").getNodeValue();
			String rtpPort  = nodeLst.item(0).getAttributes().getNamedItem("rtpport").getNodeValue();
			String mainSipPort  = nodeLst.item(0).getAttributes().getNamedItem("mainsipport").getNodeValue();

			this.sip.put("sipport", sipPort);
			this.sip.put("rtpport", rtpPort);
			this.sip.put("mainsipport", mainSipPort);

			this.printCnf("sip-port=" +sipPort+","+rtpPort+","+mainSipPort);

			nodeLst = document.getElementsByTagName("sip-server");
			// A repeated system-id overwrites the earlier address.
			for (int i = 0; i < nodeLst.getLength(); i++) {
				String sys_id = nodeLst.item(i).getAttributes().getNamedItem("system-id").getNodeValue();
				String ip	  = nodeLst.item(i).getAttributes().getNamedItem("ip").getNodeValue();

				this.sip_server.put(sys_id, ip);
				this.printCnf("sip-svr= sys="+sys_id+", ip="+ip);
			}

			// Topic listeners are added before queue listeners, each group in document order.
			getMQConfiguration(this.mqTopic, document);
			getMQConfiguration(this.mqQueue, document);

			printCnf("initial configurations done.");
		} catch (Exception ex) {
			printCnf(ex.getMessage());
		}
	}

	private void getMQConfiguration(String mq_typ, Document doc)
	{
		NodeList n_lst = doc.getElementsByTagName(mq_typ);

		for (int i = 0; i < n_lst.getLength(); i++) {
			String name = n_lst.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// The element name uppercased gives the receive mode, so a t element yields 'T' and a
			// q element 'Q'.
			String type = n_lst.item(i).getNodeName().toUpperCase();
			String host = n_lst.item(i).getAttributes().getNamedItem("host").getNodeValue();
			String dst  = n_lst.item(i).getAttributes().getNamedItem("destination").getNodeValue();

			MQListener mql = new MQListener();
			// Client IDs combine the name attribute, a hyphen and the client IP.
			mql.setClientID(name+"-"+this.clientIP);
			mql.setHost(host);
			mql.setDestination(dst);
			mql.setReceiveBy(type.toUpperCase().charAt(0));
			this.mq.add(mql);
		}
	}

	private void setClientIP()
	{
		// If the local host cannot be resolved, these loopback defaults remain and become
		// clientIP.
		String l_ip = "127.0.0.1";
		String l_host = "localhost";

		try{
			l_ip = InetAddress.getLocalHost().getHostAddress();
			l_host = InetAddress.getLocalHost().getHostName();
			System.out.println("configuration: client=" + l_ip + ", " + l_host);
		} catch (UnknownHostException ex) {
			System.err.println("configuration: error get client ip" + ex.getMessage());
		}
		this.clientIP = l_ip;
	}

	private void printCnf(String s) {
		System.out.println("configuration: " + s);
	}
}
