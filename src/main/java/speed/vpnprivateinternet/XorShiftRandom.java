/*
 * A Random whose output comes from a 64-bit xorshift step on its own seed field, replacing
 * Random's generator through next.
 */
package speed.vpnprivateinternet;

import java.util.Random;

public class XorShiftRandom extends Random {
    private long seed;
    public XorShiftRandom(long seed) {
        this.seed = seed;
    }

    @Override
    protected int next(int nbits) {
        long x = this.seed;
        x ^= (x << 21);
        x ^= (x >>> 35);
        x ^= (x << 4);
        this.seed = x;
        // Keeps only the low nbits bits. For example, nbits 32 gives the mask 0xFFFFFFFF.
        x &= ((1L << nbits) - 1);
        return (int) x;
    }
}
