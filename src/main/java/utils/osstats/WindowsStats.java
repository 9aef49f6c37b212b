/*
 * Collects Windows system statistics by running batches of wmic queries through WmicUtil and
 * parsing their text output with CharStack into the fields the getters return. update() runs the
 * total-memory query until it first succeeds and keeps it in static once_rets. It then runs the
 * standard batch, sleeps one second and reruns the raw per-process timing query, so CPU use comes
 * from the difference between the two samples. Outputs are read by position, so rets[0] to rets[6]
 * must stay in the same order as std_commands. Total memory is parsed on the first update and
 * feeds the memory and per-process percentages.
 */
package utils.osstats;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import utils.osstats.winutils.WmicUtil;
import utils.string.CharStack;

/**
 * Wrapper for the wmic.exe windows execution tool, which we use to gather various statistics.
 */
public class WindowsStats implements Stats
    {
    /**
     * Run through runCommands by update() until one attempt returns output; the result sits in
     * static once_rets, so it is shared by every instance.
     */
    static String[] once_commands = new String[] {
        "PATH Win32_OperatingSystem get TotalVisibleMemorySize",
        };

    /**
     * Each command's output lands at the same index of the array runCommands returns, and update()
     * parses rets[0] to rets[6] by position, so reordering or inserting here requires matching
     * changes to the parsing blocks.
     */
    static String[] std_commands = new String[] {
        "PATH Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total' get PercentProcessorTime",
        "PATH Win32_PerfFormattedData_PerfOS_Memory get AvailableBytes",
        "PATH Win32_PerfFormattedData_PerfDisk_PhysicalDisk get PercentDiskTime",
        "PATH Win32_PerfFormattedData_PerfDisk_LogicalDisk get Name,FreeMegabytes,PercentFreeSpace",
        "PATH Win32_PerfFormattedData_PerfProc_Process get IDProcess,Name,WorkingSet",
        "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS",
        "PATH Win32_Process get CommandLine,ProcessId",
        };


    /**
     * Same query as std_commands[5], run about one second later so each process's counter and
     * timestamp can be subtracted from the first sample.
     */
    static String[] delayed_commands = new String[] {
        // We need to get these twice, some timing info must be processed before cpu usage can be calculated
        "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS",
        };
    static String[] once_rets = null;



    /**
     * Starts a wmic console, sends one command and quits without reading the output; exceptions
     * are printed rather than thrown, so construction does not fail.
     */
    public WindowsStats()
        {
        try
            {
            // Run wmic once up front before any statistics are collected
            WmicUtil wu = new WmicUtil();
            wu.sendCommand("cpu list", false);
            wu.finish();
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }



    /**
     * Each attempt opens a fresh wmic session, sends every command and waits for the per-command
     * outputs; a null result (no output at all) causes a 200 ms pause and another attempt. After
     * all attempts fail it returns null, and the later indexing in update() then throws into the
     * surrounding catch blocks.
     */
    private String[] runCommands(String[] commands, int attempts)
        {
        for (int x = 0; x < attempts; x++)
            {
            WmicUtil wu = new WmicUtil();

            for (int i = 0; i < commands.length; i++)
                wu.sendCommand(commands[i], false);


            String[] rets = wu.getResultsArray();
            if (rets != null)
                return rets;
            
            try {Thread.sleep(200);}catch(Exception e){}
            }
        return null;
        }


    public void update()
        {
        // Because once_rets is static, a successful run is not repeated by any instance; if all 50
        // attempts fail it stays null and is retried on the next update.
        if (once_rets == null)
            once_rets = runCommands(once_commands, 50);

        String[] rets = runCommands(std_commands, 10);

        // After we obtain the standard set of commands we then sleep for 1 sec and run the delayed ones
        try {Thread.sleep(1000);}catch(Exception e){}
        String[] dels = runCommands(delayed_commands, 10);




        if (phys_mem == -1)
            {
            // Set to 0 before parsing so a failed parse is not repeated on later updates.
            phys_mem = 0;
            try
                {
                CharStack cs = new CharStack(once_rets[0]);
                long total = 0;
                // Reads numbers until the stack is empty, adding each to total; a failed popNumber
                // is ignored.
                do
                    {
                    cs.popUntilNumber();
                    try
                        {
                        total += cs.popNumber();
                        }catch(Exception e){}
                    }while(!cs.isEmpty());

                // The value is in kilobytes: for example total 16777216 gives phys_mem_b
                // 17179869184 bytes and phys_mem 16384 MB.
                phys_mem_b = ((double)total) * 1024d;
                phys_mem = ((double)total) / 1024d;
                System.out.println("Total memory: " + phys_mem + " MB");
                }
            catch(Exception e){}
            }





        //first one is cpu
        try
            {
            // The first number in the output is the total CPU percentage, truncated to an int.
            CharStack cs = new CharStack(rets[0]);
            cs.popUntilNumber();
            double dcpu_usage = cs.popNumber();
            cpu_usage = (int)dcpu_usage;
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }


        //second one is mem
        try
            {
            // AvailableBytes is free memory in bytes, so used bytes are total minus it. The
            // percentage stored in mem_usage is the available share: 4294967296 bytes becomes 4096
            // MB, and with phys_mem 16384 gives 25.
            CharStack cs = new CharStack(rets[1]);
            cs.popUntilNumber();
            double mem = cs.popNumber();
            used_mem_b = phys_mem_b - mem;

            mem /= 1024d;
            mem /= 1024d;
            mem_usage = (int)(100d / phys_mem * mem);
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }


        //third one is disk
        try
            {
            // Only the first number in the output, the first PercentDiskTime value, is read.
            CharStack cs = new CharStack(rets[2]);
            cs.popUntilNumber();
            double disk = cs.popNumber();
            disk_usage = (int)disk;
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }



        //fourth one is disk space
        try
            {
            ArrayList names = new ArrayList();
            ArrayList spaces = new ArrayList();
            ArrayList useds = new ArrayList();
            // Each data line is expected as free megabytes, then the disk name, then percent free;
            // lines that do not start with a number, such as the header, are skipped.
            String []lines = rets[3].split("\n");
            for (int i = 0; i < lines.length; i++)
                {
                try
                    {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber())
                        {
                        double freeBytes = cs.popNumber();

                        // Megabytes to bytes.
                        freeBytes *= 1024;
                        freeBytes *= 1024;

                        cs.popWhitespace();
                        String diskName = cs.popText(true);

                        cs.popUntilNumber();

                        if (cs.isNextNumber())
                            {
                            double spacepc = cs.popNumber();
                            // Example: 20480 MB free (21474836480 bytes) at 20 percent free gives
                            // usedpc 80, usedFactor 4 and used 85899345920 bytes. At 0 percent
                            // free the factor is infinite and longValue turns it into
                            // Long.MAX_VALUE.
                            double usedpc = 100d - spacepc;

                            double usedFactor = usedpc / spacepc;

                            //ignore "_Total"
                            if (diskName.toLowerCase().indexOf("_total") != -1)
                                continue; // its a total
                            if (diskName.indexOf(':') == -1)
                                continue;//its not a real disk

                            names.add(diskName);
                            spaces.add(new Double(freeBytes));
                            useds.add(new Double(usedFactor * freeBytes));
                            }
                        }
                    }
                catch(Exception e){}
                }

            // The three lists are filled together, so index i refers to the same disk in each.
            diskStats = new DiskSpaceStatistic[names.size()];
            for (int i = 0; i < names.size(); i++)
                {
                diskStats[i] = new DiskSpaceStatistic();
                diskStats[i].name = (String)names.get(i);
                diskStats[i].free = ((Double)spaces.get(i)).longValue();
                diskStats[i].used = ((Double)useds.get(i)).longValue();
                }
            }
        catch(Exception e)
            {
            e.printStackTrace();
            // Any failure outside the per-line catch leaves an empty disk list rather than stale
            // data.
            diskStats = new DiskSpaceStatistic[0];
            }


        try
            {
            // Keyed by process id as a decimal string. Later passes only update entries created
            // here, so processes missing from this query are dropped.
            HashMap procs = new HashMap();

            //fifth one is the process names + mem
            String []lines = rets[4].split("\n");
            for (int i = 0; i < lines.length; i++)
                {
                try
                    {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber())
                        {
                        String ID = ((int)cs.popNumber())+"";
                        cs.popWhitespace();
                        String name = cs.popText(true);

                        // Strips an instance suffix, for example "svchost#3" becomes "svchost".
                        int hash = name.indexOf("#");
                        if (hash != -1)
                            name = name.substring(0, hash);

                        cs.popWhitespace();

                        double membytes = cs.popNumber();
                        // WorkingSet bytes as a percent of total physical memory: 171798692 bytes
                        // of 16384 MB is about 1 percent.
                        double mempc = (100d * (membytes / (phys_mem * 1024d * 1024d)));

                        String lcname = name.toLowerCase().trim();
                        // The _Total, Idle and System rows are not reported as processes.
                        if (lcname.indexOf("_total") == -1 && !lcname.equals("idle") && !lcname.equals("system"))
                            {
                            Proc p = new Proc();

                            p.name = name;
                            p.id = ID;
                            p.mem_usage_pc = mempc;
                            procs.put(ID, p);
                            }
                        }
                    }
                catch(Exception e)
                    {
                    }
                }










            //seventh one is the command lines
            lines = rets[6].split("\n");
            for (int i = 0; i < lines.length; i++)
                {
                try
                    {
                    CharStack cs = new CharStack(lines[i]);
                    // The mark records the line start. The trailing ProcessId is read by reversing
                    // direction from the end, and the text between the mark and that number
                    // becomes the command line.
                    cs.mark();

                    while(!cs.isEmpty())
                        cs.pop();

                    // read the process id from the end of the line, the rest is the command line
                    cs.switchDirection();
                    cs.popWhitespace();

                    if (cs.isNextNumber())
                        {
                        cs.popNumber();
                        cs.switchDirection();
                        String cmdline = cs.getStringSinceMark();
                        cmdline = cmdline.trim();

                        String ID = ((int)cs.popNumber())+"";

                        Proc p = (Proc)procs.get(ID);
                        if (p != null)
                            {
                            // An empty command line falls back to the process name.
                            if (cmdline.length() > 0)
                                {
                                p.cmdline = cmdline;
                                }
                            else
                                p.cmdline = p.name;
                            }
                        }
                    }
                catch(Exception e)
                    {
                    }
                }







            //sixth one is the time usage data
            lines = rets[5].split("\n");
            // First sample: raw processor time and timestamp are stored per process for the
            // delayed pass to subtract.
            for (int i = 0; i < lines.length; i++)
                {
                try
                    {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber())
                        {
                        String ID = ((int)cs.popNumber())+"";
                        cs.popWhitespace();
                        double proctime = cs.popNumber();
                        cs.popWhitespace();
                        double timestamp = cs.popNumber();

                        Proc p = (Proc)procs.get(ID);
                        if (p != null)
                            {
                            p.tmp_proctime = proctime;
                            p.tmp_timestamp = timestamp;
                            }
                        }
                    }
                catch(Exception e)
                    {
                    }
                }




            //dontforget the delayed_data
            lines = dels[0].split("\n");
            // CPU percent is counter delta over timestamp delta: 5000000 over 10000000 gives 0.5,
            // which becomes 50. Processes absent from this sample keep cpu_usage_pc at 0.
            for (int i = 0; i < lines.length; i++)
                {
                try
                    {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber())
                        {
                        String ID = ((int)cs.popNumber())+"";
                        cs.popWhitespace();
                        double proctime = cs.popNumber();
                        cs.popWhitespace();
                        double timestamp = cs.popNumber();

                        Proc p = (Proc)procs.get(ID);
                        if (p != null)
                            {
                            proctime -= p.tmp_proctime;
                            timestamp -= p.tmp_timestamp;
                            double cpu = proctime / timestamp;
                            cpu *= 100d;

                            p.cpu_usage_pc = cpu;
                            }
                        }
                    }
                catch(Exception e)
                    {
                    }
                }


            // Results follow HashMap key order, not process id order.
            Object[] keys = procs.keySet().toArray();
            processStatistics = new ProcessStatistic[keys.length];

            for (int i = 0; i < keys.length; i++)
                {
                ProcessStatistic ps = new ProcessStatistic();
                ps.id = (String)keys[i];

                Proc proc = (Proc)procs.get(ps.id);
                ps.cmdLine = proc.cmdline;
                ps.name = proc.name;
                // The CPU value is capped at Byte.MAX_VALUE (127) before the byte cast; the memory
                // value is cast directly.
                ps.cpuPercentage = (byte)Math.min(proc.cpu_usage_pc, Byte.MAX_VALUE);
                ps.memPercentage = (byte)proc.mem_usage_pc;
                // These queries give no owner, so "-" fills the field.
                ps.user = "-";


                processStatistics[i] = ps;
                }
            }
        catch(Exception e)
            {
            e.printStackTrace();
            processStatistics = new ProcessStatistic[0];
            }
        }

    /**
     * Per-process scratch record that is filled across several parsing passes in update().
     */
    class Proc
        {
        String name;
        String id;
        String cmdline;
        double mem_usage_pc;
        double cpu_usage_pc;

        double tmp_proctime;
        double tmp_timestamp;
        }

    /**
     * Stays -1 until the first update; phys_mem is in megabytes, while phys_mem_b and used_mem_b
     * are in bytes.
     */
    double phys_mem = -1;
    double phys_mem_b = -1;
    double used_mem_b = -1;
    double cpu_usage = 0;
    double disk_usage = 0;
    double mem_usage = 0;
    DiskSpaceStatistic[] diskStats = new DiskSpaceStatistic[0];
    ProcessStatistic[] processStatistics = new ProcessStatistic[0];

    public double getCpuUsagePercent()
        {
        return cpu_usage;
        }
    public double getDiskUsagePercent()
        {
        return disk_usage;
        }





    /**
     * Starts itself in the constructor and copies the stream to System.err one char at a time
     * until end of stream or an exception.
     */
    static class Ignore extends Thread
        {
        InputStream in;
        public Ignore(InputStream in)
            {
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
                    System.err.print((char)n);
                    n = in.read();
                    }
                }
            catch (Exception e)
                {}
            }
        }







    public DiskSpaceStatistic[] getDiskSpaceStatistic()
        {
        return diskStats;
        }
    /**
     * Before any update both fields are -1, so this returns 0.
     */
    public double getMemoryFree()
        {
        return phys_mem_b - used_mem_b;
        }
    public double getMemoryUsed()
        {
        return used_mem_b;
        }

    public ProcessStatistic[] getProcessStatistics()
        {

        return processStatistics;
        }


    /**
     * Only all-digit ids are accepted, so the id can be placed between quotes in the query. The
     * process is launched with a terminate call, "y" lines are written to its input to answer
     * prompts, and its output streams are closed unread. Errors are printed, and null is returned
     * in every case.
     */
    public String killProcess(String pid)
        {
        // only plain numeric process ids may be put into the wmic query
        if (pid == null || !pid.matches("\\d+"))
            return null;
        try
            {
            Process p = WmicUtil.launchWmicCommand("/interactive:off process where ProcessId=\"" + pid + "\" call terminate");
            OutputStream out = p.getOutputStream();
            out.write("yyyyyyyy\r\nyyyyyy\r\n".getBytes());
            out.flush();
            p.getInputStream().close();
            p.getErrorStream().close();
            }
        catch(Throwable t)
            {
            t.printStackTrace();
            }
        return null;
        }
    }
