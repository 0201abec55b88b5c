/*
 * Contract shared by the noise textures: Generate returns [row][column] values, and Reset reseeds.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

public interface ITextureGenerator {
    public float[][] Generate(int width, int height);
    public void Reset();
}
