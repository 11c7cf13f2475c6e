package com.welnorex.divinity.entity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** What the archetype renderers need from an archetype model. */
public interface ArchetypeModel {
    /** One model pixel in blocks. */
    float PX = 0.0625f;

    /** The shared animation state. */
    ArchetypePose pose();

    /** Shows or hides the held regalia. */
    void showRegalia(boolean show);

    /** The body-local Y the body tilt pivots around. */
    float tiltPivotY();

    /** The body-local Z the body tilt pivots around; 0 by default. */
    default float tiltPivotZ() {
        // ArchetypePose.tilt negates this, so a positive value puts the pivot at negative Z.
        return 0.0f;
    }

    /** Renders the ring halo. */
    void renderHalo(PoseStack poseStack, VertexConsumer out, int color, int light, int overlay);
}
