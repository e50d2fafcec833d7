/*
 * Keeps a singleton pair of counters, x and y, plus running totals maxX and maxY that start from
 * the settings' lastError and errorCount fields. Every add or track call raises a counter and its
 * matching total by the same amount. The track calls also copy the totals back into those settings
 * fields and persist them. reset clears only the counters and the last-seen inputs, and
 * resetLimits clears only the totals.
 */
package unnamed;

public final class ScrollCounter {
    private static ScrollCounter instance;
    private int x;
    private int y;
    /**
     * These initialisers read AppSettings, so its instance must be usable before the first
     * getInstance call.
     */
    private int maxX = AppSettings.getInstance().lastError;
    private int maxY = AppSettings.getInstance().errorCount;
    private int lastMoveY;
    private int lastMoveX;
    private int lastPointerY;
    private int lastPointerX;
    /**
     * This is static and set at class load, so the first persist happens only after more than 15
     * seconds have passed since then.
     */
    private static long lastSaveTime = System.currentTimeMillis();

    public static synchronized ScrollCounter getInstance() {
        if (instance == null) {
            instance = new ScrollCounter();
        }

        return instance;
    }

    private ScrollCounter() {
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getMaxX() {
        return maxX;
    }

    public final int getMaxY() {
        return maxY;
    }

    public final void addX(int deltaX) {
        x += deltaX;
        maxX += deltaX;
    }

    public final void addY(int deltaY) {
        y += deltaY;
        maxY += deltaY;
    }

    public final void reset() {
        x = 0;
        y = 0;
        lastMoveY = 0;
        lastMoveX = 0;
        lastPointerY = 0;
        lastPointerX = 0;
    }

    public final void resetLimits() {
        maxX = 0;
        maxY = 0;
    }

    /**
     * x and maxX grow by the change in movementY since the previous call, so going from 10 to 25
     * adds 15. lastMoveX simply follows movementX.
     */
    public final void trackMove(int movementX, int movementY) {
        int deltaX = movementX - lastMoveX;
        int deltaY = movementY - lastPointerY;
        lastPointerY = movementY;
        lastMoveX += deltaX;
        x += deltaY;
        maxX += deltaY;
        save();
    }

    /**
     * y and maxY grow by the change in pointerX since the previous call. lastMoveY ends up equal
     * to pointerY.
     */
    public final void trackPointer(int pointerX, int pointerY) {
        int deltaX = pointerX - lastPointerX;
        lastPointerX = pointerX;
        int deltaY = pointerY - lastMoveY;
        y += deltaX;
        maxY += deltaX;
        lastMoveY += deltaY;
        save();
    }

    // Copies the totals into the settings and persists them at most every 15 seconds
    private void save() {
        AppSettings settings;
        (settings = AppSettings.getInstance()).errorCount = maxY;
        settings.lastError = maxX;
        long currentTime;
        // The gap must exceed 15000 ms, so a gap of exactly 15 seconds does not persist yet.
        if ((currentTime = System.currentTimeMillis()) - lastSaveTime > 15000L) {
            lastSaveTime = currentTime;
            settings.saveSettings();
        }

    }
}
