/*
 * Works in two phases each frame. During level rendering, onRenderLevel copies the projection and
 * view matrices at the sky stage and the game's fog at the entities stage, and it decides whether
 * the sky replay should begin capturing. Once the level is drawn, afterLevel uses those copies. It
 * draws the skies and mist at the far plane and replays what was captured. It then runs one
 * fullscreen pass for fog and darkness, through a scratch target, and draws the Behemoth and the
 * captured effects against Iris's depth from before translucents. Every Iris lookup is resolved
 * once and cached; a failure gives false, -1 or null rather than an exception.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Draws over the world an active Iris shader pack has rendered: the skies of The Abyss and
 * the Panoptes, the Behemoth's mist and body, the game's fog and darkness, and the captured
 * effects. Iris is only ever reached by reflection, so the mod runs without it.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ShaderPackOverlay {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Loaded by Setup.registerShaders with the POSITION vertex format, the same format fullScreen
     * uses to build its quad.
     */
    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("divinity", "over_shader_pack");

    /**
     * Assigned by the registration callback. It stays null when loading failed, and afterLevel
     * then skips the fog and darkness pass.
     */
    private static ShaderInstance shader;

    /**
     * Colour-only target, created on first use in fullScreen and resized whenever the frame's size
     * changes.
     */
    private static TextureTarget scratch;

    /**
     * Set at the sky stage and cleared by afterLevel. A second afterLevel call without a new sky
     * stage therefore finds nothing captured.
     */
    private static boolean captured;
    private static float partialTick;

    /** The projection and view captured after the sky stage. */
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Copied rather than kept by reference, so it still holds the sky-stage view after the event
     * has moved on.
     */
    private static final Matrix4f VIEW = new Matrix4f();

    /** The game's fog settings, read after the entities stage. */
    private static boolean fogCaptured;
    /**
     * The fog fields are valid only while fogCaptured is true, and fogCaptured is reset at every
     * sky stage.
     */
    private static float fogStart;
    private static float fogEnd;
    private static boolean fogCylinder;
    private static final float[] FOG_COLOUR = new float[4];

    /**
     * Scratch matrices, rewritten by overTheWorld before each fullscreen pass.
     */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();

    private ShaderPackOverlay() {
    }

    // Iris's API is looked up once; when it is missing, every lookup stays null.
    private static boolean irisLooked;
    private static Object irisApi;
    private static Method irisInUse;

    /**
     * Whether an Iris shader pack is in use; false when Iris is absent or the call fails.
     */
    public static boolean active() {
        // The flag is set before the attempt, so a failed lookup is never tried again.
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                irisApi = null;
                irisInUse = null;
            }
        }
        // A partial failure nulls both fields, so this one check covers every failed lookup.
        if (irisApi == null || irisInUse == null) {
            return false;
        }
        try {
            // The method returns a boxed Boolean, which is unboxed here.
            return (boolean) irisInUse.invoke(irisApi);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean shadowLooked;
    private static Method irisShadowPass;

    static boolean shadowPass() {
        if (!shadowLooked) {
            shadowLooked = true;
            try {
                // Only the Method is stored; it is later invoked on the instance that active()
                // found.
                irisShadowPass = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                irisShadowPass = null;
            }
        }
        // Calling active() first ensures the IrisApi instance has been looked up and is non-null
        // before it is used as the receiver.
        if (!active() || irisShadowPass == null) {
            return false;
        }

        try {
            return (boolean) irisShadowPass.invoke(irisApi);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean depthLooked;
    private static Method pipelineManager;
    private static Method pipelineNow;
    private static Field renderTargets;
    private static Method withoutTranslucents;
    private static Method textureId;

    /**
     * The id of Iris's depth texture taken before translucents, or -1 when there is no such
     * texture or it cannot be reached.
     */
    private static int depthWithoutTranslucents() {
        if (!depthLooked) {
            depthLooked = true;
            try {
                pipelineManager = Class.forName("net.irisshaders.iris.Iris").getMethod("getPipelineManager");
                pipelineNow = Class.forName("net.irisshaders.iris.pipeline.PipelineManager").getMethod("getPipelineNullable");

                renderTargets = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline")
                    .getDeclaredField("renderTargets");
                // The field is declared, not public, so it must be made accessible before
                // Field.get can read it.
                renderTargets.setAccessible(true);
                withoutTranslucents = Class.forName("net.irisshaders.iris.targets.RenderTargets")
                    .getMethod("getDepthTextureNoTranslucents");
                textureId = Class.forName("net.irisshaders.iris.targets.DepthTexture").getMethod("getTextureId");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                renderTargets = null;
            }
        }
        if (renderTargets == null) {
            return -1;
        }

        try {
            // The static getPipelineManager takes a null receiver. The pipeline it returns may
            // itself be null when none is loaded.
            Object pipeline = pipelineNow.invoke(pipelineManager.invoke(null));
            // Another pipeline class has no such field, and Field.get would throw on it. The
            // instance check rejects it first and returns -1.
            if (pipeline == null || !renderTargets.getDeclaringClass().isInstance(pipeline)) {
                return -1;
            }
            Object targets = renderTargets.get(pipeline);
            Object depth = targets == null ? null : withoutTranslucents.invoke(targets);
            // A null target set or depth texture gives -1, the same answer as an unreachable one.
            return depth == null ? -1 : (int) textureId.invoke(depth);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    private static boolean endLooked;

    /** Iris's value for the End, or null when this Iris is not the one expected. */
    private static Object theEnd;

    private static Method currentPack;

    private static Method dimensionMap;

    /** Set once the level has been drawn over; replay capture waits for it. */
    private static boolean overlayAlive;

    /**
     * What Iris is to treat {@link AbyssDimensions#THE_ABYSS} as: its End, unless the current
     * pack maps The Abyss itself. The pack is asked again on every call.
     *
     * @return Iris's End, or null to leave the dimension as it is
     */
    public static Object abyssAsTheEnd(Object dimension) {
        // Acts only when the client is in The Abyss and the dimension Iris asks about prints as
        // The Abyss's id. Both are compared as strings, because Iris's own type is not linked.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (dimension == null || level == null || !level.dimension().equals(AbyssDimensions.THE_ABYSS)
            || !AbyssDimensions.THE_ABYSS_ID.toString().equals(dimension.toString())) {
            return null;
        }

        // Resolved once. On failure theEnd stays null, the warning is logged a single time, and
        // every later call returns null.
        if (!endLooked) {
            endLooked = true;
            try {
                Field end = Class.forName("net.irisshaders.iris.shaderpack.DimensionId").getField("END");
                theEnd = end.get(null);
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                currentPack = iris.getMethod("getCurrentPack");
                dimensionMap = Class.forName("net.irisshaders.iris.shaderpack.ShaderPack").getMethod("getDimensionMap");
                // The End value must be of the type Iris's current dimension has.
                if (!iris.getMethod("getCurrentDimension").getReturnType().isInstance(theEnd)) {
                    // Throwing here sends a type mismatch through the same catch as a missing
                    // class or member.
                    throw new NoSuchFieldException("getCurrentDimension");
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                theEnd = null;
                LOGGER.warn("Divinity: this version of Iris is not the one expected; The Abyss is drawn by the shader pack as an unknown world", e);
            }
        }
        if (theEnd == null) {
            return null;
        }

        try {
            // getCurrentPack returns an Optional. An empty one means no pack, which counts as not
            // mapped, so the End is returned.
            Object pack = ((Optional<?>) currentPack.invoke(null)).orElse(null);
            // When the pack's own dimension map has The Abyss as a key, the pack draws it itself,
            // so no substitution is made.
            if (pack != null && ((Map<?, ?>) dimensionMap.invoke(pack)).containsKey(dimension)) {
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
        return theEnd;
    }

    /**
     * Captures the matrices after the sky and the fog after the entities, and starts the
     * replay capture when an Abyss or Panoptes sky is to be drawn over the pack.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            PROJECTION.set(event.getProjectionMatrix());
            VIEW.set(event.getModelViewMatrix());
            partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            captured = true;
            // Cleared here, so fog from an earlier frame is never used when the entities stage
            // does not run this frame.
            fogCaptured = false;

            // The capture is chosen before the level draws, using the same sky tests that
            // afterLevel repeats. overlayAlive keeps it from starting until afterLevel has run at
            // least once.
            if (overlayAlive && active() && (abyssSky(Minecraft.getInstance(), event.getCamera()) || panoptesSky())) {
                ShaderPackReplay.begin();
            } else {
                ShaderPackReplay.forget();
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Read after the entities stage, when the render system holds the fog the game set for
            // this frame.
            fogStart = RenderSystem.getShaderFogStart();
            fogEnd = RenderSystem.getShaderFogEnd();
            fogCylinder = RenderSystem.getShaderFogShape() == FogShape.CYLINDER;
            float[] colour = RenderSystem.getShaderFogColor();
            for (int i = 0; i < 4; i++) {
                // For example, a three-element colour gives alpha 1.0, and a shorter one fills its
                // missing colour channels with 0.
                FOG_COLOUR[i] = i < colour.length ? colour[i] : (i == 3 ? 1.0F : 0.0F);
            }
            fogCaptured = true;
        }
    }

    /**
     * Whether The Abyss's sky is to be drawn: in The Abyss, without vanilla vision, and with
     * no boss fog.
     */
    private static boolean abyssSky(Minecraft minecraft, Camera camera) {
        ClientLevel level = minecraft.level;
        return level != null && level.dimension().equals(AbyssDimensions.THE_ABYSS)
            && !AbyssAtmosphere.vanillaVision(camera)
            && !minecraft.gui.getBossOverlay().shouldCreateWorldFog();
    }

    /**
     * Whether enough of the Panoptes sky shows for it to be drawn.
     */
    private static boolean panoptesSky() {
        return PanoptesClient.skyWeight(partialTick) > 0.005f;
    }

    /**
     * Whether anything is to be drawn over the sky at all.
     */
    private static boolean overTheSky(Minecraft minecraft, Camera camera) {
        // The Behemoth's mist alone is enough to open the far-plane block in afterLevel.
        return abyssSky(minecraft, camera) || panoptesSky() || BehemothMist.drawsOverSky(camera);
    }

    /**
     * Called once the level has been drawn. Draws over the shader pack when a level was
     * captured and a pack is active; otherwise drops what was captured.
     */
    public static void afterLevel() {
        overlayAlive = true;
        // The flag is taken and cleared together, so each capture is used by at most one call.
        boolean wasCaptured = captured;
        captured = false;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Both capture buffers are dropped on every early return, so none of their work carries
        // over into the next frame.
        if (!wasCaptured || level == null) {
            ShaderPackReplay.forget();
            ShaderPackFx.forget();
            return;
        }
        if (!active()) {
            ShaderPackReplay.forget();
            ShaderPackFx.forget();
            return;
        }

        ShaderPackFx.close();

        Camera camera = minecraft.gameRenderer.getMainCamera();
        boolean abyss = level.dimension().equals(AbyssDimensions.THE_ABYSS);
        boolean plainVision = AbyssAtmosphere.vanillaVision(camera);

        RenderTarget frame = minecraft.getMainRenderTarget();
        // The projection, sorting and model-view are saved before any change. The finally block
        // restores them even if drawing throws.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();

        try {
            frame.bindWrite(true);

            // The matrix is copied, so nothing done through the render system can alter the
            // captured PROJECTION.
            RenderSystem.setProjectionMatrix(new Matrix4f(PROJECTION), VertexSorting.DISTANCE_TO_ORIGIN);

            if (overTheSky(minecraft, camera)) {
                // The skies receive VIEW as an argument, so the model-view is reset to identity
                // and not applied twice.
                modelView.identity();
                RenderSystem.applyModelViewMatrix();

                // Pinned to the far plane, so the skies stay behind everything already drawn.
                GL11.glDepthRange(1.0, 1.0);
                try {
                    // Evaluated again at draw time rather than reusing the answer from the sky
                    // stage.
                    boolean abyssSky = abyssSky(minecraft, camera);
                    if (abyssSky) {
                        AbyssSky.render(level, partialTick, VIEW, AbyssAtmosphere.upperSky(camera.getPosition().y), true);
                    }

                    boolean panoptesSky = panoptesSky();
                    if (panoptesSky) {
                        // The weight is set for this single render and reset to 1.0 in the
                        // finally, even when rendering throws.
                        HypercubeSky.weight = PanoptesClient.skyWeight(partialTick);
                        try {
                            HypercubeSky.render(level, partialTick, VIEW, camera, true);
                        } finally {
                            HypercubeSky.weight = 1.0F;
                        }
                    }

                    BehemothMist.drawOverPack(VIEW, camera);

                    if (abyssSky || panoptesSky) {
                        ShaderPackReplay.replay();
                    }
                } finally {
                    GL11.glDepthRange(0.0, 1.0);
                }
            }

            ShaderPackReplay.forget();

            // Example: a darkness of 0.6 sets dark and passes 0.6. A darkness of 1.0 with fog
            // passes 1.0, so the pass applies fog alone.
            float kept = BehemothMist.darkness();
            // Fog needs captured fog settings and no vanilla vision. It also needs either The
            // Abyss or a positive mist entry.
            boolean fog = fogCaptured && !plainVision && (abyss || BehemothMist.entry() > 0.0F);
            boolean dark = kept < 0.999F;
            if ((fog || dark) && shader != null) {
                overTheWorld(frame, fog, dark ? kept : 1.0F);
            }

            // The Behemoth is drawn in world space, so the model-view becomes the captured view
            // after the skies left it at identity.
            bindForTheBody(frame);
            modelView.identity();
            modelView.mul(VIEW);
            RenderSystem.applyModelViewMatrix();
            BehemothClient.drawOverPack(minecraft, level, camera, partialTick);

            // The body framebuffer is detached and then bound again, so the effects replay gets
            // the same colour and pre-translucent depth pairing.
            releaseBodyFrame();
            bindForTheBody(frame);
            ShaderPackFx.replay();
            releaseBodyFrame();
            frame.bindWrite(true);
        } finally {
            // Runs on both success and failure, so neither capture can survive into the next
            // frame.
            ShaderPackReplay.forget();
            ShaderPackFx.forget();

            // Puts back the state the game expects after the level.
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            frame.bindWrite(true);
        }
    }

    /** A framebuffer pairing the main colour with Iris's depth before translucents. */
    private static int bodyFrame = -1;
    /**
     * The last attachments and size checked, used to skip the completeness test when nothing has
     * changed.
     */
    private static int bodyColour = -1;
    private static int bodyDepth = -1;
    private static int bodyWidth = -1;
    private static int bodyHeight = -1;
    /**
     * The result of the last completeness check. bodyWarned limits the fallback warning to one log
     * line.
     */
    private static boolean bodyFrameWhole;
    private static boolean bodyWarned;

    private static void bindForTheBody(RenderTarget frame) {
        // A result of 0 or less covers both the -1 failure and texture 0, and falls back to the
        // main frame with its full depth.
        int depth = depthWithoutTranslucents();
        if (depth <= 0) {
            frame.bindWrite(true);
            return;
        }

        int colour = frame.getColorTextureId();
        // A single framebuffer object is generated on first use and reused afterwards.
        if (bodyFrame < 0) {
            bodyFrame = GlStateManager.glGenFramebuffers();
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bodyFrame);
        // Both attachments are set on every call, because releaseBodyFrame detaches them after
        // each use.
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colour, 0);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);

        // Completeness is checked again only when an attachment or the size changes.
        if (colour != bodyColour || depth != bodyDepth || frame.width != bodyWidth || frame.height != bodyHeight) {
            bodyColour = colour;
            bodyDepth = depth;
            bodyWidth = frame.width;
            bodyHeight = frame.height;
            bodyFrameWhole = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
            if (!bodyFrameWhole && !bodyWarned) {
                bodyWarned = true;
                LOGGER.warn("Divinity: the Behemoth cannot be drawn against Iris's depth before water and glass; "
                    + "it is drawn against the whole depth instead");
            }
        }

        // An incomplete pairing is detached at once, and drawing goes to the main frame instead.
        if (!bodyFrameWhole) {
            releaseBodyFrame();
            frame.bindWrite(true);
            return;
        }
        // The viewport is set explicitly, since binding through GlStateManager does not size it to
        // the frame.
        RenderSystem.viewport(0, 0, frame.width, frame.height);
    }

    /**
     * Detaches both textures, so the body framebuffer does not hold the main colour or Iris's
     * depth between uses. It then binds the default framebuffer.
     */
    private static void releaseBodyFrame() {
        if (bodyFrame < 0) {
            return;
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bodyFrame);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private static void overTheWorld(RenderTarget frame, boolean fog, float kept) {
        // The inverses are computed from the sky-stage matrices and passed to the shader as
        // InverseProjection and InverseView.
        PROJECTION.invert(INVERSE_PROJECTION);
        VIEW.invert(INVERSE_VIEW);

        // This pass reads the frame's own full depth texture, not Iris's depth from before
        // translucents.
        fullScreen(frame, frame.getDepthTextureId(), shader, s -> {
            s.safeGetUniform("InverseProjection").set(INVERSE_PROJECTION);
            s.safeGetUniform("InverseView").set(INVERSE_VIEW);
            // The end is kept past the start, so the two never meet.
            s.safeGetUniform("Fog").set(fogStart, Math.max(fogStart + 0.01F, fogEnd), fogCylinder ? 1.0F : 0.0F, fog ? 1.0F : 0.0F);
            s.safeGetUniform("FogTint").set(FOG_COLOUR[0], FOG_COLOUR[1], FOG_COLOUR[2], FOG_COLOUR[3]);

            // The second component flags darkness, for example 0.6 gives (0.6, 1), and 1.0 gives
            // (1.0, 0). Fog is packed as start, end, cylinder flag and on flag, and a start of 10
            // with an end of 5 sends an end of 10.01.
            s.safeGetUniform("Darkness").set(kept, kept < 0.999F ? 1.0F : 0.0F);
        });
    }

    /**
     * Draws a fullscreen pass, reading the frame's colour and the given depth, into a scratch
     * target of the frame's size, then copies its colour back over the frame.
     */
    static void fullScreen(RenderTarget frame, int depth, ShaderInstance pass, Consumer<ShaderInstance> uniforms) {
        int width = frame.width;
        int height = frame.height;

        if (scratch == null) {
            // No depth buffer is requested, because the depth comes in as a texture on sampler 1.
            scratch = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        } else if (scratch.width != width || scratch.height != height) {
            scratch.resize(width, height, Minecraft.ON_OSX);
        }

        // Depth testing, depth writes, blending and culling are turned off, so the quad overwrites
        // every scratch pixel regardless of what was there.
        scratch.bindWrite(true);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        RenderSystem.setShader(() -> pass);
        // Sampler 0 holds the frame's colour and sampler 1 holds the given depth. Both are unbound
        // again after the draw.
        RenderSystem.setShaderTexture(0, frame.getColorTextureId());
        RenderSystem.setShaderTexture(1, depth);
        uniforms.accept(pass);

        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        // The corners are those of the -1 to 1 square on x and y, given in the winding the QUADS
        // mode takes.
        quad.addVertex(-1.0F, -1.0F, 0.0F);
        quad.addVertex(1.0F, -1.0F, 0.0F);
        quad.addVertex(1.0F, 1.0F, 0.0F);
        quad.addVertex(-1.0F, 1.0F, 0.0F);

        MeshData mesh = quad.build();
        // build returns null when no vertices were added, and the draw is skipped in that case.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.setShaderTexture(1, 0);

        // Only the colour is copied back.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scratch.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frame.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, width, height, 0, 0, width, height,
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        // Depth and culling are turned back on here. Blending is left off for the caller to set.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    @EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void registerShaders(RegisterShadersEvent event) {
            // Cleared first, so a failed reload leaves null instead of a shader from an earlier
            // resource load.
            shader = null;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ShaderPackOverlay.SHADER, DefaultVertexFormat.POSITION), loaded -> shader = loaded);
            } catch (IOException e) {
                LOGGER.error("Divinity: the shader drawn over a shader pack could not be loaded; under a pack, the fog of The Abyss and the Behemoth's mist will not show", e);
            }
        }
    }
}
