/*
 * Tests the custom Ant tasks by writing a build file that declares each of them with taskdef,
 * parsing it with Ant and running its single target in this JVM. Interactive tasks get their
 * answers from a replaced System.in, which is put back after every test, and all log output at
 * INFO level is collected in one buffer that the assertions search. Failures are checked through
 * the BuildException that executeTarget throws, and results through the project properties or the
 * files in the temporary folder.
 */
package com.garnetor.build.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tasks from build files that Ant parses and loads with taskdef. */
public class TasksTest {
    /**
     * Pairs of element name and class name in this package, each turned into a taskdef in run.
     */
    private static final String[][] TASKS = {
        {"ebcdic", "ConvertToEBCDICTask"}, {"display", "DisplayTask"}, {"foreach", "ForEachTask"},
        {"choice", "InteractiveChoice"}, {"param", "InteractiveParam"},
        {"securitycheck", "SecurityRequirementsChecker"}, {"sethostname", "SetHostnameTask"},
        {"setproperty", "SetPropertyTask"}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final InputStream stdin = System.in;
    /**
     * Shared by the logger's output and error streams, so messages from both appear in their order
     * of writing.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @After
    public void restoreStdin() {
        System.setIn(stdin);
    }

    /**
     * A null input leaves System.in untouched, which lets a test install its own stream
     * beforehand.
     */
    private Project run(String body, String input) throws IOException {
        if (input != null) {
            System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
        }
        StringBuilder xml = new StringBuilder("<project>");
        for (String[] task : TASKS) {
            xml.append("<taskdef name='" + task[0] + "' classname='com.garnetor.build.ant." + task[1] + "'/>");
        }
        File buildFile = write("build.xml", xml + "<target name='t'>" + body + "</target></project>");
        Project project = new Project();
        project.init();
        // The base directory is the temporary folder, so relative file and dir attributes in the
        // body resolve there.
        project.setBasedir(tmp.getRoot().getPath());
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("t");
        return project;
    }

    private void assertFails(String body, String message) throws IOException {
        try {
            // Empty input makes any interactive task see end of input at its first read.
            run(body, "");
            fail("build passed");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creating parent directories lets names such as "dir/a.txt" build the folders that
        // filesets point at.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("US-ASCII"));
        return file;
    }

    /**
     * Bytes the conversion test expects in place of the ASCII text "hello world\n".
     */
    private static final byte[] EBCDIC_HELLO = {(byte) 0x88, (byte) 0x85, (byte) 0x93, (byte) 0x93,
        (byte) 0x96, 0x40, (byte) 0xa6, (byte) 0x96, (byte) 0x99, (byte) 0x93, (byte) 0x84, 0x15};

    @Test
    public void convertsFileAndFilesetToEbcdic() throws IOException {
        File single = write("single.txt", "hello world\n");
        File nested = write("dir/a.txt", "hello world\n");
        run("<ebcdic file='single.txt'/><ebcdic><fileset dir='dir'/></ebcdic>", null);
        assertArrayEquals(EBCDIC_HELLO, Files.readAllBytes(single.toPath()));
        assertArrayEquals(EBCDIC_HELLO, Files.readAllBytes(nested.toPath()));
        // Only the converted file may remain in the directory, so the conversion leaves no extra
        // file behind.
        assertEquals(1, new File(tmp.getRoot(), "dir").list().length);
    }

    @Test
    public void conversionRejectsBadSources() throws IOException {
        tmp.newFolder("dir");
        assertFails("<ebcdic/>", "Specify at least one source");
        assertFails("<ebcdic file='dir'/>", "Use a fileset");
        assertFails("<ebcdic file='missing.txt'/>", "Could not find file");
    }

    @Test
    public void displayPausesAfter23Lines() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            text.append("line ").append(i).append('\n');
        }
        File file = write("text.txt", text.toString());
        final int[] shownAtPause = {-1};
        // On its first read this stream counts how many lines were already logged, answers with a
        // newline to continue, and then reports end of input.
        System.setIn(new InputStream() {
            public int read() {
                if (shownAtPause[0] < 0) {
                    shownAtPause[0] = log.toString().split("line ").length - 1;
                    return '\n';
                }
                return -1;
            }
        });
        run("<display file='" + file + "'/>", null);
        // The pause comes after 23 lines, and the single newline is enough for the remaining lines
        // up to 30 to be shown.
        assertEquals(23, shownAtPause[0]);
        assertTrue(log.toString().contains("line 30"));
    }

