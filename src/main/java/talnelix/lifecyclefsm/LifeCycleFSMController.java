package talnelix.lifecyclefsm;

import talnelix.lifecyclefsm.stateexecutor.StateWork;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LifeCycleFSMController {

    protected static final Logger _logger =
            Logger.getLogger(LifeCycleFSMController.class.getName());
    protected LifeCycleFSM _lfsm;

    public static Logger getLogger() {
        return _logger;
    }

    /**
     * stop() only clears the running flag; if it throws, for example when no FSM is bound, that is
     * logged too. The work's exceptions are always logged.
     */
    protected void unifiedErrorControl(StateWork work) {
        try {

            getLfsm().stop();
        } catch (Exception e) {
            _logger.log(Level.SEVERE,
                        "Exceptions got in unified Error Control Method." +
                        e.toString());
        }
        if (!work.getWorkExceptions().isEmpty()) {
            for (Exception ex : work.getWorkExceptions()) {
                _logger.log(Level.SEVERE, ex.toString());
            }
        }

    }

    public LifeCycleFSM getLfsm() {
        return _lfsm;
    }

    public void setLfsm(LifeCycleFSM lfsm) {
        this._lfsm = lfsm;
    }

    /**
     * Called repeatedly by LifeCycleFSM.run until stopped; thrown exceptions are logged and the
     * loop goes on.
     */
    public abstract void controlCycle() throws Exception;

}
