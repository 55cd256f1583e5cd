/*
 * Receives each SCXML state's attributes at its start and its transition attribute maps at its
 * end.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import java.util.List;
import java.util.Map;

public interface SCXMLParserListener {
    void stateStart(Map<String,String> attributesMap);
    void stateEnd(List<Map<String,String>> transitionAttributes);
}
