/*
 * Builds the suite's full and short version strings, and compares or checks version strings.
 */
package com.syrorio;

/**
 A Version Consists : SSUITE-<MainLine>-<SubLine>-<ServerImageDate>-<ServerImageTime>
 e.g. SSuite-1-1-20040905-125951
 */
public class VersionUtil 
{
    public static String getVersion(){return "SSuite-4-1-"+BuildDate.YMD+"-"+BuildDate.HMS;}
    public static String getShortVersion(){return "4.1";}

    //true if vnew is a later "major.minor" version than vold
    public static boolean isLaterThan(String vold,String vnew)
    {
        // A null new version is never later; otherwise a null old version always loses.
        if(vnew==null){return false;} if(vold==null){return true;}
        int dot0old=vold.indexOf('.'); int dot0new=vnew.indexOf('.');
        // Each value needs one dot between integers, so "4.1" gives major 4 and minor 1; otherwise
        // parsing throws.
        int vold0=Integer.parseInt(vold.substring(0,dot0old));
        int vnew0=Integer.parseInt(vnew.substring(0,dot0new));
        int vold1=Integer.parseInt(vold.substring(dot0old+1));
        int vnew1=Integer.parseInt(vnew.substring(dot0new+1));
        // Majors decide first and minors break ties, so equal versions give false.
        if(vnew0>vold0){return true;} else if(vold0>vnew0){return false;}
        if(vnew1>vold1){return true;} else {return false;}
    }

    public static boolean isVersionValid(String v)
    {
        v=v.trim();
        v=v.toLowerCase();
        // Only the prefix and a 34-character maximum are checked, not the fields themselves.
        if(v.startsWith("ssuite"))
        {
            //SSuite-AAAAA-BBBBB-YYYYMMDD-HHMMSS
            if(v.length()<="SSuite-AAAAA-BBBBB-YYYYMMDD-HHMMSS".length())
            {
                return true;
            }
        }
        return false;
    }

}
