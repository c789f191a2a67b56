package arch.messaging;

/**
 * Tracks requests that await a reply; lookups and removal are keyed by the response.
 */
public interface IPendingMgr {

	/**
	 * 
	 * @param response
	 * @return
	 */
	PendingMsg get(IResponse response);
	
	
	
	/**
	 * 放入请求消息。
	 * @param msg
	 * @return
	 */
	boolean put(PendingMsg msg);
	
	
	/**
	 * 移除。
	 * @param response
	 * @return
	 */
	PendingMsg remove(IResponse response);
}
