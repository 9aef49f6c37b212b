/*
 * Drives an interactive wmic console process. The constructor launches it and starts this thread,
 * which copies stdout into bout; sendCommand writes command lines and records each in commands.
 * getResultsArray sends quit, joins the reader and splits the captured transcript into one chunk
 * per command by finding the echoed ">command" markers. Calls must go constructor, then
 * sendCommand, then getResults or getResultsArray; finish closes stdin, so an instance serves one
 * batch. launchWmicCommand and launchWmicCommandGetOutput run one-shot wmic invocations instead.
 */
package utils.osstats.winutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;

/**
 * Utility class for running wmic.exe commands on Windows boxes.
 */
public class WmicUtil extends Thread
    {
    /**
     * Kept in send order; getResultsArray searches for them in the transcript in this order.
     */
    ArrayList commands = new ArrayList();
    InputStream in;
    OutputStream out;
    Object LOCK = new Object();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    /**
     * Bare name until initWindowsDirectory finds an existing file, after which it holds that
     * absolute path.
     */
    private static String wmicExe = "wmic.exe";

    
    
    /**
     * Tries system32, System32 and SysWOW64 under the given directory, then falls back to
     * system32, and looks for WMIC.exe or wmic.exe under wbem. If no file exists, wmicExe keeps
     * its previous value.
     */
    public static void initWindowsDirectory(String windowsDir)
        {
        File winDir = new File(windowsDir);
        File system32 = new File(winDir, "system32");

        if (!system32.exists())
            {
            system32 = new File(winDir, "System32");
            }        
        if (!system32.exists())
            {
            system32 = new File(winDir, "SysWOW64");
            }

        if (!system32.exists())
            {
            system32 = new File(winDir, "system32");
            }
        
        File wbem = new File(system32, "wbem");
        
        File wmic = new File(wbem, "WMIC.exe");
        if (!wmic.exists())
            {
            wmic = new File(wbem, "wmic.exe");
            }
        
        if (wmic.exists())
            {
            wmicExe = wmic.getAbsolutePath();
            System.out.println("[WmicUtil] Found wmic location: " + wmicExe);
            }
        }
    
    /**
     * An empty suffix starts the interactive console. stderr is drained by Ignore so a full error
     * pipe cannot stall the process. If the launch throws, the thread still starts, and run ends
     * at once when reading the null stream throws.
     */
    public WmicUtil()
        {
        try
            {
            Process p = launchWmicCommand("");
            in = new BufferedInputStream(p.getInputStream());
            out = p.getOutputStream();

            new Ignore(this, p.getErrorStream());
            out.write('\n');
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        start();
        }
    
    /**
     * Launches wmic with the given arguments, using the temp directory as working directory.
     * @param suffix the arguments, e.g. "service where Name="something" call StartService"
     * @return the started wmic process
     * @throws IOException if the process cannot be started
     */
    public static Process launchWmicCommand(String suffix) throws IOException
        {
        // Runs in the temp directory and quotes the executable path because it may contain spaces.
        File ff = new File(System.getProperty("java.io.tmpdir"));
        // If wmic.exe location contains spaces, then we need it in quotes on calling.
        Process p = Runtime.getRuntime().exec("\""+wmicExe+"\" " + suffix, null, ff);
        return p;
        }
    public static String[] launchWmicCommandGetOutput(String[] strings)
        {
        File ff = new File(System.getProperty("java.io.tmpdir"));
        // Array form: wmicExe followed by each argument as its own element, so no quoting is
        // added.
        String[] cmd = new String[strings.length+1];
        cmd[0] = wmicExe;  
        for (int i =0;i < strings.length; i++)
            cmd[i+1]=strings[i];
        return RunCommandGetOutput.runCommandGetOutput(cmd, ff);
        }

    public void startService(String serviceName)
        {
        // The service name is placed between double quotes exactly as given.
        sendCommand("service where Name=\"" + serviceName + "\" call StartService", false);
        }

    public void stopService(String serviceName)
        {
        sendCommand("service where Name=\"" + serviceName + "\" call StopService", false);
        }


    public void setServiceStartModeDisabled(String serviceName)
        {
        sendCommand("service where Name=\"" + serviceName + "\" call ChangeStartMode Disabled", false);
        }
    public void setServiceStartModeAutomatic(String serviceName)
        {
        sendCommand("service where Name=\"" + serviceName + "\" call ChangeStartMode Automatic", false);
        }
    public void setServiceStartModeManual(String serviceName)
        {
        sendCommand("service where Name=\"" + serviceName + "\" call ChangeStartMode Manual", false);
        }


    

    /**
     * Writes a command to the wmic console. Unless interactive is true, the command is prefixed
     * with /interactive:off.
     */
    public void sendCommand(String s, boolean interactive)
        {
        try
            {
            // The recorded string includes the prefix, and getResultsArray looks for that exact
            // text after a ">" in the transcript.
            if (!interactive)
                s = "/interactive:off "+s;
            commands.add(s);
            // Not flushed here; finish flushes once all commands are written.
            out.write(s.getBytes());
            out.write('\n');
            }
        catch (Exception e)
            {}
        }


    /**
     * Sends "quit" to wmic and closes its input.
     */
    public void finish()
        {
        try
            {
            out.write("quit".getBytes());
            out.write('\n');
            out.flush();
            out.close();
            }
        catch (Exception e)
            {
            }
        }
    
    /**
     * Joining the thread waits until wmic closes stdout, so the returned text is the complete
     * transcript.
     */
    public String getResults()
        {
        finish();
        synchronized(LOCK)
            {
            try
                {join();}
            catch (Exception e)
                {}
            String s = new String(bout.toByteArray());
            return s;
            }
        }
    

    public String[] getResultsArray()
        {
        finish();
        synchronized(LOCK)
            {
            int lastIndex = 0;
            try
                {join();}
            catch (Exception e)
                {}
            String output = new String(bout.toByteArray());

            // No output at all returns null, which runCommands in WindowsStats treats as a failed
            // attempt.
            if (output.length() == 0)
                {
                System.err.println("[WmicUtils] WARNING: Wmic has failed to produce any putput.");
                return null;
                }

            String[] results = new String[commands.size()];
            for (int i = 0; i < results.length; i++)
                {
                String command = ">" + commands.get(i);
                String nextcommand = null;
                if (i < commands.size()-1)
                    nextcommand = ">" + commands.get(i+1);

                // The search starts from the previous command's start, so identical commands, like
                // the first and third in main, match successive echoes.
                int commandBegin = output.indexOf(command, lastIndex);
                if (commandBegin == -1)
                    {
                    // command echo not found, skip past the prompts instead
                    commandBegin = output.indexOf("wmic:root\\cli>", lastIndex);
                    while (output.substring(commandBegin).startsWith("wmic:root\\cli>"))
                        commandBegin += "wmic:root\\cli>".length();
                    }
                else
                    commandBegin += command.length();

                int end = output.length();
                if (nextcommand != null)
                    {
                    // The chunk ends at the next command's echo, or at the next prompt if that
                    // echo is not found.
                    end = output.indexOf(nextcommand, commandBegin);
                    if (end == -1)
                        {
                        end = output.indexOf("wmic:root\\cli>", commandBegin);
                        while (output.substring(end+"wmic:root\\cli>".length()).startsWith("wmic:root\\cli>"))
                            end += "wmic:root\\cli>".length();
                        }
                    }


                results[i] = output.substring(commandBegin, end).trim();

                lastIndex = commandBegin;
                }
            
            return results;
            }
        }




    
    /**
     * Reader loop: copies wmic stdout into bout byte by byte until end of stream; finish makes
     * wmic exit so this ends.
     */
    public void run()
        {
        try
            {
            int n = in.read();
            while (n != -1)
                {
                bout.write(n);
                n = in.read();
                }
            }
        catch(Exception e)
            {
            }
        }






    /**
     * Reads and discards the error stream so wmic is not blocked writing to it.
     */
    static class Ignore extends Thread
        {
        InputStream in;
        final WmicUtil owner;
        public Ignore(WmicUtil owner, InputStream in)
            {
            this.owner = owner;
            this.in = in;
            start();
            }
        public void run()
            {
            try
                {
                int n = in.read();
                while (n != -1)
                    {
                    n = in.read();
                    }
                }
            catch (Exception e) {}
            }
        }


    /**
     * Sends three queries and prints the rows of the first result as parsed by WmicRows.
     */
    public static void main(String[] args)
        {
        WmicUtil wu = new WmicUtil();

        wu.sendCommand("service get DisplayName,Description,PathName,Started,StartMode", false);
        wu.sendCommand("service get DisplayName,StartMode", false);
        wu.sendCommand("service get DisplayName,Description,PathName,Started,StartMode", false);

        WmicRows wm = new WmicRows(wu.getResultsArray()[0]);

        String[][] data = wm.getData();
        for (int i = 0; i < data.length; i++)
            System.out.println(i+": " + Arrays.toString(data[i]));
        }
    }
