/*
 * Receives WorkFinishedEvent after doWork, before any failed or warnings event.
 */
package talnelix.lifecyclefsm.stateexecutor;

public interface WorkFinishedEventListener {
	
	public void handleWorkFinishedEvent(final WorkFinishedEvent fe);
	
}
