/*
 * Runs timed white-hole events on the server, each passing through rising, pouring and bursting
 * phases. awaken builds an instance, whose begin sends the client effect packet, shuffles the
 * ground columns to green and schedules births, then adds it to a per-dimension list that the
 * server-tick listener walks once a tick. During the pour each tick pushes, burns and heals
 * entities, greens columns and bears creatures; the burst then sweeps an expanding wave and
 * finishes the greening before the hole marks itself done. The static RUNNING and SPARED maps are
 * shared by all holes and cleared when the server stops, and SPARED is read by a damage listener
 * that cancels fall-like damage. Greening and births only happen while the owner is online and
 * allowed to place blocks at the spot.
 */
package com.welnorex.divinity.hole;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.network.WhiteNovaBirthPayload;
import com.welnorex.divinity.network.WhiteNovaFxPayload;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.registry.ModTags;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A white hole awakened at a block, in two sizes: a {@code NOVA} or a {@code GREAT} nova.
 * It rises from its seat, pours out a field that pushes, heals and burns, births
 * animals and villagers and greens the ground around it, then bursts in a wave.
 */
public final class AwakenedWhiteHole {

    /**
     * Each kind selects one Size: NOVA uses the NOVA constants and GREAT uses GREAT_NOVA.
     */
    public enum Kind { NOVA, GREAT }

    // Everything that differs between the two kinds.
    private record Size(
        int grow,          // ticks the hole takes to rise
        double rise,       // blocks it rises above its seat
        int pour,          // ticks of the pouring phase
        int burst,         // ticks the burst wave takes to reach full size
        double reach,      // radius of the field and of the burst wave
        double life,       // radius of the greened ground
        double flown,      // scale of the burst's launch strength
        int animals,       // animals born at least
        int animalsMore,   // ... plus up to this many more
        float villagerChance, // chance of one villager
        int villagersMore, // extra villagers, with a 40% chance
        double fxRange,    // range within which players get the effect packets
        float burnEdge,    // pour damage at the edge of the field
        float burnHeart,   // ... and at its heart
        double pushEdge,   // push strength at the edge of the field
        double pushHeart,  // ... added towards the heart
        double pushMost,   // speed cap of the push
        double thrown,     // launch speed of newborns
        int beat           // ticks between pour sounds
    ) {
    }

    /**
     * A nova rises 8 blocks over 140 ticks, pours for 130 ticks, and its wave takes 40 ticks to
     * cover 48 blocks; at the earliest it finishes at age 140 + 130 + 40 + 20 = 330.
     */
    private static final Size NOVA = new Size(
        140, 8, 130, 40, 48, 24, 1.0,
        3, 3, 0.15f, 0, 200, 10f, 40f, 0.022, 0.11, 1.1, 0.45, 20
    );
    /**
     * A great nova finishes at age 300 + 360 + 100 + 20 = 780 at the earliest; its villagerChance
     * of 1.0 makes one villager certain, with one more at a 40% chance.
     */
    private static final Size GREAT_NOVA = new Size(
        300, 40, 360, 100, 170, 72, 1.35,
        10, 8, 1.0f, 1, 480, 30f, 300f, 0.02, 0.12, 1.6, 0.75, 30
    );

    // Burst damage of a nova at its core and at the edge of its reach.
    private static final float NOVA_NEAR = 480f;
    /**
     * burn lerps between these by distance over reach, so a nova's burst deals 285 at 24 of its 48
     * blocks.
     */
    private static final float NOVA_FAR = 90f;
    // Burst damage of a great nova: full within GREAT_FULL_REACH, fading to nothing at GREAT_BURN_REACH.
    private static final float GREAT_FULL = 18000f;
    /**
     * Between the two reaches damage falls linearly: at 77.5 blocks it is 18000 × 32.5 / 65 =
     * 9000.
     */
    private static final double GREAT_FULL_REACH = 45;
    private static final double GREAT_BURN_REACH = 110;

    /**
     * Ticks of fall-like damage immunity granted by the burst, and added to a newborn's push-free
     * time.
     */
    private static final int SPARED_FALL = 260;

    /**
     * Ticks after birth during which the pour does not push a newborn, so its launch is not
     * cancelled out.
     */
    private static final int NEWBORN = 80;

    /**
     * Most columns greened in one tick, which spreads block changes over many ticks.
     */
    private static final int COLUMNS_A_TICK = 200;

    /**
     * Most trees grown in one tick; spring resets the counter at each call.
     */
    private static final int TREES_A_TICK = 4;

    private static final int SIGHT_EVERY = 20;

    /**
     * Holes per dimension; tickAll drops a dimension's list once all its holes are done or its
     * level is gone.
     */
    private static final Map<ResourceKey<Level>, List<AwakenedWhiteHole>> RUNNING = new HashMap<>();

    // entity uuid to the game time until which it takes no fall, wall, cactus or berry damage
    private static final Map<UUID, Long> SPARED = new HashMap<>();

    private final ServerLevel level;
    private final Kind kind;
    private final Size size;
    private final Vec3 seat;
    private final Vec3 core; // where the hole rests after rising
    /**
     * Kept as a UUID so owner() can look the player up each time and get null while they are
     * offline.
     */
    @Nullable
    private final UUID owner;
    /**
     * The level's own random source, shared with the rest of the level.
     */
    private final net.minecraft.util.RandomSource random;

