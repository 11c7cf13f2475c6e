// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Monster implements NeutralMob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    /**
     * Plain monster attributes; Minecraft's enderman adds its own health, speed and damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    public boolean isCreepy() {
        return false;
    }

    public void setCarriedBlock(BlockState state) {
    }
}
