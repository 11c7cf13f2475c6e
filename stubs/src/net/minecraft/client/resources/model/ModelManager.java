// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources.model;

public class ModelManager {
    public BakedModel getModel(ModelResourceLocation location) {
        return null;
    }
}
