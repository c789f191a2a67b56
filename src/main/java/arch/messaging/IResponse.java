package arch.messaging;

/**
 * The sender calls toSendRes with the request's sequence before it writes the response.
 */
public interface IResponse extends IMessage {
	
	/**
	 * 发送应答消息
	 * @param reqSequence
	 */
	void toSendRes(int reqSequence);
}
