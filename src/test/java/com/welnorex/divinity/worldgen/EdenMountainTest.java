/*
 * Builds a mountain cell by reflection and evaluates the private height function at chosen
 * columns. Read here as centre (1000, 2000), radius 400 and peak 800, the cell gives 800 at the
 * centre, 200 at half the radius, and 0 at the edge and beyond it.
 */
package com.welnorex.divinity.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** Eden's giant mountains: the height each column of a mountain cell gains. */
class EdenMountainTest {

    @Test
    void theMountainFallsFromFullHeightAtTheCentreToNothingAtTheEdge() throws Exception {
        Class<?> cellType = Class.forName(EdenChunkGenerator.class.getName() + "$MountainCell");
        // The nested cell type is private, so its constructor is opened before use.
        Constructor<?> newCell = cellType.getDeclaredConstructor(boolean.class, int.class, int.class, int.class, int.class);
        newCell.setAccessible(true);
        Object cell = newCell.newInstance(true, 1000, 2000, 400, 800);
        Method height = EdenChunkGenerator.class.getDeclaredMethod("mountainHeightContribution", int.class, int.class, cellType);
        height.setAccessible(true);

        assertEquals(800.0, (double) height.invoke(null, 1000, 2000, cell), 1e-9);
        // 200 blocks from the centre is half the radius but gives only a quarter of the peak, so
        // the height does not fall linearly.
        assertEquals(200.0, (double) height.invoke(null, 1200, 2000, cell), 1e-9);
        assertEquals(0.0, (double) height.invoke(null, 1000, 2400, cell));
        // The offset (300, 300) lies about 424 from the centre, past the radius of 400.
        assertEquals(0.0, (double) height.invoke(null, 1300, 2300, cell), "outside the radius");
    }
}
