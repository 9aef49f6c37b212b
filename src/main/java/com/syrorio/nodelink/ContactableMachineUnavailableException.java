package com.syrorio.nodelink;

/**
 * When a machine is not contactable
 **/

public class ContactableMachineUnavailableException extends Exception {
}
