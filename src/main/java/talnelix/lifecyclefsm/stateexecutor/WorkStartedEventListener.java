/*
 * Receives WorkStartedEvent after outputs are cleared, before the work runs.
 */
package talnelix.lifecyclefsm.stateexecutor;

public interface WorkStartedEventListener {
	
	public void handleWorkStartedEvent(final WorkStartedEvent fe);
	
}
