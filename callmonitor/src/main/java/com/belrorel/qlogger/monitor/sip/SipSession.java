package com.belrorel.qlogger.monitor.sip;

import com.belrorel.qlogger.monitor.rtp.RtpReceiver;

import javax.sip.Dialog;

/**
 * One listening call: its dialog and the RTP receiver that plays its audio.
 */
public class SipSession
{
	private RtpReceiver rtpReceiver = null;
	private Dialog currentDialog = null;

	public RtpReceiver getRtpReceiver()
	{
		return rtpReceiver;
	}

	public void setRtpReceiver(RtpReceiver rtpReceiver)
	{
		this.rtpReceiver = rtpReceiver;
	}

	public Dialog getCurrentDialog()
	{
		return currentDialog;
	}

	public void setCurrentDialog(Dialog dialog)
	{
		this.currentDialog = dialog;
	}
}
