// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    public BodyRotationControl(Mob mob) {
    }

    public void clientTick() {
    }
}
