package com.syrorio.utils.message;

/**
 * Thrown by ProtectiveDrain when the other side has given up and started its drain: this side
 * should stop the exchange and call finishWithProtectiveDrain.
 */
public class ProtectiveDrainNowInstruction extends Exception {

	/**
	 * A checked exception, so every caller of the exchange has to handle the drain.
	 */
	public ProtectiveDrainNowInstruction() {
		super("Remote side is draining");
	}
}
