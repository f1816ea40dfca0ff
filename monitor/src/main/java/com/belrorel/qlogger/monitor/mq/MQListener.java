/*
 * Receives XML text messages from a com.sun.messaging broker and turns them into SpeechMonitor
 * updates. The setters for host, client ID, receive mode and destination must run before
 * openConnection. openConnection builds the factory, connection, session and consumer, then
 * registers this object as the listener and starts delivery. Each message arrives in onMessage,
 * which parses it; for call events it fills the shared mq_info table through collectMQInfo and
 * passes the table to the monitor. For the monitor's own agent, a connect event also configures
 * SIP and starts listening, and a disconnect event stops it, while closeConnection releases the
 * JMS resources.
 */
package com.belrorel.qlogger.monitor.mq;

import com.belrorel.qlogger.monitor.SpeechMonitor;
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

public class MQListener implements MessageListener{

    public ConnectionFactory connectionFactory;
    public Connection connection;
    public Session session;
    public MessageConsumer msgConsumer;
    public String Host;
    public String ClientID;
    public String Topic;
    public String Queue;

    /**
     * Set through setReceiveBy: 'Q' consumes from a queue and 'T' from a topic, each named by dst,
     * and no other value creates a consumer.
     */
    private char receiveby;
    private String dst;
    /**
     * Call types that onMessage acts on; a qlogger message with any other type attribute is parsed
     * and then ignored.
     */
    private ArrayList qlogger_type = null; 
    /**
     * Agent of the most recent accepted call event, overwritten by each one.
     */
    private String agent_id = null;

    private SpeechMonitor sp_monit = null;
    /**
     * One table is reused for every call event: collectMQInfo overwrites the same ten keys each
     * time, and this same instance is handed to the monitor, so its contents reflect the latest
     * event collected.
     */
    private Hashtable <String, String> mq_info = new Hashtable();

    public MQListener() {
        qlogger_type = new ArrayList();
        qlogger_type.add("connected");
        qlogger_type.add("disconnected");
        qlogger_type.add("xfer");
    }

