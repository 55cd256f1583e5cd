/*
 * Generates the Java source of a LifeCycleFSMController subclass from an SCXML state diagram by
 * listening to SCXMLParser. generateCode writes the package, the imports and the start of
 * controlCycle, then parses the file. While it parses, each stateStart and stateEnd callback
 * appends that state's if-block to the shared _generated_code buffer and records the decision and
 * error method names the block calls. After parsing, those recorded names become private stub
 * methods placed after controlCycle. Calls must go constructor, init, generateCode, then
 * outputGeneratedCodeToFile, which writes the buffer to outputDirectory/className.java after
 * backing up any existing file.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one generation run for one diagram and one output class; the name lists and
 * the events map start empty in the constructor.
 */
public class LifeCycleFSMControlCodeGenerator implements SCXMLParserListener {

    /**
     * Registered in the constructor so that the parser's callbacks come back to stateStart and
     * stateEnd on this instance.
     */
    private SCXMLParser _parser=new SCXMLParser();
    /**
     * Created fresh by generateCode and appended to by the parser callbacks during parse;
     * outputGeneratedCodeToFile writes it out, so it needs generateCode to have run first.
     */
    private StringBuffer _generated_code;
    private String _lfsm_filename;
    private String _generatedClassname;
    private String _destinationPackage;
    private String _outputDirectory;
    /**
     * Id of the state being closed, set by stateEnd from the top of _openStateNames just before
     * generateCodeForStateEnd reads it for method names and for transitions without a target.
     */
    private String _currentStateName;
    /**
     * Ids of states that have started but not yet ended; the top is the innermost open state.
     */
    private Deque<String> _openStateNames=new LinkedList<>();
    /**
     * Method names in the order their states end; generateClassMethods turns each one into a stub.
     */
    private List<String> _generatedDecissionControlMethodNames;
    private List<String> _generatedErrorControlMethodNames;
    /**
     * Keyed by decision method name; each value maps a target state id to the events that lead
     * there, e.g. decissionControlFrom_A maps to {B: [ok, retry]}.
     */
    private Map<String,Map<String,List<String>>> _eventsPerTargetForMethodMap;

    public LifeCycleFSMControlCodeGenerator(String lfsm_filename, String generatedClassname,String destinationPackage,String outputDirectory) {
        _parser.addListener(this);
        _lfsm_filename=lfsm_filename;
        _generatedClassname=generatedClassname;
        _destinationPackage=destinationPackage;
        _outputDirectory=outputDirectory;
        _generatedDecissionControlMethodNames=new ArrayList<>();
        _generatedErrorControlMethodNames=new ArrayList<>();
        _eventsPerTargetForMethodMap=new HashMap<>();
    }

    /**
     * Must run before generateCode because it builds the SAX parser that parse uses; it returns
     * false if that fails.
     */
    public boolean init(){
        return _parser.init();
    }

    /**
     * Returns level tab characters, e.g. 3 gives three tabs; a level of 0 or less gives an empty
     * string.
     */
    private String indentString(int level){
        StringBuffer strb=new StringBuffer();
        for(int i=0;i<level;i++){
            strb.append("\t");
        }
        return strb.toString();
    }

    /**
     * The output order is fixed: header first, then the class body, whose state blocks come from
     * the parse inside generateControlClass.
     */
    public String generateCode(){
        _generated_code=new StringBuffer();
        generateImportSection();
        generateControlClass();
        return _generated_code.toString();
    }

    private void generateImportSection(){
        // The package name is inserted exactly as given.
        _generated_code.append("package "+_destinationPackage+";\n\n");
        _generated_code.append("import java.util.logging.Level;\n");
        _generated_code.append("import talnelix.lifecyclefsm.LifeCycleFSMController;\n");
        _generated_code.append("import talnelix.lifecyclefsm.NoWork;\n");
        _generated_code.append("import talnelix.lifecyclefsm.stateexecutor.StateWork;\n");
        _generated_code.append("\n");
    }

