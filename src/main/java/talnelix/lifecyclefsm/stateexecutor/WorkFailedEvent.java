/*
 * Event carrying the StateWork; StateExecutor fires it after a failed run.
 */
package talnelix.lifecyclefsm.stateexecutor;

import java.util.EventObject;

public class WorkFailedEvent extends EventObject {
	
	public WorkFailedEvent(StateWork source) {
		super(source);
	}
}
