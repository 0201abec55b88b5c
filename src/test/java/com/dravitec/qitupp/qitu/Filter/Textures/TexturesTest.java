/*
 * Checks the texture generators through their shared interface. Each output must have the asked
 * size, values within 0 to 1, enough spread, and a change after Reset. It also pins WoodTexture's
 * private seed by reflection so outputs can be compared for different constructor counts.
 */
package com.dravitec.qitupp.qitu.Filter.Textures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class TexturesTest {

    @Test
    public void eachGeneratorGivesAVariedTextureOfItsSizeThatResetChanges()
    {
        ITextureGenerator[] generators = { new CloudsTexture(), new LabyrinthTexture(),
                new TextileTexture(), new WoodTexture() };
        for (ITextureGenerator g : generators)
        {
            String name = g.getClass().getSimpleName();
            // The size is asked as 40 by 30, and the checks below expect 30 rows of 40 values.
            float[][] t = g.Generate(40, 30);
            assertEquals(name, 30, t.length);
            float min = 1, max = 0;
            for (float[] row : t)
            {
                assertEquals(name, 40, row.length);
                for (float v : row)
                {
                    assertTrue(name + " " + v, v >= 0 && v <= 1);
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            // A spread above 0.3 rejects textures that are all one value or nearly so.
            assertTrue(name + " is flat: " + min + ".." + max, max - min > 0.3f);

            // A new seed may by chance equal the old one, so allow a few draws.
            boolean changed = false;
            for (int i = 0; i < 5 && !changed; i++)
            {
                g.Reset();
                changed = !Arrays.deepEquals(t, g.Generate(40, 30));
            }
            assertTrue(name + " Reset gave the same texture", changed);
        }
    }

    @Test
    public void woodRaisesFewerThanThreeRingsToThree() throws Exception
    {
        WoodTexture one = new WoodTexture(1), three = new WoodTexture(3), six = new WoodTexture(6);
        // The seed is set to 100 on all three, so only the constructor count differs between them.
        Field seed = WoodTexture.class.getDeclaredField("seed");
        seed.setAccessible(true);
        seed.setInt(one, 100);
        seed.setInt(three, 100);
        seed.setInt(six, 100);
        float[][] t = three.Generate(32, 32);
        // Equal output from 1 and 3 shows that a count below three is raised to three. Different
        // output from 6 shows that the count matters.
        assertArrayEquals(t, one.Generate(32, 32));
        assertFalse(Arrays.deepEquals(t, six.Generate(32, 32)));
    }
}
