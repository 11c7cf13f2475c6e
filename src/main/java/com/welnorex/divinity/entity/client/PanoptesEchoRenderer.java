/*
 * Draws a ghostly echo figure whose shape comes from procedural geometry posed by a vanilla player
 * model, with an optional faint translucent copy of its owner's skin on top. Each frame, the
 * entity's solid value gates all drawing. The wide or slim player model is chosen from the owner's
 * skin and animated from interpolated walk and head values, and a reach value can override both
 * arms. The posed model and a camera-relative PanoptesMesh go to the art pass, and the mesh is
 * drained through PanoptesBuffers into the frame's buffers. The models, mesh and sink belong to
 * the renderer and are reused for every entity it draws, so each call overwrites their pose first.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.welnorex.divinity.entity.PanoptesEchoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PanoptesEchoRenderer extends EntityRenderer<PanoptesEchoEntity> {

    /**
     * Baked from the vanilla player layers; these carry the animated pose that the art pass reads.
     */
    private final PlayerModel<PanoptesEchoEntity> wide;
    private final PlayerModel<PanoptesEchoEntity> slim;
    /**
     * Built by skin() with a 0.15 inflation and used only for the translucent skin overlay.
     */
    private final PlayerModel<PanoptesEchoEntity> wideSkin;
    private final PlayerModel<PanoptesEchoEntity> slimSkin;
    private final PanoptesEchoArt art = new PanoptesEchoArt();
    private final PanoptesMesh mesh = new PanoptesMesh();
    private final PanoptesBuffers sink = new PanoptesBuffers();

    public PanoptesEchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wide = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.wideSkin = new PlayerModel<>(skin(false), false);
        this.slimSkin = new PlayerModel<>(skin(true), true);
        // All four models get the silhouette treatment once, at construction.
        PanoptesEchoArt.silhouette(wide);
        PanoptesEchoArt.silhouette(slim);
        PanoptesEchoArt.silhouette(wideSkin);
        PanoptesEchoArt.silhouette(slimSkin);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(PanoptesEchoEntity entity) {
        return PanoptesBuffers.IRIS;
    }

    @Override
    public void render(PanoptesEchoEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // At or below 0.02 nothing is drawn, including the skin overlay.
        float solid = entity.solid(partialTick);
        if (solid <= 0.02F || entity.isInvisible()) {
            return;
        }

        Camera camera = entityRenderDispatcher.camera;
        if (camera == null) {
            return;
        }

        float time = entity.tickCount + partialTick;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw);
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        PlayerSkin skin = skinOf(entity.owner());
        // With no owner the skin is null, so the wide model is used.
        boolean thin = skin != null && skin.model() == PlayerSkin.Model.SLIM;
        PlayerModel<PanoptesEchoEntity> model = thin ? slim : wide;

        float walkPos = entity.walkAnimation.position(partialTick);
        float walkSpeed = Math.min(1.0F, entity.walkAnimation.speed(partialTick));
        // The model is shared across entities, so these fields are reset before animating, keeping
        // one entity's values out of the next one's pose.
        model.attackTime = 0.0F;
        model.riding = false;
        model.young = false;
        model.prepareMobModel(entity, walkPos, walkSpeed, partialTick);
        model.setupAnim(entity, walkPos, walkSpeed, time, headYaw, headPitch);

        // A negative reach means no strike. From 0 to 1 the arms ease from their animated angle
        // toward -2.9 with a smoothstep; reach 0.5 gives windUp 0.25·(3−1)=0.5, which is halfway.
        // From 1 to 2 they return linearly toward -0.6; reach 1.5 gives -1.75.
        float reach = entity.reach(partialTick);
        if (reach >= 0.0F) {
            float windUp = reach <= 1.0F ? reach * reach * (3.0F - 2.0F * reach) : 1.0F - (reach - 1.0F);
            float strike = Mth.lerp(windUp, model.rightArm.xRot, -2.9F);
            float recover = -0.6F;
            float pose = reach <= 1.0F ? strike : Mth.lerp(reach - 1.0F, -2.9F, recover);
            model.rightArm.xRot = pose;
            model.leftArm.xRot = pose;
            model.rightArm.zRot = 0.15F;
            model.leftArm.zRot = -0.15F;
            // The sleeves copy the overridden arms so the outer layer follows the strike pose.
            model.rightSleeve.copyFrom(model.rightArm);
            model.leftSleeve.copyFrom(model.leftArm);
        }

        Vec3 eye = camera.getPosition();
        Vec3 at = entity.getPosition(partialTick);
        Vector3f up = camera.getUpVector();
        // The mesh receives the camera position relative to the entity and the camera's up vector,
        // both taken before the art pass builds geometry.
        mesh.begin(time, (float) (eye.x - at.x), (float) (eye.y - at.y), (float) (eye.z - at.z),
                up.x(), up.y(), up.z());

        art.draw(mesh, model, bodyYaw, solid, time, entity.getId());

        // The sink binds the current pose matrix and buffers; end() must follow the drain for this
        // entity.
        mesh.drain(sink.begin(poseStack.last().pose(), buffers));
        sink.end();

        // The overlay fades in above 0.35. Alpha rises from 0 to 0x33 as solid goes from 0.35 to
        // 0.75; solid 0.55 gives 0.5·51=25.
        if (skin != null && solid > 0.35F) {
            PlayerModel<PanoptesEchoEntity> dress = thin ? slimSkin : wideSkin;
            // Copies the animated pose into the overlay model, then syncs its outer layer parts to
            // their base parts, which would otherwise keep their old pose.
            model.copyPropertiesTo(dress);
            dress.rightSleeve.copyFrom(dress.rightArm);
            dress.leftSleeve.copyFrom(dress.leftArm);
            dress.jacket.copyFrom(dress.body);
            dress.rightPants.copyFrom(dress.rightLeg);
            dress.leftPants.copyFrom(dress.leftLeg);

            int alpha = (int) (0x33 * Mth.clamp((solid - 0.35F) / 0.4F, 0.0F, 1.0F));
            poseStack.pushPose();
            // Rotates by body yaw, flips X and Y, and drops by 1.501 so the model's space lines up
            // with the entity's feet.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.translate(0.0F, -1.501F, 0.0F);
            dress.renderToBuffer(poseStack,
                    buffers.getBuffer(RenderType.entityTranslucent(skin.texture())),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color(alpha, 255, 255, 255));
            poseStack.popPose();
        }
    }

    /**
     * Returns null for an empty owner. Otherwise it uses the tab-list skin when the player is
     * known, and otherwise the default skin for the UUID, which also covers having no connection.
     */
    private static PlayerSkin skinOf(Optional<UUID> owner) {
        if (owner.isEmpty()) {
            return null;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection != null ? connection.getPlayerInfo(owner.get()) : null;
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(owner.get());
    }

    /**
     * Player mesh inflated by 0.15 on a 64×64 texture, so it sits just outside the silhouette
     * model.
     */
    private static ModelPart skin(boolean slim) {
        return LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.15F), slim), 64, 64).bakeRoot();
    }
}
