package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.welnorex.divinity.entity.archetype.Archetypes;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSoundsThrone;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Panoptes boss's attack set: which attacks each act draws from, how they are weighted, how
 * long each runs, and what each puts into the world.
 *
 * <p>Most attacks are built whole in {@link #start} as hazards with their own start times, so a
 * follow-up queued for later simply starts later. Attacks that summon entities, or that strike
 * where the fighters stand at the moment, work from {@link #tick} instead. The first use of an
 * attack in an act winds up longer and is softened to {@link #SOFT}; a chained follow-up winds up
 * quicker.</p>
 */
final class PanoptesAttacks {

    /** Damage scale of an attack's first use in an act. */
    private static final float SOFT = 0.75f;
    /** The longest charge run: 72 blocks at 1.6 a tick. */
    private static final int RUSH = 45;
    /** How far behind its fighter a row of slices starts, how fast it runs, and how long it lives. */
    private static final double SLICE_RUN = 26.0;
    private static final double SLICE_SPEED = 0.32;
    private static final int SLICE_LIFE = (int) (2 * SLICE_RUN / SLICE_SPEED);
    /** The fold grows 0.8 a tick to 64 blocks: 80 ticks, and 2 to fade. */
    private static final int FOLD_SPAN = 82;
    /** How long a sunbeam burns once it fires. */
    private static final int SUN_BURN = 130;
    private static final int SWEEP = 44;
    /** Ticks from a summoning circle's start to the recruit stepping out. */
    private static final int SUMMON_AT = 36;

    private static final int[][] POOLS = {
            // Act 0, the sponge: the cube's own blows.
            { PanoptesView.ACT_CHARGE, PanoptesView.ACT_VICE, PanoptesView.ACT_FACE, PanoptesView.ACT_RECURSION,
                    PanoptesView.ACT_SLICES, PanoptesView.ACT_LIGHTHOUSE },
            // Act 1, the tesseract: folds, vertices and echoes.
            { PanoptesView.ACT_CHARGE, PanoptesView.ACT_FACE, PanoptesView.ACT_SLICES, PanoptesView.ACT_ECHOES,
                    PanoptesView.ACT_FOLD, PanoptesView.ACT_VERTEX_BEAMS, PanoptesView.ACT_REWRITE,
                    PanoptesView.ACT_LIGHTHOUSE },
            // Act 2, the demiurge under its night sky: sun, moon and stars.
            { PanoptesView.ACT_SUNBEAM, PanoptesView.ACT_TIDE, PanoptesView.ACT_CRESCENT, PanoptesView.ACT_STARFALL,
                    PanoptesView.ACT_ECLIPSE, PanoptesView.ACT_ARCHETYPES, PanoptesView.ACT_SKY_GAZE,
                    PanoptesView.ACT_STARS, PanoptesView.ACT_ECHOES },
            // Act 3, the true face: everything, and the guardians.
            { PanoptesView.ACT_CHARGE, PanoptesView.ACT_VICE, PanoptesView.ACT_FACE, PanoptesView.ACT_RECURSION,
                    PanoptesView.ACT_SLICES, PanoptesView.ACT_ECHOES, PanoptesView.ACT_FOLD,
                    PanoptesView.ACT_VERTEX_BEAMS, PanoptesView.ACT_SUNBEAM, PanoptesView.ACT_TIDE,
                    PanoptesView.ACT_CRESCENT, PanoptesView.ACT_STARFALL, PanoptesView.ACT_ECLIPSE,
                    PanoptesView.ACT_ARCHETYPES, PanoptesView.ACT_SKY_GAZE, PanoptesView.ACT_REWRITE,
                    PanoptesView.ACT_STARS, PanoptesView.ACT_LIGHTHOUSE, PanoptesView.ACT_GUARDIANS }
    };

    private PanoptesAttacks() {
    }

    // ── Choice ─────────────────────────────────────────────────────────────

    /** The attacks an act draws from. The rise's pulse is never drawn; the low point begins it. */
    static int[] pool(int act) {
        return POOLS[Mth.clamp(act, 0, 3)];
    }

    /**
     * An attack's weight: never the last one again, doubled while not yet used this act, and
     * zero where it has nothing to do.
     */
    static int weight(PanoptesEntity boss, ServerLevel level, int action, int act, int prev,
                      List<ServerPlayer> fighters) {
        if (action == prev) return 0;
        int w = switch (action) {
            case PanoptesView.ACT_GUARDIANS -> boss.mayCallGuards(level) ? 30 : 0;
            // No more recruits while four or more are still about.
            case PanoptesView.ACT_ARCHETYPES ->
                    Archetypes.countAlive(level, boss.fightBox().inflate(16.0), boss.getUUID()) >= 4 ? 0 : 8;
            // Only while some fighter has no echo yet.
            case PanoptesView.ACT_ECHOES -> unechoed(boss, level, fighters) ? 10 : 0;
            // The night and its gaze come sooner for those who fly.
            case PanoptesView.ACT_SKY_GAZE -> flier(level, fighters) ? 20 : 10;
            default -> 10;
        };
        return boss.tried(action) ? w : w * 2;
    }

    private static boolean unechoed(PanoptesEntity boss, ServerLevel level, List<ServerPlayer> fighters) {
        AABB area = boss.fightBox().inflate(16.0);
        for (ServerPlayer p : fighters) {
            if (PanoptesEchoEntity.countFor(level, area, p.getUUID()) == 0) return true;
        }
        return false;
    }

    private static boolean flier(ServerLevel level, List<ServerPlayer> fighters) {
        for (ServerPlayer p : fighters) {
            if (PanoptesHazards.flies(p) || PanoptesHazards.aboveGround(level, p) > 3.0) return true;
        }
        return false;
    }

    /**
     * The attack that may follow this one from act three on, or 0. A follow-up is built when the
     * first attack begins, so only attacks aimed at fighters or at home follow, never ones centred
     * on the core, and only attacks built whole in start lead.
     */
    static int chainAfter(int action) {
        return switch (action) {
            case PanoptesView.ACT_CHARGE, PanoptesView.ACT_VERTEX_BEAMS -> PanoptesView.ACT_FACE;
            case PanoptesView.ACT_VICE, PanoptesView.ACT_SUNBEAM -> PanoptesView.ACT_SKY_GAZE;
            case PanoptesView.ACT_SLICES, PanoptesView.ACT_TIDE, PanoptesView.ACT_LIGHTHOUSE ->
                    PanoptesView.ACT_CRESCENT;
            case PanoptesView.ACT_FOLD, PanoptesView.ACT_SKY_GAZE -> PanoptesView.ACT_CHARGE;
            default -> 0;
        };
    }

    /** Ticks from an attack's start to its follow-up: at its main blow, sooner with more fighters. */
    static int chainDelay(int action, boolean first, int fighters) {
        int w = lead(first, false);
        int base = switch (action) {
            case PanoptesView.ACT_CHARGE -> chargeRush(w) + 20;
            case PanoptesView.ACT_VICE -> viceStand(w);
            case PanoptesView.ACT_FOLD -> foldUnfold(w) + 10;
            case PanoptesView.ACT_VERTEX_BEAMS -> beamLock(w) + 24;
            case PanoptesView.ACT_SUNBEAM -> sunFire(w) + 20;
            case PanoptesView.ACT_TIDE -> tideCrush(w) - 70;
            case PanoptesView.ACT_SKY_GAZE -> gazeLock(w);
            case PanoptesView.ACT_LIGHTHOUSE -> lighthouseFire(w) + 20;
            default -> 40;
        };
        return Math.max(20, base - 4 * (fighters - 1));
    }

    // ── Timing ─────────────────────────────────────────────────────────────

    /** Extra windup: a first use is slower to read, a chained follow-up quicker. */
    private static int lead(boolean first, boolean chained) {
        return first ? 12 : chained ? -6 : 0;
    }

    private static int charges(int act) { return act >= 3 ? 3 : act >= 1 ? 2 : 1; }
    private static int chargeAim(int w) { return 26 + w; }
    private static int chargeRush(int w) { return chargeAim(w) + 8; }
    /** The next charge starts once the last one has surely arrived. */
    private static int chargeGap(int w) { return chargeRush(w) + RUSH + 6; }
    private static int viceStand(int w) { return 36 + w; }
    private static int faces(int act, int fighters) { return Math.min(fighters, 3) + (act >= 2 ? 1 : 0); }
    private static int faceLock(int w) { return 44 + w; }
    private static int folds(int act) { return 1 + Math.min(act, 2); }
    private static int foldUnfold(int w) { return 30 + w; }
    private static int volleys(int act) { return act >= 2 ? 2 : 1; }
    private static int beamLock(int w) { return 40 + w; }
    private static int sunbeams(int act, int fighters) {
        return Math.min(fighters, 1 + (act >= 3 ? 1 : 0) + (fighters >= 3 ? 1 : 0));
    }
    private static int sunFire(int w) { return 50 + w; }
    private static int tideCrush(int w) { return 130 + w; }
    private static int blades(int act) { return 2 + Math.min(act, 2); }
    private static int starWaves(int act) { return 7 + 2 * act; }
    private static int starFall(boolean first) { return first ? 36 : 28; }
    private static int eclipseWaves(int act) { return act >= 3 ? 5 : 4; }
    /** First ring at 34, then every 26; each falls for 20 and spreads for 26. */
    private static int eclipseSpan(int act) { return 34 + (eclipseWaves(act) - 1) * 26 + 46; }
    private static int gazes(int act, int fighters) { return fighters + Math.max(0, act - 1); }
    private static int gazeLock(int w) { return 56 + w; }
    private static int rewriteWaves(int act) { return 3 + act / 2; }
    private static int rewriteAt(boolean first) { return first ? 40 : 30; }
    private static int lighthouseFire(int w) { return 40 + w; }
    private static int lighthouseLasts(int act) { return 120 + 20 * Math.min(act, 2); }

    /** Ticks an attack holds the god before the pause to the next one. */
    static int duration(int action, int act, boolean first, boolean chained, int fighters) {
        int a = Mth.clamp(act, 0, 3);
        int w = lead(first, chained);
        int n = Math.max(1, fighters);
        return switch (action) {
            case PanoptesView.ACT_CHARGE -> (charges(a) - 1) * chargeGap(w) + chargeRush(w) + RUSH + 4;
            case PanoptesView.ACT_VICE -> viceStand(w) + 54 + 10;
            case PanoptesView.ACT_FACE -> (faces(a, n) - 1) * 10 + faceLock(w) + 18 + 8;
            case PanoptesView.ACT_SLICES -> SLICE_LIFE + 4;
            case PanoptesView.ACT_FOLD -> (folds(a) - 1) * 36 + foldUnfold(w) + FOLD_SPAN;
            case PanoptesView.ACT_VERTEX_BEAMS -> volleys(a) * (beamLock(w) + 16 + 8) + 6;
            case PanoptesView.ACT_SUNBEAM -> (sunbeams(a, n) - 1) * 20 + sunFire(w) + SUN_BURN + 4;
            case PanoptesView.ACT_TIDE -> tideCrush(w) + 16;
            case PanoptesView.ACT_CRESCENT -> (blades(a) - 1) * 32 + 26 + w + SWEEP + 8;
            case PanoptesView.ACT_STARFALL -> 2 + (starWaves(a) - 1) * 9 + starFall(first) + 16;
            case PanoptesView.ACT_ECLIPSE -> eclipseSpan(a);
            case PanoptesView.ACT_SKY_GAZE -> (gazes(a, n) - 1) * 8 + gazeLock(w) + 16 + 14;
            case PanoptesView.ACT_REWRITE -> 2 + (rewriteWaves(a) - 1) * 18 + rewriteAt(first) + 18 + 6;
            case PanoptesView.ACT_PULSE -> PanoptesView.RISE_TICKS;
            case PanoptesView.ACT_LIGHTHOUSE -> lighthouseFire(w) + lighthouseLasts(a) + 4;
            case PanoptesView.ACT_RECURSION, PanoptesView.ACT_ARCHETYPES, PanoptesView.ACT_GUARDIANS -> 60;
            case PanoptesView.ACT_STARS -> 50;
            default -> 40;
        };
    }

    // ── Running ────────────────────────────────────────────────────────────

    private static ServerPlayer target(List<ServerPlayer> fighters, int param, int i) {
        return fighters.get(Math.floorMod(param + i, fighters.size()));
    }

    /** The param as an angle; 0 faces -z and a quarter turn +x, as the hazards measure it. */
    private static double angle(int param) {
        return (param & 1023) * (Math.PI * 2.0 / 1024.0);
    }

    /** Builds the attack's hazards, starting at {@code now}, which lies ahead for a follow-up. */
    static void start(PanoptesEntity boss, ServerLevel level, int action, int param, List<ServerPlayer> fighters,
                      long now, boolean first, boolean chained) {
        PanoptesHazards field = boss.hazards();
        field.creating = first ? SOFT : 1f;
        int a = Mth.clamp(boss.act(), 0, 3);
        int w = lead(first, chained);
        int n = fighters.size();
        Vec3 home = boss.home();
        double floor = boss.floorY();
        switch (action) {
            case PanoptesView.ACT_CHARGE -> {
                // Charges one after another, each at the next fighter, through and past them.
                for (int i = 0; i < charges(a) && n > 0; i++) {
                    ServerPlayer t = target(fighters, param, i);
                    PanoptesHazard h = field.add(PanoptesHazard.CHARGE, now + (long) i * chargeGap(w),
                            chargeRush(w) + RUSH + 16);
                    h.at(t.getBoundingBox().getCenter());
                    h.target = t.getId();
                    h.param(3, chargeAim(w)).param(4, chargeRush(w))
                            .param(6, PanoptesEntity.boxSize(boss.form()) * 0.5 + 1.2);
                }
            }
            case PanoptesView.ACT_VICE -> {
                // A cage closes on each chosen fighter; its one door shuts before the crush.
                int cages = Math.min(n, 1 + (a >= 3 ? 1 : 0) + (n >= 3 ? 1 : 0));
                int stand = viceStand(w);
                for (int i = 0; i < cages; i++) {
                    ServerPlayer t = target(fighters, param, i);
                    PanoptesHazard h = field.add(PanoptesHazard.VICE, now, stand + 54 + 14);
                    h.at(t.getBoundingBox().getCenter());
                    h.target = t.getId();
                    h.param(0, 3.0 + 0.5 * a).param(1, stand).param(2, stand + 34).param(3, stand + 54);
                }
            }
            case PanoptesView.ACT_FACE -> {
                // A face hangs over each fighter, follows, locks and falls.
                for (int i = 0; i < faces(a, n) && n > 0; i++) {
                    ServerPlayer t = target(fighters, param, i);
                    PanoptesHazard h = field.add(PanoptesHazard.SLAB, now + i * 10L, faceLock(w) + 18 + 8);
                    h.at(t.getX(), Math.max(floor + 14.0, t.getY() + 9.0), t.getZ());
                    h.target = t.getId();
                    h.param(0, 3.0 + 0.5 * a).param(1, faceLock(w)).param(2, faceLock(w) + 18);
                }
            }
            case PanoptesView.ACT_SLICES -> {
                // A row of cubes runs through each fighter's spot, solid in beats.
                int wide = a >= 2 ? 3 : 2;
                double s = 1.5;
                for (int i = 0; i < Math.min(n, 3); i++) {
                    Vec3 c = target(fighters, param, i).getBoundingBox().getCenter();
                    double turn = angle(param) + i * 2.4;
                    double dx = Math.sin(turn), dz = -Math.cos(turn);
                    for (int k = -wide; k <= wide; k++) {
                        PanoptesHazard h = field.add(PanoptesHazard.SLICE, now, SLICE_LIFE);
                        h.at(c.x - dx * SLICE_RUN - dz * k * 2 * s, c.y, c.z - dz * SLICE_RUN + dx * k * 2 * s);
                        h.param(0, dx).param(1, dz).param(2, SLICE_SPEED).param(3, s)
                                .param(4, 20 + w).param(5, 26).param(6, 9);
                    }
                }
            }
            case PanoptesView.ACT_FOLD -> {
                // Cube shells unfold from the core; only the window in each face is safe.
                Vec3 c = boss.core();
                for (int i = 0; i < folds(a); i++) {
                    PanoptesHazard h = field.add(PanoptesHazard.FOLD, now + i * 36L, foldUnfold(w) + FOLD_SPAN);
                    h.at(c).param(0, 0.8).param(1, 0.9).param(2, 64).param(3, foldUnfold(w))
                            .param(4, first ? 0.42 : 0.34).param(5, angle(param) + i * 0.52);
                }
            }
            case PanoptesView.ACT_VERTEX_BEAMS -> {
                // The core is held while the vertices around it converge on each fighter; the
                // volleys follow back to back so it stays where the emitters are drawn.
                Vec3 c = boss.core();
                int lock = beamLock(w);
                for (int v = 0; v < volleys(a); v++) {
                    for (int i = 0; i < Math.min(n, 4); i++) {
                        ServerPlayer t = target(fighters, param, i);
                        PanoptesHazard h = field.add(PanoptesHazard.BEAMS, now + (long) v * (lock + 24),
                                lock + 16 + 8 + 6);
                        h.at(t.position().add(0, 1, 0));
                        h.target = t.getId();
                        h.param(0, lock).param(1, lock + 16).param(2, 8).param(3, 2.5)
                                .param(4, angle(param) + v * 0.39).param(5, c.x).param(6, c.y).param(7, c.z);
                    }
                }
            }
            case PanoptesView.ACT_SUNBEAM -> {
                // Suns come down around the hall and burn a path onto their fighters.
                for (int i = 0; i < sunbeams(a, n); i++) {
                    ServerPlayer t = target(fighters, param, i);
                    double turn = angle(param) + i * 2.1;
                    PanoptesHazard h = field.add(PanoptesHazard.SUNBEAM, now + i * 20L, sunFire(w) + SUN_BURN + 16);
                    h.at(t.position());
                    h.target = t.getId();
                    h.param(0, home.x + Math.sin(turn) * 36.0).param(1, floor + 80.0)
                            .param(2, home.z - Math.cos(turn) * 36.0)
                            .param(3, 2.2).param(4, sunFire(w)).param(5, sunFire(w) + SUN_BURN);
                }
            }
            case PanoptesView.ACT_TIDE -> {
                // The moon drags everyone toward the middle and crushes the middle; shards of it fall on
                // the ground they are dragged across.
                int crush = tideCrush(w);
                field.add(PanoptesHazard.MOON, now, crush + 20).at(home.x, floor, home.z)
                        .param(0, 0).param(1, 44).param(2, 12 + 2 * a).param(3, crush);
                int shards = Math.min(4 + a, (crush - 66) / 14 + 1);
                for (int j = 0; j < shards; j++) {
                    double turn = level.random.nextDouble() * Math.PI * 2.0;
                    double r = 14.0 + level.random.nextDouble() * 22.0;
                    double x = home.x + Math.sin(turn) * r, z = home.z - Math.cos(turn) * r;
                    field.add(PanoptesHazard.SHARD, now + 40 + j * 14L, 26 + 16)
                            .at(x, PanoptesGround.stand(level, x, floor + 24.0, z, 48, floor), z)
                            .param(0, 3.0).param(1, 26).param(3, home.x).param(4, floor + 60.0).param(5, home.z);
                }
            }
            case PanoptesView.ACT_CRESCENT -> {
                // Blades sweep the hall from its middle, low (jump) and high (duck) by turns; in the
                // last act the last one is a wall with a gap at a fighter's height.
                int warn = 26 + w;
                for (int i = 0; i < blades(a); i++) {
                    boolean breach = a >= 3 && i == blades(a) - 1;
                    PanoptesHazard h = field.add(PanoptesHazard.CRESCENT, now + i * 32L, warn + SWEEP + 8);
                    h.at(home.x, floor, home.z).param(0, angle(param) + i * Math.PI * 0.7).param(1, warn)
                            .param(2, SWEEP).param(3, breach ? 2 : i % 2).param(4, breach ? 80 : 64);
                    if (breach) h.param(5, floor + 2.0).param(6, floor + 9.0);
                }
            }
            case PanoptesView.ACT_STARFALL ->
                    // A moon hangs over the fall; the stars themselves come from tick.
                    field.add(PanoptesHazard.MOON, now, duration(action, a, first, chained, n))
                            .at(home.x, floor, home.z).param(0, 2).param(1, 90);
            case PanoptesView.ACT_ECLIPSE -> {
                // The eclipse darkens every watcher's view; its rings come from tick.
                int span = eclipseSpan(a);
                field.add(PanoptesHazard.MOON, now, span + 10).at(home.x, floor, home.z).param(0, 3).param(1, 72);
                for (ServerPlayer p : boss.watchers(level)) PanoptesScreen.send(p, PanoptesScreen.DARK, 1, span);
            }
            case PanoptesView.ACT_ARCHETYPES -> {
                int alive = Archetypes.countAlive(level, boss.fightBox().inflate(16.0), boss.getUUID());
                int size = Math.min(2 + a / 2 + Math.max(0, n - 1), 6 - alive);
                if (size > 0) summonWave(boss, level, size, now);
            }
            case PanoptesView.ACT_SKY_GAZE -> {
                // A column from the sky follows each fighter, and in later acts wanders as well;
                // the night pulls fliers down meanwhile.
                int lock = gazeLock(w);
                int count = gazes(a, n);
                for (int i = 0; i < count; i++) {
                    PanoptesHazard h = field.add(PanoptesHazard.GAZE, now + i * 8L, lock + 16 + 14);
                    Vec3 at;
                    if (i < n) {
                        ServerPlayer t = target(fighters, param, i);
                        at = t.position();
                        h.target = t.getId();
                    } else {
                        double turn = level.random.nextDouble() * Math.PI * 2.0;
                        double r = 8.0 + level.random.nextDouble() * 24.0;
                        double x = home.x + Math.sin(turn) * r, z = home.z - Math.cos(turn) * r;
                        at = new Vec3(x, PanoptesGround.stand(level, x, floor + 16.0, z, 48, floor), z);
                    }
                    h.at(at).param(0, 3.5).param(1, lock).param(2, lock + 16)
                            .param(3, at.x).param(4, floor + 90.0).param(5, at.z);
                }
                field.add(PanoptesHazard.MOON, now, (count - 1) * 8 + lock + 30).at(home.x, floor, home.z)
                        .param(0, 1).param(1, 96);
            }
            case PanoptesView.ACT_PULSE -> {
                // Rising from the low point, it throws a shockwave out across the ground; from act
                // two a second one follows in the air, a band six high for those who flew.
                double reach = 40 + 4 * a;
                for (int i = 0; i < (a >= 2 ? 2 : 1); i++) {
                    field.add(PanoptesHazard.RING, now + 14 + i * 20L, (int) (reach / 0.9) + 2)
                            .at(home.x, floor + i * 8.0, home.z).param(0, 0.9).param(1, 0.9)
                            .param(2, i == 0 ? 1.0 : 6.0).param(3, reach).param(4, 3).param(5, i);
                }
                Vec3 c = boss.core();
                boss.playThrone(ModSoundsThrone.PULSE, c.x, c.y, c.z, 8f, 1f);
            }
            case PanoptesView.ACT_LIGHTHOUSE -> {
                // Beams turn across the hall from its middle at body height and reach 60 blocks
                // out; only beyond their reach is safe.
                float box = PanoptesEntity.boxSize(boss.form());
                field.add(PanoptesHazard.LIGHTHOUSE, now, lighthouseFire(w) + lighthouseLasts(a) + 10)
                        .at(home.x, floor + box * 0.5 + 0.6, home.z)
                        .param(0, a >= 2 ? 4 : 3).param(1, angle(param)).param(2, lighthouseFire(w))
                        .param(3, (0.02 + 0.004 * a) * ((param & 1) == 0 ? 1 : -1)).param(4, lighthouseLasts(a))
                        .param(5, 60).param(6, Math.max(1.2, box * 0.5 - 0.9));
            }
            default -> {
            }
        }
        field.creating = 1f;
    }

    /** Runs the parts that summon entities or strike where the fighters stand right now. */
    static void tick(PanoptesEntity boss, ServerLevel level, int action, int age, List<ServerPlayer> fighters,
                     long now) {
        PanoptesHazards field = boss.hazards();
        boolean first = (boss.actionParam() & PanoptesView.ACTION_FIRST) != 0;
        field.creating = first ? SOFT : 1f;
        int a = Mth.clamp(boss.act(), 0, 3);
        switch (action) {
            case PanoptesView.ACT_RECURSION -> {
                if (age == 1) fragments(boss, level, Math.min(14, 6 + 2 * a + 2 * Math.max(0, fighters.size() - 1)));
            }
            case PanoptesView.ACT_ECHOES -> {
                if (age == 1) echoes(boss, level, fighters, now);
            }
            case PanoptesView.ACT_STARS -> {
                // One to three stars by fighter count, one more from act 3, as the suns lock fires them.
                if (age == 1) launchStars(boss, level, fighters,
                        Math.min(3, Math.max(1, fighters.size())) + (a >= 3 ? 1 : 0), now);
            }
            case PanoptesView.ACT_GUARDIANS -> {
                if (age == 1) guardians(boss, level, fighters.size());
            }
            case PanoptesView.ACT_STARFALL -> {
                // A star falls near every fighter every 9 ticks.
                if (age < 2 || (age - 2) % 9 != 0 || (age - 2) / 9 >= starWaves(a)) break;
                int fall = starFall(first);
                for (ServerPlayer p : fighters) {
                    double x = p.getX() + (level.random.nextDouble() - 0.5) * 5.0;
                    double z = p.getZ() + (level.random.nextDouble() - 0.5) * 5.0;
                    double y = PanoptesGround.stand(level, x, p.getY() + 2.0, z, 24, p.getY());
                    field.add(PanoptesHazard.SHARD, now, fall + 16).at(x, y, z)
                            .param(0, 3.2).param(1, fall).param(2, 1)
                            .param(3, x + (level.random.nextDouble() - 0.5) * 40.0).param(4, y + 70.0)
                            .param(5, z + (level.random.nextDouble() - 0.5) * 40.0);
                }
            }
            case PanoptesView.ACT_ECLIPSE -> {
                // A ring falls from the eclipse onto every fighter's spot and spreads from it.
                if (age < 34 || (age - 34) % 26 != 0 || (age - 34) / 26 >= eclipseWaves(a)) break;
                for (ServerPlayer p : fighters) {
                    double y = PanoptesGround.stand(level, p.getX(), p.getY() + 0.5, p.getZ(), 24, p.getY());
                    field.add(PanoptesHazard.RING, now + 20, 26).at(p.getX(), y, p.getZ())
                            .param(0, 0.8).param(1, 0.9).param(2, 1.0).param(3, 20).param(4, 1).param(6, 1);
                }
            }
            case PanoptesView.ACT_REWRITE -> {
                // The space where each fighter stands cracks and is rewritten as void.
                if (age < 2 || (age - 2) % 18 != 0 || (age - 2) / 18 >= rewriteWaves(a)) break;
                for (ServerPlayer p : fighters) {
                    field.add(PanoptesHazard.REWRITE, now, rewriteAt(first) + 18 + 6).at(p.getBoundingBox().getCenter())
                            .param(0, 2.2 + 0.3 * a).param(1, rewriteAt(first)).param(2, 18);
                }
            }
            default -> {
            }
        }
        field.creating = 1f;
    }

    /** Breaks the attack off: hazards and summons are cleared by the caller; an eclipse lifts. */
    static void abort(PanoptesEntity boss, ServerLevel level, int action, List<ServerPlayer> watchers) {
        if (action == PanoptesView.ACT_ECLIPSE) {
            for (ServerPlayer p : watchers) PanoptesScreen.send(p, PanoptesScreen.DARK, 0);
        }
    }

    // ── Summons ────────────────────────────────────────────────────────────

    /** Fragments spiral out of the core, then hunt. */
    private static void fragments(PanoptesEntity boss, ServerLevel level, int count) {
        Vec3 c = boss.core();
        int seed = level.random.nextInt();
        for (int i = 0; i < count; i++) {
            PanoptesFragmentEntity fragment = ModEntities.PANOPTES_FRAGMENT.get().create(level);
            if (fragment == null) continue;
            fragment.moveTo(c.x, c.y, c.z, 0f, 0f);
            fragment.setup(boss, i, count, seed + i);
            fragment.soften(boss.hazards().creating);
            level.addFreshEntity(fragment);
        }
        boss.playThrone(ModSoundsThrone.RECURSION, c.x, c.y, c.z, 6f, 1f);
    }

    /** Every fighter without an echo gets one, where they stood a little while ago. */
    private static void echoes(PanoptesEntity boss, ServerLevel level, List<ServerPlayer> fighters, long now) {
        AABB area = boss.fightBox().inflate(16.0);
        for (ServerPlayer p : fighters) {
            if (PanoptesEchoEntity.countFor(level, area, p.getUUID()) > 0) continue;
            PanoptesEchoEntity echo = ModEntities.PANOPTES_ECHO.get().create(level);
            if (echo == null) continue;
            Vec3 at = PanoptesEchoEntity.trailAt(p.getUUID(), now - PanoptesEchoEntity.DELAY_START, p.position());
            echo.moveTo(at.x, at.y, at.z, p.getYRot(), 0f);
            echo.setup(boss, p);
            echo.soften(boss.hazards().creating);
            level.addFreshEntity(echo);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1, at.z, 30, 0.3, 0.8, 0.3, 0.05);
            boss.playThrone(ModSoundsThrone.ECHO, at.x, at.y + 1, at.z, 2f, 0.8f);
        }
    }

    /** The Void Guardians take up their stations, once an act from act three on. */
    private static void guardians(PanoptesEntity boss, ServerLevel level, int fighters) {
        if (!boss.mayCallGuards(level)) return;
        int called = 0;
        for (int i = 0; i < Math.min(4, 1 + fighters); i++) {
            if (VoidGuardianEntity.summonForPanoptes(level, boss, i, null) != null) called++;
        }
        if (called > 0) boss.guardsCalled();
    }

    /** Summoning circles on the ground around home, each bringing out a recruit. */
    static void summonWave(PanoptesEntity boss, ServerLevel level, int size, long now) {
        Vec3 home = boss.home();
        double floor = boss.floorY();
        int kinds = ArchetypeKind.values().length;
        double turn = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < size; i++) {
            double a = turn + i * Math.PI * 2.0 / size;
            double r = 12.0 + level.random.nextDouble() * 14.0;
            double x = home.x + Math.sin(a) * r, z = home.z - Math.cos(a) * r;
            // Staggered so the last recruit is out before the suns lock first counts them.
            boss.hazards().add(PanoptesHazard.SUMMON, now + i * 6L, SUMMON_AT + 8)
                    .at(x, PanoptesGround.stand(level, x, floor + 16.0, z, 48, floor), z)
                    .param(0, 1.6).param(1, SUMMON_AT).param(2, level.random.nextInt(kinds));
        }
        boss.playThrone(ModSoundsThrone.SUMMON, home.x, floor + 2.0, home.z, 8f, 1f);
    }

    /** Stars leave the core, each homing on a fighter; a star sent back strikes the god. */
    static void launchStars(PanoptesEntity boss, ServerLevel level, List<ServerPlayer> fighters, int count, long now) {
        Vec3 c = boss.core();
        double out = PanoptesEntity.boxSize(boss.form()) * 0.5 + 2.5;
        double turn = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            PanoptesStarEntity star = ModEntities.PANOPTES_STAR.get().create(level);
            if (star == null) continue;
            double a = turn + i * Math.PI * 2.0 / Math.max(1, count);
            star.moveTo(c.x + Math.sin(a) * out, c.y + 1.5, c.z - Math.cos(a) * out, 0f, 0f);
            ServerPlayer target = fighters.isEmpty() ? null : fighters.get(i % fighters.size());
            star.setup(boss, target, PanoptesStarEntity.SEEK_SPEED);
            star.soften(boss.hazards().creating);
            level.addFreshEntity(star);
        }
        boss.playThrone(ModSoundsThrone.STAR_LAUNCH, c.x, c.y, c.z, 6f, 0.8f);
    }
}
