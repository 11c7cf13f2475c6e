package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.behemoth.BehemothDomain;
import com.welnorex.divinity.entity.behemoth.BehemothHeart;
import com.welnorex.divinity.entity.behemoth.BehemothInside;
import com.welnorex.divinity.entity.behemoth.BehemothInsideMesh;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothWounds;
import com.welnorex.divinity.network.BehemothStatePayload;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client side of the Behemoth heart: the inside lattice and its mesh, the
 * heartbeat clock and its sounds, camera shake, and the collision that keeps
 * a player inside the open chest.
 */
final class BehemothHeartClient {
    /** How far the beat is audible WITHOUT entering the chest (blocks). */
    private static final double BEAT_HEARD = 2000.0;
    /** How far the opening and squeezing throat is audible while standing
     *  outside (blocks). */
    private static final double THROAT_HEARD = 3000.0;
    /** How far the vessel-snap crackle carries while still standing outside
     *  (blocks); while inside you hear it at any distance. */
    private static final double SNAP_HEARD = 700.0;
    /** How far the heart's tearing carries while standing outside (blocks);
     *  inside it is heard at full volume. */
    private static final double TORN_HEARD = 3500.0;
    /** How far the collapse is heard (blocks). */
    private static final double COLLAPSE_HEARD = 6000.0;
    /** Radius within which the collapse shakes the camera (blocks); the
     *  shake grows quadratically toward the fall site. */
    private static final double COLLAPSE_FELT = 1500.0;
    /** Farthest a player who was inside is pulled back in (model units). */
    private static final float KEEP_REACH = 7.0F;
    /** Outward push (blocks/tick) added on each lub while inside the chest,
     *  scaled by proximity to the heart. */
    private static final double BEAT_PUSH = 0.16;
    /** The inside lattice, in model space, read by the mesh and collision. */
    static final BehemothInside INSIDE = new BehemothInside();

    private static final BehemothInsideMesh MESH = new BehemothInsideMesh();
    private static final BehemothInside.Push PUSH = new BehemothInside.Push();
    /**
     * A shared scratch point: every call fills it and reads it at once into a world position.
     */
    private static final float[] POINT = new float[3];

    /** How far the body has died, applied to the pose. */
    private static float dead;
    /** Damage state last told by the server. */
    private static float serverTear;
    private static int serverSnapped;
    /** Game tick the heart was torn at; MIN_VALUE while the heart holds. */
    private static long tornAt = Long.MIN_VALUE;
    /** Mood at the last pose, to tell a revive from death. */
    private static int poseMood = -1;
    private static long mistFadeHeard = Long.MIN_VALUE;
    private static long mistReturnHeard = Long.MIN_VALUE;
    /** Ticks before the mist returns that its sound starts. */
    private static final long MIST_RETURN_LEAD = 380;
    /**
     * Set far in the past, so ticks - revivedAt stays huge until a revive is seen.
     */
    private static double revivedAt = -1e12;
    private static double posedAt = -1e12;
    /** Throat opening and squeeze from the latest pose. */
    private static float throat;
    private static float squeeze;
    private static float tear;
    /** Heartbeat clock: beats since the heart fell, advanced each frame at bpm. */
    private static double phase;
    private static float bpm;
    /** Wall-clock nanos of the last pose; a gap of two seconds or more
     *  re-anchors the beat clock instead of catching up. */
    private static long posedNanos;
    private static boolean beating;
    private static boolean inside;
    private static boolean wasInside;
    /** Closeness to the heart, from the last collision pass. */
    private static float near;
    /** Snap and tear effects only play once a state has been received. */
    private static boolean primed;

    private BehemothHeartClient() {}

