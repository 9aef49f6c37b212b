package com.syrorio.sdesktop;

/**
 * Helpers of a screen session; ScreenServer keeps one, and no code here uses any member of it, so
 * it has none.
 */
public class Util
{
}