    @Test
    public void displayOfMissingFileDoesNotFail() throws IOException {
        run("<display file='" + new File(tmp.getRoot(), "missing.txt") + "'/>", null);
    }

    @Test
    public void forEachRunsNestedTaskPerFile() throws IOException {
        File a = write("set/a.txt", "a");
        File b = write("set/b.txt", "b");
        // The nested echo sees the property set to each file's absolute path in turn.
        run("<fileset id='files' dir='set'/>"
            + "<foreach filesetRef='files' property='f'><echo message='got ${f}'/></foreach>", null);
        assertTrue(log.toString().contains("got " + a.getAbsolutePath()));
        assertTrue(log.toString().contains("got " + b.getAbsolutePath()));
    }

    @Test
    public void forEachNeedsFilesetTaskAndProperty() throws IOException {
        String fileset = "<fileset id='files' dir='.'/>";
        assertFails("<foreach property='f'><echo/></foreach>", "no filesets specified");
        assertFails(fileset + "<foreach filesetRef='files' property='f'/>", "no nested tasks specified");
        assertFails(fileset + "<foreach filesetRef='files'><echo/></foreach>", "property name not set up");
    }

    @Test
    public void choiceAsksAgainAndTakesDefault() throws IOException {
        // "huge" is not a token, so the prompt repeats; the empty line then selects the default.
        Project project = run("<choice message='Size' tokens='small,medium,large' default='medium' property='size'/>",
            "huge\n\n");
        assertEquals("medium", project.getProperty("size"));
        // Two prompts split the log into three parts; the default is shown in brackets inside the
        // prompt.
        assertEquals(3, log.toString().split("Size \\(small, \\[medium\\] or large\\)").length);
    }

    @Test
    public void choiceRefusesEmptyTokenList() throws IOException {
        // ",," contains no tokens, so the list of choices is empty.
        assertFails("<choice message='Size' tokens=',,' property='size'/>", "Number of choices is 0.");
    }

    @Test
    public void choiceAtEndOfInputTakesDefaultOrFails() throws IOException {
        // At end of input the default is taken only when there is one and it is among the tokens.
        assertEquals("medium", run("<choice message='Size' tokens='small,medium' default='medium' property='size'/>",
            "").getProperty("size"));
        assertFails("<choice message='Size' tokens='small,medium' property='size'/>", "End of input");
        assertFails("<choice message='Size' tokens='small,medium' default='huge' property='size'/>", "End of input");
    }

    @Test
    public void paramSetsPropertyFromAnswer() throws IOException {
        assertEquals("Alice", run("<param message='Name' property='name'/>", "Alice\n").getProperty("name"));
    }

    @Test
    public void paramKeepsEarlierValueOnEmptyLineOrEndOfInput() throws IOException {
        String body = "<property name='name' value='old'/><param message='Name' property='name'/>";
        // Both an empty line and end of input leave a value that was set earlier unchanged.
        assertEquals("old", run(body, "\n").getProperty("name"));
        assertEquals("old", run(body, "").getProperty("name"));
    }

    @Test
    public void securityCheckPassesThenFailsWithoutSunJce() throws IOException {
        String body = "<securitycheck errorMessage='JCE needed'/>";
        run(body, null);
        Provider sunJce = Security.getProvider("SunJCE");
        // Security positions start at 1, so indexOf plus one gives the position at which to put
        // the provider back.
        int position = java.util.Arrays.asList(Security.getProviders()).indexOf(sunJce) + 1;
        Security.removeProvider("SunJCE");
        try {
            assertFails(body, "JCE needed");
        } finally {
            // Restoring the provider in finally keeps the provider list unchanged for the rest of
            // the JVM.
            Security.insertProviderAt(sunJce, position);
        }
    }

    @Test
    public void setHostnameSetsLocalHostName() throws IOException {
        Project project = run("<sethostname name='host' value='fallback'/>", null);
        // When the local host name can be looked up, it is used instead of the value attribute.
        assertEquals(InetAddress.getLocalHost().getHostName(), project.getProperty("host"));
    }

    @Test
    public void setPropertyReplacesEarlierValue() throws IOException {
        // An ordinary property keeps its first value in Ant, so this checks that setproperty
        // overwrites it.
        Project project = run("<property name='p' value='a'/><setproperty name='p' value='b'/>", null);
        assertEquals("b", project.getProperty("p"));
    }
}
