/*
 * Applies on/off tool commands from the peer to this machine, mostly by forwarding to static
 * AsyncServer setters. processToolMessage reads a tool ID from element 0 and a state flag from
 * element 1 of an ONOFF_TOOL_TYPE message, then dispatches on the ID. The hardware-grab and
 * numlock tools need the SDesktopServerInstance. Until setServerInstance is called, messages for
 * those two tools are queued, and that call replays them in arrival order.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.utils.message.Message;

import java.util.ArrayList;

public class ToolServer implements ToolsInterface {

    /**
     * Holds messages deferred until setServerInstance runs, and is set to null once they have been
     * replayed.
     */
    private ArrayList toolsToProcessWhenServerInstaceAvailable = new ArrayList();
    private SDesktopServerInstance serverInstance;

    public ToolServer() {
    }

    public void setServerInstance(SDesktopServerInstance instance){
        System.out.println("[ToolServer] Post processing " + toolsToProcessWhenServerInstaceAvailable.size() + " messages.");
        // Assigned before draining, so replayed messages see a non-null instance and are applied
        // instead of being queued again.
        this.serverInstance = instance;
        while(toolsToProcessWhenServerInstaceAvailable.size() > 0){
            // Taking from the head keeps arrival order: a queued "on" followed by "off" for the
            // same tool leaves it off.
            Message m = (Message) toolsToProcessWhenServerInstaceAvailable.remove(0); // grab first element 
            processToolMessage(m);
        }
        toolsToProcessWhenServerInstaceAvailable = null; // clean up
        System.out.println("[ToolServer] Done post processing messages.");
    }

    public void processToolMessage(Message toolMessage){
        // on/off tool state message
        if(toolMessage.getType() == ONOFF_TOOL_TYPE) {
            System.out.println("[ToolServer] Processing on/off tool state: " + toolMessage);
            int toolID = toolMessage.getAsInt(0);
            boolean turnOn = toolMessage.getAsBoolean(1);

            switch(toolID){
                case BLANK_WALLPAPER_ID : // background image
                    this.setBackgroundImageState(turnOn, true);
                      break;
                case USE_OLD_STYLE_GRABS_ID : // hardware capture
                    if(serverInstance == null) {
                        toolsToProcessWhenServerInstaceAvailable.add(toolMessage); // save message for later processing
                        break;
                    }
                    this.setUseHardwareAcceleration(turnOn);
                    break;
                case PREVENT_CONTROL_ID : // block control
                    this.setBlockControlState(turnOn,true);
                    break;
                case BLANK_DESKTOP_ID : // blank screen
                    // Only this tool reads elements 2 and 3, which carry the title and message
                    // text shown on the blanked screen.
                    String title = toolMessage.getAsString(2);
                    String msg = toolMessage.getAsString(3);
                    this.setBlankScreenState(turnOn,true,title,msg);
                    break;
                case DISABLE_AERO_ID : // aero effects
                    this.setAeroEffectsState(turnOn,true);
                    break;
                case DISABLE_NUMLOCK : // alter numlock
                    if(serverInstance == null) {
                        toolsToProcessWhenServerInstaceAvailable.add(toolMessage); // save message for later processing
                        break;
                    }
                    this.setAlterNumLock(turnOn);
                    break;
                case DISABLE_GRAPHICS_DRIVER : // disable graphics drivers
                    this.setGraphicsDriverDisabled(turnOn);
                    break;
                // Unknown tool IDs are dropped without a log line, unlike unknown message types,
                // which are reported below.
                default :
                    break;
            }
        } else {
            System.out.println("[ToolServer] Warning! Unknown tool type: " + toolMessage);
        }
    }

    public boolean setBackgroundImageState(boolean turningOn, boolean block) {
        System.out.println("[ToolServer] Wallpaper tool is " + turningOn);
        // The state is inverted, so turning the wallpaper tool on passes false and switches the
        // background image off.
        AsyncServer.setBgImageState(!turningOn,block);
        return true;
    }

    public void setUseHardwareAcceleration(boolean turningOn) {
        System.out.println("[ToolServer] Hardware grabs tool is " + turningOn);
        AsyncServer.setUseHardwareAcceleratedScreenGrab(turningOn, serverInstance);
    }

    public boolean setBlockControlState(boolean turningOn, boolean block) {
        System.out.println("[ToolServer] Block control tool is " + turningOn);
        AsyncServer.setBlockControl(turningOn);
        return true;
    }

    public void setAlterNumLock(boolean turningOn) {
        System.out.println("[ToolServer] Alter numlock tool is " + turningOn);
        // Dereferences serverInstance; processToolMessage defers this tool's messages until it is
        // set.
        serverInstance.inputserver.setAlterNumLock(turningOn);
    }

    public void setGraphicsDriverDisabled(boolean turningOn) {
        System.out.println("[ToolServer] Disabling hardware driver tool is " + turningOn);
        AsyncServer.setGraphicsDriverDisabled(turningOn);
    }

    public boolean setBlankScreenState(boolean turningOn, boolean block, String title, String message) {
        System.out.println("[ToolServer] Blank screen tool is " + turningOn);
        AsyncServer.setBlankScreen(turningOn, title, message);
        return true;
    }

    public boolean setMonitorOffState(boolean turningOn, boolean block) {
        System.out.println("[ToolServer] Monitor off tool is " + turningOn);
        AsyncServer.setMonitorOff(turningOn);
        return true;
    }

    public void setAeroEffectsState(boolean turningOn, boolean block) {
        // Also inverted: the tool being on means Aero effects off, so the log shows the effect
        // state rather than the tool state.
        System.out.println("[ToolServer] Aero effects are set to " + !turningOn);
        AsyncServer.setAeroEffectsState(!turningOn,block);
    }

    /**
     * Marks this implementation as the server side of ToolsInterface.
     */
    public boolean isTechnicianSide() {
        return false;
    }
}
