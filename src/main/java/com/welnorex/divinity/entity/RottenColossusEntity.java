/*
 * Runs a giant hostile mob on the server. Each tick, brain reads distance, height and angle to the
 * current foe, checks per-move cooldowns and starts one move. act then sends the current action to
 * a routine that runs that move frame by frame by its age. Hand, foot and arm-bone positions come
 * from posing the shared rig through pose and converting model points to world space, so hits
 * follow the animation. Moves hand off through shared fields: a grab or tendon catch leads to
 * holding, a leap can turn into a clutch, and exhume can pass a giant to pick. The held giant,
 * tendon, leap state and horde are cleaned up in end, remove, die and onRemovedFromLevel.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.RottenColossusMoves;
import com.welnorex.divinity.entity.colossus.RottenColossusPose;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Le Colosse putride : ses coups, sa prise, son tendon, son séisme, son bond,
 * son cri et les géants qu'il déterre. La géométrie vient de
 * {@link RottenColossusShape}, la cinématique de {@link RottenColossusPose}.
 */
public class RottenColossusEntity extends ColossusEntity implements TendonHolder {
    /**
     * Maximum health given to colossusAttributes. brain compares current health against
     * getMaxHealth, so with this maximum the roar thresholds of 0.75, 0.5 and 0.25 fall at 375000,
     * 250000 and 125000 points.
     */
    public static final double HEALTH = 500000.0;
    /**
     * Damage of each whip arm hit. It is also passed to colossusAttributes as the second value of
     * the shared attribute builder.
     */
    public static final float WHIP_DAMAGE = 1200.0F;
    /**
     * Lash damage, used both for the sweeping arm hits and for the ground impact along the
     * forearm.
     */
    public static final float LASH_DAMAGE = 1200.0F;
    /**
     * Dealt to the held victim at each of the two hold slams. invulnerableTime is reset first so
     * the second slam is not absorbed.
     */
    public static final float SLAM = 1000.0F;
    /**
     * Dealt to foes near the fist during hold slams and to foes caught in a pound shock wave.
     */
    public static final float SPLASH = 600.0F;
    /**
     * Dealt by each seisme wave, at most once per target per wave.
     */
    public static final float WAVE = 900.0F;
    /**
     * Dealt on landing to foes within LAND_RADIUS standing no more than 4 blocks above the ground.
     */
    public static final float LANDING = 1000.0F;
    /**
     * Dealt to the victim still held at the crush impact.
     */
    public static final float CRUSHED = 1500.0F;
    /**
     * Damage of each regular pound blow.
     */
    public static final float POUND_BLOW = 1250.0F;
    /**
     * Damage of the final pound blow, three times a regular blow.
     */
    public static final float POUND_LAST = 3750.0F;

    /** Chance de passer au pilonnage après une prise ; plus haute en colère. */
    public static final float POUND_CHANCE = 0.34F;
    /**
     * Used instead of POUND_CHANCE when enraged, both in holding and in landed. It is compared
     * against random.nextFloat, so about half of the eligible catches turn into a pound.
     */
    public static final float POUND_CHANCE_ENRAGED = 0.5F;

    /**
     * Per-move cooldowns. cool lowers them all by the same amount, and a move may start once its
     * value is at or below zero. The starting values delay each move after spawn; for example, no
     * whip is possible before 20 units have been cooled away.
     */
    private float whipCd = 20, lashCd = 60, grabCd = 60, tendonCd = 80, seismeCd = 120;
    private float leapCd = 100, roarCd = 300, pickCd = 160, exhumeCd = 160, poundCd = 200;
    /**
     * Pause before the brain may pick a new move. start sets it to 14 and interrupted to 30; while
     * it is positive, brain only approaches the foe.
     */
    private float rest = 20;
    /**
     * Highest health stage (0 to 3) already marked by a roar. It is reset to 0 once health climbs
     * back above 90 %.
     */
    private int roarStage;
    /**
     * nextLeft holds the arm used last and is flipped by nextArm. whipAgain marks a pending second
     * whip, armed only when the colossus was enraged at the first one.
     */
    private boolean nextLeft, whipAgain;

    /** Les géants déterrés par le colosse et leurs remontées en cours. */
    private final ColossusGiants.Horde horde = new ColossusGiants.Horde();
    /**
     * Tendon projectile thrown by the tendon move. It is cleared when it arrives, comes back,
     * times out or is discarded in end or remove.
     */
    @Nullable private ColossusTendonEntity tendon;
    /** Le géant ramassé ou déterré que le colosse tient en ce moment. */
    @Nullable private Mob picked;
    /**
     * Ground point of each seisme stomp, null until that stomp lands. start clears every slot.
     */
    private final Vec3[] stomps = new Vec3[RottenColossusMoves.SEISME_STOMPS.length];
    /**
     * One set per stomp holding the UUIDs already hit by that wave. It is filled in the
     * constructor, because Java cannot create a generic array directly.
     */
    private final Set<UUID>[] waveHit;
    /**
     * UUIDs already hit during the current arm move. start clears it, so each target is hit at
     * most once per move but can be hit again by a chained second whip.
     */
    private final Set<UUID> whipHit = new HashSet<>();
    /**
     * Take-off and landing points of the scripted leap, computed in launch and read each flight
     * tick by leap.
     */
    private Vec3 leapFrom = Vec3.ZERO, leapTo = Vec3.ZERO;
    /**
     * Arc height of the leap curve, derived from the horizontal distance in launch.
     */
    private double leapArc;
    /**
     * Planned flight length in ticks, derived from the full distance in launch.
     */
    private int leapTicks;
    /**
     * Game time at take-off, or -1 when the colossus is not in a scripted leap. leap and end test
     * it with < 0 and >= 0.
     */
    private long launched = -1;
    /**
     * Set once the leap curve is abandoned or finished; from then on gravity carries the body
     * down.
     */
    private boolean falling;
    /**
     * Throw target chosen at hold age 48 and cleared by start.
     */
    @Nullable private Vec3 throwAt;
    /**
     * Ground point chosen by digSpot in brain; exhume ends at once if it is null.
     */
    @Nullable private Vec3 digAt;
    /** Le centre du cratère que creuse le pilonnage. */
    @Nullable private Vec3 crater;

    /**
     * How far the pound has sunk the crater. It grows with each blow and is reset to 0 whenever a
     * pound starts.
     */
    private double craterDepth;

    /**
     * Single pose object reused by every pose call, on both client and server.
     */
    private final RottenColossusPose posed = new RottenColossusPose();
    /** L'état du balancement des mains, posé uniquement pour le dessin. */
    private final RottenColossusPose.HandSwing handSwing = new RottenColossusPose.HandSwing();
    /** Décalage d'âge appliqué à la pose serveur, utilisé par {@link #bones}. */
    private float subAge;

    /**
     * Scratch buffer for rig.point in placed; reused so each lookup does not allocate.
     */
    private final float[] tmp = new float[3];
    /**
     * Scratch buffer for ColossusRig.toWorld. placed copies it into a new Vec3 before returning,
     * so callers never share it.
     */
    private final double[] tmpWorld = new double[3];

    /**
     * Built once for the class and handed to the superclass in the constructor.
     */
    private static final ColossusEntity.HitBone[] HIT_BONES = hitBones();

