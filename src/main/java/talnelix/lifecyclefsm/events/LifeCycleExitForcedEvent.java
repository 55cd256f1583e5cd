/*
 * Event object whose source is a LifeCycleFSM; it carries no other data.
 */
package talnelix.lifecyclefsm.events;

import talnelix.lifecyclefsm.LifeCycleFSM;

import java.util.EventObject;

public class LifeCycleExitForcedEvent extends EventObject {

	
	public LifeCycleExitForcedEvent(LifeCycleFSM source) {
		super(source);
	}

	

}
