/*
 * Renders a stele block entity as a multi-block slab. Each draw builds a Frame that maps grid
 * coordinates (across the wall, up, and depth along the facing) into the anchor block's local
 * space. It emits every shape face in three solid passes by texture kind, then overlays the
 * engraved picture that the scene and clock select. Each face's light probe cell depends only on
 * the shape, so it is computed once and kept in a shared concurrent map, while a Frame caches
 * sampled light per cell for one draw only.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.SteleBlock;
import com.welnorex.divinity.block.entity.SteleBlockEntity;
import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.block.stele.SteleShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws a stele's slab as a mesh built per stele size: UV-mapped quads with
 * stone sides and themed front and back textures, then the current engraved
 * picture over the front panel, picked by the {@link SteleEngravings#clock()}.
 */
public final class SteleRenderer implements BlockEntityRenderer<SteleBlockEntity> {

    private static final ResourceLocation STONE = texture("stone");
    /** Per-shape light probe blocks, cached: [x,y,z] per face. */
    private static final Map<SteleShape, int[]> LIGHT_BLOCKS = new ConcurrentHashMap<>();

    public SteleRenderer(BlockEntityRendererProvider.Context ctx) {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("divinity", "textures/stele/" + name + ".png");
    }

    /**
     * For a theme "moss", a size named TALL and "front", this resolves to
     * divinity:textures/stele/moss_tall_front.png.
     */
    private static ResourceLocation side(SteleScene scene, String systemName) {
        return texture(scene.theme + "_" + scene.size.name().toLowerCase(Locale.ROOT) + "_" + systemName);
    }

    @Override
    public void render(SteleBlockEntity stele, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = stele.getBlockState();
        SteleScene scene = stele.scene();
        // Returns early when the block was replaced or the scene is absent; the block check also
        // guards the FACING lookup, which a state without that property would reject.
        if (!(state.getBlock() instanceof SteleBlock) || scene == null) return;
        draw(poseStack, buffers, scene, stele.getLevel(), stele.getBlockPos(),
                state.getValue(SteleBlock.FACING), packedLight, SteleEngravings.clock());
    }

