/*
 * Subscribes to a message broker destination and turns its XML call and keyword notifications into
 * calls on a CallMonitor. The setters for host, client ID, destination kind and destination name
 * must all run before openConnection, which builds the connection, session and consumer and then
 * registers this object as the listener. Each message arrives in onMessage, which parses the XML
 * and branches on its root element. For call events, collectMQInfo fills the shared mq_info table,
 * and the monitor receives it; messages for the monitor's own operator also drive SIP setup and
 * listening.
 */
package com.belrorel.qlogger.monitor.mq;

import com.peldato.callmonitor.CallMonitor;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Queue;
import com.sun.messaging.Topic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * @class MQListener
 * @brief MQ 리스너
 */
public class MQListener implements MessageListener
{
	public ConnectionFactory connectionFactory;
	public Connection connection;
	public Session session;
	public MessageConsumer msgConsumer;
    
	public String Host;
	public String ClientID;
	public String Topic;
	public String Queue;
    
	
    /**
     * Destination kind read by openConnection: 'Q' builds a Queue and 'T' builds a Topic from dst.
     */
    private char receiveby;
    private String dst;
    
	/**
	 * Callinfo types that onMessage acts on; any other type is ignored without logging.
	 */
	private ArrayList qlogger_type = null;
    
    private String agent_id = null;
    private CallMonitor sp_monit = null;
	/**
	 * One table reused for every message and handed to the monitor each time, so keys not written
	 * by the latest message keep earlier values.
	 */
	private Hashtable<String, String> mq_info = new Hashtable<String, String>();
	
