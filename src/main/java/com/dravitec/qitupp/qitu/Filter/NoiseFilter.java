package com.dravitec.qitupp.qitu.Filter;

import java.util.Random;

public class NoiseFilter {
    private static final Random random = new Random();

    /**
     * A random whole number from min to max, both included.
     */
    public static int getRandomInt(int min, int max)
    {
        return min + random.nextInt(max - min + 1);
    }
}
