// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {}
