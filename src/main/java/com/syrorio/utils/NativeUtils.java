package com.syrorio.utils;

/**
 * Java side of the native library's system helpers: pointer and caret position, Windows terminal
 * sessions, wallpaper and registry. There is an instance only once NativeLibraryLoader has
 * loaded the library; otherwise getInstance() is null and callers take their own paths.
 */
public class NativeUtils
{
  /** Session id reported when a terminal services session can't be read. */
  public static final int TS_GET_SESSION_FAILED = -1;

  /**
   * Stays null while the library is not loaded, so each call checks the loader again.
   */
  private static NativeUtils instance = null;

  /**
   * Null until NativeLibraryLoader reports the library loaded; after that the first call creates
   * the single instance. Synchronized keeps two threads from each creating one.
   */
  public static synchronized NativeUtils getInstance()
  {
    if(instance==null && NativeLibraryLoader.isNativeLibraryLoadedOK())
    {
      instance = new NativeUtils();
    }
    return instance;
  }

  private NativeUtils()
  {
  }

  public native int getPointerX();
  public native int getPointerY();
  public native int getCaretX();
  public native int getCaretY();

  public native int getTsMySessionId();
  public native int getTsConsoleSessionId();
  public native String getUsernameForSession(int sessionId);
  public native String getConsoleUserSid();

  public native void pickupWallpaperChange(int style,String path);

  public native void regDeleteValue(String rootKey,String subKey,String valueName);
  public native boolean regDeleteKey(String rootKey,String parentKey,String keyName);
  public native void regSet(String rootKey,String subKey,String valueName,String value,String type);
  public native boolean regCreateKey(String rootKey,String subKey);
  /** Sub-key names, then an entry starting with "------", then value names; null on error. */
  public native String[] regGetChildren(String rootKey,String subKey);
  /** The value as a string, null on error. */
  public native String regGet(String rootKey,String subKey,String valueName);
}
