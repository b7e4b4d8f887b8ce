/*
 * Tests the Install and AntRunner entry points by starting each in a fresh JVM and checking its
 * merged console output and exit code. Each test writes a one-target build file whose echo prints
 * the properties the launcher should set, then runs the launcher through start, which records the
 * exit code in a field that the test reads afterwards. The child runs from the same JRE as the
 * test and gets the compiled classes plus every jar in the sibling lib directory on its classpath.
 */
package com.garnetor.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts Install and AntRunner as their own processes, since Ant ends with System.exit. */
public class LaunchersTest {
    private static final File CLASSES = new File("target/classes").getAbsoluteFile();
    private static final String CLASSPATH = CLASSES + File.pathSeparator + new File(CLASSES.getParentFile(), "lib") + "/*";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private int exitCode;

    /**
     * Extra arguments go after the classpath, so JVM options such as -D must come before the main
     * class name, and program arguments after it.
     */
    private String start(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(CLASSPATH);
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Closing the child's stdin means anything it tries to read sees end of input at once
        // instead of waiting.
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // All output is read before waitFor; waiting first could block once the child fills the
        // pipe buffer.
        for (int n; (n = in.read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
        }
        exitCode = process.waitFor();
        return output.toString();
    }

    private File buildFile(String message) throws IOException {
        File file = tmp.newFile("build.xml");
        Files.write(file.toPath(), ("<project default='t'><target name='t'><echo message='" + message
            + "'/></target></project>").getBytes("UTF-8"));
        return file;
    }

    @Test
    public void installRunsBuildFromBinDirectory() throws Exception {
        // With the working directory set to target/classes, wasp.home is expected to be its
        // parent, and the single argument after "--" gives args=1 and arg.1=first.
        File build = buildFile("seen ${wasp.home}|${real.hostname}|${args}|${arg.1}");
        String output = start(CLASSES, "-Dinstall.file=" + build, "Install", "--", "first");
        assertTrue(output, output.contains("seen " + CLASSES.getParent() + "|"
            + InetAddress.getLocalHost().getHostName() + "|1|first"));
        assertTrue(output, output.contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void installRefusesOtherDirectory() throws Exception {
        String output = start(tmp.getRoot(), "Install");
        assertTrue(output, output.contains("Run Install in the bin directory."));
        assertEquals(1, exitCode);
    }

    @Test
    public void antRunnerTurnsArgumentsIntoProperties() throws Exception {
        File build = buildFile("seen ${k}|${args}|${arg.1}|${arg.2}");
        // A provider class that cannot be loaded must only produce a warning, not stop the build.
        String output = start(tmp.getRoot(), "-Dwasp.security.provider=no.such.Provider",
            "com.garnetor.build.ant.AntRunner", "-buildfile", build.getPath(), "--", "-Dk=v", "plain", "-Dlone");
        assertTrue(output, output.contains("Could not load security provider no.such.Provider"));
        // "-Dk=v" becomes property k, while "plain" and "-Dlone", which has no '=', stay ordinary
        // arguments, so args is 2.
        assertTrue(output, output.contains("seen v|2|plain|-Dlone"));
        assertTrue(output, output.contains("BUILD SUCCESSFUL"));
    }
}
