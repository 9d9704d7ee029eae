/*
 * Runs real commands through the launcher and watches the listener callbacks: first whether the
 * start succeeded or failed, then the exit value. It also covers output files, console output,
 * killing a child, and the static lookups of program paths and running images.
 */
package com.misanix.util.run;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Runs with stubs/bin first on PATH (Surefire sets it), for reg and tasklist.exe. */
public class ExternalProcessLauncherTest
{
    /**
     * Collects callbacks in a blocking queue that any thread may fill. next waits up to 10 seconds
     * and gives null on timeout, so a missing event fails an assertEquals instead of hanging.
     */
    static class Recorder implements ExternalProcessListener
    {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void onPerformOk(String ctx)
        {
            events.add("ok " + ctx);
        }

        public void onPerformFailure(String ctx)
        {
            events.add("failure " + ctx);
        }

        public void onExit(String ctx, int exitValue)
        {
            events.add("exit " + ctx + " " + exitValue);
        }

        String next() throws InterruptedException
        {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    private static String[] sh(String script)
    {
        return new String[] { "sh", "-c", script };
    }

    @Test
    public void performTellsListenersOfStartAndExit() throws Exception
    {
        ExternalProcessLauncher launcher = new ExternalProcessLauncher();
        Recorder recorder = new Recorder();
        launcher.addExternalProcessListener(recorder);
        // More output than a pipe holds, which nobody reads when not verbose.
        assertTrue(launcher.perform("job", sh("seq 1 100000; sleep 0.5; exit 3"), false));
        // The start is reported before the exit, and 3 is the script's own exit status.
        assertEquals("ok job", recorder.next());
        assertEquals("exit job 3", recorder.next());
    }

    @Test
    public void outputAndErrorGoToFiles() throws Exception
    {
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        ExternalProcessLauncher launcher = new ExternalProcessLauncher();
        Recorder recorder = new Recorder();
        launcher.addExternalProcessListener(recorder);
        assertTrue(launcher.perform("files", sh("seq 1 100000; echo to-err >&2"), true, out, err));
        // Skips the ok event, so the next read is the exit.
        recorder.next();
        assertEquals("exit files 0", recorder.next());
        // The files may still grow after the exit event, so this waits up to 50 * 100 ms = 5 s.
        // seq 1 100000 writes 9 * 2 + 90 * 3 + 900 * 4 + 9000 * 5 + 90000 * 6 + 7 = 588895 bytes,
        // counting each number with its newline.
        for (int i = 0; i < 50 && (out.length() < 588895 || err.length() < 7); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(588895, out.length());
        assertEquals("to-err\n", new String(Files.readAllBytes(err.toPath())));
    }

    @Test
    public void missingProgramFails() throws Exception
    {
        ExternalProcessLauncher launcher = new ExternalProcessLauncher();
        Recorder recorder = new Recorder();
        launcher.addExternalProcessListener(recorder);
        // A program that cannot start makes perform return false and report failure instead of ok.
        assertFalse(launcher.perform("none", new String[] { "no-such-program-here" }, false));
        assertEquals("failure none", recorder.next());
    }

    @Test
    public void killProcessEndsARunningChild() throws Exception
    {
        ExternalProcessLauncher launcher = new ExternalProcessLauncher();
        Recorder recorder = new Recorder();
        launcher.addExternalProcessListener(recorder);
        launcher.perform("sleeper", new String[] { "sleep", "30" }, false);
        recorder.next();
        long start = System.currentTimeMillis();
        launcher.killProcess();
        // 143 is 128 + 15, the status of a child ended by SIGTERM. The event must arrive within 5
        // s, and afterwards no child counts as running.
        assertEquals("exit sleeper 143", recorder.next());
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(launcher.isSubProcessRunning());
    }

    @Test
    public void consoleOutputIsShownAndSystemErrStaysOpen() throws Exception
    {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            ExternalProcessLauncher launcher = new ExternalProcessLauncher();
            Recorder recorder = new Recorder();
            launcher.addExternalProcessListener(recorder);
            launcher.perform("console", sh("echo hi"), true);
            recorder.next();
            recorder.next();
            // Gives the child's output time to reach the captured System.out before the stream is
            // restored.
            Thread.sleep(300);
        } finally
        {
            System.setOut(oldOut);
        }
        assertEquals("hi\n", captured.toString());
        // checkError turns true once the stream has failed, for instance after it was closed, so
        // this shows System.err is still usable.
        System.err.print("");
        assertFalse(System.err.checkError());
    }

    @Test
    public void findProgramPathLooksTheProgramUp()
    {
        String path = ExternalProcessLauncher.findProgramPath("sh");
        // The path is expected as Z: followed by a backslash path. With Z: cut off and the
        // backslashes turned into slashes, it must name an executable file. An unknown program
        // gives an empty string.
        assertTrue(path, path.matches("Z:\\\\.*\\\\sh"));
        assertTrue(new File(path.substring(2).replace('\\', '/')).canExecute());
        assertEquals("", ExternalProcessLauncher.findProgramPath("no-such-program-here"));
    }

    @Test
    public void checkIfProcessIsRunningFindsARunningImage() throws Exception
    {
        Process sleeper = new ProcessBuilder("sleep", "30").start();
        try
        {
            // The image name is given in upper case and still matches the running sleep.
            assertTrue(ExternalProcessLauncher.checkIfProcessIsRunning("SLEEP"));
            assertFalse(ExternalProcessLauncher.checkIfProcessIsRunning("no-such-image"));
        } finally
        {
            sleeper.destroy();
        }
    }
}
