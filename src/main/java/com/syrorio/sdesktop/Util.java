package com.syrorio.sdesktop;

/**
 * Per-session helper state of the screen server; it holds nothing yet.
 */
public class Util
{
}
