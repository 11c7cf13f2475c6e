// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** The client with no world loaded: no level, no player, no screen. */
public class Minecraft {
    /**
     * Fixed false; the real client sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public GameRenderer gameRenderer;
    public Screen screen;
    public Font font;
    public HitResult hitResult;
    public Gui gui;
    public MouseHandler mouseHandler;
    public MultiPlayerGameMode gameMode;
    public ParticleEngine particleEngine;
    private EntityModelSet entityModels = new EntityModelSet(Map.of());

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * This and every service getter below return null, where the real client returns its live
     * object; isPaused is always false here.
     */
    public Entity getCameraEntity() {
        return null;
    }

    public boolean isPaused() {
        return false;
    }

    public DeltaTracker getTimer() {
        return null;
    }

    public SoundManager getSoundManager() {
        return null;
    }

    public RenderBuffers renderBuffers() {
        return null;
    }

    public ModelManager getModelManager() {
        return null;
    }

    public SkinManager getSkinManager() {
        return null;
    }

    public ItemRenderer getItemRenderer() {
        return null;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return null;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return null;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return null;
    }

    /** The layers the mod registered, as the launcher hands them over. */
    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public void setEntityModels(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    public ResourceManager getResourceManager() {
        return null;
    }

    public TextureManager getTextureManager() {
        return null;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return null;
    }

    public Window getWindow() {
        return null;
    }

    public RenderTarget getMainRenderTarget() {
        return null;
    }

    /**
     * Fixed false; the real client returns true only in Fabulous graphics mode.
     */
    public static boolean useShaderTransparency() {
        return false;
    }

    public ClientPacketListener getConnection() {
        return null;
    }
}
