/*
 * Stand-in for the jlibrtp library, which no registry serves: the sender of a packet. No member of
 * it is used here.
 */
package jlibrtp;

public class Participant
{
}
