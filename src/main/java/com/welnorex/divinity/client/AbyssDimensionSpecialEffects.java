package com.welnorex.divinity.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Abyss's sky: no clouds and no vanilla sky, but {@link AbyssSky}'s dome, stars and sun,
 * drawn as the upper layer shows it from the camera's height. With a fluid in the camera, under
 * blindness or darkness, or in a boss's world fog, the sky is left to vanilla.
 */
public final class AbyssDimensionSpecialEffects extends DimensionSpecialEffects {

    public AbyssDimensionSpecialEffects() {
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // AbyssAtmosphere sets the fog colour itself.
        return fogColor;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        if (AbyssAtmosphere.vanillaVision(camera) || Minecraft.getInstance().gui.getBossOverlay().shouldCreateWorldFog()) {
            return false;
        }
        AbyssSky.render(level, partialTick, modelViewMatrix, AbyssAtmosphere.upperSky(camera.getPosition().y));
        return true;
    }
}
