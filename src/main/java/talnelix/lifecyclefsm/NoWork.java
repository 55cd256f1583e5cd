package talnelix.lifecyclefsm;

import talnelix.lifecyclefsm.stateexecutor.StateWork;

/**
 * Assigning this makes invoke return true without a warning, unlike a state with no work.
 */
public class NoWork extends StateWork {

    @Override
    public void doWork() throws Exception {
        // Placeholder work for states that need nothing done.
    }
}
