/*
 * Tests LifeCycleFSM loaded from flow.scxml, which the controller walks through start, first,
 * second and done with the events go, next and end. Works bound to first and second run on entry,
 * and their outputs feed the next work's inputs. Their successes, failures and warnings reach the
 * registered listeners and, with debug messages on, the log. Runs go through a preemptive timeout,
 * and logOf captures the package's log records so tests can assert on them.
 */
package talnelix.lifecyclefsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;

import talnelix.lifecyclefsm.stateexecutor.StateWork;
import talnelix.lifecyclefsm.stateexecutor.WorkFailedEventListener;

class LifeCycleFSMTest {

    /** Puts "value" into its outputs and "by" into the globals, then records the error or throws the fault it is given. */
    static class FirstWork extends StateWork {
        /**
         * When set, this is added as an error after the outputs and globals are written, so the
         * work fails yet still leaves its value behind.
         */
        String error;
        RuntimeException fault;

        @Override
        public void doWork() {
            getWorkOutputs().put("value", 41);
            getGlobals().put("by", "first");
            if (error != null) {
                addError(error);
            }
            if (fault != null) {
                // Thrown last, after the outputs and globals are set; the failure test expects the
                // FSM to log it rather than let it escape run.
                throw fault;
            }
        }
    }

    static class SecondWork extends StateWork {
        @Override
        public void doWork() {
            // Adds one to the value the previous work output; with FirstWork before it, 41 becomes
            // 42.
            getWorkOutputs().put("value", (Integer)getWorkInputs().get("value") + 1);
        }
    }

    static class WarningWork extends StateWork {
        @Override
        public void doWork() {
            addWarning("slow");
            // A null output is kept as an entry; the debug test expects it to show as [note|null]
            // in the next work's inputs.
            getWorkOutputs().put("note", null);
        }
    }

    /** Fires the next event of flow.scxml, stops on failed work and in the final state. */
    static class FlowController extends LifeCycleFSMController {
        @Override
        public void controlCycle() {
            StateWork work = _lfsm.getCurrentStateWork();
            if (work != null && !work.suscessful()) {
                unifiedErrorControl(work);
                // Without this return, the controller would still fire an event after error
                // control and leave first.
                return;
            }
            String state = _lfsm.getCurrentStateId();
            // start fires go, first fires next, and every other state, second included, fires end.
            String event = state.equals("start") ? "go" : state.equals("first") ? "next" : "end";
            if (_lfsm.fireFSMEvent(event)) {
                _lfsm.stop();
            }
        }
    }

    private static void run(LifeCycleFSM fsm) {
        // A controller that never stops fails after ten seconds instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), fsm::run);
    }

    /** Runs the action and returns what the project's loggers logged meanwhile, one message a line. */
    private static String logOf(Runnable action) {
        // Records from loggers named under this package reach this handler through parent-handler
        // propagation.
        Logger logger = Logger.getLogger("talnelix.lifecyclefsm");
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage gives only the message text with its parameters filled in, without
                // level, time or stack trace, so assertions match the text the code logged.
                logged.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            // Removed even when the action fails, so the handler does not collect records from
            // later tests.
            logger.removeHandler(handler);
        }
        return String.join("\n", logged);
    }

    @Test
    void controllerRunsEachWorkOnEntryAndChainsOutputsUntilStopped() {
        LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
        assertEquals("start", fsm.getCurrentStateId());
        assertTrue(fsm.isInitial(fsm.getState("start")));
        FirstWork first = new FirstWork();
        SecondWork second = new SecondWork();
        fsm.setWorkForState("first", first);
        fsm.setWorkForState("second", second);
        List<String> heard = new ArrayList<>();
        fsm.addWorkStartedEventListener(e -> heard.add("started " + e.getSource().getClass().getSimpleName()));
        fsm.addWorkFinishedEventListener(e -> heard.add("finished " + e.getSource().getClass().getSimpleName()));
        List<Object> exits = new ArrayList<>();
        fsm.addLifeCycleExitForcedEventListener(e -> exits.add(e.getSource()));
        fsm.bindTo(new FlowController());

        run(fsm);

        assertEquals("done", fsm.getCurrentStateId());
        // The second work's input is the first work's output, 41, and its own output, 42, is the
        // last one executed.
        assertEquals(41, second.getWorkInputs().get("value"));
        assertEquals(42, fsm.getLastExecutedWorkOutput().get("value"));
        assertEquals("first", fsm.getGlobals().get("by"));
        assertEquals(List.of("started FirstWork", "finished FirstWork",
                             "started SecondWork", "finished SecondWork"), heard);
        // The exit-forced event is heard exactly once, with the FSM itself as the source.
        assertEquals(List.of(fsm), exits);
    }

    @Test
    void failedWorkEndsTheRunThroughUnifiedErrorControl() {
        LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
        FirstWork first = new FirstWork();
        first.fault = new IllegalStateException("no stock");
        fsm.setWorkForState("first", first);
        fsm.setWorkForState("second", new SecondWork());
        fsm.bindTo(new FlowController());

        String log = logOf(() -> run(fsm));

        // The run ends within the timeout while still in first: the thrown fault made the work
        // unsuccessful, so the controller took unifiedErrorControl and never fired next.
        assertEquals("first", fsm.getCurrentStateId());
        assertTrue(log.contains("java.lang.IllegalStateException: no stock"), log);
    }

    @Test
    void failedAndWarningWorkReachTheFSMListeners() {
        LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
        FirstWork failing = new FirstWork();
        failing.error = "broken";
        fsm.setWorkForState("first", failing);
        fsm.setWorkForState("second", new WarningWork());
        List<Object> failed = new ArrayList<>();
        List<Object> warned = new ArrayList<>();
        WorkFailedEventListener failedListener = e -> failed.add(e.getSource());
        fsm.addWorkFailedEventListener(failedListener);
        fsm.addWorkWarningsEventListener(e -> warned.add(e.getSource()));

        // No controller is bound; firing events by hand still runs each state's work on entry.
        fsm.fireFSMEvent("go");
        assertEquals(List.of(failing), failed);
        assertEquals(List.of(), warned);

        fsm.removeWorkFailedEventListener(failedListener);
        fsm.fireFSMEvent("next");
        assertEquals(List.of(failing), failed);
        // The warning listener gets the very work object bound to second as the event source.
        assertEquals(List.of(fsm.getWorkForState("second")), warned);
    }

    @Test
    void debugMessagesLogEventsWorkDataErrorsAndWarnings() {
        LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
        fsm.setDebugMessages(true);
        FirstWork failing = new FirstWork();
        failing.error = "broken";
        fsm.setWorkForState("first", new WarningWork());
        fsm.setWorkForState("second", failing);
        String all = logOf(() -> {
            fsm.fireFSMEvent("go");
            fsm.fireFSMEvent("next");
        });
        // First's WarningWork outputs note=null, which appears as second's inputs; second's
        // FirstWork then outputs value 41 and adds the error broken.
        for (String expected : new String[] {"Firing event:go", "WORK_STARTED:WORK:", "WORK_FINISHED:WORK:",
                "WORK INPUTS:\n\t\t[note|null]", "WORK OUTPUTS:\n\t\t[value|41]", "WORK WARNING MESSAGES:", "\tslow",
                "WORK ERRORS:", "\tbroken", "WORK_FAILED:WORK:", "WORK_WARNINGS:WORK:"}) {
            assertTrue(all.contains(expected), expected + " not in:\n" + all);
        }
    }
}
