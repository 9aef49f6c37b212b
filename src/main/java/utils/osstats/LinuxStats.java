/*
 * Collects Linux system figures by running command-line tools and parsing their text output with
 * CharStack: iostat for CPU load, df for disk space, ps for processes and /proc/meminfo for
 * memory. update() fills the package-private fields, and every getter returns whatever the last
 * update() stored. Before the first update() the getters return the initial zeros and empty
 * arrays. Each tool runs through runCommand, which collects its standard output with readAll.
 * killProcess runs kill -9 separately and hands back the tool's error text.
 */
package utils.osstats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import utils.string.CharStack;

public class LinuxStats
    implements Stats
{
    
    /**
     * Replaced as a whole when a df parse completes; it stays an empty array until then.
     */
    Stats.DiskSpaceStatistic[] ds = new Stats.DiskSpaceStatistic[0];
    Stats.ProcessStatistic[] ps = new Stats.ProcessStatistic[0];
    double mem_free = 0.0;
    double mem_used = 0.0;
    double cpuPerc  = 0.0;
    
    private long getPageSize()
    {
        return 4096;
    }

    public double getCpuUsagePercent()
    {
        return cpuPerc;
    }

    /**
     * Reports a constant 0.0; used and free bytes per disk come from getDiskSpaceStatistic
     * instead.
     */
    public double getDiskUsagePercent()
    {
        return 0.0;
    }
    
    /**
     * Reads until read() returns -1 and copies only positive counts, so a zero-length read just
     * loops again. The call blocks until the producer closes the stream. The 64 KB buffer limits
     * each copy, not the total size.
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
     * The error stream is handed to WindowsStats.Ignore, so only standard output is collected,
     * decoded with the platform default charset. Runtime.exec splits this string form on
     * whitespace, so it suits only commands without quoted arguments.
     */
    private String runCommand(String command)
        throws IOException
    {
        Process proc = Runtime.getRuntime().exec(command);
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }
    
    /**
     * The array form passes each element to the process as one argument, with no splitting.
     */
    private String runCommand(String[] command)
        throws IOException
    {
        Process proc = Runtime.getRuntime().exec(command);
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }    
    
    /**
     * Runs four independent sections in turn, each in its own try block. A failure in one is
     * printed and leaves that section's fields at their previous values, while the later sections
     * still run. The iostat section alone takes about two seconds because it samples twice, one
     * second apart.
     */
    public void update()
    {
        String response = null;

        /*
         * get CPU / IO statistics for 2 seconds, and then process them ..
         * 
         * use
         * 
         * iostat -c 1 2
         * 
         * to get 2 one-seconds-samples.
         * 
         */
        try
        {
            response  = runCommand(new String[] {"iostat","-c","1","2"});
            CharStack charStack = new CharStack(response);

            //Skip the 'avg-cpu' line
            charStack.popUntil('\n',false);
            charStack.popWhitespace();

            //Skip the header line
            charStack.popUntil('\n',false);
            charStack.popWhitespace();

            //Skip the first line (this is *bogus*)
            charStack.popUntil('\n',false);
            charStack.popWhitespace();

            //Skip the second line (this is *bogus*)
            charStack.popUntil('\n',false);
            charStack.popWhitespace();
            
            //Get the values.
            double user = charStack.popNumber();
            charStack.popWhitespace();
            double nice = charStack.popNumber();
            charStack.popWhitespace();
            double sys  = charStack.popNumber();
            charStack.popWhitespace();
            double iowt = charStack.popNumber();
            charStack.popWhitespace();
            double steal= charStack.popNumber();
            charStack.popWhitespace();
            double idle = charStack.popNumber();
            
            // Only the idle column decides the result: an idle of 87.5 gives a CPU usage of 12.5
            // percent.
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
            // The first line of df output is the column header and is dropped just below.
            response = runCommand("df -k");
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
                    // split into several tokens is rebuilt before the size columns are read.
                    diskName+=charStack.popText(true);
                    charStack.popWhitespace();
                }
                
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
                // Anything after the mount point on the line is discarded, so the next pass of the
                // loop starts at the next device.
                charStack.popUntil('\n',false);
                charStack.popWhitespace();
                
                Stats.DiskSpaceStatistic ds = new Stats.DiskSpaceStatistic();
                ds.name = diskName+" ("+mount+")";
                // Kilobyte counts become bytes: 2048 used blocks give 2,097,152 bytes. The name
                // combines device and mount point, for example "/dev/sda1 (/)".
                ds.free = free*1024L;
                ds.used = used*1024L;
                disks.add(ds);
            }
            
            // The array is built only after every line has parsed, so a parse error partway
            // through keeps the previous array.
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
            // Columns come back in the order requested: CPU percent, memory percent, pid, user,
            // resident size, command.
            response = runCommand(new String[] {"ps","axo","pcpu,pmem,pid,user,rss,command"});
            System.out.println("RESPONSE = "+response);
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
                // The rest of the line after the command text is skipped before the next process
                // is read.
                charStack.popUntil('\n',false);
                charStack.popWhitespace();

                Stats.ProcessStatistic ps = new Stats.ProcessStatistic();
                
                ps.cmdLine = command;
                // Both percentages are squeezed into a signed byte. CPU is capped at 127 first, so
                // 250.0 becomes 127. Memory is truncated, so 3.9 becomes 3.
                ps.cpuPercentage = (byte)Math.min(pcpu, Byte.MAX_VALUE);
                ps.memPercentage = (byte)pmem;
                ps.id = Integer.toString(pid);
                ps.user = username;
                // The short name is the text after the last slash: "/usr/bin/python3" gives
                // "python3". A command without a slash is used as it is.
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
            // /proc/meminfo lists "MemTotal:" and then "MemFree:", each with a value in kB. The
            // label and unit tokens are skipped, and each number is multiplied by 1024 to give
            // bytes.
            response = runCommand("cat /proc/meminfo");
            CharStack stack = new CharStack(response);
            
            stack.popText(false);
            stack.popWhitespace();

            // first entry is the total memory
            double total          = stack.popNumber()*1024;
            stack.popWhitespace();

            stack.popText(false);
            stack.popWhitespace();

            stack.popText(false);
            stack.popWhitespace();

            this.mem_free     = stack.popNumber()*1024;
            // Used memory is derived, not read. With 16,000,000 kB total and 4,000,000 kB free,
            // used is 12,000,000 kB, stored as 12,288,000,000 bytes.
            this.mem_used     = total - this.mem_free;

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
     * Sends signal 9 through the string form of exec, with the pid appended as its own argument.
     * Standard output is handed to WindowsStats.Ignore, and the error stream is read to its end
     * before waitFor. A nonzero exit code returns the collected error text. Exit code zero, an
     * interrupted wait (the code stays 0) or an exception while starting or reading all return
     * null.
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
