/*
 * Event carrying the StateWork; fired just before the work's doWork runs.
 */
package talnelix.lifecyclefsm.stateexecutor;

import java.util.EventObject;

public class WorkStartedEvent extends EventObject {
	
	public WorkStartedEvent(StateWork source) {
		super(source);
	}
	
}
