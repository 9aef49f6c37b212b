package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.HeadlessByteVisualiserInterface;
import com.syrorio.nodelink.utils.ObjectPool;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public 
class HoleyBigBuffer extends InputStream
{
	// If isClosed, then act like reading at 'end of stream'
	// If not yet received buffer layout, report nothing
	//

	public static final int INFINITE_BUF = -1;
	
	public static final int DEFAULT_BUF = 400000;

	/**
	 * Guards the lists, positions and both wait loops.
	 */
	Object LOCK = new Object();

	/**
	 * Valids are kept ordered by start, with holes between them possible.
	 */
	LinkedList valids = new LinkedList();
	LinkedList holes = new LinkedList();

        // hole index starts at 0.
        // we need holes to stay in order
        // we need delete to be reasonably fast
        // 
        //

        

	long oldRestartPoint = 0; // DELETEME
	/**
	 * While non-null, data after this point is ignored until the restart arrives.
	 */
	Span restartSpan = null; // Current restart point

	LinkedList datas = new LinkedList();

	int validLength = 0; // Convenience for calculating totals etc

	
	byte[] dataBuf = new byte[0];
	int dataPtr = 0;

	boolean isClosed = false;
	IOException fatalerror = null;
	boolean waitingForData = false;
	boolean waitingForSpace = false;

	/**
	 * A negative value disables the capacity limit.
	 */
	int max_buf = DEFAULT_BUF;

	HoleRequestThread hreq;

	NodeLink mynl;

    NLOptimisationFeed OPT_FEED;

    public void setOptimisationFeed(NLOptimisationFeed feed)
    {
        OPT_FEED = feed;
    
    }
	public 
	HoleyBigBuffer(NodeLink mynl, String threadPostfix)
	{
		this.mynl = mynl;
		hreq = new HoleRequestThread(this, threadPostfix);
	}

	public 
	HoleyBigBuffer(NodeLink mynl, int max_buffer, String threadPostfix)
	{
		this.mynl = mynl;
		max_buf = max_buffer;
		hreq = new HoleRequestThread(this, threadPostfix);
	}


        // Called many times so use a try catch
        //
        public 
        long
        getSize()
        {
            // The lists are read without LOCK, so they can change between the two end lookups. A
            // failure is simply retried.
            while (true)
            {
                try
                {
                    return getLengthOfAll();
                }
                catch(Exception e) // Thread concurrency problems. Just try again.
                {}
            }
    
        }

	long startingPoint = 0; // Where does 'valid' start from ? If holes exist at start then valids may be empty
	long byteCount = 0; // wanna know if starting point adds up OK


	// Caution - will throw exception if both lists empty of swaps underfoot, so catch exception at call site and call again. Can't synch around two calls.
	private long getLengthOfValids()
	{
		if (valids.isEmpty())
			return 0;
		return getEndOfValids() - getStartOfValids();
	}
	private long getLengthOfAll()
	{
		return getEndOfAll() - getStartOfValids();
	}

	private long getStartOfValids()
	{
		if (valids.isEmpty())
			return startingPoint;
		return ((Span)valids.getFirst()).start;
	}
	private long getEndOfValids()
	{
		if (valids.isEmpty())
			return startingPoint;
		return ((Span)valids.getLast()).end;
	}

	private long getStartOfAll()
	{
		return Math.min(getStartOfValids(), getStartOfHoles());
	}
	private long getEndOfAll()
	{
		return Math.max(getEndOfValids(), getEndOfHoles());
	}


	private long getStartOfHoles()
	{
		if (holes.isEmpty())
			return startingPoint;
		return ((Span)holes.getFirst()).start;
	}
	private long getEndOfHoles()
	{
		if (holes.isEmpty())
			return startingPoint;
		return ((Span)holes.getLast()).end;
	}

	private long getValidSoFar() // Highest point without holes
	{
		return startingPoint + getValidLength();
	}
	