    /** Applies a state broadcast; snaps and the tearing only play their
     *  effects once primed, so a first state does not replay them. */
    static void told(BehemothStatePayload payload, ClientLevel level, boolean wasPrimed) {
        serverTear = payload.tear();
        long now = level.getGameTime();
        int snapped = payload.snapped();
        // Effects need both the caller's and this class's primed flag. Only growth in the snapped
        // count plays, and each newly snapped vessel adds its share of particles. A drop just
        // resets the count.
        if (wasPrimed && primed && snapped > snapHeard) {
            snapFx(level, snapped - snapHeard);
        }
        snapHeard = snapped;
        serverSnapped = snapped;
        long torn = payload.tornAt();
        // The tear effect needs a new tornAt, not yet heard, and under 40 ticks old. A tear found
        // later only updates the state, so joining mid-death stays silent.
        if (torn != tornAt && torn != Long.MIN_VALUE && wasPrimed && primed
            && tornHeard != torn && now - torn < 40L) {
            tornHeard = torn;
            tornFx(level);
        }
        // Before priming, the current tear is marked as heard so a later state cannot replay it.
        if (!wasPrimed || !primed) {
            tornHeard = torn;
        }
        tornAt = torn;
        primed = true;
    }

    /** Mist strength after the heart tore; 1 otherwise. */
    static float mist(ClientLevel level) {
        // Mist is 1 unless the mood is 4 and a tear time is known.
        return BehemothClient.mood() == 4 && tornAt != Long.MIN_VALUE
            ? BehemothDomain.mistAfterDeath(level.getGameTime() - tornAt) : 1.0f;
    }

    static void leave() {
        inside = false;
        wasInside = false;
        pushX = pushY = pushZ = 0.0;
    }

    /**
     * Keeps priming and the heard marks, so a later state does not replay effects already heard.
     */
    static void gone() {
        leave();
        beating = false;
        poseMood = -1;
    }

    /**
     * A full reset also clears priming, so the next state counts as the first and replays nothing.
     */
    static void reset() {
        beating = false;
        poseMood = -1;
        primed = false;
        inside = false;
        wasInside = false;
        throat = 0.0f;
        collapseShake = 0.0f;
        pushX = pushY = pushZ = 0.0;
    }

    /** Applies throat, death and tear to the pose and advances the
     *  heartbeat clock while the heart beats. */
    static void pose(BehemothPose pose, ClientLevel level, double ticks, float down, int mood,
                     long fellAt, float seconds, boolean paused) {
        squeeze = 0.0f;
        throat = 0.0f;
        if (mood == 3 && fellAt != Long.MIN_VALUE && down >= 0.999f) {
            double age = ticks - fellAt;
            squeeze = BehemothHeart.squeeze(age);
            throat = BehemothHeart.throat(age, squeeze);
        } else if (mood == 4 && tornAt != Long.MIN_VALUE) {
            throat = BehemothHeart.throatTorn(ticks - tornAt);
        }
        // A switch from mood 4 to another mood counts as a revive only if the previous pose came
        // within 40 ticks. This keeps a pose resumed after a long gap from starting the revive.
        if (poseMood == 4 && mood != 4 && ticks - posedAt < 40.0) {
            revivedAt = ticks;
        }
        poseMood = mood;
        posedAt = ticks;
        dead = mood == 4 && tornAt != Long.MIN_VALUE ? BehemothHeart.dead(ticks - tornAt)
            : BehemothHeart.reviving(ticks - revivedAt);
        pose.throat = throat;
        pose.dead = dead;
        // Eases toward the server tear with a 0.25 s time constant. At a 0.05 s frame it covers
        // about 18% of the gap. Once torn, it stays pinned at 1.
        tear = tornAt != Long.MIN_VALUE ? 1.0f
            : tear + (serverTear - tear) * (1.0f - (float) Math.exp(-seconds / 0.25f));
        long nanos = System.nanoTime();
        // The beat clock only continues if it was already beating and the last pose came less than
        // two seconds ago. Otherwise it is re-anchored below and no beats play, so a long gap
        // never fires a burst of catch-up sounds.
        boolean was = beating && nanos - posedNanos < 2000000000L;
        posedNanos = nanos;
        beating = mood == 3 && fellAt != Long.MIN_VALUE;
        if (!beating) return;
        double age = ticks - fellAt;
        if (!was) {
            phase = BehemothHeart.beats(age);
            return;
        }
        if (!paused) {
            double before = phase;
            bpm = BehemothHeart.bpm(age) * (1.0f + 0.8f * tear);
            // Phase is counted in beats, so 60 bpm over a 0.05 s frame adds 0.05. The bpm is
            // raised up to 1.8 times as the tear goes from 0 to 1.
            phase += seconds * bpm / 60.0;
            beat(level, before, phase);
        }
    }