    // shuffled [x, z] columns of the greened ground
    private final List<long[]> columns = new ArrayList<>();
    /**
     * Index of the next column to grow; tick only lets the hole finish once it reaches
     * columns.size(), and spring jumps it there when no owner is online.
     */
    private int nextColumn;
    private final List<int[]> births = new ArrayList<>(); // [tick, 0=animal/1=villager]
    /**
     * Births are sorted by tick, so bear only has to look at this index.
     */
    private int nextBirth;

    // line of sight to the core, cached per entity and rechecked every 20 ticks
    private final IntOpenHashSet reachable = new IntOpenHashSet();
    /**
     * Ids whose sight has been checked at least once; together with reachable it forms the sight
     * cache in reaches.
     */
    private final IntOpenHashSet lookedAt = new IntOpenHashSet();
    // entity id to the game time until which the newborn is not pushed
    private final Int2LongOpenHashMap newborn = new Int2LongOpenHashMap();

    // entities the burst wave has already reached
    private final IntOpenHashSet touched = new IntOpenHashSet();

    /**
     * Incremented at the start of each tick, so the first tick sees 1.
     */
    private int age;
    /**
     * The wave radius reached on the previous tick.
     */
    private double waveBefore;
    private int treesThisTick; // capped at TREES_A_TICK
    /**
     * Set by tick; tickAll removes done holes after ticking them.
     */
    private boolean done;

    /**
     * The seat is the block centre passed through SableCompat.toWorld; the core is then worked out
     * from it by roofed.
     */
    private AwakenedWhiteHole(ServerLevel level, BlockPos pos, Kind kind, @Nullable ServerPlayer by) {
        this.level = level;
        this.kind = kind;
        this.size = kind == Kind.NOVA ? NOVA : GREAT_NOVA;
        this.seat = SableCompat.toWorld(level, Vec3.atCenterOf(pos));
        this.core = roofed(level, seat, size.rise);
        this.owner = by == null ? null : by.getUUID();
        this.random = level.random;
    }

    /** The seat raised by {@code rise}, or stopped below the first block in the way. */
    private static Vec3 roofed(ServerLevel level, Vec3 seat, double rise) {
        // The ray looks 1.5 blocks beyond the full rise so the core stays 1.5 below any ceiling:
        // with seat y 64.5, rise 8 and a hit at y 70, the core ends at 68.5.
        Vec3 top = seat.add(0, rise + 1.5, 0);
        var hit = SableCompat.clip(level, new ClipContext(
            seat, top, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS) {
            return seat.add(0, rise, 0);
        }
        // Math.max keeps the core from ever sitting below the seat when the hit is very close.
        return new Vec3(seat.x, Math.max(seat.y, hit.getLocation().y - 1.5f), seat.z);
    }

    /**
     * Has to run once at setup; without it no hole ever ticks and SPARED has no effect on damage.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
            event -> tickAll(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            RUNNING.clear();
            SPARED.clear();
        });
        // Spared entities take no fall, wall, cactus or berry damage until their time runs out.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingIncomingDamageEvent.class, event -> {
            // Cheap exit for the common case where nothing is spared.
            if (SPARED.isEmpty()) {
                return;
            }
            var until = SPARED.get(event.getEntity().getUUID());
            // The comparison is inclusive, so protection lasts through the tick stored as the end
            // time.
            if (until == null || event.getEntity().level().getGameTime() > until) {
                return;
            }
            var harm = event.getSource();
            if (harm.is(DamageTypeTags.IS_FALL) || harm.is(DamageTypes.IN_WALL)
                || harm.is(DamageTypes.FLY_INTO_WALL) || harm.is(DamageTypes.CACTUS)
                || harm.is(DamageTypes.SWEET_BERRY_BUSH)) {
                event.setCanceled(true);
            }
        });
        TinyHoles.registerSanctuary();
    }

    /** Whether {@code by} may place a block here, which an {@link #awaken} here needs. */
    public static boolean canAwaken(ServerLevel level, BlockPos pos, @Nullable Entity by) {
        // onBlockPlace returns true when the place event is cancelled, so the negation means
        // placing is allowed.
        return !EventHooks.onBlockPlace(by, BlockSnapshot.create(level.dimension(), level, pos), Direction.UP);
    }

    /** Awakens a hole of this {@code kind} here; a great nova awards {@code by} its advancement. */
    public static void awaken(ServerLevel level, BlockPos pos, Kind kind, @Nullable ServerPlayer by) {
        // begin runs before the hole joins RUNNING, so its first tick comes on the next server
        // tick.
        AwakenedWhiteHole hole = new AwakenedWhiteHole(level, pos, kind, by);
        hole.begin();
        if (by != null && kind == Kind.GREAT) {
            DivinityAdvancements.award(by, "great_nova");
        }
        RUNNING.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(hole);
    }

    private static void tickAll(net.minecraft.server.MinecraftServer server) {
        // Every 200 overworld ticks, entries that ran out more than 24000 ticks ago are dropped,
        // so an expired entry can stay in the map for a while.
        if (!SPARED.isEmpty() && server.overworld().getGameTime() % 200L == 0) {
            long now = server.overworld().getGameTime();
            SPARED.values().removeIf(until -> until < now - 24000L);
        }
        if (RUNNING.isEmpty()) {
            return;
        }
        var it = RUNNING.entrySet().iterator();
        while(it.hasNext()) {
            var entry = it.next();
            // A dimension that is no longer loaded loses its holes without finishing them.
            if (server.getLevel(entry.getKey()) == null) {
                it.remove();
                continue;
            }
            // iterate a copy so a hole can be added while ticking
            for (AwakenedWhiteHole hole : new ArrayList<>(entry.getValue())) {
                hole.tick();
            }
            // Finished holes are removed after the loop, not while iterating the copy.
            entry.getValue().removeIf(hole -> hole.done);
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    private void begin() {
        // The packet carries the kind as 0 or 1 together with all phase lengths and radii, so the
        // client can play the whole effect from this one message.
        send(new WhiteNovaFxPayload(kind == Kind.NOVA ? 0 : 1, seat, core,
            size.grow, size.pour, size.burst, (float) size.reach, (float) size.life));
        sound(SoundEvents.BEACON_ACTIVATE, seat, 6, 1.3f);
        sound(SoundEvents.AMETHYST_BLOCK_RESONATE, seat, 4, 0.8f);
        sound(ModSounds.GEM_LIGHT_PLACE.get(), seat, 4, 1.0f);

        // every column within the life radius, in random order
        int r = Mth.ceil(size.life);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz <= size.life * size.life) {
                    columns.add(new long[]{Mth.floor(seat.x) + dx, Mth.floor(seat.z) + dz});
                }
            }
        }
        // Shuffled so the greening appears scattered over the whole disc instead of sweeping row
        // by row.
        java.util.Collections.shuffle(columns, new java.util.Random(random.nextLong()));
        // A nova bears 3 to 6 animals, a great nova 10 to 18.
        int animals = size.animals + random.nextInt(size.animalsMore + 1);
        // A nova gets at most one villager, at 15%; a great nova always one, plus one more at 40%.
        int villagers = (random.nextFloat() < size.villagerChance ? 1 : 0)
            + (size.villagersMore > 0 && random.nextFloat() < 0.4f ? size.villagersMore : 0);
        for (int i = 0; i < animals + villagers; i++) {
            // Birth ticks fall between 12% and 95% of the pour: for a nova's 130 ticks that is
            // tick 15 to 123; the second value marks animal or villager by index.
            births.add(new int[]{(int) (size.pour * (0.12f + 0.83f * random.nextFloat())), i < animals ? 0 : 1});
        }
        // Sorting by tick lets bear release births in order with a single index.
        births.sort((a, b) -> Integer.compare(a[0], b[0]));
    }

