/*
 * Spawns the client-side show for a creeper colossus each time it is called: particles, camera
 * shakes and rings chosen by the entity's current action and by how far that action's age moved
 * from `from` to `age`. Continuous effects (vent smoke and sparks while swelling, sparks over the
 * body while powered, clouds drawn towards the maw) are thinned by the parity or remainder of
 * `now`. One-off effects fire only on the call in which ColossusClient.crossed reports the age
 * passing a fixed moment. The switch picks at most one action's effects per call, and drawnIn
 * scatters the inward-drawn clouds.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.CreeperColossusEntity;
import com.welnorex.divinity.entity.colossus.CreeperColossusMoves;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The colossus' performance, as the players see it: smoke and sparks from the vents,
 * dust, shakes and rings for its blows. One-off effects fire when the action's age
 * crosses their moment.
 */
final class CreeperColossusEffects {
    /**
     * Count of vent positions; random vent picks and the barrage's `i % VENTS` stay within it.
     */
    private static final int VENTS = CreeperColossusShape.VENTS.length;

    private CreeperColossusEffects() {
    }

    /**
     * `from` is the action age at the previous call and `age` the current one, so a moment lying
     * between them fires on one call. `now` is a tick count used here only to thin out particle
     * output.
     */
    static void track(ClientLevel level, Player me, CreeperColossusEntity c,
                     float from, float age, long now) {
        RandomSource random = level.random;
        int action = c.clientAction();
        float swell = CreeperColossusMoves.swell(action, age);
        // Vent smoke starts only once the swell passes 0.05, and only on even ticks, with two
        // puffs from random vents per burst.
        if (swell > .05F && now % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                Vec3 s = c.vent(random.nextInt(VENTS), 1.0F);
                level.addParticle(ParticleTypes.SMOKE,
                    s.x, s.y, s.z,
                    (random.nextDouble() - .5) * .2, .08D + random.nextDouble() * .1D,
                    (random.nextDouble() - .5) * .2);
                // The spark chance equals the swell, so at a swell of 0.5 about half the puffs
                // also spark.
                if (random.nextFloat() < swell) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        s.x, s.y, s.z,
                        (random.nextDouble() - .5) * .4, random.nextDouble() * .3D,
                        (random.nextDouble() - .5) * .4);
                }
            }
        }

        // Every third tick one spark appears within the body box: up to half the width either side
        // horizontally and up to 0.4 of the height above or below the middle.
        if (c.isPowered() && now % 3 == 0) {
            Vec3 middle = c.middle();
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                middle.x + (random.nextDouble() - .5) * c.getBbWidth(),
                middle.y + (random.nextDouble() - .5) * c.getBbHeight() * .8D,
                middle.z + (random.nextDouble() - .5) * c.getBbWidth(), 0D, 0D, 0D);
        }

        switch (action) {
            case CreeperColossusMoves.LEAP -> {
                if (ColossusClient.crossed(from, age, CreeperColossusMoves.LEAP_LAUNCH)) {
                    ColossusClient.dust(level, c.position(), 8D, 40, .3D);
                    ColossusClient.felt(me, c.position(), 90D, .8F);
                }
            }
            case CreeperColossusMoves.LAND -> {
                if (ColossusClient.crossed(from, age, 1F)) {
                    ColossusClient.dust(level, c.position(), 12D, 60, .4D);
                    ColossusClient.felt(me, c.position(), 110D, 1.2F);
                }
            }
            case CreeperColossusMoves.BARRAGE -> {
                // Ten shots, each with its own moment from barrageShot. Shot i leaves vent `i %
                // VENTS`, wrapping round when there are fewer than ten vents, and throws three
                // flames then three large smokes.
                for (int i = 0; i < 10; i++) {
                    if (ColossusClient.crossed(from, age, CreeperColossusMoves.barrageShot(i))) {
                        Vec3 s = c.vent(i % VENTS, 1.0F);
                        for (int k = 0; k < 6; k++) {
                            level.addParticle(k < 3 ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                                s.x, s.y, s.z,
                                (random.nextDouble() - .5) * .3, .3D + random.nextDouble() * .3D,
                                (random.nextDouble() - .5) * .3);
                        }
                    }
                }
            }
            case CreeperColossusMoves.INHALE -> {
                // Clouds are drawn in on every call while the age lies in [INHALE_OPEN,
                // INHALE_EXHALE), ten tries per call.
                if (age >= CreeperColossusMoves.INHALE_OPEN && age < CreeperColossusMoves.INHALE_EXHALE) {
                    drawnIn(level, me, c.maw(1F), CreeperColossusMoves.INHALE_RANGE, 10, random);
                }
            }
            case CreeperColossusMoves.BROOD -> {
                if (ColossusClient.crossed(from, age, CreeperColossusMoves.BROOD_SWELL)) {
                    // clientLeft picks vent 1, otherwise vent 0, as the source of the slime burst.
                    Vec3 s = c.vent(c.clientLeft() ? 1 : 0, 1F);
                    for (int k = 0; k < 30; k++) {
                        level.addParticle(
                            new ItemParticleOption(ParticleTypes.ITEM,
                                new ItemStack(Items.SLIME_BALL)),
                            s.x, s.y, s.z,
                            (random.nextDouble() - .5) * .8, random.nextDouble() * .6D,
                            (random.nextDouble() - .5) * .8);
                    }
                    ColossusClient.felt(me, s, 60D, .4F);
                }
            }
            case CreeperColossusMoves.ROAR -> {
                if (ColossusClient.crossed(from, age, CreeperColossusMoves.ROAR_CRY)) {
                    ColossusClient.ring(level, c.maw(1F), 3F, 80F, true);
                    ColossusClient.felt(me, c.position(), 120D, .7F);
                }
            }
            case CreeperColossusMoves.CATACLYSM -> {
                if (age >= CreeperColossusMoves.CATACLYSM_ANCHOR && age < CreeperColossusMoves.CATACLYSM_CHARGE) {
                    float every = CreeperColossusMoves.pulseEvery(age);
                    // `since` and `before` are the positions of the current and previous age
                    // within one pulse period. When `since` drops below `before`, a pulse boundary
                    // was passed. Example: with every = 10, a previous offset of 18 gives before =
                    // 8 and a current offset of 21 gives since = 1, so a pulse fires. The current
                    // `every` is used for both positions.
                    float since = (age - CreeperColossusMoves.CATACLYSM_ANCHOR) % every;
                    float before = (from - CreeperColossusMoves.CATACLYSM_ANCHOR) % every;
                    // Requiring `from` to be past the anchor keeps the first call inside the
                    // window from being compared against an age that was still before it.
                    if (from >= CreeperColossusMoves.CATACLYSM_ANCHOR && since < before) {
                        // Each pulse is felt harder as the phase advances.
                        ColossusClient.felt(me, c.position(), 160D,
                            .35F + .2F * CreeperColossusMoves.phase(age));
                        // A ring rolls outwards with every pulse.
                        ColossusClient.ring(level, c.position(), 2.2F,
                            30F + 15F * CreeperColossusMoves.phase(age), false);
                    }
                    if (now % 2 == 0) {
                        Vec3 s = c.vent(random.nextInt(VENTS), 1F);
                        level.addParticle(ParticleTypes.LARGE_SMOKE,
                            s.x, s.y, s.z, 0D, .15D, 0D);
                    }
                }
                // During the charge window, more clouds per call (16) are pulled from up to 70
                // blocks away.
                if (age >= CreeperColossusMoves.CATACLYSM_CHARGE && age < CreeperColossusMoves.CATACLYSM_BLOW) {
                    drawnIn(level, me, c.maw(1F), 70D, 16, random);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Clouds drawn towards the maw from around it and around the player, skipping any
     * that start too close or out of range.
     */
    private static void drawnIn(ClientLevel level, Player me, Vec3 maw, double range,
                               int n, RandomSource random) {
        for (int i = 0; i < n; i++) {
            // Half the clouds start around a point one block above the player's feet, and the rest
            // start around the maw itself.
            Vec3 base = random.nextFloat() < .5F ? me.position().add(0D, 1D, 0D) : maw;
            // The scatter radius r runs from 6 to 28 blocks.
            double r = 6D + random.nextDouble() * 22D;
            // Horizontal offsets span ±r, while the vertical offset runs from -0.3r to +0.7r, so
            // most clouds start above their base.
            Vec3 p = base.add((random.nextDouble() - .5) * 2D * r,
                (random.nextDouble() - .3) * r,
                (random.nextDouble() - .5) * 2D * r);
            Vec3 d = maw.subtract(p);
            double l = d.length();
            // Clouds that start beyond the range or within 3 blocks of the maw are dropped, so a
            // call may spawn fewer than n.
            if (l > range || l < 3D) continue;

            // Dividing by l makes d a unit vector, and the speed is min(2.2, 0.6 + 30/l). A cloud
            // 30 blocks out moves at 1.6, while one 10 blocks out would reach 3.6 and is capped at
            // 2.2.
            Vec3 v = d.scale(Math.min(2.2D, .6D + 30D / l) / l);
            level.addParticle(random.nextBoolean() ? ParticleTypes.CLOUD : ParticleTypes.POOF,
                p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }
}
