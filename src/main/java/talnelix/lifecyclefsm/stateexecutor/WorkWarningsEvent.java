/*
 * Event carrying the StateWork; fired after a successful run that added warnings.
 */
package talnelix.lifecyclefsm.stateexecutor;

import java.util.EventObject;

public class WorkWarningsEvent extends EventObject {

	public WorkWarningsEvent(StateWork source) {
		super(source);
	}

}
