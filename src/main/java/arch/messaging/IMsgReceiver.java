package arch.messaging;

/**
 * Handlers get the IMsgSender with each message, and its sendRes can send replies.
 */
public interface IMsgReceiver {

	/**
	 * 接收到消息
	 * @param msg
	 */
	void onMsgReceived(IMessage msg,IMsgSender sender);
}
