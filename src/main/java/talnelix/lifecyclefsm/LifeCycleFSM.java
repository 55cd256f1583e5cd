/*
 * Drives a Commons SCXML state machine in which each state can carry a piece of work. A
 * controller's cycle runs in a loop, and work events are passed on to registered listeners. On the
 * first invoke, a StateExecutor is created for each State child of the machine. Each executor
 * registers this machine for its started, finished, failed and warnings events, and the machine
 * re-fires them to its own listener lists. Each invoke copies the previous work's outputs into the
 * next work's inputs before running it, so data passes from state to state. run() repeats the
 * controller's controlCycle until the running flag is cleared, so a controller must be set
 * beforehand.
 */
package talnelix.lifecyclefsm;

import talnelix.lifecyclefsm.events.LifeCycleExitForcedEvent;
import talnelix.lifecyclefsm.events.LifeCycleExitForcedEventListener;
import talnelix.lifecyclefsm.stateexecutor.StateExecutor;
import talnelix.lifecyclefsm.stateexecutor.StateWork;
import talnelix.lifecyclefsm.stateexecutor.WorkFailedEvent;
import talnelix.lifecyclefsm.stateexecutor.WorkFailedEventListener;
import talnelix.lifecyclefsm.stateexecutor.WorkFinishedEvent;
import talnelix.lifecyclefsm.stateexecutor.WorkFinishedEventListener;
import talnelix.lifecyclefsm.stateexecutor.WorkStartedEvent;
import talnelix.lifecyclefsm.stateexecutor.WorkStartedEventListener;
import talnelix.lifecyclefsm.stateexecutor.WorkWarningsEvent;
import talnelix.lifecyclefsm.stateexecutor.WorkWarningsEventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.scxml.env.AbstractStateMachine;
import org.apache.commons.scxml.model.State;

