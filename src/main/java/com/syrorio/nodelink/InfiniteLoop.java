/*
 * Counts LOOP calls since construction or reset; unless TURN_OFF is set, more than 10000 calls
 * print where the guard was created and set the shared BROKEN flag, without stopping the loop.
 */
package com.syrorio.nodelink;

public
class InfiniteLoop
{
	public static boolean TURN_OFF = true;
	public static boolean BROKEN = false;
	public static boolean PREVENTED = false;

	long numbarro = 0;
	Exception create; // Where this loop guard was created or last reset

	public
	InfiniteLoop()
	{
		if (!TURN_OFF)
			create = new Exception("(Created at)");
	}

	public
	void
	reset()
	{
		if (!TURN_OFF)
		{
			// Capturing a fresh trace makes a later report point at this reset.
			create = new Exception("(Created at)");
            numbarro=0;
		}
	}
	public
	void
	LOOP()
	{
		if (!TURN_OFF)
		{
			numbarro++;
			if (numbarro>10000)
			{
				create.printStackTrace(System.out);
				new Exception("***INFINITE LOOP***").printStackTrace(System.out);
				BROKEN = true;
			}
		}
	}
}
