package com.dravitec.qitupp.qitu.Filter.Textures;

/**
 * Two-dimensional Perlin noise: smooth noise summed over the octaves, each octave at twice the
 * frequency of the one before and its amplitude multiplied by the persistence. One octave gives
 * values in [-amplitude, amplitude].
 */
public class PerlinNoise {
    private double initFrequency;
    private double initAmplitude;
    private double persistence;
    private int octaves;

    public PerlinNoise(double initFrequency, double initAmplitude, double persistence, int octaves)
    {
        this.initFrequency = initFrequency;
        this.initAmplitude = initAmplitude;
        this.persistence = persistence;
        this.octaves = octaves;
    }

    public double Function2D(double x, double y)
    {
        double frequency = initFrequency;
        double amplitude = initAmplitude;
        double sum = 0;
        for (int i = 0; i < octaves; i++)
        {
            sum += SmoothedNoise(x * frequency, y * frequency) * amplitude;
            frequency *= 2;
            amplitude *= persistence;
        }
        return sum;
    }

    // Noise at a lattice point, in [-1, 1]: always the same for the same point.
    private double Noise(int x, int y)
    {
        int n = x + y * 57;
        n = (n << 13) ^ n;
        return 1.0 - ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 1073741824.0;
    }

    // Blends the noise of the four lattice points around (x, y).
    private double SmoothedNoise(double x, double y)
    {
        int xInt = (int)Math.floor(x);
        int yInt = (int)Math.floor(y);
        double xFrac = x - xInt;
        double yFrac = y - yInt;

        double top = CosineInterpolate(Noise(xInt, yInt), Noise(xInt + 1, yInt), xFrac);
        double bottom = CosineInterpolate(Noise(xInt, yInt + 1), Noise(xInt + 1, yInt + 1), xFrac);
        return CosineInterpolate(top, bottom, yFrac);
    }

    private double CosineInterpolate(double a, double b, double t)
    {
        double f = (1 - Math.cos(t * Math.PI)) * 0.5;
        return a * (1 - f) + b * f;
    }
}
