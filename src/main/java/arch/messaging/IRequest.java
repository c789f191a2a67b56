package arch.messaging;

/**
 * A sender registers a request for resend tracking only when getTimeout() is above zero.
 */
public interface IRequest extends IMessage {
	
	/**
	 * 准备第一次发送请求
	 */
	void toSendReq(int timeout);
	
	/**
	 * 准备重发。
	 */
	void toResend();
	
	
	/**
	 * 获取消息超时设置。
	 * @return
	 */
	int getTimeout();
	
	/**
	 * 获取消息的重发限制。
	 * @return
	 */
	int getResendLimit();
	
}
