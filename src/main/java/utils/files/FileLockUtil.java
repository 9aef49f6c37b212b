/*
 * Uses NIO channel locks on a file to guard against another process holding the same file.
 * lockFile waits until the lock is granted and tryLockFile gives up at once. Both empty the file
 * and return a LockResult, which the caller keeps open and later passes to releaseLock.
 * isFileCurrentlyLocked only probes and holds nothing. Failures are printed and come back as null
 * or false, never as exceptions.
 */
package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import utils.ostools.OS;

public class FileLockUtil {
    /**
     * The lock lasts only while openRAF stays open, so callers must keep this object until
     * releaseLock.
     */
    public static class LockResult {
        public File lockFile = null;
        public RandomAccessFile openRAF = null;
        public FileLock lock = null;
    }

    /**
     * A null argument, such as a failed lock result, does nothing. Each step swallows its own
     * error, so a failed release still lets the close run. The lock file stays on disk.
     */
    public static void releaseLock( LockResult lock ) {
        if( lock == null ) return;

        if( lock.lock != null ) {
            try {
                lock.lock.release();
            }catch( Throwable t ) {
                //ignore
            }
        }//fi

        if( lock.openRAF != null ) {
            try {
                lock.openRAF.close();
            }catch( Throwable t ) {
                //ignore
            }
        }//fi
    }//end releaseLock()


    /**
     * FileChannel.lock() blocks until no other process holds the file. Any failure returns null.
     */
    public static LockResult lockFile( File fileToLock ) {
        try {
            LockResult lock = new LockResult();
            lock.lockFile = fileToLock;
            lock.openRAF = new RandomAccessFile( fileToLock, "rw" );
            lock.lock = null;
            try {
                // truncate the file to ensure we delete any previous content
                lock.openRAF.setLength(0);
                setReadable( fileToLock );
                System.out.println("[FileUtil] Locking file [" + fileToLock.getAbsolutePath() + "]" );
                lock.lock = lock.openRAF.getChannel().lock();
                System.out.println("[FileUtil] Got file lock.");
            }catch( IOException ex ) {
                // The file is closed before rethrowing, so the outer catch can return null without
                // leaving the handle open.
                lock.openRAF.close();
                throw ex;
            }
            return lock;
        }catch( Throwable t ) {
            System.out.println("[FileUtil] Unable to lock file [" + fileToLock.getAbsolutePath() + "]" );
            t.printStackTrace();

            return null;
        }
    }//end lockFile()

    /**
     * Returns true only when tryLock yields null, meaning another holder. A missing file, a lock
     * that was obtained and then released, or any thrown error all give false.
     */
    public static boolean isFileCurrentlyLocked(File fileToLock){
    	try{
			if (!fileToLock.exists()) {
				System.out.println("[FileUtil] Lock file " + fileToLock + " does not exist. Assuming not locked.");
				return false;
			}

			boolean isRunning = false;

			RandomAccessFile raf = new RandomAccessFile(fileToLock, "rw");

			System.out.println("[FileUtil] Trying to lock file [" + fileToLock.getAbsolutePath() + "]" );
			try{
				FileLock lock = raf.getChannel().tryLock();

				if (lock == null) {
					System.out.println("[FileUtil] Unable to get lock. Something else has it locked.");
					isRunning = true;
				}else{
					System.out.println("[FileUtil] Got lock. Now releasing...");
					lock.release();
				}
			}finally{
				raf.close();
			}
			System.out.println("[FileUtil] Is file locked result is " + isRunning);
			return isRunning;
		}catch( Throwable t ) {
			t.printStackTrace();
			return false;
		}
    }//end isFileCurrentlyLocked()

    /**
     * A null from tryLock closes the file and throws a plain Exception. The IOException catch
     * skips that, and the outer catch turns it into null.
     */
    public static LockResult tryLockFile( File fileToLock ) {
        try {
            LockResult lock = new LockResult();
            lock.lockFile = fileToLock;
            lock.openRAF = new RandomAccessFile( fileToLock, "rw" );
            lock.lock = null;
            try {
                // truncate the file to ensure we delete any previous content
                lock.openRAF.setLength(0);
                setReadable( fileToLock );
                System.out.println("[FileUtil] Trying to lock file [" + fileToLock.getAbsolutePath() + "]" );
                lock.lock = lock.openRAF.getChannel().tryLock();
                if( lock.lock == null ) {
                    lock.openRAF.close();
                    throw new Exception("Trying to get lock failed");
                }
                System.out.println("[FileUtil] Got file lock.");
            }catch( IOException ex ) {
                lock.openRAF.close();
                throw ex;
            }

            return lock;
        }catch( Throwable t ) {
            System.out.println("[FileUtil] Unable to try to lock file [" + fileToLock.getAbsolutePath() + "]" );
            t.printStackTrace();

            return null;
        }
    }//end tryLockFile()

    /**
     * Acts only on Linux. Errors are printed and swallowed, so locking still proceeds.
     */
    private static void setReadable( File fileToLock ) {
        if( OS.isLinux() ) {
            try {
                PermissionsUtil.setReadableForAll( fileToLock.getAbsolutePath() );
            }catch (Throwable t ) {
                t.printStackTrace();
            }
        }//fi
    }//setReadable()
}//end FileLockUtil
