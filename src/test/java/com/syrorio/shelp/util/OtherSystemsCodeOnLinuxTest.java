package com.syrorio.shelp.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanevik.macos.uid.UidSetterUtil;
import com.syrorio.shelp.util.windows.AmIAdministrator;
import com.syrorio.utils.ChModUtil;
import com.vm.preloader.PreloadFinish;
import com.vm.preloader.PreloadStartup;

import utils.ostools.OS;

/**
 * The Windows and macOS helpers take the paths their code gives for other systems.
 */
public class OtherSystemsCodeOnLinuxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void windowsAndMacHelpersStandAside() throws Exception {
		// On other systems these helpers do real work, so the test runs only on Linux.
		Assume.assumeTrue(OS.isLinux());
		assertNull(WSessionInfo.getStaticWSessionInfo_Slow());
		// without the native library the registry reads as empty
		assertEquals("", WReg.get("HKEY_CURRENT_USER\\Control Panel\\Mouse", "DoubleClickSpeed", WReg.REG_SZ));
		assertEquals(0, WReg.getChildren("HKEY_CURRENT_USER").length);
		// -1 stands for no double-click time available.
		assertEquals(-1, GetDoubleClickTime.getDoubleClickTimeMillis());
		WallpaperDisabler.disableWallpaperAndWait();
		WallpaperDisabler.enableWallpaperAndWait();
		// only on Windows Vista and later do these look at the session (and may end the VM)
		new PreloadStartup();
		new PreloadFinish();
		assertNull(UidSetterUtil.getUidSetter());
		// On Linux the answer follows whether the user is root.
		assertEquals("root".equals(System.getProperty("user.name")), AmIAdministrator.amIAdministrator());
		File f = tmp.newFile();
		// Starting from owner-only permissions makes any change by the Mac-only chmod calls show.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
		ChModUtil.chmodFreeForAllMacOnly(f);
		ChModUtil.chmodReadForAllMacOnly(f);
		// Waits so that a delayed permission change would show before the check.
		Thread.sleep(200);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}
}
