// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    public StructurePlaceSettings setRotation(Rotation rotation) { return this; }
    public StructurePlaceSettings setMirror(Mirror mirror) { return this; }
    public StructurePlaceSettings setRotationPivot(BlockPos pivot) { return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor processor) { return this; }
    /**
     * Null here since the setters store nothing; Minecraft returns the set rotation.
     */
    public Rotation getRotation() { return null; }
}
