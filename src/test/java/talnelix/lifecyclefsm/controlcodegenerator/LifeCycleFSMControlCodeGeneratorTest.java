/*
 * Tests the generator that turns an SCXML file into a controller class. It checks the decision
 * method written for each state, the backup of a file that would be overwritten, and the
 * separation of a nested state's transitions from its parent's. Finally it checks that the
 * generated class compiles and drives flow.scxml to done.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnelix.lifecyclefsm.LifeCycleFSM;
import talnelix.lifecyclefsm.LifeCycleFSMController;

class LifeCycleFSMControlCodeGeneratorTest {

    static String resourcePath(String name) throws Exception {
        // Converts a classpath resource URL to a file system path, which works only while the
        // resources sit in a directory rather than a jar.
        return Paths.get(LifeCycleFSMControlCodeGeneratorTest.class.getResource(name).toURI()).toString();
    }

    private static boolean has(String code, String regex) {
        // DOTALL lets patterns span lines, and callers use [^}]* to keep a match inside one method
        // body, up to its first closing brace.
        return Pattern.compile(regex, Pattern.DOTALL).matcher(code).find();
    }

    @Test
    void generatesDecisionsPerStateAndBacksUpAnExistingFile(@TempDir Path out) throws Exception {
        LifeCycleFSMControlCodeGenerator generator = new LifeCycleFSMControlCodeGenerator(
                resourcePath("/generator.scxml"), "Control", "gen", out.toString());
        assertTrue(generator.init());
        String code = generator.generateCode();

        // A single-transition state returns its event, and the state named choice returns the
        // placeholder choose_an_event. The call for loop is followed by a throw for cycles, and
        // the last assertion checks that no throw follows the other two calls.
        assertTrue(has(code, "decissionControlFrom_single\\(StateWork work\\) \\{[^}]*return \"go\";"), code);
        assertTrue(has(code, "decissionControlFrom_choice\\(StateWork work\\) \\{[^}]*return \"choose_an_event\";"), code);
        assertTrue(has(code, "decissionControlFrom_loop\\(work\\)\\);[^}]*"
                             + "throw new RuntimeException\\(\"Cycles to same node are not supported\"\\);"), code);
        assertTrue(!has(code, "decissionControlFrom_(single|choice)\\(work\\)\\);[^}]*throw"), code);

        // Writing twice turns the first file into a backup named Control.java_ plus digits plus
        // bkp; it holds the same code, since both writes use it.
        generator.outputGeneratedCodeToFile();
        generator.outputGeneratedCodeToFile();
        String[] files = out.toFile().list();
        // Sorting puts Control.java before its backup, because its name is a prefix of the
        // backup's name.
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("Control.java", files[0]);
        assertTrue(files[1].matches("Control\\.java_\\d+bkp"), files[1]);
        assertEquals(code, Files.readString(out.resolve(files[1])));
    }

    @Test
    void aNestedStateKeepsItsOwnTransitionsApartFromItsParents(@TempDir Path out) throws Exception {
        Path scxml = out.resolve("nested.scxml");
        Files.writeString(scxml, "<scxml initial=\"outer\"><state id=\"outer\">"
                                 + "<state id=\"inner\"><transition event=\"step\" target=\"other\"/></state>"
                                 + "<transition event=\"leave\" target=\"other\"/></state><state id=\"other\"/></scxml>");
        LifeCycleFSMControlCodeGenerator generator = new LifeCycleFSMControlCodeGenerator(
                scxml.toString(), "Nested", "gen", out.toString());
        generator.init();
        String code = generator.generateCode();

        // inner returns only its own event, step, and outer only leave, so here a child does not
        // take its parent's transition.
        assertTrue(has(code, "decissionControlFrom_inner\\(StateWork work\\) \\{[^}]*return \"step\";"), code);
        assertTrue(has(code, "decissionControlFrom_outer\\(StateWork work\\) \\{[^}]*return \"leave\";"), code);
    }

    @Test
    void generatedControllerCompilesAndDrivesTheMachineToItsFinalState(@TempDir Path out) throws Exception {
        LifeCycleFSMControlCodeGenerator generator = new LifeCycleFSMControlCodeGenerator(
                resourcePath("/flow.scxml"), "FlowControl", "gen", out.toString());
        generator.init();
        generator.generateCode();
        generator.outputGeneratedCodeToFile();
        File source = out.resolve("FlowControl.java").toFile();
        // Compiles against the test classpath into out; the system compiler returns 0 on success.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", out.toString(), source.getPath());
        assertEquals(0, status);

        // The test class loader is the parent, so the loaded class shares LifeCycleFSMController
        // with the test and the cast works.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()},
                                                        getClass().getClassLoader())) {
            LifeCycleFSMController controller = (LifeCycleFSMController)loader.loadClass("gen.FlowControl")
                                                                              .getDeclaredConstructor().newInstance();
            LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
            fsm.bindTo(controller);
            // controlCycle is called directly instead of run, at most ten times, until the engine
            // reports a final status.
            for (int cycle = 0; cycle < 10 && !fsm.getEngine().getCurrentStatus().isFinal(); cycle++) {
                controller.controlCycle();
            }
            assertEquals("done", fsm.getCurrentStateId());
        }
    }
}
