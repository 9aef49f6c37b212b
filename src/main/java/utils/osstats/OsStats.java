/*
 * Picks the Stats implementation for the running operating system, checking Windows, then macOS,
 * then Linux. main updates once, prints the process count and every Java command line with its id,
 * and kills some processes.
 */
package utils.osstats;

import utils.ostools.OS;

public class OsStats
{

    public static Stats getOsStats()
    {
        if (OS.isWindows())
        {
            return new WindowsStats();
        }
        if (OS.isMacOS())
        {
            return new MacOSStats();
        }
        if (OS.isLinux())
        {
            return new LinuxStats();
        }
        // Any other platform yields null, so callers must check before use.
        return null;
    }

    public static void main(String[] args) throws Exception
    {

        Stats s = getOsStats();

        System.out.println("Getting proc stats");
        s.update();

        Stats.ProcessStatistic[] stats = s.getProcessStatistics();
        System.out.println(stats.length);
        for (int i = 0; i < stats.length; i++)
        {
            if (stats[i].cmdLine != null)
            {
                if (stats[i].cmdLine.toLowerCase().indexOf("java") != -1)
                {
                    System.out.println(stats[i].cmdLine + " " + stats[i].id);
                }

                // Each process whose command line contains "pluginmain", in any letter case, is
                // sent kill -9, and the returned error text is discarded.
                if (stats[i].cmdLine.toLowerCase().indexOf("pluginmain") != -1)
                {
                    s.killProcess(stats[i].id);
                }
            }
        }

    }
}
