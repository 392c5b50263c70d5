import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The effects pool: particles fill it up to its capacity and leave it when their time is up.
 */
public class AnimatorTest {
    @Test
    public void particlesFillThePoolAndExpire() throws Exception {
        Animator pool = new Animator(8, 0, 20, 0, 0, 0, true);
        pool.start(6, 10, 10, 20, 13, 450, 300);
        assertEquals(5, pool.lastSlot);
        pool.emitWithSize(6, 10, 10, 50, 20, 180, 150, 200, 100, (short) 80);
        assertEquals(7, pool.lastSlot);
        assertEquals(80, pool.spriteIds[7]);
        pool.advance(250);
        assertEquals(5, pool.lastSlot);
        pool.advance(200);
        assertEquals(-1, pool.lastSlot);
    }
}
