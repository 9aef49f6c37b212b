/*
 * Receives the index of each layer in which every attempt finished unsuccessfully.
 */
package com.syrorio.nodelink.attempt;

public interface ConcurrentAttemptListener {

    public void layerFailed(int layerIndex);

}
