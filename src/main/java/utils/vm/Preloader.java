package utils.vm;

/**
 * The hook of a VM that a launcher started ahead of time. Nothing in this program opens a link
 * back to such a launcher, so giving up the preload only ends this VM.
 */
public class Preloader {

	public static void killCommsAndExitToForceNoPreload() {
		System.out.println("[Preloader] Exiting without preload");
		// The exit status is 0 in this case too.
		System.exit(0);
	}
}
