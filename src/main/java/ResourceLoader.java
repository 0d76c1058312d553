import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. Every 50 ms it ticks the shown screen, draws it into a buffer that keeps
 * what it drew before (panels draw only what changed) and puts the buffer on the screen. Keys are
 * kept as masks pressed since the last tick: 1 up, 2 down, 4 left, 8 right, 16 fire (also keys 2,
 * 8, 4, 6 and 5), 32 key 0, 256 key 7, 512 key 9, 1024 left soft key, 2048 right soft key.
 */
public class ResourceLoader extends lib.Canvas implements Runnable {
    public static final int TICK = 50;
    /**
     * One generator serves both randomBelow and randomBetween.
     */
    private static final Random random = new Random();
    /**
     * Counts finished ticks across all canvases; tests wait on frameTick to step the loop.
     */
    private static int frame;

    public TextScreen current;
    private int pressed;
    private Image buffer;
    private Thread thread;

    public ResourceLoader() {
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // stop() or a second start() replaces thread, so this loop ends after its current tick and
        // at most one loop keeps ticking.
        while (thread == self) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Throwable e) {
                // An error thrown after the loop was stopped is dropped, not shown.
                if (thread == self) {
                    lib.Display.mc.showError(e, this);
                }
            }
            try {
                // Sleeps the rest of the 50 ms, but never under 10 ms: a 35 ms tick sleeps 15, a
                // 70 ms tick sleeps 10.
                Thread.sleep(Math.max(10, TICK - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One tick: the shown screen takes its keys and moves on, then draws.
     */
    public void tick() throws Exception {
        // Only keys pressed before the tick are cleared below; a press that comes in during the
        // tick is kept for the next one.
        int keys = pressed;
        TextScreen screen = current;
        if (screen instanceof MenuPanel) {
            ((MenuPanel) screen).update();
        } else if (screen != null) {
            screen.tick();
        }
        pressed &= ~keys;
        frame++;
        Graphics g = buffer.getGraphics();
        // Read again, since the tick may have shown another screen.
        screen = current;
        if (screen instanceof MenuPanel) {
            ((MenuPanel) screen).paint(g);
        } else if (screen != null) {
            screen.draw(g);
        }
        repaint();
    }

    /**
     * Shows the screen; null shows the game's map screen again.
     */
    public void show(TextScreen screen) {
        current = screen != null ? screen : MenuPanel.screen;
        if (current instanceof MenuPanel) {
            ((MenuPanel) current).invalidate();
        }
    }

    protected void PAINT(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void leyPressed(int keyCode) {
        pressed |= maskOf(keyCode);
    }

    public boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public void clearKeys() {
        pressed = 0;
    }

    public void release(int mask) {
        pressed &= ~mask;
    }

    /**
     * The number keys and the soft keys are matched before game actions, so key 2 is always up; an
     * unknown key gives 0 and is ignored.
     */
    private int maskOf(int keyCode) {
        switch (keyCode) {
        case -6:
            return 1024;
        case -7:
            return 2048;
        case KEY_NUM2:
            return 1;
        case KEY_NUM8:
            return 2;
        case KEY_NUM4:
            return 4;
        case KEY_NUM6:
            return 8;
        case KEY_NUM5:
            return 16;
        case KEY_NUM0:
            return 32;
        case KEY_NUM7:
            return 256;
        case KEY_NUM9:
            return 512;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        return 0;
    }

    /**
     * A number in [0, n).
     */
    public static int randomBelow(int n) {
        return random.nextInt(n);
    }

    /**
     * A number in [low, high], both included.
     */
    public static int randomBetween(int low, int high) {
        // high must be at least low; randomBetween(3, 3) always gives 3.
        return low + random.nextInt(high - low + 1);
    }

    public static int frameTick() {
        return frame;
    }
}
