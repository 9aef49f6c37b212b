/*
 * Opens a Swing window holding a viewer panel, connects a VNC session to the host and port from
 * system properties, logs in, and routes decoded pixels into a 1280x800 image target that the
 * panel displays. After one request for the whole image, the main thread loops forever, waking
 * every 200 ms under LOCK to send another update request. requestIndex numbers the requests in the
 * order they are sent.
 */
package utils.vnc;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.swing.JFrame;

import utils.vnc.encoders.datatarget.BufferedImageTarget;
import utils.vnc.exceptions.FailedSecurityException;
import utils.vnc.exceptions.UnsupportedSecurityException;
import utils.vnc.ui.VNCViewerPanel;

public class VNCTester
{
	/**
	 * Incremented after each use, so the first request gets 0 and the next gets 1.
	 */
	static int requestIndex = 0;
	static Object LOCK = new Object();

	public static void main(String args[]) throws IOException,
			NoSuchAlgorithmException, FailedSecurityException,
			InterruptedException, UnsupportedSecurityException
	{

		// -Dvnc.host, -Dvnc.port, -Dvnc.user and -Dvnc.password point it at another server
		final String hostname = System.getProperty("vnc.host", "192.168.1.85");
		final int port = Integer.getInteger("vnc.port", 5900).intValue();
		final int requestedWidth = 1280;
		final int requestedHeight = 800;

		final VNC vnc = new VNC();

		VNCViewerPanel vncVP = new VNCViewerPanel(vnc);

		JFrame frame = new JFrame();
		frame.setSize(200, 200);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().add(vncVP);

		frame.setVisible(true);

		// VNC frame buffer to populate
		utils.vnc.encoders.datatarget.BufferedImageTarget image = new BufferedImageTarget(
				requestedWidth, requestedHeight);

		// Only hostname and port are overridden, and they return the final locals captured above.
		VNCSessionSettings settings = new VNCSessionSettings()
		{

			public String getHostname()
			{
				return hostname;
			}

			public int getPort()
			{
				return port;
			}

		};

		// connect and log in
		vnc.connect(settings);
		vnc.login(new String[]
		{ System.getProperty("vnc.user", "demo-user"), System.getProperty("vnc.password", "PASSWORD") });

		// tell the vnc session where the image data should be written
		vnc.setDataInterface(vncVP, image);

		vnc.sendFramebufferUpdateRequest(requestIndex++, 0, 0, requestedWidth,
				requestedHeight);

		vncVP.setBufferedImageToShow(image.getBufferedImage());

		while (true)
		{

			// request an update roughly every 200 ms
			synchronized (LOCK)
			{
				try
				{
					// Waits on LOCK for up to 200 ms. Any exception, including an interrupt, is
					// swallowed so the loop keeps sending requests.
					LOCK.wait(200);
				} catch (Exception ignored)
				{
				}

				vnc.sendFramebufferUpdateRequest(requestIndex++, 200, 200,
						frame.getWidth(), frame.getHeight());
			}

		}

	}
}