	private long getValidLength()
	{
		if (valids.isEmpty()) // No valids yet because we need the first hole data
			return 0;

		if (holes.isEmpty())
		{
			Span first = (Span)valids.getFirst();
			Span last = (Span)valids.getLast();
			// With no holes the valids are contiguous, so the span is last end minus first start.
			return last.end - first.start; // No starting point cos we know this is all
		}

		// Starting point could have moved on, so max
		//
		Span last = (Span)holes.getFirst();
		// With holes, readable bytes run from startingPoint up to the first hole. Example:
		// startingPoint 1000, first hole at 5000 gives 4000. Clamped at 0.
		return Math.max(0, last.start-startingPoint);
	}

        private
        void
        waitUntilData()
        {
            InfiniteLoop il = new InfiniteLoop();
            while (getValidLength()<=0 && !isClosed)
            {
                il.LOOP();

                try
                {
                    if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
                    {
                        System.out.println("DELETEME - reading thread waiting for data (" +startingPoint + ", " + getValidLength() +")");
                        printHoles();
                        printValids();
                    }

                    waitingForData = true;
                    // Callers hold LOCK, which wait requires.
                    LOCK.wait();
                    waitingForData = false;
                    if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
                    {
                        System.out.println("DELETEME - reading thread told data is available " + getValidLength());
                        printHoles();
                        printValids();
                    }
                }
                catch(InterruptedException ie)
                {
                }
            }

        }

	// Stream will just act like we came to the end of all the data
	//
	public 
	void
	setClosed()
	{
		isClosed = true;
		// Wakes only a reader blocked in waitUntilData.
		synchronized(LOCK)
		{
			if (waitingForData)
				LOCK.notifyAll();
		}
	}

	// Which exception to report 
	//
	public 
	void
	setClosed(IOException t)
	{
		isClosed = true;
		fatalerror = t;
		synchronized(LOCK)
		{
			if (waitingForData)
				LOCK.notifyAll();
		}
	}
	private
	void
	throwError() throws IOException
	{
		// With no stored error this returns normally and the caller reports end of stream.
		if (fatalerror != null) // Whatever exception and stack trace caused problems, embed it as it carries more info
		{
			// The stored exception is kept as the cause to preserve its stack trace.
			IOException ioe = new IOException(fatalerror.getMessage());
			ioe.initCause(fatalerror);
			throw ioe;
		}
	}

	byte[] readOne = new byte[1];
	InfiniteLoop il_read = new InfiniteLoop();

	public
	int
	read() throws IOException
	{
		// Cheat and wait the long way.
		//
		il_read.reset();
		synchronized(LOCK)
		{
			int n;
			// LOCK is re-entrant, so the nested synchronized read is fine. It loops while no bytes
			// are copied.
			while ((n = read(readOne))==0)
                            il_read.LOOP();
			if (n < 0) // End of stream
				return -1;
			// Masked to 0..255 so a 0xFF byte is not mistaken for -1, end of stream.
			return 0xFF & (int)readOne[0];
		}
	}

	public
	int
	read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	HeadlessByteVisualiserInterface hbv;
	private void dump(byte b)
	{
	}

	public
	int
	read(byte[] b, int off, int len) throws IOException
	{
		synchronized(LOCK)
		{
			// Checked before and after getNextData, since closing can end the wait with nothing to
			// read.
			if (isClosed && getValidLength()==0 && this.dataPtr >= this.dataBuf.length)
			{
				throwError();
				return -1;
			}

			// This will block until data is available
			//
			getNextData();

			if (isClosed && getValidLength()==0 && this.dataPtr >= this.dataBuf.length)
			{
				throwError();
				return -1;
			}

			// A read never spans two chunks. It returns at most what remains of the current one.
			int tmplen = this.dataBuf.length-this.dataPtr;

			if (tmplen <= len)
			{
				System.arraycopy(this.dataBuf, this.dataPtr, b, off, tmplen);
				this.dataPtr += tmplen;
				return tmplen;
			}

			System.arraycopy(this.dataBuf, this.dataPtr, b, off, len);
			this.dataPtr += len;
			return len;
		}

	}

