/*
 * Callback interface receiving a LifeCycleExitForcedEvent through its single handler method.
 */
package talnelix.lifecyclefsm.events;

public interface LifeCycleExitForcedEventListener {
	
	public void handleLifeCycleExitForcedEvent(final LifeCycleExitForcedEvent fe);
	
}
