import javax.microedition.lcdui.Graphics;

/**
 * A still screen: a background colour and one sprite; while holding, it dispatches event once its
 * delay has run out.
 */
public final class SplashScreen extends Screen {
    /** The event dispatched when the delay runs out; -1 none. */
    public int event = -1;

    public boolean holding;

    private int image;

    private int colour;

    private boolean fullScreen;

    private int delay;

    /**
     * The black screen shown while something loads.
     */
    public static SplashScreen createBlank(int image) {
        return createFullScreen(image, 0);
    }

    /**
     * The sprite is centred on the screen.
     */
    public static SplashScreen create(int image, int colour) {
        SplashScreen screen = new SplashScreen();
        screen.image = image;
        screen.colour = colour;
        return screen;
    }

    /**
     * The sprite is a picture drawn from the top-left corner of the screen.
     */
    public static SplashScreen createFullScreen(int image, int colour) {
        SplashScreen screen = create(image, colour);
        screen.fullScreen = true;
        return screen;
    }

    public void setDelay(int ms) {
        this.delay = ms;
    }

    public void tick(int ticks) {
        this.delay -= ticks;
        if (this.holding && this.delay <= 0) {
            this.holding = false;
            if (this.event != -1)
                ScreenManager.dispatch(this.event, this);
        }
    }

    public void paint(Graphics g) {
        g.setColor(this.colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.image == -1)
            return;
        int x = Assets.spriteMetric(this.image, 2);
        int y = Assets.spriteMetric(this.image, 3);
        if (!this.fullScreen) {
            x += screenWidth - Assets.spriteMetric(this.image, 0) >> 1;
            y += screenHeight - Assets.spriteMetric(this.image, 1) >> 1;
        }
        Assets.drawSprite(x, y, this.image, g);
    }
}
