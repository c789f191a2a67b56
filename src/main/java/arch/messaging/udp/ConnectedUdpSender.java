/*
 * Sends messages over a connected UDP channel, first registering requests that have a timeout with
 * the pending manager. Writes are skipped without error while the channel is not connected.
 */
package arch.messaging.udp;

import arch.messaging.IMessage;
import arch.messaging.IMsgSender;
import arch.messaging.IPendingMgr;
import arch.messaging.IRequest;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;

import java.nio.channels.DatagramChannel;

/**
 * 用于连接上的消息发送。
 *
 */
public class ConnectedUdpSender implements IMsgSender {
			
	private DatagramChannel channel;
	
	
	/**
	 * 挂起请求管理器.
	 */
	IPendingMgr pendingMgr;
	
	
	public ConnectedUdpSender(DatagramChannel channel,IPendingMgr pendingMgr){
		this.channel=channel;
		this.pendingMgr=pendingMgr;
	}
	
	
	public void send(IMessage msg) throws Exception {		
		if(channel.isConnected()){
			channel.write(msg.encode());
		}
	}

	public void sendRes(IResponse msg,int reqSequence) throws Exception {		
		msg.toSendRes(reqSequence);
		send(msg);
	}

	public boolean sendReq(IRequest req) throws Exception{
		boolean r=true;
		
		// A timeout of zero or less means no tracking and a true result; otherwise the request
		// goes out only if put accepted it, and put's answer is returned.
		if(req.getTimeout()>0){
			r=pendingMgr.put(new PendingMsg(req,this));
			if(r) send(req);
		}else{
			send(req);
		}
		
		return r;
	}
	
}
