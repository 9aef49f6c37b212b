package com.syrorio.nodelink;

import java.io.Serializable;

/**
 * represents one side of a Channel with a remote endpoint - producing a Transport for that
 * remote endpoint
 **/

public interface Endpoint extends Serializable {

    /**
     * Implementations are Serializable, so their non-transient fields must serialize too.
     */
    Transport newTransport(Node localNode);

}
