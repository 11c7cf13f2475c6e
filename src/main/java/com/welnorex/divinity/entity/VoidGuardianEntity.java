/*
 * A flying boss mob that guards a point with a server-side action state machine run from aiStep.
 * The point is a nearby double or bedrock chest, its post, or, when bound as a servant, the core
 * of a PanoptesEntity. Each server tick it counts down cooldowns, moves flying lances and
 * constellations, rescans intruders, regenerates and updates its phase, then runs one of four
 * things: the stun, the current action, rest at the post, or guarding with a weighted ability
 * roll. Actions open through startAction and close through endAction, which publish a packed
 * serial-and-kind value in synched data that onSyncedDataUpdated and tickClient turn into client
 * animation timers. The combat state (GUARD, CHARGE, STUN) sets the damage multiplier, and damage
 * taken while in CHARGE builds toward a stun.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.block.BedrockChestBlock;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.archetype.Archetype;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.AbyssalHeartEvents;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.Canvas;
import com.welnorex.divinity.worldgen.build.CastlePlan;
import com.welnorex.divinity.worldgen.build.OubliettePlan;
import com.welnorex.divinity.worldgen.build.Plans;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Implements RitualEncounterEntity so a divine altar can bind, watch and be told of its defeat,
 * and StructureMob so structure placement can hand it a post and an oubliette index. Most runtime
 * fields below are server-side only; the synched DATA_ fields and the client fields are the only
 * state the renderer sees.
 */
