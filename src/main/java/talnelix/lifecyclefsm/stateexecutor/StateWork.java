/*
 * Base for the code a state runs: subclasses implement doWork, read inputs, write outputs, and
 * record errors, warnings or exceptions. A run counts as successful only when no errors and no
 * exceptions are recorded; warnings never affect it. StateExecutor owns the run: it sets itself as
 * the back reference, clears outputs, calls doWork and reads the recorded lists afterwards. That
 * back reference also gives the work access to the container FSM's globals.
 */
package talnelix.lifecyclefsm.stateexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StateWork {

	protected final static Logger _logger = Logger.getLogger(StateWork.class
			.getName());
	private Map<String, Object> _workInputs;
	private Map<String, Object> _workOutputs;
	private List<String> _workErrors;
	private List<String> _workWarnings;
	private List<Exception> _workExceptions;
	private StateExecutor _stateExecutor;

	public StateWork() {
		_workInputs = new HashMap<String, Object>();
		_workOutputs = new HashMap<String, Object>();
		_workErrors = new ArrayList<String>();
		_workWarnings = new ArrayList<String>();
		_workExceptions = new ArrayList<Exception>();
	}

	/**
	 * Any Exception thrown here is caught by StateExecutor and stored through addException.
	 */
	public abstract void doWork() throws Exception;

	//metodos de error y warnings. Para facilitar su uso.
	public void addException(final Exception e) {
		_workExceptions.add(e);
	}

	public void addError(final String error) {
		_workErrors.add(error);
	}

	public void addWarning(final String warning) {
		_workWarnings.add(warning);
	}

	/**
	 * Warnings are ignored here; for example, two warnings and no errors or exceptions give true.
	 */
	public boolean suscessful() {
		return _workErrors.isEmpty() && _workExceptions.isEmpty();
	}

	//getter y setters
	public void setWorkInputs(Map<String, Object> _workInputs) {
		// The given map is stored as is, not copied, so later changes by either side are shared.
		this._workInputs = _workInputs;
	}

	public Map<String, Object> getWorkOutputs() {
		// Getters return the live collections, so callers can add or clear entries directly.
		return _workOutputs;
	}

	public List<String> getWorkErrors() {
		return this._workErrors;
	}

	public Map<String, Object> getWorkInputs() {
		return _workInputs;
	}

	public List<Exception> getWorkExceptions() {
		return _workExceptions;
	}

	public boolean hasWarnings() {
		return !_workWarnings.isEmpty();
	}

	public List<String> getWorkWarnings() {
		return _workWarnings;
	}

	public StateExecutor getStateExecutor() {
		return _stateExecutor;
	}

	public void setStateExecutor(StateExecutor _stateExecutor) {
		this._stateExecutor = _stateExecutor;
	}

	//permite obtener los objetos globales desde las funciones de trabajo.
	public Map<String, Object> getGlobals() {
		// Works only after StateExecutor.setWork has linked this work to an executor.
		return _stateExecutor.getContainerFSM().getGlobals();
	}

	@Override
	public String toString() {
		StringBuffer strb = new StringBuffer();
		strb.append("WORK:");
		strb.append(this.getClass().getName());
		strb.append("\n");
		return strb.toString();
	}

	//imprimo los valores de los input y output de trabajo
	//invocados por el executor.
	public static String toStringWorkInputs(final StateWork work) {
		StringBuffer strb = new StringBuffer();
		strb.append("\tWORK INPUTS:\n");
		for (String key : work.getWorkInputs().keySet()) {
			strb.append("\t\t[" + key + "|");
			Object obj = work.getWorkInputs().get(key);
			strb.append(obj + "]\n");
		}
		return strb.toString();
	}

	public static String toStringWorkOutputs(final StateWork work) {
		StringBuffer strb = new StringBuffer();
		strb.append("\tWORK OUTPUTS:\n");
		for (String key : work.getWorkOutputs().keySet()) {
			strb.append("\t\t[" + key + "|");
			Object obj = work.getWorkOutputs().get(key);
			strb.append(obj + "]\n");
		}
		return strb.toString();
	}

	/**
	 * An interrupt ends the pause early and is logged; the thread's interrupt status is set again
	 * before the method returns.
	 */
	public void pauseFor(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			_logger.log(Level.SEVERE, null, ex);
			Thread.currentThread().interrupt();
		}
	}
}
