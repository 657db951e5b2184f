package com.dradelio.racom;

/**
 * A 24-bit linear congruential generator with static, shared state. Any caller advances the
 * sequence for all callers.
 */
public class RALCG {

    private int Xi;
    private static int modulus = (int)Math.pow(2.0, 24.0);
    private static int multiplier = 1140671485;
    private static int increment = 12820163;
    
    /**
     * This is the default seed
     */
    private static int m_rndSeed = 0x50000;


    public static float Rnd(){
        return Rnd(1.0F);
    }

    /**
     * Returns a <code>float</code> value for a pseudo random number between 0 and 1
     *
     * A negative number reseeds the generator from its bits, zero repeats the last value.
     *
     * @param number - any number (or NaN)
     * @return a pseudo random number between 0.0f and 1.0f
     */
    public static float Rnd(float number) {
        int rndSeed = m_rndSeed;
        if (number != 0) {
            if (number < 0) {
                long bits = Float.floatToRawIntBits(number) & 4294967295L;
                rndSeed = (int) ((bits + (bits >> 24)) & 16777215);
            }
            // Masking with 0xFFFFFF keeps the low 24 bits, so int overflow in the multiply does
            // not change the result. NaN is not zero, so it advances the sequence.
            rndSeed = (int) (((rndSeed * multiplier) + increment) & 16777215);
        }
        m_rndSeed = rndSeed;
        // Division to within 0 - 1.
        return (float) rndSeed / modulus;
    }
}
