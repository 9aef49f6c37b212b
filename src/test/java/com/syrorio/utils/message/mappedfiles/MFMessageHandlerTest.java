/*
 * Runs a second JVM as the client end of a MappedChannel over two temporary files, while this JVM
 * opens the server end and hands it to MFMessageHandler. The handler's callbacks collect what
 * arrives. The child writes two messages and closes, and the test waits for the closed callback
 * before checking both messages and the close, in that order.
 */
package com.syrorio.utils.message.mappedfiles;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import utils.stream.MappedChannel;

public class MFMessageHandlerTest {

	/** The other process: opens the client side, replies with two messages and closes. */
	public static void main(String[] args) throws Exception {
		// Both ends pass the same two files in the same order, and the same 30000.
		MappedChannel ch = MappedChannel.openAsClient(new File(args[0]), new File(args[1]), 30000);
		ch.writeBlock(MessageUtils.messageToBytes(new Message(655361)));
		Message m = new Message(655362);
		m.append("failed");
		m.append(new byte[120000]); // more than the mapped file holds at once
		ch.writeBlock(MessageUtils.messageToBytes(m));
		ch.close();
	}

	/** As SimpleGatewayServiceConfigure.initManageServiceVirtualApp: fork, open as server, listen. */
	@Test
	public void deliversMessagesFromAnotherProcessThenClosed() throws Exception {
		File serverFile = File.createTempFile("managera", "server");
		File clientFile = File.createTempFile("managera", "client");
		// The child reuses this JVM's java binary and class path and runs this class's main; its
		// output is discarded so that nothing waits on an unread pipe.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MFMessageHandlerTest.class.getName(),
				serverFile.getPath(), clientFile.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final ArrayList got = new ArrayList();
		new MFMessageHandler(MappedChannel.openAsServer(serverFile, clientFile, 30000), new MFMessageHandler.MessageHandler() {
			public void handleMessage(Message m) {
				// The callbacks may run on a thread other than the test's, so the list is touched
				// only under its own lock.
				synchronized (got) {
					got.add(m);
				}
			}

			public void closed() {
				synchronized (got) {
					got.add("closed");
					got.notify();
				}
			}
		});
		synchronized (got) {
			// Checking before waiting catches a closed callback that arrived first, whose notify
			// would otherwise be missed; the wait gives up after 20 seconds.
			if (!got.contains("closed")) got.wait(20000);
		}
		assertEquals(0, p.waitFor());
		assertEquals(3, got.size());
		assertEquals(655361, ((Message) got.get(0)).getType());
		assertEquals("failed", ((Message) got.get(1)).getAsString(0));
		assertEquals(120000, ((byte[]) ((Message) got.get(1)).get(1)).length);
		assertEquals("closed", got.get(2));
		serverFile.delete();
		clientFile.delete();
	}
}
