/*
 * Computes FNV-style hashes of a LogicalArray's cell values and reads only a sample of the cells
 * when the area is at least 6 by 6. hashScreenChunk reads every cell of the three outer rows and
 * columns, then a staggered pattern of every sixth cell inside. Each hashCached method records,
 * through a CachedPatternLogicalArray wrapper, the coordinate sequence that one hashScreenChunk
 * pass reads. It then replays that sequence for later arrays of the same size without walking the
 * pattern loops again. Both hashCached methods share a single cache entry, so a change of size, or
 * alternating between full and region hashing, records the pattern again.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

public class FnvHash2D {
    
    private static final int[] starts = new int[] { 0,2,1,3 };
    private static int startslen = starts.length;
    
    /**
     * Start offsets for the interior rows. Each row steps by 6, so six consecutive rows start at
     * 0, 3, 1, 4, 2 and 5 and between them cover every column offset once.
     */
    private static final int[] startsBounded = new int[] { 0,3,1,4,2,5 };
    private static int startsBoundedlen = startsBounded.length;
    
    // precompute
    private static int[] allStartsBounded = new int[1000];
    static {
        for(int y=0;y<allStartsBounded.length;y++) {
            allStartsBounded[y] = startsBounded[y%startsBoundedlen];
        }
    }

    private static long hashTest(LogicalArray la) {
        final int width = la.getWidth();
        final int height = la.getHeight();
        long hash = 0x811c9dc5L;
        int start=0;
        // iterate rows.
        for(int y=0;y<height;y++) {
            switch(y%startsBoundedlen) {
                case 0: start=startsBounded[0]; break;
                case 1: start=startsBounded[1]; break;
                case 2: start=startsBounded[2]; break;
                case 3: start=startsBounded[3]; break;
                case 4: start=startsBounded[4]; break;
                case 5: start=startsBounded[5]; break;
            }
            for(int x=start;x<width;x+=startsBoundedlen) {
                hash ^= la.getXY(x,y);
                hash *= 0x01000193;
            }
        }
        return hash;
    }
    
    /**
     * Pass-through wrapper that logs every getXY coordinate, in order, into xs and ys, with N as
     * the count; reset clears the log and sets the array to delegate to.
     */
    private class CachedPatternLogicalArray implements LogicalArray {
        int[] xs = new int[1500]; int[]ys = new int[1500];
        int N = 0;

        LogicalArray la;
        public void reset(LogicalArray la) {
            this.la=la;
            N=0;
        }
        public int getWidth() {
            return la.getWidth();
        }

        public int getHeight() {
            return la.getHeight();
        }

        public int getYOffset(int y) {
            return la.getYOffset(y);
        }

        public int getSourceOffset(int x, int y) {
            return la.getSourceOffset(x,y);
        }

        public int getXY(int x, int y) {
            // accumulate!
            try {
                // xs and ys always have the same length, so an overflow can only come from xs[N],
                // before N is incremented. The catch grows both arrays by 1000 and retries the
                // same slot.
                xs[N]=x; ys[N++]=y;
            } catch(ArrayIndexOutOfBoundsException x2) {
                // shouldn't come here often, but just up our limit
                int[] tmp = new int[xs.length+1000]; // grow by 1000
                System.arraycopy(xs,0,tmp,0,xs.length);
                xs=tmp;
                tmp = new int[ys.length+1000]; // grow by 1000
                System.arraycopy(ys,0,tmp,0,ys.length);
                ys=tmp;
                xs[N]=x;ys[N++]=y; 
            }
            return la.getXY(x, y);
        }

        public void setXY(int x, int y, int val) {
            la.setXY(x, y, val);
        }
    }
    CachedPatternLogicalArray cpla = new CachedPatternLogicalArray();
    int cpla_key;
    public long hashCached(LogicalArray la) {
        // For example, 640 by 480 gives key 6400480. On a match, the recorded coordinates are read
        // from la in the same order, giving the value hashScreenChunk would; otherwise the wrapper
        // records a fresh pass.
        int key = (la.getWidth()*10000)+(la.getHeight());
        if(cpla_key==key) {
            final int N = cpla.N;
            final int[]xs = cpla.xs,ys = cpla.ys;
            long hash = 0x811c9dc5L;
            for(int n=0;n<N;n++) {
                hash ^= la.getXY(xs[n],ys[n]);
                hash *= 0x01000193;                
            }
            return hash;
        } else {
            cpla_key=key;
            cpla.reset(la);
            long hash = FnvHash2D.hashScreenChunk(cpla);
            return hash;
        }
    }

    /**
     * Shares the cache with hashCached(la) but uses a negated key, so a region pattern is never
     * replayed for a full array of the same size, or the other way round. Patterns are stored
     * relative to the region origin.
     */
    public long hashCached(LogicalArray la, int ox, int oy, int w, int h) {
        // asserts that LogicalArray has not changed source offset (should ensure this)
        final int N = cpla.N;
        final int[]xs = cpla.xs,ys = cpla.ys;
        // For example, a 20 by 10 region gives -200010, which can never equal the positive key of
        // a full array.
        int key = -((w*10000)+(h));
        if(cpla_key==key) {
            // cache was already attempted for this (otherwise null arr)
            // must translate xs,ys by ox,oy
            long hash = 0x811c9dc5L;
            for(int n=0;n<N;n++) {
                // The recorded points are relative to the region's corner, so one pattern serves a
                // region of the same size at any ox and oy.
                hash ^= la.getXY(ox+xs[n],oy+ys[n]);
                hash *= 0x01000193;
            }
            return hash;
        } else {
            // cached coordinates are stored relative to ox,oy
            cpla_key=key;
            cpla.reset(la);
            long hash = FnvHash2D.hashScreenChunk(cpla,ox,oy,w,h);
            // hashScreenChunk recorded absolute coordinates; subtracting the origin turns them
            // into relative ones for replay.
            for(int n=0;n<cpla.N;n++) {
                cpla.xs[n] -= ox;
                cpla.ys[n] -= oy;
            }
            return hash;
        }
        
    }
    
    /**
     * Same sampling as the full-array version, but over the w by h rectangle at ox, oy; here width
     * and height are exclusive end coordinates. Example: w = h = 10 at 5,5 gives ends of 15. Rows
     * 5-7 and 12-14 are read in full, and columns 5-7 and 12-14 are read on rows 8 to 11.
     */
    public static long hashScreenChunk(LogicalArray la, int ox, int oy, int w, int h) {
        long hash = 0x811c9dc5L;
        
        int height = h+oy;
        int width = w+ox;
        
        // Below 6 cells on either side the top and bottom bands, or the left and right ones, would
        // overlap, so every cell is read row by row instead.
        if(w<6 || h<6) {
            for(int y=oy;y<height;y++) {
                for(int x=ox;x<width;x++) {
                    hash ^= la.getXY(x,y);
                    hash *= 0x01000193;                
                }            
            }
            return hash;
        }
        
        final int height1 = height-1;
        final int height2 = height-2;
        final int height3 = height-3;
        final int width1 = width-1;
        final int width2 = width-2;
        final int width3 = width-3;
        int x = ox;
        // Each column contributes its three top and three bottom cells. When h is exactly 6 these
        // are the whole column, and the later loops read nothing.
        for(;x<width;x++) {
            hash ^= la.getXY(x,oy+0);
            hash *= 0x01000193;
            hash ^= la.getXY(x,oy+1);
            hash *= 0x01000193;
            hash ^= la.getXY(x,oy+2);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height1);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height2);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height3);
            hash *= 0x01000193;
        }
        int y = oy+3;
        // Reads the left and right three columns of the rows between the bands; the corners were
        // already read by the loop above.
        for(;y<height3;y++) {
            hash ^= la.getXY(ox+0,y);
            hash *= 0x01000193;
            hash ^= la.getXY(ox+1,y);
            hash *= 0x01000193;
            hash ^= la.getXY(ox+2,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width1,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width2,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width3,y);
            hash *= 0x01000193;
        }
        // N counts interior rows from 0, so the region's first interior row starts at ox + 0,
        // whereas the full-array version takes the offset from y itself.
        int N=0;
        for(y=oy+3;y<height3;y++) {            
            // For example, with ox = 0 and width 20, width3 is 17, so a row starting at 4 reads x
            // = 4, 10 and 16.
            for(x=ox+startsBounded[N%startsBoundedlen];x<width3;x+=6) {
                hash ^= la.getXY(x,y);    
                hash *= 0x01000193;                
            }            
            N++;
        }
        return hash;
    }

    /**
     * Worked count for a 10 by 8 array: the bands give 60 reads, the side columns of rows 3 and 4
     * give 12, and the interior gives one read in each of those rows (x = 4, then x = 2). That is
     * 74 of the 80 cells.
     */
    public static long hashScreenChunk(LogicalArray la) {
        long hash = 0x811c9dc5L;
        
        int height = la.getHeight();
        int width = la.getWidth();
        
        if(width<6 || height<6) {
            for(int y=0;y<height;y++) {
                for(int x=0;x<width;x++) {
                    hash ^= la.getXY(x,y);
                    hash *= 0x01000193;                
                }            
            }
            return hash;
        }
        
        final int height1 = height-1;
        final int height2 = height-2;
        final int height3 = height-3;
        final int width1 = width-1;
        final int width2 = width-2;
        final int width3 = width-3;
        int x;
        // do top and bottom 3 rows first, then do in a random(ish) way...
        for(x=0;x<width;x++) {
            hash ^= la.getXY(x,0);
            hash *= 0x01000193;
            hash ^= la.getXY(x,1);
            hash *= 0x01000193;
            hash ^= la.getXY(x,2);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height1);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height2);
            hash *= 0x01000193;
            hash ^= la.getXY(x,height3);
            hash *= 0x01000193;
        }
        int y;
        for(y=3;y<height3;y++) {
            hash ^= la.getXY(0,y);
            hash *= 0x01000193;
            hash ^= la.getXY(1,y);
            hash *= 0x01000193;
            hash ^= la.getXY(2,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width1,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width2,y);
            hash *= 0x01000193;
            hash ^= la.getXY(width3,y);
            hash *= 0x01000193;
        }
        // Row y uses startsBounded[y % 6], so the first interior row, y = 3, starts at x = 4, and
        // y = 6 starts at 0.
        for(y=3;y<height3;y++) {
            // each row samples every 6th pixel, starting at the offset given by startsBounded
            for(x=startsBounded[y%startsBoundedlen];x<width3;x+=6) {
                hash ^= la.getXY(x,y);    
                hash *= 0x01000193;                
            }
        }
        return hash;
    }
}
