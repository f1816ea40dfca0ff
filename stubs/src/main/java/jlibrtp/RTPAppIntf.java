/*
 * Stand-in for the jlibrtp library, which no registry serves: the application side of an
 * RTPSession, handed each received payload.
 */
package jlibrtp;

public interface RTPAppIntf
{
	void receiveData(DataFrame frame, Participant participant);
}
