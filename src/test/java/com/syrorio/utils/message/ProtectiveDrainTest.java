package com.syrorio.utils.message;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProtectiveDrainTest {

	/**
	 * Two rounds over one stream pair: both sides finish normally, then one side fails after its
	 * first exchange while the other goes on. Each round must leave the streams in step.
	 */
	@Test
	public void drainLeavesTheStreamsInStepWhenOneSideFails() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Socket a = new Socket("127.0.0.1", ss.getLocalPort());
		Socket b = ss.accept();
		// remote[0] is the other side's failed read. remote[1] is the message read after the
		// drain, or the exception.
		final Object[] remote = new Object[2];
		Thread side = new Thread() {
			public void run() {
				try {
					ProtectiveDrain pd = new ProtectiveDrain(a.getInputStream(), a.getOutputStream());
					pd.writeMessage(new Message(300));
					pd.readMessage();
					// Round one: one exchange each, then a normal finish on both sides.
					pd.finishWithProtectiveDrain();

					pd = new ProtectiveDrain(a.getInputStream(), a.getOutputStream());
					Message m = new Message(100);
					m.append("b");
					pd.writeMessage(m);
					pd.readMessage();
					// Sent after the first exchange. The main side never reads it or answers.
					pd.writeMessage(new Message(400));
					try {
						remote[0] = pd.readMessage();
					} catch (ProtectiveDrainNowInstruction x) {
						remote[0] = x;
					}
					pd.finishWithProtectiveDrain();
					// After the drain, a plain reader must see the next message, proving the
					// streams are in step.
					remote[1] = new MessageReader(a.getInputStream()).read();
					new MessageWriter(a.getOutputStream()).write(new Message(10));
				} catch (Exception x) {
					remote[1] = x;
				}
			}
		};
		side.start();

		ProtectiveDrain pd = new ProtectiveDrain(b.getInputStream(), b.getOutputStream());
		pd.writeMessage(new Message(300));
		assertEquals(300, pd.readMessage().getType());
		pd.finishWithProtectiveDrain();

		pd = new ProtectiveDrain(b.getInputStream(), b.getOutputStream());
		pd.writeMessage(new Message(100));
		assertEquals("b", pd.readMessage().getAsString(0));
		// this side fails here; the other side's 400 is discarded by the drain
		pd.finishWithProtectiveDrain();
		new MessageWriter(b.getOutputStream()).write(new Message(9));
		assertEquals(10, new MessageReader(b.getInputStream()).read().getType());
		// A time limit on the join makes a hang fail the checks instead of blocking the run.
		side.join(5000);
		assertTrue(remote[0] instanceof ProtectiveDrainNowInstruction);
		assertEquals(9, ((Message) remote[1]).getType());
		a.close();
		b.close();
		ss.close();
	}
}
