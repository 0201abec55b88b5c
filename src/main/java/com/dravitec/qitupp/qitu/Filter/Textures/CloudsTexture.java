/*
 * Fills a height-by-width grid, indexed [row][column], with Perlin noise rescaled into 0..1,
 * sampled at an offset taken from a random seed that Reset picks on construction and on each later
 * call.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

import com.dravitec.qitupp.qitu.Filter.NoiseFilter;

public class CloudsTexture implements ITextureGenerator {
    private PerlinNoise noise = new PerlinNoise(0.03125, 1, 0.5, 8);
    private int seed;

    public CloudsTexture()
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
                // Maps noise around -1..1 onto 0..1 and clamps anything outside; for example p =
                // -0.4 gives 0.3, and p = 1.6 is clamped to 1.
                texture[y][x] = Math.max(0.0f, Math.min(1.0f, p * 0.5f + 0.5f));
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