	// internal! if no more data, wait. 
	//
	private
	void
	getNextData()
	{
		if (this.dataPtr >= this.dataBuf.length)
		{
			waitUntilData(); // this will return if closed too

			// After the wait, take the next chunk unless closed with nothing valid left.
			if (!isClosed || getValidLength()>0)
			{
				this.dataBuf = (byte[])this.datas.removeFirst();

				Span tmp = (Span)valids.removeFirst();
				// The first valid must start where reading left off, and total bytes consumed must
				// equal startingPoint. Both begin at 0.
				if (tmp.start != startingPoint)
                                {
                                    System.err.println("*** VALID START NOT SAME AS STARTING POINT " + tmp + " vs " + startingPoint);
                                    System.exit(0);
				}

				doneWithSpan(tmp);

				this.startingPoint = tmp.end;

				byteCount += dataBuf.length;
				if (byteCount != startingPoint)
                                {
                                    System.err.println("*** BYTE COUNT NOT SAME AS STARTING POINT " + tmp + ", " + byteCount + " vs " + startingPoint);
                                    System.exit(0);
				}

				this.dataPtr = 0;



			}

			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
			{
				System.out.println("[NL HBB] - reading thread freed up " + this.dataBuf.length + " of data, new starting point is " + this.startingPoint);
			}
			// Wakes a writer blocked in the capacity loop of subAddData.
			if (waitingForSpace)
			{
				LOCK.notifyAll(); // Hopefully writing thread is waiting for space
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
					System.out.println("[NL HBB] - reading notified more space is available");
			}
		}
	} // End of getNextData
	
