package com.syrorio.nodelink;

/**
 * Rate based congestion control for flow controlled (UDP) links. Every packet is paced to the
 * current rate. The rate grows while ACKs come back (fast until the first loss, then slowly),
 * and is cut when the remote side reports loss or when the round trip time climbs well above its
 * minimum (queues filling). With low latency required the RTT is held closer to its minimum.
 */
public class NodeLinkFlowController
{
	static final double MIN_RATE = 16000;			// bytes per second
	static final double MAX_RATE = 50000000;
	static final double START_RATE = 100000;
	static final long BURST_NANOS = 5000000L;		// sending may run this far ahead of the pace

	double rate = START_RATE;
	boolean slowStart = true;
	boolean lowLatency = false;
	boolean restricted = false;

	long nextSend = 0;				// System.nanoTime() before which the next packet waits
	long srtt = -1;
	long minRtt = Long.MAX_VALUE;
	long lastCut = 0;
	boolean latencyHigh = false;

	double latencyIncreases = 0;
	double latencyDecreases = 0;
	long lastAckedSend = 0;

	/** Blocks until a packet of this many bytes may go out at the current rate. */
	public void flowControl(int bytes) throws InterruptedException
	{
		long wait;
		synchronized(this)
		{
			long now = System.nanoTime();
			// The slot advances by this packet's share of the rate: 1000 bytes at 100000 B/s adds
			// 10 ms. After idling, nextSend starts at most 5 ms behind now, so at most BURST_NANOS
			// worth of data goes out without waiting.
			nextSend = Math.max(nextSend, now - BURST_NANOS) + (long) (bytes * 1000000000.0 / rate);
			wait = nextSend - now;
		}
		// The sleep happens outside the lock, so other senders can book later slots meanwhile.
		// Waits of 1 ms or less are not slept.
		if (wait > 1000000L)
			Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
	}

	/** Pacing happens in flowControl and ACKs carry the send time, so nothing is kept per packet. */
	public void packetSent(long time)
	{
	}

	/** An ACK echoed the send time of one of our packets: the path has room for more. */
	public synchronized void ackReceived(long echoedSendTime)
	{
		// a packet older than the last one acked, or sent before the last cut, tells nothing new
		if (echoedSendTime <= lastAckedSend || echoedSendTime < lastCut) return;
		lastAckedSend = echoedSendTime;
		if (restricted || latencyHigh)
		{
			// the window, not the rate, held the sender back; or queues are building
			restricted = false;
			// restricted is cleared by one ACK. latencyHigh blocks growth until rttMeasured clears
			// it.
			return;
		}
		// Grows 25% per new ACK in slow start and 3% afterwards, capped at MAX_RATE.
		rate = Math.min(MAX_RATE, rate * (slowStart ? 1.25 : 1.03));
	}

	/** Smooths the RTT and cuts the rate when it climbs; returns the smoothed RTT. */
	public synchronized long rttMeasured(long rtt)
	{
		// A negative sample is ignored; the result is -1 until the first valid one.
		if (rtt < 0) return srtt;
		// EWMA with weight 1/8; the first sample is taken as is. Units are milliseconds, since cut
		// compares srtt with currentTimeMillis differences.
		srtt = srtt < 0 ? rtt : (7 * srtt + rtt) / 8;
		minRtt = Math.min(minRtt, rtt);

		// With minRtt 20 the limit is 190 (80 with low latency). latencyHigh clears only below (20
		// + 190) / 2 = 105, so the state does not flap at the limit.
		long limit = minRtt * 2 + (lowLatency ? 40 : 150);
		if (srtt > limit)
		{
			// Counts entries into the high state, not every high sample.
			if (!latencyHigh) latencyIncreases++;
			latencyHigh = true;
			cut(0.85);
		}
		else if (latencyHigh && srtt < (minRtt + limit) / 2)
		{
			latencyHigh = false;
			latencyDecreases++;
		}
		return srtt;
	}

	public synchronized void packetLossDetected(long fromOffset, long fyiHoleSize)
	{
		cut(0.7);
	}

	public synchronized void packetLossDuringResendDetected(long fromOffset, long fyiHoleSize)
	{
		cut(0.85);
	}

	/** At most one cut per round trip, so one burst of loss is answered once. */
	private void cut(double factor)
	{
		long now = System.currentTimeMillis();
		// Example: with srtt 30 the window is 50 ms, so the rate is cut at most once in 50 ms.
		if (now - lastCut < Math.max(srtt, 50)) return;
		lastCut = now;
		// The first cut ends slow start for good.
		slowStart = false;
		rate = Math.max(MIN_RATE, rate * factor);
	}

	public synchronized void writeWasRestricted()
	{
		restricted = true;
	}

	/** Payload per packet: smaller at low rates so packets keep flowing; always above 0. */
	public synchronized int getMaxDataPerWrite()
	{
		// rate 16000 gives 400, raised to 500; rate 100000 gives 2500 unless the NodeLink cap is
		// lower.
		return (int) Math.max(500, Math.min(NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, rate / 40));
	}

	public synchronized void setLowLatencyRequired(boolean b)
	{
		lowLatency = b;
	}

	public synchronized double getRateKbPerSec()
	{
		return rate / 1024.0;
	}

	public synchronized double nlinfoGetLatencyIncreases()
	{
		return latencyIncreases;
	}

	public synchronized double nlinfoGetLatencyDecreases()
	{
		return latencyDecreases;
	}
}
