package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.archetype.Archetype;
import com.welnorex.divinity.entity.archetype.ArchetypeAct;
import com.welnorex.divinity.entity.archetype.ArchetypeAnim;
import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.welnorex.divinity.entity.archetype.ArchetypeSkeleton;
import com.welnorex.divinity.entity.archetype.ArchetypeSpider;
import com.welnorex.divinity.entity.archetype.ArchetypeZombie;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/** The animation state of an archetype, filled from the entity and its {@link ArchetypeAnim}. */
public final class ArchetypePose {
    /** Entity age in ticks, including the partial tick. */
    public float age;
    /** Eased wing amount, 0..1. */
    public float wing;
    /** Wing-stroke cycle position. */
    public float cycle;
    /** Eased flight amount, 0 grounded .. 1 airborne. */
    public float flight;
    /** Halo strength. */
    public float halo = 1.0f;
    /** Flare amount. */
    public float flare;
    /** Eased dive amount, 0..1. */
    public float dive;
    /** The current phase index. */
    public int phase = 0;
    /** Time spent in the current phase. */
    public float phaseTime;
    /** Creeper swelling; 0 for anything else. */
    public float swell;
    /** The entity is aggressive. */
    public boolean aggressive;
    /** A skeleton archetype drawing a bow. */
    public boolean drawing;
    /** An Enderman in its creepy state. */
    public boolean creepy;
    /** Degrees to pitch toward the archetype's mark; 0 unless zombie or spider. */
    public float linePitch;

    /**
     * The mob must implement Archetype or the cast throws. Every field is rewritten on each call,
     * so one instance can be reused across mobs and frames.
     */
    public void fill(Mob mob, float partialTick) {
        Archetype archetype = (Archetype) mob;
        ArchetypeAnim anim = archetype.archetypeAnim();
        age = mob.tickCount + partialTick;
        wing = ease(anim.wing(partialTick));
        cycle = anim.cycle(partialTick);
        flight = ease(anim.flight(partialTick));
        halo = anim.halo(partialTick);
        flare = anim.flare(partialTick);
        dive = ease(anim.dive(partialTick));
        phase = anim.phase();
        phaseTime = anim.phaseTime(partialTick);
        aggressive = mob.isAggressive();
        drawing = mob instanceof ArchetypeSkeleton && mob.isUsingItem()
                && mob.getUseItem().is(Items.BOW);
        creepy = mob instanceof EnderMan man && man.isCreepy();
        swell = mob instanceof Creeper creeper
                ? creeper.getSwelling(partialTick) : 0.0f;
        linePitch = 0.0f;
        if (mob instanceof ArchetypeZombie
                || mob instanceof ArchetypeSpider) {
            Vector3f mark = archetype.archetypeMark();
            double dx = mark.x - mob.getX();
            // The height difference is measured from the middle of the bounding box, not the feet.
            double dy = mark.y - (mob.getY() + mob.getBbHeight() * 0.5);
            double dz = mark.z - mob.getZ();
            // A mark below the body gives a positive pitch. For example, 1 block down and 1 block
            // across gives 45 degrees.
            linePitch = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        }
    }

    /** The smoothstep that eases the 0/1 transitions. */
    public static float ease(float t) {
        // Out-of-range inputs hold at 0 or 1. Examples: ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        t = Mth.clamp(t, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /** 0..1 across the current phase given its whole length. */
    public float progress(float phaseTicks) {
        // phaseTicks is the phase length in ticks and should be positive.
        return Mth.clamp(phaseTime / phaseTicks, 0.0f, 1.0f);
    }

    /**
     * The wing stroke shape over one cycle: downstroke (to 0.27), recovery (to 0.62), a slow
     * settle (to 0.86) and the return. Returns about -0.95..1.
     */
    public static float stroke(float c) {
        // Wrapping c into [0, 1) lets strokeLag pass cycle - lag below zero.
        c -= Mth.floor(c);
        float down = ArchetypeAnim.DOWNSTROKE;
        // The pieces join: 1 → -0.95 → 0.30 → 0.18 → 1. The end of the cycle matches its start, so
        // the wing does not jump between cycles.
        if (c < down) {
            return 1.0f - 1.95f * ease(c / down);
        }
        if (c < 0.62f) {
            return -0.95f + 1.25f * ease((c - down) / (0.62f - down));
        }
        if (c < 0.86f) {
            return 0.30f - 0.12f * ease((c - 0.62f) / 0.24f);
        }
        return 0.18f + 0.82f * ease((c - 0.86f) / 0.14f);
    }

    /** The wing flex: a sine bump between 0.27 and 0.70 of the cycle, 0 elsewhere. */
    public static float flex(float c) {
        c -= Mth.floor(c);
        float down = ArchetypeAnim.DOWNSTROKE;
        float close = 0.70f;
        if (c < down || c > close) {
            return 0.0f;
        }
        return Mth.sin((c - down) / (close - down) * Mth.PI);
    }

    /** The main stroke, scaled by the wing amount. */
    public float stroke() {
        return wing * stroke(cycle);
    }

    /** A stroke trailing the main one by {@code lag} of a cycle. */
    public float strokeLag(float lag) {
        return wing * stroke(cycle - lag);
    }

    /** Tips the pose about the X axis around the pivot {@code (0, pivotY, -pivotZ)}. */
    public static void tilt(PoseStack poseStack, float degrees, float pivotY, float pivotZ) {
        // Near-zero angles skip the rotation entirely.
        if (Math.abs(degrees) < 1.0e-3f) {
            return;
        }
        // XN is the negative X axis, so positive degrees pitch opposite to Axis.XP.
        poseStack.rotateAround(Axis.XN.rotationDegrees(degrees), 0, pivotY, -pivotZ);
    }

    /**
     * The per-kind body pitch: a flight lean, plus for the zombie an extra lean in phase 2 and a
     * blend toward ~62 deg (adjusted by {@link #linePitch}) while diving, and for the spider a
     * lean back through phases 2 and 3.
     */
    public float bodyTilt(ArchetypeKind kind) {
        float t = switch (kind) {
            case ZOMBIE, SKELETON -> 16.0f;
            case ENDERMAN -> 12.0f;
            case CREEPER -> 10.0f;
            case SPIDER -> 0.0f;
        };
        t *= flight;
        if (kind == ArchetypeKind.ZOMBIE) {
            if (phase == ArchetypeAct.TELEGRAPH) {
                t += 14.0f * ease(progress(10.8f));
            }
            // At full dive with linePitch 20 the lean reaches 62 + 17 = 79 degrees.
            t = Mth.lerp(dive, t, 62.0f + 0.85f * linePitch);
        } else if (kind == ArchetypeKind.SPIDER) {
            if (phase == ArchetypeAct.TELEGRAPH) {
                t -= 24.0f * ease(progress(6.0f));
            } else if (phase == ArchetypeAct.STRIKE) {
                // Phase 3 unwinds the phase 2 lean from -24 back to 0 over 10 ticks.
                t -= 24.0f * (1.0f - ease(progress(10.0f)));
            }
        }
        return t;
    }
}
