package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.enchantment.DivineTargeting;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The Divinium bow's arrow.
 *
 * <p><b>Server-authoritative flight.</b> The shaft advances itself every server tick, and the client
 * extrapolates it along the last synced velocity between the positions it is told about.
 */
public class DiviniumBoltEntity extends Projectile {

    public static final double SPEED = 10.0;
    public static final double RANGE = 1_000.0;
    public static final float BASE_DAMAGE = 240.0F;
    public static final float DAMAGE_MULTIPLIER = 4.0F;
    public static final float BURST_FRACTION = 0.2F;
    public static final double BURST_RADIUS = 2.0;

    private static final double HIT_RADIUS = 0.3;
    /** Spacing of the world-border samples taken along a step. */
    private static final double BORDER_CHECK_STEP = 1.0;
    /** Ticks the bolt may sit without velocity before it is discarded. */
    private static final int MAX_HELD_TICKS = 600;
    /** Ticks the client keeps <em>advancing</em> the shaft past the last position it was told about. */
    private static final int QUIET_FLY = 12;
    /** Ticks without a received position after which the shaft counts as {@link #lost} and stops trailing. */
    private static final int QUIET_LOST = 14;

    private static final EntityDataAccessor<Vector3f> DATA_FROM =
            SynchedEntityData.defineId(DiviniumBoltEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_VELOCITY =
            SynchedEntityData.defineId(DiviniumBoltEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> DATA_CRITICAL =
            SynchedEntityData.defineId(DiviniumBoltEntity.class, EntityDataSerializers.BOOLEAN);

    /** Every bolt that is currently flying, added once the level has accepted it. */
    private static final List<DiviniumBoltEntity> FLYING = new ArrayList<>();

    private ItemStack weapon = ItemStack.EMPTY;
    private float draw = 1.0F;
    private boolean burning;

    /** Distance covered, for truncating the final step at {@link #RANGE}. */
    private double flown;
    /** Ticks spent without any velocity. */
    private int held;

    /** The game time of the last advance, so the bolt is stepped at most once per tick. */
    private long lastStep = Long.MIN_VALUE;
    /** Where the last two steps began, so a strike can be animated across the whole swept frame. */
    @Nullable private Vec3 stepFrom;
    @Nullable private Vec3 stepFromBefore;
    /** Body ids this bolt has already struck — one hit each. */
    private final IntSet struck = new IntOpenHashSet();

    /** (Client) where the shaft was last seen, for the drift trail. */
    @Nullable private Vec3 trail;
    /** (Client) ticks since a position was last received. */
    private int quiet;
    /** (Client) the extrapolated shaft ran into a block. */
    private boolean stopped;

    public DiviniumBoltEntity(EntityType<? extends DiviniumBoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /* ----------------------------------------------------------------------------------------- */
    /* Flight                                                                                     */
    /* ----------------------------------------------------------------------------------------- */

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> stepAll());
        // Clears bolts held from a server that is stopping, so none carry into the next one.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, e -> FLYING.clear());
    }

    @Nullable
    public static DiviniumBoltEntity shoot(ServerLevel level, Player shooter, ItemStack bow, float draw) {
        DiviniumBoltEntity bolt = new DiviniumBoltEntity(ModEntities.DIVINIUM_BOLT.get(), level);
        bolt.setOwner(shooter);
        // This is a single-item copy, so later changes to the shooter's stack do not alter this
        // bolt's enchantments.
        bolt.weapon = bow.copyWithCount(1);
        bolt.draw = Mth.clamp(draw, 0.0F, 1.0F);
        bolt.burning = enchantmentLevel(level, bolt.weapon, Enchantments.FLAME) > 0;

        Vec3 from = shooter.getEyePosition().subtract(0, 0.1, 0);
        Vec3 velocity = shooter.getViewVector(1.0F).normalize().scale(SPEED);
        bolt.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        bolt.setDeltaMovement(velocity);
        bolt.face(velocity);
        // Only a full draw is critical.
        bolt.entityData.set(DATA_CRITICAL, bolt.draw >= 1.0F);
        bolt.syncFlight(from, velocity);
        // The bolt joins FLYING only once the level has accepted it. A rejected bolt is never
        // stepped.
        if (!level.addFreshEntity(bolt)) return null;
        FLYING.add(bolt);
        return bolt;
    }

    private static int enchantmentLevel(ServerLevel level, ItemStack stack, ResourceKey<Enchantment> key) {
        Optional<Holder.Reference<Enchantment>> holder = level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT).getHolder(key);
        // This gives 0 when the enchantment is missing from the registry.
        return holder.map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, stack)).orElse(0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FROM, new Vector3f());
        builder.define(DATA_VELOCITY, new Vector3f());
        builder.define(DATA_CRITICAL, false);
    }

    /** Where the current leg of the flight began, as last synced. */
    public Vec3 from() {
        Vector3f f = entityData.get(DATA_FROM);
        return new Vec3(f.x, f.y, f.z);
    }

    public boolean critical() {
        return entityData.get(DATA_CRITICAL);
    }

    /** (Client) Whether no position has arrived for longer than {@link #QUIET_LOST} ticks. */
    public boolean lost() {
        return quiet > QUIET_LOST;
    }

    /** The shaft's current direction of flight, from the last synced velocity, or its facing if it has none. */
    public Vec3 heading() {
        Vector3f f = entityData.get(DATA_VELOCITY);
        Vec3 v = new Vec3(f.x, f.y, f.z);
        // With no velocity, the facing is used, so there is always a unit direction.
        return v.lengthSqr() < 1.0e-8 ? Vec3.directionFromRotation(-getXRot(), -getYRot()) : v.normalize();
    }

    private void syncFlight(Vec3 from, Vec3 velocity) {
        entityData.set(DATA_FROM, new Vector3f((float) from.x, (float) from.y, (float) from.z));
        entityData.set(DATA_VELOCITY, new Vector3f((float) velocity.x, (float) velocity.y, (float) velocity.z));
    }

    private void face(Vec3 d) {
        // Near-zero directions leave the current facing unchanged.
        if (d.lengthSqr() < 1e-8) return;
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        setYRot((float) (Mth.atan2(d.x, d.z) * Mth.RAD_TO_DEG));
        setXRot((float) (Mth.atan2(d.y, flat) * Mth.RAD_TO_DEG));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return this.weapon;
    }

    public Vec3[] lastSweep() {
        Vec3 now = position();
        // Falls back to the previous step start, then to the current position, before two steps
        // have run.
        Vec3 start = stepFromBefore != null ? stepFromBefore : (stepFrom != null ? stepFrom : now);
        return new Vec3[]{start, now};
    }

    /** Reserves {@code body} for this bolt; {@code true} exactly once per flight. */
    public boolean strikeOnce(Entity body) {
        // This returns true only for the first call with a given body.
        return struck.add(body.getId());
    }

    public float blowAgainst(ServerLevel level, Entity target, DamageSource source) {
        return withCritical(blow(level, target, source));
    }

    public DamageSource damageSource(ServerLevel level) {
        return source(level, getOwner());
    }

    /* --- advancement ------------------------------------------------------------------------ */

    private static void stepAll() {
        Iterator<DiviniumBoltEntity> it = FLYING.iterator();
        // Bolts are only collected here and stepped afterwards. Damage and events run during a
        // step and cannot then change FLYING while it is being iterated.
        List<DiviniumBoltEntity> due = new ArrayList<>();
        while (it.hasNext()) {
            DiviniumBoltEntity bolt = it.next();
            if (bolt.isRemoved() || !(bolt.level() instanceof ServerLevel)) {
                it.remove();
            } else if (bolt.lastStep != bolt.level().getGameTime()) {
                due.add(bolt);
            }
        }
        for (DiviniumBoltEntity bolt : due) {
            // Checked again, because earlier steps in this pass ran game logic after this bolt was
            // collected.
            if (bolt.isRemoved() || !(bolt.level() instanceof ServerLevel level)) continue;
            bolt.step(level);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // Whichever of this and the server tick listener comes first moves the bolt this tick.
            if (lastStep != level.getGameTime()) step(level);
            return;
        }
        fly();
        trail();
    }

    /** Advances the shaft by this tick's displacement and lands it where it stands. */
    private void step(ServerLevel level) {
        // This is stamped before any early discard, so neither the listener nor tick() steps this
        // bolt again in the same game time.
        lastStep = level.getGameTime();
        Entity owner = getOwner();
        if (owner == null || flown >= RANGE) {
            discard();
            return;
        }

        Vec3 velocity = getDeltaMovement();
        Vec3 from = position();
        // The velocity changed since the last sync; tell the client about the new leg.
        Vector3f known = entityData.get(DATA_VELOCITY);
        // The velocity was changed from outside, for example by a deflection. The new leg starts
        // from the current position so the client extrapolates from there.
        if (Math.abs(known.x - velocity.x) + Math.abs(known.y - velocity.y) + Math.abs(known.z - velocity.z) > 1.0e-3) {
            syncFlight(from, velocity);
            face(velocity);
        }

        if (velocity.lengthSqr() < 1.0e-6) {
            // A bolt with no velocity is kept for at most 600 ticks (30 seconds at 20 ticks per
            // second).
            if (++held > MAX_HELD_TICKS) discard();
            return;
        }
        held = 0;
        // Keeps the start of the previous step too, so lastSweep can span two steps.
        stepFromBefore = stepFrom;
        stepFrom = from;
        // The final step is cut at RANGE. With 995 blocks flown at SPEED 10, the last step is 5
        // blocks.
        double length = Math.min(velocity.length(), RANGE - flown);
        Vec3 path = from.add(velocity.normalize().scale(length));

        // Never run the shaft out into chunks the level has not loaded.
        Vec3 to = loadedUntil(level, from, path);
        // This is an identity test. loadedUntil hands back its own `to` argument only when the
        // whole step is allowed. A backed-off or border-clipped end is a new vector, so `reached`
        // is false and the flight ends below.
        boolean reached = to == path;

        // Walls and ground end it first, then entities are struck in the order they are met.
        BlockHitResult block = SableCompat.clip(level, new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Entities are searched only up to here, so nothing behind a wall is struck.
        Vec3 stop = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        for (Hit hit : hitsAlong(level, owner, from, stop)) {
            // A strike's impact event can discard the bolt. The remaining hits are then dropped.
            if (isRemoved()) return;
            // The bolt is placed at the hit point before striking, so damage and events see it
            // where it met the target.
            setPos(hit.at.x, hit.at.y, hit.at.z);
            strike(level, owner, hit.entity, hit.body, hit.at);
        }
        if (isRemoved()) return;

        // Only the distance actually covered counts toward RANGE, not the requested step length.
        flown += stop.distanceTo(from);
        setPos(stop.x, stop.y, stop.z);

        if (block.getType() != HitResult.Type.MISS) {
            impact(level, owner, block);
            discard();
            return;
        }

        // Out of loaded ground, out of range, or out of the world: the flight ends.
        if (!reached || flown >= RANGE || stop.y < level.getMinBuildHeight() - 64 || stop.y > level.getMaxBuildHeight() + 512) {
            discard();
        }
    }

    /**
     * How far along {@code from}→{@code to} the server has chunks loaded and the world border allows.
     */
    private static Vec3 loadedUntil(ServerLevel level, Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        int cx = Mth.floor(from.x) >> 4;
        int cz = Mth.floor(from.z) >> 4;
        int endX = Mth.floor(to.x) >> 4;
        int endZ = Mth.floor(to.z) >> 4;
        int stepX = dx > 0.0 ? 1 : dx < 0.0 ? -1 : 0;
        int stepZ = dz > 0.0 ? 1 : dz < 0.0 ? -1 : 0;
        // The x = k·16 border in t, measured as a fraction of the step.
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? (cx + 1) * 16.0 : cx * 16.0) - from.x) / dx;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? (cz + 1) * 16.0 : cz * 16.0) - from.z) / dz;
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);
        double t = 0.0;

        if (!loaded(level, cx, cz)) return from;

        // Walk the chunk columns the step crosses, stopping short of the first unloaded one.
        for (int guard = 0; guard < 64 && (cx != endX || cz != endZ); guard++) {
            double next = Math.min(tMaxX, tMaxZ);
            // The next edge lies past the end of the step, so the rest of the step is inside
            // columns already checked.
            if (next > 1.0) break; // `to` itself is loaded
            boolean crossX = tMaxX <= tMaxZ;
            boolean crossZ = tMaxZ <= tMaxX;
            // A crossing through a corner passes through two columns; both must be loaded.
            if (crossX && crossZ && (!loaded(level, cx + stepX, cz) || !loaded(level, cx, cz + stepZ))) {
                return backOff(from, to, next);
            }
            if (crossX) { cx += stepX; tMaxX += tDeltaX; }
            if (crossZ) { cz += stepZ; tMaxZ += tDeltaZ; }
            t = next;
            if (!loaded(level, cx, cz)) return backOff(from, to, t);
        }

        // Loaded columns say nothing about the world border: the shaft may not end a step outside it.
        // Sample the step finely enough that no border can hide between two samples.
        double length = to.distanceTo(from);
        // A 10-block step is checked at 10 points. The last point inside the border is returned,
        // so the step can end up to one sample short of it.
        int steps = Math.max(1, (int) Math.ceil(length / BORDER_CHECK_STEP));
        Vec3 last = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = i == steps ? to : from.lerp(to, (double) i / steps);
            if (!level.getWorldBorder().isWithinBounds(p.x, p.z)) return last;
            last = p;
        }
        return to;
    }

    /** Whether the chunk column is loaded, without loading it. */
    private static boolean loaded(ServerLevel level, int cx, int cz) {
        return level.getChunkSource().getChunkNow(cx, cz) != null;
    }

    /** Just short of where the unloaded ground begins, so it is never stood on, let alone occupied. */
    private static Vec3 backOff(Vec3 from, Vec3 to, double t) {
        double length = to.distanceTo(from);
        // This turns 0.05 blocks into a fraction of the step. With a 10-block step and t = 0.5, s
        // = 0.495, which is 4.95 blocks along.
        double s = length < 1.0e-6 ? 0.0 : Math.max(0.0, t - 0.05 / length);
        return from.lerp(to, s);
    }

    /** An entity met along a step: the entity hit (possibly a part), its body, the point and the squared distance from the start. */
    private record Hit(Entity entity, Entity body, Vec3 at, double distance) {}

    /** Every body this stretch has reached, soonest first, with one hit per body. */
    private List<Hit> hitsAlong(ServerLevel level, @Nullable Entity owner, Vec3 from, Vec3 to) {
        // Keyed by the body, so an entity made of several parts is still struck once.
        Int2ObjectOpenHashMap<Hit> nearest = new Int2ObjectOpenHashMap<>();
        // This query box only gathers candidates. The extra block covers entities whose hull
        // reaches the path but whose position lies outside the swept box.
        AABB swept = new AABB(from, to).inflate(HIT_RADIUS + 1.0);
        for (Entity e : level.getEntities(this, swept, e -> e != owner)) {
            Entity body = body(e);
            if (body == null || struck.contains(body.getId()) || !canStrike(owner, e, body)) continue;
            // Each hull is widened by 0.3 on every side, so the thin shaft connects with near
            // misses.
            AABB box = e.getBoundingBox().inflate(HIT_RADIUS);
            // `clip` leaves the start out of play; a step that begins inside a hull must still land.
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (at.isEmpty()) continue;
            // The squared distance is used only for ordering, which it preserves.
            double d = at.get().distanceToSqr(from);
            Hit known = nearest.get(body.getId());
            // For a multi-part entity, only the part met first is kept.
            if (known == null || d < known.distance) nearest.put(body.getId(), new Hit(e, body, at.get(), d));
        }
        List<Hit> hits = new ArrayList<>(nearest.values());
        hits.sort(Comparator.comparingDouble(Hit::distance));
        return hits;
    }

    /** The body behind a part, or {@code null} for anything the shaft has no business striking. */
    @Nullable
    private static Entity body(Entity e) {
        if (e instanceof PartEntity<?> part) {
            // Parts of non-living parents are ignored.
            return part.getParent() instanceof LivingEntity parent ? parent : null;
        }
        // End crystals are struck even though they are not living.
        return e instanceof LivingEntity || e instanceof EndCrystal ? e : null;
    }

    private static boolean canStrike(@Nullable Entity owner, Entity e, Entity body) {
        return e.canBeHitByProjectile() && body != owner && DivineTargeting.canAffect(owner, body);
    }

    /** Whether the target deflects the shaft or is immune to it (a powered wither, a perched dragon). */
    private boolean turnsAside(Entity e, Entity body) {
        if (e.deflection(this) != ProjectileDeflection.NONE || body.deflection(this) != ProjectileDeflection.NONE) return true;
        if (body instanceof WitherBoss wither && wither.isPowered()) return true;
        return body instanceof EnderDragon dragon && dragon.getPhaseManager().getCurrentPhase().isSitting();
    }

    private DamageSource source(ServerLevel level, @Nullable Entity owner) {
        // Arrow damage, attributed to the shooter when there is one.
        return level.damageSources().source(DamageTypes.ARROW, this, owner == null ? this : owner);
    }

    /** The bolt's damage against {@code target}, before any critical roll. */
    private float blow(ServerLevel level, Entity target, DamageSource source) {
        float base = weapon.isEmpty() ? BASE_DAMAGE : EnchantmentHelper.modifyDamage(level, weapon, target, source, BASE_DAMAGE);
        // Damage scales linearly with draw. With no enchantments, full draw gives 240 × 4 = 960,
        // and half draw gives 480.
        return base * DAMAGE_MULTIPLIER * draw;
    }

    /** On a critical shot, adds a random bonus of up to half the damage plus one. */
    private float withCritical(float damage) {
        if (!critical()) return damage;
        // The cap keeps the int bound below from overflowing once two is added. The bonus is 0 to
        // half plus one: a 960 blow rolls 0 to 481 extra.
        long half = Math.min(Integer.MAX_VALUE - 2, (long) (damage / 2.0F));
        return damage + random.nextInt((int) Math.max(1, half) + 2);
    }

    private void strike(ServerLevel level, @Nullable Entity owner, Entity target, Entity body, Vec3 at) {
        // The body is reserved before deflection or a cancelled event is checked, so a body that
        // turns the shaft aside is not tried again this flight.
        struck.add(body.getId());
        if (turnsAside(target, body)) return;
        if (EventHooks.onProjectileImpact(this, new EntityHitResult(target, at)) || isRemoved()) return;

        DamageSource source = source(level, owner);
        float damage = withCritical(blow(level, target, source));
        // Endermen still take damage, but are never set alight or pushed.
        boolean enderman = target.getType() == EntityType.ENDERMAN;
        if (burning && !enderman) target.igniteForSeconds(5.0F);

        // Knockback and post-attack effects apply only if the hurt landed and there is a weapon to
        // read enchantments from.
        if (target.hurt(source, damage) && !enderman && target instanceof LivingEntity living && !weapon.isEmpty()) {
            float knockback = EnchantmentHelper.modifyKnockback(level, weapon, living, source, 0.0F);
            if (knockback > 0.0F) {
                double resist = Math.max(0.0, 1.0 - living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                // The push is horizontal only. Knockback 1 with no resistance gives 0.6. A
                // straight-down shaft normalises to zero, and the check below skips the push.
                Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize().scale(knockback * 0.6 * resist);
                if (push.lengthSqr() > 0.0) {
                    living.push(push.x, 0.1, push.z);
                    living.hurtMarked = true;
                }
            }
            EnchantmentHelper.doPostAttackEffectsWithItemSource(level, living, source, weapon);
        }

        // The shatter follows even when the direct hurt did nothing.
        burst(level, owner, at, body);
        spent(level, at, 0.6);
    }

    private void impact(ServerLevel level, @Nullable Entity owner, BlockHitResult block) {
        Vec3 at = block.getLocation();
        if (EventHooks.onProjectileImpact(this, block)) return;
        burst(level, owner, at, null);
        spent(level, at, 1.0);
        level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_ARROW_HIT.get(),
                SoundSource.PLAYERS, 0.9F, 1.25F + random.nextFloat() * 0.15F);
    }

    /* --- the shatter ------------------------------------------------------------------------ */

    private void burst(ServerLevel level, @Nullable Entity owner, Vec3 at, @Nullable Entity bodyHere) {
        DamageSource source = source(level, owner);
        // This is compared against the squared distance from each hull to the point, so the box
        // query below is trimmed to a 2-block sphere.
        double reach = BURST_RADIUS * BURST_RADIUS;
        AABB area = new AABB(at, at).inflate(BURST_RADIUS);
        // The body struck directly is left out; it already took the full blow.
        List<?> near = level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != bodyHere && e != owner && e.canBeHitByProjectile() && DivineTargeting.canAffect(owner, e));
        for (Object o : near) {
            LivingEntity e = (LivingEntity) o;
            if (e.getBoundingBox().distanceToSqr(at) > reach || turnsAside(e, e)) continue;
            // Splash damage is 20% of the blow with no critical bonus. A full-draw 960 blow
            // splashes 192.
            e.hurt(source, blow(level, e, source) * BURST_FRACTION);
        }
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 10, 0.25, 0.25, 0.25, 0.18);
    }

    private static void spent(ServerLevel level, Vec3 at, double k) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, (int) Math.round(8 * k), 0.3, 0.3, 0.3, 0.25);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    /** (Client) Extrapolates the shaft along the last synced velocity between received positions. */
    private void fly() {
        Vector3f f = entityData.get(DATA_VELOCITY);
        Vec3 seen = new Vec3(f.x, f.y, f.z);
        // The client stops advancing the shaft after 12 silent ticks. It keeps doing so after
        // hitting terrain until a new position arrives.
        if (++quiet > QUIET_FLY || stopped || seen.lengthSqr() < 1.0e-8) {
            // Silent too long, stopped against a block, or no velocity: only face the last heading.
            face(seen);
            return;
        }
        // Never fly the shaft through walls on the client's say-so: stop it where it meets terrain.
        Vec3 from = position();
        Vec3 to = from.add(seen);
        BlockHitResult hit = SableCompat.clip(level(), new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
            // This stays set until lerpTo receives a position, so the shaft is not pushed further
            // into the block.
            stopped = true;
        }
        setPos(to.x, to.y, to.z);
        face(seen);
    }

    /** (Client) The drift trail: a sparse white thread where the shaft has been seen. */
    private void trail() {
        Vec3 now = position();
        Vec3 last = this.trail;
        this.trail = now;
        // No particle is drawn when the shaft moved less than 0.01 blocks, or once it counts as
        // lost.
        if (last == null || now.distanceToSqr(last) < 1.0e-4 || lost()) return;
        // One particle per tick.
        Vec3 p = last.lerp(now, random.nextDouble());
        level().addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, 0, 0, 0);
    }

    /** (Client) A position was received: jump there and resume extrapolating. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The interpolation steps are ignored. The shaft jumps straight to the server position and
        // extrapolation starts over.
        setPos(x, y, z);
        setRot(yRot, xRot);
        quiet = 0;
        stopped = false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    /** Rendered out to a thousand blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 1,000,000 is 1,000 squared.
        return distance < 1_000_000.0;
    }

    @Override
    public boolean shouldBeSaved() {
        // Bolts are never written to disk, so FLYING needs nothing restored on load.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
