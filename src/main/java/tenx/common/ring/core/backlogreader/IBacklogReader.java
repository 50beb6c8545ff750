/*
 * Pulls backlog items one at a time, then settles each by id: unread, delete, abandon or delay;
 * close ends the reader.
 */
package tenx.common.ring.core.backlogreader;

import tenx.common.ring.common.IBacklogItem;

public interface IBacklogReader {
	public IBacklogItem next() throws Exception;
	public void unread(String id) throws Exception;
	public void delete(String id) throws Exception;
	public void abandon(String id) throws Exception;
	public void delay(String id, int num) throws Exception;
	public void close() throws InterruptedException;
}
