package com.syrorio.sgateway;

/**
 * Told when the user leaves a configuration panel that edits a configuration in memory
 * (SimpleGatewayServiceConfigure built with a SimpleGatewayConfig): Continue calls done(),
 * Cancel calls cancelled().
 */
public interface ServiceConfigureListener {

	/**
	 * One of the two is called each time the user leaves the panel.
	 */
	void done();

	void cancelled();
}