public class LifeCycleFSM extends AbstractStateMachine implements
                                                       Runnable,
                                                       WorkStartedEventListener,
                                                       WorkFinishedEventListener,
                                                       WorkFailedEventListener,
                                                       WorkWarningsEventListener {

    private static final Logger _logger = Logger.getLogger(LifeCycleFSM.class.getName());
    /**
     * Raw listener lists, one per event kind. The add, remove and fire methods all synchronize on
     * this instance, so registration cannot interleave with a fire loop.
     */
    private List _workStartedListeners = new ArrayList();
    private List _workFinishedListeners = new ArrayList();
    private List _workFailedListeners = new ArrayList();
    private List _workWarningsListeners = new ArrayList();
    private List _lifeCycleExitForcedListeners = new ArrayList();

    // data management

    /**
     * Reference to global data structure
     */
    private Map<String, Object> _globals;
    /**
     * Stays null until the first invoke whose work completes. It then holds a new HashMap built
     * from that work's outputs, so later changes to the work's own output map do not alter what
     * the next state receives.
     */
    private Map<String, Object> _lastExecutedWorkOutput;

    /**
     * Created only by startRemoteDebugServer.
     */
    private SCXMLListenerSocketServer _fsmStateServer;
    private LifeCycleFSMController _controller;
    private boolean _debugMessages = false;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop in run().
     */
    private volatile boolean _running = false;

    /* *** Components Storage **** */
    private Map<String, StateExecutor> _stateExecutors;

    public LifeCycleFSM(String scxmlFileName) {
        // Class.getResource resolves a name without a leading slash inside this class's package,
        // and a name with one from the classpath root.
        super(LifeCycleFSM.class.getResource(scxmlFileName));
    }

    public LifeCycleFSM(URL url) {
        super(url);

    }

    public boolean isInitial(State state) {
        // Compares the machine's initial state id with the given state's id. A null state throws
        // NullPointerException, which invoke catches around its call.
        return getEngine().getStateMachine().getInitial()
                          .equals(state.getId());
    }

    public void bindTo(LifeCycleFSMController controller) {
        // Links both directions, so controlCycle and unifiedErrorControl can reach this FSM
        // through getLfsm.
        this.setController(controller);
        controller.setLfsm(this);
    }

    /* ********************* Main FSM Control Logic ********************* */

    public void setWorkForState(String stateName, StateWork work) {
        // Usable only after the first invoke has built the executor map, and stateName must be a
        // State id. Otherwise the map or the looked-up executor is null.
        getStateExecutors().get(stateName).setWork(work);
    }

    public StateWork getWorkForState(String stateName) {

        return getStateExecutors().get(stateName).getWork();
    }

    @Override
    public void run() {

        _running = true;
        while (isRunning()) {
            try {
                // An exception from one cycle is logged and the loop carries on. Only a cleared
                // running flag ends it, after which the exit-forced event fires on this thread.
                _controller.controlCycle();
            } catch (Exception ex) {

                _logger.log(Level.SEVERE, null, ex);

            }
        }

        // FSM FORCED TO FINISH

        fireLifeCycleExitForcedEvent();
    }

    public void stop() {

        // Only clears the flag, so the loop ends once the current controlCycle returns.
        _running = false;
    }

    private void instanceStateExecutors() {
        // Children that are not State objects are skipped. Each executor is keyed by its state id,
        // the same key invoke, getWorkForState and getCurrentStateWork look up.
        for (Object key : getEngine().getStateMachine().getChildren().keySet()) {
            Object children_entry = getEngine().getStateMachine().getChildren()
                                               .get(key);
            if (children_entry instanceof State) {
                State state = (State)children_entry;
                StateExecutor stateExecutor =
                    new StateExecutor(state.getId(), this);
                // Work events are re-fired to this FSM's own listeners through the handle methods.
                stateExecutor.addWorkStartedEventListener(this);
                stateExecutor.addWorkFinishedEventListener(this);
                stateExecutor.addWorkFailedEventListener(this);
                stateExecutor.addWorkWarningsEventListener(this);
                getStateExecutors().put(state.getId(), stateExecutor);
            }
        }
    }

    public boolean fireFSMEvent(String fsmevent) {

        if (isDebugMessages()) {
            _logger.log(Level.INFO, "Firing event:" + fsmevent);
        }

        // Delegates to the base class, which passes the event to the SCXML engine and returns its
        // result.
        return fireEvent(fsmevent);
    }

    /**
     * Performs the <i>work</i> configured for the named state, feeding it the
     * output of the previously executed work.
     */
    public boolean invoke(String name) {

        // Lazy setup on the first call creates the executor map, a fresh globals map and the
        // executors. Until then getStateExecutors and getGlobals return null.
        if (getStateExecutors() == null) {
            _stateExecutors = new HashMap<String, StateExecutor>();
            _globals = new HashMap<String, Object>();
            instanceStateExecutors();
        }

        // name must be a State id; an unknown name gives null here.
        StateExecutor stateExecutor = getStateExecutors().get(name);

        // A state without work returns false. The warning is skipped for the initial state, and
        // any exception from looking up the current state is swallowed.
        if (stateExecutor.getWork() == null) {
            try {
                if (!isInitial(getCurrentState())) {
                    _logger.log(Level.WARNING, name +
                                               " No work defined.");
                }
            } catch (Exception e) {//no need to handle}
            }

            return false;
        } else {

            try {
                // Inputs are merged before doWork runs. putAll overwrites same-named keys:
                // previous outputs {a=1} and inputs {a=0, b=2} become {a=1, b=2}.
                copyPreviousStateOutputIntoCurrentStateInput(stateExecutor);
                stateExecutor.doWork();
                // Updated only when doWork returns normally. After an exception the older outputs
                // stay, and the next state receives those.
                _lastExecutedWorkOutput =
                        new HashMap(stateExecutor.getWork().getWorkOutputs());
                return true;
            } catch (Exception e) {
                _logger.log(Level.SEVERE, name +
                                          " Work Exception:" + e.toString());
                e.printStackTrace();
                return false;
            }
        }

    }

    /**
     * @return the Id of the current state of the FSM.
     */
    public String getCurrentStateId() {
        // Takes whichever state the status set's iterator yields first. An empty set throws
        // NoSuchElementException.
        Set states = getEngine().getCurrentStatus().getStates();
        State state = (State)states.iterator().next();
        return state.getId();
    }

    public State getCurrentState() {
     Set states = getEngine().getCurrentStatus().getStates();
        return (State)states.iterator().next();
    }

    /**
     * Retrieves the events held by the engine's current status.
     *
     * @return Collection of the events of the current status
     */
    public Collection getCurrentStateEvents() {
        return getEngine().getCurrentStatus().getEvents();
    }

    /**
     * Retrieves a State in the State Machine given it's Id
     *
     * @param name Name of the state to look for.
     * @return the <code>State</code> object of a state given it's name or
     *         <code>null</code> if the specified state can't be found.
     */
    public State getState(String name) {
        // Returns null when no child has that id. A child with that id that is not a State throws
        // ClassCastException.
        return (State)getEngine().getStateMachine().getChildren().get(name);
    }

    /* ********************* Main FSM Control Logic ********************* */

    /* ********************* Model Information Retrieving ************************* */

    public Map<String, StateExecutor> getStateExecutors() {
        return _stateExecutors;
    }

    public StateWork getCurrentStateWork() {

        // Looks up the executor by the current state's id, so the same preconditions as
        // getWorkForState apply.
        return getStateExecutors().get(getCurrentState().getId()).getWork();
    }

    /* ********************* Model Information Retrieving *************************** */

    /* ********************* WORKS Events Handling *************************** */
    @Override
    public void handleWorkStartedEvent(WorkStartedEvent e) {
        // Each handler casts the event source to StateWork, so executors must fire events whose
        // source is the work.
        fireWorkStartedEvent((StateWork)e.getSource());
    }

    @Override
    public void handleWorkFinishedEvent(WorkFinishedEvent e) {
        fireWorkFinishedEvent((StateWork)e.getSource());
    }

    @Override
    public void handleWorkFailedEvent(WorkFailedEvent e) {
        fireWorkFailedEvent((StateWork)e.getSource());
    }

    @Override
    public void handleWarningsProducedEvent(WorkWarningsEvent e) {
        fireWorkProducedWarningsEvent((StateWork)e.getSource());
    }

    /* ********************* WORKS Events Handling *************************** */

    /* ********************* STATE MACHINES Events Handling ***************************** */
    public synchronized void addLifeCycleExitForcedEventListener(LifeCycleExitForcedEventListener listener) {
        // Listeners here are notified once run's loop has ended.
        _lifeCycleExitForcedListeners.add(listener);
    }

    public synchronized void removeLifeCycleExitForcedEventListener(LifeCycleExitForcedEventListener listener) {
        _lifeCycleExitForcedListeners.remove(listener);
    }

    public synchronized void addWorkFailedEventListener(WorkFailedEventListener listener) {
        _workFailedListeners.add(listener);
    }

    public synchronized void removeWorkFailedEventListener(WorkFailedEventListener listener) {
        _workFailedListeners.remove(listener);
    }

    public synchronized void addWorkStartedEventListener(WorkStartedEventListener listener) {
        _workStartedListeners.add(listener);
    }

    public synchronized void removeWorkStartedEventListener(WorkStartedEventListener listener) {
        _workStartedListeners.remove(listener);
    }

    public synchronized void addWorkFinishedEventListener(WorkFinishedEventListener listener) {
        _workFinishedListeners.add(listener);
    }

    public synchronized void removeWorkFinishedEventListener(WorkFinishedEventListener listener) {
        _workFinishedListeners.remove(listener);
    }

    public synchronized void addWorkWarningsEventListener(WorkWarningsEventListener listener) {
        _workWarningsListeners.add(listener);
    }

    public synchronized void removeWorkWarningsEventListener(WorkWarningsEventListener listener) {
        _workWarningsListeners.remove(listener);
    }

    private synchronized void fireWorkStartedEvent(StateWork w) {
        WorkStartedEvent event = new WorkStartedEvent(w);

        if (_debugMessages) {
            _logger.log(Level.INFO, "WORK_STARTED:{0}", w.toString());
        }

        // The listeners are called while this instance's lock is held, so a listener runs inside
        // the lock.
        Iterator i = _workStartedListeners.iterator();
        while (i.hasNext()) {
            ((WorkStartedEventListener)i.next()).handleWorkStartedEvent(event);
        }
    }

    private synchronized void fireLifeCycleExitForcedEvent() {
        // The event's source is this FSM, not a work.
        LifeCycleExitForcedEvent event = new LifeCycleExitForcedEvent(this);
        if (_debugMessages) {
            _logger.log(Level.INFO, "FSM FORCED TO FINISH");
        }

        Iterator i = _lifeCycleExitForcedListeners.iterator();
        while (i.hasNext()) {
            ((LifeCycleExitForcedEventListener)i.next()).handleLifeCycleExitForcedEvent(event);
        }
    }

    private synchronized void fireWorkFinishedEvent(StateWork w) {
        WorkFinishedEvent event = new WorkFinishedEvent(w);

        if (_debugMessages) {
            _logger.log(Level.INFO, "WORK_FINISHED:{0}", w.toString());
        }

        Iterator i = _workFinishedListeners.iterator();
        while (i.hasNext()) {
            ((WorkFinishedEventListener)i.next()).handleWorkFinishedEvent(event);
        }
    }

    private synchronized void fireWorkFailedEvent(StateWork w) {
        WorkFailedEvent event = new WorkFailedEvent(w);

        if (_debugMessages) {
            _logger.log(Level.INFO, "WORK_FAILED:{0}", w.toString());
        }

        Iterator i = _workFailedListeners.iterator();
        while (i.hasNext()) {
            ((WorkFailedEventListener)i.next()).handleWorkFailedEvent(event);
        }
    }

    private synchronized void fireWorkProducedWarningsEvent(StateWork w) {
        WorkWarningsEvent event = new WorkWarningsEvent(w);

        if (_debugMessages) {
            _logger.log(Level.INFO, "WORK_WARNINGS:{0}", w.toString());
        }

        Iterator i = _workWarningsListeners.iterator();
        while (i.hasNext()) {
            ((WorkWarningsEventListener)i.next()).handleWarningsProducedEvent(event);
        }
    }


    /* ********************* STATE MACHINES Events Handling ***************************** */

    /* ********************* FSM DATA MANAGEMENT ******************************************* */
    private void copyPreviousStateOutputIntoCurrentStateInput(StateExecutor stateExecutor) {
        // Null before any work has finished, so the first state's inputs are left untouched.
        if (getLastExecutedWorkOutput() != null) {
            stateExecutor.getWork().getWorkInputs()
                         .putAll(getLastExecutedWorkOutput());
        }

    }

    public Map<String, Object> getLastExecutedWorkOutput() {
        return _lastExecutedWorkOutput;
    }

    public Map<String, Object> getGlobals() {
        return _globals;
    }

    /* ********************* FSM DATA MANAGEMENT ******************************************* */


    public void startRemoteDebugServer(int port) {
        if (_fsmStateServer == null) {
            // Binds to the loopback address only.
            _fsmStateServer =
                    new SCXMLListenerSocketServer("127.0.0.1", port);
            // Registered once for the whole machine. Later calls do nothing while the server
            // exists.
            getEngine().addListener(getEngine().getStateMachine(),
                                    _fsmStateServer);
        }
    }

    public LifeCycleFSMController getController() {
        return _controller;
    }

    public void setController(LifeCycleFSMController controller) {
        this._controller = controller;
    }

    public boolean isDebugMessages() {
        return _debugMessages;
    }

    public void setDebugMessages(boolean debugMessages) {
        this._debugMessages = debugMessages;
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Setting true does not start anything, since run sets the flag itself. Setting false acts
     * like stop().
     */
    public void setRunning(boolean running) {
        this._running = running;
    }


}