	byte[] empty = new byte[0];
	public
        void
	fyi(long start)
        {
            // An FYI carries no data, only a position. A jump past the known end is then treated
            // like a gap. A start of 0 is ignored.
            if (start==0) // Be safe
                return;

            if (restartSpan == null) // If we are already waiting for a restart, ignore this
            {
                if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) 
                    System.out.println("[NL HBB] Incoming FYI current pos packet " + start);

                subAddData(empty, start);
            }
	}

	public 
	long
	addData(byte[] dat, long start) // Returns where the valid span extends to or -1 if no position yet
	{
	    return subAddData(dat, start);
	} 

		void requestRestart(long from, long fyiHoleSize)
		{
			// An end of -1 makes the restart hole open-ended.
			Span tmp = getHole(from, -1, holesLogicalClock++, fyiHoleSize); // To end of time (-1)

			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
				System.out.println("[NL HBB] had to request restart from " + tmp.start);

			mynl.requestRestart("NL HBB is full up but waiting for patches", tmp.holeClock, tmp.start, tmp.fyiHoleSize);
			tmp.updateClock(System.currentTimeMillis() + 500); // Start request afresh
			restartSpan = tmp; // WILL keep asking for remainder of stream each time you call through. This may result in insufficient buffer error

		}
		long holesLogicalClock = 0; // Each ones id 

		void requestHole(final Span hole)
		{
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
				System.out.println("[NL HBB] had to request hole " + hole);

			mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
			mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
		}

		boolean waitingForResend = false;


		/**
		 * addHole(0, 12000) gives holes 0-5000, 5000-10000 and 10000-12000.
		 */
		static final long MAX_HOLE = 5000; // Holes are split into pieces of at most this size

		void requestAllHoles()
		{
	    // The feed is told only on a change between waiting for a resend and receiving fresh data.
	    if ((restartSpan==null) && (holes.size()==0))
	    {
		if (OPT_FEED!=null)
		{
		    if (waitingForResend)
		    {
			waitingForResend = false;
			System.out.println("[NL Optimisation] Receiving fresh data ->->->");
			OPT_FEED.receivingFreshData();
		    }
		}
		return; // We are sweet
	    }
	    
	    if (OPT_FEED!=null)
	    {
			if (!waitingForResend)
			{
			    waitingForResend = true;
			    System.out.println("[NL Optimisation] Waiting for resend ->....");
			    OPT_FEED.waitingForResend();
			}
	    }
			

			synchronized(LOCK)
			{
				long T = System.currentTimeMillis();
				// Every hole is re-requested each tick. updateClock renews its id only once its
				// back-off has passed.
				for (int i=0; i<holes.size(); i++)
				{
				    Span hole = (Span)holes.get(i);
				    mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
				    hole.updateClock(T);
				}

				if (restartSpan!=null)
				{
				    if (mynl==null)
				    {
					System.out.println("DELETEME MYNL:" + mynl);
					System.exit(0);
				    }
				    mynl.requestRestart("BigBuffer is full up but waiting for patches", restartSpan.holeClock, restartSpan.start, restartSpan.fyiHoleSize);
				    restartSpan.updateClock(T);
				}

			}

		}

		void addHole(long from, long to)
		{
			System.out.println("[NL HBB] Hole detected: " + from + " " + to + " ("+(to-from) + ")");

			synchronized(LOCK)
			{
				// New holes start at the current end, so appending keeps holes ordered by start.
				while (to-from>MAX_HOLE)
				{
					Span hole = getHole(from, from+MAX_HOLE, holesLogicalClock++, 0); // zero not relavent, we know exactly where we are up to and will be asking resend anyway
					from+=MAX_HOLE;
					holes.addLast(hole);
					requestHole(hole);
				}
				if (to-from>0)
				{
					Span hole = getHole(from, to, holesLogicalClock++, 0); 
					from+=MAX_HOLE;
					holes.addLast(hole);
					requestHole(hole);

				}
			}

		}

	void UNUSED_setExpectedLength(long max)
	{
		synchronized(LOCK)
		{
			long ourmax = Math.max(getEndOfValids(), getEndOfHoles());
			if (max>ourmax)
				addHole(ourmax, max);
		}
	}

	InfiniteLoop il_subAddData = new InfiniteLoop();

	private 
	long
	subAddData(byte[] dat, long start) // Returns where the valid span extends to, or -1
	{
		// Mostly valid to be blocking. Only do massive copies in here
		
                if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
                    System.out.println("[NL HBB] incoming data packet (" + start + " - " + (start + dat.length) + ")");

                synchronized(LOCK)
		{
			// Ignore anything until Restart bit catches up
			//
			if (restartSpan!=null)
			{
				// While a restart is pending, packets past its start are dropped. One exactly at
				// its start clears it, and earlier ones carry on as patches.
				if (start > restartSpan.start)
				{
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) 
						System.out.println("[NL HBB] ignored "  + start + " (!= " + restartSpan.start + ")");
					return -1;
				}

				if (start==restartSpan.start)
				{
					System.out.println("[NL HBB] ***restart " + start + " picked up OK (+" + (start-oldRestartPoint) + "b since last one)");
					oldRestartPoint = start;
					restartSpan = null;
				}
			}

			long endAll = getEndOfAll();

			boolean DONT_PATCH_HOLES_JUST_RESTART = true;
			boolean DONT_MAKE_HOLES_AFTER_HOLES = false;

			if (start > endAll) // Not patches, must be new hole
			{
				// With this flag true, any jump past endAll becomes a restart request rather than
				// a recorded hole.
				if (DONT_PATCH_HOLES_JUST_RESTART || 
					(DONT_MAKE_HOLES_AFTER_HOLES && endAll>getEndOfValids()))
				{
					System.out.println("[HoleyBigBuffer] HOLE - jumped from " + endAll + " to " + start + " (" + (endAll - start) + ") " + (dat.length==0 ? "(FYI)" : "(Data)"));

					requestRestart(endAll, endAll-start); // Reports own debugs
					// -1 means the valid position has not advanced.
					return -1; // So that the currwatch doest jump on further
				}

				addHole(endAll, start);
				endAll = getEndOfAll();

			}
			if (dat.length>0)
			{
				if (start == endAll) // Yay - next OK block
				{
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
						System.out.println("[NL HBB] valid latest data  ("  + start + " == " + endAll + ")");
					boolean printValids = false;
					il_subAddData.reset();
					// Wait while the new packet, everything held from the first valid through the
					// last hole, and the unread rest of the current chunk would exceed max_buf.
					// Example: max_buf 400000, 395000 held, 3000 unread, 4000 arriving gives
					// 402000, so wait. A negative max_buf (INFINITE_BUF) skips the check.
					while (dat.length+getLengthOfAll()+(this.dataBuf.length-this.dataPtr) > max_buf // No data at the front, no main buffer thats come in, all size of new packet to incoming and remove pos from thats already been recieved
						&& (!valids.isEmpty() || !holes.isEmpty()) && max_buf >= 0)
					{

						il_subAddData.LOOP();
					// Dont muck the scheme up with hole knowledge - it's simplifying valid data
					if (holes.size()>0) // Only need one to be sure
					{
							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = true;
							if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
							System.out.println("[NL HBB] full up and unable to wait for space (" + waitingForData + ")");
							printHoles();
							printValids();
							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = false;

						if (restartSpan==null) // Ask for a restart instead of waiting
							requestRestart(endAll, 0); // 0 cos must have holes to get in here

						return -1;
					}

					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
						System.out.println("[NL HBB] waiting for space (" + waitingForData + ")");

					waitingForSpace = true; // tell reading thread its OK to signal, may even have data already!
					try
					{
						LOCK.wait();
					}
					catch(InterruptedException e){}
					waitingForSpace = false;
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
						System.out.println("[NL HBB] got space (" + waitingForData + ")");

					printValids = true;

					}

					// datas and valids stay parallel, index for index. getNextData removes the
					// first of each together.
					datas.addLast(dat);
					Span span = getValidSpan(start, start+dat.length);
					valids.addLast(span);

					if (printValids)
					{
						printHoles();
						printValids();
					}

					if (waitingForData)
						LOCK.notify(); // Tell that reading thread, no need to sync because we are in a synced block

					// The position is only reported onward when nothing is missing.
					if (holes.size()==0)
						return getValidSoFar(); // We are all the way home baby, next fyi please
					else
						return -1;

				} 
				else // A patch
				{
						if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
							System.out.println("[NL HBB] patch (" + start + " < " + endAll + ")");
					boolean applied = false;
					boolean firstHole = true;
					for(int i=0; i<holes.size(); i++)
					{
						Span hole = (Span)holes.get(i);

						// Only a patch exactly covering one hole is applied. Same start with a
						// different length changes nothing.
						if (start == hole.start) // Found a patch, will work out the end later
						{
							if (start+dat.length == hole.end) // Just fill the whole damned thing and quit
							{
								applied = true;
								System.out.println("DELETEME applied patch to " + hole);
								printHoles();

								// Replace that hole
								//
								holes.remove(i--);

								printHoles();
								printValids();

								// Place in new hole
								//
								boolean added = false;
								int j = 0;
								if (valids.size()!=0) 
								{
									for(j=0; j<valids.size(); j++)
									{
										Span valid = (Span)valids.get(j);
										if (start<valid.start)
										{
											// The filled hole's own Span is reused as the valid
											// entry. It is inserted before the first valid that
											// starts later, or just after the valid it continues.
											valids.add(j, hole); // Hole start on the spot 
											datas.add(j, dat);
											added = true;
											break;
										}
										if (valid.end == start)
										{
											valids.add(j+1, hole); // Next one on
											datas.add(j+1, dat);
											added = true;
											break;
										}
										if (j==valids.size()-1) // We wont get it otherwise
										{
											if (start>valid.end) // After the last valid
											{
												valids.add(hole);
												datas.add(dat);
												added = true;
											}
										}
									}
								}
								else
								{
									valids.add(hole);
									datas.add(dat);
									added = true;
								}
								if (!added)
								{
									System.err.println("*** VALID " + hole + " NOT ADDED TO LIST FOR SOME REASON");
									printValids();
									System.exit(0);
								}
								
								printValids();

								// Only filling the first hole can extend what the reader may
								// consume.
								if (firstHole && waitingForData) // Could now fix first invalid
									LOCK.notify();

								break;
							}
							else // Just retreat already, we'll come back with patches in it. To keep it simple
							{
								return -1;
							}
						}

						firstHole = false;
					}

					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER && applied)
						System.out.println("[NL HBB] patch just didn't match at all");


					// Still true when there were no holes, or when the first hole was the one
					// filled.
					if (firstHole)
						return getValidSoFar();

				} // End else patch

			} // End of real block

			else // FYI packet. 
			{
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
					System.out.println("[NL HBB] Empty packet before current valid position");
			}

			return -1;
		} // End sync 
	} // End of subaddData

	private void printValids() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
		{
			System.out.println("Valids:");
			for(int i=0; i<valids.size(); i++)
			{
				System.out.println(valids.get(i));
			}
		}
	}

	private void printHoles() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
		{
			System.out.println("Holes:");
			for(int i=0; i<holes.size(); i++)
			{
				System.out.println(holes.get(i));
			}
		}
	}

	// Every 250ms, re-request outstanding holes and any pending restart until closed
	//
	static class HoleRequestThread extends Thread
	{
		Object NOTIFY;

		final HoleyBigBuffer owner;

		public 
		HoleRequestThread(HoleyBigBuffer hbb, String postfix)
		{
			super("HoleRequestThread-"+postfix);
			owner = hbb;
			NOTIFY = new Object();
			// Starts at construction and stops once the owner is closed.
			start();
		}

		public
		void
		run()
		{
		    try
		    {
			while (!owner.isClosed)
			{
                            try
                            {
                                Thread.sleep(250);
                            }
                            catch(Exception e) {}

                            owner.requestAllHoles();
			}
		    }
		    catch(Exception x)
		    {
			x.printStackTrace();
		    }
		}
	}
				ObjectPool pool = new ObjectPool(); // Spans are recycled through a pool

	private Span getValidSpan(long start, long end) 
	{ 
				Span span = (Span) pool.getFromPool();
				// The pool may be empty, in which case a new span is made.
				if (span == null)
										span = new Span();
		span.start = start; span.end = end; return span; 
	}
		private Span getHole(long start, long end, long holeClock, long fyi) 
		{ 
								if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
								{
										if (end == -1)
				System.out.println("[NL HBB]    adding restart hole: " + start + " " + end + " ("+((end!=-1)?(""+(end-start)):"-")+")");
																else
					System.out.println("[NL HBB]    adding hole: " + start + " " + end + " ("+((end!=-1)?(""+(end-start)):"-")+")");
								}

				Span tmp = getValidSpan(start, end);
				tmp.holeClock = holeClock;
			tmp.realClock = System.currentTimeMillis();
			tmp.fyiHoleSize = fyi;

			return tmp;
		}

		private void doneWithSpan(Span span) {
				pool.returnToPool(span);
		}

	/**
	 * Inner class, so it shares the buffer's holesLogicalClock and mynl.
	 */
	class Span // Could be a hole or a valid element
	{
		long start, end;
		long holeClock, realClock, myClockCount = 0;

		// In holes, we have what we plan to query
		// In valids we have previous query where it started from and now the last
		// end available

		long fyiHoleSize; // Size of the jump passed along with a restart request

		public
                String
		toString()
		{
			return "(" + start + " - " + end + " clock=" + holeClock + ")";
		}

		public
		void
		updateClock(long tnow)
		{
			// Wait longer up to a max - back off if your data isn't hacking in your buffer space,
			// e.g. if your missing things, theres no point requesting out of order just yet
			long updateTime = mynl.getLatestRTT()+100+500 + Math.min(2000, myClockCount*250); // RTT + 600 + (N*250, at most 2000), scaled by 1.1 and kept within 200..5000
			updateTime *= 1.1;
			updateTime = Math.max(200, updateTime);
			updateTime = Math.min(5000, updateTime);

									
			// Each renewal takes a fresh logical id and adds 250 ms of back-off, up to 2000.
			if (tnow-realClock > updateTime)
			{
										if (end == -1 && NodeLink.VERBOSE_HOLEY_BIG_BUFFER)
										{
												System.out.println("[NL HBB] restart span clock updated (every " + updateTime + ") (based on rtt=" + mynl.getLatestRTT() + ")");
										}
				
				myClockCount++;
				holeClock = holesLogicalClock++;
				realClock = tnow; // Just keep grabbing the clock
			}
		}

		public 
		void
		forceUpdateClock()
		{
			holeClock = holesLogicalClock++;
		}

	} // End of span


}
