package arch.messaging;

import java.nio.ByteBuffer;

/**
 * A message has a sequence and a command, and converts to and from bytes.
 */
public interface IMessage {
	/**
	 * 定义command
	 */
	public static byte EXCEPTION_CMD= 0;
	
	/**
	 * 获得消息的sequence
	 * @return
	 */
	int getSequence();
	
	
	/**
	 * 获取消息命令
	 * @return
	 */
	int getCommand();
	
	/**
	 * 编码消息
	 * @return
	 */
	ByteBuffer encode() throws Exception;
	
	/**
	 * 解码消息。
	 * @param data
	 * @throws Exception
	 */
	void decode(ByteBuffer data) throws  Exception;
	
	/**
	 * Array form of the encoded message; it can throw, just as encode() can.
	 */
	byte[] getEncodedData() throws Exception;
	
}
