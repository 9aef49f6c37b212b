/*
 * Holds constant identifier strings for the gateway machine and demo sessions.
 */
package com.syrorio;

public class SessionIdentifiers 
{
    //gateway machine
    public static final String SGATE_SESSION_ID="SIMPLE_GATEWAY_MACHINE";

    //demo session
    public static final String SDEMO_SESSION_ID="SIMPLE_DEMO_PRESENTATION";
}