    private void generateControlClass() {
        // The emitted class declares one NoWork instance that every cycle shares.
        _generated_code.append("public class "+_generatedClassname+ " extends LifeCycleFSMController {\n");
        _generated_code.append(indentString(1));
        _generated_code.append("private NoWork _noWork=new NoWork();\n\n");
        _generated_code.append(indentString(1));
        _generated_code.append("@Override\n");
        _generated_code.append(indentString(1));
        _generated_code.append("public void controlCycle() throws Exception {\n");
        _generated_code.append(indentString(2));
        _generated_code.append("StateWork work;\n");
        _generated_code.append(indentString(2));

        // The emitted controlCycle takes the current state's work and substitutes _noWork when
        // there is none, logging only when the state isn't initial.
        _generated_code.append("work=_lfsm.getCurrentStateWork();\n");
        _generated_code.append(indentString(2));
        _generated_code.append("if (work==null) {\n");
        _generated_code.append(indentString(3));
        _generated_code.append("if (!_lfsm.isInitial(_lfsm.getCurrentState())){\n");
        _generated_code.append(indentString(4));
        _generated_code.append("_logger.log(Level.INFO,\"No work defined for state: using default!\");\n");
        _generated_code.append(indentString(3));
        _generated_code.append("}\n");

        _generated_code.append(indentString(2));
        _generated_code.append("work=_noWork;\n");
        _generated_code.append(indentString(2));
        _generated_code.append("}\n");
        // Parsing at this point places each state's block between this prologue and the trailing
        // throw, and fills the name lists that generateClassMethods reads below.
        _parser.parse(_lfsm_filename);
        _generated_code.append(indentString(1));
        // Each state block ends in return, so the emitted throw runs only when no block's id
        // equals the current state's id.
        _generated_code.append("throw new Exception(\"Unexpected State\");\n");

        _generated_code.append(indentString(1));
        _generated_code.append("} //end of control method\n\n");


        // Must come after parse, since the stubs are built from names collected during it.
        _generated_code.append(generateClassMethods());


        _generated_code.append("} //end of class \n");
    }

    /**
     * All decision stubs come first, then all error stubs, each group in state-end order.
     */
    private String generateClassMethods() {
        StringBuffer strb=new StringBuffer();
        for(String method_name:_generatedDecissionControlMethodNames){
            templateForDecissionControlMethod(strb,method_name);
        }
        for(String method_name:_generatedErrorControlMethodNames){
            templateForErrorControlMethod(strb,method_name);
        }
        return strb.toString();

    }

    @Override
    public void stateStart(Map<String, String> attributesmap) {
        _generated_code.append(generateCodeForStateStart(attributesmap));
        // stateEnd names its decision and error methods after the id of the state it closes, so a
        // nested state's id doesn't name its parent's methods.
        _openStateNames.push(attributesmap.get("id"));
    }

    @Override
    public void stateEnd(List<Map<String, String>> transitionAttributes) {
        _currentStateName=_openStateNames.pop();
        _generated_code.append(generateCodeForStateEnd(transitionAttributes));
    }

    /**
     * Opens an if-block without closing it; generateCodeForStateEnd closes it with "return; }".
     * Because a child state starts before its parent ends, a nested state's block opens inside its
     * parent's block.
     */
    private String generateCodeForStateStart(Map<String, String> attributesmap) {
            String stateId=attributesmap.get("id");
            StringBuffer strb=new StringBuffer();
            strb.append(indentString(2));
            // The id is placed into the emitted string literal unchanged.
            strb.append("if (_lfsm.getCurrentState().getId().equals(\""+stateId+"\")){\n");
            strb.append(indentString(2)+"/* Control Code for state "+stateId+" */\n");
            return  strb.toString();
    }

