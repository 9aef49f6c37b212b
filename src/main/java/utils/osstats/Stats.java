/*
 * Defines the statistics contract: update() refreshes a snapshot, the getters read it, and disk
 * and process entries are plain mutable holders.
 */
package utils.osstats;

public interface Stats
{
    /**
     * Update the internal representation of the statistics.
     */
    public void update();
    
    /**
     * Kill a process.
     * @return error message, or null if success.
     */
    public String killProcess(String pid);
    
    public double getCpuUsagePercent();
    
    public double getMemoryUsed();
    
    public double getMemoryFree();
    
    public double getDiskUsagePercent();
    
    public DiskSpaceStatistic[] getDiskSpaceStatistic();
    
    public ProcessStatistic[] getProcessStatistics();
    
    public class DiskSpaceStatistic
    {
        public String name;
        /**
         * In the shown implementations, used and free hold bytes, converted from df kilobyte
         * counts.
         */
        public long   used;
        public long   free;
        
        public String toString()
        {
            return name;
        }
    }
    
    public class ProcessStatistic
    {
        public String id;
        /**
         * A signed byte holds at most 127; the shown implementations cap CPU at 127 and truncate
         * memory toward zero.
         */
        public byte cpuPercentage;
        public byte memPercentage;
        public String user;
        /**
         * The command text after its last slash, which toString returns for display.
         */
        public String name;
        public String cmdLine;
        
        public String toString()
        {
            return name;
        }
    }
}
