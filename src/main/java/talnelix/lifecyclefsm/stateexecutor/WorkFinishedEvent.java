/*
 * Event carrying the StateWork; fired after each run, failed or not.
 */
package talnelix.lifecyclefsm.stateexecutor;

import java.util.EventObject;

public class WorkFinishedEvent extends EventObject {
	
	public WorkFinishedEvent(StateWork source) {
		super(source);
	}

	
}
