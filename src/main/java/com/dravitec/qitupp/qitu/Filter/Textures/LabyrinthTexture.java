/*
 * Builds a grid from the absolute value of Perlin noise, sampled at a random seed offset that
 * Reset redraws, so points where the noise crosses zero come out dark.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

import com.dravitec.qitupp.qitu.Filter.NoiseFilter;

public class LabyrinthTexture implements ITextureGenerator {
    private PerlinNoise noise = new PerlinNoise(1.0 / 16, 1, 0.65, 1);
    private int seed;

    public LabyrinthTexture()
    {
        Reset();
    }

    @Override
    public float[][] Generate(int width, int height)
    {
        float[][] texture = new float[height][width];
        float p;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                p = (float)noise.Function2D(seed + x, seed + y);
                // Negative and positive noise fold onto the same brightness, so p = -0.3 and p =
                // 0.3 both give 0.3, and any magnitude past 1 is capped at 1.
                texture[y][x] = Math.min(1.0f, Math.abs(p));
            }
        }
        return texture;
    }

    @Override
    public void Reset()
    {
        seed = NoiseFilter.getRandomInt(1, 5000);
    }
}