    public void openConnection(final SpeechMonitor sp_monit) {
        this.sp_monit = sp_monit;
        // Connection setup runs inside doPrivileged, so it executes with this code's own
        // permissions rather than those of the code that called it.
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    connectionFactory = new ConnectionFactory();
                    // imqAddressList takes the broker address from Host, and imqReconnectEnabled
                    // lets the client reconnect after the link to the broker drops.
                    connectionFactory.setProperty("imqAddressList", Host);
                    connectionFactory.setProperty("imqReconnectEnabled", "true");
                    connection = connectionFactory.createConnection();
                    connection.setClientID(ClientID);
                    // The session is non-transacted with auto-acknowledge, so each message counts
                    // as acknowledged once onMessage returns.
                    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    switch (receiveby) {
                        case 'Q':
                            msgConsumer = session.createConsumer(new com.sun.messaging.Queue(dst));
                            break;
                        case 'T':
                            msgConsumer = session.createConsumer(new com.sun.messaging.Topic(dst));
                            break;
                    }
                } catch (JMSException e) {
                    // Any JMS failure during setup is fatal: the user sees the cause in a dialog,
                    // and then the whole process exits.
                    String err_msg = "Can not connect to message queue!!" + "\nSpeech monitor will be closed automatically" + "\n\ncuase:\n" + e.getMessage();
                    JOptionPane.showMessageDialog(null, err_msg, "Error!", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                return null;
            }
        });
        try {
            // The listener is set before start, so delivery only begins once a handler exists.
            msgConsumer.setMessageListener(this);
            connection.start();
            System.out.println("<MQ> message queue connected");
            System.out.println("\tAddress List : " + Host);
            System.out.println("\tDestination : " + dst);
            System.out.println("\tClient ID : " + ClientID);
            System.out.println("\tMessage Type : " + receiveby);

        } catch (JMSException jmsex) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            jmsex.printStackTrace(writer);
            writer.close();
            System.out.println("[ ERROR ] <MQ> '" + dst + "' open connection error! :: " + stacktrace.toString());
        }

    }

    @Override
    public void onMessage(Message msg) {
        String inMq = null;
        InputStream inputStream= null;
        
        try {
            // A message that is not a TextMessage throws ClassCastException here, and the catch
            // below logs it. The raw text stays in inMq so that it can be logged on failure.
            inMq = ((TextMessage) msg).getText();
            inMq = inMq.replaceAll("<->", "nil");
            inputStream= new ByteArrayInputStream(inMq.getBytes("UTF-8"));

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities in incoming messages
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            doc.getDocumentElement().normalize();

            // The root element picks the handler: a qlogger root carries call events and a keyword
            // root carries keyword counts, while any other root is dropped without a log line.
            String node_name = doc.getDocumentElement().getNodeName();
            if(node_name.equals("qlogger")) {

                // Only the first callinfo element is read. A missing element or attribute raises
                // NullPointerException, which is logged like any other failure.
                NodeList node = doc.getElementsByTagName("callinfo");
                String type = node.item(0).getAttributes().getNamedItem("type").getNodeValue();

                if (qlogger_type.contains(type)) {
                    agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();

                    collectMQInfo(node, type);
                    // Every accepted event updates the agent's status, whichever agent it is. The
                    // steps below run only for the agent this monitor watches, and an xfer event
                    // goes no further.
                    sp_monit.change_agent_status(type, agent_id, mq_info);

                    if (sp_monit.getAgentID().equals(agent_id)) {
                        if (type.equals("connected")) {
                            // sys, dev, chn and sip_port must be numeric. A NumberFormatException
                            // here is logged, but the status change above has already been
                            // applied.
                            sp_monit.addSipConfig(Integer.parseInt(mq_info.get("sys")),
                                                    Integer.parseInt(mq_info.get("dev")),
                                                    Integer.parseInt(mq_info.get("chn")));
                            sp_monit.setSipConfig(mq_info.get("sip_server"),
                                                    Integer.parseInt(mq_info.get("sip_port")));
                            sp_monit.startListening();
                            sp_monit.change_currentcall_status(mq_info);
                        } else if (type.equals("disconnected")) {
                            sp_monit.stopListening();
                        }
                    }
                }

            } 
            else if (node_name.equals("keyword")) {
                // getElementsByTagName also matches the root element, so item 0 is the keyword
                // root itself.
                NodeList node = doc.getElementsByTagName("keyword");
                String agent_id = node.item(0).getAttributes().getNamedItem("agentid").getNodeValue();
                String k_type = node.item(0).getAttributes().getNamedItem("keywordtype").getNodeValue();

                sp_monit.updateKeywordAmount(agent_id, k_type);
            }
        } catch (Exception ex) {
                StringWriter stacktrace = new StringWriter();
                PrintWriter writer = new PrintWriter(stacktrace);
                ex.printStackTrace(writer);
                writer.close();
            
            System.out.println("[ ERROR ] <MQ> '" + dst + "' receive mq error! :: \n" + inMq + "\n" + stacktrace.toString());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }catch (IOException ex) {
                StringWriter stacktrace = new StringWriter();
                PrintWriter writer = new PrintWriter(stacktrace);
                ex.printStackTrace(writer);
                writer.close();

                System.out.println("[ ERROR ] <MQ> '" + dst + "' close input stream error! :: " + stacktrace.toString());
            }
        }

    }

    /**
     * Copies the attributes of the first element in node into mq_info. For an xfer event the
     * direction comes from xfertype and the numbers from xferani and xferdnis; for any other type
     * they come from calltype, ani and dnis. For example, type "connected" makes the prefix empty,
     * so ani is read from the attribute named ani. Every attribute must exist, otherwise a
     * NullPointerException reaches the catch in onMessage.
     */
    public void collectMQInfo(NodeList node, String type) {
        String call_type_node = (type.equals("xfer") ? "xfertype": "calltype");
        type = (type.equals("xfer") ? "xfer": "");

        mq_info.put("sys", node.item(0).getAttributes().getNamedItem("systemid").getNodeValue());
        mq_info.put("dev", node.item(0).getAttributes().getNamedItem("deviceid").getNodeValue());
        mq_info.put("chn", node.item(0).getAttributes().getNamedItem("chanid").getNodeValue());
        mq_info.put("call_id", node.item(0).getAttributes().getNamedItem("callid").getNodeValue());
        mq_info.put("call_dir", node.item(0).getAttributes().getNamedItem(call_type_node).getNodeValue());
        mq_info.put("st_time", node.item(0).getAttributes().getNamedItem("starttime").getNodeValue());
        mq_info.put("ani", format_phone(node.item(0).getAttributes().getNamedItem(type+"ani").getNodeValue()));
        mq_info.put("dnis", format_phone(node.item(0).getAttributes().getNamedItem(type+"dnis").getNodeValue()));
        mq_info.put("sip_server", node.item(0).getAttributes().getNamedItem("sipserver").getNodeValue());
        mq_info.put("sip_port", node.item(0).getAttributes().getNamedItem("sipport").getNodeValue());
    }

    /**
     * Drops the leading digit when the whole number is a 9 or 5 followed by 4 to 10 digits.
     * "91234567" becomes "1234567", while "9123" (only three digits after) and "41234" come back
     * unchanged.
     */
    private String format_phone(String phone_num) {
        if (phone_num.matches("(^9|^5)(\\d{4,10})")) {
            return phone_num.substring(1);
        } else {
            return phone_num;
        }
    }

    /**
     * Requires a prior openConnection; a JMS failure is logged rather than thrown.
     */
    public void closeConnection() {
        try {
            connection.close();
            session.close();
            msgConsumer.close();
            System.out.println("[ INFO  ] <MQ> '" + dst + "' Message Listener :: disconnected");

        } catch (JMSException jmsex) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            jmsex.printStackTrace(writer);
            writer.close();
            System.out.println("[ ERROR  ] <MQ> '" + dst +"' Message Listener :: disconnected Error! :: " + stacktrace.toString());
        }
    }

    public void setHost(String host) {
        Host = host;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public void setReceiveBy(char receiveby) {
        this.receiveby = receiveby;
    }

    public void setDestination(String dst) {
        this.dst = dst;
    }

}
