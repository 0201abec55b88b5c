/*
 * Combines two sine waves, one running along x and one along y, each phase-shifted by the same
 * seeded Perlin noise sample, into one value in 0..1 per pixel.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

import com.dravitec.qitupp.qitu.Filter.NoiseFilter;

public class TextileTexture implements ITextureGenerator {
    private PerlinNoise noise = new PerlinNoise(1.0f / 8, 1, 0.65, 3);
    private int seed;

    public TextileTexture()
    {
        Reset();
    }

    @Override
    public float[][] Generate(int width, int height)
    {
        float[][] texture = new float[height][width];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // The two sines sum to -2..2, and scaling by 0.25 then adding 0.5 maps that onto
                // 0..1; for example, sines of 1 and -1 give 0.5.
                texture[y][x] = Math.max(0.0f, Math.min(1.0f, ((float)Math.sin(x + noise.Function2D(seed + x, seed + y)) + (float)Math.sin(y + noise.Function2D(seed + x, seed + y))) * 0.25f + 0.5f));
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
