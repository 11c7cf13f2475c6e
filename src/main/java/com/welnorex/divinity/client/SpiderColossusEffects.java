/*
 * Plays client-side sounds, particles and felt effects for the spider colossus. track first
 * consumes the leg-landing bits, then reads the current action and fires effects at marks that
 * ColossusClient.crossed checks on the from/age pair, or over age windows. clientLeft chooses
 * between a hard and a soft landing, and between two legs for the sweep. fangs, claws, legTip and
 * foot place each effect on the body.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.colossus.SpiderColossusMoves;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side sounds, particles and shakes for the spider colossus's steps and actions.
 */
final class SpiderColossusEffects {
    /**
     * A dust particle with RGB components 0.55, 1.0 and 0.16 and a size of 1.2, used for dripping
     * venom.
     */
    private static final DustParticleOptions VENOM =
        new DustParticleOptions(new Vector3f(0.55F, 1.0F, 0.16F), 1.2F);

    private SpiderColossusEffects() {}

    /**
     * from and age are the current action's previous and current ages.
     */
    static void track(ClientLevel level, Player me, SpiderColossusEntity colossus, float from, float age, long now) {
        RandomSource random = level.random;
        // One bit per leg whose foot has landed.
        int landed = colossus.takeLanded();
        // Only bits 0 to 7 are read, one per leg; for example, 0b101 plays steps for legs 0 and 2.
        // The landed != 0 check skips the loop only when no bit was set.
        for (int l = 0; l < 8 && landed != 0; l++) {
            if ((landed & (1 << l)) == 0) {
                continue;
            }
            Vec3 f = colossus.foot(l, 1.0F);
            // Each step sound plays at volume 2.5 with a pitch between 0.85 and 1.15.
            level.playLocalSound(f.x, f.y, f.z, colossus.stepSound(),
                SoundSource.HOSTILE, 2.5F, 0.85F + random.nextFloat() * 0.3F, false);
            ColossusClient.dust(level, f, 1.5, 5, 0.06);
            ColossusClient.felt(me, f, 40.0, 0.25F);
        }

        int action = colossus.clientAction();
        Vec3 at = colossus.position();
        // POUNCE and DIVE are the great leaps, with about twice the dust radius and felt reach of
        // the other leaps.
        if (SpiderColossusMoves.leap(action) && ColossusClient.crossed(from, age, SpiderColossusMoves.wind(action))) {
            boolean great = action == SpiderColossusMoves.POUNCE || action == SpiderColossusMoves.DIVE;
            ColossusClient.dust(level, at, great ? 14.0 : 8.0, great ? 40 : 16, great ? 0.3 : 0.15);
            ColossusClient.felt(me, at, great ? 60.0 : 30.0, great ? 0.5F : 0.2F);
        }
        if (action == SpiderColossusMoves.LAND && ColossusClient.crossed(from, age, 0.5F)) {
            // When clientLeft is true, the landing gets double the dust radius, an explosion
            // emitter 1 block up and a much stronger felt call.
            boolean hard = colossus.clientLeft();
            ColossusClient.dust(level, at, hard ? 18.0 : 9.0, hard ? 60 : 20, hard ? 0.45 : 0.2);
            if (hard) {
                level.addParticle(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1.0, at.z, 0.0, 0.0, 0.0);
            }
            ColossusClient.felt(me, at, hard ? 110.0 : 40.0, hard ? 1.2F : 0.3F);
        }
        if (action == SpiderColossusMoves.THREAT) {
            for (int i = 0; i < SpiderColossusMoves.STABS.length; i++) {
                if (ColossusClient.crossed(from, age, SpiderColossusMoves.STABS[i])) {
                    // Even stab indices use leg 0 and odd ones use leg 4, so STABS[1] strikes with
                    // leg 4.
                    Vec3 tip = colossus.legTip((i & 1) == 0 ? 0 : 4, 1.0F);
                    ColossusClient.blow(level, me, ColossusClient.ground(level, tip), 3.0, 14, 0.6F);
                }
            }
        }
        if (action == SpiderColossusMoves.SWEEP && age >= 10.0F && age <= 20.0F) {
            Vec3 tip = colossus.legTip(colossus.clientLeft() ? 4 : 0, 1.0F);
            ColossusClient.dust(level, ColossusClient.ground(level, tip), 3.0, 6, 0.25);
        }
        // && binds tighter than ||, so this is SPRAY before SPRAY_FROM, or SPIT before its last
        // spit, and then a 1-in-2 chance.
        if ((action == SpiderColossusMoves.SPRAY && age < SpiderColossusMoves.SPRAY_FROM
                || action == SpiderColossusMoves.SPIT
                && age < SpiderColossusMoves.SPITS[SpiderColossusMoves.SPITS.length - 1])
            && random.nextInt(2) == 0) {
            Vec3 f = colossus.fangs(1.0F);
            // Drops fall 0.08 per tick from 0.3 below the fangs, with a Gaussian horizontal spread
            // of standard deviation 0.6.
            level.addParticle(VENOM, f.x + random.nextGaussian() * 0.6, f.y - 0.3, f.z + random.nextGaussian() * 0.6, 0.0, -0.08, 0.0);
        }
        if (action == SpiderColossusMoves.FEAST && ColossusClient.crossed(from, age, 6.0F)) {
            ColossusClient.felt(me, colossus.fangs(1.0F), 40.0, 0.7F);
        }
        if (action == SpiderColossusMoves.BITE && ColossusClient.crossed(from, age, 13.0F)) {
            ColossusClient.felt(me, colossus.fangs(1.0F), 40.0, 0.6F);
        }
        // SNATCH has two separate marks: the take is felt at the claws and the bite at the fangs.
        if (action == SpiderColossusMoves.SNATCH && ColossusClient.crossed(from, age, SpiderColossusMoves.SNATCH_TAKE)) {
            ColossusClient.felt(me, colossus.claws(1.0F), 40.0, 0.7F);
        }
        if (action == SpiderColossusMoves.SNATCH && ColossusClient.crossed(from, age, SpiderColossusMoves.SNATCH_BITE)) {
            ColossusClient.felt(me, colossus.fangs(1.0F), 40.0, 0.6F);
        }
    }
}
