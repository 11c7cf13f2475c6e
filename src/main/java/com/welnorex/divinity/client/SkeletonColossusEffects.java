/*
 * Spawns client-side particles and calls ColossusClient helpers to match the skeleton colossus's
 * current action, given the action's previous and current age in ticks. track reads clientAction;
 * when SkeletonColossusMoves.archery returns timing for it, only the archery effects run and the
 * method returns early, otherwise a switch picks effects for each action. Moment effects are gated
 * either by ColossusClient.crossed on the from/age pair or by walking every whole tick between
 * them. Span effects compare age with a window and are often thinned by taking now modulo a small
 * number. loosed is shared by the archery branch and VAULT.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SkeletonColossusEntity;
import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles and shakes for the skeleton colossus's actions.
 */
final class SkeletonColossusEffects {
    /**
     * Holds only static methods and is never instantiated.
     */
    private SkeletonColossusEffects() {}

    /**
     * Six soul-fire flames land within ±0.75 blocks of the bow on each axis, each drifting up to
     * ±0.05 per tick per axis, plus one end-rod particle at the exact grip that rises 0.02 per
     * tick.
     */
    private static void loosed(ClientLevel level, RandomSource random, Vec3 bow) {
        for (int i = 0; i < 6; i++) {
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                bow.x + (random.nextDouble() - 0.5) * 1.5, bow.y + (random.nextDouble() - 0.5) * 1.5,
                bow.z + (random.nextDouble() - 0.5) * 1.5,
                (random.nextDouble() - 0.5) * 0.1, (random.nextDouble() - 0.5) * 0.1,
                (random.nextDouble() - 0.5) * 0.1);
        }
        level.addParticle(ParticleTypes.END_ROD, bow.x, bow.y, bow.z, 0.0, 0.02, 0.0);
    }

    /** {@code age} is the action's current age, {@code from} its previous one; both in ticks. */
    static void track(ClientLevel level, Player me, SkeletonColossusEntity colossus, float from, float age, long now) {
        // The level's own random source is used, so the particle scatter is not repeatable between
        // calls.
        RandomSource random = level.random;
        int action = colossus.clientAction();

        // A non-null result marks an archery action; index 1 and index 3 bound the charge window
        // below, so the array must have at least four entries.
        int[] timing = SkeletonColossusMoves.archery(action);
        if (timing != null) {
            // Only SIEGE and HARPOON get the held-charge sparkle; SIEGE sparkles with end rods and
            // HARPOON with soul fire.
            boolean charged = action == SkeletonColossusMoves.SIEGE || action == SkeletonColossusMoves.HARPOON;
            // Charge sparkle while a charged shot is held.
            if (charged && age > timing[1] && age < timing[3] && now % 2 == 0) {
                // The sparkle appears only on even values of now and strictly between timing[1]
                // and timing[3]. Four particles are placed within ±3 blocks of the grip on each
                // axis.
                Vec3 bow = colossus.bowGrip(1.0F);
                for (int i = 0; i < 4; i++) {
                    level.addParticle(action == SkeletonColossusMoves.SIEGE
                            ? ParticleTypes.END_ROD : ParticleTypes.SOUL_FIRE_FLAME,
                        bow.x + (random.nextDouble() - 0.5) * 6.0, bow.y + (random.nextDouble() - 0.5) * 6.0,
                        bow.z + (random.nextDouble() - 0.5) * 6.0, 0.0, 0.0, 0.0);
                }
                ColossusClient.felt(me, bow, 60.0, action == SkeletonColossusMoves.SIEGE ? 0.15F : 0.1F);
            }
            // Every whole tick passed since the last call is checked once, so a loose is not
            // missed when a frame spans several ticks. For example, from 9.7 and age 11.2 check
            // ticks 10 and 11, while from 9.2 and age 9.8 check none.
            for (int t = (int) Math.floor(from) + 1; t <= (int) Math.floor(age); t++) {
                if (SkeletonColossusMoves.loosesAt(action, t)) {
                    Vec3 bow = colossus.bowGrip(1.0F);
                    loosed(level, random, bow);
                    // SIEGE gets the heaviest loose, with an explosion, the widest and strongest
                    // felt call and a blow at the ground under the colossus. HARPOON and the other
                    // archery actions get only weaker felt calls.
                    if (action == SkeletonColossusMoves.SIEGE) {
                        level.addParticle(ParticleTypes.EXPLOSION, bow.x, bow.y, bow.z, 0.0, 0.0, 0.0);
                        ColossusClient.felt(me, bow, 160.0, 2.2F);
                        ColossusClient.blow(level, me, ColossusClient.ground(level, colossus.position()),
                            8.0, 40, 0.0F);
                    } else if (action == SkeletonColossusMoves.HARPOON) {
                        ColossusClient.felt(me, bow, 90.0, 1.0F);
                    } else {
                        ColossusClient.felt(me, bow, 50.0, 0.4F);
                    }
                }
            }
            // This is still inside the archery branch, so the kneel blow under sole(false) must
            // come before the return.
            if (action == SkeletonColossusMoves.SIEGE && ColossusClient.crossed(from, age, SkeletonColossusMoves.SIEGE_KNEEL)) {
                ColossusClient.blow(level, me, ColossusClient.ground(level, colossus.sole(false, 1.0F)),
                    4.0, 16, 0.8F);
            }
            return;
        }
        switch (action) {
            case SkeletonColossusMoves.SWEEP -> {
                // The inclusive window from 15 to 25 ticks raises dust under the fourth bone
                // returned by sweepBones. Dust appears only while that tip is less than 4 blocks
                // above the ground point found below it.
                if (age >= 15.0F && age <= 25.0F) {
                    Vec3 tip = colossus.sweepBones(0.0F)[3];
                    Vec3 under = ColossusClient.ground(level, tip);
                    if (tip.y - under.y < 4.0) {
                        ColossusClient.dust(level, under, 3.0, 10, 0.2);
                    }
                }
                // The felt call at 19 ticks is made at the bow grip, not at the sweeping tip.
                if (ColossusClient.crossed(from, age, 19.0F)) {
                    ColossusClient.felt(me, colossus.bowGrip(1.0F), 60.0, 0.6F);
                }
            }
            case SkeletonColossusMoves.HEEL -> {
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.HEEL_STAMP)) {
                    Vec3 sole = ColossusClient.ground(level, colossus.sole(false, 1.0F));
                    ColossusClient.blow(level, me, sole, 7.0, 50, 2.4F);
                    // The ring shares its point with the blow, on the ground under sole(false),
                    // and uses HEEL_SHOCK as its size argument.
                    ColossusClient.ring(level, sole, 2.6F, SkeletonColossusMoves.HEEL_SHOCK, false);
                }
            }
            case SkeletonColossusMoves.HOLD -> {
                // The same blow under the grip plays at either of the two slam marks.
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.HOLD_SLAM_1) || ColossusClient.crossed(from, age, SkeletonColossusMoves.HOLD_SLAM_2)) {
                    ColossusClient.blow(level, me, ColossusClient.ground(level, colossus.grip(1.0F)),
                        6.0, 30, 1.8F);
                }
            }
            case SkeletonColossusMoves.VAULT -> {
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.VAULT_LAUNCH)) {
                    ColossusClient.blow(level, me, ColossusClient.ground(level, colossus.position()),
                        9.0, 50, 1.6F);
                }
                // VAULT looses arrows too, but it only gets the loosed particles, with no felt or
                // blow per shot.
                for (int t = (int) Math.floor(from) + 1; t <= (int) Math.floor(age); t++) {
                    if (SkeletonColossusMoves.loosesAt(SkeletonColossusMoves.VAULT, t)) {
                        loosed(level, random, colossus.bowGrip(1.0F));
                    }
                }
            }
            case SkeletonColossusMoves.LAND -> {
                if (ColossusClient.crossed(from, age, 1.0F)) {
                    // LAND plays once, as age passes 1 tick, on the ground under the colossus,
                    // with both a blow and a ring sized by LAND_RADIUS.
                    Vec3 feet = ColossusClient.ground(level, colossus.position());
                    ColossusClient.blow(level, me, feet, 10.0, 60, 2.6F);
                    ColossusClient.ring(level, feet, 3.2F, SkeletonColossusMoves.LAND_RADIUS, false);
                }
            }
            case SkeletonColossusMoves.ROAR -> {
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.ROAR_CRY)) {
                    // The cry is placed at 86% of the bounding-box height above the feet; for a
                    // box 20 blocks tall, that is 17.2 blocks up.
                    Vec3 head = colossus.position().add(0.0, colossus.getBbHeight() * 0.86, 0.0);
                    ColossusClient.ring(level, head, 4.0F, 70.0F, true);
                    ColossusClient.felt(me, head, 140.0, 2.2F);
                }
            }
            case SkeletonColossusMoves.EXHUME -> {
                // The dig point is 2 blocks above clientAim and is worked out on every call, even
                // when no mark is near.
                Vec3 dig = colossus.clientAim().add(0.0, 2.0, 0.0);
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.EXHUME_PLUNGE)) {
                    ColossusClient.blow(level, me, ColossusClient.ground(level, dig), 6.0, 40, 1.6F);
                }
                // Between the plunge and the pull, not counting either end, dust and a light felt
                // call come on every third value of now.
                if (age > SkeletonColossusMoves.EXHUME_PLUNGE && age < SkeletonColossusMoves.EXHUME_PULL && now % 3 == 0) {
                    ColossusClient.dust(level, ColossusClient.ground(level, dig), 4.0, 10, 0.18);
                    ColossusClient.felt(me, dig, 50.0, 0.3F);
                }
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.EXHUME_PULL)) {
                    ColossusClient.blow(level, me, ColossusClient.ground(level, dig), 9.0, 70, 2.2F);
                }
            }
            case SkeletonColossusMoves.NOCK -> {
                // The window is half-open: RAGE particles start at NOCK_BRING and stop before
                // NOCK_LOOSE, come on every fourth value of now, and sit within ±2 blocks of the
                // hand horizontally and up to 3 blocks above it.
                if (age >= SkeletonColossusMoves.NOCK_BRING && age < SkeletonColossusMoves.NOCK_LOOSE && now % 4 == 0) {
                    Vec3 hand = colossus.grip(1.0F);
                    level.addParticle(ColossusClient.RAGE, hand.x + (random.nextDouble() - 0.5) * 4.0,
                        hand.y + random.nextDouble() * 3.0, hand.z + (random.nextDouble() - 0.5) * 4.0,
                        0.0, 0.05, 0.0);
                    ColossusClient.felt(me, hand, 60.0, 0.25F);
                }
                if (ColossusClient.crossed(from, age, SkeletonColossusMoves.NOCK_LOOSE)) {
                    Vec3 bow = colossus.bowGrip(1.0F);
                    level.addParticle(ParticleTypes.EXPLOSION, bow.x, bow.y, bow.z, 0.0, 0.0, 0.0);
                    ColossusClient.felt(me, bow, 120.0, 2.0F);
                }
            }
            case SkeletonColossusMoves.STAGGER -> {
                if (ColossusClient.crossed(from, age, 1.0F)) {
                    ColossusClient.blow(level, me, ColossusClient.ground(level, colossus.grip(1.0F)),
                        5.0, 20, 0.8F);
                }
            }
            case SkeletonColossusMoves.KICK -> {
                // Unlike the sweep, the kick's dust window is inclusive at both ends of KICK_FROM
                // and KICK_TO, and uses the same 4-block height test on the sole.
                if (age >= SkeletonColossusMoves.KICK_FROM && age <= SkeletonColossusMoves.KICK_TO) {
                    Vec3 sole = colossus.sole(false, 1.0F);
                    Vec3 under = ColossusClient.ground(level, sole);
                    if (sole.y - under.y < 4.0) {
                        ColossusClient.dust(level, under, 2.5, 8, 0.25);
                    }
                }
                if (ColossusClient.crossed(from, age, 14.0F)) {
                    ColossusClient.felt(me, colossus.sole(false, 1.0F), 50.0, 0.8F);
                }
            }
            // Any other action plays no effects here.
            default -> { }
        }
    }
}
