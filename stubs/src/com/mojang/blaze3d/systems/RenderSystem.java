// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    public static void assertOnRenderThread() {
    }

    public static boolean isOnRenderThread() {
        // Always false in this stub, while the game answers true when called on its render thread.
        return false;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void depthFunc(int func) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static float[] getShaderColor() {
        // Returns a fresh all-zero array, not the colour last passed to setShaderColor as the game
        // does.
        return new float[4];
    }

    public static void setShaderTexture(int unit, int texture) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static int getShaderTexture(int unit) {
        return 0;
    }

    public static void setShaderFogStart(float start) {
    }

    public static float getShaderFogStart() {
        return 0.0F;
    }

    public static void setShaderFogEnd(float end) {
    }

    public static float getShaderFogEnd() {
        return 0.0F;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
    }

    public static float[] getShaderFogColor() {
        return new float[4];
    }

    public static void setShaderFogShape(FogShape shape) {
    }

    public static FogShape getShaderFogShape() {
        return null;
    }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
    }

    public static Matrix4f getProjectionMatrix() {
        return new Matrix4f();
    }

    public static VertexSorting getVertexSorting() {
        return null;
    }

    public static Matrix4fStack getModelViewStack() {
        // Returns a new empty stack on each call, so pushes and changes are lost; the game hands
        // back one shared stack.
        return new Matrix4fStack(16);
    }

    public static Matrix4f getModelViewMatrix() {
        return new Matrix4f();
    }

    public static void applyModelViewMatrix() {
    }

    public static void setTextureMatrix(Matrix4f matrix) {
    }

    public static void resetTextureMatrix() {
    }
}