	/**
    * @brief 생성자
    */
	public MQListener()
	{
		this.qlogger_type = new ArrayList();
		this.qlogger_type.add("connected");
		this.qlogger_type.add("disconnected");
		this.qlogger_type.add("xfer");
	}
	
	
	/**
	 * @brief 연결수립
	 */
	public void openConnection(
			final CallMonitor sp_monit)
	{
		long stime = System.currentTimeMillis();
		
		this.sp_monit = sp_monit;
		
		// Runs the setup with this class's own permissions rather than those of every caller on
		// the stack.
		AccessController.doPrivileged(new PrivilegedAction()
		{
			@Override
			public Object run()
			{
				try
				{
					connectionFactory = new ConnectionFactory();
					connectionFactory.setProperty("imqAddressList", Host);
					// Lets the client reconnect by itself after the broker link drops.
					connectionFactory.setProperty("imqReconnectEnabled", "true");
					
					connection = connectionFactory.createConnection();
					connection.setClientID(ClientID);
					
					session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					
					switch (receiveby)
					{
						case 'Q':		msgConsumer = session.createConsumer(new Queue(dst));
								break;
						case 'T':		msgConsumer = session.createConsumer(new Topic(dst));
								break;
					}
				}
				catch (JMSException ex)
				{
					// Any setup failure shows a dialog and then ends the whole process with status
					// 0, so openConnection never returns after such a failure.
					String err_msg = "Can not connect to message queue!!" + 
						"\nSpeech monitor will be closed automatically" + 
						"\n\ncuase:\n" + ex.getMessage();
					
					JOptionPane.showMessageDialog(null, err_msg, "Error!", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
				
				return null;
			}
		});
		

		try
		{
			// The listener is set before start because the connection delivers no messages until
			// start() is called.
			msgConsumer.setMessageListener(this);
			
			connection.start();
			
			System.out.println("mqlistener: MQ connected");
			System.out.println("	Address List: " + Host);
			System.out.println("	Destination: " + dst);
			System.out.println("	Client ID: " + ClientID);
			System.out.println("	Message Type: " + receiveby);
		}
		catch (JMSException ex)
		{
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			ex.printStackTrace(writer);
			writer.close();
			System.err.println("mqlistenner: MQ open connection error \n" + stacktrace.toString());
		}
		
		System.out.println("mqlistener: mq connections completed in "
			+ (System.currentTimeMillis()-stime) + " msec.");
		
		return;
	}
	
    /**
    * @brief 메세지 입수
    */   
	@Override
	public void onMessage(Message msg)
	{
		InputStream inputStream = null;
		String inMq = null;
		
		try
		{
			// A message that is not a TextMessage throws here and only reaches the log in the
			// catch below.
			inMq = ((TextMessage)msg).getText();
			
			/*
			 * 수신한 메시지내 특수문자 변환
			 *  1. <-> ==> nil
			 */ 
			inMq = inMq.replaceAll("<->", "nil");
		
			/*
			 * String to InputStream
			 */
			inputStream = new ByteArrayInputStream(inMq.getBytes("UTF-8"));
			
            /*
             * XML Parsing (external entities and DTDs are not loaded)
             */
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTDs stay unloaded, so the
			// parse depends only on the message text.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = 
				documentBuilderFactory.newDocumentBuilder();
			
			Document document = documentBuilder.parse(inputStream);
			// Merges adjacent text nodes, so attribute and text reads see one node each.
			document.getDocumentElement().normalize();   
			String node_name = document.getDocumentElement().getNodeName();
		
			if(node_name.equals("qlogger"))
			{
				NodeList node = document.getElementsByTagName("callinfo");
				// Only the first callinfo element counts; if there is none, or it has no type
				// attribute, item(0) or getNamedItem returns null and the call throws into the
				// catch.
				String type = node.item(0).getAttributes().getNamedItem("type").getNodeValue();
				
				if (this.qlogger_type.contains(type))
				{
					this.agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();
					
					collectMQInfo(node, type);
					
					// Every accepted call event goes to the monitor, whichever agent it concerns;
					// the branch below handles only the monitor's own operator.
					sp_monit.onCallChangeStatus(type, agent_id, mq_info);
					
					if(sp_monit.getOperatorId().equals(agent_id))
					{
						System.out.println("callmonitor: received message of " + this.agent_id);
						System.out.println("callmonitor: message call status is " + type);
						System.out.println("csllmonitor: callinfo-call_id=" + mq_info.get("call_id"));
						System.out.println("csllmonitor: callinfo-start_time=" + mq_info.get("st_time"));
						System.out.println("csllmonitor: callinfo-cd=" + mq_info.get("call_dir"));
						System.out.println("csllmonitor: callinfo-s/d/c=" + mq_info.get("sys") 
							+ "/" + mq_info.get("dev") 
							+ "/" + mq_info.get("chn"));
						
						if (type.equals("connected"))
						{
							// The SIP target is rebuilt from this message; sys, dev, chn and
							// sip_port must be integer strings, or parseInt throws and the rest of
							// this branch is skipped.
							sp_monit.clearSipConfig();
							sp_monit.addSipConfig(
								Integer.parseInt(mq_info.get("sys")),
								Integer.parseInt(mq_info.get("dev")),
								Integer.parseInt(mq_info.get("chn")));
							sp_monit.setSipConfig(mq_info.get("sip_server"), Integer.parseInt(mq_info.get("sip_port")));
							
							sp_monit.onCurrentCallChangeStatus(mq_info);
							
							System.out.println("callmonitor: monitor status =" + sp_monit.autoConnectSip);
							
							// With auto-connect on, the monitor starts listening; otherwise it is
							// only told that listening has stopped.
							if (sp_monit.autoConnectSip)
								sp_monit.startListening();
							else
								sp_monit.onListeningStopped();
						}
						else if(type.equals("xfer"))
						{
							sp_monit.onCurrentCallXferStatus(mq_info);
						}
						else if(type.equals("disconnected"))
						{
							sp_monit.onCurrentCallChangeStatus(mq_info);
							if (sp_monit.autoConnectSip)
								sp_monit.stopListening();
							else
								sp_monit.onListeningStopped();
						}
						else
						{
							System.err.print("callmonitor: error unknown call_status for " + type);
						}
					}
				}
			}
			else
			{
				if(node_name.equals("keyword"))
				{
					NodeList node = document.getElementsByTagName("keyword");
					// A local variable, so keyword messages leave the agent_id field unchanged.
					String agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();
					String k_type = node.item(0).getAttributes().getNamedItem("keywordtype").getNodeValue();
					
					sp_monit.onKeywordNotification(agent_id, k_type);
				}
			}
		}
		catch(Exception ex)
		{
			// Logs the raw message text next to the trace, so an unparsable payload can be read
			// from the log.
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			ex.printStackTrace(writer);
			writer.close();
			
			System.out.println("[ ERROR ] <MQ> '" + dst + "' receive mq error! :: \n"
				+ inMq + "\n"
				+ stacktrace.toString());
			
		}
		finally // do always
		{
			// Runs after both success and failure, so the stream is closed whichever way parsing
			// ended.
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException ex)
			{
				StringWriter stacktrace = new StringWriter();
				PrintWriter writer = new PrintWriter(stacktrace);
				ex.printStackTrace(writer);
				writer.close();
				
				System.out.println("[ ERROR ] <MQ> '" + dst + "' close input stream error! :: "
					+ stacktrace.toString());
			}
		}
	}
        
	/**
	 * Copies the attributes of the first callinfo element into mq_info; type selects the attribute
	 * names used.
	 */
	public void collectMQInfo(NodeList node, String type)
	{
		
		String call_type_node = "";
		// A transfer event takes its direction from xfertype, and every other type takes it from
		// calltype.
		if (type.equals("xfer"))
			call_type_node = "xfertype";
		else
			call_type_node = "calltype";
		
		mq_info.put("type", type);
		// Type is reused as an attribute prefix: "xfer" reads xferani and xferdnis, while
		// "connected" gets an empty prefix and reads ani and dnis.
		type = type.equals("xfer") ? "xfer" : "";
		
		// A required attribute that is missing makes getNamedItem return null and getNodeValue
		// throw, which onMessage catches and logs; only sipserver and sipport are optional.
		mq_info.put("sys", node.item(0).getAttributes().getNamedItem("systemid").getNodeValue());
		mq_info.put("dev", node.item(0).getAttributes().getNamedItem("deviceid").getNodeValue());
		mq_info.put("chn", node.item(0).getAttributes().getNamedItem("chanid").getNodeValue());
		mq_info.put("call_id", node.item(0).getAttributes().getNamedItem("callid").getNodeValue());
		mq_info.put("call_dir", node.item(0).getAttributes().getNamedItem(call_type_node).getNodeValue());
		mq_info.put("st_time", node.item(0).getAttributes().getNamedItem("starttime").getNodeValue());
		mq_info.put("ani", format_phone(node.item(0).getAttributes().getNamedItem(type+"ani").getNodeValue()));
		mq_info.put("dnis", format_phone(node.item(0).getAttributes().getNamedItem(type+"dnis").getNodeValue()));
		
		// When sipserver or sipport is absent, the earlier value, if any, stays in mq_info.
		if(node.item(0).getAttributes().getNamedItem("sipserver") != null)
			mq_info.put("sip_server", node.item(0).getAttributes().getNamedItem("sipserver").getNodeValue());
		if(node.item(0).getAttributes().getNamedItem("sipport") != null)
			mq_info.put("sip_port", node.item(0).getAttributes().getNamedItem("sipport").getNodeValue());
		// Holds the same type attribute already stored under "type".
		mq_info.put("sts", node.item(0).getAttributes().getNamedItem("type").getNodeValue());
		mq_info.put("voicefile", node.item(0).getAttributes().getNamedItem("voicefileurl").getNodeValue());
	}
        
	private String format_phone(String phone_num)
	{
		// The whole number must be a 9 or a 5 followed by 4 to 10 digits for the first digit to be
		// dropped: "95551234" becomes "5551234", while "9123" (only three digits after the 9)
		// stays as it is.
		if (phone_num.matches("(^9|^5)(\\d{4,10})"))
			phone_num = phone_num.substring(1);
		
		return phone_num;
	}
	
	
	/**
	 * @brief 연결중지
	 */
	public void closeConnection()
	{
		try
		{
			// The connection is closed first, and closing it also closes its session and consumer,
			// so the two closes after it act on objects that are already closed.
			connection.close();
			session.close();
			msgConsumer.close();
			
			System.out.println("[ INFO  ] <MQ> '" + dst + "' Message Listener :: disconnected");
		}
		catch (JMSException ex)
		{
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			ex.printStackTrace(writer);
			writer.close();
			System.out.println("[ ERROR  ] <MQ> '" + dst + "' Message Listener :: disconnected Error! :: "
				+ stacktrace.toString());
		}
	}
	
	
	/**
	 * @brief IP 설정
	 */
	public void setHost(String host)
	{
		// Used as the broker address list when openConnection builds the factory.
		this.Host = host;
	}
	
	
	/**
	 * @brief Cilent ID
	 */
	public void setClientID(String clientID)
	{
		this.ClientID = clientID;
	}
	
	/**
	 * @brief Message Type
	 */
	public void setReceiveBy(char receiveBy)
	{
		this.receiveby = receiveBy;
	}
	
	
	/**
	 * @brief Destination
	 */
	public void setDestination(String topicName)
	{
		// Names a queue or a topic, depending on the value given to setReceiveBy.
		this.dst = topicName;
	}
}
