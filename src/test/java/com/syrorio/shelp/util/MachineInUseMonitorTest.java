/*
 * Creates a MachineInUseMonitor with a 300 ms interval after parking the pointer with Robot, then
 * checks that it reports use at the start, idle after 400 ms of stillness, and use again once the
 * pointer moves.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.*;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;

import org.junit.Test;

public class MachineInUseMonitorTest {

	@Test
	public void inUseWhileTheMouseMoves() throws Exception {
		Robot r = new Robot();
		r.mouseMove(20, 20);
		r.waitForIdle();
		MachineInUseMonitor m = new MachineInUseMonitor(300);
		assertTrue(m.isAvailable());
		assertTrue("in use within the interval after the start", m.isInUse());
		Thread.sleep(400);
		assertFalse("the mouse stood still", m.isInUse());
		r.mouseMove(40, 30);
		r.waitForIdle();
		assertEquals(new Point(40, 30), MouseInfo.getPointerInfo().getLocation());
		assertTrue("the mouse moved", m.isInUse());
		assertTrue(m.isInUse());
	}
}
