/**
 * Particle pool for the game screen's effects: live particles sit in slots 0 to lastSlot, with
 * positions in pixels shifted left by 14 bits and a timer counting their life down in ms.
 */
public final class Animator {
    /**
     * The last live slot; -1 when the pool is empty.
     */
    public int lastSlot = -1;
    public short[] spriteIds;
    public int[] posX;
    public int[] posY;
    public int[] timers;
    private int[] velX;
    private int[] velY;
    private int[] lifeTotal;
    private int accelX;
    private int accelY;
    private int baseVelX;
    private int baseVelY;
    private boolean radial;
    private boolean slowDown;

    /**
     * Velocities are in pixels per second and accelerations in pixels per second squared. A
     * radial pool throws particles all round; otherwise only upwards. slowDown makes each
     * particle lose speed as its life runs out.
     */
    public Animator(int capacity, int accelX, int accelY, int baseVelX, int baseVelY, int radial, boolean slowDown) {
        this.spriteIds = new short[capacity];
        this.posX = new int[capacity];
        this.posY = new int[capacity];
        this.timers = new int[capacity];
        this.velX = new int[capacity];
        this.velY = new int[capacity];
        this.lifeTotal = new int[capacity];
        this.accelX = accelX;
        this.accelY = accelY;
        this.baseVelX = baseVelX;
        this.baseVelY = baseVelY;
        this.radial = radial != 0;
        this.slowDown = slowDown;
    }

    public void advance(int elapsed) {
        int i = 0;
        while (i <= this.lastSlot) {
            this.timers[i] -= elapsed;
            if (this.timers[i] <= 0) {
                // The last live particle takes the freed slot.
                copy(this.lastSlot, i);
                this.lastSlot--;
                continue;
            }
            int scale = this.slowDown ? (this.timers[i] << 8) / this.lifeTotal[i] : 256;
            this.posX[i] += (this.velX[i] * elapsed / 1000 * scale) >> 8;
            this.posY[i] += (this.velY[i] * elapsed / 1000 * scale) >> 8;
            this.velX[i] += (this.accelX << 14) / 1000 * elapsed;
            this.velY[i] += (this.accelY << 14) / 1000 * elapsed;
            i++;
        }
    }

    /**
     * Emits count particles at (x, y) with speeds from minSpeed to maxSpeed and lives from minLife
     * to maxLife; they take no sprite of their own.
     */
    public void start(int count, int x, int y, int maxSpeed, int minSpeed, int maxLife, int minLife) {
        emitWithSize(count, x, y, maxSpeed, minSpeed, 0, 0, maxLife, minLife, (short) -1);
    }

    /**
     * As start, spread over a width by height box centred on (x, y), each particle drawn with
     * spriteId.
     */
    public void emitWithSize(int count, int x, int y, int maxSpeed, int minSpeed, int width, int height, int maxLife,
            int minLife, short spriteId) {
        for (int n = 0; n < count && this.lastSlot < this.timers.length - 1; n++) {
            int i = ++this.lastSlot;
            int angle = GameMain.randomInRange(0, this.radial ? 359 : 179, GameMain.random);
            int speed = GameMain.randomInRange(minSpeed, maxSpeed, GameMain.random);
            // sineTable holds about 360 * sin(degrees); an angle 0 to 179 points upwards.
            this.velX[i] = ((GameMain.sineTable[(angle + 90) % 360] * speed / 360) << 14) + (this.baseVelX << 14);
            this.velY[i] = ((-GameMain.sineTable[angle] * speed / 360) << 14) + (this.baseVelY << 14);
            this.posX[i] = x + GameMain.randomInRange(-(width >> 1), width >> 1, GameMain.random) << 14;
            this.posY[i] = y + GameMain.randomInRange(-(height >> 1), height >> 1, GameMain.random) << 14;
            this.timers[i] = GameMain.randomInRange(minLife, maxLife, GameMain.random);
            this.lifeTotal[i] = this.timers[i];
            this.spriteIds[i] = spriteId;
        }
    }

    private void copy(int from, int to) {
        this.spriteIds[to] = this.spriteIds[from];
        this.posX[to] = this.posX[from];
        this.posY[to] = this.posY[from];
        this.timers[to] = this.timers[from];
        this.velX[to] = this.velX[from];
        this.velY[to] = this.velY[from];
        this.lifeTotal[to] = this.lifeTotal[from];
    }
}
