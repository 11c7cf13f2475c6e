package com.welnorex.divinity.client;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {

    private static final Rgba WHITE = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
    private static final Rgba EDGE = new Rgba(0.95f, 0.90f, 1.0f, 1.0f);
    private static final Rgba PALE = new Rgba(0.80f, 0.70f, 1.0f, 1.0f);
    private static final Rgba VIOLET = new Rgba(0.55f, 0.28f, 1.0f, 1.0f);
    private static final Rgba MAGENTA = new Rgba(0.85f, 0.35f, 1.0f, 1.0f);

    private static final RandomSource RANDOM = RandomSource.create();

    private static final class Unmaking implements Effect {
        // Lifetime in ticks
        private static final int LIFE = 60;

        private final Vec3 center;
        private final double floor;
        private final Vec3[] pos;
        private final Vec3[] vel;
        private final Vec3[] axis;
        private int age;

        private Unmaking(ClientLevel level, Vec3 center, int phase) {
            this.center = center;
            // The pillar, particles and rings are anchored at this floor height, not at the center
            // height.
            this.floor = groundY(level, center.x, center.z, center.y);
            // More shards for later phases
            int count = 14 * (Mth.clamp(phase, 0, 3) + 1) + 10;
            this.pos = new Vec3[count];
            this.vel = new Vec3[count];
            this.axis = new Vec3[count];
            for (int i = 0; i < count; i++) {
                Vec3 d = randomDirection();
                this.pos[i] = center.add(d.scale(1.5));
                // A small upward push is added to every shard's launch velocity.
                this.vel[i] = d.scale(0.35 + RANDOM.nextDouble() * 0.5).add(0.0, 0.15, 0.0);
                this.axis[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            for (int i = 0; i < this.pos.length; i++) {
                this.pos[i] = this.pos[i].add(this.vel[i]);
                // Velocity drops 10% per tick, so after 30 ticks a shard moves at about 4% of its
                // launch speed (0.9^30 ≈ 0.042).
                this.vel[i] = this.vel[i].scale(0.90);
            }
            // Even ticks 2 to 28 only: 14 bursts of 6 particles, 84 in all.
            if (this.age < 30 && this.age % 2 == 0) {
                for (int i = 0; i < 6; i++) {
                    bulk(level, ParticleTypes.END_ROD,
                        this.center.x + spread(0.6), this.floor + RANDOM.nextDouble() * 20.0, this.center.z + spread(0.6),
                        0.0, 0.15, 0.0);
                }
            }
            // Returning true tells the caller this effect has finished and can be removed.
            return this.age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = this.age + partialTick;
            // The orb shrinks linearly from radius 3.2 to zero at tick 12 and stays at zero
            // afterwards.
            g.voidOrb(this.center, 3.2 * Math.max(0.0, 1.0 - (double) t / 12.0));
            // Only every third shard gets a void streak, e.g. 8 of 24.
            for (int i = 0; i < this.pos.length; i += 3) {
                // Extrapolate by the partial tick so shards move smoothly between game ticks.
                Vec3 p = this.pos[i].add(this.vel[i].scale(partialTick));
                double len = 0.9 * Math.max(0.0, 1.0 - (double) t / 30.0);
                g.voidStreak(p.subtract(this.axis[i].scale(len)), p.add(this.axis[i].scale(len)), 0.18, 0.0);
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = this.age + pt;
            float f = t / LIFE;
            float k = 1.0f - f;

            for (int i = 0; i < this.pos.length; i++) {
                Vec3 p = this.pos[i].add(this.vel[i].scale(pt));
                double len = 1.1;
                float a = Mth.clamp(1.0f - t / 40f, 0.0f, 1.0f);
                g.streak(p.subtract(this.axis[i].scale(len)), p.add(this.axis[i].scale(len)), 0.22, 0.0,
                    EDGE.alpha(0.9f * a), VIOLET.alpha(0.6f * a));
            }

            float collapse = Mth.clamp(t / 12f, 0.0f, 1.0f);
            g.billboardRing(this.center, 3.2 * (1.0 - collapse) + 0.1, 0.5, EDGE.alpha(1.0f - collapse), 40);

            // Pillar grows for 10 ticks, then fades with the effect
            float pillar = t < 10f ? (t / 10f) : k;
            Vec3 base = new Vec3(this.center.x, this.floor, this.center.z);
            Vec3 top = base.add(0, 30.0, 0);
            g.streak(base, top, 2.2 * pillar, 0.6 * pillar, VIOLET.alpha(0.6f * pillar), VIOLET.alpha(0.0f));
            g.streak(base, top, 0.6 * pillar, 0.15 * pillar, WHITE.alpha(0.9f * pillar), WHITE.alpha(0.0f));

            for (int i = 0; i < 3; i++) {
                // Ring i starts 5*i ticks later and expands over 30 ticks; a ring that has not
                // started yet is skipped.
                float rf = Mth.clamp((t - i * 5f) / 30f, 0.0f, 1.0f);
                if (rf <= 0.0f) continue;
                g.softRing(base.add(0, 0.1, 0), Geo.UP, 1.0 + 18.0 * easeOut(rf), 0.6,
                    PALE.alpha(0.8f * (1.0f - rf)), 64);
            }

            g.flare(this.center, 6.0 * Math.max(0.0f, 1.0f - t / 16f), WHITE.alpha(0.9f));
        }
    }

    private static final class SealPulse implements Effect {
        private final Vec3 relic;
        private final boolean breaking;
        private int age;

        private SealPulse(Vec3 relic, boolean breaking) {
            this.relic = relic;
            this.breaking = breaking;
        }

        private int life() { return this.breaking ? 36 : 16; }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            return this.age >= life();
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = this.age + pt;
            // Clamped because age plus the partial tick can pass the lifetime.
            float f = Mth.clamp(t / life(), 0.0f, 1.0f);
            float k = 1.0f - f;

            if (this.breaking) {
                for (int i = 0; i < 3; i++) {
                    double r = 3.3 + i * 0.8 + 6.0 * easeOut(f);
                    // Outer rings drift apart vertically, up to 3.2 blocks at the end, while the
                    // middle ring stays level; alternate rings spin in opposite directions.
                    drawGlyphRing(g, this.relic.add(0, (i - 1) * 0.8 * f * 4.0, 0), Geo.UP,
                        r, t * 0.1 * (i % 2 == 0 ? 1 : -1), 10, EDGE.alpha(0.9f * k), VIOLET.alpha(0.7f * k));
                }
            } else {
                drawGlyphRing(g, this.relic, Geo.UP, 3.3, t * 0.2, 10, EDGE.alpha(k), VIOLET.alpha(0.8f * k));
                g.billboardRing(this.relic, 2.0 + 1.5 * easeOut(f), 0.3, MAGENTA.alpha(0.8f * k), 32);
                g.flare(this.relic, 1.5, EDGE.alpha(0.5f * k));
            }
        }
    }

    private interface Effect {
        boolean tick(ClientLevel level);
        default void renderVoid(Geo g, float pt) {}
        default void renderGlow(Geo g, float pt) {}
        default void onRemoved() {}
    }
}
