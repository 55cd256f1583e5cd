/*
 * Runs an order through the states received, priced and invoiced, loading the SCXML file whose
 * path is the first program argument. Each state's work runs on entry, and the outputs of one work
 * become the next work's inputs, so InvoiceWork reads the total that PriceWork wrote. The
 * controller fires the event mapped from the current state until fireFSMEvent returns true, then
 * stops the run. With a total of 3 * 12.50 = 37.5, the printed line is "Invoice for 37.5".
 */
import java.io.File;
import java.util.Map;

import talnelix.lifecyclefsm.LifeCycleFSM;
import talnelix.lifecyclefsm.LifeCycleFSMController;
import talnelix.lifecyclefsm.stateexecutor.StateWork;

/**
 * Runs an order through example/order.scxml: "priced" works out a total, "invoiced" reads it from
 * its inputs and writes the invoice line that is printed at the end.
 */
public class Order {

    static class PriceWork extends StateWork {
        @Override
        public void doWork() {
            getWorkOutputs().put("total", 3 * 12.50);
        }
    }

    static class InvoiceWork extends StateWork {
        @Override
        public void doWork() {
            getWorkOutputs().put("invoice", "Invoice for " + getWorkInputs().get("total"));
        }
    }

    static class OrderController extends LifeCycleFSMController {
        private static final Map<String, String> NEXT_EVENT =
                Map.of("received", "price", "priced", "invoice", "invoiced", "close");

        @Override
        public void controlCycle() {
            StateWork work = _lfsm.getCurrentStateWork();
            // A failed work goes to unifiedErrorControl instead of firing the next event, so in
            // that case the order does not advance.
            if (work != null && !work.suscessful()) {
                unifiedErrorControl(work);
            } else if (_lfsm.fireFSMEvent(NEXT_EVENT.get(_lfsm.getCurrentStateId()))) {
                _lfsm.stop();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        LifeCycleFSM fsm = new LifeCycleFSM(new File(args[0]).toURI().toURL());
        fsm.setWorkForState("priced", new PriceWork());
        fsm.setWorkForState("invoiced", new InvoiceWork());
        fsm.bindTo(new OrderController());
        fsm.run();
        System.out.println(fsm.getLastExecutedWorkOutput().get("invoice"));
    }
}
