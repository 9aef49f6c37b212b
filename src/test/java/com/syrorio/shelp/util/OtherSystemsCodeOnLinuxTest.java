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

import utils.ostools.OS;

/**
 * The Windows and macOS helpers take the paths their code gives for other systems.
 */
public class OtherSystemsCodeOnLinuxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void windowsAndMacHelpersStandAside() throws Exception {
		Assume.assumeTrue(OS.isLinux());
		assertNull(WSessionInfo.getStaticWSessionInfo_Slow());
		assertNull(UidSetterUtil.getUidSetter());
		assertEquals("root".equals(System.getProperty("user.name")), AmIAdministrator.amIAdministrator());
		File f = tmp.newFile();
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
		ChModUtil.chmodFreeForAllMacOnly(f);
		ChModUtil.chmodReadForAllMacOnly(f);
		Thread.sleep(200);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}
}
