/*
 * SAX handler that reads an SCXML file and reports each state element to its registered listeners.
 * When a state starts, it copies the state's attributes into a map, opens a new transition list
 * and notifies stateStart. Transition elements are appended to the innermost open state's list.
 * When the state ends, its list is popped and passed to stateEnd, and the parent's list becomes
 * current again. addListener and init must come before parse, which runs synchronously, so every
 * callback happens inside it.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SCXMLParser extends DefaultHandler{

    //SCXML Tags
    private boolean bscxml = false;
    private boolean bstate = false;
    private boolean btransition = false;

    //SCXML Tags Attributes
    private Map<String,String> _currentStateAttributesMap;
    private List<Map<String,String>> _currentStateTransitionsAttributes;
    /**
     * One transition list per open state, innermost on top; the top is also held in
     * _currentStateTransitionsAttributes.
     */
    private Deque<List<Map<String,String>>> _openStatesTransitions=new ArrayDeque<List<Map<String,String>>>();

    private SAXParserFactory _factory ;
    private SAXParser _saxParser;

    private List<SCXMLParserListener> _listeners;
    public SCXMLParser(){
        super();
        _listeners=new ArrayList<SCXMLParserListener>();
    }

    /**
     * Returns false instead of throwing when the factory or the parser can't be built.
     */
    public boolean init(){

        try {
            _factory  = SAXParserFactory.newInstance();
            // external entities are not needed to read the automata
            _factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _saxParser = _factory.newSAXParser();
            return true;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Any parse or I/O exception is printed and turned into false, so callers see only the
     * boolean.
     */
    public  boolean parse(String fileName){
        try {
            _saxParser.parse(new File(fileName), this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }



    }

    /**
     * Keys are qualified attribute names such as id, target and event.
     */
    private void attributesToMap(Map<String, String> map, Attributes attrs){

        for(int i=0;i<attrs.getLength();i++)
        {
            String name=attrs.getQName(i);
            String value=attrs.getValue(i);
            map.put(name,value);

        }

    }


    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException {

        // Tag names are matched regardless of case.
        if (qName.equalsIgnoreCase("SCXML")) {
            bscxml = true;
        }
        if (qName.equalsIgnoreCase("STATE")) {
            // A fresh transition list is started at every state start, and the following
            // transition elements are added to it; a nested state's end gives its parent's back.
            _currentStateAttributesMap=new HashMap<String, String>();
            attributesToMap(_currentStateAttributesMap,attributes);
            _currentStateTransitionsAttributes= new ArrayList<Map<String, String>>();
            _openStatesTransitions.push(_currentStateTransitionsAttributes);
            // Listeners receive the same map object that is stored here.
            notifyStateStart(_currentStateAttributesMap);
            bstate = true;
        }
        if (qName.equalsIgnoreCase("TRANSITION")) {
            Map<String,String> attributesmap=new HashMap<String, String>();
            attributesToMap(attributesmap,attributes);
            // Added to whichever list is current, which is the innermost open state's.
            _currentStateTransitionsAttributes.add(attributesmap);
        }

    }

    @Override
    public void endElement(String uri, String localName,
                           String qName) throws SAXException {
        if (qName.equalsIgnoreCase("STATE")) {
            bstate=false;
            // Listeners receive the state's full transition list, since all of its transition
            // children have been read by the end tag.
            notifyStateEnd(_openStatesTransitions.pop());
            // When the outermost state ends, the stack is empty and the current list is left
            // unchanged.
            if (!_openStatesTransitions.isEmpty()) _currentStateTransitionsAttributes=_openStatesTransitions.peek();
        } else if (qName.equalsIgnoreCase("TRANSITION")) {
            btransition=false;
        }


    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {

        if (bscxml) {
            bscxml = false;
        }

        if (bstate) {
            bstate = false;
        }

        if (btransition) {
            btransition = false;
        }


    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void addListener(SCXMLParserListener listener){
        _listeners.add(listener);
    }

    private void notifyStateStart(Map<String, String> attributesmap) {
        for(SCXMLParserListener listener:_listeners){
            listener.stateStart(attributesmap);
        }
    }

    private void notifyStateEnd(List<Map<String,String>> transitions_attributes) {
        for(SCXMLParserListener listener:_listeners){
            listener.stateEnd(transitions_attributes);
        }
    }

}
