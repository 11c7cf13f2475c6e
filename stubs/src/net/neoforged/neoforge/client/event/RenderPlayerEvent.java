// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/**
 * Only Post exists here, without NeoForge's Pre, renderer, buffer source and packed light.
 */
public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final float partialTick;
    private final PoseStack poseStack;

    protected RenderPlayerEvent(Player player, float partialTick, PoseStack poseStack) {
        this.player = player;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
    }

    public Player getEntity() {
        return player;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, float partialTick, PoseStack poseStack) {
            super(player, partialTick, poseStack);
        }
    }
}
