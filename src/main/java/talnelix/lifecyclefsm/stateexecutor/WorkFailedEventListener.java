/*
 * Receives WorkFailedEvent after the finished event, only for runs that failed.
 */
package talnelix.lifecyclefsm.stateexecutor;

public interface WorkFailedEventListener {
	
	public void handleWorkFailedEvent(final WorkFailedEvent fe);
	
}
