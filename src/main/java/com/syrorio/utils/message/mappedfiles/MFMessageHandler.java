package com.syrorio.utils.message.mappedfiles;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import utils.stream.MappedChannel;

/**
 * Delivers the messages arriving on a MappedChannel (each block the MessageUtils bytes of one
 * message) to a MessageHandler, from a daemon thread. When the channel fails or the other side
 * closes it, the channel is closed and the handler's closed() is called.
 */
public class MFMessageHandler extends Thread {

	public interface MessageHandler {
		public void handleMessage(Message m);
		public void closed();
	}

	MappedChannel channel;
	MessageHandler handler;

	public MFMessageHandler(MappedChannel channel, MessageHandler handler) {
		super("MFMessageHandler");
		this.channel = channel;
		this.handler = handler;
		setDaemon(true);
		// start() comes last, so the fields are set before run reads them.
		start();
	}

	public void run() {
		try {
			for (;;) {
				handler.handleMessage(MessageUtils.bytesToMessage(channel.readBlock()));
			}
		} catch (Exception x) {
			System.out.println("[MFMessageHandler] Channel ended: "+x);
		}
		// These run once after the loop, whatever ended it.
		channel.close();
		handler.closed();
	}
}
