/*
 * Stand-in for the call recorder's event side: sends one XML text message to a topic (T) or a
 * queue (Q) on the OpenMQ broker.
 * Usage: Publisher <broker host:port> T|Q <destination> <xml>
 */
package stubs;

import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Queue;
import com.sun.messaging.Topic;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

public class Publisher
{
	public static void publish(String host, char type, String destination, String xml) throws JMSException
	{
		ConnectionFactory factory = new ConnectionFactory();
		factory.setProperty("imqAddressList", host);
		Connection connection = factory.createConnection();
		try
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination to = type == 'Q' ? new Queue(destination) : new Topic(destination);
			session.createProducer(to).send(session.createTextMessage(xml));
			System.out.println("publisher: sent to " + (type == 'Q' ? "queue " : "topic ") + destination);
		}
		finally
		{
			connection.close();
		}
	}

	public static void main(String[] args) throws JMSException
	{
		publish(args[0], args[1].charAt(0), args[2], args[3]);
	}
}
