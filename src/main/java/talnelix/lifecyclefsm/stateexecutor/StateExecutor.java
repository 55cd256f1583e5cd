/*
 * Runs one StateWork for a named state and reports the run to registered listeners. doWork clears
 * the work's outputs, fires the started event, runs the work, fires the finished event, then fires
 * either the failed event or the warnings event. Exceptions from the work are stored in the work
 * itself, and the executor reads that stored state to decide which event follows. Logging of
 * inputs, outputs, errors and warnings happens only when the container FSM reports debug messages
 * on. setWork must be called before the input and output helpers, which reach the work directly.
 */
package talnelix.lifecyclefsm.stateexecutor;

import talnelix.lifecyclefsm.LifeCycleFSM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StateExecutor {

	private String _name;
	private StateWork _work;
	/**
	 * Listener lists are called in registration order, and a listener registered twice is called
	 * twice.
	 */
	private List _workStartedListeners = new ArrayList();
	private List _workFinishedListeners = new ArrayList();
	private List _workFailedListeners = new ArrayList();
	private List _workWarningsListeners = new ArrayList();
	private final static Logger _logger = Logger.getLogger(StateExecutor.class
			.getName());
	

	//la referencia al FSM padre.
	private LifeCycleFSM _containerFSM;

	/**
	 * The FSM is kept for its debug flag and for the globals the work reads through getGlobals.
	 */
	public StateExecutor(String name, LifeCycleFSM fsm) {
		this._name = name;
		this._containerFSM = fsm;
	}

	/**
	 * Only outputs are cleared per run; errors, warnings and exceptions recorded by earlier runs
	 * of the same work stay, so they still count toward success.
	 */
	public void doWork() {

		// With no work assigned, nothing is logged and no event fires.
		if (_work == null) {
			return;
		}

		if (_containerFSM.isDebugMessages()) {
			_logger.log(Level.INFO, "STARTING: " + this._name);
		}
		//limpio los outputs por si ya fue ejecutado.
		_work.getWorkOutputs().clear();

		//muestro informacion de los inputs
		if (_containerFSM.isDebugMessages()) {
			logStateInputInfo();
		}

		//informo que va ha comenzar a trabajr
		fireWorkStartedEvent();
		//ejecuto la funcion de trabajo
		try {
			// Any Exception is recorded rather than propagated, so the finished event still fires
			// and suscessful() then returns false; non-Exception throwables escape doWork.
			_work.doWork();
		} catch (Exception e) {
			_work.addException(e);
		}

		//muestro informacion de los outputs
		if (_containerFSM.isDebugMessages()) {
			logStateOutputInfo();
		}

		//informo que finalizo
		fireWorkFinishedEvent();
		//veo si hubo errores y mensajes de logs
		if (!_work.suscessful()) {
			if (_containerFSM.isDebugMessages()) {
				logWorkErrors();
			}
			// Failure takes precedence: a run with errors or exceptions fires only this event,
			// even if warnings were also added.
			fireWorkFailedEvent();
		} else if (_work.hasWarnings()) {
			if (_containerFSM.isDebugMessages()) {
				logWorkWarnings();
			}
			// Reached only for a successful run that added at least one warning.
			fireWorkProducedWarningsEvent();
		}

		if (_containerFSM.isDebugMessages()) {
			_logger.log(Level.INFO, "FINISHED: " + this._name);
		}

	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public StateWork getWork() {
		return _work;
	}

	/**
	 * The work gets a back reference immediately, so a null work fails here.
	 */
	public void setWork(StateWork work) {
		this._work = work;
		work.setStateExecutor(this);
	}

	/**
	 * Add, remove and fire share the executor's lock, so registration from another thread waits
	 * for a dispatch to end; a handler changing the same list during dispatch makes the iterator
	 * throw ConcurrentModificationException.
	 */
	public synchronized void addWorkFailedEventListener(
			WorkFailedEventListener listener) {
		_workFailedListeners.add(listener);
	}

	public synchronized void removeWorkFailedEventListener(
			WorkFailedEventListener listener) {
		_workFailedListeners.remove(listener);
	}

	public synchronized void addWorkStartedEventListener(
			WorkStartedEventListener listener) {
		_workStartedListeners.add(listener);
	}

	public synchronized void removeWorkStartedEventListener(
			WorkStartedEventListener listener) {
		_workStartedListeners.remove(listener);
	}

	public synchronized void addWorkFinishedEventListener(
			WorkFinishedEventListener listener) {
		_workFinishedListeners.add(listener);
	}

	public synchronized void removeWorkFinishedEventListener(
			WorkFinishedEventListener listener) {
		_workFinishedListeners.remove(listener);
	}

	public synchronized void addWorkWarningsEventListener(
			WorkWarningsEventListener listener) {
		_workWarningsListeners.add(listener);
	}

	private synchronized void fireWorkStartedEvent() {
		// Each dispatch builds one event whose source is the current work, shared by all
		// listeners.
		WorkStartedEvent event = new WorkStartedEvent(_work);
		Iterator i = _workStartedListeners.iterator();
		while (i.hasNext()) {
			((WorkStartedEventListener) i.next())
					.handleWorkStartedEvent(event);
		}
	}

	private synchronized void fireWorkFinishedEvent() {
		WorkFinishedEvent event = new WorkFinishedEvent(_work);
		Iterator i = _workFinishedListeners.iterator();
		while (i.hasNext()) {
			((WorkFinishedEventListener) i.next())
					.handleWorkFinishedEvent(event);
		}
	}

	private synchronized void fireWorkFailedEvent() {
		WorkFailedEvent event = new WorkFailedEvent(_work);
		Iterator i = _workFailedListeners.iterator();
		while (i.hasNext()) {
			((WorkFailedEventListener) i.next()).handleWorkFailedEvent(event);
		}
	}

	private synchronized void fireWorkProducedWarningsEvent() {
		WorkWarningsEvent event = new WorkWarningsEvent(_work);
		Iterator i = _workWarningsListeners.iterator();
		while (i.hasNext()) {
			((WorkWarningsEventListener) i.next())
					.handleWarningsProducedEvent(event);
		}
	}

	//metodos para facilitar el uso y/o consulta de la maquina de estado
	public void addWorkInput(final String name, final Object value) {
		// Puts into whatever map the work currently holds, including a map handed in through
		// setWorkInputs.
		_work.getWorkInputs().put(name, value);
	}

	public void setWorkInputs(final Map<String, Object> work_inputs) {
		_work.setWorkInputs(work_inputs);
	}

	public Map<String, Object> getWorkOutputs() {
		// Returns the work's live map, which the next doWork clears.
		return _work.getWorkOutputs();
	}

	public List<String> getWorkErrors() {
		return _work.getWorkErrors();
	}

	/**
	 * Exceptions are logged before string errors; each entry is indented with a tab under its
	 * header.
	 */
	private void logWorkErrors() {
		//veo si hubo errores. Si los hay los muestro.
		if (!_work.getWorkExceptions().isEmpty()) {
			_logger.log(Level.SEVERE, "WORK FATAL EXCEPTION:");
			for (Exception e : _work.getWorkExceptions()) {
				_logger.log(Level.SEVERE, "\t" + e.toString());
			}
		}
		if (!_work.getWorkErrors().isEmpty()) {
			_logger.log(Level.SEVERE, "WORK ERRORS:");
		}
		for (String error : _work.getWorkErrors()) {
			_logger.log(Level.SEVERE, "\t" + error);
		}
	}

	private void logWorkWarnings() {
		// Called only when hasWarnings() is true, so the header is followed by at least one
		// warning.
		if (_work.getWorkWarnings() != null) {
			_logger.log(Level.WARNING, "WORK WARNING MESSAGES:");
		}
		for (String warning : _work.getWorkWarnings()) {
			_logger.log(Level.WARNING, "\t" + warning);
		}
	}

	//metodos para mostrar informacion acerca del trabajo ejecutado por el estado
	private void logStateInputInfo() {
		_logger.log(Level.INFO, StateWork.toStringWorkInputs(getWork()));
	}

	private void logStateOutputInfo() {
		_logger.log(Level.INFO, StateWork.toStringWorkOutputs(getWork()));
	}

	//getter y setters
	public LifeCycleFSM getContainerFSM() {
		return _containerFSM;
	}

}
