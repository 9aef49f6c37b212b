package com.syrorio.sdesktop.interfaces;

/**
 * 
 * Provides an interface to the toolbox menu at this end, for remote operations
 * 
 *
 */
public interface ToolsInterface
{
	public static final int ONOFF_TOOL_TYPE = 1;

	/**
	 * All tool IDs share the 0xF000xx range and must stay distinct from one another.
	 */
	public static final int BLANK_WALLPAPER_ID = 0xF00001;

	public static final int USE_OLD_STYLE_GRABS_ID = 0xF00002;

	public static final int SEND_ALL_HOTKEYS_ID = 0xF00003;

	public static final int PREVENT_CONTROL_ID = 0xF00004;
	
	public static final int DISABLE_NUMLOCK = 0xF00005;
	
	public static final int DISABLE_GRAPHICS_DRIVER = 0xF00006;
	
	public static final int CAPTURE_KEYS_ID = 0xF00007;
	
	public static final int BLANK_DESKTOP_ID = 0xF00008;
	
	public static final int DISABLE_AERO_ID = 0xF00009;
	
	public static final int MONITOR_OFF_ID = 0xF00010;

	//hand the GUI back to the tools interface to purely update it's internal state
	public boolean setBackgroundImageState(boolean selected, boolean sendFlag);

	public void setUseHardwareAcceleration(boolean selected);

	//hand the GUI back to the tools interface to purely update it's internal state
	public boolean setBlockControlState(boolean selected, boolean sendFlag);
	
	public void setAlterNumLock(boolean selected);
	
	public void setGraphicsDriverDisabled(boolean selected);
	
	/**
	 * Unlike the other state setters, this one also carries a title and text alongside the blank
	 * flag.
	 */
	public boolean setBlankScreenState(boolean blank, boolean sendFlag, String title, String text);
	
	/**
	 * This returns nothing, unlike the boolean state setters, so callers get no result from the
	 * change.
	 */
	public void setAeroEffectsState(boolean enable, boolean trigger);
	
	public boolean setMonitorOffState(boolean selected, boolean sendFlag);
	
	public boolean isTechnicianSide();
}