    private String generateDecissionPointMethodName(String stateName){
        // Dots become underscores so the id fits a Java identifier, e.g. state A.x gives
        // decissionControlFrom_A_x; recording the name here is what later gets a stub emitted.
        String stname=stateName.replace('.','_');
        String str="decissionControlFrom_"+stname;
        _generatedDecissionControlMethodNames.add(str);
        return str;
    }

    /**
     * Same naming rule with the errorControlFor_ prefix; the name is recorded for an error stub.
     */
    private String generateErrorControlPointMethodName(String stateName){
        String stname=stateName.replace('.','_');
        String str="errorControlFor_"+stname;
        _generatedErrorControlMethodNames.add(str);
        return str;

    }
    /**
     * Emits the rest of the state's block: a comment listing the transitions, then a success
     * branch that fires the event chosen by the decision method and a failure branch that calls
     * the error method.
     */
    private String generateCodeForStateEnd(List<Map<String, String>> transitionAttributes) {
        StringBuffer strb=new StringBuffer();
        strb.append(indentString(2)+"/* Possible transitions to take at this point are: \n");
        for(Map<String,String> attr:transitionAttributes){
            String eventName=attr.get("event");
            String targetName=attr.get("target");
            // A transition without an event is only reported in the comment; below, it still
            // counts as a target but adds no event to it.
            if (eventName==null){
                strb.append(indentString(2)+"unnamed transition event found. Check your diagram.\n");
                continue;
            }
            strb.append(indentString(2)+eventName+" will take to "+targetName+"\n");
        }
        strb.append(indentString(2));
        strb.append("*/\n");
        strb.append(indentString(2));
        strb.append("if(work.suscessful()){\n");
        boolean has_node_to_same_node_cycle=false;
        // Runs once per state end, so this also records the state's decision stub.
        String method_name=generateDecissionPointMethodName(this._currentStateName);
        ArrayList<String> targets=new ArrayList<>();
        for(Map<String,String> attr:transitionAttributes){
            String targetName=attr.get("target");
            // A transition with no target is treated as leading back to the current state.
            if (targetName==null) targetName=this._currentStateName;
            if(!targets.contains(targetName)) targets.add(targetName);
        }
        // Trace: transitions ok->B, retry->B and fail->C give targets [B, C] and the map B->[ok,
        // retry], C->[fail].
        HashMap<String,List<String>>  EventsbyTargetState=new HashMap<>();
        for(String target:targets){
            if(EventsbyTargetState.get(target)==null) EventsbyTargetState.put(target,new ArrayList<String>());
            for(Map<String,String> attr:transitionAttributes){
                String eventName=attr.get("event");
                String targetName=attr.get("target");
                if (targetName==null) {
                    targetName=this._currentStateName;
                    // Set only inside this loop; a targetless transition always adds the current
                    // state to targets, so the loop runs whenever such a transition exists.
                    has_node_to_same_node_cycle=true;
                }
                if (target.equals(targetName) && eventName!=null){
                    List<String> evtList=EventsbyTargetState.get(target);
                    evtList.add(eventName);
                }
            }
            // The same map object is stored under the method name on each pass; a state with no
            // transitions has no targets, so nothing is stored for it.
            this._eventsPerTargetForMethodMap.put(method_name,EventsbyTargetState);

        }
        strb.append(indentString(2));
        strb.append("_lfsm.fireFSMEvent("+method_name+"(work));\n");
        // When a targetless transition exists, the emitted success branch throws right after
        // firing the event.
        if (has_node_to_same_node_cycle) {

            strb.append(indentString(2));
            strb.append("// Cycles to same node are not supported (works are not relaunched\n");
            strb.append(indentString(2));
            strb.append("// Check diagram on state:"+this._currentStateName+"\n");
            strb.append(indentString(2));
            strb.append("throw new RuntimeException(\"Cycles to same node are not supported\");\n");
        }
        strb.append(indentString(2));
        strb.append("} else /* work produced fatal errors or exceptions */ {\n");
        strb.append(indentString(3));
        // This call also records the name of the error stub.
        strb.append(generateErrorControlPointMethodName(this._currentStateName)+"(work);\n");
        strb.append(indentString(2));
        strb.append("}\n"); //else
        // Closes the if-block opened by generateCodeForStateStart after a return, so later blocks
        // are not checked once a state matches.
        strb.append(indentString(2)+"return; } \n");
        strb.append(indentString(2));
        strb.append("/* State Control Code Ended */\n\n");
        return strb.toString();
    }

