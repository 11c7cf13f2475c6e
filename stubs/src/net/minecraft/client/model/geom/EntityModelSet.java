// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    /** What the launcher passes: the layer definitions the mod registered. */
    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots = roots;
    }

    /** Bakes a layer the mod defined; a layer of the host's own stands in as a part that makes its parts on asking. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        return definition != null ? definition.bakeRoot() : ModelPart.open();
    }
}