    /**
     * The head and body entries come first, followed by four entries per side (arm, forearm, hand,
     * shin), right side first since i == 0 is right, for ten entries in all. The hand entry ends
     * at 10.7 along the hand, the same point bones reports as the hand tip.
     */
    private static ColossusEntity.HitBone[] hitBones() {
        List<ColossusEntity.HitBone> b = new ArrayList<>();
        b.add(new ColossusEntity.HitBone(RottenColossusShape.HEAD_PART, 0, -4, 0, 0, -4, 0, 9, 1));
        b.add(new ColossusEntity.HitBone(RottenColossusShape.BODY_PART, 0, -6, 0, 0, -6, 0, 12, 1));
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            b.add(new ColossusEntity.HitBone(RottenColossusShape.arm(left), 0, 0, 0, 0, RottenColossusShape.UPPER_ARM_LENGTH, 0, 7, 1));
            b.add(new ColossusEntity.HitBone(RottenColossusShape.forearm(left), 0, 0, 0, 0, RottenColossusShape.FOREARM_LENGTH, 0, 6, 2));
            b.add(new ColossusEntity.HitBone(RottenColossusShape.hand(left), 0, RottenColossusShape.HAND_GAP, 0, 0, 10.7F, 0, 6, 2));
            b.add(new ColossusEntity.HitBone(left ? RottenColossusShape.LEFT_SHIN : RottenColossusShape.RIGHT_SHIN,
                    0, 0, 0, 0, 0, 0, 7, 1));
        }
        return b.toArray(new ColossusEntity.HitBone[0]);
    }

    /**
     * Passes the shape and hit bones to the superclass, then gives waveHit one empty set per
     * seisme stomp so seisme can index it by stomp number.
     */
    public RottenColossusEntity(EntityType<? extends RottenColossusEntity> type, Level level) {
        super(type, level, RottenColossusShape.SHAPE, HIT_BONES);
        this.waveHit = new Set[RottenColossusMoves.SEISME_STOMPS.length];
        for (int i = 0; i < waveHit.length; i++) waveHit[i] = new HashSet<>();
    }

    /**
     * Builds the attribute set from the maximum health and the whip damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return colossusAttributes(HEALTH, WHIP_DAMAGE);
    }

    @Override
    public float modelScale() {
        return RottenColossusShape.SCALE;
    }

    @Override
    protected boolean hunts(LivingEntity e) {
        return e instanceof net.minecraft.world.entity.npc.AbstractVillager
                || e instanceof net.minecraft.world.entity.animal.IronGolem;
    }

    /**
     * Un Villageois tué devient Villageois zombie : toujours en Difficile, une fois
     * sur deux en Normal.
     */
    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity) {
        // The superclass result is kept and returned on every path where no conversion takes
        // place. Peaceful and Easy return it at once.
        boolean kept = super.killedEntity(level, entity);
        net.minecraft.world.Difficulty d = level.getDifficulty();
        if (d != net.minecraft.world.Difficulty.NORMAL && d != net.minecraft.world.Difficulty.HARD) return kept;
        if (!(entity instanceof net.minecraft.world.entity.npc.Villager v)) return kept;
        if (!net.neoforged.neoforge.event.EventHooks.canLivingConvert(entity,
                net.minecraft.world.entity.EntityType.ZOMBIE_VILLAGER,
                timer -> {})) return kept;
        // Normal : un Villageois sur deux, au hasard.
        if (d != net.minecraft.world.Difficulty.HARD && random.nextBoolean()) return kept;
        // Dismounts the villager before conversion so the zombie villager is not left riding.
        if (v.isPassenger()) v.stopRiding();
        net.minecraft.world.entity.monster.ZombieVillager z = v.convertTo(
                net.minecraft.world.entity.EntityType.ZOMBIE_VILLAGER, false);
        // A null result means the conversion did not happen, so the kill is treated as a plain
        // one.
        if (z == null) return kept;
        z.finalizeSpawn(level, level.getCurrentDifficultyAt(z.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.CONVERSION,
                new net.minecraft.world.entity.monster.Zombie.ZombieGroupData(false, true));
        // Profession, gossips, trade offers and experience are copied onto the zombie villager so
        // it carries the villager's data.
        z.setVillagerData(v.getVillagerData());
        z.setGossips(v.getGossips().store(net.minecraft.nbt.NbtOps.INSTANCE));
        z.setTradeOffers(v.getOffers().copy());
        z.setVillagerXp(v.getVillagerXp());
        net.neoforged.neoforge.event.EventHooks.onLivingConvert(entity, z);
        // Plays the infection sound at the new zombie unless the colossus is silent.
        if (!isSilent()) level.levelEvent(null,
                net.minecraft.world.level.block.LevelEvent.SOUND_ZOMBIE_INFECTED, z.blockPosition(), 0);
        // Returns false once a conversion has happened, instead of the superclass result.
        return false;
    }

    @Override
    protected int moveLength(int action) {
        // Move lengths come from RottenColossusMoves, indexed by action id.
        return RottenColossusMoves.length(action);
    }

    @Override
    protected void cool(float by) {
        // Every cooldown and rest drop by the same amount and may go negative. brain only tests
        // them against zero, so how far below zero they fall does not matter.
        whipCd -= by; lashCd -= by; grabCd -= by; tendonCd -= by; seismeCd -= by;
        leapCd -= by; roarCd -= by; pickCd -= by; exhumeCd -= by; poundCd -= by;
        rest -= by;
    }

    /** La pose, partagée par le client et le serveur. */
    @Override
    public void pose(ColossusRig r, float partialTick) {
        // On the client the synced action, age, side and interpolated rotations are used. On the
        // server the authoritative action and age are used, shifted by subAge (negative while
        // bones samples earlier frames) and clamped at 0. Walk, stride and head angles stay 0 on
        // the server, so server hit tests use a pose without gait or head motion. The aim point is
        // converted into model space from the body position and yaw so that apply can steer the
        // limbs toward it.
        RottenColossusPose p = posed;
        boolean client = level().isClientSide;
        p.action = client ? clientAction() : action;
        p.age = client ? clientAge(partialTick) : Math.max(0, age() + subAge);
        p.left = client ? clientLeft() : actionLeft;
        p.reach = clientReach();
        p.fade = 1.0F;
        // The server adds subAge to time as well, so sampling an earlier frame also moves
        // time-driven motion back.
        p.time = tickCount + (client ? partialTick : subAge);
        // En l'air seulement pendant le bond (6) et le bond avec prise (8).
        p.grounded = onGround() || (p.action != RottenColossusMoves.LEAP && p.action != RottenColossusMoves.CLUTCH);
        if (client) {
            p.walk = walkPhase(partialTick);
            p.stride = stride(partialTick);
            float body = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot);
            p.headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, yHeadRotO, yHeadRot) - body);
            p.headPitch = getViewXRot(partialTick);
        } else {
            p.walk = 0;
            p.stride = 0;
            p.headYaw = 0;
            p.headPitch = 0;
        }
        Vec3 aim = aim();
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        // The aim buffer is allocated on first use and reused after that.
        if (p.aim == null) p.aim = new float[3];
        ColossusRig.toModel(aim.x, aim.y, aim.z, at.x, at.y, at.z, yaw, modelScale(), p.aim);
        p.apply(r);
    }

    /** Comme {@link #pose}, avec le balancement des mains, pour le dessin seulement. */
    @Override
    public void poseForDrawing(ColossusRig r, float partialTick) {
        // The swing state is attached only for this call. The finally block detaches it even if
        // pose throws, so the server-side poses used for hits never include the hand swing.
        posed.swing = handSwing;

        try {
            pose(r, partialTick);
        } finally {
            posed.swing = null;
        }
    }

    /** Un point d'une pièce du modèle, en monde, après avoir reposé le squelette. */
    private Vec3 world(int part, float x, float y, float z, float partialTick) {
        // Reposes the whole rig on every call. grip, sole and handEnd therefore each cost a full
        // pose, and the pose they leave behind replaces any earlier one.
        pose(rig, partialTick);
        return placed(part, x, y, z, partialTick);
    }

    /** Un point d'une pièce du modèle, en monde, sur la pose déjà appliquée. */
    private Vec3 placed(int part, float x, float y, float z, float partialTick) {
        // Reads the rig as it was last posed, so the caller must pose first. bones poses once and
        // then calls this four times.
        rig.point(part, x, y, z, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    /** Le point de prise de la main, en monde. */
    public Vec3 grip(boolean left, float partialTick) {
        // The grip is the point GRIP_Y, GRIP_Z in the hand's model space; it is used as the fist
        // for catches, slams and throws.
        return world(RottenColossusShape.hand(left), 0, RottenColossusShape.GRIP_Y, RottenColossusShape.GRIP_Z, partialTick);
    }

    /**
     * Épaule, coude, poignet et bout de la main d'un bras, posés {@code before}
     * ticks plus tôt.
     */
    public Vec3[] bones(boolean left, float before, float partialTick) {
        // A negative subAge sets the pose `before` ticks in the past; for example, armHits passes
        // 2/3 to sample two thirds of a tick earlier. The finally block resets subAge even on
        // failure, and placed then reads the rig that was already posed. The four points returned
        // are indexed 0 to 3 as shoulder, elbow, wrist and hand tip by armHits and lash.
        subAge = -before;

        try {
            pose(rig, partialTick);
        } finally {
            subAge = 0;
        }

        return new Vec3[] {
                placed(RottenColossusShape.arm(left), 0, 0, 0, partialTick),
                placed(RottenColossusShape.forearm(left), 0, 0, 0, partialTick),
                placed(RottenColossusShape.forearm(left), 0, RottenColossusShape.FOREARM_LENGTH, 0, partialTick),
                placed(RottenColossusShape.hand(left), 0, 10.7F, 0, partialTick)};
    }

    @Override
    protected Vec3 holdPoint(float partialTick) {
        // On the client the synced action and side are used, so the drawn hold point matches the
        // server's.
        int a = level().isClientSide ? clientAction() : action;
        // Pendant le bond avec prise (8) et son atterrissage (9), la proie est tenue à deux mains.
        if (a == RottenColossusMoves.CLUTCH || a == RottenColossusMoves.CRUSH)
            return grip(false, partialTick).add(grip(true, partialTick)).scale(0.5);
        // In every other move the prey sits in the acting hand only.
        return grip(level().isClientSide ? clientLeft() : actionLeft, partialTick);
    }

    /** Le dessous du pied, en monde, à cet instant interpolé. */
    @Override
    public Vec3 sole(boolean left, float partialTick) {
        // The sole is 7 units along the shin, the same point seisme uses for its stomps.
        return world(left ? RottenColossusShape.LEFT_SHIN : RottenColossusShape.RIGHT_SHIN,
                0, 7, 0, partialTick);
    }

    /** Le bout de la main. */
    public Vec3 handEnd(boolean left, float partialTick) {
        // 5.2 units along the hand, short of the 10.7 tip that bones uses.
        return world(RottenColossusShape.hand(left), 0, 5.2F, 0, partialTick);
    }

    @Override
    public Vec3 tendonHand() {
        // partialTick 1 poses the current tick, the value used by all server-side hand lookups.
        return grip(actionLeft, 1);
    }

    // ── Prise ───────────────────────────────────────────────────────────────────

    /** Ce que le colosse peut saisir : ni colosses, ni boss, ni corps trop grands. */
    @Override
    public boolean canHold(LivingEntity e) {
        // Refuses dead entities, other colossi, entities tagged as bosses, behemoths, bodies over
        // 18 blocks high or 9 wide, and giants still rising from the ground.
        if (!e.isAlive() || e instanceof ColossusEntity
                || e.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)
                || e instanceof BehemothEntity
                || e.getBbHeight() > 18 || e.getBbWidth() > 9
                || ColossusGiants.rising(e)) return false;
        // Players in creative or spectator mode cannot be held.
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Entities riding something that ColossusEvents.ours accepts are refused too.
        return e.getVehicle() == null || !com.welnorex.divinity.entity.ColossusEvents.ours(e.getVehicle());
    }

    @Override
    protected void customServerAiStep() {
        // The isRemoved check runs after the superclass step so the horde is not ticked for a
        // colossus removed during that step.
        super.customServerAiStep();
        if (isRemoved()) return;
        // The horde is only ticked while a rise is in progress, and it receives the current target
        // and the rise duration.
        if (level() instanceof ServerLevel level && horde.rising())
            horde.tick(level, getTarget(), RottenColossusMoves.RISE_TICKS);
    }

    // ── Le cerveau ──────────────────────────────────────────────────────────────

    @Override
    protected void brain(ServerLevel level, LivingEntity foe) {
        // The checks run in priority order: rest, roar, grab, whip, lash, seisme, tendon, exhume,
        // pick, leap. The first one that passes starts its move and returns; if none passes, the
        // colossus approaches.
        Vec3 feet = position();
        Vec3 centre = centre(foe);
        // flat is the horizontal distance between the two bodies; high is how far the foe is above
        // the ground.
        double dx = foe.getX() - getX(), dz = foe.getZ() - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double high = heightAboveGround(foe);
        // Les distances se mesurent depuis la poitrine.
        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        // The chest is taken 3 blocks ahead of the feet and 22 blocks up; grab and tendon ranges
        // are measured from it.
        Vec3 chest = feet.add(forward.scale(3)).add(0, 22, 0);
        double fromChest = chest.distanceTo(centre);
        float angle = angleTo(centre);
        boolean sees = sees(foe);

        // Entre deux coups, il se rapproche.
        if (rest > 0) { approach(foe, flat); return; }

        // Un cri à chaque palier de vie franchi, et parfois au hasard une fois le
        // délai écoulé, plus souvent s'il reste de la place pour la horde.
        float ratio = getHealth() / getMaxHealth();
        // For example, a ratio of 0.6 gives stage 1 and a ratio of 0.3 gives stage 2. A roar is
        // forced when the stage passes roarStage.
        int stage = ratio <= 0.25F ? 3 : ratio <= 0.5F ? 2 : ratio <= 0.75F ? 1 : 0;
        float roll = random.nextFloat();
        // Without a new stage, a roar needs an expired cooldown and a roll under 0.04. A roll of
        // 0.02 also needs room for giants, while one under 0.015 does not.
        if (stage > roarStage || roarCd <= 0 && roll < 0.04F
                && (roll < 0.015F || room(level) > 0)) {
            roarStage = Math.max(roarStage, stage);
            // The next random roar waits 640 to 839 units.
            roarCd = 640 + random.nextInt(200);
            start(RottenColossusMoves.ROAR, false, centre);
            sound(ModSounds.ROTTEN_COLOSSUS_AMBIENT.get(), eyes(), 8, 0.8F);
            return;
        }
        // Healing above 90 % clears the stage, so every threshold can trigger a roar again.
        if (ratio > 0.9F) roarStage = 0;
        // A grab needs a holdable foe that is visible, within 30 blocks of the chest and within 55
        // degrees of the facing.
        if (grabCd <= 0 && canHold(foe) && fromChest <= 30 && angle < 55 && sees) {
            grabCd = 140 + random.nextInt(40);
            start(RottenColossusMoves.GRAB, nextArm(), centre); return;
        }
        // A whip needs the foe between 8 and 18 blocks away horizontally when it stands within 4
        // blocks of the ground, or up to 26 blocks when it is higher, and within 70 degrees.
        if (whipCd <= 0 && fromChest <= RottenColossusMoves.WHIP_REACH && flat >= 8
                && flat <= (high <= 4 ? 18 : 26)
                && high <= RottenColossusMoves.WHIP_HIGH && angle < 70) {
            whipCd = 30 + random.nextInt(16);
            // Only a whip started while enraged gets the follow-up whip at age 28.
            whipAgain = enraged();
            start(RottenColossusMoves.WHIP, nextArm(), centre);
            return;
        }
        // The lash covers longer range, from 18 blocks to LASH_REACH, but needs the foe within 25
        // degrees and low.
        if (lashCd <= 0 && high <= RottenColossusMoves.LASH_HIGH && flat >= 18 && flat <= RottenColossusMoves.LASH_REACH && angle < 25) {
            lashCd = 70 + random.nextInt(30);
            start(RottenColossusMoves.LASH, nextArm(), centre); return;
        }
        // The seisme needs a foe near the ground and either more than 18 blocks away or at least
        // two foes within 30 blocks of the feet.
        if (seismeCd <= 0 && high <= 3 && flat <= 55
                && (flat > 18 || foesNear(feet, 30).size() >= 2)) {
            seismeCd = 260 + random.nextInt(80);
            start(RottenColossusMoves.SEISME, false, centre); return;
        }
        // The tendon covers a chest distance of 24 to 123.5 blocks against a visible, holdable
        // foe.
        if (tendonCd <= 0 && sees && canHold(foe)
                && fromChest >= 24 && fromChest <= 123.5 && angle < 45) {
            tendonCd = 200 + random.nextInt(60);
            start(RottenColossusMoves.TENDON, false, centre); return;
        }
        if (exhumeCd <= 0 && onGround()) {
            // The side alternates, but nextLeft is only updated when a dig spot is found.
            boolean left = !nextLeft;
            // No spot is searched when the horde has no room, which counts as a failure below.
            Vec3 spot = room(level) > 0 ? digSpot(level, left) : null;
            if (spot != null) {
                exhumeCd = 480 + random.nextInt(160);
                nextLeft = left;
                digAt = spot;
                start(RottenColossusMoves.EXHUME, left, spot.add(0, -2, 0));
                return;
            }
            exhumeCd = 100; // pas de place ou pas de sol : on réessaie plus tard
        }
        // Picking up a giant needs a visible foe 30 blocks to PICK_RANGE away horizontally.
        if (pickCd <= 0 && sees && flat >= 30 && flat <= RottenColossusMoves.PICK_RANGE) {
            Mob giant = throwable(level);
            if (giant != null) {
                pickCd = 300 + random.nextInt(100);
                picked = giant;
                // The giant is frozen as soon as it is chosen; pick, release or end undo this on
                // failure.
                ColossusCarrierEntity.freeze(giant);
                start(RottenColossusMoves.PICK, false,
                        giant.position().add(0, giant.getBbHeight() * 0.5, 0)); return;
            }
            // Pas de géant à portée : on réessaie bientôt.
            pickCd = 40;
        }
        // The leap needs the colossus on the ground and the foe either 12 to LEAP_HEIGHT blocks
        // up, or low (under 6) and at least 40 blocks away.
        if (leapCd <= 0 && onGround() && flat <= RottenColossusMoves.LEAP_RANGE
                && (high >= 12 && high <= RottenColossusMoves.LEAP_HEIGHT || (high < 6 && flat >= 40))) {
            leapCd = 220 + random.nextInt(80);
            start(RottenColossusMoves.LEAP, false, centre); return;
        }
        approach(foe, flat);
    }

    /**
     * Flips the side and returns the new value, so consecutive calls alternate between arms.
     */
    private boolean nextArm() { return (nextLeft = !nextLeft); }

    private void start(int move, boolean left, @Nullable Vec3 aim) {
        // Starts the move at age offset 0.
        start(move, left, aim, 0);
    }

    /** Tout changement d'acte passe sous une pause de quatorze ticks. */
    private void start(int move, boolean left, @Nullable Vec3 aim, int ageOffset) {
        // Every move change made through start resets rest to 14 and clears the per-move hit sets,
        // stomps, falling and throwAt. The leap's switch to CLUTCH calls begin directly, so none
        // of this is reset there.
        begin(move, left, aim, ageOffset);
        rest = 14;
        for (int i = 0; i < stomps.length; i++) { stomps[i] = null; waveHit[i].clear(); }
        whipHit.clear();
        falling = false;
        throwAt = null;
    }

    private void approach(LivingEntity foe, double flat) {
        // Beyond 14 blocks horizontally it walks to the foe's column at its own height; closer, it
        // stops and turns toward the foe.
        if (flat > 14) walkTo(new Vec3(foe.getX(), getY(), foe.getZ()), 1.0);
        else {
            stand();
            faceToward(foe.position(), 4);
        }
    }

    /** Le géant lançable le plus proche, devant le colosse. */
    @Nullable
    private Mob throwable(ServerLevel level) {
        // The search centre is 10 blocks ahead. The box reaches PICK_REACH sideways and 12 blocks
        // up and down. Candidates must be alive, not mounted or carrying, of an ancient type, with
        // AI, not already frozen and not rising. The nearest one within 75 degrees wins, and null
        // is returned when none passes.
        Vec3 front = position().add(Vec3.directionFromRotation(0, getYRot()).scale(10));
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(front, front).inflate(RottenColossusMoves.PICK_REACH, 12, RottenColossusMoves.PICK_REACH),
                m -> m.isAlive() && !m.isPassenger() && !m.isVehicle() && throwableType(m)
                        && !m.isNoAi() && !m.getTags().contains("divinity_colossus_frozen")
                        && !ColossusGiants.rising(m))) {
            double d = m.distanceToSqr(front);
            if (d < bestD && angleTo(m.position()) < 75) { bestD = d; best = m; }
        }
        return best;
    }

    /** Seuls les géants anciens peuvent être ramassés et lancés. */
    public static boolean throwableType(Entity e) {
        // ColossusGiants.ancient decides which entities can be picked up and thrown.
        return ColossusGiants.ancient(e);
    }

    // ── Les coups ───────────────────────────────────────────────────────────────

    @Override
    protected void act(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Dispatches on the current action by move age. LAND runs its impact once at age 1; CRUSH
        // runs it at CRUSH_IMPACT with the victim still held.
        switch (action) {
            case RottenColossusMoves.WHIP -> whip(level, foe, age);
            case RottenColossusMoves.GRAB -> grab(level, foe, age);
            case RottenColossusMoves.HOLD -> hold(level, age);
            case RottenColossusMoves.TENDON -> tendonMove(level, foe, age);
            case RottenColossusMoves.LASH -> lash(level, foe, age);
            case RottenColossusMoves.SEISME -> seisme(level, foe, age);
            case RottenColossusMoves.LEAP, RottenColossusMoves.CLUTCH -> leap(level, foe, age);
            case RottenColossusMoves.LAND -> { if (age == 1) landed(level, null); }
            case RottenColossusMoves.CRUSH -> { if (age == RottenColossusMoves.CRUSH_IMPACT) landed(level, held()); }
            case RottenColossusMoves.ROAR -> roar(level, foe, age);
            case RottenColossusMoves.PICK -> pick(level, foe, age);
            case RottenColossusMoves.EXHUME -> exhume(level, foe, age);
            case RottenColossusMoves.POUND -> pound(level, age);
            default -> { }
        }
    }

    /**
     * Sound source at 85 % of the body height.
     */
    private Vec3 eyes() { return position().add(0, getBbHeight() * 0.85, 0); }

    /** Le CORPS, pas les pieds : les coups s'adressent à un torse. */
    private static Vec3 centre(LivingEntity e) { return e.position().add(0, e.getBbHeight() * 0.5, 0); }

    /**
     * Où viser pour atteindre la cible depuis {@code from} à {@code speed} blocs par
     * tick, en anticipant 60 % de son mouvement.
     */
    private Vec3 lead(LivingEntity foe, Vec3 from, double speed) {
        // t is the time in ticks for something moving at speed to cover the distance. For example,
        // 40 blocks at speed 4 gives t = 10; a foe moving 0.3 per tick is then led by 0.3 × 10 ×
        // 0.6 = 1.8 blocks.
        Vec3 c = centre(foe);
        double t = c.distanceTo(from) / speed;
        Vec3 v = foe.getDeltaMovement();
        // Pour un joueur, le mouvement réel se lit à partir de sa position précédente.
        if (foe instanceof ServerPlayer)
            v = new Vec3(foe.getX() - foe.xOld, foe.getY() - foe.yOld, foe.getZ() - foe.zOld);
        return c.add(v.scale(t * 0.6));
    }

    private void whip(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Turns and aims at the foe's torso only until WHIP_WIND, so the swing can be dodged
        // afterwards.
        if (foe != null && age <= RottenColossusMoves.WHIP_WIND) {
            faceToward(foe.position(), 3.5F);
            aimAt(centre(foe));
        }
        if (age == 10) sound(ModSounds.ROTTEN_COLOSSUS_SWING.get(), eyes(), 5, 0.9F);
        // The crack is played at the hand tip, bones index 3, of the current pose.
        if (age == 17) sound(ModSounds.ROTTEN_COLOSSUS_WHIP.get(), bones(actionLeft, 0, 1)[3], 8, 0.95F);

        // Hits are tested from WHIP_FROM to WHIP_TO.
        armHits(level, age, RottenColossusMoves.WHIP_FROM, RottenColossusMoves.WHIP_TO, WHIP_DAMAGE);

        // The follow-up whip uses the other arm. start clears whipHit, so targets hit by the first
        // whip can be hit again.
        if (age == 28 && whipAgain && foe != null && isAlive()) {
            whipAgain = false;
            start(RottenColossusMoves.WHIP, nextArm(), centre(foe));
        }
    }

    private void lash(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Tracks the foe only until LASH_RAISE.
        if (foe != null && age <= RottenColossusMoves.LASH_RAISE) {
            faceToward(foe.position(), 3);
            aimAt(centre(foe));
        }
        if (age == 9) sound(ModSounds.ROTTEN_COLOSSUS_SWING.get(), eyes(), 5, 0.8F);
        if (age == 19) sound(ModSounds.ROTTEN_COLOSSUS_WHIP.get(), eyes(), 8, 0.75F);

        // The sweep window ends at age 24; the ground impact is tested separately at LASH_IMPACT.
        armHits(level, age, RottenColossusMoves.LASH_FROM, 24, LASH_DAMAGE);

        if (age == RottenColossusMoves.LASH_IMPACT) {
            // Le bras s'abat au sol : tout ce qui se tient le long de l'avant-bras est frappé.
            Vec3[] b = bones(actionLeft, 0, 1);
            double ground = getY();
            // The forearm from elbow (index 1) to hand tip (index 3) is flattened onto the
            // colossus's own foot level, and this segment forms the impact strip.
            Vec3 from = new Vec3(b[1].x, ground, b[1].z);
            Vec3 to = new Vec3(b[3].x, ground, b[3].z);
            sound(ModSounds.ROTTEN_COLOSSUS_SLAM.get(), to, 9, 0.9F);
            // Coarse search box around the strip, widened 6.5 blocks sideways and 10 vertically
            // before the exact test below.
            AABB area = new AABB(from, to).inflate(6.5, 10, 6.5);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
                // Targets already hit by the sweep are skipped.
                if (whipHit.contains(e.getUUID())) continue;
                Vec3 feet = new Vec3(e.getX(), ground, e.getZ());
                // A target is hit when its feet lie within LASH_WIDE plus half its width of the
                // strip, and between 3 blocks below and LASH_HIGH above the ground level.
                if (segment(feet, from, to) <= RottenColossusMoves.LASH_WIDE + e.getBbWidth() * 0.5
                        && e.getY() - ground <= RottenColossusMoves.LASH_HIGH && e.getY() - ground >= -3) {
                    whipHit.add(e.getUUID());
                    // The blow originates just under the target's feet, which gives the 1.5 lift.
                    strike(e, LASH_DAMAGE, feet.subtract(0, 1, 0), 0.4, 1.5);
                    plague(e);
                }
            }
        }
    }

    /** Les coups de bras touchent le long de la chaîne d'os, une fois par cible. */
    private void armHits(ServerLevel level, int age, int from, int to, float damage) {
        // The window is inclusive at both ends.
        if (age < from || age > to) return;
        // Trois poses intermédiaires par tick, pour ne rien laisser passer entre deux.
        for (int k = 2; k >= 0; k--) {
            Vec3[] b = bones(actionLeft, k / 3F, 1);
            // The box covers all four bone points, widened by 6 blocks.
            AABB box = new AABB(b[0], b[1]).minmax(new AABB(b[2], b[3])).inflate(6);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
                if (whipHit.contains(e.getUUID())) continue;
                Vec3 c = centre(e);
                // The distance is to the nearest of the three bone segments: upper arm, forearm
                // and hand.
                double d = Math.min(segment(c, b[0], b[1]), Math.min(segment(c, b[1], b[2]), segment(c, b[2], b[3])));
                // The hit radius is 3 plus half the larger of width and height; for a body 0.6
                // wide and 1.8 high that is 3.9 blocks.
                if (d <= 3.0 + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5) {
                    whipHit.add(e.getUUID());
                    // Knockback is aimed away from the shoulder (index 0).
                    strike(e, damage, b[0], 2.6, 1.0);
                    plague(e);
                    level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.ITEM,
                                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH)),
                            c.x, c.y, c.z, 12, 0.8, 0.8, 0.8, 0.12);
                }
            }
        }
    }

    /**
     * Son coup affame, affaiblit et donne la nausée ; les joueurs sont en plus
     * infectés. Les morts-vivants n'y sont pas sensibles.
     */
    private void plague(LivingEntity e) {
        // Undead entity types are skipped, so they get no effects and no infection.
        if (e.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD)) return;
        // Hunger III for 300 ticks, Weakness II for 240 and Nausea for 120, credited to this
        // colossus.
        e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 300, 2), this);
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 1), this);
        e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0), this);
        // Server players are also infected for 300 ticks.
        if (e instanceof ServerPlayer p) ColossusPlague.infect(p, 300);
    }

    private void grab(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Tracks the foe until GRAB_LOCK; the catch itself is tested once at GRAB_CLOSE.
        if (foe != null && age <= RottenColossusMoves.GRAB_LOCK) {
            faceToward(foe.position(), 4);
            aimAt(centre(foe));
        }
        if (age == 8) sound(ModSounds.ROTTEN_COLOSSUS_SWING.get(), grip(actionLeft, 1), 5, 1.2F);
        if (age == RottenColossusMoves.GRAB_CLOSE) {
            Vec3 fist = grip(actionLeft, 1);
            LivingEntity caught = null;
            double best = Double.MAX_VALUE;
            // La cible visée passe avant les autres à portée.
            for (LivingEntity e : foesNear(fist, 16)) {
                double d = centre(e).distanceTo(fist);
                // A candidate must be holdable and within GRAB_CATCH plus half its height of the
                // fist.
                if (canHold(e) && d <= RottenColossusMoves.GRAB_CATCH + e.getBbHeight() * 0.5
                        && (d < best || e == foe)) { best = e == foe ? -1 : d; caught = e; }
            }
            // If takeHold refuses, the grab simply plays out empty.
            if (caught != null && takeHold(caught)) {
                sound(ModSounds.ROTTEN_COLOSSUS_GRAB.get(), fist, 6, 1.0F);
                holding(caught, actionLeft, fist);
            }
        }
    }

    /**
     * Une fois la proie en main : pilonnage si le délai est écoulé et que le tirage
     * le veut (plus souvent en colère), sinon simple prise.
     */
    private void holding(LivingEntity victim, boolean left, Vec3 fist) {
        // The conditions are checked left to right, so ColossusSpecials.claim is only called after
        // the cooldown and the roll pass. If any of them fails, the move becomes a plain hold.
        if (poundCd <= 0 && random.nextFloat() < (enraged() ? POUND_CHANCE_ENRAGED : POUND_CHANCE)
                && ColossusSpecials.claim(this, victim)) {
            // The next pound waits 900 to 1099 units.
            poundCd = 900 + random.nextInt(200);
            crater = null;
            craterDepth = 0;
            start(RottenColossusMoves.POUND, left, fist);
            sound(ModSounds.ROTTEN_COLOSSUS_RUMBLE.get(), eyes(), 9, 1.0F);
            return;
        }
        start(RottenColossusMoves.HOLD, left, fist);
    }

    private void hold(ServerLevel level, int age) {
        // If the prey is lost before HOLD_THROW the move ends early. After that point the move
        // plays out to its natural length.
        LivingEntity victim = held();
        if (victim == null || !victim.isAlive()) {
            // La proie est perdue avant le lancer : on arrête.
            if (age < RottenColossusMoves.HOLD_THROW) end();
            return;
        }

        // Trop de coups reçus pendant la prise : il lâche.
        if (struck >= getMaxHealth() * 0.05F) {
            // The prey is dropped with a slight downward push and no second value.
            letGo(new Vec3(0, -0.2, 0), 0);
            sound(ModSounds.ROTTEN_COLOSSUS_HURT.get(), eyes(), 8, 0.8F);
            end();
            return;
        }

        if (age == 18 || age == 38)
            sound(ModSounds.ROTTEN_COLOSSUS_SWING.get(), grip(actionLeft, 1), 5, 0.9F);

        // Both slams reset invulnerableTime so neither is absorbed. Other foes within 12 blocks of
        // the fist take splash damage.
        if (age == RottenColossusMoves.HOLD_SLAM_1 || age == RottenColossusMoves.HOLD_SLAM_2) {
            Vec3 fist = grip(actionLeft, 1);
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().mobAttack(this), SLAM);
            sound(ModSounds.ROTTEN_COLOSSUS_SLAM.get(), fist, 8, 0.9F);
            for (LivingEntity e : foesNear(fist, 12))
                if (e != victim) strike(e, SPLASH, fist, 1.6, 0.7);
        }

        // The search starts at 160² = 25600 squared distance, so only living colossi within 160
        // blocks count, and the nearest of them is the target.
        if (age == 48) {
            // Il lance sa proie sur le colosse le plus proche, sinon droit devant, vers le haut.
            Vec3 fist = grip(actionLeft, 1);
            ColossusEntity other = null;
            double best = 160.0 * 160.0;
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class,
                    getBoundingBox().inflate(160), candidate -> candidate != this && candidate.isAlive())) {
                double d = c.distanceToSqr(this);
                if (d < best) { best = d; other = c; }
            }
            throwAt = other != null
                    ? other.position().add(0, other.getBbHeight() * 0.7, 0)
                    : fist.add(Vec3.directionFromRotation(-25, getYRot()).scale(60));
            aimAt(throwAt);
        }
        // Keeps turning toward the throw target between the choice and the throw.
        if (throwAt != null && age > 48 && age < 66) faceToward(throwAt, 6);

        // throwAt is recomputed if it is still null. The direction gets 0.22 added upward and is
        // normalised again, then scaled to 4.5 blocks per tick.
        if (age == RottenColossusMoves.HOLD_THROW) {
            Vec3 fist = grip(actionLeft, 1);
            Vec3 to = throwAt != null ? throwAt : fist.add(Vec3.directionFromRotation(-25, getYRot()).scale(60));
            Vec3 dir = to.subtract(fist).normalize().add(0, 0.22, 0).normalize();
            sound(ModSounds.ROTTEN_COLOSSUS_THROW.get(), fist, 8, 1.0F);
            letGo(dir.scale(4.5), 30);
        }
    }

    /** Le pilonnage : la proie est enfoncée dans le sol, coup après coup. */
    private void pound(ServerLevel level, int age) {
        // If the prey is lost before POUND_FINAL the move ends early.
        LivingEntity victim = held();
        if (victim == null || !victim.isAlive()) {
            if (age < RottenColossusMoves.POUND_FINAL) end();
            return;
        }

        if (age == 12) {
            // The crater is placed 16 blocks ahead and 9 to the side of the acting hand. The
            // ground is searched from 8 blocks above the colossus down 24 blocks.
            Vec3 forward = Vec3.directionFromRotation(0, getYRot());
            Vec3 side = new Vec3(forward.z, 0, -forward.x).scale(actionLeft ? 1 : -1);
            Vec3 spot = position().add(forward.scale(16)).add(side.scale(9));
            double ground = groundBelow(level, spot.x, getY() + 8, spot.z, 24);
            // Without ground the special claim is released and the move falls back to a hold
            // starting at age 12, so the hold's timeline continues from the same moment.
            if (Double.isNaN(ground)) {
                // Pas de sol où pilonner : retour à la simple prise.
                ColossusSpecials.release(this);
                specialAgainst = null;
                start(RottenColossusMoves.HOLD, actionLeft, grip(actionLeft, 1), 12);
                return;
            }
            crater = new Vec3(spot.x, ground, spot.z);
            craterDepth = 0;
            // The first blow aims into the new crater.
            aimAt(craterAim(victim));
        }
        if (age == 16) sound(ModSounds.ROTTEN_COLOSSUS_RUMBLE.get(), eyes(), 10, 0.9F);

        // poundBlow gives the index of the blow landing at this age, or a negative value. The
        // final blow's index is POUND_BLOWS.length, which the last test below relies on.
        int blow = RottenColossusMoves.poundBlow(age);
        // The loop runs one step past the array to include the final blow. A swing sound plays 4
        // ticks before each blow, its pitch rising 0.06 per blow, and 0.75 for the final one.
        for (int i = 0; i <= RottenColossusMoves.POUND_BLOWS.length; i++) {
            int at = i < RottenColossusMoves.POUND_BLOWS.length ? RottenColossusMoves.POUND_BLOWS[i] : RottenColossusMoves.POUND_FINAL;
            if (age == at - 4)
                sound(ModSounds.ROTTEN_COLOSSUS_SWING.get(), grip(actionLeft, 1), 6,
                        i < RottenColossusMoves.POUND_BLOWS.length ? 1.0F + 0.06F * i : 0.75F);
        }

        // A null crater means the age-12 setup has not run, so no blow lands.
        if (blow >= 0 && crater != null) {
            boolean last = blow == RottenColossusMoves.POUND_BLOWS.length;
            // The impact point follows the crater floor as it sinks.
            Vec3 at = crater.add(0, -craterDepth, 0);
            victim.invulnerableTime = 0;
            victim.hurt(ColossusSpecialDamage.of(this, this, "pilonnage"), last ? POUND_LAST : POUND_BLOW);
            sound(last ? ModSounds.ROTTEN_COLOSSUS_POUND_FINAL.get() : ModSounds.ROTTEN_COLOSSUS_POUND.get(), at,
                    last ? 14 : 9, last ? 1.0F : 0.95F + 0.05F * random.nextFloat());
            shock(level, crater, victim, last);
            // Le sol s'enfonce : chaque coup creuse plus loin que le précédent.
            craterDepth += RottenColossusMoves.POUND_DEEPER + (last ? 0.8 : 0);
            // Each regular blow widens the crater by 0.3 per index; for example, blow 2 digs with
            // radius POUND_CRATER + 0.6. The final blow uses POUND_FINAL_CRATER and settles the
            // ground.
            dig(level, crater, last ? RottenColossusMoves.POUND_FINAL_CRATER : RottenColossusMoves.POUND_CRATER + 0.3 * blow, craterDepth, last);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    at.x, at.y + 1, at.z, last ? 8 : 3, 2, 0.5, 2, 0);
            // Le coup suivant vise le fond de la fosse creusée.
            if (!last) aimAt(craterAim(victim));
        }
        // At POUND_RELEASE the prey is let go without momentum and any remaining special claim is
        // released.
        if (age == RottenColossusMoves.POUND_RELEASE) {
            letGo(Vec3.ZERO, 0);
            if (specialAgainst != null) {
                ColossusSpecials.release(this);
                specialAgainst = null;
            }
        }
    }

    /** Où la pioche vise : le point frappé, mais descendu de la fosse creusée. */
    private Vec3 craterAim(LivingEntity victim) {
        // Aims at the victim's middle one POUND_DEEPER step below the current crater floor, which
        // is where the next blow will strike. Without a crater it aims at the colossus's own
        // position.
        Vec3 c = crater != null ? crater : position();
        return c.add(0, -craterDepth - RottenColossusMoves.POUND_DEEPER + victim.getBbHeight() * 0.5, 0);
    }

    /** L'onde de choc d'un coup de pilonnage : frappe les ennemis, repousse les autres. */
    private void shock(ServerLevel level, Vec3 at, LivingEntity victim, boolean last) {
        // A regular blow reaches 12 blocks and the final one 20. Strength k falls from 1 at the
        // centre to 0.6 at the edge; at 6 blocks in a 12-block wave, k = 0.8 and the push is 2.24.
        double radius = last ? 20 : 12;
        double push = last ? 4.2 : 2.8;
        double lift = last ? 1.5 : 1.1;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 2, 10, radius + 2),
                candidate -> candidate != this && candidate != victim && candidate.isAlive() && !(candidate instanceof ColossusEntity)
                        && !ColossusCarrierEntity.carried(candidate) && !ColossusGiants.rising(candidate)
                        && !(candidate instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            double d = Math.sqrt(Mth.square(e.getX() - at.x) + Mth.square(e.getZ() - at.z));
            // The coarse box is square, so this keeps only bodies inside the circle and within 10
            // blocks vertically.
            if (d > radius || Math.abs(e.getY() - at.y) > 10) continue;
            double k = 1 - 0.4 * d / radius;
            // Foes take splash damage; every other entity is only pushed away.
            if (isFoe(e)) strike(e, SPLASH, at, push * k, lift * k);
            else throwAway(e, at, push * k, lift * k);
        }
    }

    private void dig(ServerLevel level, Vec3 centre, double radius, double depth, boolean settle) {
        // Hands the crater work to ColossusTerrain, with this colossus and its random source.
        ColossusTerrain.crater(level, this, centre, radius, depth, settle, random, 600);
    }

    @Override
    protected boolean interruptible() { return action == RottenColossusMoves.POUND && age() < RottenColossusMoves.POUND_FINAL; }

    @Override
    protected void burstOut(ServerLevel level, LivingEntity victim) {
        // Does nothing while a pound can be interrupted. Otherwise it plays the hurt sound when
        // the escaping victim was held or caught on the tendon.
        if (interruptible()) return;
        if (held() == victim || onItsTendon(victim))
            sound(ModSounds.ROTTEN_COLOSSUS_HURT.get(), eyes(), 8, 0.8F);
    }

    /**
     * Le pilonnage interrompu : il lâche la proie, chancelle, et le pilonnage
     * repart sur un long délai.
     */
    @Override
    protected void interrupted(ServerLevel level) {
        // The prey is dropped with a small upward push and the special claim is released.
        letGo(new Vec3(0, 0.3, 0), 0);
        if (specialAgainst != null) {
            ColossusSpecials.release(this);
            specialAgainst = null;
        }
        // The next pound waits 1000 to 1199 units, longer than after a normal one.
        poundCd = 1000 + random.nextInt(200);
        sound(ModSounds.ROTTEN_COLOSSUS_STAGGER.get(), eyes(), 10, 1.0F);
        start(RottenColossusMoves.STAGGER, false, null);
        // Must come after start, which sets rest to 14.
        rest = 30;
    }

    // ── Le tendon ───────────────────────────────────────────────────────────────

    @Override
    @Nullable
    public ColossusTendonEntity tendon() { return tendon; }
    @Override
    public float tendonRange() { return RottenColossusMoves.TENDON_RANGE; }
    @Override
    public float tendonReelSpeed() { return RottenColossusMoves.TENDON_REEL_SPEED; }
    @Override
    public float tendonReturnSpeed() { return RottenColossusMoves.TENDON_RETURN_SPEED; }
    @Override
    public float tendonCatch() { return RottenColossusMoves.TENDON_CATCH; }

    private void tendonMove(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Aims ahead of the foe at the tendon's speed, measured from the grip.
        if (foe != null && age <= RottenColossusMoves.TENDON_LOCK) {
            faceToward(foe.position(), 4);
            aimAt(lead(foe, grip(actionLeft, 1), RottenColossusMoves.TENDON_SPEED));
        }
        if (age == RottenColossusMoves.TENDON_TEAR) {
            Vec3 fist = grip(actionLeft, 1);
            sound(ModSounds.ROTTEN_COLOSSUS_TENDON_TEAR.get(), fist, 6, 1);
            level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                            net.minecraft.core.particles.ParticleTypes.ITEM,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH)),
                    fist.x, fist.y, fist.z, 24, 1.2, 1.2, 1.2, 0.15);
        }
        if (age == RottenColossusMoves.TENDON_THROW) {
            Vec3 fist = grip(actionLeft, 1);
            sound(ModSounds.ROTTEN_COLOSSUS_THROW.get(), fist, 7, 1.2F);
            // The tendon is launched from the fist toward the current aim point.
            tendon = ColossusTendonEntity.hurl(level, this, fist, aim());
        }

        // Nothing more happens until the tendon has been thrown.
        if (age <= RottenColossusMoves.TENDON_THROW) return;
        // A vanished tendon ends the move; clearing the field first keeps end from discarding it
        // again.
        if (tendon == null || tendon.isRemoved()) {
            tendon = null;
            end();
            return;
        }
        // Trop de coups reçus pendant que le tendon tient sa proie : il la relâche.
        if (tendon.state() == 1
                && struck >= getMaxHealth() * 0.05F) {
            tendon.loose();
            sound(ModSounds.ROTTEN_COLOSSUS_HURT.get(), eyes(), 8, 0.8F);
        }
        // After age 168 the tendon is discarded and the move ends, whatever state it is in.
        if (age > 168) {
            tendon.discard();
            tendon = null;
            end();
        }
    }

    @Override
    public void tendonCaught(LivingEntity victim) {
        struck = 0; // les coups reçus se comptent à partir de la prise
    }

    @Override
    public void tendonArrived(LivingEntity victim) {
        // The grip is read before the tendon field is cleared. With the field null, end in the
        // failure branch does not discard the arrived tendon.
        Vec3 fist = grip(actionLeft, 1);
        tendon = null;
        if (takeHold(victim)) {
            sound(ModSounds.ROTTEN_COLOSSUS_GRAB.get(), fist, 6, 1);
            // Arrival leads to the same hold-or-pound choice as a ground grab.
            holding(victim, actionLeft, fist);
        } else end();
    }

    @Override
    public void tendonBack() {
        tendon = null;
        // Resets the reach that tendonOut was driving.
        reach(0);
        end();
    }

    @Override
    public void tendonOut(float out) { reach(out); }

    // ── Le séisme ───────────────────────────────────────────────────────────────

    private void seisme(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Turns toward the foe only until the first stomp.
        if (foe != null && age < RottenColossusMoves.SEISME_STOMPS[0]) faceToward(foe.position(), 2.5F);
        for (int i = 0; i < RottenColossusMoves.SEISME_STOMPS.length; i++) {
            if (age == RottenColossusMoves.SEISME_STOMPS[i]) {
                // Even stomps use the right leg and odd ones the left, so the legs alternate
                // starting with the right.
                boolean leftLeg = (i & 1) == 1;
                Vec3 sole = world(leftLeg ? RottenColossusShape.LEFT_SHIN : RottenColossusShape.RIGHT_SHIN,
                        0, 7, 0, 1);
                // The ground is searched from 2 blocks above the sole down 12 blocks; without
                // ground the stomp sits at the colossus's own height.
                double ground = groundBelow(level, sole.x, sole.y + 2, sole.z, 12);
                stomps[i] = new Vec3(sole.x, Double.isNaN(ground) ? getY() : ground, sole.z);
                // Each later stomp sounds 0.06 lower in pitch.
                sound(ModSounds.ROTTEN_COLOSSUS_STOMP.get(), stomps[i], 10, 1.0F - i * 0.06F);
            }
            // Chaque onde ne frappe une même cible qu'une fois, et seulement au sol.
            Vec3 at = stomps[i];
            // r is the ring radius of wave i at this age, or negative when that wave is not
            // active.
            float r = RottenColossusMoves.wave(i, age);
            if (at == null || r < 0) continue;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(RottenColossusMoves.SEISME_RADII[i] + RottenColossusMoves.WAVE_THICKNESS, 8, RottenColossusMoves.SEISME_RADII[i] + RottenColossusMoves.WAVE_THICKNESS),
                    this::isFoe)) {
                double d = Math.sqrt(Mth.square(e.getX() - at.x) + Mth.square(e.getZ() - at.z));
                // A target is struck when it is inside the ring, within WAVE_HIGH of the ground
                // and within 12 blocks vertically. Set.add returns false for a repeat, which
                // limits each wave to one hit per target.
                if (RottenColossusMoves.inWave(r, (float) d, i) && heightAboveGround(e) <= RottenColossusMoves.WAVE_HIGH
                        && Math.abs(e.getY() - at.y) < 12 && waveHit[i].add(e.getUUID()))
                    strike(e, WAVE, at, 0.9, 1.4);
            }
        }
    }

    // ── Le bond ─────────────────────────────────────────────────────────────────

    private void leap(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Before take-off it tracks the foe until LEAP_LOCK. launch runs from LEAP_LAUNCH onward
        // and may end the move when there is no ground.
        if (action == RottenColossusMoves.LEAP && launched < 0) {
            if (foe != null && age <= RottenColossusMoves.LEAP_LOCK) {
                faceToward(foe.position(), 5);
                aimAt(centre(foe));
            }
            if (age >= RottenColossusMoves.LEAP_LAUNCH) launch(level);
            return;
        }
        // A CLUTCH without a running flight has nothing to do and ends.
        if (launched < 0) {
            end();
            return;
        }
        // Ticks since take-off.
        long flight = level.getGameTime() - launched;

        // En vol, bras ouverts, il saisit la première proie à portée des bras,
        // de l'épaule au poing ; le vol continue avec elle.
        if (held() == null && action == RottenColossusMoves.LEAP) {
            Vec3 rightFist = grip(false, 1), leftFist = grip(true, 1);
            Vec3 rs = world(RottenColossusShape.RIGHT_ARM, 0, 0, 0, 1);
            Vec3 ls = world(RottenColossusShape.LEFT_ARM, 0, 0, 0, 1);
            Vec3 hands = rightFist.add(leftFist).scale(0.5);
            foesNear(hands, 34).stream()
                    .filter(e -> canHold(e)
                            && Math.min(segment(centre(e), rs, rightFist), segment(centre(e), ls, leftFist))
                            <= 8 + e.getBbHeight() * 0.5)
                    .filter(this::takeHold)
                    .findFirst()
                    .ifPresent(e -> {
                        sound(ModSounds.ROTTEN_COLOSSUS_GRAB.get(), hands, 7, 0.9F);
                        // launched and falling are saved around begin and restored afterwards, so
                        // the flight continues after the switch to CLUTCH.
                        long keep = launched; boolean wasFalling = falling;
                        begin(RottenColossusMoves.CLUTCH, false, null);
                        launched = keep; falling = wasFalling;
                    });
        }

        if (!falling) {
            // s is the fraction of the flight done after this tick; with leapTicks 20 and flight
            // 4, s = 0.25. The +1 makes the first tick already advance along the curve.
            double s = Math.min(1, (flight + 1) / (double) leapTicks);
            double[] p = new double[3];
            RottenColossusMoves.leapAt(new double[] {leapFrom.x, leapFrom.y, leapFrom.z},
                    new double[] {leapTo.x, leapTo.y, leapTo.z}, leapArc, s, p);
            // The velocity is set to the difference between the curve point and the current
            // position, so one tick of movement lands on the curve.
            Vec3 step = new Vec3(p[0] - getX(), p[1] - getY(), p[2] - getZ());
            setDeltaMovement(step);
            hasImpulse = true;

            // Un obstacle en route, ou la trajectoire achevée : il retombe par gravité.
            if (flight > 2 && (horizontalCollision || (verticalCollision && step.y > 0))) {
                falling = true;
                setNoGravity(false);
            } else if (s >= 1) {
                falling = true;
                setNoGravity(false);
            }
        }
        // fallDistance is cleared every flight tick.
        fallDistance = 0;
        // Touching the ground, or 360 ticks of flight, ends the leap in CRUSH when something is
        // held and in LAND otherwise.
        if (falling && (onGround() || flight > 360)) {
            setNoGravity(false);
            launched = -1;
            setDeltaMovement(Vec3.ZERO);

            start(held() != null ? RottenColossusMoves.CRUSH : RottenColossusMoves.LAND, false, null);
        }
    }

    /** Distance d'un point au segment [a, b]. */
    static double segment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // t is the projection of p onto ab, clamped to the segment. A segment shorter than about
        // 3e-5 uses point a. For p (5,3,0), a (0,0,0) and b (10,0,0): t = 0.5, the closest point
        // is (5,0,0) and the distance is 3.
        double t = len < 1e-9 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    private void launch(ServerLevel level) {
        Vec3 target = aim();
        Vec3 from = position();
        Vec3 flatDir = new Vec3(target.x - from.x, 0, target.z - from.z);
        double flat = flatDir.length();
        // When the target is almost straight below, the colossus's facing is used as the
        // direction.
        flatDir = flat < 0.001 ? Vec3.directionFromRotation(0, getYRot()) : flatDir.scale(1 / flat);
        // The ground is searched down 300 blocks below the aim point; without any, the leap is
        // called off.
        double ground = groundBelow(level, target.x, target.y, target.z, 300);
        if (Double.isNaN(ground)) { end(); return; }
        Vec3 to;
        // For a target more than 8 blocks above the ground, the colossus lands 7 blocks short at
        // no more than 23 blocks below it. A target 40 blocks up gives a landing 17 blocks above
        // the ground.
        if (target.y - ground > 8) {
            // Cible en hauteur : il se pose au plus 23 blocs sous elle, sans descendre sous le sol.
            to = new Vec3(target.x - flatDir.x * 7, Math.max(ground, target.y - 23), target.z - flatDir.z * 7);
        } else {
            // Otherwise it lands on the ground 10 blocks short of the target.
            to = new Vec3(target.x - flatDir.x * 10, ground, target.z - flatDir.z * 10);
        }
        leapFrom = from;
        leapTo = to;
        // The arc depends on the horizontal distance, while the flight time depends on the full 3D
        // distance.
        leapArc = RottenColossusMoves.leapArc(Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z)));
        leapTicks = RottenColossusMoves.leapFlight(from.distanceTo(to));
        launched = level.getGameTime();
        falling = false;
        // The atan2 angle is converted to degrees and shifted by 90 to match yaw, so the head and
        // body face the flight direction.
        setYRot((float) (Mth.atan2(flatDir.z, flatDir.x) * 57.2957763671875) - 90);
        yBodyRot = getYRot();
        // Gravity is off during the scripted flight and comes back when falling starts, when
        // landing or in end.
        setNoGravity(true);
        setOnGround(false);
        sound(ModSounds.ROTTEN_COLOSSUS_LEAP.get(), position(), 10, 1.0F);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                getX(), getY() + 0.5, getZ(), 6, 4, 0.5, 4, 0);
    }

    private void landed(ServerLevel level, @Nullable LivingEntity victim) {
        // Landing damage reaches foes within LAND_RADIUS who stand no higher than 4 blocks, but
        // not the held victim.
        Vec3 at = position();
        sound(ModSounds.ROTTEN_COLOSSUS_LAND.get(), at, 12, 1.0F);
        if (victim != null) {
            // The victim's invulnerableTime is cleared so the crush damage lands.
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().mobAttack(this), CRUSHED);
        }
        for (LivingEntity e : foesNear(at, RottenColossusMoves.LAND_RADIUS))
            if (e != victim && heightAboveGround(e) <= 4) strike(e, LANDING, at, 1.8, 1.0);
        // Avec une proie en main, même tirage que pour une prise au sol.
        if (victim != null) {
            float chance = enraged() ? POUND_CHANCE_ENRAGED : POUND_CHANCE;

            // Uses the same roll as a ground catch; nextArm picks the hand that will pound.
            if (victim.isAlive() && poundCd <= 0 && random.nextFloat() < chance
                    && ColossusSpecials.claim(this, victim)) {
                boolean left = nextArm();
                poundCd = 900 + random.nextInt(200);
                crater = null;
                craterDepth = 0;
                start(RottenColossusMoves.POUND, left, grip(left, 1));
                sound(ModSounds.ROTTEN_COLOSSUS_RUMBLE.get(), eyes(), 9, 1.0F);
                return;
            }

            // Otherwise the victim is let go with a push 0.8 in the facing direction and 0.9
            // upward.
            Vec3 back = Vec3.directionFromRotation(0, getYRot()).scale(0.8);
            letGo(new Vec3(back.x, 0.9, back.z), 20);
        }
    }

    /** Le colosse ne subit jamais de dégâts de chute. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier,
            net.minecraft.world.damagesource.DamageSource source) {
        // Returning false turns off fall damage for the leap's drops.
        return false;
    }

    // ── Le cri ──────────────────────────────────────────────────────────────────

    private void roar(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Turns toward the foe until the cry.
        if (foe != null && age < RottenColossusMoves.ROAR_CRY) faceToward(foe.position(), 3);
        if (age == RottenColossusMoves.ROAR_CRY) {
            Vec3 at = position();
            sound(ModSounds.ROTTEN_COLOSSUS_ROAR.get(), eyes(), 16, 1.0F);
            // Every living colossus within ROAR_RAGE, this one included, is enraged for
            // RAGE_TICKS.
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class,
                    getBoundingBox().inflate(RottenColossusMoves.ROAR_RAGE), LivingEntity::isAlive)) c.enrage(RottenColossusMoves.RAGE_TICKS);
            // Foes near the ground within ROAR_GROUND are pushed away without damage.
            for (LivingEntity e : foesNear(at, RottenColossusMoves.ROAR_GROUND))
                if (heightAboveGround(e) <= 3) throwAway(e, at, 1.6, 0.5);
        }
        if (age == 28) {
            // Le cri fait sortir de terre jusqu'à trois géants.
            int n = horde.callUp(level, this, com.welnorex.divinity.registry.ModEntities.ANCIENT_GIANT_ZOMBIE.get(),
                    Math.min(RottenColossusMoves.ROAR_GIANTS, room(level)), RottenColossusMoves.ROAR_GIANTS_NEAR, RottenColossusMoves.ROAR_GIANTS_FAR, 70);
            if (n > 0) sound(ModSounds.ROTTEN_COLOSSUS_RISE.get(), position(), 12, 1.0F);
        }
    }

    private void finishRises(ServerLevel level) {
        // Completes any rises still in progress.
        horde.finish(level);
    }

    /** Place encore laissée aux géants déterrés. */
    private int room(ServerLevel level) {
        // Room left, checked both against giants at once and against giants within
        // GIANTS_AROUND_RADIUS of the colossus.
        return horde.room(level, this, RottenColossusMoves.GIANTS_AT_ONCE, RottenColossusMoves.GIANTS_AROUND, RottenColossusMoves.GIANTS_AROUND_RADIUS);
    }

    /** L'endroit où creuser, devant le colosse, du côté de la main choisie ; null sans sol. */
    @Nullable
    private Vec3 digSpot(ServerLevel level, boolean left) {
        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        Vec3 side = new Vec3(forward.z, 0, -forward.x).scale(left ? 1 : -1);
        // The spot is 13 blocks ahead and 7 to the side, with the side vector scaled by +1 for the
        // left hand and -1 for the right.
        Vec3 spot = position().add(forward.scale(13)).add(side.scale(7));
        // The ground is searched from 6 blocks above the colossus down 16 blocks.
        double ground = groundBelow(level, spot.x, getY() + 6, spot.z, 16);
        return Double.isNaN(ground) ? null : new Vec3(spot.x, ground, spot.z);
    }

    /**
     * L'exhumation : la terre s'ouvre, un géant en sort et le colosse le prend en
     * main, pour le lancer sur la cible ou le poser à côté de lui.
     */
    private void exhume(ServerLevel level, @Nullable LivingEntity foe, int age) {
        Vec3 dig = digAt;
        // Without a chosen spot the move ends at once.
        if (dig == null) {
            end();
            return;
        }
        if (age == 15) sound(ModSounds.ROTTEN_COLOSSUS_DIG.get(), dig, 10, 1.0F);
        if (age == RottenColossusMoves.EXHUME_PLUNGE) level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                dig.x, dig.y + 1, dig.z, 3, 2, 0.5, 2, 0);
        // Every third tick between the plunge and the pull, dust rises from the block just under
        // the spot, unless that block is air.
        if (age > RottenColossusMoves.EXHUME_PLUNGE && age < RottenColossusMoves.EXHUME_PULL && age % 3 == 0) {
            // La terre remue avant que le géant ne sorte.
            net.minecraft.world.level.block.state.BlockState under = level.getBlockState(
                    net.minecraft.core.BlockPos.containing(dig.x, dig.y - 0.5, dig.z));
            if (!under.isAir())
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, under),
                        dig.x, dig.y + 0.3, dig.z, 25, 2.5, 0.3, 2.5, 0.25);
        }
        if (age == RottenColossusMoves.EXHUME_PULL) {
            // The giant faces opposite to the colossus. A null result ends the move.
            net.minecraft.world.entity.Mob giant = ColossusGiants.summon(level,
                    com.welnorex.divinity.registry.ModEntities.ANCIENT_GIANT_ZOMBIE.get(),
                    dig.x, dig.y, dig.z, getYRot() + 180, false);
            if (giant == null) { end(); return; }
            // Adding the giant to the horde makes it count against room.
            horde.add(giant.getUUID());
            sound(ModSounds.ROTTEN_COLOSSUS_EXHUME.get(), dig, 12, 1.0F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    dig.x, dig.y + 1, dig.z, 5, 3, 1, 3, 0);
            ColossusCarrierEntity.freeze(giant);
            // If the giant cannot mount the colossus it is unfrozen, but only when it was frozen,
            // and the move ends.
            if (!giant.startRiding(this, true)) {
                // Il n'a pas pu être pris en main : on le dégèle.
                if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
                end();
                return;
            }
            picked = giant;
        }
        if (age == RottenColossusMoves.EXHUME_UP) {
            net.minecraft.world.entity.Mob giant = picked;
            // A giant that died or dismounted since the pull ends the move.
            if (giant == null || !giant.isAlive() || giant.getVehicle() != this) {
                picked = null;
                end();
                return;
            }
            // Cible visible et loin ou en hauteur : il enchaîne sur le lancer.
            double flat = foe == null ? 0
                    : Math.sqrt(Mth.square(foe.getX() - getX()) + Mth.square(foe.getZ() - getZ()));
            // The giant is thrown when the foe is visible, in throw range, and either more than 10
            // blocks up or more than 40 blocks away. picked stays set, and PICK starts at age
            // offset PICK_HELD, aimed ahead of the foe.
            if (foe != null && sees(foe) && flat <= RottenColossusMoves.PICK_RANGE
                    && (heightAboveGround(foe) > 10 || flat > 40)) {
                start(RottenColossusMoves.PICK, actionLeft,
                        lead(foe, grip(actionLeft, 1), RottenColossusMoves.PICK_SPEED), RottenColossusMoves.PICK_HELD);
                return;
            }
            // Sinon il le pose au sol, sur le côté.
            Vec3 forward = Vec3.directionFromRotation(0, getYRot());
            Vec3 side = new Vec3(forward.z, 0, -forward.x).scale(actionLeft ? 1 : -1);
            // Otherwise it sets the giant down 9 blocks ahead and 17 to the side of the acting
            // hand, aiming at the ground there plus half the giant's height.
            Vec3 spot = position().add(forward.scale(9)).add(side.scale(17));
            double ground = groundBelow(level, spot.x, getY() + 10, spot.z, 24);
            aimAt(new Vec3(spot.x, (Double.isNaN(ground) ? getY() : ground) + giant.getBbHeight() * 0.5, spot.z));
        }
        if (age == RottenColossusMoves.EXHUME_SET) {
            net.minecraft.world.entity.Mob giant = picked;
            picked = null;
            // The giant is released with no momentum, unfrozen if it had been frozen, and pointed
            // at the foe.
            letGo(Vec3.ZERO, 0);
            if (giant != null && giant.isAlive()) {
                if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
                if (foe != null) giant.setTarget(foe);
            }
        }
    }

    /** Ramasser un géant et le lancer sur la cible. */
    private void pick(ServerLevel level, @Nullable LivingEntity foe, int age) {
        net.minecraft.world.entity.Mob giant = picked;
        // A lost giant ends the move before the throw; after the throw there is nothing left to
        // do.
        if (giant == null || !giant.isAlive()) {
            picked = null;
            if (age < RottenColossusMoves.PICK_THROW) end();
            return;
        }
        // Before the grab it turns and reaches toward the giant's middle.
        if (age < RottenColossusMoves.PICK_GRAB) {
            faceToward(giant.position(), 4);
            aimAt(giant.position().add(0, giant.getBbHeight() * 0.5, 0));
        }
        if (age == RottenColossusMoves.PICK_GRAB) {
            Vec3 fist = grip(actionLeft, 1);
            // Hors de portée, déjà monté ou impossible à prendre : il le relâche.
            double d = fist.distanceTo(giant.position().add(0, giant.getBbHeight() * 0.5, 0));
            // The grab fails when the fist is more than 9 plus half the giant's height away, when
            // the giant is already mounted, or when mounting fails; the giant is then released and
            // the move ends.
            if (d > 9 + giant.getBbHeight() * 0.5 || giant.isPassenger() || !giant.startRiding(this, true)) {
                release(giant);
                end();
                return;
            }
            sound(ModSounds.ROTTEN_COLOSSUS_GRAB.get(), fist, 6, 0.8F);
        }
        // Between the grab and PICK_LOCK it aims ahead of the foe; without a foe it aims 80 blocks
        // forward with a pitch of -10.
        if (age > RottenColossusMoves.PICK_GRAB && age <= RottenColossusMoves.PICK_LOCK) {
            if (foe != null) {
                faceToward(foe.position(), 5);
                aimAt(lead(foe, grip(actionLeft, 1), RottenColossusMoves.PICK_SPEED));
            } else {
                aimAt(position().add(Vec3.directionFromRotation(-10, getYRot()).scale(80)));
            }
        }
        if (age == RottenColossusMoves.PICK_THROW) {
            Vec3 fist = grip(actionLeft, 1);
            // The throw follows the line from the fist to the last aim point, at PICK_SPEED.
            Vec3 dir = aim().subtract(fist).normalize();
            sound(ModSounds.ROTTEN_COLOSSUS_THROW.get(), fist, 9, 0.85F);
            // The giant is dismounted but kept frozen for the flight. If hurl returns null it is
            // unfrozen, when it had been frozen.
            letGoQuietly(giant);
            if (ColossusCarrierEntity.hurl(level, this, giant, fist, dir.scale(RottenColossusMoves.PICK_SPEED), RottenColossusMoves.PICK_RANGE) == null
                    && ColossusCarrierEntity.wasFrozen(giant))
                // Le lancer a échoué : on le dégèle.
                giant.setNoAi(false);
            picked = null;
        }
    }

    /** Relâche un géant tenu et retire son gel. */
    private void release(net.minecraft.world.entity.Mob giant) {
        // Dismounts the giant only if it rides this colossus, and unfreezes it only if it was
        // frozen; picked is cleared in every case.
        if (giant.getVehicle() == this) letGoQuietly(giant);
        if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
        picked = null;
    }

    /** Descend le géant de la main sans l'élan de {@code letGo}, et le garde gelé. */
    private void letGoQuietly(net.minecraft.world.entity.Mob giant) {
        // Does nothing unless the giant rides this colossus. letGo is followed by freeze to keep
        // the giant still.
        if (giant.getVehicle() == this) {
            letGo(Vec3.ZERO, 0);
            ColossusCarrierEntity.freeze(giant);
        }
    }

    @Override
    protected void end() {
        // Un géant ramassé (11) ou déterré (14) encore tenu est relâché.
        if ((action == RottenColossusMoves.PICK || action == RottenColossusMoves.EXHUME) && picked != null)
            release(picked);
        // Un tendon (4) encore en vol sans proie tenue disparaît.
        if (action == RottenColossusMoves.TENDON && tendon != null
                && !tendon.isRemoved() && held() == null) {
            tendon.discard();
            tendon = null;
        }
        // Un bond avorté reprend sa gravité.
        if (launched >= 0 && (action == RottenColossusMoves.LEAP || action == RottenColossusMoves.CLUTCH)) {
            setNoGravity(false);
            launched = -1;
        }
        super.end();
    }

    // ── Le corps ────────────────────────────────────────────────────────────────

    @Override
    public SoundEvent stepSound() { return ModSounds.ROTTEN_COLOSSUS_STEP.get(); }
    protected SoundEvent getAmbientSound() { return ModSounds.ROTTEN_COLOSSUS_AMBIENT.get(); }
    protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.ROTTEN_COLOSSUS_HURT.get(); }
    protected SoundEvent getDeathSound() { return ModSounds.ROTTEN_COLOSSUS_DEATH.get(); }

    @Override
    public void remove(RemovalReason reason) {
        // Server-side cleanup runs before the superclass removal: the tendon is discarded, a held
        // giant released and rises finished.
        if (level() instanceof ServerLevel level) {
            if (tendon != null) tendon.discard();
            if (picked != null) release(picked);
            finishRises(level);
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // À sa mort, les remontées de géants en cours se terminent.
        if (level() instanceof ServerLevel level) finishRises(level);
        super.die(source);
    }

    /** Au retrait du monde : fin des remontées, et dégel d'un géant qui n'est plus tenu. */
    @Override
    public void onRemovedFromLevel() {
        // A giant that is no longer riding this colossus but was frozen gets its AI back. A giant
        // still riding is left as it is.
        if (level() instanceof ServerLevel level) {
            finishRises(level);
            Mob giant = picked;
            if (giant != null && giant.getVehicle() != this
                    && ColossusCarrierEntity.wasFrozen(giant))
                giant.setNoAi(false);
        }
        super.onRemovedFromLevel();
    }
}
