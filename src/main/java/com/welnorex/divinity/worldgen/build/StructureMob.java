package com.welnorex.divinity.worldgen.build;

/**
 * Lets a mob react to being placed by a structure.
 * Called before the mob is finalized and added to the world.
 */
public interface StructureMob {
    /**
     * Gets the caller's flags unchanged. Bit 0 has already been applied as persistence.
     */
    void divinity$placedByStructure(int flags, float yaw);
}