    static void draw(PoseStack poseStack, MultiBufferSource buffers, SteleScene scene,
                     Level level, BlockPos anchor, Direction facing, int fallbackLight, double ticks) {
        SteleShape shape = SteleShape.of(scene.size, scene.variant());
        // The counter-clockwise turn of the facing is the grid's x axis, and all face and panel
        // coordinates are laid out along it.
        Frame f = new Frame(level, anchor, facing, facing.getCounterClockWise(), scene, fallbackLight);
        PoseStack.Pose pose = poseStack.last();

        // lightBlocks runs once per shape, because the probes come from geometry alone; the array
        // holds x, y, z per face.
        int[] blocks = LIGHT_BLOCKS.computeIfAbsent(shape, SteleRenderer::lightBlocks);
        // Stone sides first, then the two writing faces, all as solid passes.
        ResourceLocation[] textures = { STONE, side(scene, "front"), side(scene, "back") };
        // Kinds 0, 1 and 2 index the textures array, so a face whose kind is outside that range is
        // never drawn.
        for (int kind = 0; kind <= 2; kind++) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(textures[kind]));
            for (int i = 0; i < shape.faces(); i++) {
                if (shape.kind(i) != kind) continue;
                int lit = f.light(blocks[i * 3], blocks[i * 3 + 1], blocks[i * 3 + 2]);
                // Four vertices per face, in the order the shape supplies, make one quad.
                for (int k = 0; k < 4; k++) {
                    f.vertex(vc, pose, shape.x(i, k), shape.y(i, k), shape.z(i, k),
                            shape.u(i, k), shape.v(i, k), 255, lit, shape.nx(i), shape.ny(i), shape.nz(i));
                }
            }
        }

        ResourceLocation picture = SteleEngravings.picture(scene, ticks);
        if (picture == null) return;
        float[] p = shape.panel();
        // The probe is the cell under the panel's center at depth 1, the row in front of the slab;
        // a panel spanning x 0.2 to 1.8 samples column 1.
        int lit = f.light((int) Math.floor((p[0] + p[2]) * 0.5f), (int) Math.floor((p[1] + p[3]) * 0.5f), 1);
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(picture));
        // The picture quad over the front panel, lit from the cell in front of its center.
        f.vertex(vc, pose, p[0], p[1], p[4], 0f, 1f, 255, lit, 0f, 0f, 1f);
        f.vertex(vc, pose, p[2], p[1], p[4], 1f, 1f, 255, lit, 0f, 0f, 1f);
        f.vertex(vc, pose, p[2], p[3], p[4], 1f, 0f, 255, lit, 0f, 0f, 1f);
        f.vertex(vc, pose, p[0], p[3], p[4], 0f, 0f, 255, lit, 0f, 0f, 1f);
    }

    /** Grid-space wall frame plus per-cell light probing for one draw. */
    private static final class Frame {
        final Level level;
        final BlockPos anchor;
        final Direction facing, right;
        final float rx, rz, fx, fz, ox, oz;
        final int width, height, fallback;
        /** Per-cell packed light, -1 when not yet sampled. */
        final int[] lights;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Frame(Level level, BlockPos anchor, Direction facing, Direction right, SteleScene scene, int fallback) {
            this.level = level;
            this.anchor = anchor;
            this.facing = facing;
            this.right = right;
            rx = right.getStepX();
            rz = right.getStepZ();
            fx = facing.getStepX();
            fz = facing.getStepZ();
            // Offsets rotate the grid about the block center: facing north gives rx -1, fz -1, ox
            // 1, oz 1, so grid x 0 to 1 maps to local x 1 to 0, and grid (0.5, 0.5) stays at (0.5,
            // 0.5).
            ox = 0.5f - 0.5f * rx - 0.5f * fx;
            oz = 0.5f - 0.5f * rz - 0.5f * fz;
            width = scene.size.width;
            height = scene.size.height;
            this.fallback = fallback;
            // Light probes run one cell outside the slab, depth ±1.
            lights = new int[(width + 2) * (height + 2) * 3];
            Arrays.fill(lights, -1);
        }

        int light(int x, int y, int z) {
            // Any cell outside the cached grid, or a missing level, gets the light the renderer
            // was called with.
            if (level == null || x < -1 || x > width || y < -1 || y > height || z < -1 || z > 1) {
                return fallback;
            }
            // (-1, -1, -1) maps to slot 0 and (width, height, 1) to the last slot,
            // 3(width+2)(height+2)-1.
            int i = ((x + 1) * (height + 2) + (y + 1)) * 3 + (z + 1);
            if (lights[i] < 0) {
                cursor.set(anchor.getX() + right.getStepX() * x + facing.getStepX() * z,
                        anchor.getY() + y,
                        anchor.getZ() + right.getStepZ() * x + facing.getStepZ() * z);
                // The packed value combines block and sky light at that world cell.
                lights[i] = LevelRenderer.getLightColor(level, cursor);
            }
            return lights[i];
        }

        void vertex(VertexConsumer vc, PoseStack.Pose pose, float wx, float wy, float wz,
                    float u, float v, int alpha, int light, float nx, float ny, float nz) {
            float x = ox + rx * wx + fx * wz;
            float z = oz + rz * wx + fz * wz;
            // The normal is rotated like the position with y unchanged, and the white color leaves
            // the texture untinted.
            vc.addVertex(pose, x, wy, z).setColor(255, 255, 255, alpha).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, rx * nx + fx * nz, ny, rz * nx + fz * nz);
        }
    }

    /** Probe blocks for a shape's light sampling: face center nudged ~1/16 outward. */
    private static int[] lightBlocks(SteleShape shape) {
        // Each probe is the mean of the face's four corners, pushed 1/16 along its normal and
        // floored into a cell.
        int[] out = new int[shape.faces() * 3];
        final float n = 1f / 16f;
        for (int i = 0; i < shape.faces(); i++) {
            float cx = 0f, cy = 0f, cz = 0f;
            for (int k = 0; k < 4; k++) {
                cx += shape.x(i, k) * 0.25f;
                cy += shape.y(i, k) * 0.25f;
                cz += shape.z(i, k) * 0.25f;
            }
            out[i * 3] = (int) Math.floor(cx + shape.nx(i) * n);
            out[i * 3 + 1] = (int) Math.floor(cy + shape.ny(i) * n);
            // Faces pointing mostly along depth snap to cell -1 or 1, a row Frame.light can read;
            // a right-side face centered at x 2.0 with width 2 probes x 2, the column just beyond
            // the slab.
            out[i * 3 + 2] = shape.nz(i) > 0.5f ? 1 : shape.nz(i) < -0.5f ? -1
                    : (int) Math.floor(cz + shape.nz(i) * n);
        }
        return out;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(SteleBlockEntity stele) {
        BlockState state = stele.getBlockState();
        BlockPos pos = stele.getBlockPos();
        SteleScene scene = stele.scene();
        if (!(state.getBlock() instanceof SteleBlock) || scene == null) return new AABB(pos);
        Direction right = state.getValue(SteleBlock.FACING).getCounterClockWise();
        // The opposite corner cell lies width-1 steps along the grid's x axis and height-1 up, so
        // width 3, height 2 reaches two across and one up.
        BlockPos far = pos.relative(right, scene.size.width - 1).above(scene.size.height - 1);
        return new AABB(pos).minmax(new AABB(far)).inflate(0.1);
    }

    @Override
    public boolean shouldRenderOffScreen(SteleBlockEntity stele) {
        // Returning true keeps the stele drawn when its anchor block is off screen.
        return true;
    }
}
