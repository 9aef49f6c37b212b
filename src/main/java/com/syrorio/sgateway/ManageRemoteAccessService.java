package com.syrorio.sgateway;

import com.quanevik.linux.LinuxServiceManager;
import com.quanevik.macos.MacOSServiceManager;
import com.quanevik.windows.WindowsServiceManager;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import java.io.File;

import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWSystem;

import utils.ostools.OS;
import utils.stream.MappedChannel;

/**
 * The "Manage Remote Access Service" app: does the privileged work of the configuration window.
 * It reads its action and paths from its launch properties, installs or removes the OS service
 * or saves the configuration, and answers over the mapped channel the window opened: 655361 when
 * done, 655362 with [message, details] when it failed.
 */
public class ManageRemoteAccessService {

	public static final String PROPERTY_ACTION = "sg_manage_action";
	public static final String VALUE_ACTION_INSTALL = "install";
	public static final String VALUE_ACTION_REMOVE = "remove";
	public static final String VALUE_ACTION_SAVECONFIG = "saveconfig";
	public static final String PROPERTY_SERVICE_DIR = "sg_manage_service_dir";
	public static final String PROPERTY_CHANNEL_SERVER = "sg_manage_channel_server";
	public static final String PROPERTY_CHANNEL_CLIENT = "sg_manage_channel_client";
	public static final String PROPERTY_START_LAUNCHER_PATH = "sg_manage_start_launcher";
	public static final String PROPERTY_STOP_LAUNCHER_PATH = "sg_manage_stop_launcher";
	public static final String PROPERTY_CONFIG_FILE = "sg_manage_config_file";
	/** The configuration as XML text. */
	public static final String PROPERTY_CONFIG_FILE_XML = "sg_manage_config_xml";

	public static final int MESSAGE_OK = 655361;
	public static final int MESSAGE_FAILED = 655362;

	/** The OS service's name (Linux, Windows) and launch agent label (macOS). */
	static final String SERVICE_NAME = "SimpleGatewayService";
	static final String SERVICE_DESCRIPTION = "Remote Access Service";

	/** The file the running service touches, so that a service wrapper can see it is alive. */
	public static File getLivenessFile() {
		// The true argument is passed as is.
		return SGPortUtil.getSgIsRunningFile(true);
	}

	/** Installs the OS service that runs the start launcher (stopped by the stop launcher) and starts it. */
	public static void installSgService(String startLauncherPath, String stopLauncherPath, String serviceDir, File livenessFile) throws Exception {
		System.out.println("[ManageRemoteAccessService] Installing the service for " + startLauncherPath);
		if (OS.isWindows()) {
			WindowsServiceManager wsm = getWindowsServiceManager();
			File dotService = getDotServiceFile(serviceDir);
			// The .service file goes into serviceDir; quoting keeps launcher paths with spaces as
			// one command.
			wsm.writeDotServiceFile(dotService, SERVICE_NAME, SERVICE_DESCRIPTION, new File(serviceDir), quote(startLauncherPath),
					new File(serviceDir), quote(stopLauncherPath), true, false, livenessFile);
			wsm.installService(dotService);
		} else if (OS.isMacOS()) {
			// The agent is limited to the Aqua (graphical login) session type.
			MacOSServiceManager.installAgent(SERVICE_NAME, new String[] { startLauncherPath }, new File(serviceDir),
					new String[] { MacOSServiceManager.SESSION_TYPE_AQUA }, System.out);
			MacOSServiceManager.loadAgent(SERVICE_NAME, System.out);
		} else {
			new LinuxServiceManager().installAndStart(SERVICE_NAME, SERVICE_DESCRIPTION, quote(startLauncherPath),
					quote(stopLauncherPath), serviceDir, true);
		}
	}

	/** Stops and removes the OS service that installSgService installed. */
	public static void uninstallSgService(String serviceDir) throws Exception {
		System.out.println("[ManageRemoteAccessService] Removing the service");
		if (OS.isWindows()) {
			File dotService = getDotServiceFile(serviceDir);
			// The .service file is passed to removeService, so it is deleted only afterwards.
			getWindowsServiceManager().removeService(dotService);
			dotService.delete();
		} else if (OS.isMacOS()) {
			MacOSServiceManager.removeAgent(SERVICE_NAME, System.out);
		} else {
			new LinuxServiceManager().remove(SERVICE_NAME);
		}
	}

	/** Checks the XML, then writes it to the file, readable by its owner only (it holds passwords). */
	static void saveConfig(File configFile, String xml) throws Exception {
		System.out.println("[ManageRemoteAccessService] Saving the configuration to " + configFile);
		// Parsing first means bad XML throws before the file is opened, so the old configuration
		// stays.
		new SimpleGatewayConfig(xml.getBytes("UTF-8"), false).save(configFile, true);
		// Set after saving, since save creates the file.
		JWGenericOS.setReadableForAllUsers(configFile, false);
	}

	private static WindowsServiceManager getWindowsServiceManager() {
		// The service helper executable is expected in the app folder.
		return new WindowsServiceManager(new File(JWSystem.getAppFolder(), "SimpleService.exe"));
	}

	private static File getDotServiceFile(String serviceDir) {
		return new File(serviceDir, SERVICE_NAME + ".service");
	}

	private static String quote(String path) {
		return "\"" + path + "\"";
	}

	/** Does the action of the launch properties and sends its result to the window. */
	public static void main(String[] args) throws Exception {
		String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);
		System.out.println("[ManageRemoteAccessService] Action: " + action);
		// The channel is opened before the action so that even a failed action can be reported;
		// 30000 is passed as its wait limit.
		MappedChannel channel = MappedChannel.openAsClient(new File(JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_SERVER)),
				new File(JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT)), 30000);
		Message reply;
		try {
			String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
			// A missing action property makes action null; the NullPointerException is caught and
			// reported as a failure.
			if (action.equals(VALUE_ACTION_INSTALL)) {
				installSgService(JWSystem.getAppLaunchProperty(PROPERTY_START_LAUNCHER_PATH),
						JWSystem.getAppLaunchProperty(PROPERTY_STOP_LAUNCHER_PATH), serviceDir, getLivenessFile());
			} else if (action.equals(VALUE_ACTION_REMOVE)) {
				uninstallSgService(serviceDir);
			} else if (action.equals(VALUE_ACTION_SAVECONFIG)) {
				saveConfig(new File(JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE)), JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE_XML));
			} else {
				throw new IllegalArgumentException("Unknown action '" + action + "'");
			}
			reply = new Message(MESSAGE_OK);
		} catch (Throwable t) {
			t.printStackTrace();
			reply = new Message(MESSAGE_FAILED);
			// Some throwables have no message; toString keeps the reply text non-null.
			reply.append(t.getMessage() == null ? t.toString() : t.getMessage());
			reply.append(Debugger.getStackTrace(t));
		}
		channel.writeBlock(MessageUtils.messageToBytes(reply));
		channel.close();
		// Exits 0 whatever happened: the result travels in the reply, not the exit code.
		System.exit(0);
	}
}
