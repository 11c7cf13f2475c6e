// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.WardenModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.warden.Warden;

public class WardenRenderer extends MobRenderer<Warden, WardenModel<Warden>> {
    public WardenRenderer(EntityRendererProvider.Context context) {
        super(context, new WardenModel<>(context.bakeLayer(ModelLayers.WARDEN)), 0.9F);
    }

    @Override
    public ResourceLocation getTextureLocation(Warden entity) {
        return null;
    }
}
