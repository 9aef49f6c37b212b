/*
 * Gathers macOS system figures by running iostat, df, ps, sysctl and vm_stat and parsing their
 * text with CharStack. update() refreshes the package-private fields in that order, and the
 * getters return only what the most recent update() stored, starting from zeros and empty arrays.
 * Memory takes two commands: sysctl for the total in bytes, and vm_stat for free pages, which
 * getPageSize turns into bytes. killProcess runs kill -9 on its own.
 */
package utils.osstats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import utils.string.CharStack;

public class MacOSStats
    implements Stats
{
    
    Stats.DiskSpaceStatistic[] ds = new Stats.DiskSpaceStatistic[0];
    Stats.ProcessStatistic[] ps = new Stats.ProcessStatistic[0];
    double mem_free = 0.0;
    double mem_used = 0.0;
    double cpuPerc  = 0.0;
    
    /**
     * Asks sysctl for the page size in bytes. Any failure, including output that does not parse as
     * a long, prints the stack trace and falls back to 4096.
     */
    private long getPageSize()
    {
        try
        {
            return Long.parseLong(runCommand(new String[] {"sysctl","-n","hw.pagesize"}).trim());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return 4096;
        }
    }

    public double getCpuUsagePercent()
    {
        return cpuPerc;
    }

    /**
     * Reports a constant 0.0; per-disk byte counts are in getDiskSpaceStatistic.
     */
    public double getDiskUsagePercent()
    {
        return 0.0;
    }
    
    /**
     * Loops until read() returns -1, appending only positive counts, so it blocks until the other
     * end closes the stream. The 64 KB buffer sets the chunk size, not a limit on the result.
     */
    public static byte[] readAll(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte buf[] = new byte[65536];
        int n = 0;
        while(n!=-1)
        {
            n = in.read(buf,0,buf.length);
            if (n>0) bout.write(buf,0,n);
        }
        return bout.toByteArray();
    }
    
    /**
     * Only standard output is collected; the error stream goes to WindowsStats.Ignore. exec splits
     * this string on whitespace.
     */
    private String runCommand(String command)
        throws IOException
    {
        Process proc = Runtime.getRuntime().exec(command);
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }
    
    /**
     * Each array element reaches the process as a single argument.
     */
    private String runCommand(String[] command)
        throws IOException
    {
        Process proc = Runtime.getRuntime().exec(command);
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }    
    
    /**
     * Each of the four sections has its own try block, so one failing section is printed and
     * leaves its fields unchanged without stopping the rest. getPageSize runs an extra sysctl on
     * every call to update.
     */
    public void update()
    {
        String response = null;

        /*
         * get CPU / IO statistics for 2 samples, and then process them ..
         * 
         * use
         * 
         * iostat -C -n0 -c2
         * 
         * 
         */
        try
        {
            response  = runCommand(new String[] {"iostat","-C","-n0","-c2"});
            CharStack charStack = new CharStack(response);

            //Skip the header lines
            //Example:
            //
            //cpu    load average
            //  us sy id   1m   5m   15m
            charStack.popUntil('\n',false);
            charStack.popWhitespace();
            charStack.popUntil('\n',false);
            charStack.popWhitespace();

            //Skip the first sample
            charStack.popUntil('\n',false);
            charStack.popWhitespace();
            
            //Get the values.
            double user = charStack.popNumber();
            charStack.popWhitespace();
            double sys  = charStack.popNumber();
            charStack.popWhitespace();
            double idle = charStack.popNumber();
            
            // Of the us, sy and id columns, only id sets the result: an idle of 93 gives 7 percent
            // usage.
            cpuPerc = 100-idle;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        /*
         * df -k (use it for all numbers in Kb)
         */
        try
        {
            // df -kP gives sizes in 1024-byte blocks. The first line is the column header.
            response = runCommand("df -kP");
            CharStack charStack = new CharStack(response);
            charStack.popUntil('\n',false);
            charStack.popWhitespace();
            
            ArrayList disks = new ArrayList();
            
            while (!charStack.isEmpty())
            {
                String diskName = charStack.popText(true);
                charStack.popWhitespace();
                
                /*
                 * Keep appending disk names until we get a proper number value
                 */
                
                while (!charStack.isNextNumber())
                {
                    // Runs only while the next token is not numeric, so a device name that is
                    // split into several tokens is rebuilt before the numeric columns are read.
                    diskName+=charStack.popText(true);
                    charStack.popWhitespace();
                }
                
                // The columns are read in df order: total blocks, used, available, capacity
                // percentage.
                long kblocks  = charStack.popInteger();
                charStack.popWhitespace();
                long used     = charStack.popInteger();
                charStack.popWhitespace();
                long free     = charStack.popInteger();
                charStack.popWhitespace();
                double percent= charStack.popNumber();
                charStack.pop(); // skip the '%' after the percentage
                charStack.popWhitespace();
                String mount  = charStack.popText(true);
                // The rest of the line after the mount point is skipped so the next pass starts on
                // a new device.
                charStack.popUntil('\n',false);
                charStack.popWhitespace();
                
                Stats.DiskSpaceStatistic ds = new Stats.DiskSpaceStatistic();
                ds.name = diskName+" ("+mount+")";
                // Kilobyte counts become bytes: 500 free blocks give 512,000 bytes.
                ds.free = free*1024L;
                ds.used = used*1024L;
                disks.add(ds);
            }
            
            // Filled only after the whole listing parses, so an exception partway through leaves
            // the previous array in place.
            this.ds = new Stats.DiskSpaceStatistic[disks.size()];
            disks.toArray(this.ds);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        /*
         * proc stats
         */
        try
        {
            // Fields are parsed in the order CPU percent, memory percent, pid, user, resident
            // size, command.
            response = runCommand(new String[] {"ps","-axo pcpu,pmem,pid,user,rss,command"});
            CharStack charStack = new CharStack(response);
            charStack.popUntil('\n',false);
            charStack.popWhitespace();
            
            ArrayList processes = new ArrayList();
            
            while (!charStack.isEmpty())
            {
                double pcpu = charStack.popNumber();
                charStack.popWhitespace();
                double pmem = charStack.popNumber();
                charStack.popWhitespace();
                int    pid  = (int)charStack.popInteger();
                charStack.popWhitespace();
                String username = charStack.popText(true);
                charStack.popWhitespace();
                long   rss  = charStack.popInteger();
                charStack.popWhitespace();
                String command = charStack.popText(true);
                charStack.popUntil('\n',false);
                charStack.popWhitespace();

                Stats.ProcessStatistic ps = new Stats.ProcessStatistic();
                
                ps.cmdLine = command;
                // CPU is capped at 127 before the byte cast, so 300.0 becomes 127. Memory is
                // truncated, so 2.7 becomes 2.
                ps.cpuPercentage = (byte)Math.min(pcpu, Byte.MAX_VALUE);
                ps.memPercentage = (byte)pmem;
                ps.id = Integer.toString(pid);
                ps.user = username;
                // The text after the last slash is the name: "/sbin/launchd" gives "launchd".
                if (command.indexOf('/')==-1)
                {
                    ps.name = command;
                }
                else
                {
                    ps.name = command.substring(command.lastIndexOf("/")+1);
                }
                
                processes.add(ps);
            }
            
            this.ps = new Stats.ProcessStatistic[processes.size()];
            processes.toArray(this.ps);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        /*
         * Mem statistics
         */
        try
        {
            /*
             * sysctl gives the physical memory size in bytes,
             * vm_stat reports the free memory counted in pages.
             */
            response = runCommand("sysctl hw.memsize");
            // sysctl prints the key, a space and the value. The text after the first space is
            // trimmed and parsed, for example 17179869184.
            long totalMemoryB = Long.parseLong(response.substring(response.indexOf(' ')+1).trim());
            response = runCommand("vm_stat");
            CharStack stack = new CharStack(response);
            // Skips forward to the "Pages free:" counter, wherever vm_stat lists it.
            stack.popUntil("Pages free:".toCharArray(),false);
            stack.popWhitespace();
            // Page count times page size: 12,345 pages × 4096 gives 50,565,120 bytes. With
            // 17,179,869,184 total, used becomes 17,129,304,064.
            long free = stack.popInteger() * getPageSize();
            long used = totalMemoryB - free;
            mem_free = free;
            mem_used = used;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public DiskSpaceStatistic[] getDiskSpaceStatistic()
    {
        return this.ds;
    }

    public double getMemoryFree()
    {
        return this.mem_free;
    }

    public double getMemoryUsed()
    {
        return this.mem_used;
    }

    public ProcessStatistic[] getProcessStatistics()
    {
        return this.ps;
    }
    
    /**
     * Reads the error stream to its end before waitFor while standard output goes to
     * WindowsStats.Ignore. It returns that error text only for a nonzero exit code. Success, an
     * interrupted wait or an exception all return null.
     */
    public String killProcess(String pid)
    {
        String command = "kill -9 "+pid;
        
        try
        {
            Process proc = Runtime.getRuntime().exec(command);
            new WindowsStats.Ignore(proc.getInputStream());
            String error = new String(readAll(proc.getErrorStream()));
            
            int code = 0;
            try { code = proc.waitFor(); } 
            catch(InterruptedException e) 
            {
               e.printStackTrace();
            }
            
            if (code!=0)
            {
                return error;
            }
            else
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }    
    
}
