/*
 * Picks a native library file name from the JVM's os.name, os.arch and os.version properties and
 * loads that file from a caller-given directory with System.load. Two static flags remember
 * whether a load was tried and whether it worked. isNativeLibraryLoadedOK reports the second flag,
 * and after a successful load later loadLibrary calls return at once.
 */
package com.syrorio.utils;

import java.io.File;

/**
 * Is the native library available with the Java program (load it).
 *
 */
public class NativeLibraryLoader
{
  /**
   * Set by each loadLibrary call that passes the guard; together with load_success it allows a
   * failed load to be retried but stops a repeat after success.
   */
  static boolean load_attempted = false;
  static boolean load_success = false;

  public final static String LIB_WINDOWS_32 = "utils_wnative.dll";
  public final static String LIB_WINDOWS_64 = "utils_wnative64.dll";
  public final static String LIB_LION_MACOS_32 = "libutils_m_lion_native.jnilib";
  public final static String LIB_LION_MACOS_64 = "libutils_m_lion_native64.jnilib";
  public final static String LIB_LEOPARD_MACOS_32 = "libutils_mnative.jnilib";
  public final static String LIB_LEOPARD_MACOS_64 = "libutils_mnative64.jnilib";
  public final static String LIB_LINUX_32 = "libutils_lnative.so";
  public final static String LIB_LINUX_64 = "libutils_lnative64.so";

  //------------------------------------------------------------
  private static String getAppropriateLibName()
  {
    boolean x86_64;
    // Any architecture name containing "64", such as "amd64" or "x86_64", selects the 64-bit file;
    // all others select the 32-bit one.
    x86_64 = System.getProperty("os.arch").toLowerCase().indexOf("64") != -1;
    String osname = System.getProperty("os.name").toLowerCase();
    if(x86_64)
      System.out.println("[NativeLibraryLoader] Detected 64-bit architecture");
    else
      System.out.println("[NativeLibraryLoader] Detected 32-bit architecture");
    // Substring tests on the lower-cased OS name run in the order Windows, Mac, Linux, so the
    // first match wins.
    if(osname.indexOf("win") != -1)
    {
      // Windows
      System.out.println("[NativeLibraryLoader] Detected Windows OS");

      if(x86_64)
        return LIB_WINDOWS_64;
      else
        return LIB_WINDOWS_32;
    }
    else if(osname.indexOf("mac") != -1 || osname.indexOf("darwin") != -1)
    {
      // Macintosh
      if(System.getProperty("os.version").startsWith("10.5") ||
          System.getProperty("os.version").startsWith("10.6"))
      {
        // Versions beginning "10.5" or "10.6" take the older Mac file names; any other version
        // string, for example "10.15", falls to the newer names below.
        System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.6 or before");

        if(x86_64)
          return LIB_LEOPARD_MACOS_64;
        else
          return LIB_LEOPARD_MACOS_32;
      }
      else
      {
        System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.7 or later");

        if(x86_64)
          return LIB_LION_MACOS_64;
        else
          return LIB_LION_MACOS_32;
      }
    }
    else if(osname.indexOf("lin") != -1)
    {
      System.out.println("[NativeLibraryLoader] Detected Linux OS");
      if(x86_64)
        return LIB_LINUX_64;
      else
        return LIB_LINUX_32;
    }
    System.out.println("[NativeLibraryLoader] Unknown OS");
    // A null name tells loadLibrary to stop without touching the file system.
    return null;
  }


  //------------------------------------------------------------
  public static boolean isNativeLibraryLoadedOK()
  {
    return load_success;
  }


  //------------------------------------------------------------
  /**
   * Attempt loading the library in the given directory.
   *
   * @param libraryDirectory Directory to search for the native library.
   */
  public static void loadLibrary(File libraryDirectory)
  {
    // Proceeds when no attempt has been made yet or the last one failed; only a prior success
    // returns early, so a failed load can be retried with another directory.
    if(   (!load_attempted) || ( load_attempted && (!load_success)  )     )
    {
      load_attempted = true;
    }
    else
    {
      return;
    }

    System.out.println("[NativeLibraryLoader] Attempting load in "+libraryDirectory);

    String library = getAppropriateLibName();
    if(library == null)
    {
      System.out.println("[NativeLibraryLoader] No native library exists for this system.");
      return;
    }

    // The file name is resolved against the given directory, e.g. directory "." on 64-bit Linux
    // gives ./libutils_lnative64.so.
    File targetLibrary = new File(libraryDirectory,library);

    try
    {
      // System.load needs an absolute path, hence the canonical path; getCanonicalPath may throw
      // IOException, which the Throwable catch also handles.
      String absolutePathToLibrary = targetLibrary.getCanonicalPath();
      System.out.println("[NativeLibraryLoader] Trying to load native library "+absolutePathToLibrary);
      System.load(absolutePathToLibrary);
      System.out.println("[NativeLibraryLoader] Library loaded.");
      load_success = true;
    }
    catch(Throwable t)
    {
      // Unsatisfied Link Error
      // Or link error
      System.out.println("[NativeLibraryLoader] Warning - unable to load native library ("+t.getMessage()+")");
      // Reset so isNativeLibraryLoadedOK reports false and the next loadLibrary call tries again.
      load_success = false;
    }
  }


}
