/*
 * Fixed stands for an attempt that finishes at once and succeeds only when it was built to succeed
 * and was not aborted. The test fills a first layer with three failing attempts and a second layer
 * with one loser and one winner. It then expects attemptNow to return the winner, the listener to
 * report layer 0 as failed, and the other attempt in the winning layer to be aborted.
 */
package com.syrorio.nodelink.attempt;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConcurrentAttemptTest {

  static class Fixed implements Attempt {
    final boolean succeed;
    volatile boolean finished, aborted;
    Fixed(boolean succeed) { this.succeed = succeed; }
    public void attemptNow() { finished = true; }
    public void abortAttempt() { aborted = true; }
    public boolean isFinished() { return finished; }
    /**
     * Counts as successful only if it finished, was built to succeed and was not aborted.
     */
    public boolean wasSuccessful() { return finished && succeed && !aborted; }
    public long getDelay() { return 0; }
  }

  @Test
  public void raceFallsToNextLayerAndAbortsTheLosers() {
    final int[] failed = {-1};
    ConcurrentAttempt race = new ConcurrentAttempt(new ConcurrentAttemptListener() {
      public void layerFailed(int layer) { failed[0] = layer; }
    });
    race.addAttemptLayer(new Attempt[] {new Fixed(false), new Fixed(false)});
    Fixed loser = new Fixed(false), winner = new Fixed(true);
    race.appendAttemptToCurrentLayer(new Fixed(false));
    race.newAttemptLayer();
    race.appendAttemptToCurrentLayer(loser);
    race.appendAttemptToCurrentLayer(winner);
    assertSame(winner, race.attemptNow());
    assertEquals(0, failed[0]);
    assertTrue(loser.aborted);
  }
}