    /**
     * Writes one decision stub; its target listing follows HashMap iteration order, not diagram
     * order.
     */
    private void templateForDecissionControlMethod(StringBuffer strb, String method_name) {
        strb.append(indentString(1));
        strb.append("private String "+method_name+"(StateWork work) {\n");
        strb.append(indentString(2));
        strb.append("/* Possibe target states from this state: \n");

        Map<String,List<String>> targetEvents=this._eventsPerTargetForMethodMap.get(method_name);
        // states without transitions have no entry
        if (targetEvents==null) targetEvents=new HashMap<>();
        for(String target:targetEvents.keySet()){
            List<String> eventnames=targetEvents.get(target);
            strb.append(indentString(3));
            for(String evt:eventnames){
                strb.append("| "+evt+" | ");
            }
            strb.append("\n");
            strb.append(indentString(3));
            strb.append(" will result in jumping to state: "+target+"\n");
        }
        strb.append(indentString(3));
        strb.append("Do event selection logic here */\n");
        strb.append(indentString(1));
        boolean just_one_event=false;
        // Only exactly one target with exactly one event makes the stub return that event: {B:
        // [go]} returns go, while {B: [ok, retry]} or two targets return the placeholder
        // choose_an_event.
        if(targetEvents.size()==1){
            String key=(String) targetEvents.keySet().toArray()[0];
            List<String> eventnames=targetEvents.get(key);
            if (eventnames.size()==1) {
                strb.append("return \"" + eventnames.get(0) + "\";\n");
                just_one_event=true;
            }
        }
        if(!just_one_event)strb.append("return \"choose_an_event\";\n");
        strb.append(indentString(1));
        strb.append("}\n");
    }

    /**
     * Every error stub just delegates to unifiedErrorControl.
     */
    private void templateForErrorControlMethod(StringBuffer strb, String method_name) {
        strb.append(indentString(1));
        strb.append("private void "+method_name+"(StateWork work) {\n");
        strb.append(indentString(2));
        strb.append("unifiedErrorControl(work);\n");
        strb.append(indentString(1));
        strb.append("}\n");
    }

     /**
      * Copies sourceFile into destFile through file channels and closes both channels in finally,
      * even when the transfer throws.
      */
     private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Transfers source.size() bytes, starting at position 0 of the destination.
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Writes the buffer built by generateCode to outputDirectory/className.java, copying any
     * existing file to a backup first.
     */
    public  void  outputGeneratedCodeToFile() throws FileNotFoundException {
    String classFilePath=this._outputDirectory+"/"+this._generatedClassname+".java";
    // e.g. out/Foo.java with a millisecond value of 1234 gives out/Foo.java_1234bkp, so each run's
    // backup gets its own name.
    String bkfilepath=classFilePath+"_"+System.currentTimeMillis()+"bkp";
        File f= new File(classFilePath);
        if (f.exists()){
            File bkfile= new File(bkfilepath);
            try{
            // A failed backup is only printed; the existing file is still overwritten below.
            copyFile(f,bkfile);}
            catch (Exception e)
            {   System.out.println(e.toString());
                }
        }
        // Creates or truncates the file; a path that cannot be opened raises FileNotFoundException
        // to the caller.
        PrintWriter out=new PrintWriter(classFilePath);
        out.print(_generated_code.toString());
        out.close();
    }
}
