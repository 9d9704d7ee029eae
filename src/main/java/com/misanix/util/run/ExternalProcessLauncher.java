/*
 * Starts external commands with ProcessBuilder, reports each launch and exit to registered
 * listeners, and offers two static Windows helpers that read reg query and tasklist output. A
 * public perform overload builds a RunningInstance with its output destination. doPerform stores
 * it as the current instance and calls execute, which starts the process and passes the instance
 * to ThreadPoolUtil.invoke. Its run method waits for the exit, optionally with two TextVacuum
 * copiers pumping stdout and stderr, then fires onExit. onPerformOk or onPerformFailure fire
 * inside perform, so a listener added after perform returns misses them for that run.
 */
package com.misanix.util.run;

import com.misanix.util.concurrency.ThreadPoolUtil;
import com.misanix.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ExternalProcessLauncher
{
    /**
     * LoggerFactory.make names the logger after this class, and the inner classes log through the
     * same logger.
     */
    private static final Logger logger = LoggerFactory.instance().make();  
            
    /**
     * Each doPerform sets this, replacing any earlier instance, and only killProcess clears it.
     */
    private RunningInstance m_runningInstance;
    /**
     * The list is wrapped so that each add and get is synchronized. The callback loops fetch
     * listeners by index, so a listener added mid-loop may or may not be notified.
     */
    private List<ExternalProcessListener> m_EventListenerList;
    
    
    public ExternalProcessLauncher()
    {
         m_EventListenerList = Collections.synchronizedList(new ArrayList<ExternalProcessListener>());
    }   
    
    /**
     * execute calls this once start succeeded and the instance has been handed off, before the
     * process exits, so it marks a launch rather than a completed run.
     */
    private void onPerformOk(RunningInstance runningInstance)
    {
        String processName = runningInstance.getProcessName();
        logger.info("External process " + processName + " executed normally");
        for (int i = 0; i < m_EventListenerList.size(); i++)
        {
             m_EventListenerList.get(i).onPerformOk(runningInstance.getProcessName());
        }
    }
    
    /**
     * execute calls this when start threw or gave no process, and no onExit follows for that
     * instance.
     */
    private void onPerformFailure(RunningInstance runningInstance)
    {
        String processName = runningInstance.getProcessName();
        logger.error("External process " + processName + " could not execute");
        for (int i = 0; i < m_EventListenerList.size(); i++)
        {
            m_EventListenerList.get(i).onPerformFailure(runningInstance.getProcessName());
        }                
    }
    
    /**
     * run calls this after waitFor returns. Logging depends on the instance's verbose flag, but
     * listeners receive every exit code, zero or not.
     */
    private void onExit(RunningInstance runningInstance, int exitValue)
    {       
        String processName = runningInstance.getProcessName();
        if (runningInstance.m_verbose)
        {
        	if (exitValue == 0)
        	{
        		logger.info("External process " + processName + " terminated normally");
        	}
        	else
        	{
        		logger.error("External process " + runningInstance.getProcessName() + " returned error code: " + exitValue);
        	}       	
        }
        
        for (int i = 0; i < m_EventListenerList.size(); i++)
        {
            m_EventListenerList.get(i).onExit(runningInstance.getProcessName(), exitValue);            
        }
    }
    
    /**
     * This is synchronized with perform, so it cannot interleave with a launch. It blocks until
     * the destroyed process has ended, and it clears the field even when nothing was stored.
     */
    public synchronized void killProcess()
    {
    	if (m_runningInstance != null)
    	{
        	m_runningInstance.killProcess();
    	}
    	
        m_runningInstance = null;        
    }
    
    public void addExternalProcessListener(ExternalProcessListener epl)
    {
        m_EventListenerList.add(epl);
    }
    
    /**
     * When verbose is set, output goes to System.out and System.err, and otherwise execute
     * discards it. The command is not logged here.
     */
    public synchronized boolean perform(String executionContext, String[] command, boolean verbose) 
    {
        RunningInstance newInstance = new RunningInstance(executionContext, command, verbose, System.out, System.err);
        return doPerform(newInstance);
    }    
    
    /**
     * Both files are opened, and created or truncated, before the launch. If either cannot be
     * opened, FileNotFoundException is thrown and no process starts.
     */
    public synchronized boolean perform(String executionContext, String[] command, boolean verbose, File outFile, File errFile) throws FileNotFoundException
    {
        return perform(executionContext, command, verbose, new FileOutputStream(outFile), new FileOutputStream(errFile));        
    }
    
    /**
     * The names and folder are stored, but the instance's streams are null, so execute discards
     * the process output even when verbose is set.
     */
    public synchronized boolean perform(String executionContext, String[] command, boolean verbose, String outFile, String errFile, String logFolder) 
    {
        RunningInstance newInstance = new RunningInstance(executionContext, command, verbose, outFile, errFile, logFolder);
        return doPerform(newInstance);
    }
        
    /**
     * Logs the command joined with spaces. For {"cmd","/c","dir"} it logs "Executing: cmd /c dir "
     * with a trailing space. If either stream is null, both are replaced by the standard streams
     * together.
     */
    private synchronized boolean perform(String executionContext, String[] command, boolean verbose, OutputStream outStream, OutputStream errStream)
    {
        String info = "";
        for (String s : command)
        {
            info += s + " ";
        }
        logger.info("Executing: " + info);
        
        RunningInstance newInstance = null;
        if (outStream == null || errStream == null)
        {
            newInstance = new RunningInstance(executionContext, command, verbose, System.out, System.err);
        }
        else
        {
            newInstance = new RunningInstance(executionContext, command, verbose, outStream, errStream);
        }               
        
        return doPerform(newInstance);
    } 
    
    /**
     * The argument order differs from the overload that takes file names and a log folder. Each
     * file is opened separately, and one that cannot be opened is logged and replaced by
     * System.out or System.err, so the launch still happens.
     */
    public synchronized boolean perform(String executionContext, String[] command, String outFileName, String errFileName, boolean verbose)
    {
        OutputStream outputStream = null;
        OutputStream errorStream = null;
        try
        {       
            outputStream = new FileOutputStream(outFileName);
        }
        catch (FileNotFoundException e)
        {
            logger.error("Error creating filestream: " + outFileName, e);
            outputStream = System.out;
        }
        try
        {       
            errorStream = new FileOutputStream(errFileName);
        }
        catch (FileNotFoundException e)
        {
            logger.error("Error creating filestream: " + errFileName, e);
            errorStream = System.err;
        }
        
        RunningInstance newInstance = new RunningInstance(executionContext, command, 
                verbose, outputStream, errorStream);
        
        return doPerform(newInstance);
    }
    
    /**
     * The current instance is set before execute runs, so killProcess and isSubProcessRunning see
     * it even when start fails.
     */
    private synchronized boolean doPerform(RunningInstance newInstance) 
    {
        m_runningInstance = newInstance;              
        return newInstance.execute();
    }
    
    /**
     * Reports whether an instance is stored, not whether its process is alive. It stays true after
     * an exit or a failed start until killProcess clears it.
     */
    public boolean isSubProcessRunning()
    {
        if (m_runningInstance != null)
        {
            return true;
        }
        
        return false;
    }
    
	//used to run reg query to find out whether the passed in app is installed or not.
	//While return "", which means not installed, or something like: C:\\windows\\main.exe"
    public static String findProgramPath(String exeName)
    {
        // The path stays empty when the query throws or prints no matching line.
        String path = "";
        try
        {
            // Only the standard output of the query is read, line by line.
            Process r = Runtime.getRuntime().exec("reg query \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + exeName + "\"");
            BufferedReader buffer = new BufferedReader(new InputStreamReader(r.getInputStream()));
            String line = "";        
            //To make the regular expression work with filenames that contain . characters, 
            //we have to substitute those . chars with \.
            String exeNameRegexp = exeName.replaceAll("\\.", "\\\\.");
            // matches() needs the whole line to fit: some text, a drive letter with colon and
            // backslash, more text, then exeName at the very end, in any case. For exeName
            // app.exe, "    (Default)    REG_SZ    C:\Tools\app.exe" matches, but a line ending in
            // app.exe.bak does not.
            Pattern p = Pattern.compile(".+\\w:\\\\.+" + exeNameRegexp, Pattern.CASE_INSENSITIVE);
            while ((line = buffer.readLine()) != null)
            {
                Matcher m = p.matcher(line);
                if (m.matches()) 
                {        	
                    // Only the first matching line is used. When the line has no tab, the whole
                    // line is kept, and the drive-letter cut below removes the text before the
                    // path.
                    String[] param = line.split("\t");
                    //return the last parameter which is the path
                    path = param[param.length-1];
                    break;
                }
            }
            
            buffer.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        // The result starts one character before the first colon, at the drive letter. In the
        // spaced example above this leaves C:\Tools\app.exe. An empty path has no colon and stays
        // empty.
        int index = path.indexOf(":");
        if (index > 0)
        {
            path = path.substring(index - 1, path.length());
        }

        return path;
    }
    
    /**
     * Collects running image names from tasklist and looks processName up case-insensitively. The
     * name must include its extension, such as notepad.exe. Returns false when nothing matches or
     * tasklist could not be run.
     */
    public static boolean checkIfProcessIsRunning(String processName)
    {
        List<String> processes = new ArrayList<String>();

        try
        {
            // /nh drops the column header, so each non-blank line is a process row.
            Process p =  Runtime.getRuntime().exec ("tasklist.exe /nh");
            BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );

            String line;
            while ((line = input.readLine()) != null) 
            {   
                if (!line.trim().equals("")) 
                {                
                    line = line.toLowerCase().trim();
                    // The name is the text before the first run of two spaces, after lowercasing
                    // and trimming. For example, "Notepad.exe      1234 Console" becomes
                    // "notepad.exe".
                    processes.add(line.substring(0, line.indexOf("  ")));
                }
            }

            input.close();

        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        // binarySearch needs the list sorted in the comparator's order. For ASCII names, natural
        // order on the all-lowercase entries matches compareToIgnoreCase, so Notepad.EXE finds
        // notepad.exe.
        Collections.sort(processes);
        int index = Collections.binarySearch(processes, processName, new Comparator<String>() {
            public int compare(String o1, String o2)
            {
                return o1.compareToIgnoreCase(o2);
            }            
        });
                
        if (index >= 0)
        {
            return true;
        }

        return false;

    }
   
    /**
     * One launch: it holds the command, the output destination and the process. It starts the
     * process in execute and, as the Runnable given to ThreadPoolUtil, waits for it in run. It is
     * an inner class, so it calls the launcher's callbacks directly.
     */
    private class RunningInstance implements Runnable
    {
        private Process     m_process;
        private ProcessBuilder    m_builder;
        private String[]    m_command;
        private boolean     m_IsRunning = false;
        private boolean     m_verbose   = false;
        private String      m_processName;
        private TextVacuum  m_inputVacum = null;
        private TextVacuum  m_errorVacum = null;
        private OutputStream m_outputStream = null;
        private OutputStream m_errorStream = null;
        private String       m_errFile = null;
        private String       m_outFile = null;
        private String       m_logFolder = null;
        
        /**
         * Every perform overload except the one with file names and a log folder uses this form,
         * and it leaves the file fields null.
         */
        private RunningInstance(String executionContext, String[] command, boolean verbose, OutputStream out, OutputStream err)
        {
            m_processName = executionContext;
            m_command = command;
            m_verbose = verbose;
            m_outputStream = out;
            m_errorStream = err;
            m_errFile = null;
            m_outFile = null;
            m_logFolder = null;
        }        
        
        /**
         * This form stores only names, so both streams stay null.
         */
        private RunningInstance(String executionContext, String[] command, boolean verbose, String outFile, String errFile, String logFolder)
        {
            m_processName = executionContext;
            m_command = command;
            m_verbose = verbose;
            m_outputStream = null;
            m_errorStream = null;
            m_errFile = errFile;
            m_outFile = outFile;
            m_logFolder = logFolder;            
        }
        
        public String getProcessName()
        {
            return m_processName;
        }
        
        /**
         * Returns true once the process has started and been handed to ThreadPoolUtil, and false
         * if start threw. In either case it fires onPerformOk or onPerformFailure on the caller's
         * thread before returning.
         */
        public boolean execute()
        {
            boolean result = false;
            
            try
            {
                // This lowers the priority of the thread calling perform, and the change lasts
                // after the call returns.
                Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
                m_builder = new ProcessBuilder(m_command);
                
                // The child gets a copy of this JVM's environment, so the removal below changes
                // only that copy.
                Map<String, String> env = m_builder.environment();
                //the log redirection setting is not passed on to the child process.
                env.remove("MISANIX_REDIRECT_LOG_TO_FOLDER");
                // Output that no copier reads is discarded, so a full pipe cannot stop the process.
                if (!m_verbose || m_outputStream == null)
                {
                    // stdout and stderr are discarded together. run uses the exact opposite
                    // condition to start its copiers, so every pipe that is not discarded has a
                    // reader.
                    m_builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    m_builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                }
                
                // start throws when the program cannot be run. The catch then leaves m_process
                // null, which selects the failure path below.
                m_process = m_builder.start();
            }            
            catch (Exception e)
            {
                logger.error("Failed to execute " + Arrays.toString(m_command), e);
            }
            if (m_process != null)
            {                            
                // run, with its wait and the onExit callback, is reached only through this call.
                ThreadPoolUtil.invoke(m_processName, this);                             
                result = true;
            }
            else
            {
                logger.error("Execute return a null process");
            }
                        
            if (result)
            {
                onPerformOk(this);
            }
            else
            {
                onPerformFailure(this);
            }
                          
            return result;
        }
        
        @Override
        public void run()
        {
            // m_IsRunning is set here and cleared before onExit. It stays true if the wait is
            // interrupted.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            m_IsRunning = true;
         
            // Output is copied only when verbose and an output stream exists. Otherwise
            // execute() has discarded it.
            if (m_verbose && m_outputStream != null)
            {                
                // Each pipe gets its own copier, so stdout that nobody reads cannot stall stderr,
                // or the reverse. The cast keeps a handle that is used later to clear the copier's
                // m_Continue flag.
                m_inputVacum = (TextVacuum)ThreadPoolUtil.invoke("ExeStdInPipe", new TextVacuum(m_process.getInputStream(), m_outputStream, m_verbose));
                m_errorVacum = (TextVacuum)ThreadPoolUtil.invoke("ExeStdErrPipe", new TextVacuum(m_process.getErrorStream(), m_errorStream, m_verbose));
            }            
                                    
            try
            {
                // Blocks until the process ends while the copiers keep draining both pipes.
                m_process.waitFor();
                    
                //clean up.
                if (m_verbose)
                {
                    if (m_outputStream != null)
                    {
                        // Copiers still copy what the ended process left readable, so they may
                        // still be draining output after onExit.
                        m_inputVacum.m_Continue = false;
                        m_errorVacum.m_Continue = false;
                    }
                }                                                      
                // Dropping these handles does not stop the copier threads, which end through their
                // own loop conditions.
                m_inputVacum = null;
                m_errorVacum = null;
                    
                m_IsRunning = false;                
                // exitValue cannot throw here because waitFor has returned.
                onExit(this, m_process.exitValue());                
            }
            catch( InterruptedException e )
            {
                // After an interrupt, no onExit fires and the process is left running.
                logger.error("Interrupted while waiting for process to finish.", e);
                // Properly reset interrupted status
                Thread.currentThread().interrupt();
            }
        }
        
        /**
         * destroy asks the process to end, and waitFor then blocks until it has. Called from the
         * launcher's killProcess, this holds the launcher's lock the whole time. Without a started
         * process it does nothing.
         */
        public void killProcess()
        {
        	if (m_process != null)
        	{
	        	m_process.destroy();
	        	try 
	        	{
					m_process.waitFor();
				}
	        	catch( InterruptedException e )
	            {
	                logger.error("Interrupted while waiting for killed process to finish", e);
	                // Properly reset interrupted status
	                Thread.currentThread().interrupt();
	            }				
        	}
        }
    }
    
    /**
     * Copies a process stream to an output stream on its own thread until end of stream or until
     * m_Continue is cleared and nothing more is readable.
     */
    private static class TextVacuum implements Runnable
    {
    	 private BufferedReader m_InputBufferedReader;
    	 private BufferedWriter m_OutputBufferedWriter;

    	 private boolean m_verboseVac = false;

    	 /**
    	  * RunningInstance.run clears this to end copying, and the start of this copier's run sets
    	  * it to true.
    	  */
    	 public boolean m_Continue;
    	 /**
    	  * Decides whether the finally block closes the writer and, with it, the destination
    	  * stream.
    	  */
    	 protected boolean closeOutputStream = false;
    	
    	
    	 /**
    	  * inStream is the child's stdout or stderr. The writer is built only when verbose is set
    	  * and a stream is given, so the write and close paths below also depend on verbose.
    	  */
    	 public TextVacuum(InputStream inStream, OutputStream stream, boolean verbos)
         {
             m_verboseVac = verbos;
             
             m_InputBufferedReader = new BufferedReader(new InputStreamReader(inStream));
             
             if (m_verboseVac && stream != null)
             {
                 m_OutputBufferedWriter = new BufferedWriter(new OutputStreamWriter(stream));
             }
             
             // Any stream other than System.out and System.err is closed when copying ends.
             if (stream != System.out && stream != System.err)
             {
                 closeOutputStream = true;
             }
         }
        
    	 public void run()
    	 {
             logger.info("Starting textvacum ");    	  
    	  m_Continue = true;

             try
             {
                 // Reads up to 4096 chars at a time, and the first read blocks until the process
                 // writes or closes the pipe.
                 char cbuf[] = new char[4096];

                 // Every chunk is flushed after its read, so output shows up as it arrives.
                 int numRead = m_InputBufferedReader.read(cbuf);
                 if (numRead != -1)
                 {
                     if (m_verboseVac)
                     {
                         m_OutputBufferedWriter.write(cbuf, 0, numRead);    
                         m_OutputBufferedWriter.flush();
                     }
                 }

                 // m_Continue is checked only between reads, so a blocked read still finishes
                 // first; once it is cleared, what is already readable is still copied.
                 while ((numRead != -1) && (m_Continue || m_InputBufferedReader.ready()))
                 {
                     // When the process ends, its pipe reaches end of stream, so read returns -1
                     // and the loop stops even while m_Continue is still true.
                     numRead = m_InputBufferedReader.read(cbuf);
                     if (numRead != -1)
                     {
                         if (m_verboseVac)
                         {
                             m_OutputBufferedWriter.write(cbuf, 0, numRead);
                             m_OutputBufferedWriter.flush();
                         }
                     }
                 }
             }
             catch(IOException e)
             {
                 logger.error("", e);
             }
             finally
             {
                 try
                 {
                     // The reader is always closed, which closes the process pipe. The writer,
                     // with the stream under it, is closed only for destinations other than
                     // System.out and System.err, such as files opened by perform.
                     m_InputBufferedReader.close();
                     if (m_verboseVac == true && closeOutputStream == true)
                     {
                         m_OutputBufferedWriter.close();
                     }
                 }
                 catch(IOException e)
                 {
                     logger.error("", e);
                 }

                 m_InputBufferedReader = null;
                 m_OutputBufferedWriter = null;
             }
         }
    }
    
}
