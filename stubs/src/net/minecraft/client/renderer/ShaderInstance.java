// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance {
    private final ResourceLocation name;

    /** Loads nothing: the stand-in keeps the shader's name only. */
    public ShaderInstance(ResourceManager provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
    }

    public String getName() {
        return name.toString();
    }

    public AbstractUniform safeGetUniform(String name) {
        return new AbstractUniform();
    }
}
