package com.welnorex.divinity.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Turns a pose by the camera while shader pack effects are being captured, and turns the
 * model-view stack back by the same amount, so what is drawn ends up where it was.
 */
public final class ShaderPackHand {

    private static final Matrix4f PLAIN = new Matrix4f();

    private ShaderPackHand() {
    }

    /**
     * Only acts while effects are captured and the pose is still the identity.
     */
    public static void likeTheGame(PoseStack guiPose) {
        // Acts only on an untouched pose, so a pose that is already turned is never turned a
        // second time.
        if (!ShaderPackFx.capturingNow() || !guiPose.last().pose().equals(PLAIN, 1.0e-5f)) {
            return;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // A copy, so the camera's own rotation is left as it is.
        Quaternionf negative = new Quaternionf(camera.rotation());

        guiPose.last().pose().mulLocal(new Matrix4f().rotation(negative));
        // Only a rotation, so its inverse transposed is itself; the normals must turn with
        // the vertices or the light is taken from the wrong way.
        guiPose.last().normal().mulLocal(new Matrix3f().rotation(negative));
        // The conjugate of a unit quaternion is its inverse, so this turn undoes the pose's turn.
        RenderSystem.getModelViewStack().mul(new Matrix4f().rotation(negative.conjugate(new Quaternionf())));
        RenderSystem.applyModelViewMatrix();
    }
}
