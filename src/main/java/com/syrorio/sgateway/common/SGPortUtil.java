package com.syrorio.sgateway.common;

import utils.stream.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jwrapper.jwutils.JWSystem;

import utils.files.FileLockUtil;
import utils.ostools.OS;

public class SGPortUtil {
	/**
	 * Matches "sgport" exactly or any name starting with "sgport-", such as "sgport-alice". The
	 * result is never null: a missing folder gives an empty array.
	 */
	private static final File[] getSGPortChildrenOf(File parent) {
		System.out.println("[SGPortUtil] Searching "+parent.getAbsolutePath()+" for SG port files");
		ArrayList list = new ArrayList();
		File[] children = parent.listFiles();
		// listFiles returns null if the folder does not exist
		if(children==null) {
			return new File[0];
		}
		for(int i=0; i < children.length; i++) {
			if(children[i].getName().equals("sgport") || children[i].getName().startsWith("sgport-")) {
				list.add(children[i]);
			}
		}
		File[] result = new File[ list.size() ];
		list.toArray(result);
		return result;
	}
	
	/** if the specified file exists this returns the port number to use
	 * to talk to the service, otherwise it returns -1.
	 */
	public static int getSgPortFromFile(File sgPortFile, boolean v4Installation) throws Exception {
		// A missing file gives -1, which callers treat as the gateway not running.
		if(sgPortFile.exists()==false) {
			return -1;
		}
		
		FileInputStream fin = new FileInputStream( sgPortFile );
		String sport="";
		try {
			sport = StreamUtils.readAllAsStringISO88951(fin);
		}
		finally {
			fin.close();
		}
		
		// the port may be written as a double
		return (int)Double.parseDouble(sport.trim());
	}
	
	/** Returns an array of the sgport-XXX files */
	public static final File[] getSGPortFiles(boolean v4Installation) {
		if(v4Installation) {
			return getSGPortChildrenOf( JWSystem.getAllAppVersionsSharedFolder() );
		}
		else {
			// otherwise the sgport files are in the parent's parent folder
			return getSGPortChildrenOf( new File("../../") );
		}		
	}
	
	/** Where the sgport file is normally located */
	public static final File getSGPortFile(File master) {
		// port number file is kept in the folder shared by all versions,
		// one per user on Mac OS
		File shared = JWSystem.getAllAppVersionsSharedFolder(master);
				
		if(OS.isMacOS()) {
			return new File(shared, "sgport-"+System.getProperty("user.name"));
		}
		else {
			return new File(shared, "sgport");
		}
	}
	
	/** Where the sgport file is normally located */
	public static final File getSGPortFile(boolean v4Installation) {
		// port number file is kept in the folder shared by all versions,
		// one per user on Mac OS

		if(v4Installation) {
			if(OS.isMacOS()) {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport-"+System.getProperty("user.name"));
			}
			else {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport");
			}			
		}
		else {
			if(OS.isMacOS()) {
				return new File("sgport-"+System.getProperty("user.name"));
			}
			else {
				return new File("sgport");
			}
		}		
	}
	
	public static File getSgIsRunningFile(boolean v4Installation) {
		if(v4Installation) {
			return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgrunning");
		}
		else {
			return new File("sgrunning");
		}		
	}
		
	public static String getSgPortFileUsername(File file) {
		String id = "";
		try {
			if(file!=null) {
				// Uses the first dash, so "sgport-alice" gives "alice", "sgport-a-b" gives "a-b",
				// and plain "sgport" gives "".
				int dashIndex = file.getName().indexOf('-');
				if(dashIndex!=-1) {
					id = file.getName().substring(dashIndex+1);
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return id;
	}

	/** Locks an existing (or non-existent) sgport file through its own lock file */
	public static FileLockUtil.LockResult getLockForSGPort(File sgportFile) {
		// The lock is a separate "<name>.lock" file in the same folder, so the port file itself
		// need not exist. The other two lock methods build the same name and must stay in step.
		File lockFile = new File( sgportFile.getParentFile(), sgportFile.getName()+".lock");
		return FileLockUtil.lockFile(lockFile);
	}

	/** Attempt to lock the sgport and return result immediately */
	public static FileLockUtil.LockResult tryGetLockForSGPort(File sgportFile) {
		File lockFile = new File( sgportFile.getParentFile(), sgportFile.getName()+".lock");
		return FileLockUtil.tryLockFile(lockFile);
	}
	
	/** returns true if the sgport file is locked, false otherwise.
	 * does not check to see if the port file really exists.
	 */
	public static boolean isSGPortFileLocked(File sgPortFile) {
		File lockFile = new File( sgPortFile.getParentFile(), sgPortFile.getName()+".lock");
		
		return FileLockUtil.isFileCurrentlyLocked(lockFile);
	}
}
