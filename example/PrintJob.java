import tenx.common.job.IStoppableJob;

/**
 * An example job. Its data "text" or "text:seconds": it prints the text, then takes that many
 * seconds to end, or less when a stop command comes.
 */
public class PrintJob implements IStoppableJob {

	private final String _id;
	private final String _groupId;
	private final String _data;
	private volatile boolean _stopped = false;

	public PrintJob(String id, String groupId, String data) {
		_id = id;
		_groupId = groupId;
		_data = data;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public String getGroupId() {
		return _groupId;
	}

	@Override
	public void execute() throws Exception {
		String[] parts = _data.split(":");
		System.out.println("PrintJob " + _id + " prints : " + parts[0]);
		long end = System.currentTimeMillis() + 1000L * (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
		while (!_stopped && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Override
	public void stop() {
		_stopped = true;
	}
}
