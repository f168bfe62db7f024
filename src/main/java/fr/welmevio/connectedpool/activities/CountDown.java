package fr.welmevio.connectedpool.activities;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot countdown in milliseconds. countDown is 0 while idle, the time left while running and
 * -1 once elapsed.
 */
public class CountDown {

    private static final long TICK = 1000;

    public long countDown = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable;

    /**
     * Starts counting down from duration (ms). onTick runs on the main thread every second and once
     * more when the countdown ends.
     */
    public void launchCountDown(long duration, final Runnable onTick) {
        clear();
        countDown = duration;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                countDown -= TICK;
                if (countDown <= 0) {
                    countDown = -1;
                    tickRunnable = null;
                } else {
                    handler.postDelayed(this, TICK);
                }
                if (onTick != null) onTick.run();
            }
        };
        handler.postDelayed(tickRunnable, TICK);
    }

    /**
     * Stops a running countdown and goes back to idle.
     */
    public void clear() {
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        countDown = 0;
    }
}
