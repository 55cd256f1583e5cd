/*
 * Receives WorkWarningsEvent; it is not fired for a run that failed.
 */
package talnelix.lifecyclefsm.stateexecutor;

public interface WorkWarningsEventListener {

	public void handleWarningsProducedEvent(final WorkWarningsEvent fe);
}
