/*
 * Routes stdout and stderr through FixedByteBuffer, writes about 209 KB of numbered lines,
 * restores the streams, and checks that only a bounded tail stays.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.Test;

/**
 * The in-memory tail of stdout.
 */
public class FixedByteBufferTest {

	@Test
	public void keepsTheTailOfStdout() throws Exception {
		PrintStream out = System.out, err = System.err;
		try {
			FixedByteBuffer.injectIntoStdout();
			for (int i = 0; i < 20000; i++)
				System.out.println("line " + i);
			System.err.println("last");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String kept = FixedByteBuffer.INSTANCE.getContents();
		assertTrue(kept.length() >= 60000 && kept.length() < 150000);
		assertTrue(kept.contains("line 19999\n") && kept.contains("last\n"));
		assertTrue(kept.indexOf("line 5000\n") < 0);
	}
}
