/*
 * Wraps an outgoing request with its send time, resend count and the sender that sent it, so the
 * request can be stored as pending and sent again through the same sender. toResend stamps the
 * current time, lets the request prepare itself for resending and adds one to the count; the other
 * members are plain accessors.
 */
package arch.messaging;

public class PendingMsg {
	/**
	 * Stays 0 after construction until setSendTime or toResend sets it.
	 */
	private long sendTime;//发送时间。
	/**
	 * Held as a byte, so after 127 increments it wraps to -128.
	 */
	private byte resendCount;//重发计数。
	private IRequest request;//请求消息。
	
	/**
	 * 发送请求消息的sender，用于重发时调用.
	 */
	private IMsgSender msgSender;

	/**
	 * 创建PendingMsg实例
	 * @param request	消息内容
	 */
	public PendingMsg(IRequest request,IMsgSender msgSender) {
		this.request=request;
		this.msgSender=msgSender;
	}
	
	public byte getResendCount() {
		return resendCount;
	}
	
	public void setResendCount(byte resendCount) {
		this.resendCount = resendCount;
	}
	
	/**
	 * 当前消息准备重发.设置重发时间。重发次数累加。 
	 */
	public void toResend(){
		sendTime=System.currentTimeMillis();
		request.toResend();
		resendCount++;
	}

	
	public long getSendTime() {
		return sendTime;
	}
	
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	
	public IRequest getRequest() {
		return request;
	}
	
	public void setRequest(IRequest request) {
		this.request = request;
	}
	
	
	public IMsgSender getMsgSender() {
		return msgSender;
	}

	public void setMsgSender(IMsgSender msgSender) {
		this.msgSender = msgSender;
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("sentT=").append(sendTime);
		sb.append(", rc=").append(resendCount);
		sb.append(", req:").append(request.toString());
		return sb.toString();
	}
	
}