public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {

    /**
     * One live star figure. Its stars are fixed at creation, last holds each nearby player's
     * previous position for the line-crossing test, burned holds player-and-edge keys that have
     * already been hurt, and age rises by one per tickConstellations call until the figure is
     * removed.
     */
    private static final class Constellation {
        final Vec3 center;
        final Vec3[] stars;
        final Map<UUID, Vec3> last = new HashMap<>();
        final Set<Long> burned = new HashSet<>();
        int age;

        Constellation(Vec3 center, Vec3[] stars) {
            this.center = center;
            this.stars = stars;
        }
    }

    /**
     * A summoned lance not yet fired: id matches the client effect started by
     * VoidGuardianFx.lanceSummon, at is the launch point, and fireTick is the actionAge at which
     * tickLanceCast turns it into a Lance.
     */
    private record PendingLance(int id, Vec3 at, int fireTick) {}

    /**
     * A lance in flight. tickLances adds velocity to pos each tick and removes the lance when it
     * clips a player or when age reaches life, which tickLanceCast sized so the lance stops about
     * where its path meets a block.
     */
    private static final class Lance {
        private final int id;
        private final Vec3 velocity;
        private final int life;
        private Vec3 pos;
        private int age;

        private Lance(int id, Vec3 pos, Vec3 velocity, int life) {
            this.id = id;
            this.pos = pos;
            this.velocity = velocity;
            this.life = life;
        }
    }

    /**
     * Base MAX_HEALTH. healthPhase works on the health fraction, so phase 1 starts at 750,000,
     * phase 2 at 500,000 and phase 3 at 250,000; servants replace this with SERVANT_MAX_HEALTH in
     * bindTo.
     */
    public static final float EFFECTIVE_MAX_HEALTH = 1_000_000.0F;
    /**
     * Used both as the ATTACK_DAMAGE attribute and as the direct damage of each strike sweep hit.
     */
    public static final float MELEE_DAMAGE = 5_000.0F;

    // === Combat states.
    public static final int STATE_GUARD = 0;
    /**
     * voidGuardDamageMultiplier maps GUARD to 0.1, CHARGE to 0.6 and STUN to 0.75. dropAegis
     * enters CHARGE, reformAegis returns to GUARD, and beginStun enters STUN.
     */
    public static final int STATE_CHARGE = 2;
    public static final int STATE_STUN = 3;

    // === Actions.
    public static final int ACTION_NONE = 0;
    /**
     * Action ids ride in the low four bits of DATA_ACTION_STATE, so every id must stay below 16;
     * onSyncedDataUpdated masks with 0xf to read them back.
     */
    public static final int ACTION_STRIKE = 1;
    public static final int ACTION_LANCES = 2;
    public static final int ACTION_EXILE = 3;
    public static final int ACTION_SEAL = 4;
    public static final int ACTION_NOVA = 5;
    public static final int ACTION_NEANT = 6;
    public static final int ACTION_AWAKEN = 7;
    public static final int ACTION_REFLECT = 8;
    public static final int ACTION_CONSTELLATION = 9;
    public static final int ACTION_HORIZON = 10;
    public static final int ACTION_RIPOSTE = 11;

    public static final float RENDER_SCALE = 3.6F;

    // === Timings (ticks).
    public static final int STRIKE_CHAIN_WINDUP = 6;
    /**
     * Upper bound on a dash. tickStrike clamps each computed dash to 2..7 ticks, and
     * actionDuration budgets the full 7 for the client animation whatever the real dash length.
     */
    public static final int STRIKE_DASH_TICKS = 7;
    public static final int STRIKE_RECOVER_TICKS = 10;
    /**
     * Lance i fires at actionAge 18 + 3i, so a phase 3 volley of 7 fires from tick 18 to tick 36.
     */
    public static final int LANCE_SUMMON_TICKS = 18;
    public static final int LANCE_INTERVAL = 3;
    public static final int LANCE_RECOVER_TICKS = 10;
    public static final int EXILE_RECOVER_TICKS = 14;
    public static final int SEAL_RISE_TICKS = 10;
    public static final int SEAL_HOLD_TICKS = 50;
    /**
     * 72 ticks in all: 10 rising, 50 of holding during which tickSeal pushes and pulses, then 12
     * trailing before endAction.
     */
    public static final int SEAL_TOTAL_TICKS = SEAL_RISE_TICKS + SEAL_HOLD_TICKS + 12;
    public static final int NOVA_RELEASE_TICK = 14;
    public static final int NOVA_TOTAL_TICKS = 32;
    public static final int NEANT_RELEASE_TICK = 50;
    /**
     * 86 ticks: 50 of charge, then 36 in which the wave grows and settles; at 1.1 blocks a tick
     * the 26-block wave finishes 24 ticks after release.
     */
    public static final int NEANT_TOTAL_TICKS = NEANT_RELEASE_TICK + 36;
    public static final int AWAKEN_ROAR_TICK = 16;
    public static final int AWAKEN_TOTAL_TICKS = 36;
    /**
     * Length of a stun; readAdditionalSaveData also restarts a saved stun at this full length.
     */
    public static final int STUN_TICKS = 50;
    /**
     * Delay after an action ends, or after a nova or void releases, before the aegis returns and
     * the state goes back to GUARD.
     */
    public static final int AEGIS_REFORM_TICKS = 16;
    public static final int REFLECT_RECOVER_TICKS = 12;
    /**
     * Mirror rays advance 2.6 blocks a tick, so a full 20-block ray takes ceil(20 / 2.6) = 8
     * ticks; actionDuration writes that as ceil(7.69...).
     */
    public static final double REFLECT_SPEED = 2.6;
    public static final int CONSTELLATION_CAST_TICKS = 16;
    public static final int STAR_FIRST_TICK = 8;
    /**
     * The first star edge forms at figure age 8 and another every 4 ticks; a 6-star figure has all
     * edges at age 32 and ignites at 34.
     */
    public static final int STAR_STEP_TICKS = 4;
    public static final int HORIZON_SLAM_TICK = 20;
    /**
     * Ring k of the event horizon is born at actionAge 20 + 14k, starts at radius 1.5 and grows
     * 0.9 a tick; tickHorizon skips it once past 25.
     */
    public static final int HORIZON_INTERVAL = 14;
    public static final float HORIZON_SPEED = 0.9F;
    public static final float HORIZON_START = 1.5F;
    public static final float HORIZON_RADIUS = 24.0F;
    public static final double HORIZON_HEIGHT = 0.8;
    public static final int RIPOSTE_RELEASE_TICK = 14;
    public static final int RIPOSTE_TOTAL_TICKS = 26;
    public static final float RIPOSTE_RADIUS = 6.5F;
    /**
     * Horizontal radius of a ground sanctuary; inSanctuary also needs the player's feet within
     * -1.5..4 of the spot.
     */
    public static final float SANCTUARY_RADIUS = 2.6F;

    /**
     * Length of the cross-fade from an ended action's pose; getClientFadeWeight falls from 1 to 0
     * over these ticks.
     */
    public static final int CLIENT_FADE_TICKS = 8;

    // === Damage.
    private static final float LANCE_DAMAGE = 2_000.0F;
    /**
     * Each is applied through blow(), so servants deal Panoptes unmaking damage and others deal
     * mob-attack damage of the same amount.
     */
    private static final float EXILE_DAMAGE = 1_500.0F;
    private static final float SEAL_DAMAGE = 500.0F;
    private static final float NOVA_DAMAGE = 1_500.0F;
    private static final float NEANT_DAMAGE = 4_000.0F;
    private static final float REFLECT_DAMAGE = 4_000.0F;
    private static final float CONSTELLATION_DAMAGE = 4_500.0F;
    private static final float CONSTELLATION_FENCE_DAMAGE = 800.0F;
    private static final float HORIZON_DAMAGE = 3_500.0F;
    private static final float RIPOSTE_DAMAGE = 1_500.0F;
    /**
     * Effective damage that must pile up in chargeDamage while in CHARGE before recordChargeDamage
     * starts a stun.
     */
    private static final float STUN_DAMAGE_THRESHOLD = 10_000.0F;

    // === Regeneration, per second. Resting regenerates harder.
    private static final float COMBAT_REGEN_PER_SECOND = 15_000.0F;
    /**
     * 45,000 a second; tickRegeneration divides by 20, so 2,250 a tick at rest against 750 a tick
     * while intruders are present.
     */
    private static final float REST_REGEN_PER_SECOND = 3.0F * COMBAT_REGEN_PER_SECOND;

    // === Arena rules.
    private static final double DOMAIN_RADIUS = 24.0;
    /**
     * DOMAIN_RADIUS 24 matches the squared 576 in inDomain, and LEASH_RADIUS 17 matches the
     * horizontal cap in clampToSanctum, both written there as literals.
     */
    private static final double LEASH_RADIUS = 17.0;
    private static final double RELIC_CLOSE = 7.0;
    private static final double INTERPOSE_MIN_RELIC = 5.5;
    private static final double INTERPOSE_MIN_NO_RELIC = 2.5;
    private static final double INTERPOSE_MAX = 14.0;
    /**
     * A current target missing from the intruder list for more than this many consecutive ticks is
     * dropped by selectTarget.
     */
    private static final int TARGET_MEMORY_TICKS = 100;
    /**
     * Idle ticks at rest, within 1.5 blocks of the post, before tickRest sets the dormant flag.
     */
    private static final int DORMANT_AFTER_TICKS = 200;

    // === Action physics.
    private static final double STRIKE_RANGE = 17.0;
    /**
     * Blocks per tick of a dash; together with STRIKE_RANGE this caps a dash at 17 blocks.
     */
    private static final double STRIKE_SPEED = 2.4;
    private static final double LANCE_SPEED = 2.2;
    /**
     * A lance's clip test reaches 48 blocks; at 2.2 a tick that needs 22 ticks, under the 30-tick
     * cap of LANCE_MAX_LIFE.
     */
    private static final double LANCE_RANGE = 48.0;
    private static final int LANCE_MAX_LIFE = 30;
    /**
     * An intruder whose chest height is within 8 blocks of the guarded point draws the seal ahead
     * of any other choice.
     */
    private static final double SEAL_TRIGGER = 8.0;
    public static final float SEAL_RADIUS = 8.5F;
    public static final float NOVA_RADIUS = 16.0F;
    public static final float NOVA_SPEED = 1.6F;
    public static final float NEANT_RADIUS = 26.0F;
    public static final float NEANT_SPEED = 1.1F;

    // === Scaling by phase, one entry per phase.
    private static final int[] GAP = {50, 38, 28, 20};
    /**
     * Every table here is indexed by phase, which setPhase clamps to 0..3, so each needs exactly
     * four entries.
     */
    private static final int[] LANCE_COOLDOWN = {110, 90, 75, 60};
    private static final int[] EXILE_COOLDOWN = {260, 220, 190, 160};
    private static final int[] SEAL_COOLDOWN = {220, 190, 170, 150};
    private static final int[] NOVA_COOLDOWN = {130, 110, 95, 80};
    private static final int[] STRIKE_WINDUP = {13, 11, 9, 8};
    /**
     * Lances per volley by phase; also sent as the action param so the client and tickLanceCast
     * know when the volley ends.
     */
    private static final int[] LANCE_COUNT = {3, 4, 5, 7};
    private static final int[] EXILE_TICKS = {32, 28, 24, 22};
    private static final float[] EXILE_RADIUS = {3.2F, 3.5F, 3.8F, 4.2F};
    private static final double[] GUARD_SPEED = {0.85, 1.0, 1.2, 1.4};
    private static final int[] REFLECT_COOLDOWN = {300, 260, 220, 180};
    private static final int[] REFLECT_WINDUP = {30, 30, 24, 20};
    private static final int[] CONSTELLATION_COOLDOWN = {240, 210, 180, 150};
    private static final int[] CONSTELLATION_STARS = {6, 7, 8, 9};
    private static final int[] HORIZON_COOLDOWN = {320, 280, 240, 200};
    private static final int[] HORIZON_RINGS = {3, 3, 4, 5};

    // === Defense tempo.
    private static final int STUN_IMMUNITY_TICKS = 100;
    /**
     * Five deflected hits inside a 60-tick window set ripostePending; see countDeflect.
     */
    private static final int RIPOSTE_HITS = 5;
    private static final int RIPOSTE_WINDOW = 60;
    /**
     * Offset added to the minimum corner of the castle piece holding this guardian, used by
     * castlePost when no plan piece supplies the post.
     */
    private static final Vec3 CASTLE_POST = new Vec3(21.924429, 35.801489, 16.512976);

    // === Servant of Panoptes. ===
    public static final float SERVANT_MAX_HEALTH = 8_000_000.0F;
    /**
     * Servants need 200,000 effective damage in CHARGE to be stunned, twenty times the normal
     * threshold, against 8,000,000 health.
     */
    private static final float SERVANT_STUN_THRESHOLD = 200_000.0F;
    /**
     * Horizontal distance of each servant's station from the lord's core; stationFor places the
     * feet CHEST_HEIGHT below the core so the chest sits level with it.
     */
    public static final double SERVANT_STATION = 16.0;
    /**
     * Height of the chest point above the feet; chestCenter, station placement, mirror placement
     * and servant interposing all convert between feet and chest with it.
     */
    private static final double CHEST_HEIGHT = 4.4;
    private static final double SERVANT_MIN_HEART = 7.5;
    private static final double SERVANT_INTERPOSE_MAX = 24.0;
    /**
     * clampToLord keeps a servant's chest between SERVANT_MIN_HEART and this distance from the
     * core.
     */
    private static final double SERVANT_LEASH = 30.0;
    /**
     * tickServant dissolves a servant whose chest stays over 80 blocks from the core, or outside
     * the lord's space, for more than 20 ticks in a row.
     */
    private static final double SERVANT_LOST = 80.0;
    private static final double SERVANT_FLANK = 7.0;
    private static final double SERVANT_SECTOR_BIAS = 8.0;
    private static final double SERVANT_SEAL_TRIGGER = 12.0;
    public static final float SERVANT_SEAL_RADIUS = 13.0F;
    public static final float SERVANT_NEANT_RADIUS = 30.0F;
    public static final float SERVANT_NEANT_SPEED = 1.25F;
    private static final float SERVANT_NEANT_SIZE = 2.2F;
    public static final float SERVANT_SANCTUARY_RADIUS = 3.0F;
    /**
     * A servant stays invisible and still for 12 ticks after summoning, then awakens; the client
     * then unfolds it over ARRIVAL_UNFOLD_TICKS.
     */
    public static final int ARRIVAL_RIFT_TICKS = 12;
    public static final int ARRIVAL_UNFOLD_TICKS = 14;
    /**
     * Ticks from dissolve to discard; the client's dissolve value rises by 1/16 a tick, reaching 1
     * on the same schedule.
     */
    public static final int DISSOLVE_TICKS = 16;
    /**
     * endAction stretches a servant's gap by half: a phase 0 gap of 50..64 becomes 75..96 ticks.
     */
    private static final double SERVANT_GAP_SCALE = 1.5;
    private static final int SERVANT_STAGGER_TICKS = 12;
    /**
     * voidIsFree blocks a servant's void while any brother released one less than 120 ticks ago.
     */
    private static final int SERVANT_NEANT_SPACING = 120;

    /**
     * In air mode a ring hits a player whose feet lie within 0.45 above the plane, down to 0.45
     * plus body height below it, so the body crosses the plane.
     */
    public static final double HORIZON_AIR_HALF = 0.45;

    /**
     * The save and load methods spell this key and the TAG_ keys below inline, so a rename has to
     * change those strings too.
     */
    private static final String TAG_SERVANT = "DivinityPanoptesServant";

    /**
     * Synched to the client for the aegis, stun and animation values; the server reads it back
     * through getCombatState too.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT_STATE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_PARAM =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    /**
     * Packs actionSerial << 4 | action. A new serial on each start makes the value change even
     * when the same action repeats, so the client always sees the update; endAction writes the
     * serial with kind 0.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.BYTE);
    /**
     * The relic centre, meaningful only while FLAG_HAS_RELIC is set; getRelic returns null
     * otherwise.
     */
    private static final EntityDataAccessor<Vector3f> DATA_RELIC =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Ward point and anchor, written once by ensureWard; getWard reads the point only while
     * FLAG_WARDEN is set.
     */
    private static final EntityDataAccessor<Vector3f> DATA_WARD =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_WARD_ANCHOR =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * The lord's entity id for the client, -1 when none; resolveLord refreshes it when the lord is
     * found again by UUID.
     */
    private static final EntityDataAccessor<Integer> DATA_LORD =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    /**
     * Bit flags in one synched byte. The default value is FLAG_DORMANT, so a new guardian starts
     * asleep; bindTo overwrites the whole byte with FLAG_SERVANT.
     */
    private static final byte FLAG_DORMANT = 1 << 0;
    private static final byte FLAG_HAS_RELIC = 1 << 1;
    private static final byte FLAG_WARDEN = 1 << 2;
    private static final byte FLAG_SERVANT = 1 << 3;
    private static final byte FLAG_DISSOLVING = 1 << 4;

    private static final String TAG_ALTAR_X = "DivinityAltarX";
    private static final String TAG_ALTAR_Y = "DivinityAltarY";
    private static final String TAG_ALTAR_Z = "DivinityAltarZ";
    private static final String TAG_RITUAL_INSTANCE = "DivinityRitualInstance";
    private static final String TAG_DIRECT_HEALTH_V1 = "DivinityDirectHealthV1";
    private static final String TAG_HOME = "DivinityPost";
    private static final String TAG_HOME_YAW = "DivinityPostYaw";
    private static final String TAG_OWNER = "DivinityPostOwner";
    private static final String TAG_RELIC = "DivinityRelic";
    private static final String TAG_RELIC_CHEST = "DivinityRelicChest";
    private static final String TAG_RELIC_PARTNER = "DivinityRelicPartner";
    private static final String TAG_PHASE = "DivinityPhase";
    private static final String TAG_DORMANT = "DivinityDormant";

    /**
     * The post is valid only while homeOwner equals this entity's UUID; ensurePost rebuilds it
     * otherwise.
     */
    @Nullable private Vec3 home;
    private float homeYaw;
    @Nullable private UUID homeOwner;
    @Nullable private Vec3 relic;
    /**
     * The chest block nearest home and its connected half; for a single bedrock chest both hold
     * the same position. guards() and openCage use them.
     */
    @Nullable private BlockPos relicChest;
    @Nullable private BlockPos relicPartner;
    /**
     * relicResolved stops ensureRelic from searching again; relicRetry counts down the ticks until
     * the next search while parts of the area are unloaded.
     */
    private boolean relicResolved;
    private int relicRetry;
    private boolean wardResolved;
    /**
     * Flight band for the feet, valid only once boundsResolved; clampToSanctum, freeSpotNear and
     * standingSpot depend on it.
     */
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;
    @Nullable private BlockPos altarPos;
    @Nullable private UUID ritualInstanceId;
    /**
     * Server copy of the phase, also mirrored into DATA_PHASE; it indexes every phase table.
     */
    private int phase;

    // === Action runtime (authoritative) ===
    private int action = ACTION_NONE;
    /**
     * Ticks since the action began; tickAction raises it before dispatching, so an action's first
     * tick sees 1.
     */
    private int actionAge;
    /**
     * Per-action value: windup for strike and reflect, lance count, exile duration, star count,
     * ring count; 0 for the rest.
     */
    private int actionParam;
    /**
     * Wraps within 27 bits so serial << 4 stays a positive int.
     */
    private int actionSerial;
    /**
     * The yaw an action holds; faceYaw writes it, and faceAction turns it toward the target or
     * holds it.
     */
    private float actionYaw;
    @Nullable private UUID actionTargetUuid;
    /**
     * Fixed point of an action: the exile mark, the nova origin or the void origin.
     */
    private Vec3 actionPoint = Vec3.ZERO;
    private Vec3 dashDir = Vec3.ZERO;
    /**
     * Length of the current dash in ticks, worked out at launch in tickStrike.
     */
    private int dashTicks;
    private boolean hitThisPass;
    /**
     * Extra strike passes left; any landed hit zeroes it, so only misses chain.
     */
    private int passesRemaining;
    /**
     * Current radius of an expanding nova or void wave.
     */
    private float waveRadius;
    private float exileRadius;
    /**
     * UUIDs already hit by the current action; startAction and endAction clear it, so each player
     * is hit at most once per action.
     */
    private final Set<UUID> struck = new HashSet<>();
    private final List<PendingLance> pendingLances = new ArrayList<>();
    private final List<Lance> lances = new ArrayList<>();
    private int lanceIds;
    /**
     * Effective damage taken since the last entry into CHARGE; compared with the stun threshold.
     */
    private float chargeDamage;
    private int stunTicks;

    // === Guard rhythm ===
    private int abilityGap = 20;
    /**
     * abilityGap spaces consecutive abilities; these cooldowns gate each ability on its own. Exile
     * and nova start non-zero, so they are held back after spawning.
     */
    private int lanceCooldown;
    private int exileCooldown = 80;
    private int sealCooldown;
    private int novaCooldown = 60;
    private int neantCooldown;
    /**
     * Set by updatePhase on reaching phase 2 or 3; the next guard tick casts the void regardless
     * of gap and cooldown.
     */
    private boolean neantPending;
    /**
     * Rate limit for unforced blinks, set to 60 by every blink.
     */
    private int blinkCooldown;

    // === Mirror of Hate ===
    private int reflectCooldown = 120;
    /**
     * Starting values hold back reflect, constellation and horizon after spawning.
     */
    private int constellationCooldown = 60;
    private int horizonCooldown = 140;
    private int riposteCooldown;
    /**
     * Set by countDeflect; the guard tick then starts a riposte if the state is GUARD.
     */
    private boolean ripostePending;
    /**
     * Countdown to reformAegis; aiStep reforms only when it hits 0 while still in CHARGE.
     */
    private int aegisReform;
    /**
     * While positive, recordChargeDamage ignores damage, so two stuns cannot run back to back.
     */
    private int stunImmunity;
    /**
     * Tick counts of recent deflects, oldest first, trimmed to the last 60 ticks.
     */
    private final ArrayDeque<Integer> deflects = new ArrayDeque<>();
    /**
     * Start feet position, unit direction and length of each mirror ray; all three arrays have one
     * entry per mirror.
     */
    private Vec3[] reflectFrom = new Vec3[0];
    private Vec3[] reflectDir = new Vec3[0];
    private double[] reflectLength = new double[0];
    /**
     * Centre of the event horizon rings, fixed when the action starts.
     */
    private Vec3 horizonCenter = Vec3.ZERO;
    /**
     * Keys of player and ring pairs already hit by this horizon, so each ring hits each player
     * once.
     */
    private final Set<Long> ringHits = new HashSet<>();
    private final List<Constellation> constellations = new ArrayList<>();
    /**
     * Spots protected from the void; placed by startNeant and cleared when the void ends or the
     * guardian dissolves.
     */
    private final List<Vec3> sanctuaries = new ArrayList<>();
    /**
     * Counts constellations cast so each new figure gets a different seed.
     */
    private int constellationSeeds;

    // === Targeting ===
    private final List<ServerPlayer> intruders = new ArrayList<>();
    /**
     * Ticks until the next intruder scan; aiStep rescans every 4 ticks.
     */
    private int scanTimer;
    @Nullable private UUID targetUuid;
    /**
     * Consecutive ticks the current target has been missing from the intruder list.
     */
    private int targetLostTicks;
    private int idleTicks;
    /**
     * Last player who hurt this guardian and the ticks left to answer them; tickCooldowns clears
     * the UUID when the count runs out.
     */
    @Nullable private UUID retaliateUuid;
    private int retaliateTicks;
    /**
     * Last sampled position and the count of near-still ticks, for tickStall.
     */
    private Vec3 lastSample = Vec3.ZERO;
    private int stallTicks;
    /**
     * Starts at -100 so the first deflect passes the 4-tick limit in onGuardedHit.
     */
    private int lastDeflectTick = -100;
    /**
     * Ensures die runs its burst, drops and notifications once.
     */
    private boolean deathBurstTriggered;

    // === Servant runtime ===
    @Nullable private UUID lordUuid;
    /**
     * lordId is a fast lookup key and lordUuid the lasting one; lord caches the resolved entity.
     */
    private int lordId = -1;
    @Nullable private PanoptesEntity lord;
    /**
     * The lord's core, refreshed each servant tick; guardedPoint returns it for servants.
     */
    @Nullable private Vec3 lordHeart;
    /**
     * Station index 0..3 around the lord, set once in bindTo.
     */
    private int station;
    /**
     * Countdown of the invisible arrival phase; tickServant holds the servant still until it ends.
     */
    private int arrivalTicks;
    private int dissolveTicks;
    private int lostTicks;
    /**
     * Other live servants of the same lord, refreshed during each intruder scan; empty for a
     * non-servant.
     */
    private final List<VoidGuardianEntity> brethren = new ArrayList<>();
    /**
     * A large negative start so now minus these values begins far above any spacing, with no risk
     * of long overflow.
     */
    private long lastCastAt = -4611686018427387904L;
    private long neantAt = -4611686018427387904L;
    /**
     * Whether this servant's horizon uses the air plane; chosen in startHorizon from the target's
     * footing.
     */
    private boolean horizonAir;
    /**
     * Set when a saved servant is loaded; aiStep then discards it on its first server tick.
     */
    private boolean discardOnLoad;
    // === Client animation state ===
    private int clientAction = ACTION_NONE;
    /**
     * Client-side mirror of the running action, aged locally each tick and timed out by
     * actionDuration plus 12.
     */
    private int clientActionAge;
    /**
     * The action being faded out, its age and param, frozen when the server reports ACTION_NONE.
     */
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    private int clientFadeParam;
    private int clientParam;
    /**
     * Remaining and total ticks of a blink or unfold; getClientBlink turns them into a 1-to-0
     * weight.
     */
    private int clientBlinkTicks;
    private int clientBlinkSpan = 5;
    /**
     * Each eased value keeps its previous-tick copy (the O field) so getters can interpolate by
     * partial tick.
     */
    private float clientDissolve;
    private float clientDissolveO;
    private float clientTether;
    private float clientTetherO;
    private float clientVigil = 1.0F;
    private float clientVigilO = 1.0F;
    private float clientStun;
    private float clientStunO;
    private float clientAegis;
    private float clientAegisO;
    private int clientRiposte;
    private int clientRiposteTicks;
    /**
     * Extension of each of three wing pairs, eased toward the count given by wingPairs.
     */
    private final float[] clientWings = new float[3];
    private final float[] clientWingsO = new float[3];
    public Vec3 clientRightClaw = Vec3.ZERO;
    public Vec3 clientLeftClaw = Vec3.ZERO;
    public Vec3 clientCore = Vec3.ZERO;
    public Vec3 clientEyes = Vec3.ZERO;
    public long clientPartsFrame = -1L;
    public float clientHover;

    /**
     * Uses a hovering FlyingMoveControl with a 30-degree turn limit, is kept from despawning, and
     * gives 20,000 experience unless bindTo clears it.
     */
    public VoidGuardianEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.moveControl = new FlyingMoveControl(this, 30, true);
        xpReward = 20_000;
        setNoGravity(true);
        setPersistenceRequired();
    }

    /**
     * Zero armour makes damage depend on the combat-state multiplier alone; knockback resistance 1
     * goes with the empty knockback override.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, EFFECTIVE_MAX_HEALTH)
            .add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.ARMOR_TOUGHNESS, 0.0)
            .add(Attributes.MOVEMENT_SPEED, 0.8)
            .add(Attributes.FLYING_SPEED, 0.8)
            .add(Attributes.FOLLOW_RANGE, 96.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 2.0);
    }

    /**
     * Every synched value needs a default here before the entity can read or write it; the flags
     * start as FLAG_DORMANT.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMBAT_STATE, STATE_GUARD);
        builder.define(DATA_ACTION_PARAM, 0);
        builder.define(DATA_ACTION_STATE, ACTION_NONE);
        builder.define(DATA_PHASE, 0);
        builder.define(DATA_FLAGS, FLAG_DORMANT);
        builder.define(DATA_RELIC, new Vector3f());
        builder.define(DATA_WARD, new Vector3f());
        builder.define(DATA_WARD_ANCHOR, new Vector3f());
        builder.define(DATA_LORD, -1);
    }

    /**
     * Flying navigation that floats and never uses doors; startAction stops it, and movement
     * itself goes through flyToward and blinkTo.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        navigation.setCanPassDoors(false);
        return navigation;
    }

    @Override
    protected void registerGoals() {
        // No goals: the action state machine in aiStep drives the entity.
    }

    /**
     * The client ticks its animation state after the normal entity tick; the server logic lives in
     * aiStep.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            tickClient();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Flying entity: keep gravity and fall damage off every tick.
        setNoGravity(true);
        // Cleared every tick along with gravity, since causeFallDamage already returns false.
        fallDistance = 0.0F;
        // Everything after this point runs only on the server and only while alive.
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        // A servant restored from disk is removed here, before it can act.
        if (discardOnLoad) {
            discard();
            return;
        }

        boolean servant = servesPanoptes();
        if (servant) {
            // Servants are driven by their own routine and have no post or relic.
            if (!tickServant(level)) {
                return;
            }
        }
        // From tick 40 on, and once a second, a guardian bound to an altar that no longer
        // recognises it is discarded; unbound guardians always pass.
        if (tickCount > 40 && tickCount % 20 == 0) {
            if (!hasValidRitualLink(level)) {
                discard();
                return;
            }
        }

        // Order matters: ensureRelic searches around the post set by ensurePost, and ensureWard
        // needs home as well.
        if (!servant) {
            ensurePost(level);
            ensureRelic(level);
            ensureWard();
        }

        // Cooldowns, flying lances and constellations tick before any early return, so they keep
        // moving during stuns, actions and rest.
        tickCooldowns();
        tickLances(level);
        tickConstellations(level);

        // The aegis returns only if the countdown expires while still in CHARGE; a stun clears the
        // countdown.
        if (aegisReform > 0 && --aegisReform == 0 && getCombatState() == STATE_CHARGE) {
            reformAegis(level);
        }

        // Intruders are rescanned every 4 ticks; selectTarget and every ability read this cached
        // list.
        if (--scanTimer <= 0) {
            scanTimer = 4;
            scanIntruders(level);
        }

        // Regeneration runs before the phase check, so healing can never lower the phase here.
        tickRegeneration();
        updatePhase(level);

        // A stunned guardian neither targets nor acts until tickStun ends the stun.
        if (getCombatState() == STATE_STUN) {
            tickStun(level);
            return;
        }

        // Targeting runs even during an action, so the target can change while an action plays
        // out.
        ServerPlayer target = selectTarget(level);
        // A running action owns the tick; rest and guard logic wait for it to end.
        if (action != ACTION_NONE) {
            tickAction(level, target);
            return;
        }
        // With no target the guardian rests and may answer a recent attacker.
        if (target == null) {
            tickRest(level);
            return;
        }
        // The first target after dormancy triggers the awaken action instead of a guard tick.
        idleTicks = 0;
        if (isDormant()) {
            setDormant(false);
            startAwaken(level, target);
            return;
        }
        tickGuard(level, target);
    }

    // === Cooldowns ===
    private void tickCooldowns() {
        // Each counter stops at zero; an ability is ready when its counter is 0 or less.
        if (abilityGap > 0) abilityGap--;
        if (lanceCooldown > 0) lanceCooldown--;
        if (exileCooldown > 0) exileCooldown--;
        if (sealCooldown > 0) sealCooldown--;
        if (novaCooldown > 0) novaCooldown--;
        if (neantCooldown > 0) neantCooldown--;
        if (blinkCooldown > 0) blinkCooldown--;
        if (retaliateTicks > 0 && --retaliateTicks == 0) retaliateUuid = null;
        if (reflectCooldown > 0) reflectCooldown--;
        if (constellationCooldown > 0) constellationCooldown--;
        if (horizonCooldown > 0) horizonCooldown--;
        if (riposteCooldown > 0) riposteCooldown--;
        if (stunImmunity > 0) stunImmunity--;
    }

    // === Post ===
    private void ensurePost(ServerLevel level) {
        // A post stored under another UUID is ignored; the new post also resets the relic search
        // and flight bounds so they follow it.
        if (home != null && getUUID().equals(homeOwner)) {
            return;
        }
        // Use the castle post when there is one, otherwise the current position.
        Vec3 castle = castlePost(level);
        home = castle != null ? castle : position();
        homeYaw = getYRot();
        homeOwner = getUUID();
        relicResolved = false;
        relicRetry = 0;
        boundsResolved = false;
    }

    /**
     * When placement sets the POST flag, the current position becomes the post with the given yaw,
     * and the relic and bounds are searched again from there.
     */
    @Override
    public void divinity$placedByStructure(int flags, float yaw) {
        if ((flags & Canvas.POST) != 0) {
            home = position();
            homeYaw = yaw;
            homeOwner = getUUID();
            relicResolved = false;
            relicRetry = 0;
            boundsResolved = false;
        }
        if ((flags & Canvas.OUBLIETTE) != 0) {
            // Bits 8-9 of the flags pick the oubliette post; stored one-based.
            getPersistentData().putInt("DivinityOublietteGuardian", ((flags >> 8) & 3) + 1);
        }
    }

    /**
     * Derives the ward point from the oubliette post this guardian was placed for, once.
     */
    private void ensureWard() {
        // One-shot: wardResolved is set before the oubliette check, so a guardian without a stored
        // post index never looks again.
        if (wardResolved || home == null) {
            return;
        }
        wardResolved = true;
        int post = getPersistentData().getInt("DivinityOublietteGuardian");
        if (post <= 0) {
            return;
        }
        // The stored value is one-based; a stored 3 picks POSTS[2].
        int[] at = OubliettePlan.POSTS[(post - 1) & 3];
        // Subtracts the post's x and z offsets from the block under home and centres on that
        // block; the ward point uses a fixed height.
        double cx = Math.floor(home.x) - at[0] + 0.5;
        double cz = Math.floor(home.z) - at[1] + 0.5;
        double plaza = Math.floor(home.y) - 3.0;
        // The anchor sits 19.5 above the block under home: home.y = 100.3 gives plaza 97 and an
        // anchor at 119.5.
        entityData.set(DATA_WARD, new Vector3f((float) cx, 576.05F, (float) cz));
        entityData.set(DATA_WARD_ANCHOR, new Vector3f((float) home.x, (float) (plaza + 22.5),
                (float) home.z));
        entityData.set(DATA_FLAGS, (byte) (entityData.get(DATA_FLAGS).byteValue() | FLAG_WARDEN));
    }

    /**
     * The ward point, or null when no ward is set.
     */
    @Nullable
    public Vec3 getWard() {
        // Null unless ensureWard set FLAG_WARDEN, so clients can skip the ward effects.
        if ((entityData.get(DATA_FLAGS).byteValue() & FLAG_WARDEN) == 0) {
            return null;
        }
        Vector3f stud = entityData.get(DATA_WARD);
        return new Vec3(stud.x(), stud.y(), stud.z());
    }

    /**
     * Returns the origin when no ward was ever set, as the synched default is a zero vector.
     */
    public Vec3 getWardAnchor() {
        Vector3f anchor = entityData.get(DATA_WARD_ANCHOR);
        return new Vec3(anchor.x(), anchor.y(), anchor.z());
    }

    /**
     * The ward's X/Z at 14 blocks above the anchor, or the anchor itself when there is no ward.
     */
    public Vec3 getWardKnot() {
        Vec3 stud = getWard();
        Vec3 anchor = getWardAnchor();
        return stud == null ? anchor : new Vec3(stud.x, anchor.y + 14.0, stud.z);
    }

    /**
     * The guardian post of the bedrock castle this guardian stands in, or null when there is none.
     */
    @Nullable
    private Vec3 castlePost(ServerLevel level) {
        // Structure lookups can throw while the world is changing, and any RuntimeException is
        // treated as no castle.
        try {
            StructureStart hit = level.structureManager().getStructureWithPieceAt(blockPosition(),
                    holder -> holder.value().type() == ModStructures.BEDROCK_CASTLE.get());
            if (!hit.isValid()) {
                return null;
            }
            // A plan piece of the castle wins at once; otherwise the first piece whose box
            // contains this block gives its corner plus CASTLE_POST.
            for (StructurePiece piece : hit.getPieces()) {
                if (piece instanceof AbyssPlanPiece plan) {
                    if (plan.plan() == Plans.CASTLE) {
                        double[] at = CastlePlan.guardianPost(plan.params());
                        return new Vec3(at[0], at[1], at[2]);
                    }
                } else if (piece.getBoundingBox().isInside(blockPosition())) {
                    return new Vec3(piece.getBoundingBox().minX(), piece.getBoundingBox().minY(),
                            piece.getBoundingBox().minZ()).add(CASTLE_POST);
                }
            }
            return null;
        } catch (RuntimeException gone) {
            return null;
        }
    }

    /**
     * Finds the nearest double chest (or bedrock chest) around home and turns home to face it.
     * Retries every 100 ticks while part of the search area is unloaded.
     */
    private void ensureRelic(ServerLevel level) {
        // Searches only until a result is settled; afterwards the method only finishes the flight
        // bounds if they are still open.
        if (!relicResolved) {
            if (home == null) {
                return;
            }
            // The first search runs at once because relicRetry starts at 0; after a search the
            // next one waits about 100 ticks.
            if (relicRetry-- > 0) {
                return;
            }
            relicRetry = 100;
            BlockPos origin = BlockPos.containing(home);
            BlockPos best = null;
            double bestSq = Double.MAX_VALUE;
            boolean loaded = true;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Scans a 33 by 33 area around the post, 6 blocks below to 14 above, keeping the chest
            // block nearest home.
            for (int dx = -16; dx <= 16; dx++) {
                for (int dz = -16; dz <= 16; dz++) {
                    at.set(origin.getX() + dx, origin.getY(), origin.getZ() + dz);
                    // An unloaded column is skipped but remembered, so an empty result is not
                    // treated as final.
                    if (!level.isLoaded(at)) {
                        loaded = false;
                        continue;
                    }
                    for (int up = -6; up <= 14; up++) {
                        at.setY(origin.getY() + up);
                        BlockState state = level.getBlockState(at);
                        // Accepts either half of a double chest, or any bedrock chest even when
                        // single.
                        if (state.getBlock() instanceof ChestBlock
                                && state.hasProperty(ChestBlock.TYPE)
                                && (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                                || state.getBlock() instanceof BedrockChestBlock)) {
                            double d = at.distToCenterSqr(home);
                            if (d < bestSq) {
                                bestSq = d;
                                best = at.immutable();
                            }
                        }
                    }
                }
            }
            // A found chest settles the search even if some columns were unloaded; the relic
            // becomes the midpoint between the two halves.
            if (best != null) {
                BlockState state = level.getBlockState(best);
                relicChest = best;
                // A single bedrock chest is its own partner, so the midpoint is the chest's
                // centre.
                if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
                    relicPartner = best;
                } else {
                    relicPartner = best.relative(ChestBlock.getConnectedDirection(state));
                }
                relic = Vec3.atCenterOf(best).add(Vec3.atCenterOf(relicPartner)).scale(0.5);
                relicResolved = true;
            } else if (loaded) {
                // The whole area was searched and holds no chest.
                relic = null;
                // No chest anywhere in a fully loaded area leaves the guardian guarding a point
                // above its post.
                relicChest = null;
                relicPartner = null;
                relicResolved = true;
            }
            // Once settled, the post turns to face the relic and the flight band is measured.
            if (relicResolved) {
                if (relic != null) {
                    Vec3 out = relic.subtract(home);
                    if (out.horizontalDistanceSqr() > 1.0E-4) {
                        // Minecraft yaw from a direction: a relic due east (+x) gives atan2(0, 1)
                        // = 0 and a yaw of -90.
                        homeYaw = (float) (Mth.atan2(out.z, out.x) * Mth.RAD_TO_DEG) - 90.0F;
                    }
                }
                syncRelic();
                resolveFlightBounds(level);
            }
        } else if (!boundsResolved && home != null) {
            resolveFlightBounds(level);
        }
    }

    /**
     * Measures the floor below and the ceiling above home to bound the flight height.
     */
    private void resolveFlightBounds(ServerLevel level) {
        // Skipped without a post; when the block is unloaded, boundsResolved stays false and
        // ensureRelic retries every tick.
        if (home == null) {
            return;
        }
        BlockPos feet = BlockPos.containing(home);
        if (!level.isLoaded(feet)) {
            return;
        }
        // Defaults when nothing is found: 2 below home and 12 above the head.
        double floor = home.y - 2.0;
        double ceiling = home.y + getBbHeight() + 12.0;
        // The floor is the top of the first solid block within 16 below the post; the ceiling is
        // the first solid block within 24 above the head.
        for (int dy = 0; dy <= 16; dy++) {
            BlockPos at = feet.below(dy);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                floor = at.getY() + 1.0;
                break;
            }
        }
        BlockPos head = BlockPos.containing(home.x, home.y + getBbHeight(), home.z);
        for (int dy = 0; dy <= 24; dy++) {
            BlockPos at = head.above(dy);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                ceiling = at.getY();
                break;
            }
        }
        // The band always contains home.y. A solid block at y 63 under home.y 64 gives floor 64,
        // and minFlyY = min(64.2, 64) = 64; maxFlyY keeps the head 0.2 under the ceiling but never
        // drops below home.y.
        minFlyY = Math.min(floor + 0.2, home.y);
        maxFlyY = Math.max(minFlyY, Math.max(home.y, ceiling - getBbHeight() - 0.2));
        boundsResolved = true;
    }

    /**
     * The point it guards: the lord's core when serving a Panoptes, otherwise the relic, otherwise
     * a point above home.
     */
    public Vec3 guardedPoint() {
        // Servants fall back to their own chest point until the lord's core is known.
        if (servesPanoptes()) {
            return lordHeart != null ? lordHeart : chestCenter();
        }
        if (relic != null) {
            return relic;
        }
        // Without a relic, the guarded point floats 3.6 blocks above the post.
        return home != null ? home.add(0.0, 3.6, 0.0) : position();
    }

    /**
     * True whenever a relic was found; interposing and sealing keep a wider berth around a real
     * relic.
     */
    private boolean hasRelic() {
        return relic != null;
    }

    /**
     * A point below the relic, kept within the flight bounds, used for line-of-sight checks.
     */
    private Vec3 sanctumHeart() {
        // Example: minFlyY 64 and a relic at y 72 give min(66, 68) = 66, then max(65.5, 66) = 66.
        Vec3 core = guardedPoint();
        return relic == null ? core : new Vec3(core.x, Math.max(minFlyY + 1.5,
                Math.min(core.y - 6.0, minFlyY + 4.0)), core.z);
    }

    /**
     * Eye height of the post, used as a second line-of-sight point besides the body's own eyes.
     */
    private Vec3 postEyes() {
        return home == null ? getEyePosition() : home.add(0.0, 3.5, 0.0);
    }

    /**
     * Whether the point lies in the guarded cylinder (radius 24) between the flight bounds.
     */
    private boolean inDomain(Vec3 pos) {
        // Servants use the lord's wider space instead of the cylinder.
        if (servesPanoptes()) {
            return inLordSpace(pos);
        }
        Vec3 origin = guardedPoint();
        double dx = pos.x - origin.x;
        double dz = pos.z - origin.z;
        // 576 is 24 squared, DOMAIN_RADIUS.
        if (dx * dx + dz * dz > 576.0) {
            return false;
        }
        // Before the bounds are known, the band is taken from the post height: 4 below it up to 8
        // above plus body height and 1.
        double floor = (boundsResolved ? minFlyY : (home == null ? getY() : home.y)) - 4.0;
        double roof = (boundsResolved ? maxFlyY
                : (home == null ? getY() : home.y) + 8.0) + getBbHeight() + 1.0;
        return pos.y >= floor && pos.y <= roof;
    }

    /**
     * Whether the entity is a player this guardian may act on.
     */
    private boolean canAffect(@Nullable Entity entity) {
        // A servant defers to PanoptesEntity.canFight; otherwise only living, non-spectator,
        // non-creative players in this level count.
        if (servesPanoptes() && entity instanceof ServerPlayer fighter) {
            return PanoptesEntity.canFight(fighter) && fighter.level() == level();
        }
        return entity instanceof Player player
                && (player.isAlive() && !player.isSpectator() && !player.isCreative()
                && player.level() == level());
    }

    /**
     * A player in the domain is an intruder when close to the guarded point or when it has a clear
     * line to the guardian, its post or the sanctum.
     */
    private boolean isIntruder(ServerLevel level, ServerPlayer player) {
        // Anyone within 7 blocks of the guarded point is an intruder without any sight check.
        if (!canAffect(player) || !inDomain(player.position())) {
            return false;
        }
        if (player.position().distanceToSqr(guardedPoint()) <= 49.0) {
            return true;
        }
        Vec3 from = player.getEyePosition();
        return clearPath(level, from, getEyePosition()) || clearPath(level, from, postEyes())
                || clearPath(level, from, sanctumHeart());
    }

    /**
     * True when a block-collider clip from one point to the other misses every block.
     */
    private boolean clearPath(ServerLevel level, Vec3 from, Vec3 to) {
        return SableCompat.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * Servants take fighters from the lord and refresh their brethren in the same pass; guardians
     * otherwise check every player within 32 blocks of the guarded point.
     */
    private void scanIntruders(ServerLevel level) {
        intruders.clear();
        if (servesPanoptes()) {
            if (lord != null) {
                for (ServerPlayer player : lord.fighters()) {
                    if (canAffect(player) && inLordSpace(player.position())) {
                        intruders.add(player);
                    }
                }
                refreshBrethren(level, lord);
            }
            return;
        }
        Vec3 center = guardedPoint();
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared: a cheap distance cut before the raycasts in isIntruder.
            if (player.position().distanceToSqr(center) <= 1024.0 && isIntruder(level, player)) {
                intruders.add(player);
            }
        }
    }

    /**
     * Picks the intruder with the lowest score; the current target keeps a bonus and is dropped
     * after 100 ticks out of the intruder list.
     */
    @Nullable
    private ServerPlayer selectTarget(ServerLevel level) {
        // Resolves the stored target by UUID each tick, so a player who logs out or changes level
        // drops out here.
        Vec3 center = guardedPoint();
        ServerPlayer current = targetUuid != null
                && level.getPlayerByUUID(targetUuid) instanceof ServerPlayer found ? found : null;
        if (current != null) {
            if (intruders.contains(current)) {
                targetLostTicks = 0;
            } else {
                // The lost count grows only while the target is out of the intruder list, and a
                // return resets it.
                targetLostTicks++;
            }
            if (!canAffect(current) || !inDomain(current.position()) || targetLostTicks > TARGET_MEMORY_TICKS) {
                current = null;
            }
        }
        ServerPlayer best = current;
        // The current target gets a 3-block bonus: at 10 blocks it scores 7, so a newcomer at 8
        // does not take over but one at 6.9 does.
        double bestScore = current == null ? Double.MAX_VALUE : targetScore(current, center) - 3.0;
        for (ServerPlayer player : intruders) {
            double score = targetScore(player, center);
            if (score < bestScore) {
                best = player;
                bestScore = score;
            }
        }
        // A switch resets the lost count so the new target gets its full memory.
        if (best != current) {
            targetLostTicks = 0;
        }
        UUID id = best == null ? null : best.getUUID();
        // setTarget is called only on a real change, including a change to no target.
        if (id == null ? targetUuid != null : !id.equals(targetUuid)) {
            targetUuid = id;
            setTarget(best);
        }
        return best;
    }

    /**
     * Distance to the center; while serving, players on this guardian's station side score lower.
     */
    private double targetScore(ServerPlayer player, Vec3 center) {
        // For servants, body distance minus 8 times the cosine to this guardian's station: 20
        // blocks out on its own side scores 12, on the far side 28.
        if (!servesPanoptes()) {
            return player.position().distanceTo(center);
        }
        Vec3 body = player.getBoundingBox().getCenter();
        Vec3 flat = new Vec3(body.x - center.x, 0.0, body.z - center.z);
        double facing = flat.lengthSqr() < 0.0001 ? 0.0 : flat.normalize().dot(stationDirection(station));
        return body.distanceTo(center) - SERVANT_SECTOR_BIAS * facing;
    }

    /**
     * Only the two chest blocks of a living non-servant count; callers get false for any other
     * block.
     */
    public boolean guards(BlockPos pos) {
        return isAlive() && !isRemoved() && !servesPanoptes()
                && (pos.equals(relicChest) || pos.equals(relicPartner));
    }

    /**
     * Spawns a guardian bound to the boss at the given station, invisible until it arrives.
     */
    @Nullable
    public static VoidGuardianEntity summonForPanoptes(ServerLevel level, PanoptesEntity boss, int index, Vec3 at) {
        // Returns null when the boss is gone, dead, in another level, or the entity cannot be
        // created or added.
        if (level == null || boss == null || boss.isRemoved() || !boss.isAlive() || boss.level() != level) {
            return null;
        }
        VoidGuardianEntity guardian = ModEntities.VOID_GUARDIAN.get().create(level);
        if (guardian == null) {
            return null;
        }
        // floorMod keeps the seat in 0..3 even for negative indexes: -1 becomes 3.
        int seat = Math.floorMod(index, 4);
        Vec3 spot = at != null ? at : stationFor(boss, seat);
        float yaw = stationYaw(seat);
        guardian.moveTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        // Binding comes before the free-spot search because bindTo sets the flight band that
        // freeSpotNear filters candidates by.
        guardian.bindTo(boss, seat);
        // Moves only when the free spot actually differs from the station.
        Vec3 free = guardian.freeSpotNear(level, spot);
        if (free != null && free.distanceToSqr(spot) > 1e-06) {
            guardian.moveTo(free.x, free.y, free.z, yaw, 0.0F);
        }
        guardian.faceYaw(yaw);
        // The arrival countdown and invisibility are set before the entity is added, so it never
        // shows before the rift.
        guardian.arrivalTicks = ARRIVAL_RIFT_TICKS;
        guardian.setInvisible(true);
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        // Arrival effects play only after the level accepted the entity.
        guardian.announceArrival(level);
        return guardian;
    }

    /**
     * Reads the synched flag, so client and server agree on the servant form.
     */
    public boolean servesPanoptes() {
        return (entityData.get(DATA_FLAGS).byteValue() & FLAG_SERVANT) != 0;
    }

    /**
     * Counts bonded servants within 88 blocks of the boss's core; dissolving or dead servants are
     * excluded by bondedTo.
     */
    public static int guarding(ServerLevel level, PanoptesEntity boss) {
        if (level == null || boss == null) {
            return 0;
        }
        return level.getEntitiesOfClass(VoidGuardianEntity.class, servantArea(boss),
                guardian -> guardian.bondedTo(boss)).size();
    }

    /**
     * Starts the dissolve on each servant still bonded to this boss.
     */
    public static void dismiss(ServerLevel level, PanoptesEntity boss) {
        if (level == null || boss == null) {
            return;
        }
        for (VoidGuardianEntity guardian : level.getEntitiesOfClass(VoidGuardianEntity.class, servantArea(boss),
                servant -> servant.bondedTo(boss))) {
            guardian.dissolve(level);
        }
    }

    /**
     * An 88-block cube around the core, a little wider than the 80-block lord space, so servants
     * near its edge are still found.
     */
    private static AABB servantArea(PanoptesEntity boss) {
        Vec3 heart = boss.core();
        return new AABB(heart, heart).inflate(88.0);
    }

    /**
     * Feet sit CHEST_HEIGHT below the core, so a servant's chest is level with the core 16 blocks
     * out.
     */
    public static Vec3 stationFor(PanoptesEntity boss, int index) {
        Vec3 heart = boss.core();
        Vec3 dir = stationDirection(index);
        return new Vec3(heart.x + dir.x * SERVANT_STATION, heart.y - CHEST_HEIGHT, heart.z + dir.z * SERVANT_STATION);
    }

    /**
     * Synched copy of the lord id, read on the client.
     */
    public int lordId() {
        return entityData.get(DATA_LORD);
    }

    /**
     * Synched, so the client starts its dissolve the same tick the server does.
     */
    public boolean isDissolving() {
        return (entityData.get(DATA_FLAGS).byteValue() & FLAG_DISSOLVING) != 0;
    }

    /** Station 0 is north, then east, south and west. */
    private static Vec3 stationDirection(int index) {
        // floorMod again keeps any index inside the four cases.
        switch (Math.floorMod(index, 4)) {
            case 1:
                return new Vec3(1.0, 0.0, 0.0);
            case 2:
                return new Vec3(0.0, 0.0, 1.0);
            case 3:
                return new Vec3(-1.0, 0.0, 0.0);
            default:
                return new Vec3(0.0, 0.0, -1.0);
        }
    }

    /**
     * Station 0 points along -z: atan2(-1, 0) is -90 degrees, less 90 gives -180, the same heading
     * as yaw 180.
     */
    private static float stationYaw(int index) {
        Vec3 dir = stationDirection(index);
        return (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * Binds this guardian to the boss at the given station, dropping any relic or ward it had.
     */
    private void bindTo(PanoptesEntity boss, int seat) {
        // Everything about relics, wards and posts is replaced by the lord's station; flight
        // bounds come from the lord's floor.
        lord = boss;
        lordUuid = boss.getUUID();
        lordId = boss.getId();
        lordHeart = boss.core();
        station = seat;
        entityData.set(DATA_LORD, lordId);
        // Overwrites every flag bit, clearing dormant, relic and warden flags in one step.
        entityData.set(DATA_FLAGS, FLAG_SERVANT);
        // Drops any oubliette index so a later ensureWard never builds a ward for a servant.
        getPersistentData().remove("DivinityOublietteGuardian");
        relic = null;
        relicChest = null;
        relicPartner = null;
        // Marked resolved so the relic and ward searches never run for a servant.
        relicResolved = true;
        wardResolved = true;
        home = stationFor(boss, seat);
        homeYaw = stationYaw(seat);
        homeOwner = getUUID();
        resolveLordSpace(boss);
        // Servants give no experience, and their loot hooks skip drops as well.
        xpReward = 0;
        // Raises max health before setHealth, which is capped at the maximum.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(SERVANT_MAX_HEALTH);
        }
        setHealth(SERVANT_MAX_HEALTH);
        // A short gap keeps the servant from acting at once after its awakening.
        abilityGap = 30;
    }

    /**
     * A servant counts as bonded only while alive, present, not dissolving and tied to this boss's
     * UUID; guarding, dismiss and the brethren lists all use it.
     */
    private boolean bondedTo(PanoptesEntity boss) {
        return servesPanoptes() && isAlive() && !isRemoved() && dissolveTicks <= 0 && !isDissolving()
                && lordUuid != null && lordUuid.equals(boss.getUUID());
    }

    /**
     * The band runs from 55 above the bottom of the lord space to keep the head one block under
     * its top; maxFlyY never goes below minFlyY.
     */
    private void resolveLordSpace(PanoptesEntity boss) {
        double floor = boss.floorY();
        minFlyY = floor - 56.0 + 1.0;
        maxFlyY = Math.max(minFlyY, floor + 96.0 - getBbHeight() - 1.0);
        boundsResolved = true;
    }

    /**
     * Whether the point lies within 80 blocks of the boss's home, from 56 below to 96 above its floor.
     */
    private boolean inLordSpace(Vec3 pos) {
        // Without a cached lord nothing counts as inside, so scans and leash checks fail closed
        // until resolveLord succeeds.
        PanoptesEntity boss = lord;
        if (boss == null) {
            return false;
        }
        Vec3 h = boss.home();
        double dx = pos.x - h.x;
        double dz = pos.z - h.z;
        double floor = boss.floorY();
        return dx * dx + dz * dz <= 6400.0 && pos.y >= floor - 56.0 && pos.y <= floor + 96.0;
    }

    /**
     * Looks the lord up by entity id first, then by UUID.
     */
    @Nullable
    private PanoptesEntity resolveLord(ServerLevel level) {
        // The cached lord stays while it is present and in this level; otherwise it is looked up
        // again.
        if (lord != null && !lord.isRemoved() && lord.level() == level) {
            return lord;
        }
        lord = null;
        if (lordUuid == null) {
            return null;
        }
        Entity byId = lordId >= 0 ? level.getEntity(lordId) : null;
        if (byId instanceof PanoptesEntity boss && lordUuid.equals(boss.getUUID())) {
            lord = boss;
        } else if (level.getEntity(lordUuid) instanceof PanoptesEntity found) {
            lord = found;
            lordId = found.getId();
            entityData.set(DATA_LORD, lordId);
        }
        return lord;
    }

    /**
     * Ticks a guardian serving a Panoptes. Returns true when the normal behaviour should run.
     */
    private boolean tickServant(ServerLevel level) {
        fallDistance = 0.0F;
        // While dissolving the servant drifts to a stop and is discarded when the countdown ends;
        // false skips all other logic.
        if (dissolveTicks > 0) {
            setDeltaMovement(getDeltaMovement().scale(0.5));
            hasImpulse = true;
            if (--dissolveTicks <= 0) {
                discard();
            }
            return false;
        }
        // A missing, dead or idle lord ends the servant at once.
        PanoptesEntity boss = resolveLord(level);
        if (boss == null || !boss.isAlive() || !boss.fightActive()) {
            dissolve(level);
            return false;
        }
        // Core, lord space, station and post are refreshed every tick, since the lord may move.
        lordHeart = boss.core();
        resolveLordSpace(boss);
        home = stationFor(boss, station);
        homeYaw = stationYaw(station);
        // Being far from the core or outside the lord space is tolerated for 20 ticks; the count
        // resets on return.
        if (!(chestCenter().distanceTo(lordHeart) > SERVANT_LOST) && inLordSpace(position())) {
            lostTicks = 0;
        } else if (++lostTicks > 20) {
            // Past 20 ticks astray the servant dissolves.
            dissolve(level);
            return false;
        }
        // During arrival the servant holds still facing its station; on the last tick it turns
        // visible and starts the awaken action.
        if (arrivalTicks > 0) {
            setDeltaMovement(Vec3.ZERO);
            hasImpulse = true;
            faceYaw(homeYaw);
            if (--arrivalTicks == 0) {
                setInvisible(false);
                startAwaken(level, null);
            }
            return false;
        }
        return true;
    }

    /** Arrival effects and sounds at the chest. */
    private void announceArrival(ServerLevel level) {
        // Effects and sounds centre on the chest point, where the rift opens.
        Vec3 chest = chestCenter();
        VoidGuardianFx.arrive(level, this, chest, ARRIVAL_RIFT_TICKS);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 3.0f, 0.4f);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 3.0f, 0.45f);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    /**
     * Starts the dissolve: clears pending actions, sets the dissolve flag and plays
     * the effects. Does nothing when already dissolving, removed or dead.
     */
    private void dissolve(ServerLevel level) {
        // Guards against starting twice; the flag check also covers a dissolve already seen
        // through synched data.
        if (dissolveTicks > 0 || isDissolving() || isRemoved() || !isAlive()) return;
        // Still arriving: remove at once instead of dissolving.
        if (arrivalTicks > 0) {
            // The arrival countdown is cleared before discard so nothing else treats the servant
            // as arriving.
            arrivalTicks = 0;
            discard();
            return;
        }

        // Clears lances and figures in flight, ends any action and resets to GUARD, so nothing
        // hurts players after this point.
        dissolveTicks = DISSOLVE_TICKS;
        pendingLances.clear();
        lances.clear();
        constellations.clear();
        sanctuaries.clear();
        action = ACTION_NONE;
        actionAge = 0;
        actionTargetUuid = null;
        // Publishes a bare serial with kind 0 so the client stops the current animation.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
        setCombatState(STATE_GUARD);
        // The dissolving flag makes bondedTo, isPickable and hurt treat the servant as gone while
        // it fades.
        entityData.set(DATA_FLAGS, (byte) (entityData.get(DATA_FLAGS) | FLAG_DISSOLVING));

        Vec3 chest = chestCenter();
        VoidGuardianFx.dissolve(level, this, chest, DISSOLVE_TICKS);
        level.playSound(null, chest.x, chest.y, chest.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5f, 0.35f);
        level.playSound(null, chest.x, chest.y, chest.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
    }

    /**
     * Rebuilds the list from the world each scan; brothers that die in between are skipped by the
     * liveness checks of the callers.
     */
    private void refreshBrethren(ServerLevel level, PanoptesEntity boss) {
        brethren.clear();
        for (VoidGuardianEntity other : level.getEntitiesOfClass(VoidGuardianEntity.class,
                servantArea(boss), g -> g != this && g.bondedTo(boss))) {
            brethren.add(other);
        }
    }

    /**
     * Used so only one servant seals at a time; for a non-servant the list is empty and this is
     * always false.
     */
    private boolean brethrenDoing(int what) {
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && other.action == what) return true;
        }
        return false;
    }

    /** True when no brother is casting the void or has cast it within the last 120 ticks. */
    private boolean voidIsFree() {
        // Example: a brother released its void at game time 1,000; until 1,120 no other void may
        // start.
        long now = level().getGameTime();
        for (VoidGuardianEntity other : brethren) {
            if (other.isRemoved() || !other.isAlive()) continue;
            if (other.action == ACTION_NEANT) return false;
            if (now - other.neantAt < SERVANT_NEANT_SPACING) return false;
        }
        return true;
    }

    /** True when a brother cast within the last 12 ticks. */
    private boolean brethrenJustStruck() {
        // Any brother casting within the last 12 ticks holds this servant's next pick for 4 ticks.
        long now = level().getGameTime();
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && now - other.lastCastAt < SERVANT_STAGGER_TICKS) return true;
        }
        return false;
    }

    // ---- Panoptes damage --------------------------------------------------------------

    /**
     * Whether the damage comes from Panoptes or one of its servants, by attacker or
     * direct source, or is unmaking damage not caused by a player.
     */
    private static boolean fromPanoptes(DamageSource source) {
        // Checks both the attacker and the direct entity; unmaking damage also counts unless a
        // player is behind it.
        if (isOfPanoptes(source.getEntity()) || isOfPanoptes(source.getDirectEntity())) return true;
        return source.is(ModDamageTypes.PANOPTES_UNMAKING) && !(source.getEntity() instanceof Player);
    }

    /**
     * A VoidGuardianEntity counts only in its servant form.
     */
    private static boolean isOfPanoptes(@Nullable Entity entity) {
        return entity instanceof PanoptesEntity || entity instanceof PanoptesOculusEntity
                || entity instanceof PanoptesFragmentEntity || entity instanceof PanoptesEchoEntity
                || entity instanceof PanoptesStarEntity
                || entity instanceof Archetype
                || entity instanceof VoidGuardianEntity guard && guard.servesPanoptes();
    }

    /** The damage source for this guardian's attacks; servants deal Panoptes unmaking damage. */
    private DamageSource blow() {
        // Routes every ability through one source, so the servant form deals unmaking damage
        // everywhere.
        return servesPanoptes() ? ModDamageTypes.panoptesUnmaking(this) : damageSources().mobAttack(this);
    }

    // ---- Rest ------------------------------------------------------------------------

    /** Idle behaviour at the post; answers a recent attacker with lances. */
    private void tickRest(ServerLevel level) {
        // Servants have their own rest routine, which never goes dormant or resets the phase.
        if (servesPanoptes()) {
            tickRestServant(level);
            return;
        }
        idleTicks++;
        Vec3 post = home == null ? position() : home;

        // Hover at the post, blinking back when stuck or when the path is blocked.
        double bob = Math.sin((tickCount + getId() * 13) * 0.045) * 0.12;
        // The bob has a period near 140 ticks, and the id offset keeps guardians out of step with
        // each other.
        flyToward(post.add(0.0, bob, 0.0), 0.55, 0.2);
        double away = position().distanceTo(post);
        // Blinks home when more than 4 blocks out and either stalled or, checked every 10 ticks,
        // without a clear line from its chest to the post's chest height.
        if (away > 4.0 && (tickStall(away)
                || tickCount % 10 == 0 && !clearPath(level, chestCenter(), post.add(0.0, CHEST_HEIGHT, 0.0)))) {
            blinkTo(level, post, false);
        }

        // Answers only a recent attacker still affectable and within 48 blocks; intruders are
        // handled by the guard path, not here.
        ServerPlayer retaliate = retaliateUuid != null
                && level.getPlayerByUUID(retaliateUuid) instanceof ServerPlayer p
                && canAffect(p) && p.distanceToSqr(this) < 48.0 * 48.0 ? p : null;
        // Retaliation wakes the guardian but starts no awaken action, and fires lances only when
        // gap and cooldown allow.
        if (retaliate != null) {
            // Wake, turn and answer with lances when the line is clear.
            setDormant(false);
            // Resets the idle count so it cannot fall asleep while being shot at.
            idleTicks = 0;
            turnToward(yawToward(this, retaliate.position()), 15.0f);
            // Lances need a clear line from eyes to eyes; without one the guardian only turns.
            if (lanceCooldown <= 0 && abilityGap <= 0
                    && clearPath(level, getEyePosition(), retaliate.getEyePosition())) {
                startLances(level, retaliate);
            }
            return;
        }
        // Settle the body to the post heading — ease toward, do not snap.
        turnToward(homeYaw, 6.0f);
        // Go dormant after 200 idle ticks close to the post.
        if (!isDormant() && idleTicks > DORMANT_AFTER_TICKS && position().distanceToSqr(post) < 2.25) {
            // 2.25 is 1.5 squared: dormancy needs the body settled on the post.
            setDormant(true);
        }
        // Reset the phase once fully healed.
        if (phase != 0 && getHealth() >= getMaxHealth()) setPhase(0);
    }

    /** Idle behaviour of a Panoptes servant; it never goes dormant. */
    private void tickRestServant(ServerLevel level) {
        // Servants move faster at rest and also blink when more than 14 blocks from their station.
        idleTicks++;
        Vec3 post = home == null ? position() : home;

        double bob = Math.sin((tickCount + getId() * 13) * 0.045) * 0.12;
        flyToward(post.add(0.0, bob, 0.0), 0.8, 0.25);
        double away = position().distanceTo(post);
        // Beyond 14 blocks a servant blinks at once, without waiting for a stall or a blocked
        // line.
        if (away > 4.0 && (tickStall(away)
                || away > 14.0
                || tickCount % 10 == 0 && !clearPath(level, chestCenter(), post.add(0.0, CHEST_HEIGHT, 0.0)))) {
            blinkTo(level, post, false);
        }

        ServerPlayer retaliate = retaliateUuid != null
                && level.getPlayerByUUID(retaliateUuid) instanceof ServerPlayer p
                && canAffect(p) && inLordSpace(p.position())
                && p.distanceToSqr(this) < 48.0 * 48.0 ? p : null;
        // Also limited to attackers inside the lord's space.
        if (retaliate != null) {
            idleTicks = 0;
            turnToward(yawToward(this, retaliate.position()), 15.0f);
            if (lanceCooldown <= 0 && abilityGap <= 0
                    && clearPath(level, getEyePosition(), retaliate.getEyePosition())) {
                startLances(level, retaliate);
            }
            return;
        }
        turnToward(homeYaw, 6.0f);
    }

    /** Guarding behaviour: hold between the target and the relic, then pick an ability. */
    private void tickGuard(ServerLevel level, ServerPlayer target) {
        // Servants have a separate guard routine with the lord's leash and brethren checks.
        if (servesPanoptes()) {
            tickGuardServant(level, target);
            return;
        }
        // Turns up to 20 degrees a tick toward the target while the look control tracks it.
        turnToward(yawToward(this, target.position()), 20.0f);
        getLookControl().setLookAt(target, 40.0f, 40.0f);

        // The wanted point lies between the relic and the target; see interposePoint.
        Vec3 want = interposePoint(target);
        Vec3 center = guardedPoint();
        // Blink ahead when the target is clearly closer to the relic than we are.
        double targetToRelic = horizontalDistance(target.position(), center);
        double selfToRelic = horizontalDistance(position(), center);
        double selfToWant = position().distanceTo(want);
        // Example: target 6 blocks from the relic horizontally while the guardian is 12 out and
        // more than 7 from its point; it blinks ahead if the blink cooldown allows, else keeps
        // flying.
        if (targetToRelic + 4.0 < selfToRelic && selfToWant > 7.0) {
            if (blinkTo(level, want, false)) return;
        }
        // More than 23 blocks from the relic, or 4 blocks outside the band, forces a blink
        // regardless of cooldown.
        if (selfToRelic > 23.0 || getY() < minFlyY - 4.0 || getY() > maxFlyY + 4.0) {
            // Outside the leash or the flight band: blink back.
            blinkTo(level, want, true);
            return;
        }

        // Guard speed rises with phase, from 0.85 to 1.4 blocks a tick.
        flyToward(want, GUARD_SPEED[phase], 0.3);
        // A stall triggers a forced blink; if no free spot exists it pushes upward instead.
        if (tickStall(selfToWant)) {
            // blinkTo fails only when freeSpotNear finds no spot.
            if (!blinkTo(level, want, true)) {
                // Walked into a rock it can't step through — climb, don't spin in place.
                setDeltaMovement(getDeltaMovement().add(0.0, 0.3, 0.0));
            }
        }

        // Priority order: seal for an intruder at the relic, then a pending or ready void, then a
        // riposte, then the weighted menu.
        if (sealCooldown <= 0) {
            ServerPlayer atRelic = closestIntruderTo(center, SEAL_TRIGGER);
            if (atRelic != null) {
                startSeal(level, atRelic);
                return;
            }
        }

        // A pending void ignores the gap and cooldown; otherwise the void needs phase 2 or above.
        if (neantPending || phase >= 2 && neantCooldown <= 0 && abilityGap <= 0) {
            startNeant(level, target);
            return;
        }
        // A riposte waits for GUARD, so it never starts while the aegis is down.
        if (ripostePending && getCombatState() == STATE_GUARD) {
            startRiposte(level);
            return;
        }
        // Only a closed gap allows the menu; chooseAbility may also just set a new gap.
        if (abilityGap <= 0) chooseAbility(level, target);
    }

    /** Guarding behaviour for a Panoptes servant, leashed to the Lord's guarded point. */
    private void tickGuardServant(ServerLevel level, ServerPlayer target) {
        turnToward(yawToward(this, target.position()), 20.0f);
        getLookControl().setLookAt(target, 40.0f, 40.0f);

        Vec3 want = interposePoint(target);
        Vec3 heart = guardedPoint();
        // Servants measure full 3D distances from the core rather than horizontal ones.
        double targetToHeart = target.getBoundingBox().getCenter().distanceTo(heart);
        double selfToHeart = chestCenter().distanceTo(heart);
        double selfToWant = position().distanceTo(want);
        // Same blink-ahead rule as the normal guard, measured from the chest.
        if (targetToHeart + 4.0 < selfToHeart && selfToWant > 7.0) {
            if (blinkTo(level, want, false)) return;
        }
        // 36 blocks from the core, or leaving the lord space, forces the blink home.
        if (selfToHeart > 36.0 || !inLordSpace(position())) {
            // Too far from the Lord: blink back.
            blinkTo(level, want, true);
            return;
        }

        // An unforced blink, so the 60-tick blink cooldown still limits it.
        if (selfToWant > 18.0) {
            // Far behind: close the gap with a rate-limited blink.
            if (blinkTo(level, want, false)) return;
        }
        // A stall with no free spot pushes upward, as in the normal guard.
        flyToward(want, GUARD_SPEED[phase], 0.3);
        if (tickStall(selfToWant) && !blinkTo(level, want, true)) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.3, 0.0));
        }

        // A player at the heart is sealed first, unless a brother is already sealing.
        if (sealCooldown <= 0 && !brethrenDoing(ACTION_SEAL)) {
            // The servant trigger is 12 blocks, wider than the 8 of a normal guardian.
            ServerPlayer atHeart = closestIntruderTo(heart, SERVANT_SEAL_TRIGGER);
            if (atHeart != null) {
                startSeal(level, atHeart);
                return;
            }
        }

        // Brethren stagger their voids: any brother's void, or one within 120 ticks, blocks this
        // one.
        if ((neantPending || phase >= 2 && neantCooldown <= 0 && abilityGap <= 0) && voidIsFree()) {
            startNeant(level, target);
            return;
        }
        if (ripostePending && getCombatState() == STATE_GUARD) {
            startRiposte(level);
            return;
        }
        if (abilityGap <= 0) chooseAbility(level, target);
    }

    /** Where this guard holds between the guarded point and the target. */
    private Vec3 interposePoint(Player target) {
        // Servants use their own placement around the Lord.
        if (servesPanoptes()) return interposeServant(target);
        // Measured flat around the guarded point; with the target on top of it the guardian's own
        // yaw picks the direction.
        Vec3 center = guardedPoint();
        Vec3 flat = new Vec3(target.getX() - center.x, 0.0, target.getZ() - center.z);
        double d = flat.length();
        // 0.05 avoids dividing by a near-zero length.
        Vec3 dir = d < 0.05 ? Vec3.directionFromRotation(0.0f, getYRot()) : flat.scale(1.0 / d);
        // Keeps more room around a real relic than around a bare post.
        double min = hasRelic() ? INTERPOSE_MIN_RELIC : INTERPOSE_MIN_NO_RELIC;
        // Holds 5 blocks short of the target: a target 12 blocks out gives reach 7; one 3 blocks
        // out gives 5.5 with a relic.
        double reach = Mth.clamp(d - 5.0, min, INTERPOSE_MAX);
        // Sways up to 1.6 blocks sideways with a period near 140 ticks, offset by id.
        double sway = Math.sin((tickCount + getId() * 7) * 0.045) * 1.6;
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // Puts the guardian's eyes 1 block above the target's eyes.
        double y = target.getEyeY() + 1.0 - getEyeHeight();
        // The result is clamped to 17 blocks from the centre and into the flight band.
        return clampToSanctum(new Vec3(
                center.x + dir.x * reach + side.x * sway, y,
                center.z + dir.z * reach + side.z * sway));
    }

    /**
     * A servant's post: out from the guarded point toward the target. Brethren on
     * the same target spread out by rank so no two hold the same spot.
     */
    private Vec3 interposeServant(Player target) {
        Vec3 heart = guardedPoint();
        Vec3 to = target.getEyePosition().subtract(heart);
        double d = to.length();
        // Works in 3D from the core to the target's eyes; with the eyes at the core the station
        // direction is used.
        Vec3 dir = d < 0.05 ? stationDirection(station) : to.scale(1.0 / d);
        // Reach is 5 short of the target, kept between 9 and 24 blocks from the core.
        double reach = Mth.clamp(d - 5.0, 9.0, SERVANT_INTERPOSE_MAX);

        // Flattened direction and its sideways vector; a straight vertical line falls back to the
        // station direction.
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        flat = flat.lengthSqr() < 1.0e-4 ? stationDirection(station) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
        // up is perpendicular to both side and dir, flipped upward so the lift of rank 3+ always
        // raises the post.
        Vec3 up = side.cross(dir);
        up = up.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : up.normalize();
        if (up.y < 0.0) up = up.scale(-1.0);

        // Rank among the brethren on the same target, front first: 0 holds the
        // line, 1 and 2 take the flanks, the rest hang closer and higher.
        List<VoidGuardianEntity> line = new ArrayList<>();
        // Only brethren on the same target share the line; others place themselves on their own.
        line.add(this);
        UUID targetId = target.getUUID();
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && targetId.equals(other.targetUuid)) {
                line.add(other);
            }
        }
        Vec3 facing = flat;
        // Sorted by how closely each station faces the target, best first, with the station index
        // breaking ties, so every brother computes the same order.
        line.sort(Comparator.<VoidGuardianEntity>comparingDouble(
                g -> -stationDirection(g.station).dot(facing))
                .thenComparingInt(g -> g.station));
        // This guardian is always in the list, so rank is never -1.
        int rank = line.indexOf(this);

        double lateral = 0.0;
        double lift = 0.0;
        // Ranks 1 and 2 sit 7 blocks to either side and 1.5 closer in.
        if (rank == 1 || rank == 2) {
            // The two flanks take opposite sides, chosen by the first flank's station.
            double biasSide = stationDirection(line.get(1).station).dot(side);
            // The side comes from the first flank's station, so both flanks agree on who goes
            // left.
            double sign = biasSide < 0.0 ? -1.0 : 1.0;
            lateral = (rank == 1 ? sign : -sign) * SERVANT_FLANK;
            reach -= 1.5;
        } else if (rank >= 3) {
            // Rank 3 and beyond holds at 60% of the reach, at least 8.5, lifted 6 blocks.
            reach = Math.max(8.5, reach * 0.6);
            lift = 6.0;
        }
        // Sway shifts each post sideways by up to 1.6 blocks.
        double sway = Math.sin((tickCount + getId() * 7) * 0.045) * 1.6;

        Vec3 chest = heart.add(dir.scale(reach))
                .add(side.scale(lateral + sway))
                .add(up.scale(lift));
        // Converts the chest point to feet before the lord clamp.
        return clampToSanctum(chest.subtract(0.0, CHEST_HEIGHT, 0.0));
    }

    /** Clamp a servant's feet position to a shell around the guarded point and to the flight band. */
    private Vec3 clampToLord(Vec3 feet) {
        // Example: a chest 40 blocks from the core is pulled back to 30; one 3 blocks away is
        // pushed out to 7.5, along the same line.
        Vec3 heart = guardedPoint();
        Vec3 chest = feet.add(0.0, CHEST_HEIGHT, 0.0);
        Vec3 off = chest.subtract(heart);
        double d = off.length();
        // With the chest at the core the station direction stands in as the offset.
        if (d < 1.0e-3) {
            off = stationDirection(station);
            d = 1.0;
        }
        // Keep the chest between 7.5 and 30 blocks from the heart.
        double kept = Mth.clamp(d, SERVANT_MIN_HEART, SERVANT_LEASH);
        // Rescales the offset to the kept distance, in full 3D.
        chest = heart.add(off.scale(kept / d));
        // Only the height is then clamped to the flight band; x and z stay on the shell.
        double y = Mth.clamp(chest.y - CHEST_HEIGHT, minFlyY, maxFlyY);
        return new Vec3(chest.x, y, chest.z);
    }

    /** Keep laterals around the sanctum center and the flight band (feet y). */
    private Vec3 clampToSanctum(Vec3 point) {
        // Servants use the shell around the core instead.
        if (servesPanoptes()) return clampToLord(point);
        Vec3 center = guardedPoint();
        Vec3 flat = new Vec3(point.x - center.x, 0.0, point.z - center.z);
        double d = flat.length();
        // 17 is LEASH_RADIUS: points further out are pulled in along the same bearing.
        if (d > 17.0) {
            flat = flat.scale(17.0 / d);
        }
        // Before bounds are known the height is left as it was.
        double y = boundsResolved ? Mth.clamp(point.y, minFlyY, maxFlyY) : point.y;
        return new Vec3(center.x + flat.x, y, center.z + flat.z);
    }

    // ---- Movement & blink ------------------------------------------------------------

    /** Desired-velocity steering toward a point. */
    private void flyToward(Vec3 want, double maxSpeed, double response) {
        // Desired velocity is 22% of the offset, capped at maxSpeed: a point 10 blocks away wants
        // 2.2, capped to 0.55 at rest.
        Vec3 desired = want.subtract(position()).scale(0.22);
        // The cap keeps long-range moves at a constant speed.
        if (desired.lengthSqr() > maxSpeed * maxSpeed) {
            desired = desired.normalize().scale(maxSpeed);
        }
        // The response factor blends the old velocity toward the desired one, smoothing turns.
        setDeltaMovement(getDeltaMovement().lerp(desired, response));
        hasImpulse = true;
    }

    /**
     * Scales current velocity; used every tick of most actions to slow the body down.
     */
    private void damp(double factor) {
        setDeltaMovement(getDeltaMovement().scale(factor));
    }

    /** True once the body has barely moved for 12 ticks while still away from the goal. */
    private boolean tickStall(double distanceToGoal) {
        Vec3 now = position();
        // 0.0025 is 0.05 squared: moving under 0.05 blocks in a tick while more than 2.5 from the
        // goal counts as a stuck tick.
        boolean stuck = distanceToGoal > 2.5 && now.distanceToSqr(lastSample) < 0.0025;
        lastSample = now;
        stallTicks = stuck ? stallTicks + 1 : 0;
        // Twelve stuck ticks in a row report a stall and restart the count.
        if (stallTicks >= 12) {
            stallTicks = 0;
            return true;
        }
        return false;
    }

    /** Teleport to a free spot near the destination with effects; rate-limited unless forced. */
    private boolean blinkTo(ServerLevel level, Vec3 destination, boolean force) {
        // Unforced blinks obey the 60-tick cooldown; forced ones ignore it but still reset it.
        if (!force && blinkCooldown > 0) return false;
        // Clamp first so the spot stays inside containment.
        Vec3 spot = freeSpotNear(level, clampToSanctum(destination));
        // No free spot means no blink, and callers fall back to flying or climbing.
        if (spot == null) return false;

        Vec3 from = position();
        // teleportTo moves the entity directly, and velocity is cleared so it does not carry on.
        teleportTo(spot.x, spot.y, spot.z);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        // Also resets stall tracking from the new spot so the blink itself does not read as a
        // stall.
        blinkCooldown = 60;
        stallTicks = 0;
        lastSample = spot;

        VoidGuardianFx.blink(level, this, from, spot);
        level.playSound(null, from.x, from.y + 3.5, from.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.0f, 0.45f);
        level.playSound(null, spot.x, spot.y + 3.5, spot.z,
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.0f, 0.5f);
        return true;
    }

    /**
     * A collision-free, loaded spot at or around the wanted point: the exact point
     * first, then rings of candidates at several heights, within the flight band
     * when bounds are resolved.
     */
    @Nullable
    private Vec3 freeSpotNear(ServerLevel level, Vec3 wanted) {
        // Height offsets are tried at each angle in the order 0, +1.5, -1.5, +3.
        double[] heights = {0.0, 1.5, -1.5, 3.0};
        // Ring 0 is the exact point; rings 1 to 3 have 8 points at 1.5, 3 and 4.5 blocks, giving
        // up to 100 candidates.
        for (int ring = 0; ring <= 3; ring++) {
            int steps = ring == 0 ? 1 : 8;
            for (int i = 0; i < steps; i++) {
                double angle = Math.PI * 2.0 * i / steps;
                for (double h : heights) {
                    Vec3 candidate = new Vec3(
                            wanted.x + Math.cos(angle) * ring * 1.5,
                            wanted.y + h,
                            wanted.z + Math.sin(angle) * ring * 1.5);
                    // Candidates outside the band are skipped once bounds are known.
                    if (boundsResolved && (candidate.y < minFlyY - 0.01 || candidate.y > maxFlyY + 0.01)) continue;
                    if (!level.isLoaded(BlockPos.containing(candidate))) continue;
                    // Tests the current box moved to the candidate, so the body's real size
                    // decides the fit.
                    AABB box = getBoundingBox().move(candidate.subtract(position()));
                    if (level.noCollision(this, box)) return candidate;
                }
            }
        }
        return null;
    }

    // ---- Orientation ------------------------------------------------------------------

    /** Ease the yaw toward a target yaw by at most {@code maxStep} degrees. */
    private void turnToward(float yaw, float maxStep) {
        // approachDegrees takes the short way round and moves at most maxStep degrees.
        faceYaw(Mth.approachDegrees(getYRot(), yaw, maxStep));
    }

    /**
     * Writes body, head and action yaw together, so the pose and the stored action heading always
     * agree.
     */
    private void faceYaw(float yaw) {
        actionYaw = yaw;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** The yaw that faces from {@code from} toward {@code to}. */
    private static float yawToward(Entity from, Vec3 to) {
        // Minecraft yaw: atan2 of the offset in degrees less 90, with 57.2957... the
        // degrees-per-radian factor; a point due +z gives yaw 0.
        return (float) (Mth.atan2(to.z - from.getZ(), to.x - from.getX()) * 57.2957763671875) - 90.0f;
    }

    /**
     * Distance in the x-z plane only; height is ignored.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A world point relative to the body: {@code right} lateral, {@code up} above the
     * feet and {@code back} behind, in the body's current yaw.
     */
    public Vec3 bodyPoint(double right, double up, double back) {
        // Forward at yaw y is (-sin y, cos y); right is forward turned a quarter, so at yaw 0
        // (facing +z) right points toward -x.
        double yaw = Math.toRadians(getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        return new Vec3(getX() - fz * right - fx * back, getY() + up, getZ() + fx * right - fz * back);
    }

    // ---- Queries ----------------------------------------------------------------------

    /** The chest point, 4.4 blocks above the feet. */
    private Vec3 chestCenter() {
        // Many abilities measure from here instead of the feet.
        return position().add(0.0, CHEST_HEIGHT, 0.0);
    }

    /**
     * Uses <=, so of two players at equal distance the later one in the list wins.
     */
    @Nullable
    private ServerPlayer closestIntruderTo(Vec3 point, double range) {
        ServerPlayer best = null;
        double bestDistance = range * range;
        for (ServerPlayer player : intruders) {
            // Measured from about the player's chest height.
            double distance = player.position().add(0.0, 0.9, 0.0).distanceToSqr(point);
            // The range is compared squared, so range 8 means 64.
            if (distance <= bestDistance && canAffect(player)) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Counts affectable intruders within the range of the point, measured from their feet.
     */
    private int intrudersWithin(Vec3 point, double range) {
        int count = 0;
        for (ServerPlayer player : intruders) {
            if (canAffect(player) && player.position().distanceToSqr(point) <= range * range) count++;
        }
        return count;
    }

    /**
     * Knocks {@code victim} away from the relic, a real directed impulse: set the
     * velocity, mark it for resend, reset fall damage.
     */
    private void hurlFromRelic(Entity victim, double horizontal, double vertical, @Nullable Vec3 blowSource) {
        // Servants push along the full 3D line from the core.
        if (servesPanoptes()) {
            hurlFromHeart(victim, horizontal, vertical, blowSource);
            return;
        }
        Vec3 relic = guardedPoint();
        // Pushes away from the relic in the horizontal plane; on top of the relic it pushes away
        // from the guardian, then along its facing.
        Vec3 away = new Vec3(victim.getX() - relic.x, 0.0, victim.getZ() - relic.z);
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(victim.getX() - getX(), 0.0, victim.getZ() - getZ());
        }
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0.0F, getYRot());
        }
        away = away.normalize();

        // The blow source bends the push: away (1, 0) plus half of (0, 1) normalizes to about
        // (0.89, 0.45).
        if (blowSource != null) {
            Vec3 throughBlow = new Vec3(victim.getX() - blowSource.x, 0.0, victim.getZ() - blowSource.z);
            if (throughBlow.lengthSqr() > 1.0E-4) {
                away = away.add(throughBlow.normalize().scale(0.5)).normalize();
            }
        }

        // Sets velocity outright instead of adding to it, so the push strength is the same
        // whatever the victim was doing.
        victim.setDeltaMovement(away.x * horizontal, vertical, away.z * horizontal);
        // hurtMarked makes the server send the new velocity to the player's client.
        victim.hurtMarked = true;
        victim.hasImpulse = true;
        victim.resetFallDistance();
    }

    /**
     * Serving-form hurl: pushes the victim out along the full 3D line from the
     * guarded point through its body centre, with a reduced extra lift.
     */
    private void hurlFromHeart(Entity victim, double horizontal, double vertical, @Nullable Vec3 blowSource) {
        Vec3 heart = guardedPoint();
        // Uses the body centre, so players above or below the core are pushed vertically too.
        Vec3 seat = victim.getBoundingBox().getCenter();
        Vec3 away = seat.subtract(heart);
        // Falls back to the line from the guardian's chest, then to its facing.
        if (away.lengthSqr() < 1.0E-4) {
            away = seat.subtract(chestCenter());
        }
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0.0F, getYRot());
        }
        away = away.normalize();
        if (blowSource != null) {
            Vec3 throughBlow = seat.subtract(blowSource);
            if (throughBlow.lengthSqr() > 1.0E-4) {
                away = away.add(throughBlow.normalize().scale(0.5)).normalize();
            }
        }
        // Only 35% of the requested lift is added: a strike's 0.75 becomes 0.26 on top of the 3D
        // push.
        victim.setDeltaMovement(away.x * horizontal, away.y * horizontal + vertical * 0.35, away.z * horizontal);
        victim.hurtMarked = true;
        victim.hasImpulse = true;
        victim.resetFallDistance();
    }

    /**
     * Serving-form menu: weighted roll over the abilities whose cooldowns and
     * ranges allow them, measured against the guarded point.
     */
    private void chooseAbilityServant(ServerLevel level, ServerPlayer target) {
        // Right after a brother's cast this servant waits 4 ticks instead of rolling.
        if (brethrenJustStruck()) {
            // Hold back briefly right after the brethren strike.
            abilityGap = 4;
            return;
        }
        // Distances use the target's body centre and this guardian's chest, and the cage weight
        // uses the distance to the core.
        double dist = chestCenter().distanceTo(target.getBoundingBox().getCenter());
        double toHeart = target.getBoundingBox().getCenter().distanceTo(guardedPoint());
        boolean seen = clearPath(level, getEyePosition(), target.getEyePosition());
        // A servant counts any target off the ground as aloft, without the flight-floor margin of
        // the normal menu.
        boolean aloft = !target.onGround();
        int clusterNear = intrudersWithin(chestCenter(), 7.0);
        int clusterFar = intrudersWithin(chestCenter(), 14.0);

        // Same weights as chooseAbility under other names, except the cage's wider ranges of 15
        // and 22 around the core.
        int wBash = seen && dist < 19.0 && dashPathClear(level, target) ? (dist < 11.0 ? 6 : 3) : 0;
        int wSpray = seen && lanceCooldown <= 0
                ? (aloft ? 6 : dist >= 9.0 ? 4 : dist >= 5.0 ? 1 : 0) : 0;
        int wCage = exileCooldown <= 0 && toHeart < 22.0 ? (toHeart < 15.0 ? 7 : 4) : 0;
        int wWall = novaCooldown <= 0 && (clusterNear >= 1 || clusterFar >= 2) ? (clusterNear >= 1 ? 6 : 3) : 0;
        int wEscort = phase >= 1 && reflectCooldown <= 0 && dist < 22.0 ? (dist < 14.0 ? 5 : 3) : 0;
        int wWave = constellationCooldown <= 0 && dist >= 5.0 ? (aloft ? 6 : 5) : 0;
        int around = intrudersWithin(position(), 20.0);
        // Horizon weight is 4 plus one per extra player within 20 blocks, up to 6, counting
        // airborne players too.
        int wLull = horizonCooldown <= 0 && around >= 1 ? (4 + Math.min(2, around - 1)) : 0;

        // With every weight zero nothing is cast and the menu is retried in 10 ticks.
        int total = wBash + wSpray + wCage + wWall + wEscort + wWave + wLull;
        if (total <= 0) {
            abilityGap = 10;
            return;
        }
        // A roll in 0..total-1 walks the weights in order; each range's size is its weight.
        int roll = getRandom().nextInt(total);
        if ((roll -= wBash) < 0) startStrike(level, target, true);
        else if ((roll -= wSpray) < 0) startLances(level, target);
        else if ((roll -= wCage) < 0) startExile(level, target);
        else if ((roll -= wWall) < 0) startNova(level, target);
        else if ((roll -= wEscort) < 0) startReflect(level, target);
        else if ((roll -= wWave) < 0) startConstellation(level, target);
        else startHorizon(level);
    }

    /**
     * The full menu, gated and weighted. Cooldowns gate; weights are only how a
     * won roll distributes.
     */
    private void chooseAbility(ServerLevel level, ServerPlayer target) {
        // Servants use their own weights, which measure from the core.
        if (servesPanoptes()) {
            chooseAbilityServant(level, target);
            return;
        }
        double dist = chestCenter().distanceTo(target.getBoundingBox().getCenter());
        double fromRelic = horizontalDistance(target.position(), guardedPoint());
        boolean seen = clearPath(level, getEyePosition(), target.getEyePosition());
        // Airborne only when clearly above the flight floor.
        boolean aloft = !target.onGround() && boundsResolved && target.getY() > minFlyY + 2.5;
        int clusterNear = intrudersWithin(chestCenter(), 7.0);
        int clusterFar = intrudersWithin(chestCenter(), 14.0);

        // Example: target 8 blocks away, seen, dash clear, lances ready, on the ground, no other
        // ability ready: strike 6 and lances 1, total 7, so a roll of 0..5 strikes and 6 casts
        // lances.
        int wStrike = seen && dist < 19.0 && dashPathClear(level, target) ? (dist < 11.0 ? 6 : 3) : 0;
        // Lances favour airborne or distant targets and get weight 0 under 5 blocks.
        int wLances = seen && lanceCooldown <= 0 ? (aloft ? 6 : dist >= 9.0 ? 4 : dist >= 5.0 ? 1 : 0) : 0;
        // Exile weighs 7 under 9 blocks from the relic horizontally and 4 under 13.
        int wExile = exileCooldown <= 0 && fromRelic < 13.0 ? (fromRelic < 9.0 ? 7 : 4) : 0;
        int wNova = novaCooldown <= 0 && (clusterNear >= 1 || clusterFar >= 2) ? (clusterNear >= 1 ? 6 : 3) : 0;
        int wReflect = phase >= 1 && reflectCooldown <= 0 && dist < 22.0 ? (dist < 14.0 ? 5 : 3) : 0;
        int wConstellation = constellationCooldown <= 0 && dist >= 5.0 ? (aloft ? 6 : 5) : 0;
        // Counts grounded intruders within 20 blocks; 400 is 20 squared.
        int grounded = 0;
        for (ServerPlayer intruder : intruders) {
            if (canAffect(intruder) && intruder.onGround() && intruder.distanceToSqr(this) < 400.0) {
                grounded++;
            }
        }
        // One grounded player gives 4, two give 5, three or more give 6.
        int wHorizon = horizonCooldown <= 0 && grounded >= 1 ? (4 + Math.min(2, grounded - 1)) : 0;

        // With every weight zero the gap is set to 10 ticks and the menu tries again then.
        int total = wStrike + wLances + wExile + wNova + wReflect + wConstellation + wHorizon;
        if (total <= 0) {
            abilityGap = 10;
            return;
        }
        // Range order matches the sums above: strike, lances, exile, nova, reflect, constellation,
        // then horizon for what is left.
        int roll = getRandom().nextInt(total);
        if ((roll -= wStrike) < 0) {
            startStrike(level, target, true);
        } else if ((roll -= wLances) < 0) {
            startLances(level, target);
        } else if ((roll -= wExile) < 0) {
            startExile(level, target);
        } else if ((roll -= wNova) < 0) {
            startNova(level, target);
        } else if ((roll -= wReflect) < 0) {
            startReflect(level, target);
        } else if ((roll -= wConstellation) < 0) {
            startConstellation(level, target);
        } else {
            startHorizon(level);
        }
    }

    /**
     * Steps the dash line toward the target and checks that the slightly shrunk
     * bounding box fits at each step.
     */
    private boolean dashPathClear(ServerLevel level, Player target) {
        // The dash runs from the chest toward the target centre, up to 17 blocks.
        Vec3 from = chestCenter();
        Vec3 aim = target.getBoundingBox().getCenter().subtract(from);
        double reach = Math.min(aim.length(), STRIKE_RANGE);
        // A target at the chest point needs no path, so the check passes.
        if (reach < 1.0E-3) {
            return true;
        }
        Vec3 dir = aim.normalize();
        // Tests every 1.2 blocks, stopping a block short of the end; each spot is clamped like the
        // dash itself.
        for (double d = 1.2; d < reach - 1.0; d += 1.2) {
            Vec3 spot = clampToSanctum(position().add(dir.scale(d)));
            // The box is shrunk by 0.15 so grazing a wall does not block the strike.
            if (!level.noCollision(this, getBoundingBox().move(spot.subtract(position())).deflate(0.15))) {
                return false;
            }
        }
        return true;
    }

    // ========================================================================================
    // The actions
    // ========================================================================================

    private void startAction(int id, int param) {
        // Every action starts here: resets age and hit list, bumps the serial and publishes the
        // packed state.
        action = id;
        actionAge = 0;
        actionParam = param;
        struck.clear();
        // Serial 3 with lances (id 2) publishes 0x32, which is 50.
        actionSerial = actionSerial + 1 & 0x7ffffff;
        entityData.set(DATA_ACTION_PARAM, param);
        entityData.set(DATA_ACTION_STATE, actionSerial << 4 | id);
        // Stops any pathing so navigation does not fight the action's own movement.
        getNavigation().stop();
        // Stamps the cast time that brethrenJustStruck reads.
        lastCastAt = level().getGameTime();
    }

    /**
     * Every action ends here; beginStun and dissolve clear the action state themselves.
     */
    private void endAction() {
        action = ACTION_NONE;
        actionAge = 0;
        actionTargetUuid = null;
        pendingLances.clear();
        struck.clear();
        // The gap is GAP[phase] plus 0..14 ticks: 50..64 in phase 0 and 20..34 in phase 3.
        abilityGap = GAP[phase] + getRandom().nextInt(15);
        if (servesPanoptes()) {
            abilityGap = Mth.ceil(abilityGap * SERVANT_GAP_SCALE);
        }
        // An action that dropped the aegis schedules its return; one already counting keeps its
        // countdown.
        if (getCombatState() == STATE_CHARGE && aegisReform <= 0) {
            aegisReform = AEGIS_REFORM_TICKS;
        }
        // Kind 0 with the current serial tells the client the action ended.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
    }

    /**
     * Runs the interrupt check, ages the action, then hands off to the action's own tick.
     */
    private void tickAction(ServerLevel level, @Nullable ServerPlayer target) {
        // ---- Interrupt: an intruder at the guarded point draws the seal ----------
        if (sealCooldown <= 0 && actionInterruptible() && !brethrenDoing(ACTION_SEAL)) {
            // An intruder at the guarded point cuts an action short, but only during its early
            // part as given by actionInterruptible.
            ServerPlayer trespasser = closestIntruderTo(guardedPoint(), servesPanoptes() ? SERVANT_SEAL_TRIGGER : SEAL_TRIGGER);
            if (trespasser != null) {
                // endAction runs first so the seal starts on a clean state and a fresh gap.
                endAction();
                startSeal(level, trespasser);
                return;
            }
        }

        // Age rises before dispatch, so each action's checks see 1 on its first tick.
        actionAge++;
        switch (action) {
            case ACTION_STRIKE -> tickStrike(level);
            case ACTION_LANCES -> tickLanceCast(level);
            case ACTION_EXILE -> tickExile(level);
            case ACTION_SEAL -> tickSeal(level);
            case ACTION_NOVA -> tickNova(level);
            case ACTION_NEANT -> tickNeant(level);
            case ACTION_AWAKEN -> tickAwaken(level, target);
            case ACTION_REFLECT -> tickReflect(level);
            case ACTION_CONSTELLATION -> tickConstellationCast(level);
            case ACTION_HORIZON -> tickHorizon(level);
            case ACTION_RIPOSTE -> tickRiposte(level);
            // An unknown action id ends at once.
            default -> endAction();
        }
    }

    /** True while the current action can still be cut short. */
    private boolean actionInterruptible() {
        // Strike, exile and reflect are interruptible during their windup; lances while summoning;
        // nova and horizon before release; a constellation cast always; seal, void, awaken and
        // riposte never.
        return switch (action) {
            case ACTION_STRIKE -> actionAge < actionParam;
            case ACTION_LANCES -> actionAge < LANCE_SUMMON_TICKS;
            case ACTION_EXILE -> actionAge < actionParam;
            case ACTION_NOVA -> actionAge < NOVA_RELEASE_TICK;
            case ACTION_REFLECT -> actionAge < actionParam;
            case ACTION_CONSTELLATION -> true;
            case ACTION_HORIZON -> actionAge < HORIZON_SLAM_TICK;
            default -> false;
        };
    }

    /** The action's target, if still online and affectable. */
    @Nullable
    private ServerPlayer actionTarget(ServerLevel level) {
        // Resolved by UUID each tick, so a target who leaves or becomes unaffectable yields null
        // and the action carries on without one.
        if (actionTargetUuid == null) {
            return null;
        }
        Player player = level.getPlayerByUUID(actionTargetUuid);
        return player instanceof ServerPlayer serverPlayer && canAffect(serverPlayer) ? serverPlayer : null;
    }

    /** Turns toward the target by at most {@code maxStep} degrees, or holds the action yaw. */
    private void faceAction(@Nullable Entity target, float maxStep) {
        // With no target the action yaw is held, keeping the pose steady.
        if (target != null) {
            faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, target.position()), maxStep));
        } else {
            faceYaw(actionYaw);
        }
    }

    // ========================================================================================
    // Awakening
    // ========================================================================================

    private void startAwaken(ServerLevel level, @Nullable ServerPlayer target) {
        // Param 0 and an optional target; a servant awakens on arrival with no target.
        startAction(ACTION_AWAKEN, 0);
        actionTargetUuid = target == null ? null : target.getUUID();
        actionYaw = getYRot();
        VoidGuardianFx.awaken(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.4F);
    }

    private void tickAwaken(ServerLevel level, @Nullable ServerPlayer target) {
        // Prefers the current target, else the one stored at the start.
        faceAction(target != null ? target : actionTarget(level), 6.0F);
        Vec3 post = home == null ? position() : home;
        // Rises slowly above the post, 0.8 before the roar and 0.4 after.
        flyToward(post.add(0.0, actionAge < AWAKEN_ROAR_TICK ? 0.8 : 0.4, 0.0), 0.25, 0.2);
        if (actionAge == AWAKEN_ROAR_TICK) {
            // The roar: throws back everyone close to the chest.
            level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.5F, 0.55F);
            level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3.0F, 0.5F);
            for (ServerPlayer intruder : intruders) {
                if (intruder.distanceToSqr(chestCenter()) < 49.0) {
                    // The push uses the chest as the blow source, so players are thrown out from
                    // the guardian as well as from the relic.
                    hurlFromRelic(intruder, 1.4, 0.45, chestCenter());
                }
            }
        }
        // The 16-tick gap after waking replaces the phase gap set by endAction.
        if (actionAge >= AWAKEN_TOTAL_TICKS) {
            endAction();
            abilityGap = 16;
        }
    }

    // ========================================================================================
    // The Vorpal Strike (melee ability)
    // ========================================================================================

    private void startStrike(ServerLevel level, ServerPlayer target, boolean opening) {
        // An opening strike uses the phase windup and rolls its passes; a chained pass uses 6
        // ticks and keeps the remaining count.
        int windup = opening ? STRIKE_WINDUP[phase] : STRIKE_CHAIN_WINDUP;
        startAction(ACTION_STRIKE, windup);
        // Only the opening strike sets passes; chained strikes reuse and count down the same
        // number.
        if (opening) {
            passesRemaining = strikePasses() - 1;
        }
        // Striking drops the aegis, so the guardian takes more damage while it attacks.
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        hitThisPass = false;
        dashTicks = 0;
        // Snaps to face the target so the windup starts aimed.
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.strikeCharge(level, this, windup);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2.2F, 0.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.8F, 0.42F + getRandom().nextFloat() * 0.08F);
    }

    /** How many dash passes a strike gets; later phases may add a second or third. */
    private int strikePasses() {
        // Phase 2 gives 2 passes 75% of the time; phase 3 gives 3 passes 25% of the time and
        // otherwise 2; earlier phases give 1.
        return switch (phase) {
            case 2 -> getRandom().nextFloat() < 0.75F ? 2 : 1;
            case 3 -> getRandom().nextFloat() < 0.25F ? 3 : 2;
            default -> 1;
        };
    }

    private void tickStrike(ServerLevel level) {
        ServerPlayer target = actionTarget(level);
        int windup = actionParam;
        // During the windup the guardian turns up to 18 degrees a tick and slows.
        if (actionAge < windup) {
            faceAction(target, 18.0F);
            damp(0.6);
            return;
        }
        // Launch happens on one tick only; the dash direction and length are locked here.
        if (actionAge == windup) {
            // Launch: lock the line, aiming a few ticks ahead of a mover.
            Vec3 from = chestCenter();
            // Aims at where the target will be in 3 ticks at its current velocity; with no target
            // it aims 10 blocks ahead.
            Vec3 aimAt = target == null
                    ? from.add(Vec3.directionFromRotation(0.0F, actionYaw).scale(10.0))
                    : target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(3.0));
            Vec3 toAim = aimAt.subtract(from);
            double aimLen = toAim.length();
            // A zero-length aim falls back to the action yaw.
            dashDir = aimLen < 1.0E-3 ? Vec3.directionFromRotation(0.0F, actionYaw) : toAim.scale(1.0 / aimLen);
            // Overshoots the aim by 3 blocks, up to 17: a 10-block aim gives 13 blocks, ceil(13 /
            // 2.4) = 6 ticks.
            double dashLen = Math.min(aimLen + 3.0, STRIKE_RANGE);
            // At least 2 ticks even point-blank, and at most 7, so a 17-block dash is cut to 16.8.
            dashTicks = Mth.clamp(Mth.ceil(dashLen / STRIKE_SPEED), 2, STRIKE_DASH_TICKS);
            faceYaw((float) (Mth.atan2(dashDir.z, dashDir.x) * 57.2957763671875) - 90.0F);
            // The client trail is drawn for the real length, dashTicks times 2.4.
            VoidGuardianFx.strikeDash(level, this, from, from.add(dashDir.scale(dashTicks * STRIKE_SPEED)), dashTicks);
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.5F, 0.5F);
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
        }

        // dash counts ticks since launch; launch itself is dash 0.
        int dash = actionAge - windup;
        // Each dash tick moves one step, clamped to the leash, so the dash ends short rather than
        // leaving the domain.
        if (dash < dashTicks) {
            Vec3 step = dashDir.scale(STRIKE_SPEED);
            // Clamping the goal and re-deriving the step keeps the move and the sweep box in step.
            Vec3 goal = clampToSanctum(position().add(step));
            step = goal.subtract(position());
            setDeltaMovement(step);
            hasImpulse = true;
            faceYaw(actionYaw);
            // Once a pass has landed a hit it stops sweeping.
            if (!hitThisPass) {
                strikeSweep(level, step);
            }
            return;
        }

        // After the dash the guardian slows and turns back toward the target for 10 recovery
        // ticks.
        damp(0.55);
        faceAction(target, 10.0F);
        // A missed pass chains into another while passes remain and the target is still an
        // intruder; otherwise the action ends.
        if (dash >= dashTicks + STRIKE_RECOVER_TICKS) {
            // hitThisPass and the zeroed passesRemaining both block chaining after a hit.
            if (!hitThisPass && passesRemaining > 0 && target != null && intruders.contains(target)) {
                passesRemaining--;
                startStrike(level, target, false);
            } else {
                endAction();
            }
        }
    }

    /** Hits each affectable player in the swept dash box once per action. */
    private void strikeSweep(ServerLevel level, Vec3 step) {
        // Sweeps the body box stretched along this tick's step and grown by 1.25 blocks.
        AABB reach = getBoundingBox().expandTowards(step).inflate(1.25);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, reach, this::canAffect)) {
            // struck holds players already handled, so a player inside several steps' boxes is hit
            // once.
            if (!struck.add(player.getUUID())) {
                continue;
            }
            // The blow is not retried if the player ignored it; the push and effects still apply.
            boolean landed = player.hurt(blow(), MELEE_DAMAGE);
            if (landed) {
                VoidGuardianCombatEvents.applyVoidWither(player);
                hitThisPass = true;
                // A landed hit ends all chaining for this strike.
                passesRemaining = 0;
            }
            // Throws the player away from the relic, bent away from the guardian's body.
            hurlFromRelic(player, 2.6, 0.75, position());
            Vec3 at = player.getBoundingBox().getCenter();
            VoidGuardianFx.strikeHit(level, at, dashDir);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 0.6F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.4F, 0.7F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
    }

    // ========================================================================================
    // Lances
    // ========================================================================================

    /**
     * Summons a fan of lances above and behind the body, each firing a few ticks
     * after the last; a lance that would sit inside a block is pulled in close.
     */
    private void startLances(ServerLevel level, Player target) {
        // Sets the lance cooldown and the count as param; one pending lance is queued per count.
        int count = LANCE_COUNT[phase];
        startAction(ACTION_LANCES, count);
        lanceCooldown = LANCE_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        pendingLances.clear();
        for (int i = 0; i < count; i++) {
            // f spreads lances from 0 to 1; side maps that to -1..1, so a 3-lance volley has sides
            // -1, 0 and 1.
            double f = count == 1 ? 0.5 : i / (count - 1.0);
            double side = (f - 0.5) * 2.0;
            // An arch behind the body: the outer lances sit 4.4 to the side at height 6 and 2.2
            // back, the middle one at 7.9 and 1.3 back.
            Vec3 at = bodyPoint(side * 4.4, 6.0 + 1.9 * (1.0 - side * side), 1.3 + 0.9 * Math.abs(side));
            // Lances are kept under the top of the flight band plus body height, less 0.4.
            if (boundsResolved) {
                at = new Vec3(at.x, Math.min(at.y, maxFlyY + getBbHeight() - 0.4), at.z);
            }
            // A lance point inside a solid block is pulled in close to the body and lowered.
            if (!level.getBlockState(BlockPos.containing(at)).getCollisionShape(level, BlockPos.containing(at)).isEmpty()) {
                at = bodyPoint(side * 1.4, Math.min(6.4, getBbHeight() - 0.6), 0.9);
            }
            // Ids rise across volleys, so each client effect has a unique id.
            int id = ++lanceIds;
            // Fire ticks 18, 21, 24 and so on, matching actionDuration.
            int fireTick = LANCE_SUMMON_TICKS + i * LANCE_INTERVAL;
            pendingLances.add(new PendingLance(id, at, fireTick));
            VoidGuardianFx.lanceSummon(level, this, id, at, fireTick, target.getId());
        }
        level.playSound(null, getX(), getY() + 6.0, getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5F, 0.55F);
        level.playSound(null, getX(), getY() + 6.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    /** Lance volley timing and flight. */
    private static final int LANE_BASE = 18;
    /**
     * NOVA_CHARGE and NOVA_RANGE equal NOVA_RELEASE_TICK and NOVA_RADIUS, so the server wave and
     * the client effect use the same timing and reach. LANE_BASE above equals LANCE_SUMMON_TICKS.
     */
    private static final int NOVA_CHARGE = 14;
    private static final float NOVA_RANGE = 16.0f;

    /** The lance volley: each pending lance fires on its tick, aimed with a lead on the target's
     *  movement, and flies straight until it hits a player or spends its range. */
    private void tickLanceCast(ServerLevel level) {
        ServerPlayer target = actionTarget(level);
        faceAction(target, 12.0f);
        damp(0.6);

        // Fires each pending lance whose tick equals the current age, removing it from the queue.
        for (var it = pendingLances.iterator(); it.hasNext();) {
            PendingLance pl = it.next();
            if (pl.fireTick != actionAge) continue;
            it.remove();
            Vec3 aim;
            if (target != null) {
                // Lead the target by its velocity over the (capped) flight time.
                Vec3 center = target.getBoundingBox().getCenter();
                // Lead example: a target 22 blocks away needs 10 ticks of flight; the lead is 0.8
                // times that, 8 ticks of its current velocity.
                double flight = center.distanceTo(pl.at) / LANCE_SPEED;
                // The lead is capped at 12 ticks of flight, so at most 9.6 ticks of target motion.
                double lead = Math.min(flight, 12.0) * 0.8;
                aim = center.add(target.getDeltaMovement().scale(lead));
            } else {
                // With no target a lance flies straight along the action yaw.
                aim = pl.at.add(Vec3.directionFromRotation(0.0f, actionYaw).scale(30.0));
            }
            Vec3 dir = aim.subtract(pl.at);
            // A zero-length aim falls back to the action yaw.
            if (dir.lengthSqr() < 1.0e-6) dir = Vec3.directionFromRotation(0.0f, actionYaw);
            else dir = dir.normalize();

            Vec3 velocity = dir.scale(LANCE_SPEED);
            // Clip against blocks to find how far the lance flies, up to its full range.
            Vec3 far = pl.at.add(dir.scale(LANCE_RANGE));
            // One clip at launch finds the first block along the path; lances do not test blocks
            // while flying.
            BlockHitResult hit = SableCompat.clip(level,
                    new ClipContext(pl.at, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // A clear path flies the full 48 blocks, otherwise the distance to the hit.
            double travel = hit.getType() == HitResult.Type.MISS
                    ? LANCE_RANGE
                    : hit.getLocation().distanceTo(pl.at);
            // Life covers the travel: 48 blocks at 2.2 is 22 ticks; even a blocked lance lives at
            // least 1 tick.
            int life = Mth.clamp(Mth.ceil(travel / LANCE_SPEED), 1, LANCE_MAX_LIFE);

            lances.add(new Lance(pl.id, pl.at, velocity, life));
            VoidGuardianFx.lanceFire(level, pl.id, pl.at, velocity, life);
            level.playSound(null, pl.at.x, pl.at.y, pl.at.z, SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, pl.at.x, pl.at.y, pl.at.z, SoundEvents.ILLUSIONER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
        }

        // Ends three interval steps after the last fire tick: a 3-lance volley ends at 18 + 6 + 10
        // = 34.
        if (actionAge >= LANE_BASE + (actionParam - 1) * LANCE_INTERVAL + LANCE_RECOVER_TICKS) endAction();
    }

    /** Moves the lances; each one strikes the first player its path passes through. */
    private void tickLances(ServerLevel level) {
        for (var it = lances.iterator(); it.hasNext();) {
            Lance lance = it.next();
            // Runs every server tick, so lances keep flying after the cast ends or a stun cuts it
            // short.
            Vec3 next = lance.pos.add(lance.velocity);
            // A coarse box over this tick's path, inflated by 1, limits the precise clips to
            // nearby players.
            AABB sweep = new AABB(lance.pos, next).inflate(1.0);
            boolean done = false;
            // Players not affectable pass through.
            List<ServerPlayer> close = level.getEntitiesOfClass(ServerPlayer.class, sweep, this::canAffect);
            for (ServerPlayer p : close) {
                // The segment is clipped against each box grown by 0.35; the first player in the
                // list that is clipped takes the lance.
                Optional<Vec3> hit = p.getBoundingBox().inflate(0.35).clip(lance.pos, next);
                if (hit.isEmpty()) continue;
                // Darkness follows only when the hurt landed; the push applies either way.
                if (p.hurt(blow(), LANCE_DAMAGE)) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, true, true));
                }
                hurlFromRelic(p, 1.3, 0.45, lance.pos);
                Vec3 at = hit.get();
                VoidGuardianFx.lanceImpact(level, lance.id, at, lance.velocity.normalize(), true);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 2.0f, 0.5f);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                done = true;
                break;
            }
            // The lance still advances on a hit tick before it is removed.
            lance.pos = next;
            lance.age++;
            // A spent lance shows a break effect; a hit one has already shown its impact.
            if (done || lance.age >= lance.life) {
                if (!done) {
                    // Spent its range without hitting anyone: show it breaking.
                    VoidGuardianFx.lanceImpact(level, lance.id, lance.pos, lance.velocity.normalize(), false);
                    level.playSound(null, lance.pos.x, lance.pos.y, lance.pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                            SoundSource.HOSTILE, 1.6f, 0.5f);
                }
                it.remove();
            }
        }
    }

    private void startExile(ServerLevel level, ServerPlayer target) {
        // Duration, cooldown and radius all come from the phase tables: phase 0 gives 32 ticks and
        // radius 3.2.
        int duration = EXILE_TICKS[phase];
        startAction(ACTION_EXILE, duration);
        exileCooldown = EXILE_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        // The mark stays where the target stood when the exile began.
        actionPoint = target.position();
        exileRadius = EXILE_RADIUS[phase];
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.exileMark(level, this, actionPoint, exileRadius, duration);
        level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.HOSTILE, 2.5f, 0.5f);
        level.playSound(null, this.getX(), this.getY() + 5.0, this.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    private void tickExile(ServerLevel level) {
        // The guardian keeps turning toward the mark and slowing during the whole exile.
        faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, actionPoint), 10.0f));
        damp(0.6);
        // The verdict falls on the single tick the duration runs out.
        if (actionAge == actionParam) {
            // Everyone who has not left the circle goes. A circle abandoned entirely comes up empty.
            List<ServerPlayer> caught = new ArrayList<>();
            // Checks every player in the level, not only the intruder list.
            for (ServerPlayer p : level.players()) {
                if (!canAffect(p)) continue;
                double dx = p.getX() - actionPoint.x;
                double dz = p.getZ() - actionPoint.z;
                double dy = p.getY() - actionPoint.y;
                // Caught within the radius horizontally and between 2.5 below and 5 above the
                // mark's height.
                if (dx * dx + dz * dz <= exileRadius * exileRadius && dy >= -2.5 && dy <= 5.0) {
                    caught.add(p);
                }
            }
            if (caught.isEmpty()) {
                VoidGuardianFx.exileFizzle(level, actionPoint, exileRadius);
                level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                        SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
            }
            for (ServerPlayer p : caught) {
                banish(level, p);
            }
        }
        // Recovery runs 14 ticks after the verdict.
        if (actionAge >= actionParam + EXILE_RECOVER_TICKS) endAction();
    }

    /** Strikes a caught player and teleports them away; with no destination they are hurled instead. */
    private void banish(ServerLevel level, ServerPlayer player) {
        // Damage comes first, then either a teleport or a push.
        Vec3 to = exileDestination(level, player);
        Vec3 from = player.position();
        player.hurt(blow(), EXILE_DAMAGE);
        // With no landing spot the player is thrown hard from the relic instead.
        if (to == null) {
            hurlFromRelic(player, 3.0, 0.9, null);
        } else {
            // Teleports within this level, keeping the player's facing, and clears their velocity.
            player.teleportTo(level, to.x, to.y, to.z, player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.resetFallDistance();
        }
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, true, true));
        Vec3 landing = to == null ? player.position() : to;
        VoidGuardianFx.exileBanish(level, from, landing);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5f, 0.4f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.HOSTILE,
                2.0f, 0.5f);
        level.playSound(null, landing.x, landing.y, landing.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE,
                2.0f, 0.6f);
    }

    /** Exile target when serving a Panoptes: a spot 40-75 blocks out from its home, preferring
     *  the player's side and, for fliers, open air at their current height. */
    @Nullable
    private Vec3 exileDestinationServant(ServerLevel level, ServerPlayer player) {
        PanoptesEntity boss = lord;
        if (boss == null) return null;
        Vec3 home = boss.home();
        double floor = boss.floorY();
        // Landing heights stay 2 above the bottom and 3 below the top of the lord space.
        double bottom = floor - 56.0 + 2.0;
        double top = floor + 96.0 - 3.0;
        // Aims at the player's current height, clamped into that range.
        double height = Mth.clamp(player.getY(), bottom, top);
        Vec3 heart = guardedPoint();
        Vec3 side = new Vec3(player.getX() - heart.x, 0.0, player.getZ() - heart.z);
        // side is the player's bearing from the core; with the player on the core the guardian's
        // facing stands in.
        side = side.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : side.normalize();
        // Fliers may land in open air at their height; others need ground.
        boolean flier = player.getAbilities().flying || player.getAbilities().mayfly || player.isFallFlying();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        // Tries 24 bearings, 15 degrees apart, around the boss's home.
        for (int i = 0; i < 24; i++) {
            double angle = 2.0 * Math.PI * i / 24.0;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Outermost usable spot along this direction.
            for (double r = 75.0; r >= 40.0; r -= 4.0) {
                double x = home.x + dir.x * r;
                double z = home.z + dir.z * r;
                Vec3 spot = null;
                boolean ground = false;
                // Distances run 75, 71, ... 43, taking the outermost spot found on each bearing.
                if (flier) {
                    spot = openAir(level, x, height, z);
                }
                // Ground is searched from 12 above the target height, capped at the top, down to
                // the bottom.
                if (spot == null) {
                    spot = groundIn(level, x, z, Math.min(top, height + 12.0), bottom);
                    ground = spot != null;
                }
                if (spot == null) continue;
                // Score example: a spot 75 out on the player's side scores 80, on the far side 70;
                // a non-flier gets 2 more for ground.
                double score = r + 5.0 * dir.dot(side) + (ground && !flier ? 2.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                }
                // Stops at the first spot on a bearing, so nearer spots on the same bearing are
                // never scored.
                break;
            }
        }
        return best;
    }

    @Nullable
    private Vec3 openAir(ServerLevel level, double x, double y, double z) {
        // Tests a player-sized box 0.8 wide and 1.9 tall at the point.
        if (!level.isLoaded(BlockPos.containing(x, y, z))) return null;
        // Null when unloaded or when the box would overlap a block.
        AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
        return level.noCollision(body) ? new Vec3(x, y, z) : null;
    }

    /** Highest spot between {@code top} and {@code bottom} with a sturdy floor and room for a player. */
    @Nullable
    private Vec3 groundIn(ServerLevel level, double x, double z, double top, double bottom) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans down one block at a time and returns the first spot with a sturdy floor below and
        // room for a player.
        for (int y = Mth.floor(top); y >= Mth.floor(bottom); y--) {
            pos.set(Mth.floor(x), y - 1, Mth.floor(z));
            // Hitting an unloaded block gives up on the whole column.
            if (!level.isLoaded(pos)) return null;
            if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) {
                AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
                if (level.noCollision(body)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    /** Where a banished player lands: a standing spot inside the domain, 9-22.5 blocks from the
     *  guarded point, with a clear line to the post or the sanctum heart. */
    @Nullable
    private Vec3 exileDestination(ServerLevel level, ServerPlayer player) {
        if (servesPanoptes()) {
            return exileDestinationServant(level, player);
        }
        Vec3 center = guardedPoint();
        Vec3 side = new Vec3(player.getX() - center.x, 0.0, player.getZ() - center.z);
        // side is the player's bearing from the guarded point, with the guardian's facing as
        // fallback.
        side = side.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : side.normalize();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        // 24 bearings at distances 22.5 down to 9 in steps of 1.5, stopping at the first usable
        // spot on each bearing.
        for (int i = 0; i < 24; i++) {
            double angle = 2.0 * Math.PI * i / 24.0;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            for (double r = 22.5; r >= 9.0; r -= 1.5) {
                Vec3 spot = standingSpot(level, center.x + dir.x * r, center.z + dir.z * r);
                // Landing spots must stay inside the domain.
                if (spot == null || !inDomain(spot)) continue;
                Vec3 eyes = spot.add(0.0, 1.6, 0.0);
                // The landing must see either the post's eye height or the sanctum heart.
                if (!clearPath(level, eyes, postEyes()) && !clearPath(level, eyes, sanctumHeart())) continue;
                // Farther is better, and a bearing toward the player's own side adds up to 5.
                double score = r + 5.0 * dir.dot(side);
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                }
                break;
            }
        }
        return best;
    }

    /** Highest standable spot within the fly band (with two blocks of slack each way). */
    @Nullable
    private Vec3 standingSpot(ServerLevel level, double x, double z) {
        // Without flight bounds there is no band to search, so nothing is returned.
        if (!boundsResolved) return null;
        // The search runs from 2 above the band down to 2 below it.
        int top = Mth.floor(maxFlyY + 2.0);
        int bottom = Mth.floor(minFlyY - 2.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            pos.set(Mth.floor(x), y - 1, Mth.floor(z));
            if (!level.isLoaded(pos)) return null;
            BlockState below = level.getBlockState(pos);
            if (below.isFaceSturdy(level, pos, Direction.UP)) {
                AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
                if (level.noCollision(body)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    private void startSeal(ServerLevel level, ServerPlayer intruder) {
        // Param 0; the cooldown starts at once and the guardian steps between the point and the
        // intruder.
        startAction(ACTION_SEAL, 0);
        sealCooldown = SEAL_COOLDOWN[phase];
        actionTargetUuid = intruder.getUUID();
        Vec3 center = guardedPoint();
        Vec3 spot;
        if (servesPanoptes()) {
            // A servant stands 8 blocks from the core toward the intruder, in full 3D, with the
            // chest on that line.
            Vec3 to = intruder.getBoundingBox().getCenter().subtract(center);
            Vec3 dir = to.lengthSqr() < 0.0001 ? stationDirection(station) : to.normalize();
            spot = center.add(dir.scale(8.0)).subtract(0.0, CHEST_HEIGHT, 0.0);
        } else {
            // Otherwise the guardian stands on the intruder's bearing, 5.8 blocks from a relic or
            // 2.5 from a bare post, with feet 3 below the intruder.
            Vec3 flat = new Vec3(intruder.getX() - center.x, 0.0, intruder.getZ() - center.z);
            Vec3 dir = flat.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : flat.normalize();
            double reach = hasRelic() ? 5.8 : 2.5;
            spot = new Vec3(center.x + dir.x * reach, intruder.getY() - 3.0, center.z + dir.z * reach);
        }
        // Step between the guarded point and the intruder before sealing.
        if (position().distanceTo(spot) > 2.0) {
            // A forced blink, ignoring the blink cooldown, when more than 2 blocks from the spot.
            blinkTo(level, spot, true);
        }
        faceYaw(yawToward(this, intruder.position()));
        // The seal centres on the guarded point, not on the guardian.
        VoidGuardianFx.seal(level, this, center, sealRadius(), SEAL_HOLD_TICKS);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE,
                3.0f, 0.45f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE,
                3.0f, 0.5f);
        level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE,
                2.5f, 0.55f);
    }

    /** The seal: for 50 ticks everyone inside the radius is hurled out; every 10 ticks they are also struck. */
    private void tickSeal(ServerLevel level) {
        faceAction(actionTarget(level), 8.0f);
        damp(0.5);
        Vec3 center = guardedPoint();
        float radius = sealRadius();
        // t counts ticks since the seal rose; the pushing only runs during the 50 hold ticks.
        int t = actionAge - SEAL_RISE_TICKS;
        if (t >= 0 && t < SEAL_HOLD_TICKS) {
            // Damage pulses at t 0, 10, 20, 30 and 40: five pulses of 500 to anyone who stays.
            boolean pulse = t % 10 == 0;
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(center, center).inflate(radius), this::canAffect)) {
                Vec3 body = p.getBoundingBox().getCenter();
                // The box query is a cube; this check keeps only players inside the sphere.
                if (body.distanceToSqr(center) > radius * radius) continue;
                // Pushed every tick of the hold, pulse or not.
                hurlFromRelic(p, 1.15, 0.28, null);
                if (pulse && p.hurt(blow(), SEAL_DAMAGE)) {
                    VoidGuardianCombatEvents.applyVoidWither(p);
                }
            }
            if (pulse) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE,
                        3.0f, 0.5f);
            }
        }
        if (actionAge >= SEAL_TOTAL_TICKS) endAction();
    }

    /**
     * Servants seal a 13-block radius, normal guardians 8.5.
     */
    private float sealRadius() {
        return servesPanoptes() ? SERVANT_SEAL_RADIUS : SEAL_RADIUS;
    }

    private void startNova(ServerLevel level, ServerPlayer target) {
        startAction(ACTION_NOVA, 0);
        // The aegis drops for the whole nova.
        dropAegis(level);
        novaCooldown = NOVA_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.novaCharge(level, this, NOVA_CHARGE);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE,
                2.5f, 0.6f);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE,
                2.0f, 0.8f);
    }

    private void tickNova(ServerLevel level) {
        faceAction(actionTarget(level), 6.0f);
        damp(0.5);
        // The wave starts from the chest on the release tick, and the aegis is set to return 16
        // ticks later.
        if (actionAge == NOVA_CHARGE) {
            actionPoint = chestCenter();
            waveRadius = 0.0f;
            aegisReform = AEGIS_REFORM_TICKS;
            VoidGuardianFx.nova(level, actionPoint, NOVA_RANGE, NOVA_SPEED);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 3.0f, 0.7f);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.5f, 0.6f);
        }
        // Grows 1.6 a tick, reaching 16 in 10 ticks, ticks 15 to 24; the action ends at 32.
        if (actionAge > NOVA_CHARGE && waveRadius < NOVA_RANGE) {
            // Hits anyone whose centre lies within the wave radius plus 0.8, once per wave.
            waveRadius = Math.min(NOVA_RANGE, waveRadius + NOVA_SPEED);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(actionPoint, actionPoint).inflate(waveRadius + 1.0), this::canAffect)) {
                // Each player is struck at most once per wave.
                if (p.getBoundingBox().getCenter().distanceTo(actionPoint) <= waveRadius + 0.8
                        && struck.add(p.getUUID())) {
                    // Damage and push go together; the push sends players outward from the nova's
                    // origin.
                    p.hurt(blow(), NOVA_DAMAGE);
                    hurlFromRelic(p, 2.2, 0.6, actionPoint);
                }
            }
        }
        if (actionAge >= NOVA_TOTAL_TICKS) endAction();
    }

    private void dropAegis(ServerLevel level) {
        // Cancels any pending reform so the aegis stays down for the whole new action.
        aegisReform = 0;
        // Already in CHARGE: no effects, and the damage tally is kept.
        if (getCombatState() == STATE_CHARGE) return;
        setCombatState(STATE_CHARGE);
        // A fresh drop restarts the stun tally from zero.
        chargeDamage = 0.0f;
        VoidGuardianFx.aegisDrop(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                2.5f, 0.5f);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                1.8f, 1.2f);
    }

    private void reformAegis(ServerLevel level) {
        setCombatState(STATE_GUARD);
        chargeDamage = 0.0F;
        // A reformed aegis also forgets past deflects, so a riposte needs five fresh ones.
        deflects.clear();
        VoidGuardianFx.aegisReform(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.8F, 1.4F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.0F, 0.7F);
    }

    /** A melee blow was turned aside. Five within three seconds opens the way to a riposte. */
    private void countDeflect() {
        // Deflects older than 60 ticks are dropped from the front: deflects at ticks 100, 130 and
        // 170 leave 130 and 170 when counted at tick 170.
        deflects.addLast(tickCount);
        while (!deflects.isEmpty() && tickCount - deflects.peekFirst() > RIPOSTE_WINDOW) {
            deflects.pollFirst();
        }
        // Only while idle and off cooldown; the pending flag waits until the guard tick can start
        // it.
        if (deflects.size() >= RIPOSTE_HITS && riposteCooldown <= 0 && action == ACTION_NONE) {
            ripostePending = true;
        }
    }

    private void startRiposte(ServerLevel level) {
        // Clears the pending flag and deflect history so the next riposte needs five new deflects,
        // with a 160-tick cooldown.
        ripostePending = false;
        riposteCooldown = 160;
        deflects.clear();
        startAction(ACTION_RIPOSTE, 0);
        VoidGuardianFx.riposte(level, this, chestCenter(), RIPOSTE_RELEASE_TICK);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5F, 1.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 1.2F);
    }

    /** A burst around the chest hurts and hurls every player within seven blocks. */
    private void tickRiposte(ServerLevel level) {
        damp(0.5);
        // Faces the current mob target, not a stored action target.
        faceAction(getTarget(), 10.0F);
        // The burst fires on tick 14 and the action ends 12 ticks later, at 26, matching
        // RIPOSTE_TOTAL_TICKS.
        if (actionAge == RIPOSTE_RELEASE_TICK) {
            Vec3 center = chestCenter();
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(center, center).inflate(7.5), this::canAffect)) {
                // The box query is a cube; this keeps players within 7 blocks of the chest.
                if (player.getBoundingBox().getCenter().distanceTo(center) > 7.0) {
                    continue;
                }
                player.hurt(blow(), RIPOSTE_DAMAGE);
                hurlFromRelic(player, 1.9, 0.55, center);
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0F, 0.8F);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 1.4F);
        }
        if (actionAge >= RIPOSTE_RELEASE_TICK + 12) {
            endAction();
        }
    }

    // ------------------------------- reflection ------------------------------

    /**
     * Two mirrors — three from phase index 2 on — stand in a ring around the target, each
     * charging through it. The guardian blinks into the first one.
     */
    private void startReflect(ServerLevel level, ServerPlayer target) {
        // Two mirrors before phase 2, three from phase 2 on.
        int count = phase >= 2 ? 3 : 2;
        int windup = REFLECT_WINDUP[phase];
        reflectCooldown = REFLECT_COOLDOWN[phase];
        Vec3 aim = target.getBoundingBox().getCenter();
        // A random start angle, with the mirrors evenly spaced from it: 180 degrees apart for two,
        // 120 for three.
        double start = getRandom().nextDouble() * Math.PI * 2.0;
        reflectFrom = new Vec3[count];
        reflectDir = new Vec3[count];
        reflectLength = new double[count];
        // Mirrors stand so that their chest (4.4 above the feet) is level with the target's centre.
        double feetY = boundsResolved ? Mth.clamp(aim.y - CHEST_HEIGHT, minFlyY, maxFlyY) : aim.y - CHEST_HEIGHT;
        // Each mirror stands 9 blocks from the target horizontally, clamped into the leash and
        // band.
        for (int i = 0; i < count; i++) {
            double angle = start + Math.PI * 2.0 * i / count;
            Vec3 spot = clampToSanctum(new Vec3(
                    aim.x + Math.cos(angle) * 9.0, feetY, aim.z + Math.sin(angle) * 9.0));
            // Only the first mirror, which the guardian occupies, is moved to a free spot.
            if (i == 0) {
                Vec3 free = freeSpotNear(level, spot);
                if (free != null) {
                    spot = free;
                }
            }
            Vec3 chest = spot.add(0.0, CHEST_HEIGHT, 0.0);
            Vec3 dir = aim.subtract(chest);
            double length = dir.length();
            dir = length < 0.001 ? Vec3.directionFromRotation(0.0F, getYRot()) : dir.scale(1.0 / length);
            reflectFrom[i] = spot;
            reflectDir[i] = dir;
            // Each ray runs 6 blocks past the target, up to 20: a ray starting 9 blocks out runs
            // 15.
            reflectLength[i] = Math.min(length + 6.0, 20.0);
        }

        // The action starts only after the geometry is ready; the param holds the windup.
        startAction(ACTION_REFLECT, windup);
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        // The guardian blinks into the first mirror, and that mirror's start takes its actual
        // landing spot.
        if (position().distanceTo(reflectFrom[0]) > 1.0) {
            blinkTo(level, reflectFrom[0], true);
            reflectFrom[0] = position();
        }
        // Faces along the first ray, as that is the line it will travel.
        faceYaw((float) (Mth.atan2(reflectDir[0].z, reflectDir[0].x) * 57.2957763671875) - 90.0F);

        // One client effect per mirror, from start to end, timed to the windup.
        for (int i = 0; i < count; i++) {
            Vec3 end = reflectFrom[i].add(reflectDir[i].scale(reflectLength[i]));
            VoidGuardianFx.reflection(level, this, i, reflectFrom[i], end, windup);
        }
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.5F, 0.6F);
    }

    private void tickReflect(ServerLevel level) {
        int windup = actionParam;
        // The windup holds still, with a scream 6 ticks before release.
        if (actionAge < windup) {
            damp(0.5);
            faceYaw(actionYaw);
            if (actionAge == windup - 6) {
                level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 2.0F, 0.4F);
            }
            return;
        }
        int dash = actionAge - windup;
        if (dash == 0) {
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 3.0F, 0.45F);
        }
        // Ray front at dash tick d is (d + 1) times 2.6, capped at 20: tick 0 reaches 2.6, tick 3
        // reaches 10.4.
        double travelled = Math.min((dash + 1) * REFLECT_SPEED, 20.0);
        boolean moving = false;
        for (int i = 0; i < reflectFrom.length; i++) {
            // Each ray is capped at its own length, so shorter rays stop earlier.
            double before = Math.min(dash * REFLECT_SPEED, reflectLength[i]);
            double now = Math.min(travelled, reflectLength[i]);
            // A ray already at full length hurts no more.
            if (now <= before) {
                continue;
            }
            moving = true;
            // Each ray hurts only between its own completed travel and its new leading edge.
            Vec3 a = reflectFrom[i].add(0.0, CHEST_HEIGHT, 0.0).add(reflectDir[i].scale(before));
            // Both segment ends are raised to chest height, where the target's centre was aimed.
            Vec3 b = reflectFrom[i].add(0.0, CHEST_HEIGHT, 0.0).add(reflectDir[i].scale(now));
            sweepReflection(level, a, b);
            // The guardian rides the first ray, moved by velocity to the ray's front position.
            if (i == 0) {
                // The guardian stands in the first mirror's glass.
                Vec3 next = clampToSanctum(reflectFrom[0].add(reflectDir[0].scale(now)));
                setDeltaMovement(next.subtract(position()));
                hasImpulse = true;
            }
        }
        // With every ray finished the guardian slows down until recovery ends.
        if (!moving) {
            damp(0.5);
        }
        // ceil(20 / 2.6) is 8 dash ticks; with 12 recovery ticks the action ends 20 ticks after
        // the windup.
        int dashTicks = Mth.ceil(20.0 / REFLECT_SPEED);
        if (dash >= dashTicks + REFLECT_RECOVER_TICKS) {
            endAction();
        }
    }

    private void sweepReflection(ServerLevel level, Vec3 a, Vec3 b) {
        // The box is widened 2.5 across and 4.5 up and down to catch any player near the segment.
        AABB reach = new AABB(a, b).inflate(2.5, 4.5, 2.5);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, reach, this::canAffect)) {
            Vec3 c = player.getBoundingBox().getCenter();
            Vec3 ab = b.subtract(a);
            // f projects the player's centre onto the segment and clamps it to the segment's ends.
            double f = Mth.clamp(c.subtract(a).dot(ab) / Math.max(1.0E-6, ab.lengthSqr()), 0.0, 1.0);
            Vec3 closest = a.add(ab.scale(f));
            double dx = c.x - closest.x;
            double dz = c.z - closest.z;
            // A hit needs the centre within 1.9 blocks sideways (3.61 is 1.9 squared) and 3.8
            // vertically of the nearest point.
            if (dx * dx + dz * dz > 3.61 || Math.abs(c.y - closest.y) > 3.8) {
                continue;
            }
            // struck spans all rays of one reflect, so a player crossed by two rays is hit once.
            if (struck.add(player.getUUID())) {
                if (player.hurt(blow(), REFLECT_DAMAGE)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                hurlFromRelic(player, 2.4, 0.7, closest);
                VoidGuardianFx.strikeHit(level, c, ab.normalize());
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.0F, 0.5F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.4F, 0.7F);
            }
        }
    }

    // ---------------------------- arcane constellation -----------------------

    /**
     * A figure of stars laid around the target: lines form between the stars one by one AND
     * hurt whoever crosses them, and what is inside the finished figure detonates at its end.
     * The geometry is a pure function of (center, star count, seed) so rendering and gameplay
     * cannot drift apart.
     */
    private void startConstellation(ServerLevel level, ServerPlayer target) {
        // The cooldown starts at once; the param carries the star count to the client.
        constellationCooldown = CONSTELLATION_COOLDOWN[phase];
        int count = CONSTELLATION_STARS[phase];
        startAction(ACTION_CONSTELLATION, count);
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        // On the ground the field sits just above the target's feet; in the air, at them.
        Vec3 center = target.onGround() ? target.position().add(0.0, 0.1, 0.0) : target.position();
        // Mixes the entity id with a per-guardian counter and keeps 20 bits, so successive casts
        // differ; the same seed goes to the client.
        int seed = (getId() * 7919 + ++constellationSeeds * 104729) & 0xFFFFF;
        // The figure lives in constellations and is advanced by tickConstellations, apart from the
        // 16-tick cast action.
        Constellation constellation = new Constellation(center, constellationStars(center, count, seed));
        constellations.add(constellation);
        VoidGuardianFx.constellation(level, this, center, count, seed);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 3.0F, 0.6F);
        level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /** The cast itself: the guardian slows and turns toward its target for 16 ticks. */
    private void tickConstellationCast(ServerLevel level) {
        // Only the cast pose runs here; the figure's damage runs on its own.
        damp(0.6);
        faceAction(actionTarget(level), 8.0F);
        if (actionAge >= CONSTELLATION_CAST_TICKS) {
            endAction();
        }
    }

    /**
     * The figure: star i on a jittered ring of radius 4.2-6 around the centre, derived from the
     * seed alone, so render and tick agree to the decimal.
     */
    public static Vec3[] constellationStars(Vec3 center, int count, int seed) {
        // java.util.Random with a fixed seed returns the same sequence on every machine, which is
        // what lets client and server agree.
        Random random = new Random(seed);
        Vec3[] stars = new Vec3[count];
        // A random starting rotation for the whole ring.
        double offset = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            // Each star sits on its even share of the circle, jittered by up to 0.25 radians;
            // neighbours are at least 0.70 radians apart for 9 stars, so the angular order, and
            // thus a simple loop of edges, is kept.
            double angle = offset + Math.PI * 2.0 * i / count + (random.nextDouble() - 0.5) * 0.5;
            // Radius 4.2 to 6 blocks; all stars share the centre's height.
            double radius = 4.2 + random.nextDouble() * 1.8;
            stars[i] = new Vec3(center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius);
        }
        return stars;
    }

    /** Age at which the finished figure ignites. */
    public static int constellationIgniteTick(int count) {
        // Example: 6 stars ignite at 8 + 24 + 2 = 34, two ticks after the last edge forms at age
        // 32.
        return STAR_FIRST_TICK + count * STAR_STEP_TICKS + 2;
    }

    private void tickConstellations(ServerLevel level) {
        Iterator<Constellation> iterator = constellations.iterator();
        while (iterator.hasNext()) {
            Constellation c = iterator.next();
            c.age++;
            int n = c.stars.length;
            // Edges formed so far: at age 20 with 6 stars, (20 - 8) / 4 = 3 edges.
            int formed = c.age < STAR_FIRST_TICK ? 0 : Mth.clamp((c.age - STAR_FIRST_TICK) / STAR_STEP_TICKS, 0, n);

            // Crossing a formed line hurts, once per line and player.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(c.center, c.center).inflate(8.0, 6.0, 8.0), this::canAffect)) {
                // Only players within 8 blocks across and 6 up or down of the centre are tracked.
                Vec3 now = player.position();
                // Stores this tick's position and returns the last one; the first sighting has no
                // segment to test.
                Vec3 before = c.last.put(player.getUUID(), now);
                double dy = now.y - c.center.y;
                // Only movement near the figure's plane counts, from 1.5 below to 3.5 above.
                if (before == null || dy < -1.5 || dy > 3.5) {
                    continue;
                }
                // Edge e joins star e to star e+1, with the last joining back to the first.
                for (int e = 0; e < formed; e++) {
                    // The key pairs the player with the edge, so each edge hurts each player once.
                    long key = player.getUUID().getLeastSignificantBits() * 31L + e;
                    if (c.burned.contains(key)) {
                        continue;
                    }
                    Vec3 a = c.stars[e];
                    Vec3 b = c.stars[(e + 1) % n];
                    // A hit needs the player's path this tick to cross the edge in the x-z plane.
                    if (segmentsCross(before, now, a, b)) {
                        c.burned.add(key);
                        player.hurt(blow(), CONSTELLATION_FENCE_DAMAGE);
                        VoidGuardianFx.constellationHit(level, now.add(0.0, 0.6, 0.0), false);
                        level.playSound(null, now.x, now.y, now.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.6F, 1.4F);
                    }
                }
            }

            // Ignition: everything left standing inside the finished figure burns.
            if (c.age == constellationIgniteTick(n)) {
                // Players on the plane and inside the figure at ignition take the big hit,
                // slowness and a lift.
                for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                        new AABB(c.center, c.center).inflate(8.0, 6.0, 8.0), this::canAffect)) {
                    double dy = player.getY() - c.center.y;
                    // The x-z inside test uses the stars as the polygon's corners.
                    if (dy < -1.5 || dy > 3.5 || !insidePolygon(c.stars, player.getX(), player.getZ())) {
                        continue;
                    }
                    if (player.hurt(blow(), CONSTELLATION_DAMAGE)) {
                        VoidGuardianCombatEvents.applyVoidWither(player);
                    }
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, true, true));
                    // Sets the velocity to a straight lift, so any push from the hurt is
                    // overridden.
                    player.setDeltaMovement(0.0, 0.6, 0.0);
                    player.hurtMarked = true;
                    VoidGuardianFx.constellationHit(level, player.position().add(0.0, 1.0, 0.0), true);
                }
                level.playSound(null, c.center.x, c.center.y, c.center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 2.0F, 1.3F);
                level.playSound(null, c.center.x, c.center.y, c.center.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0F, 0.6F);
            }
            // Removed two ticks after ignition.
            if (c.age >= constellationIgniteTick(n) + 2) {
                iterator.remove();
            }
        }
    }

    private static boolean insidePolygon(Vec3[] poly, double x, double z) {
        boolean inside = false;
        // Even-odd rule: a horizontal ray from the point crosses the edges an odd number of times
        // when the point lies inside.
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            // The two z comparisons differ only for an edge that straddles the ray, which also
            // keeps the division from being by zero.
            if ((poly[i].z > z) != (poly[j].z > z)
                    && x < (poly[j].x - poly[i].x) * (z - poly[i].z) / (poly[j].z - poly[i].z) + poly[i].x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean segmentsCross(Vec3 p1, Vec3 p2, Vec3 q1, Vec3 q2) {
        double d1 = cross(q1, q2, p1);
        double d2 = cross(q1, q2, p2);
        double d3 = cross(p1, p2, q1);
        double d4 = cross(p1, p2, q2);
        // Each segment's ends must lie on opposite sides of the other's line; a zero orientation
        // counts as the non-positive side.
        return (d1 > 0.0) != (d2 > 0.0) && (d3 > 0.0) != (d4 > 0.0);
    }

    /**
     * The sign of the x-z cross product tells which side of line a-b point c lies on.
     */
    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
    }

    // ------------------------------- event horizon ---------------------------

    /**
     * A charge, then rings of void expanding from the centre one after another.
     */
    private void startHorizon(ServerLevel level) {
        // Ring count and cooldown come from the phase tables, and the aegis drops for the slam.
        int rings = HORIZON_RINGS[phase];
        horizonCooldown = HORIZON_COOLDOWN[phase];
        startAction(ACTION_HORIZON, rings);
        dropAegis(level);
        ringHits.clear();
        // Servants centre rings on their own x-z at the target's height instead of on the floor.
        if (servesPanoptes()) {
            // The rings open at the guardian's position, level with the target.
            LivingEntity t = getTarget();
            // No target counts as airborne.
            horizonAir = t == null || !t.onGround();
            // Airborne targets get a plane 0.9 above their feet.
            double plane = t == null ? chestCenter().y : horizonAir ? t.getY() + 0.9 : t.getY();
            // Without a target the plane sits at the chest.
            horizonCenter = new Vec3(getX(), plane, getZ());
            if (horizonAir) {
                VoidGuardianFx.horizonAir(level, this, horizonCenter, rings, HORIZON_SLAM_TICK);
            } else {
                VoidGuardianFx.horizon(level, this, horizonCenter, rings, HORIZON_SLAM_TICK);
            }
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.5F, 0.7F);
            return;
        }
        // Otherwise the rings open on the floor, just below the lowest flight height.
        double floor = boundsResolved ? minFlyY - 0.2 : getY();
        // The floor is 0.2 under the lowest flight height, or the current feet before bounds are
        // known.
        horizonCenter = new Vec3(getX(), floor, getZ());
        VoidGuardianFx.horizon(level, this, horizonCenter, rings, HORIZON_SLAM_TICK);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.5F, 0.7F);
    }

    private void tickHorizon(ServerLevel level) {
        int rings = actionParam;
        // During the 20-tick charge the guardian flies to the ring plane.
        if (actionAge < HORIZON_SLAM_TICK) {
            faceAction(getTarget(), 8.0F);
            // An air-mode servant settles its feet 1.2 below the plane.
            if (servesPanoptes()) {
                // During the charge the guardian settles onto the ring plane.
                double feet = horizonAir ? horizonCenter.y - 1.2 : horizonCenter.y;
                flyToward(new Vec3(horizonCenter.x, feet, horizonCenter.z), 0.45, 0.35);
                return;
            }
            // Others descend straight down to the bottom of the flight band.
            flyToward(new Vec3(horizonCenter.x, boundsResolved ? minFlyY : getY(), horizonCenter.z), 0.45, 0.35);
            return;
        }
        // From the slam on the guardian slows every tick.
        damp(0.4);
        if (actionAge == HORIZON_SLAM_TICK) {
            level.playSound(null, horizonCenter.x, horizonCenter.y, horizonCenter.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
        }
        // Ring k is born at 20 + 14k ticks and grows 0.9 blocks a tick up to a radius of 25.
        for (int k = 0; k < rings; k++) {
            // Ring 0 is born at 20, ring 1 at 34, ring 2 at 48.
            int born = HORIZON_SLAM_TICK + k * HORIZON_INTERVAL;
            if (actionAge < born) {
                continue;
            }
            // Ring 0 at age 30: 9.6 last tick and 10.5 now, so the hit band runs from 8.9 to 11.2.
            float before = HORIZON_START + HORIZON_SPEED * (actionAge - 1 - born);
            float radius = HORIZON_START + HORIZON_SPEED * (actionAge - born);
            // A ring past 25 is skipped for good, as its radius only grows.
            if (radius > 25.0F) {
                continue;
            }
            // Each later ring announces itself with a boom; the first is covered by the slam
            // sound.
            if (actionAge == born && k > 0) {
                level.playSound(null, horizonCenter.x, horizonCenter.y, horizonCenter.z,
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.6F, 1.4F);
            }
            // Box query 1.5 wider than the ring and 3 up and down; the exact tests follow.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(horizonCenter, horizonCenter).inflate(radius + 1.5, 3.0, radius + 1.5), this::canAffect)) {
                double h = horizontalDistance(player.position(), horizonCenter);
                double feet = player.getY() - horizonCenter.y;
                // Only the band swept since last tick, with 0.7 slack on both sides, can hit, so
                // players inside the ring are spared.
                if (h < before - 0.7 || h > radius + 0.7) {
                    continue;
                }
                // Air mode needs the body across the plane; ground mode needs the feet from 1.5
                // below to 0.8 above it.
                if (servesPanoptes() && horizonAir
                        ? (feet > HORIZON_AIR_HALF || feet < -HORIZON_AIR_HALF - player.getBbHeight())
                        : (feet > HORIZON_HEIGHT || feet < -1.5)) {
                    continue;
                }
                // Pairs the player with the ring index, so each ring hits each player once.
                long key = player.getUUID().getMostSignificantBits() * 31L + k;
                if (!ringHits.add(key)) {
                    continue;
                }
                if (player.hurt(blow(), HORIZON_DAMAGE)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                Vec3 out = new Vec3(player.getX() - horizonCenter.x, 0.0, player.getZ() - horizonCenter.z);
                out = out.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : out.normalize();
                // Outward and up, replacing any velocity the hurt set.
                player.setDeltaMovement(out.x * 1.3, 1.0, out.z * 1.3);
                player.hurtMarked = true;
            }
        }
        // Ends 4 ticks after the last ring reaches 25: three rings end at 20 + 28 + 25 + 4 = 77.
        int end = HORIZON_SLAM_TICK + (rings - 1) * HORIZON_INTERVAL + Mth.ceil(25.0F) + 4;
        if (actionAge >= end) {
            endAction();
        }
    }

    // ================================================================
    //  SANCTUAIRES
    // ================================================================

    private void placeSanctuariesServant(ServerLevel level) {
        sanctuaries.clear();
        // Three sanctuaries, two in phase 3.
        int wanted = phase >= 3 ? 2 : 3;
        Vec3 heart = guardedPoint();
        ServerPlayer grounded = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : intruders) {
            double d = player.position().distanceToSqr(heart);
            // 900 is 30 squared: the grounded player nearest the core within 30 blocks gets a
            // ground sanctuary.
            if (canAffect(player) && player.onGround() && d < 900.0 && d < best) {
                best = d;
                grounded = player;
            }
        }
        // D'abord un sanctuaire au sol près du joueur au sol le plus proche.
        if (grounded != null) {
            // Up to 8 tries around that player at 4 to 8 blocks, searching ground from 3 above to
            // 6 below their feet.
            double offset = getRandom().nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < 8; i++) {
                double a = offset + (Math.PI * 2.0) * i / 8.0;
                double r = 4.0 + getRandom().nextDouble() * 4.0;
                Vec3 spot = groundIn(level,
                        grounded.getX() + Math.cos(a) * r,
                        grounded.getZ() + Math.sin(a) * r,
                        grounded.getY() + 3.0, grounded.getY() - 6.0);
                // The first spot found inside the lord space is taken.
                if (spot != null && inLordSpace(spot)) {
                    sanctuaries.add(spot);
                    VoidGuardianFx.sanctuary(level, spot, SERVANT_SANCTUARY_RADIUS, 50);
                    break;
                }
            }
        }
        // Puis des sanctuaires aériens espacés autour du point gardé.
        double offset = getRandom().nextDouble() * Math.PI * 2.0;
        // Up to 16 tries to fill the remaining air sanctuaries.
        for (int i = 0; i < 16 && sanctuaries.size() < wanted; i++) {
            // 2.39996 radians, the golden angle, spreads successive tries around the core without
            // repeating.
            double a = offset + i * 2.39996;
            double r = 12.0 + getRandom().nextDouble() * 7.0;
            // 12 to 19 blocks out, up to 5 above or below one block under the core, kept in the
            // flight band.
            double y = Mth.clamp(heart.y - 1.0 + (getRandom().nextDouble() - 0.5) * 10.0,
                    minFlyY, maxFlyY);
            Vec3 spot = openAir(level, heart.x + Math.cos(a) * r, y, heart.z + Math.sin(a) * r);
            if (spot == null || !inLordSpace(spot)) {
                continue;
            }
            boolean apart = true;
            for (Vec3 other : sanctuaries) {
                // Air sanctuaries stay at least 10 blocks (100 squared) from any other sanctuary.
                if (other.distanceToSqr(spot) < 100.0) {
                    apart = false;
                    break;
                }
            }
            if (apart) {
                sanctuaries.add(spot);
                VoidGuardianFx.sanctuaryAir(level, spot, SERVANT_SANCTUARY_RADIUS, 50);
            }
        }
    }

    /** Jusqu'à trois sanctuaires au sol, espacés et en vue du cœur. */
    private void placeSanctuaries(ServerLevel level) {
        if (servesPanoptes()) {
            placeSanctuariesServant(level);
            return;
        }
        sanctuaries.clear();
        // Three sanctuaries, two in phase 3.
        int wanted = phase >= 3 ? 2 : 3;
        Vec3 center = guardedPoint();
        double offset = getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 12 && sanctuaries.size() < wanted; i++) {
            // Steps of 150 degrees; since 5 and 12 share no factor, twelve tries visit every
            // 30-degree bearing once.
            double angle = offset + Math.PI * 2.0 * i / 12.0 * 5.0;
            // Distances 15, 13, 11 and 9; the first standing spot on a bearing that is in the
            // domain and in view is used.
            for (double distance = 15.0; distance >= 9.0; distance -= 2.0) {
                Vec3 spot = standingSpot(level,
                        center.x + Math.cos(angle) * distance,
                        center.z + Math.sin(angle) * distance);
                if (spot == null || !inDomain(spot)) {
                    continue;
                }
                Vec3 eyes = spot.add(0.0, 1.6, 0.0);
                // A sanctuary must see the post's eye height or the sanctum heart.
                if (!clearPath(level, eyes, postEyes()) && !clearPath(level, eyes, sanctumHeart())) {
                    continue;
                }
                boolean apart = true;
                for (Vec3 other : sanctuaries) {
                    // Ground sanctuaries stay at least 8 blocks (64 squared) apart.
                    if (other.distanceToSqr(spot) < 64.0) {
                        apart = false;
                        break;
                    }
                }
                if (apart) {
                    sanctuaries.add(spot);
                    VoidGuardianFx.sanctuary(level, spot, SANCTUARY_RADIUS, 50);
                }
                // After a usable spot the bearing is done, whether it was added or too close.
                break;
            }
        }
    }

    /** Joueur à portée horizontale d'un sanctuaire, à hauteur voisine. */
    private boolean inSanctuary(ServerPlayer player) {
        float radius = servesPanoptes() ? SERVANT_SANCTUARY_RADIUS : SANCTUARY_RADIUS;
        for (Vec3 spot : sanctuaries) {
            double dy = player.getY() - spot.y;
            // Within the radius horizontally and from 1.5 below to 4 above the spot's height.
            if (horizontalDistance(player.position(), spot) <= radius
                    && dy > -1.5 && dy < 4.0) {
                return true;
            }
        }
        return false;
    }

    // ================================================================
    //  LE NÉANT
    // ================================================================

    private void startNeant(ServerLevel level, ServerPlayer target) {
        neantPending = false;
        // 640 ticks between voids, 480 in phase 3.
        neantCooldown = phase >= 3 ? 480 : 640;
        startAction(ACTION_NEANT, 0);
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        // The void centres on the guarded point, not on the guardian.
        actionPoint = guardedPoint();
        // Sanctuaries are placed at the start, so players have the 50-tick charge to reach one.
        placeSanctuaries(level);
        faceYaw(yawToward(this, target.position()));
        if (servesPanoptes()) {
            VoidGuardianFx.neantCharge(level, this, actionPoint, NEANT_RELEASE_TICK, SERVANT_NEANT_SIZE);
            level.playSound(null, getX(), getY() + 5, getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.5F, 0.5F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 2.5F, 0.5F);
            // A servant darkens only intruders within 40 blocks of the core.
            for (ServerPlayer p : intruders) {
                if (p.position().distanceTo(actionPoint) < 40.0) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0,
                            false, true, true));
                }
            }
            return;
        }
        VoidGuardianFx.neantCharge(level, this, actionPoint, NEANT_RELEASE_TICK);
        level.playSound(null, getX(), getY() + 5, getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.5F, 0.5F);
        level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 2.5F, 0.5F);
        // A normal guardian darkens every intruder.
        for (ServerPlayer p : intruders) {
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0,
                    false, true, true));
        }
    }

    private void tickNeant(ServerLevel level) {
        boolean servant = servesPanoptes();
        // During the charge the guardian moves into position and turns toward the target.
        if (actionAge < NEANT_RELEASE_TICK) {
            faceAction(actionTarget(level), 6.0F);
            if (servant) {
                // A servant follows the moving core, so the release point is refreshed every
                // charge tick.
                actionPoint = guardedPoint();
                Vec3 flat = new Vec3(getX() - actionPoint.x, 0.0, getZ() - actionPoint.z);
                flat = flat.lengthSqr() < 1.0E-4 ? stationDirection(station) : flat.normalize();
                // Holds its chest 10 blocks from the core on its own bearing and 2 above.
                Vec3 chest = actionPoint.add(flat.scale(10.0)).add(0.0, 2.0, 0.0);
                flyToward(clampToSanctum(chest.subtract(0.0, CHEST_HEIGHT, 0.0)), 0.35, 0.2);
            } else {
                // Others climb to the top of the flight band.
                flyToward(new Vec3(getX(), boundsResolved ? maxFlyY : getY() + 2.0, getZ()),
                        0.25, 0.2);
            }
            // A charge sound 16 ticks in.
            if (actionAge == 16) {
                level.playSound(null, getX(), getY() + 5, getZ(),
                        SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3.0F, 0.55F);
            }
            return;
        }
        damp(0.5);
        faceYaw(actionYaw);
        float neantRadius = servant ? SERVANT_NEANT_RADIUS : NEANT_RADIUS;
        float neantSpeed = servant ? SERVANT_NEANT_SPEED : NEANT_SPEED;
        // The release stamps neantAt for voidIsFree and schedules the aegis return.
        if (actionAge == NEANT_RELEASE_TICK) {
            aegisReform = AEGIS_REFORM_TICKS;
            waveRadius = 0.0F;
            neantAt = level.getGameTime();
            VoidGuardianFx.neant(level, actionPoint, neantRadius, neantSpeed);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.0F, 0.6F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0F, 0.45F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.0F, 0.5F);
        }
        // L'onde s'étend jusqu'à son rayon ; chaque joueur hors sanctuaire
        // n'est frappé qu'une fois.
        if (waveRadius < neantRadius) {
            // The wave grows 1.1 a tick (1.25 for servants) up to its radius; each tick hits
            // players whose centre it has reached.
            waveRadius = Math.min(neantRadius, waveRadius + neantSpeed);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(actionPoint, actionPoint).inflate(waveRadius + 1.0), this::canAffect)) {
                // struck is checked before the sanctuary test, so a sheltered player is spared for
                // the whole wave even after leaving the sanctuary.
                if (player.getBoundingBox().getCenter().distanceTo(actionPoint) > waveRadius + 0.8
                        || !struck.add(player.getUUID())) {
                    continue;
                }
                // Sheltered players are marked struck and shown the shelter effect.
                if (inSanctuary(player)) {
                    VoidGuardianFx.sanctuaryShelter(level, player.position());
                    continue;
                }
                if (player.hurt(blow(), NEANT_DAMAGE)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                hurlFromRelic(player, 2.8, 1.0, null);
            }
        }
        if (actionAge >= NEANT_TOTAL_TICKS) {
            sanctuaries.clear();
            endAction();
        }
    }

    // ================================================================
    //  ÉTOURDISSEMENT, RÉGÉNÉRATION, PHASES
    // ================================================================

    /** Cumule les dégâts reçus en garde ; au seuil, le Gardien est étourdi. */
    public void recordChargeDamage(float effectiveDamage) {
        // Only CHARGE accumulates, and not during post-stun immunity, after death or for zero
        // damage.
        if (getCombatState() != STATE_CHARGE || stunImmunity > 0
                || effectiveDamage <= 0.0F || !isAlive()) {
            return;
        }
        chargeDamage += effectiveDamage;
        // Example: ten hits of 1,000 effective damage stun a normal guardian; a servant needs
        // 200,000.
        float threshold = servesPanoptes() ? SERVANT_STUN_THRESHOLD : STUN_DAMAGE_THRESHOLD;
        if (chargeDamage >= threshold && level() instanceof ServerLevel level) {
            beginStun(level);
        }
    }

    /** Coup dévié par la garde : effet et sons du côté d'où il vient. */
    public void onGuardedHit(DamageSource source) {
        // One deflect per 4 ticks at most, so a single hit reported many times counts once.
        if (!(level() instanceof ServerLevel level) || tickCount - lastDeflectTick < 4) {
            return;
        }
        lastDeflectTick = tickCount;
        countDeflect();
        Vec3 center = chestCenter();
        // Effect direction comes from the source position, else the attacker's eyes, else the
        // guardian's facing.
        Vec3 from = source.getSourcePosition();
        if (from == null && source.getEntity() != null) {
            from = source.getEntity().getEyePosition();
        }
        Vec3 dir = from == null ? Vec3.directionFromRotation(0.0F, getYRot()) : from.subtract(center);
        dir = dir.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : dir.normalize();
        // The effect appears 1.8 blocks from the chest toward the blow.
        Vec3 at = center.add(dir.scale(1.8));
        VoidGuardianFx.deflect(level, at, dir);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.2F, 0.5F);
    }

    private void beginStun(ServerLevel level) {
        // Stops the action at once without endAction, so no gap is set and the aegis does not
        // reform.
        pendingLances.clear();
        action = ACTION_NONE;
        actionAge = 0;
        actionTargetUuid = null;
        struck.clear();
        // Publishes a bare serial with kind 0 so the client stops the animation.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
        setCombatState(STATE_STUN);
        // A pending reform is cancelled so the aegis stays down through the stun.
        aegisReform = 0;
        // Lances already flying are left to finish; only queued ones are dropped.
        stunTicks = STUN_TICKS;
        chargeDamage = 0.0F;
        passesRemaining = 0;
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        VoidGuardianFx.stun(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.5F, 0.5F);
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.WITHER_HURT, SoundSource.HOSTILE, 2.0F, 0.4F);
    }

    private void tickStun(ServerLevel level) {
        // Velocity decays to 60% each tick.
        Vec3 motion = getDeltaMovement().scale(0.6);
        // Étourdi, il redescend doucement vers le plancher de vol.
        if (boundsResolved && getY() > minFlyY + 0.3) {
            // Sinks gently while more than 0.3 above the flight floor.
            motion = motion.add(0.0, -0.06, 0.0);
        }
        setDeltaMovement(motion);
        hasImpulse = true;
        // Smoke every 5 ticks while stunned.
        if (stunTicks % 5 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + getBbHeight() * 0.65, getZ(),
                    7, 0.65, 1.0, 0.65, 0.025);
        }
        // The stun ends in CHARGE with a fresh tally and 100 ticks of immunity; the aegis returns
        // 16 ticks later and the next ability 12 ticks later.
        if (--stunTicks <= 0) {
            setCombatState(STATE_CHARGE);
            chargeDamage = 0.0F;
            stunImmunity = STUN_IMMUNITY_TICKS;
            aegisReform = AEGIS_REFORM_TICKS;
            abilityGap = 12;
        }
    }

    /**
     * Damage multiplier by combat state: 0.1 with the aegis up, 0.6 while charging, 0.75 while
     * stunned.
     */
    public float voidGuardDamageMultiplier() {
        switch (getCombatState()) {
            case STATE_CHARGE:
                return 0.6F;
            case STATE_STUN:
                return 0.75F;
            default:
                return 0.1F;
        }
    }

    private void tickRegeneration() {
        // Servants never regenerate, nor does anyone while stunned or already full.
        if (servesPanoptes() || getCombatState() == STATE_STUN || getHealth() >= getMaxHealth()) {
            return;
        }
        // Soin par tick : plus rapide quand aucun intrus n'est présent.
        heal((intruders.isEmpty() ? REST_REGEN_PER_SECOND : COMBAT_REGEN_PER_SECOND) / 20.0F);
    }

    private int healthPhase() {
        // A ratio of exactly 0.75 is already phase 1, and 0.25 is phase 3.
        float ratio = getHealth() / getMaxHealth();
        if (ratio <= 0.25F) {
            return 3;
        }
        if (ratio <= 0.5F) {
            return 2;
        }
        if (ratio <= 0.75F) {
            return 1;
        }
        return 0;
    }

    private void updatePhase(ServerLevel level) {
        int reached = healthPhase();
        // Phases only rise here; a drop back to 0 happens in tickRest at full health.
        if (reached <= phase) {
            return;
        }
        setPhase(reached);
        VoidGuardianFx.phase(level, this, reached);
        level.playSound(null, getX(), getY() + 5.0, getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.5F, 0.6F);
        level.playSound(null, getX(), getY() + 5.0, getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3.0F, 0.45F);
        // Reaching phase 2 or 3 queues a void for the next guard tick.
        if (reached >= 2) {
            neantPending = true;
        }
    }

    private void setPhase(int value) {
        // Clamping keeps every phase table index in range, even for a bad saved value.
        phase = Mth.clamp(value, 0, 3);
        entityData.set(DATA_PHASE, phase);
    }

    /**
     * Reads the synched copy, so clients get the phase too.
     */
    public int getPhase() {
        return entityData.get(DATA_PHASE);
    }

    public int getCombatState() {
        return entityData.get(DATA_COMBAT_STATE);
    }

    private void setCombatState(int state) {
        entityData.set(DATA_COMBAT_STATE, state);
    }

    // ================================================================
    //  SOMMEIL
    // ================================================================

    public boolean isDormant() {
        // Reads the synched flag, so the client can show the dormant pose.
        return (entityData.get(DATA_FLAGS) & FLAG_DORMANT) != 0;
    }

    /**
     * Only the dormant bit changes; the other flags are kept.
     */
    private void setDormant(boolean dormant) {
        byte flags = entityData.get(DATA_FLAGS);
        entityData.set(DATA_FLAGS, (byte) (dormant ? flags | FLAG_DORMANT : flags & ~FLAG_DORMANT));
    }

    // ================================================================
    //  RELIQUE FLOTTANTE
    // ================================================================

    private void syncRelic() {
        // Pushes the relic and its flag to the client; without a relic only the flag is cleared.
        byte flags = entityData.get(DATA_FLAGS);
        if (relic != null) {
            entityData.set(DATA_RELIC, new Vector3f((float) relic.x, (float) relic.y,
                    (float) relic.z));
            entityData.set(DATA_FLAGS, (byte) (flags | FLAG_HAS_RELIC));
        } else {
            entityData.set(DATA_FLAGS, (byte) (flags & ~FLAG_HAS_RELIC));
        }
    }

    @Nullable
    public Vec3 getRelic() {
        // Null unless the flag is set, as the stored vector is left stale when the relic is
        // cleared.
        if ((entityData.get(DATA_FLAGS) & FLAG_HAS_RELIC) == 0) {
            return null;
        }
        Vector3f v = entityData.get(DATA_RELIC);
        return new Vec3(v.x(), v.y(), v.z());
    }

    // ================================================================
    //  PERSISTANCE, DÉGÂTS, IMMUNITÉS, AUDIO
    // ================================================================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Insensible à la suffocation, l'écrasement, la noyade et les chutes.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_FALL)) {
            // Environmental damage of these kinds is ignored.
            return false;
        }
        // Servants ignore all damage while arriving or dissolving, and damage from the Panoptes
        // side, except GENERIC_KILL.
        if (servesPanoptes() && !source.is(DamageTypes.GENERIC_KILL)
                && (arrivalTicks > 0 || dissolveTicks > 0
                || isDissolving() || fromPanoptes(source))) {
            return false;
        }
        // Retaliation is recorded only when the hurt actually landed.
        boolean hurt = super.hurt(source, amount);
        // The attacker is remembered for 200 ticks; tickRest answers them with lances.
        if (hurt && source.getEntity() instanceof ServerPlayer player
                && canAffect(player)) {
            retaliateUuid = player.getUUID();
            retaliateTicks = 200;
        }
        return hurt;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Le Gardien ne subit aucun recul.
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * An invisible or dissolving servant cannot be targeted by the crosshair.
     */
    @Override
    public boolean isPickable() {
        if (servesPanoptes() && (isInvisible() || isDissolving())) {
            return false;
        }
        return super.isPickable();
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /** Insensible au Wither et à l'Obscurité. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return !effect.is(MobEffects.WITHER) && !effect.is(MobEffects.DARKNESS)
                && super.canBeAffected(effect);
    }

    /** Élargie pour couvrir le corps et, s'il y en a une, la garde et ses
     *  ancres, qui débordent largement de la hitbox. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is widened to cover the body's effects.
        AABB box = getBoundingBox().inflate(7.0, 3.0, 7.0);
        Vec3 ward = getWard();
        // With a ward the box also spans the anchor-to-knot line and a 14-block area around the
        // ward point.
        if (ward != null) {
            box = box.minmax(new AABB(getWardAnchor(), getWardKnot()).inflate(2.0))
                    .minmax(new AABB(ward, ward).inflate(14.0, 1.0, 14.0));
        }
        return box;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    /**
     * Dormant guardians stay silent.
     */
    @Override
    public void playAmbientSound() {
        if (!isDormant()) {
            super.playAmbientSound();
        }
    }

    /**
     * Low pitch from 0.5 to 0.6.
     */
    public float getVoicePitch() {
        return 0.5F + getRandom().nextFloat() * 0.1F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WITHER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_DEATH;
    }

    /** À la première mort : corps caché, effets de défaite côté serveur. */
    @Override
    public void die(DamageSource source) {
        // Captures whether death already happened, so the burst below runs only on the first real
        // death.
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead || deathBurstTriggered) {
            return;
        }
        deathBurstTriggered = true;
        // The body is hidden and stilled while the death animation plays; flying lances are
        // dropped.
        setInvisible(true);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        lances.clear();
        if (level() instanceof ServerLevel level) {
            spawnDeathBurst(level);
            dropVoidGem(level);
            // Servants snap their tether and skip the altar notice and the cage, since they have
            // neither.
            if (servesPanoptes()) {
                snapTether(level);
                return;
            }
            notifyLinkedAltarOfDefeat();
            openCage(level);
        }
    }

    private void dropVoidGem(ServerLevel level) {
        Vec3 at = chestCenter();
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level, at.x, at.y,
                        at.z, new ItemStack(ModItems.VOID_GEM.get()));
        // The gem never despawns and floats up slowly.
        item.setUnlimitedLifetime();
        item.setDeltaMovement(0, 0.15, 0);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    private void snapTether(ServerLevel level) {
        Vec3 chest = chestCenter();
        // Uses the live lord's core when available, else the last known core; with neither,
        // nothing happens.
        PanoptesEntity boss = lord != null && !lord.isRemoved() ? lord : null;
        Vec3 heart = boss != null ? boss.core() : lordHeart;
        if (heart == null) return;
        VoidGuardianFx.tetherSnap(level, this, chest, heart,
                boss != null ? boss.getId() : -1);
        for (Vec3 end : new Vec3[]{chest, heart}) {
            level.playSound(null, end.x, end.y, end.z,
                    SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 4.0F, 0.5F);
            level.playSound(null, end.x, end.y, end.z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                    4.0F, 0.6F);
        }
        level.playSound(null, heart.x, heart.y, heart.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.0F, 0.45F);
    }

    // ── broken bars ──────────────────────────────────────────────────────────

    private void openCage(ServerLevel level) {
        // Nothing to open without a relic chest.
        if (relicChest == null) return;
        List<net.minecraft.core.BlockPos> bars = new ArrayList<>();
        // Collects abyssal bars within 6 blocks across and from 2 below to 9 above the chest,
        // skipping unloaded blocks.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                relicChest.offset(-6, -2, -6), relicChest.offset(6, 9, 6))) {
            if (level.isLoaded(pos)
                    && level.getBlockState(pos).is(ModBlocks.ABYSSAL_BARS.get())) {
                bars.add(pos.immutable());
            }
        }
        if (bars.isEmpty()) return;

        // Highest bars go first; within a row, the ones nearest the chest.
        net.minecraft.core.BlockPos chest = relicChest;
        // Sorted top row first, then by distance from the chest.
        bars.sort((a, b) -> a.getY() != b.getY()
                ? Integer.compare(b.getY(), a.getY())
                : Double.compare(a.distSqr(chest), b.distSqr(chest)));
        Vec3 at = Vec3.atCenterOf(chest);
        // The bars go to AbyssalHeartEvents.scheduleDissolution in that order.
        AbyssalHeartEvents.scheduleDissolution(level, at, bars, true, 3);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 3.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 3.0F, 0.5F);
    }

    private void spawnDeathBurst(ServerLevel level) {
        Vec3 center = chestCenter();
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3.0F, 0.52F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 2.0F, 0.72F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.4F, 0.5F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 2.0F, 0.68F);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z,
                3, 0.3, 0.7, 0.3, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                120, 2.8, 3.9, 2.8, 0.34);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                100, 2.25, 3.05, 2.25, 0.24);
        // The death effect gets the phase and body yaw so the client can match the final pose.
        VoidGuardianFx.death(level, center, phase, yBodyRot);
        // With a relic, the seal around it visibly breaks too.
        if (relic != null) {
            VoidGuardianFx.sealBreak(level, relic);
            level.playSound(null, relic.x, relic.y, relic.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 0.6F);
            level.playSound(null, relic.x, relic.y, relic.z,
                    SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
    }

    public void notifyLinkedAltarOfDefeat() {
        // Only a guardian bound to an altar and a ritual notifies anything.
        if (altarPos != null && ritualInstanceId != null
                && level() instanceof ServerLevel serverLevel) {
            // Load the altar's chunk so the defeat is not lost.
            if (!serverLevel.hasChunkAt(altarPos)) {
                // getChunk with chunk coordinates loads the chunk if needed, so the altar's block
                // entity exists to receive the defeat.
                serverLevel.getChunk(altarPos.getX() >> 4, altarPos.getZ() >> 4);
            }
            // The altar gets the ritual id, this entity's UUID and its last position.
            if (serverLevel.getBlockEntity(altarPos) instanceof DivineAltarBlockEntity altar) {
                altar.onEncounterEntityDefeated(ritualInstanceId, getUUID(), position());
            }
        }
    }

    /**
     * Servants drop no normal loot and no experience; dropVoidGem in die is separate from these
     * hooks.
     */
    @Override
    protected boolean shouldDropLoot() {
        return !servesPanoptes() && super.shouldDropLoot();
    }

    @Override
    public boolean shouldDropExperience() {
        return !servesPanoptes() && super.shouldDropExperience();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        if (servesPanoptes()) return;
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
    }

    /**
     * Called once a second after the first 40 ticks; false makes aiStep discard the guardian.
     */
    private boolean hasValidRitualLink(ServerLevel level) {
        if (altarPos != null && ritualInstanceId != null) {
            // An unloaded altar cannot be asked, so the link is kept.
            if (!level.hasChunkAt(altarPos)) return true;
            // A loaded altar that still knows this encounter is told the guardian is alive and
            // where it is.
            if (level.getBlockEntity(altarPos) instanceof DivineAltarBlockEntity altar
                    && altar.isLinkedEncounterActive(ritualInstanceId, getUUID())) {
                altar.noteEncounterHeartbeat(ritualInstanceId, getUUID(), position());
                return true;
            }
            // A loaded altar that is missing or no longer lists the encounter breaks the link.
            return false;
        }
        return true;
    }

    @Override
    public void divinity$bindToRitual(BlockPos altarPos, UUID ritualInstanceId) {
        this.altarPos = altarPos.immutable();
        this.ritualInstanceId = ritualInstanceId;
        // Binding restores full health.
        setHealth(getMaxHealth());
    }

    /**
     * Without an altar the current block position stands in.
     */
    @Override
    public BlockPos divinity$getAltarPos() {
        return altarPos == null ? blockPosition() : altarPos;
    }

    @Override
    public UUID divinity$getRitualInstanceId() {
        return ritualInstanceId;
    }

    /**
     * Servants are never written to chunk saves.
     */
    @Override
    public boolean shouldBeSaved() {
        return !servesPanoptes() && super.shouldBeSaved();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Marks a servant's save, if one is written, so loading discards it.
        if (servesPanoptes()) {
            tag.putBoolean("DivinityPanoptesServant", true);
        }
        if (altarPos != null) {
            tag.putInt("DivinityAltarX", altarPos.getX());
            tag.putInt("DivinityAltarY", altarPos.getY());
            tag.putInt("DivinityAltarZ", altarPos.getZ());
        }
        if (ritualInstanceId != null) {
            tag.putUUID("DivinityRitualInstance", ritualInstanceId);
        }
        // The post is saved only with its owner, and the relic only when fully resolved.
        if (home != null && homeOwner != null) {
            putVec(tag, "DivinityPost", home);
            tag.putFloat("DivinityPostYaw", homeYaw);
            tag.putUUID("DivinityPostOwner", homeOwner);
            if (relicResolved && relic != null && relicChest != null && relicPartner != null) {
                putVec(tag, "DivinityRelic", relic);
                tag.putLong("DivinityRelicChest", relicChest.asLong());
                tag.putLong("DivinityRelicPartner", relicPartner.asLong());
            }
        }
        // The phase and dormancy survive; on load the phase is clamped and dormancy defaults to
        // true.
        tag.putInt("DivinityPhase", phase);
        tag.putBoolean("DivinityDormant", isDormant());
        // Only the stunned state survives a save.
        tag.putInt("DivinityCombatState", getCombatState() == STATE_STUN ? STATE_STUN : STATE_GUARD);
        // Marks health as stored at full scale, so loading skips the conversion below.
        tag.putBoolean("DivinityDirectHealthV1", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A servant marker makes aiStep discard the entity on its first tick.
        if (tag.getBoolean("DivinityPanoptesServant")) {
            discardOnLoad = true;
        }
        // Older saves stored health on a 1024 scale; carry the fraction over.
        if (!tag.getBoolean("DivinityDirectHealthV1") && getHealth() <= 1024.0F) {
            // Example: an old health of 512 is half of 1024, so it becomes half of max health,
            // 500,000.
            float oldFraction = Mth.clamp(getHealth() / 1024.0F, 0.0F, 1.0F);
            setHealth(getMaxHealth() * oldFraction);
        }
        if (tag.contains("DivinityAltarX") && tag.contains("DivinityAltarY")
                && tag.contains("DivinityAltarZ")) {
            altarPos = new BlockPos(tag.getInt("DivinityAltarX"), tag.getInt("DivinityAltarY"),
                    tag.getInt("DivinityAltarZ"));
        } else {
            altarPos = null;
        }
        ritualInstanceId = tag.hasUUID("DivinityRitualInstance")
                ? tag.getUUID("DivinityRitualInstance") : null;
        // The post is restored only with an owner, and the relic only with a post.
        if (tag.contains("DivinityPost") && tag.hasUUID("DivinityPostOwner")) {
            home = getVec(tag, "DivinityPost");
            homeYaw = tag.getFloat("DivinityPostYaw");
            homeOwner = tag.getUUID("DivinityPostOwner");
            if (tag.contains("DivinityRelic")) {
                relic = getVec(tag, "DivinityRelic");
                relicChest = BlockPos.of(tag.getLong("DivinityRelicChest"));
                relicPartner = BlockPos.of(tag.getLong("DivinityRelicPartner"));
                relicResolved = true;
                syncRelic();
            }
        }
        // Bounds are always measured again after loading.
        boundsResolved = false;
        setPhase(tag.getInt("DivinityPhase"));
        // A save without the key loads dormant.
        setDormant(!tag.contains("DivinityDormant") || tag.getBoolean("DivinityDormant"));
        // A saved stun restarts at its full 50 ticks; any other state loads as GUARD.
        if (tag.getInt("DivinityCombatState") == STATE_STUN) {
            setCombatState(STATE_STUN);
            stunTicks = STUN_TICKS;
        } else {
            setCombatState(STATE_GUARD);
        }
    }

    /**
     * Stores a vector as a nested tag with X, Y and Z doubles; getVec reads it back, with missing
     * keys read as 0.
     */
    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        CompoundTag inner = new CompoundTag();
        inner.putDouble("X", v.x);
        inner.putDouble("Y", v.y);
        inner.putDouble("Z", v.z);
        tag.put(key, inner);
    }

    private static Vec3 getVec(CompoundTag tag, String key) {
        CompoundTag inner = tag.getCompound(key);
        return new Vec3(inner.getDouble("X"), inner.getDouble("Y"), inner.getDouble("Z"));
    }

    /** How many ticks the client plays an action's animation for. */
    public static int actionDuration(int kind, int param) {
        // Client copy of each action's length, used to time out clientAction; these sums match the
        // server's end checks.
        return switch (kind) {
            // Windup plus the longest dash plus recovery, even when the real dash was shorter.
            case ACTION_STRIKE -> param
                    + STRIKE_DASH_TICKS
                    + STRIKE_RECOVER_TICKS;
            case ACTION_LANCES -> LANCE_SUMMON_TICKS
                    + Math.max(0, param - 1) * LANCE_INTERVAL
                    + LANCE_RECOVER_TICKS;
            case ACTION_EXILE -> param + EXILE_RECOVER_TICKS;
            // Same formula as tickHorizon's end: three rings give 77 ticks.
            case ACTION_HORIZON -> HORIZON_SLAM_TICK + Math.max(0, param - 1) * HORIZON_INTERVAL
                    + Mth.ceil(25) + 4;
            case ACTION_RIPOSTE -> RIPOSTE_TOTAL_TICKS;
            case ACTION_SEAL -> SEAL_TOTAL_TICKS;
            case ACTION_NOVA -> NOVA_TOTAL_TICKS;
            case ACTION_NEANT -> NEANT_TOTAL_TICKS;
            case ACTION_AWAKEN -> AWAKEN_TOTAL_TICKS;
            // ceil(7.69...) is 8, the same as ceil(20 / 2.6) dash ticks in tickReflect.
            case ACTION_REFLECT -> param
                    + Mth.ceil(7.692307692307692)
                    + REFLECT_RECOVER_TICKS;
            case ACTION_CONSTELLATION -> CONSTELLATION_CAST_TICKS;
            default -> 0;
        };
    }

    private void tickClient() {
        // Client only: ward particles, then easing of every animation value.
        Vec3 ward = getWard();
        // Every 4 ticks a particle rides the anchor-to-knot line toward the knot; one time in
        // three another drops from the knot toward the ward.
        if (ward != null && isAlive() && !isInvisible() && tickCount % 4 == 0) {
            Vec3 anchor = getWardAnchor();
            Vec3 knot = getWardKnot();
            double t = random.nextDouble();
            Vec3 p = anchor.add(knot.subtract(anchor).scale(t));
            Vec3 v = knot.subtract(anchor).normalize().scale(0.08);
            level().addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, v.x, v.y, v.z);
            if (random.nextInt(3) == 0) {
                Vec3 q = knot.add(ward.subtract(knot).scale(random.nextDouble()));
                level().addParticle(ParticleTypes.REVERSE_PORTAL, q.x, q.y, q.z, 0.0, -0.05, 0.0);
            }
        }
        // A client action is dropped 12 ticks after its nominal length, in case the end update
        // never arrives.
        if (clientAction != ACTION_NONE) {
            clientActionAge++;
            if (clientActionAge > actionDuration(clientAction, clientParam) + 12) {
                clientAction = ACTION_NONE;
            }
        }
        // Blink and fade timers count down to zero.
        if (clientFadeTicks > 0) clientFadeTicks--;
        if (clientBlinkTicks > 0) clientBlinkTicks--;
        clientDissolveO = clientDissolve;
        if (isDissolving()) {
            // Dissolve rises by 1/16 a tick, reaching 1 in 16 ticks, the server's DISSOLVE_TICKS.
            clientDissolve = Math.min(1.0F, clientDissolve + 0.0625F);
        }
        clientTetherO = clientTether;
        // The tether shows for a visible, living servant that is not dissolving, once any awaken
        // animation has passed its roar tick.
        boolean bound = servesPanoptes() && !isInvisible() && !isDissolving() && isAlive()
                && (clientAction != ACTION_AWAKEN || clientActionAge >= AWAKEN_ROAR_TICK);
        // The tether fades in over 6 ticks and out over 8.
        clientTether = bound ? Math.min(1.0F, clientTether + 0.16666667F)
                : Math.max(0.0F, clientTether - 0.125F);
        clientVigilO = clientVigil;
        // Vigil rises over 30 ticks while dormant and falls over 12 once awake.
        clientVigil = isDormant() ? Math.min(1.0F, clientVigil + 0.033333335F)
                : Math.max(0.0F, clientVigil - 0.083333336F);
        clientAegisO = clientAegis;
        // Aegis goal: none outside GUARD, 0.35 while dormant, full when awake.
        float aegisGoal = getCombatState() != STATE_GUARD ? 0.0F : isDormant() ? 0.35F : 1.0F;
        // Outside GUARD the aegis vanishes at once; otherwise it grows by 1/12 a tick and shrinks
        // by 0.05.
        clientAegis = aegisGoal <= 0.0F ? 0.0F
                : clientAegis < aegisGoal ? Math.min(aegisGoal, clientAegis + 0.083333336F)
                : Math.max(aegisGoal, clientAegis - 0.05F);
        // Riposte countdown for getClientRiposte.
        if (clientRiposte > 0) clientRiposte--;
        clientStunO = clientStun;
        // Stun eases in over 4 ticks and out over 8.
        clientStun = getCombatState() == STATE_STUN ? Math.min(1.0F, clientStun + 0.25F)
                : Math.max(0.0F, clientStun - 0.125F);
        // Wing pairs shown follow the synched phase: one pair in phase 0, three from phase 2.
        int pairs = wingPairs(getPhase());
        for (int i = 0; i < clientWings.length; i++) {
            clientWingsO[i] = clientWings[i];
            float goal = i < pairs ? 1.0F : 0.0F;
            // A wing grows over 24 ticks and folds over 30.
            clientWings[i] = goal > clientWings[i] ? Math.min(goal, clientWings[i] + 0.041666668F)
                    : Math.max(goal, clientWings[i] - 0.033333335F);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only a change of the packed action state on the client starts or fades animations.
        if (DATA_ACTION_STATE.equals(key) && level().isClientSide) {
            // The action kind sits in the low four bits.
            int next = entityData.get(DATA_ACTION_STATE) & 0xf;
            // An ending action moves into the fade slot with its age and param, so the pose can
            // blend out over 8 ticks.
            if (next == ACTION_NONE && clientAction != ACTION_NONE) {
                clientFadeAction = clientAction;
                clientFadeAge = clientActionAge;
                clientFadeParam = clientParam;
                clientFadeTicks = CLIENT_FADE_TICKS;
            } else if (next != ACTION_NONE) {
                // A new action cancels any fade in progress.
                clientFadeTicks = 0;
            }
            // The new action starts at age 0 with the param synched beside it.
            clientAction = next;
            clientActionAge = 0;
            clientParam = entityData.get(DATA_ACTION_PARAM);
            // Awakening snaps vigil to 0; a servant also unfolds over 14 ticks.
            if (next == ACTION_AWAKEN) {
                clientVigil = 0.0F;
                clientVigilO = 0.0F;
                if (servesPanoptes()) {
                    startClientUnfold(ARRIVAL_UNFOLD_TICKS);
                }
            }
        }
    }

    /**
     * These getters interpolate between the last two ticks by the partial tick.
     */
    public float getClientVigil(float partialTick) {
        return Mth.lerp(partialTick, clientVigilO, clientVigil);
    }

    public float getClientAegis(float partialTick) {
        return Mth.lerp(partialTick, clientAegisO, clientAegis);
    }

    /**
     * At least 1 as the span, so getClientRiposte never divides by zero.
     */
    public void startClientRiposte(int ticks) {
        clientRiposte = ticks;
        clientRiposteTicks = Math.max(1, ticks);
    }

    public float getClientRiposte(float partialTick) {
        // Progress from 0 to 1: with 10 ticks, 7 remaining and partial 0.5, it reads 1 - 6.5 / 10
        // = 0.35.
        return clientRiposte <= 0 ? 0.0F
                : Mth.clamp(1.0F - (clientRiposte - partialTick) / clientRiposteTicks, 0.0F, 1.0F);
    }

    public float getClientStun(float partialTick) {
        return Mth.lerp(partialTick, clientStunO, clientStun);
    }

    /**
     * Phase 0 gives one pair, 1 two, 2 and 3 three.
     */
    public static int wingPairs(int phase) {
        return Mth.clamp(phase + 1, 1, 3);
    }

    public int getClientAction() {
        return clientAction;
    }

    public float getClientActionAge(float partialTick) {
        return clientActionAge + partialTick;
    }

    public int getClientActionParam() {
        return clientParam;
    }

    public int getClientFadeAction() {
        return clientFadeAction;
    }

    public float getClientFadeAge() {
        return clientFadeAge;
    }

    public int getClientFadeParam() {
        return clientFadeParam;
    }

    public float getClientFadeWeight(float partialTick) {
        // Weight falls from 1 to 0: 8 ticks left at partial 0.5 gives 7.5 / 8 = 0.9375.
        return clientFadeTicks <= 0 ? 0.0F
                : Mth.clamp((clientFadeTicks - partialTick) / CLIENT_FADE_TICKS, 0.0F, 1.0F);
    }

    /**
     * pair must be 0..2, the length of the wing arrays.
     */
    public float getClientWing(int pair, float partialTick) {
        return Mth.lerp(partialTick, clientWingsO[pair], clientWings[pair]);
    }

    /**
     * A standard blink lasts 5 ticks.
     */
    public void startClientBlink() {
        clientBlinkTicks = 5;
        clientBlinkSpan = 5;
    }

    /**
     * At least 1 tick, so the blink weight never divides by zero.
     */
    public void startClientUnfold(int ticks) {
        clientBlinkTicks = Math.max(1, ticks);
        clientBlinkSpan = clientBlinkTicks;
    }

    public float getClientBlink(float partialTick) {
        // Falls from 1 to 0 over the blink span, with the same shape as the fade weight.
        return clientBlinkTicks <= 0 ? 0.0F
                : Mth.clamp((clientBlinkTicks - partialTick) / clientBlinkSpan, 0.0F, 1.0F);
    }

    public float getClientDissolve(float partialTick) {
        return Mth.lerp(partialTick, clientDissolveO, clientDissolve);
    }

    public float getClientTether(float partialTick) {
        return Mth.lerp(partialTick, clientTetherO, clientTether);
    }
}
