/*
 * Draws rings around the image centre: each pixel's size-normalized distance from the centre is
 * shifted by seeded Perlin noise and passed through a sine whose frequency grows with the ring
 * count, then folded into 0..1 with abs.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

import com.dravitec.qitupp.qitu.Filter.NoiseFilter;

public class WoodTexture implements ITextureGenerator {
    private PerlinNoise noise = new PerlinNoise(1.0 / 32, 0.05, 0.5, 8);
    private double rings = 12;
    private int seed;

    public WoodTexture()
    {
        Reset();
    }

    public WoodTexture(double rings)
    {
        // The ring count is kept at 3 or more, so asking for 2 gives 3.
        this.rings = Math.max(3, rings);
        Reset();
    }

    @Override
    public float[][] Generate(int width, int height)
    {
        float[][] texture = new float[height][width];
        int centerX = width / 2, centerY = height / 2;
        double x0, y0, f;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Dividing by the image size keeps distances between 0 and about 0.7 at the
                // corners, whatever the resolution.
                x0 = (double)(x - centerX) / width;
                y0 = (double)(y - centerY) / height;
                f = Math.sqrt(x0 * x0 + y0 * y0);
                f += noise.Function2D(seed + x, seed + y);

                // With 12 rings, a pixel at x0 = 0.25 on the centre row with zero noise gives
                // sin(6π) = 0, a dark band; each unit of distance spans 12 full sine periods.
                texture[y][x] = Math.min(1.0f, (float)Math.abs(Math.sin(f * Math.PI * 2 * rings)));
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