    static boolean open() {
        return throat > 0.0f;
    }

    static void posed(com.welnorex.divinity.entity.behemoth.BehemothPose pose) {
        INSIDE.update(pose, squeeze);
    }

    static void emit(com.welnorex.divinity.entity.behemoth.BehemothPose pose,
                     com.welnorex.divinity.entity.behemoth.BehemothMesh.QuadSink sink) {
        if (!open() || !INSIDE.ready()) return;
        MESH.beat = beating && tornAt == Long.MIN_VALUE
            ? com.welnorex.divinity.entity.behemoth.BehemothHeart.swell(phase)
            : 0.0f;
        MESH.tear = tear;
        MESH.snapped = serverSnapped;
        MESH.torn = tornAt != Long.MIN_VALUE;
        MESH.squeeze = squeeze;
        MESH.time = pose.time;
        MESH.emit(pose, INSIDE, sink);
    }

    private static void beat(net.minecraft.client.multiplayer.ClientLevel level,
                             double before, double after) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // Flooring both ends covers every beat the frame spans. For example, before 3.9 and after
        // 5.1 checks beats 3, 4 and 5, playing 4.04, 4.20 and 5.04.
        long from = (long) Math.floor(before);
        long to = (long) Math.floor(after);
        for (long k = from; k <= to; k++) {
            for (int half = 0; half < 2; half++) {
                // Each beat k has two halves: the lub at k + 0.04 and the dub at k + 0.20. A half
                // plays only if it lies in (before, after], so consecutive frames sharing an
                // endpoint never play it twice or skip it.
                double at = k + (half == 0 ? 0.04 : 0.20);
                if (at <= before || at > after) continue;
                heartbeat(minecraft, level, half == 0, k);
            }
        }
    }

    /** One half of a heartbeat: loud inside the chest, where the lub also
     *  pushes the player away from the heart; outside, a far beat fading
     *  with distance. */
    private static void heartbeat(net.minecraft.client.Minecraft minecraft,
                                  net.minecraft.client.multiplayer.ClientLevel level,
                                  boolean lub, long k) {
        if (!INSIDE.ready()) return;
        INSIDE.heart(POINT);
        net.minecraft.world.phys.Vec3 heart =
            BehemothClient.toWorld(POINT[0], POINT[1], POINT[2]);
        net.minecraft.world.phys.Vec3 eye = minecraft.gameRenderer
            .getMainCamera().getPosition();
        if (!AbyssDimensions.sameLayer(level, eye.y, BehemothClient.y())) return;
        double d = Math.sqrt(eye.distanceToSqr(heart));
        float pitch = BehemothClient.voicePitch() * (lub ? 1.0f : 1.12f);
        float loud = lub ? 1.0f : 0.68f;
        // Each half of each beat gets its own repeatable seed, k * 2 plus 0 or 1.
        net.minecraft.util.RandomSource random =
            net.minecraft.util.RandomSource.create(k * 2 + (lub ? 0 : 1));
        if (inside) {
            hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_HEART_BEAT.get(),
                heart, loud, pitch, random);
            // The far layer is added inside only below 150 bpm.
            if (bpm < 150.0f) {
                hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_HEART_BEAT_FAR.get(),
                    heart, 0.55f * loud, pitch, random);
            }
            BehemothClient.deafenAtLeast(0.35f + 0.35f * near);
            if (lub && minecraft.player != null) {
                net.minecraft.world.phys.Vec3 from = minecraft.player.position().subtract(heart);
                double l = from.length();
                double k2 = BEAT_PUSH * (0.3 + 0.7 * near);
                // Right at the heart there is no direction to push, which also avoids dividing by
                // zero. The vertical push is halved and given a 0.04 lift.
                if (l > 0.001) {
                    pushX += from.x / l * k2;
                    pushY += from.y / l * k2 * 0.5 + 0.04;
                    pushZ += from.z / l * k2;
                }
            }
            return;
        }
        if (d < BEAT_HEARD) {
            // Outside volume falls off as (1 - d/2000)^1.3 times 0.85. At 1000 blocks a lub plays
            // at about 0.35.
            float far = (float) Math.pow(1.0 - d / BEAT_HEARD, 1.3) * 0.85f * loud;
            hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_HEART_BEAT_FAR.get(),
                heart, far, pitch, random);
        }
    }

    private static long openHeard = Long.MIN_VALUE;
    private static long squeezeHeard = Long.MIN_VALUE;
    private static long tornHeard = Long.MIN_VALUE;
    private static long deathCryHeard = Long.MIN_VALUE;
    private static long collapseHeard = Long.MIN_VALUE;
    private static int snapHeard = 0;
    private static float collapseShake = 0.0f;
    private static long collapseShakeNanos = 0;

    static void angles(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        if (inside && beating && tornAt == Long.MIN_VALUE) {
            float swell = com.welnorex.divinity.entity.behemoth.BehemothHeart.swell(phase);
            float amount = swell * (0.35f + 0.9f * near) * (1.0f + 0.8f * tear);
            if (amount > 0.01f) {
                // The wobble is driven by the beat phase, so it stays in step with the heartbeat
                // sounds.
                float t = (float) (phase * 40.0);
                event.setPitch(event.getPitch()
                    + amount * (net.minecraft.util.Mth.sin(t)
                    + 0.4f * net.minecraft.util.Mth.sin(t * 2.3f + 0.7f)));
                event.setRoll(event.getRoll()
                    + amount * 0.6f * net.minecraft.util.Mth.sin(t * 1.3f + 1.0f));
            }
        }
        if (collapseShake > 0.01f) {
            float seconds = (System.nanoTime() - collapseShakeNanos) / 1_000_000_000.0f;
            // The shake decays with a 1.4 s time constant on the wall clock and is dropped after 6
            // s, when it is near 1.4% of its start.
            if (seconds > 6.0f) { collapseShake = 0.0f; return; }
            float amount = collapseShake * (float) Math.exp(-seconds / 1.4);
            float t = seconds * 21.0f;
            event.setPitch(event.getPitch()
                + amount * (net.minecraft.util.Mth.sin(t)
                + 0.45f * net.minecraft.util.Mth.sin(t * 2.1f + 0.7f)));
            event.setRoll(event.getRoll()
                + amount * 0.6f * net.minecraft.util.Mth.sin(t * 1.2f + 1.0f));
        }
    }

    static void sounds(net.minecraft.client.multiplayer.ClientLevel level,
                       net.minecraft.client.Camera camera, long fellAt,
                       int mood, boolean snapped) {
        if (!INSIDE.ready()) return;
        long now = level.getGameTime();
        net.minecraft.client.Minecraft minecraft =
            net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 eye = camera.getPosition();
        boolean same = AbyssDimensions.sameLayer(level, eye.y, BehemothClient.y());
        INSIDE.station(1, POINT);
        net.minecraft.world.phys.Vec3 maw =
            BehemothClient.toWorld(POINT[0], POINT[1], POINT[2]);
        if (mood == 3 && fellAt != Long.MIN_VALUE) {
            long opens = fellAt + com.welnorex.divinity.entity.behemoth
                .BehemothHeart.OPEN_AT;
            // Each cue is keyed to its fellAt or tornAt and marked heard even when it stays
            // silent. A cue more than 40 ticks late, or from another layer, is skipped for good
            // rather than played late.
            if (openHeard != fellAt && now >= opens) {
                openHeard = fellAt;
                if (now - opens < 40 && !snapped && same) {
                    near(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_THROAT_OPEN.get(),
                        maw, eye, THROAT_HEARD, fellAt + 7);
                }
            }
            // The squeeze cue starts 140 ticks before the 12000-tick mark.
            long squeezes = fellAt + 12000L - 140L;
            if (squeezeHeard != fellAt && now >= squeezes) {
                squeezeHeard = fellAt;
                if (now - squeezes < 40 && !snapped && same) {
                    near(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_THROAT_SQUEEZE.get(),
                        maw, eye, THROAT_HEARD, fellAt + 11);
                }
            }
        }
        if (tornAt != Long.MIN_VALUE) {
            long cry = com.welnorex.divinity.entity.behemoth
                .BehemothHeart.deathVoiceAt(tornAt);
            if (deathCryHeard != tornAt && now >= cry) {
                deathCryHeard = tornAt;
                if (now - cry < 40) deathCry(minecraft, level, eye, same);
            }
            long collapse = tornAt + 270L;
            if (collapseHeard != tornAt && now >= collapse) {
                collapseHeard = tornAt;
                if (now - collapse < 40 && same) collapse(eye);
            }
            // The mist fading after the collapse, and returning much later.
            long fades = collapse + 60;
            if (mistFadeHeard != tornAt && now >= fades) {
                mistFadeHeard = tornAt;
                if (now - fades < 40 && same) {
                    mist(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_MIST_FADES.get(),
                        eye, tornAt + 13);
                }
            }
            // The return cue starts MIST_RETURN_LEAD ticks before the 72000-tick mark, so it plays
            // at tick 71620 after the tear.
            long returns = tornAt + BehemothWounds.DEAD_TICKS - MIST_RETURN_LEAD;
            if (mistReturnHeard != tornAt && now >= returns) {
                mistReturnHeard = tornAt;
                if (now - returns < 40 && same) {
                    mist(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_MIST_RETURNS.get(),
                        eye, tornAt + 17);
                }
            }
        }
    }

    /** The mist's sound at the listener: full within 10k blocks, then
     *  fading from 0.6 to nothing at 22k. */
    private static void mist(net.minecraft.sounds.SoundEvent sound,
                             net.minecraft.world.phys.Vec3 eye, long seed) {
        double dx = eye.x - BehemothClient.x();
        double dz = eye.z - BehemothClient.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d >= 22000.0) return;
        // The volume steps from 1.0 down to 0.6 at 10000 blocks, then falls linearly to 0 at
        // 22000. At 16000 it is 0.3.
        float volume = d <= 10000.0 ? 1.0f
            : (float) (1.0 - (d - 10000.0) / 12000.0) * 0.6f;
        hear(sound, eye, volume, 1.0f, net.minecraft.util.RandomSource.create(seed));
    }

    /** The death cry from the head: from another layer only a faint, capped
     *  far cry; on the same layer the near cry and the far cry together. */
    private static void deathCry(net.minecraft.client.Minecraft minecraft,
                                 net.minecraft.client.multiplayer.ClientLevel level,
                                 net.minecraft.world.phys.Vec3 eye, boolean same) {
        float[] head = BehemothClient.headMatrix();
        net.minecraft.world.phys.Vec3 top =
            BehemothClient.toWorld(head[3], head[7], head[11]);
        double d = Math.sqrt(eye.distanceToSqr(top));
        float pitch = BehemothClient.voicePitch();
        long seed = tornAt + 3;
        if (!same) {
            if (d < 22000.0) {
                // From another layer the far cry never exceeds 0.22.
                float far = (float) Math.pow(1.0 - d / 22000.0, 1.3) * 0.30f;
                hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_DEATH_CRY_FAR.get(),
                    top, Math.min(0.22f, far), pitch, net.minecraft.util.RandomSource.create(seed));
            }
            return;
        }
        if (d < 6000.0) {
            hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_DEATH_CRY.get(),
                top, (float) Math.pow(1.0 - d / 6000.0, 1.1), pitch, net.minecraft.util.RandomSource.create(seed));
        }
        // The far cry is softened close by, where the near cry carries.
        if (d < 22000.0) {
            // The far cry is scaled from 0.35 at the head up to full at 2500 blocks. At 1250 it is
            // multiplied by 0.675.
            float far = (float) (Math.pow(1.0 - d / 22000.0, 1.3)
                * (0.35 + 0.65 * Math.min(1.0, d / 2500.0)));
            hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_DEATH_CRY_FAR.get(),
                top, far, pitch, net.minecraft.util.RandomSource.create(seed));
        }
    }

    private static void collapse(net.minecraft.world.phys.Vec3 eye) {
        float[] trunk = BehemothClient.trunkMatrix();
        net.minecraft.world.phys.Vec3 fell =
            BehemothClient.toWorld(trunk[3], trunk[7], trunk[11]);
        double d = Math.sqrt(eye.distanceToSqr(fell));
        if (d < COLLAPSE_HEARD) {
            hear(com.welnorex.divinity.registry.ModSounds.BEHEMOTH_COLLAPSE.get(),
                fell, (float) Math.pow(1.0 - d / COLLAPSE_HEARD, 1.15),
                BehemothClient.voicePitch(), net.minecraft.util.RandomSource.create(tornAt + 5));
        }
        if (d < COLLAPSE_FELT) {
            float k = (float) (1.0 - d / COLLAPSE_FELT);
            // The shake grows as 2.6k² + 0.3k: 2.9 at the fall site and 0.8 at 750 blocks. Max
            // keeps a stronger shake already running from being weakened.
            collapseShake = Math.max(collapseShake, 2.6f * k * k + 0.3f * k);
            collapseShakeNanos = System.nanoTime();
        }
    }

    private static void near(net.minecraft.sounds.SoundEvent sound,
                             net.minecraft.world.phys.Vec3 at,
                             net.minecraft.world.phys.Vec3 eye, double reach, long seed) {
        double d = Math.sqrt(eye.distanceToSqr(at));
        // Inside the chest it plays at full volume whatever the distance.
        if (inside) hear(sound, at, 1.0f, BehemothClient.voicePitch(),
            net.minecraft.util.RandomSource.create(seed));
        else if (d < reach) hear(sound, at,
            (float) Math.pow(1.0 - d / reach, 1.2), BehemothClient.voicePitch(),
            net.minecraft.util.RandomSource.create(seed));
    }

    private static void snapFx(net.minecraft.client.multiplayer.ClientLevel level,
                               int more) {
        if (!INSIDE.ready()) return;
        net.minecraft.client.Minecraft minecraft =
            net.minecraft.client.Minecraft.getInstance();
        INSIDE.heart(POINT);
        net.minecraft.world.phys.Vec3 heart =
            BehemothClient.toWorld(POINT[0], POINT[1], POINT[2]);
        net.minecraft.world.phys.Vec3 eye = minecraft.gameRenderer
            .getMainCamera().getPosition();
        double d = Math.sqrt(eye.distanceToSqr(heart));
        if (inside || d < SNAP_HEARD) {
            float loud = inside ? 1.0f : (float) Math.pow(1.0 - d / SNAP_HEARD, 1.2);
            hear(com.welnorex.divinity.registry.ModSounds
                    .BEHEMOTH_VESSEL_SNAP.get(), heart, loud,
                0.9f + level.random.nextFloat() * 0.2f,
                net.minecraft.util.RandomSource.create(level.getGameTime()));
        }
        spill(level, heart, 50 * more, false);
    }

    /** The heart tore: its sound from the core, deafening inside the chest,
     *  and a burst of blood from the core. */
    private static void tornFx(net.minecraft.client.multiplayer.ClientLevel level) {
        if (!INSIDE.ready()) return;
        net.minecraft.client.Minecraft minecraft =
            net.minecraft.client.Minecraft.getInstance();
        INSIDE.core(POINT);
        net.minecraft.world.phys.Vec3 core =
            BehemothClient.toWorld(POINT[0], POINT[1], POINT[2]);
        net.minecraft.world.phys.Vec3 eye = minecraft.gameRenderer
            .getMainCamera().getPosition();
        double d = Math.sqrt(eye.distanceToSqr(core));
        if (AbyssDimensions.sameLayer(level, eye.y, BehemothClient.y())
            && (inside || d < TORN_HEARD)) {
            float loud = inside ? 1.0f : (float) Math.pow(1.0 - d / TORN_HEARD, 1.15);
            hear(com.welnorex.divinity.registry.ModSounds
                    .BEHEMOTH_HEART_TORN.get(), core, loud,
                BehemothClient.voicePitch(), net.minecraft.util.RandomSource.create(tornAt));
            if (inside) BehemothClient.deafenAtLeast(0.8f);
        }
        spill(level, core, 260, true);
    }

    /** Blood dust and dripping lava at a point. {@code core} throws it
     *  faster and adds black dust, end rods, squid ink and a flash. */
    private static void spill(net.minecraft.client.multiplayer.ClientLevel level,
                              net.minecraft.world.phys.Vec3 at, int count,
                              boolean core) {
        // Count is quartered for minimal particles and halved for decreased, so 260 core particles
        // become 65 or 130.
        if (net.minecraft.client.Minecraft.getInstance().options.particles().get() == net.minecraft.client.ParticleStatus.MINIMAL) count /= 4;
        else if (net.minecraft.client.Minecraft.getInstance().options.particles().get() == net.minecraft.client.ParticleStatus.DECREASED) count /= 2;
        net.minecraft.util.RandomSource random = level.random;
        double r = 6.0;
        net.minecraft.core.particles.DustParticleOptions blood =
            new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.42f, 0.02f, 0.03f), 3.0f);
        net.minecraft.core.particles.DustParticleOptions dark =
            new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.16f, 0.0f, 0.02f), 3.6f);
        net.minecraft.core.particles.DustParticleOptions black =
            new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.01f, 0.01f, 0.012f), 3.2f);
        for (int i = 0; i < count; i++) {
            double px = at.x + (random.nextDouble() - 0.5) * r;
            double py = at.y + (random.nextDouble() - 0.5) * r;
            double pz = at.z + (random.nextDouble() - 0.5) * r;
            double vx = (random.nextDouble() - 0.5) * (core ? 1.6 : 0.7);
            // The vertical offset of -0.3 biases the burst upward.
            double vy = (random.nextDouble() - 0.3) * (core ? 1.2 : 0.5);
            double vz = (random.nextDouble() - 0.5) * (core ? 1.6 : 0.7);
            // Kinds cycle over i % 7. Outside a core spill, kinds 0, 1 and 3 fall through to dust,
            // and dust alternates between blood and dark by parity.
            int kind = i % 7;
            if (core && kind == 0) level.addParticle(black, true, px, py, pz,
                vx, vy, vz);
            else if (core && kind == 1) level.addParticle(
                net.minecraft.core.particles.ParticleTypes.END_ROD, true,
                px, py, pz, vx * 0.5, vy * 0.5, vz * 0.5);
            else if (core && kind == 3) level.addParticle(
                net.minecraft.core.particles.ParticleTypes.SQUID_INK, true,
                px, py, pz, vx * 0.4, vy * 0.4, vz * 0.4);
            else if (kind == 2) level.addParticle(
                net.minecraft.core.particles.ParticleTypes.DRIPPING_LAVA,
                true, px, py, pz, 0, 0, 0);
            else level.addParticle(kind % 2 == 0 ? blood : dark, true,
                px, py, pz, vx, vy, vz);
        }
        if (core) level.addParticle(
            net.minecraft.core.particles.ParticleTypes.FLASH, true,
            at.x, at.y, at.z, 0, 0, 0);
    }

    private static void hear(net.minecraft.sounds.SoundEvent sound,
                             net.minecraft.world.phys.Vec3 at, float volume,
                             float pitch,
                             net.minecraft.util.RandomSource random) {
        BehemothClient.hear(sound, at.x, at.y, at.z, volume, pitch, random);
    }

    // --- Collision mirror -------------------------------------------

    private static double pushX, pushY, pushZ;

    /** Keeps the player inside the open chest. The player is measured in
     *  model space; one who was inside and slips out of the lattice is
     *  moved back within reach and slid along its wall, and the heartbeat
     *  push is applied while inside. */
    static void collide(LocalPlayer player,
        double trunkX, double trunkY, double trunkZ,
        double cos, double sin, double scale) {
        if (!open() || !INSIDE.ready()) { inside = false; wasInside = false;
            pushX = pushY = pushZ = 0; return; }
        // Half of the larger bounding-box side, in model units, is used as the player's radius.
        float half = (float) (Math.max(player.getBbWidth(), player.getBbHeight()) * 0.5 / scale);
        double bx = player.getX() - trunkX;
        double by = player.getY() + player.getBbHeight() * 0.5 - trunkY;
        double bz = player.getZ() - trunkZ;
        // Brings the player's center into model space: offset from the trunk, rotated by cos/sin,
        // then divided by scale. The lines below apply the inverse rotation to return to world
        // space.
        float cx = (float) ((bx * cos - bz * sin) / scale);
        float cy = (float) (by / scale);
        float cz = (float) ((bx * sin + bz * cos) / scale);
        near = INSIDE.nearHeart(cx, cy, cz);
        float depth = INSIDE.depth(cx, cy, cz, half, 1);
        if (depth >= 0.0f) {
            inside = true;
            wasInside = true;
        } else if (wasInside) {
            INSIDE.keep(cx, cy, cz, half, KEEP_REACH, 1, PUSH);
            float l = (float) Math.sqrt(PUSH.x * PUSH.x + PUSH.y * PUSH.y + PUSH.z * PUSH.z);
            // The keep push applies only if it moved the point and its length is within
            // KEEP_REACH. Otherwise the player has left, and wasInside is dropped.
            if (PUSH.moved && !(l > KEEP_REACH)) {
                // Move back inside, cancel velocity into the wall, and count
                // an upward-facing wall as ground.
                double px = (PUSH.x * cos + PUSH.z * sin) * scale;
                double py = PUSH.y * scale;
                double pz = (-PUSH.x * sin + PUSH.z * cos) * scale;
                player.move(net.minecraft.world.entity.MoverType.SHULKER,
                    new net.minecraft.world.phys.Vec3(px, py, pz));
                double nx = PUSH.nx * cos + PUSH.nz * sin;
                double ny = PUSH.ny;
                double nz = -PUSH.nx * sin + PUSH.nz * cos;
                net.minecraft.world.phys.Vec3 v = player.getDeltaMovement();
                // Only velocity heading into the wall (negative along the normal) is removed.
                // Sliding along the wall and moving away are kept.
                double into = v.x * nx + v.y * ny + v.z * nz;
                if (into < 0.0) {
                    player.setDeltaMovement(
                        v.x - nx * into, v.y - ny * into, v.z - nz * into);
                }
                // A wall whose normal points mostly up (ny above 0.55) counts as floor and clears
                // fall distance. Steeper walls count as horizontal collision.
                if (ny > 0.55) {
                    player.setOnGround(true);
                    player.resetFallDistance();
                } else {
                    player.horizontalCollision = true;
                }
                inside = true;
            } else {
                inside = false;
                wasInside = false;
            }
        } else {
            inside = false;
        }
        // Beat pushes build up between collision passes and apply only while inside. They are
        // cleared every pass, so pushes gathered outside never carry over.
        if (inside && (pushX != 0.0 || pushY != 0.0 || pushZ != 0.0)) {
            player.setDeltaMovement(player.getDeltaMovement()
                .add(pushX, pushY, pushZ));
        }
        pushX = pushZ = pushY = 0.0;
    }

}
