// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only eleven of the game's layers, not gathered into a known-layers set as the game's class does.
 */
public class ModelLayers {
    public static final ModelLayerLocation BOOK = main("book");
    public static final ModelLayerLocation CREEPER = main("creeper");
    public static final ModelLayerLocation CREEPER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("creeper"), "armor");
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation IRON_GOLEM = main("iron_golem");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation SPIDER = main("spider");
    public static final ModelLayerLocation WARDEN = main("warden");
    public static final ModelLayerLocation ZOMBIE = main("zombie");

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main");
    }
}