    private void tick() {
        age++;
        // While rising the hole only chimes; nothing in the world is touched.
        if (age < size.grow) {
            // rising: a chime every second, climbing in pitch
            if (age % 20 == 0) {
                // Pitch climbs from 0.6 towards 1.8 as age nears grow.
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, here(), 4, 0.6f + 1.2f * (float) age / size.grow);
            }
            return;
        }
        // t counts ticks into the pour and keeps growing through the burst.
        int t = age - size.grow;
        // Only the chunk at the core is checked; when it is unloaded the phases still run on, but
        // nothing is pushed, grown or born.
        boolean loaded = level.hasChunkAt(BlockPos.containing(core));

        if (t < size.pour) {
            float loud = kind == Kind.NOVA ? 10 : 24;

            if (t == 0) {
                sound(SoundEvents.BEACON_POWER_SELECT, core, loud, 1.4f);
                sound(SoundEvents.CONDUIT_ACTIVATE, core, loud, 1.2f);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, core, loud * 0.8f, 1.2f);
            }

            // The beat differs per kind: every 20 ticks for a nova, every 30 for a great nova.
            if (t % size.beat == 0) {
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, core, loud * 0.7f, 0.7f + 0.8f * t / size.pour);
                sound(SoundEvents.BEACON_AMBIENT, core, loud * 0.6f, 1.6f);
            }

            if (t % 50 == 25) {
                sound(SoundEvents.BELL_RESONATE, core, loud * 0.5f, 1.5f);
            }
            if (loaded) {
                // Births happen after the push in the same tick, and newborns are then kept out of
                // the push by their newborn entry.
                pour(t);
                spring(t);
                bear(t);
            }
            return;
        }

        // b counts ticks since the pour ended; burst plays its sounds and launches ships only at b
        // == 0.
        int b = t - size.pour;
        if (b == 0) {
            burst();
        }

        if (b <= size.burst) {
            // The wave grows linearly: a nova at b = 20 has reached 24 of its 48 blocks.
            double wave = size.reach * b / (double) size.burst;
            if (loaded) {
                sweep(waveBefore, wave);
            }
            waveBefore = wave;
        }
        if (loaded) {
            // Integer.MAX_VALUE lifts spring's target to every column, so remaining greening
            // continues at up to 200 columns a tick after the pour.
            spring(Integer.MAX_VALUE);
        }

        // The hole lingers at least 20 ticks after the wave is full and until all columns are
        // used.
        if (b >= size.burst + 20 && nextColumn >= columns.size()) {
            done = true;
        }
        // While the core's chunk is unloaded spring is never called, so nextColumn can stall; this
        // cap ends the hole regardless.
        if (b >= size.burst + 1200) {
            done = true; // safety net
        }
    }

    /** Where the rising hole is: up from the seat to the core, eased. */
    private Vec3 here() {
        // Smoothstep makes the rise start and stop gently: halfway through it is at 0.5, a quarter
        // through at 0.156.
        double f = Mth.clamp(age / (double) size.grow, 0, 1);
        f = f * f * (3 - 2 * f); // smoothstep
        return seat.add(0, (core.y - seat.y) * f, 0);
    }

    private void burst() {
        float loud = kind == Kind.NOVA ? 12 : 32;

        if (level.hasChunkAt(BlockPos.containing(core))) {
            // Launch strengths scale with flown: 2.2 and 0.6 for a nova, 2.97 and 0.81 for a great
            // nova.
            SableCompat.burstShips(level, core, size.reach, 2.2 * size.flown, 0.6 * size.flown);
        }
        sound(SoundEvents.TOTEM_USE, core, loud, 0.7f);
        sound(SoundEvents.PLAYER_LEVELUP, core, loud, 0.5f);
        sound(SoundEvents.GENERIC_EXPLODE.value(), core, loud * 0.6f, 1.5f);
        sound(SoundEvents.BEACON_DEACTIVATE, core, loud * 0.5f, 1.8f);
    }

    @Nullable
    private ServerPlayer owner() {
        // Null when the hole has no owner or the owner is offline, which also stops greening and
        // births.
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    /** Holy light damage, credited to the owner when online. */
    private void purify(LivingEntity dark, float damage, @Nullable ServerPlayer by) {
        // Zero or negative damage is skipped, such as burn beyond a great nova's burn reach.
        if (damage <= 0) {
            return;
        }
        if (by != null) {
            dark.setLastHurtByPlayer(by);
        }
        // Clearing the hurt cooldown lets every hit land, even when hits come faster than the
        // cooldown would allow.
        dark.invulnerableTime = 0;
        dark.hurt(ModDamageTypes.holyLight(level), damage);
    }

    /** Whether the entity is less than 64 blocks above the ground beneath it. */
    private boolean overGround(Entity e) {
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
            Mth.floor(e.getX()), Mth.floor(e.getZ()));
        // A column with nothing above the build floor counts as no ground; an entity at y 120 over
        // ground at 60 is 60 up and still counts as over ground.
        return top > level.getMinBuildHeight() && e.getY() - top < 64;
    }

    private boolean reaches(Entity e, long now) {
        int id = e.getId();
        // The first query for an id always checks sight; after that the check is redone only when
        // (now + id) is a multiple of 20, so the checks are spread across ticks by id.
        if (!lookedAt.add(id) && Math.floorMod(now + id, 20) != 0) {
            return reachable.contains(id);
        }
        // The result is cached in reachable and served until this id's next recheck tick.
        boolean seen = TinyHoles.reaches(level, core, e);
        if (seen) {
            reachable.add(id);
        } else {
            reachable.remove(id);
        }
        return seen;
    }

    // The pouring field: burns enemies, heals and spares the living, cures zombie villagers
    // and pushes everything in sight of the core outwards.
    private void pour(int t) {
        ServerPlayer by = owner();
        long now = level.getGameTime();
        // The field strengthens from 0.25 during the first 15 ticks of the pour to full at tick
        // 60; at t = 30 it is 0.5.
        float grown = Mth.clamp(t / 60f, 0.25f, 1f);
        // Burning happens every 10 ticks and healing every 20.
        boolean burnNow = t % 10 == 0;
        boolean healNow = t % 20 == 0;
        double reach = size.reach;
        SableCompat.fieldShips(level, core, reach,
            size.pushEdge * grown, size.pushHeart * grown, size.pushMost, false);
        // The box is a cube around the core; the spherical test by bounding-box centre comes next.
        // Creative players, spectators and dead entities are left out here.
        for (Entity e : level.getEntities((Entity) null, new AABB(core, core).inflate(reach),
            candidate -> candidate.isAlive() && !candidate.isSpectator()
                && (!(candidate instanceof Player p) || !p.isCreative())
                && (candidate instanceof LivingEntity || candidate instanceof ItemEntity
                || candidate instanceof ExperienceOrb))) {
            Vec3 at = e.getBoundingBox().getCenter();
            double d = at.distanceTo(core);
            // Distance is tested first so the sight check runs only for entities inside the field.
            if (d > reach || !reaches(e, now)) {
                continue;
            }
            if (e instanceof LivingEntity le) {
                // Armor stands and bosses are neither harmed nor pushed.
                if (le instanceof ArmorStand || boss(le)) {
                    continue;
                }
                // Zombie villagers are cured and not pushed.
                if (le instanceof ZombieVillager v) {
                    WhiteHoleTrophy.cureNow(v, level, owner);
                    continue;
                }
                if (le instanceof Enemy) {
                    // Half of the lerped value, every 10 ticks: a nova burns 20 at its heart and 5
                    // at the edge. Creatures of light are spared the burn but still pushed.
                    if (burnNow && !le.getType().is(ModTags.EntityTypes.CREATURES_OF_LIGHT)) {
                        purify(le, Mth.lerp((float) (1 - d / reach), size.burnEdge, size.burnHeart) * 0.5f, by);
                        le.igniteForSeconds(3);
                    }
                } else if (WhiteHoleTrophy.living(le)) {
                    spare(le, now + 100L);
                    if (healNow) {
                        // Regeneration V for 3 seconds, renewed every 20 ticks while in the field.
                        le.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 4, true, true, true));
                        le.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0, true, false, true));
                        WhiteHoleTrophy.cleanse(le);
                    }
                    if (!overGround(le)) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // containsKey is tested first because get on a missing id returns the map's default of
            // 0.
            if (newborn.containsKey(e.getId()) && newborn.get(e.getId()) > now) {
                continue;
            }
            // Closeness is 1 at the core and 0 at the edge of the field.
            push(e, at, 1 - d / reach, grown);
        }
    }

    private void push(Entity e, Vec3 at, double closeness, float grown) {
        // Strength rises with the square of closeness: a nova at closeness 0.5 and full field
        // gives 0.022 + 0.11 × 0.25 = 0.0495 per tick.
        double strength = (size.pushEdge + size.pushHeart * closeness * closeness) * grown;
        Vec3 flat = new Vec3(at.x - core.x, 0, at.z - core.z);
        if (flat.lengthSqr() < 0.01) {
            // right on the axis: a fixed direction per entity
            double a = e.getId() * 2.3999632297;
            flat = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        flat = flat.normalize();
        Vec3 v = e.getDeltaMovement();
        // Only the inner 40% of the field (closeness above 0.6) also lifts.
        double vy = closeness > 0.6 ? v.y + strength * 0.35 : v.y;
        Vec3 pushed = new Vec3(v.x + flat.x * strength, vy, v.z + flat.z * strength);
        double speed = pushed.length();
        // The whole velocity is scaled down to the cap, so a nova never leaves anything faster
        // than 1.1 per tick by pushing.
        if (speed > size.pushMost) {
            pushed = pushed.scale(size.pushMost / speed);
        }
        e.setDeltaMovement(pushed);
        e.hasImpulse = true;
        // Players' motion is controlled by their client, so the flag makes the server send the new
        // velocity.
        if (e instanceof Player) {
            e.hurtMarked = true;
        }
    }

    private static void spare(Entity e, long until) {
        // Keeping the later end time means a short grant never cuts a longer one short.
        SPARED.merge(e.getUUID(), until, Math::max);
    }

    private void sweep(double from, double to) {
        ServerPlayer by = owner();
        // Living creatures the wave reaches are spared for 260 ticks from now, covering the fall
        // after being blown.
        long until = level.getGameTime() + SPARED_FALL;
        // each entity is hit once, when the wave first reaches it
        for (Entity e : level.getEntities((Entity) null, new AABB(core, core).inflate(to),
            candidate -> candidate.isAlive() && !candidate.isSpectator()
                && (candidate instanceof LivingEntity || candidate instanceof ItemEntity
                || candidate instanceof ExperienceOrb))) {
            Vec3 at = e.getBoundingBox().getCenter();
            double d = at.distanceTo(core);
            // Each entity is handled once per hole; touched replaces any use of the inner radius.
            if (d > to || touched.contains(e.getId())) {
                continue;
            }
            // Marked before the sight check, so an entity out of sight when the wave first reaches
            // it is never retried.
            touched.add(e.getId());
            if (!TinyHoles.reaches(level, core, e)) {
                continue;
            }
            if (e instanceof LivingEntity le) {
                if (e instanceof ArmorStand || boss(le)) {
                    continue;
                }
                if (!(le instanceof Enemy) && !WhiteHoleTrophy.living(le)) {
                    continue;
                }
                // Creative players are checked after they are marked touched, so they are also
                // never retried.
                if (le instanceof Player pl && pl.isCreative()) {
                    continue;
                }
                // Enemies are blown at any height; other living things only when near the ground.
                if (le instanceof Enemy || overGround(le)) {
                    blow(e, at, d);
                }
                // A zombie villager is an enemy, so it has already been blown; it is then cured
                // instead of burned.
                if (le instanceof ZombieVillager v) {
                    WhiteHoleTrophy.cureNow(v, level, owner);
                    continue;
                }
                if (le instanceof Enemy) {
                    float burn = burn(d);
                    // Creatures of light are blown but not burned.
                    if (burn > 0 && !le.getType().is(ModTags.EntityTypes.CREATURES_OF_LIGHT)) {
                        purify(le, burn, by);
                        le.igniteForSeconds(4);
                    }
                    continue;
                }
                // Everything still here is living and not an enemy: fully healed, spared, and
                // given Regeneration II for 30 or 60 seconds.
                spare(le, until);
                le.setHealth(le.getMaxHealth());
                le.clearFire();
                WhiteHoleTrophy.cleanse(le);
                le.addEffect(new MobEffectInstance(MobEffects.REGENERATION, kind == Kind.NOVA ? 600 : 1200, 1));
                le.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300, 0));
                continue;
            }
            // Items and experience orbs are always blown outwards.
            blow(e, at, d);
        }
    }

    /** Bosses are neither harmed nor moved by the hole. */
    static boolean boss(LivingEntity living) {
        return living.getType().is(Tags.EntityTypes.BOSSES);
    }

    private float burn(double distance) {
        if (kind == Kind.NOVA) {
            // The ratio is capped at 1 so distances beyond reach still deal NOVA_FAR.
            return Mth.lerp((float) Math.min(1, distance / size.reach), NOVA_NEAR, NOVA_FAR);
        }
        if (distance <= GREAT_FULL_REACH) {
            return GREAT_FULL;
        }
        if (distance >= GREAT_BURN_REACH) {
            return 0;
        }
        // Between the two reaches damage falls linearly to zero.
        return (float) (GREAT_FULL * (GREAT_BURN_REACH - distance) / (GREAT_BURN_REACH - GREAT_FULL_REACH));
    }

    private void blow(Entity e, Vec3 at, double distance) {
        Vec3 away = at.subtract(core);
        Vec3 flat = new Vec3(away.x, 0, away.z);
        // Right on the axis a random horizontal direction is chosen, since the offset has no
        // usable direction.
        if (flat.lengthSqr() < 1.0E-4) {
            double a = random.nextDouble() * Math.PI * 2;
            flat = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        flat = flat.normalize();

        // Strength goes from 2.2 at the core to 0.6 at the edge, times flown; the upward part is
        // 0.35 + 0.25 × strength, 0.9 at a nova's core.
        double strength = (0.6 + 1.6 * (1 - Math.min(1, distance / size.reach))) * size.flown;
        e.setDeltaMovement(e.getDeltaMovement().add(flat.x * strength, 0.35 + 0.25 * strength, flat.z * strength));
        e.hasImpulse = true;
        // Unlike the pour's push, every blown entity is flagged, not just players.
        e.hurtMarked = true;
    }

    /** Grows the shuffled columns, more of them as the pour goes on and the rest after it.
     *  Nothing grows without the owner online. */
    private void spring(int t) {
        ServerPlayer by = owner();
        // Without an owner every column is marked used, so greening is given up for good even if
        // the owner comes back, and the hole can finish.
        if (by == null) {
            nextColumn = columns.size();
            return;
        }
        // The target follows a curve slightly steeper than linear: halfway through a pour of about
        // 1800 columns, ceil(1800 × 0.5^1.15) is about 815 columns.
        int target = t >= size.pour ? columns.size()
            : (int) Math.ceil(columns.size() * Math.pow((t + 1) / (double) size.pour, 1.15));
        treesThisTick = 0;
        // At most 200 columns a tick, and never past the target or the list's end.
        for (int budget = COLUMNS_A_TICK; budget-- > 0 && nextColumn < Math.min(target, columns.size()); ) {
            long[] column = columns.get(nextColumn++);
            // nextColumn has already moved on, so a column that throws is not retried.
            try {
                grow((int) column[0], (int) column[1], by);
            } catch (RuntimeException ignored) {
                // a column that fails is skipped
            }
        }
    }

    /** One column: ripens the plant standing on it, or greens bare dirt and dresses it with plants. */
    private void grow(int x, int z, ServerPlayer by) {
        // Seat height is used only to check that the column's chunk is loaded.
        BlockPos probe = new BlockPos(x, Mth.floor(seat.y), z);
        if (!level.hasChunkAt(probe)) {
            return;
        }
        // The top non-leaves block; columns more than 40 blocks above or below the seat are
        // skipped.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (Math.abs(top - seat.y) > 40) {
            return;
        }
        BlockPos ground = new BlockPos(x, top, z);

        BlockPos above = ground.above();
        BlockState soil = level.getBlockState(ground);
        BlockState over = level.getBlockState(above);
        // Columns that TinyHoles.clearTo rejects are left untouched.
        if (!TinyHoles.clearTo(level, core, above)) {
            return;
        }
        // An existing plant other than grass is only ripened; the column never gets new plants.
        if (!over.isAir() && over.getBlock() instanceof BonemealableBlock plant && !over.is(Blocks.GRASS_BLOCK)) {
            // saplings and mushrooms grow into trees, so they count against the tree cap
            boolean big = over.is(BlockTags.SAPLINGS) || over.getBlock() instanceof net.minecraft.world.level.block.MushroomBlock;
            // Tree-forming plants need both a free slot under the tree cap and room for the tree.
            if (allowed(above, by) && (!big || treesThisTick < TREES_A_TICK && roomForTree(above, by))) {
                if (big) {
                    treesThisTick++;
                }
                ripen(above, plant);
            }
            return;
        }
        // New plants go only on dirt-tagged soil with air above, where the owner may build.
        if (!soil.is(BlockTags.DIRT) || !over.isAir() || !allowed(above, by)) {
            return;
        }
        // Plain, coarse and rooted dirt become grass; other dirt-tagged soil is kept as it is.
        if (soil.is(Blocks.DIRT) || soil.is(Blocks.COARSE_DIRT) || soil.is(Blocks.ROOTED_DIRT)) {
            level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }

        boolean shaded = !level.canSeeSky(above);
        float roll = random.nextFloat();
        // For a nova the bands are: tree below 0.035, flower or mushroom to 0.255, tall flower to
        // 0.305, petals to 0.345, grass or fern to 0.615, tall grass or large fern to 0.675, and
        // bare grass for the rest.
        float tree = kind == Kind.NOVA ? 0.035f : 0.022f;
        if (roll < tree && treesThisTick < TREES_A_TICK && roomForTree(above, by)) {
            treesThisTick++;
            plantTree(above);
        } else if (roll < tree) { // no room for a tree: a flower instead
            place(above, flower());
        } else if (roll < tree + 0.22f) {
            place(above, shaded && random.nextBoolean() ? mushroom() : flower());
        } else if (roll < tree + 0.27f) {
            placeTall(above, tallFlower());
        } else if (roll < tree + 0.31f) {
            place(above, petals());
        } else if (roll < tree + 0.58f) {
            place(above, random.nextInt(5) == 0 ? Blocks.FERN.defaultBlockState() : Blocks.SHORT_GRASS.defaultBlockState());
        } else if (roll < tree + 0.64f) {
            placeTall(above, random.nextBoolean() ? Blocks.TALL_GRASS.defaultBlockState() : Blocks.LARGE_FERN.defaultBlockState());
        } else {
            return; // bare grass
        }
        // Particles show on about one greened column in eight.
        if (random.nextInt(8) == 0) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x + 0.5, top + 1.4, z + 0.5, 3, 0.3, 0.3, 0.3, 0);
        }
    }

    /** Room for a tree: loaded chunks around, no living thing where the trunk goes,
     *  and building allowed around the spot. */
    private boolean roomForTree(BlockPos pos, ServerPlayer by) {
        // Chunks within 12 blocks must be loaded before a tree may grow.
        if (!level.hasChunksAt(pos.offset(-12, 0, -12), pos.offset(12, 0, 12))) {
            return false;
        }
        // The trunk box is 3 × 9 × 3 blocks around and above the spot.
        AABB trunk = new AABB(pos.getX() - 1d, pos.getY(), pos.getZ() - 1d,
            pos.getX() + 2d, pos.getY() + 9d, pos.getZ() + 2d);
        if (!level.getEntitiesOfClass(LivingEntity.class, trunk, Entity::isAlive).isEmpty()) {
            return false;
        }
        // Building is checked at nine points, 6 blocks apart, around the spot.
        for (int dx = -6; dx <= 6; dx += 6) {
            for (int dz = -6; dz <= 6; dz += 6) {
                if (!allowed(pos.offset(dx, 0, dz), by)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the owner may place a block here. */
    private boolean allowed(BlockPos pos, ServerPlayer by) {
        // Cancellation of the place event means the owner may not build here.
        return !EventHooks.onBlockPlace(by, BlockSnapshot.create(level.dimension(), level, pos), Direction.UP);
    }

    /** Bring a growing plant towards maturity by its own bonemeal. */
    private void ripen(BlockPos pos, BonemealableBlock plant) {
        // Only crops, stems, berry bushes, saplings, mushrooms and azaleas ripen; grass, flowers
        // and other bonemealable blocks are left as they are.
        if (!(plant instanceof net.minecraft.world.level.block.CropBlock)
            && !(plant instanceof net.minecraft.world.level.block.StemBlock)
            && !(plant instanceof net.minecraft.world.level.block.SweetBerryBushBlock)
            && !(plant instanceof net.minecraft.world.level.block.SaplingBlock)
            && !(plant instanceof net.minecraft.world.level.block.MushroomBlock)
            && !(plant instanceof net.minecraft.world.level.block.AzaleaBlock)) {
            return;
        }
        // Up to 8 bonemeal steps, stopping once the block has changed into something else or can
        // no longer be bonemealed, as when a sapling has become a tree.
        for (int i = 0; i < 8; i++) {
            BlockState now = level.getBlockState(pos);
            if (!(now.getBlock() instanceof BonemealableBlock grows) || grows != plant || !grows.isValidBonemealTarget(level, pos, now)) {
                return;
            }
            grows.performBonemeal(level, random, pos, now);
        }
    }

    private void place(BlockPos pos, BlockState state) {
        // Blocks that could not survive here are not placed.
        if (state.canSurvive(level, pos)) {
            level.setBlock(pos, state, 3);
        }
    }

    private void placeTall(BlockPos pos, BlockState state) {
        // Tall plants need the block above to be free for their upper half.
        if (state.canSurvive(level, pos) && level.getBlockState(pos.above()).isAir()) {
            DoublePlantBlock.placeAt(level, state, pos, 3);
        }
    }

    private static final Block[] FLOWERS = {
        Blocks.DANDELION, Blocks.POPPY, Blocks.BLUE_ORCHID, Blocks.ALLIUM,
        Blocks.AZURE_BLUET, Blocks.RED_TULIP, Blocks.ORANGE_TULIP, Blocks.WHITE_TULIP,
        Blocks.PINK_TULIP, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.LILY_OF_THE_VALLEY,
        Blocks.TORCHFLOWER,
    };
    private static final Block[] TALL_FLOWERS = {
        Blocks.SUNFLOWER, Blocks.LILAC, Blocks.ROSE_BUSH, Blocks.PEONY,
    };
    /**
     * Duplicates weight the pick: cherry 3 of 14; azalea, flowering azalea, birch and oak 2 each;
     * the rest 1 each.
     */
    private static final Block[] SAPLINGS = {
        Blocks.CHERRY_SAPLING, Blocks.CHERRY_SAPLING, Blocks.CHERRY_SAPLING,
        Blocks.AZALEA, Blocks.AZALEA, Blocks.FLOWERING_AZALEA, Blocks.FLOWERING_AZALEA,
        Blocks.BIRCH_SAPLING, Blocks.BIRCH_SAPLING, Blocks.OAK_SAPLING, Blocks.OAK_SAPLING,
        Blocks.SPRUCE_SAPLING, Blocks.JUNGLE_SAPLING, Blocks.ACACIA_SAPLING,
    };

    private BlockState flower() {
        return FLOWERS[random.nextInt(FLOWERS.length)].defaultBlockState();
    }

    private BlockState tallFlower() {
        return TALL_FLOWERS[random.nextInt(TALL_FLOWERS.length)].defaultBlockState();
    }

    private BlockState mushroom() {
        return random.nextBoolean() ? Blocks.BROWN_MUSHROOM.defaultBlockState() : Blocks.RED_MUSHROOM.defaultBlockState();
    }

    private BlockState petals() {
        // Between 1 and 4 petals, facing a random horizontal direction.
        return Blocks.PINK_PETALS.defaultBlockState()
            .setValue(PinkPetalsBlock.AMOUNT, 1 + random.nextInt(4))
            .setValue(PinkPetalsBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(random));
    }

    /** Plants a random sapling and grows it into a tree at once; azaleas grow by their bonemeal. */
    private void plantTree(BlockPos pos) {
        Block sapling = SAPLINGS[random.nextInt(SAPLINGS.length)];
        BlockState state = sapling.defaultBlockState();
        if (!state.canSurvive(level, pos)) {
            return;
        }
        level.setBlock(pos, state, 3);
        // Stage 1 makes advanceTree grow the tree at once instead of just advancing the stage.
        if (sapling instanceof net.minecraft.world.level.block.SaplingBlock tree) {
            tree.advanceTree(level, pos, state.setValue(net.minecraft.world.level.block.SaplingBlock.STAGE, 1), random);
        } else if (sapling instanceof BonemealableBlock azalea && azalea.isValidBonemealTarget(level, pos, state)) {
            azalea.performBonemeal(level, random, pos, state);
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 12, 0.8, 1.2, 0.8, 0);
    }

    private void bear(int t) {
        // Every birth whose tick has come is released, so several can fall on the same tick.
        while (nextBirth < births.size() && births.get(nextBirth)[0] <= t) {
            boolean villager = births.get(nextBirth++)[1] == 1;
            ServerPlayer by = owner();
            BlockPos heart = BlockPos.containing(core);
            // A birth that comes while the owner is offline or barred at the core is used up, not
            // retried.
            if (by != null && allowed(heart, by)) {
                EntityType<?> type = villager ? EntityType.VILLAGER
                    : animalOf(BlockPos.containing(seat));
                if (type != null) {
                    born(type);
                }
            }
        }
    }

    private void born(EntityType<?> type) {
        Entity made = type.create(level);
        // Anything that is not a mob is discarded unspawned.
        if (!(made instanceof Mob mob)) {
            if (made != null) {
                made.discard();
            }
            return;
        }
        // The mob is centred vertically on the core with a random yaw.
        mob.moveTo(core.x, core.y - mob.getBbHeight() * 0.5, core.z, random.nextFloat() * 360, 0);
        // A mob that would spawn inside blocks is dropped.
        if (!level.noCollision(mob)) {
            mob.discard();
            return;
        }
        // Spawn finalisation may cancel the spawn, which is checked next.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(core)),
            MobSpawnType.TRIGGERED, null);
        if (mob.isSpawnCancelled()) {
            mob.discard();
            return;
        }
        // thrown out of the core in a random direction
        double a = random.nextDouble() * Math.PI * 2;
        // A nova throws newborns at 0.27 to 0.63 horizontally, a great nova at 0.45 to 1.05.
        double speed = size.thrown * (0.6 + 0.8 * random.nextDouble());
        mob.setDeltaMovement(Math.cos(a) * speed, 0.3 + random.nextDouble() * 0.3, Math.sin(a) * speed);
        mob.hasImpulse = true;
        long now = level.getGameTime();
        // Follow-up effects happen only if the mob actually entered the level.
        if (level.tryAddFreshEntityWithPassengers(mob) && mob.isAddedToLevel()) {
            // The spare lasts through the push-free time and the fall after it.
            spare(mob, now + NEWBORN + SPARED_FALL);
            newborn.put(mob.getId(), now + NEWBORN);
            send(new WhiteNovaBirthPayload(mob.getId(), core));
            sound(SoundEvents.AMETHYST_BLOCK_CHIME, core, kind == Kind.NOVA ? 6 : 14, 1.6f);
            sound(SoundEvents.ALLAY_ITEM_GIVEN, core, kind == Kind.NOVA ? 4 : 10, 0.9f);
        }
    }

    /** A random creature that spawns in the biome here, or null if there is none. */
    @Nullable
    private EntityType<?> animalOf(BlockPos at) {
        Holder<Biome> biome = level.getBiome(at);
        // Only the biome's CREATURE spawn list is used; getRandom picks by weight and gives an
        // empty result for an empty list.
        WeightedRandomList<MobSpawnSettings.SpawnerData> kinds = biome.value().getMobSettings().getMobs(MobCategory.CREATURE);
        var pick = kinds.getRandom(random);
        return pick.map(data -> data.type).orElse(null);
    }

    /** Sends the payload to every player within fxRange of the seat. */
    private void send(CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            // Distances are compared squared: a nova reaches players within 200 blocks of the
            // seat.
            if (player.position().distanceToSqr(seat) <= size.fxRange * size.fxRange) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
        // With no player given the sound goes to every nearby player, on the players' sound
        // channel.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
