package arch.messaging;

/**
 * 发送消息接口。
 *
 */
public interface IMsgSender {

	/**
	 * 发送消息。
	 * @param msg
	 * @throws Exception
	 */
	void send(IMessage msg) throws Exception;
	
	/**
	 * 发送响应
	 * @param msg
	 * @param reqSequence
	 * @throws Exception
	 */
	void sendRes(IResponse msg,int reqSequence) throws Exception;
	
	/**
	 * 发送请求
	 * @param req
	 * @throws Exception
	 */
	boolean sendReq(IRequest req) throws Exception;
	
}
