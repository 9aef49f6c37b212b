/*
 * Treats the machine as in use while the mouse pointer has moved within the last interval, 30000
 * ms by default, sampling it through MousePositionUtil. isInUse returns true without sampling
 * until that interval has passed since the last recorded movement. After that, a sample that
 * differs from the last point restarts the interval, while an unchanged or null sample means not
 * in use.
 */
package com.syrorio.shelp.util;

import java.awt.Point;

public class MachineInUseMonitor {

    private Point lastPoint;
    private int time;
    private long lastTime;

    private MousePositionUtil mputil = new MousePositionUtil();

    public MachineInUseMonitor() {
        this(30000);
    }

    public MachineInUseMonitor(int intervaltime) {
        // Starting the clock at construction makes the first interval report in use whenever
        // position support is available.
        lastTime = System.currentTimeMillis();
        time = intervaltime;
        lastPoint = mputil.getLocation();
    }

    public boolean isAvailable() {
        return this.mputil.isAvailable();
    }

    public boolean isInUse() {
        if (this.mputil.isAvailable()) {
            long currentTime = System.currentTimeMillis();
            // Example with 30000: a call 10 s after the last movement returns true at once. A call
            // at 35 s takes a sample, and if the position has changed it returns true and holds
            // that answer until 65 s.
            if (currentTime - this.lastTime < this.time) {
                return true;
            } else {
                Point newPoint = this.mputil.getRobustLocationSum();
                if (newPoint != null && this.lastPoint != null) {

                    if (!newPoint.equals(this.lastPoint)) {
                        this.lastPoint = newPoint;
                        this.lastTime = System.currentTimeMillis();

                        return true;
                    } else {
                        return false;
                    }

                } else {
                    // there is no point
                    return false;
                }
            }
        } else {
            // Without position support the answer is always false.
            return false;
        }

    }

    /**
     * All ten polls fall inside the first 30 s, so each prints true when position support is
     * available.
     */
    public static void main(String[] args) {
        MachineInUseMonitor min = new MachineInUseMonitor();

        for (int i = 0; i < 10; i++) {
            System.out.println(min.isInUse());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
