package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.RottenColossusMoves;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Le tendon que lance le Colosseux.
 * <p>
 * Il file en ligne droite, s'arrête au premier bloc ou au bout de sa portée, et agrippe la créature
 * la plus proche sur son trajet, qu'il ramène alors vers la main de son porteur en la portant comme passager.
 */
public class ColossusTendonEntity extends Entity {

    /**
     * The owner is synced as a network id so clients can resolve it; -1 means none.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
        SynchedEntityData.defineId(ColossusTendonEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Byte> DATA_STATE =
        SynchedEntityData.defineId(ColossusTendonEntity.class, EntityDataSerializers.BYTE);

    /** États de la trajectoire. */
    public static final byte FLYING = 0;
    /**
     * FLYING moves by velocity, REELING pulls the catch to the hand, and BACK returns empty.
     */
    public static final byte REELING = 1;
    public static final byte BACK = 2;

    /**
     * Velocity is neither synced nor saved; only the server moves the tendon.
     */
    private Vec3 velocity = Vec3.ZERO;

    /** Distance parcourue en vol, comparée à la portée du porteur. */
    private double flown;

    /** Plus grande distance atteinte depuis la main, pour normaliser l'extension. */
    private double out = 1.0;

    /** Vrai quand le tendon a été rechargé depuis une sauvegarde : il se retire au tick suivant. */
    private boolean loaded;

    /** Vrai pendant que le tendon relâche lui-même sa victime, ou après {@link #letPass()} :
     *  {@link #holds(Entity)} ne la retient plus. */
    private boolean letting;

    public ColossusTendonEntity(EntityType<? extends ColossusTendonEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Lance un tendon depuis {@code from} vers {@code toward}. */
    public static ColossusTendonEntity hurl(ServerLevel level, RottenColossusEntity owner, Vec3 from, Vec3 toward) {
        ColossusTendonEntity t = new ColossusTendonEntity(ModEntities.COLOSSUS_TENDON.get(), level);
        // Flies 6 blocks per tick toward the target.
        t.send(level, owner, owner, from, toward.subtract(from).normalize().scale(RottenColossusMoves.TENDON_SPEED));

        return t;
    }

    /** Oriente le tendon selon sa vitesse, note son porteur et l'ajoute au monde. */
    protected void send(ServerLevel level, Entity owner, TendonHolder holder, Vec3 from, Vec3 velocity) {
        Vec3 dir = velocity.normalize();
        this.velocity = velocity;
        // Minecraft yaw is measured from +Z, hence the 90° shift; pitch is negated because
        // positive pitch looks down.
        this.moveTo(from.x, from.y, from.z,
            (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F,
            (float) -(Math.asin(Mth.clamp(dir.y, -1.0D, 1.0D)) * Mth.RAD_TO_DEG));
        this.entityData.set(DATA_OWNER, owner.getId());
        // Added only after position and owner are set, so the first sync carries both.
        level.addFreshEntity(this);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_STATE, FLYING);
    }

    @Nullable
    public TendonHolder owner() {
        return this.level().getEntity(this.entityData.get(DATA_OWNER)) instanceof TendonHolder z ? z : null;
    }

    @Nullable
    public Entity ownerEntity() {
        return this.owner() instanceof Entity e ? e : null;
    }

    public byte state() {
        return this.entityData.get(DATA_STATE);
    }

    /** La créature prise par le tendon, le cas échéant. */
    @Nullable
    public LivingEntity caught() {
        return this.getFirstPassenger() instanceof LivingEntity l ? l : null;
    }

    @Override
    public void tick() {
        super.tick();
        // All logic runs on the server; the client only follows synced position and state.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        // Rechargé depuis une sauvegarde : on lâche la prise et on disparaît.
        if (this.loaded) {
            this.release(Vec3.ZERO);
            this.discard();

            return;
        }

        TendonHolder owner = this.owner();

        // Plus de porteur vivant qui tienne ce tendon : on coupe.
        if (owner == null || !(owner instanceof Entity e) || !e.isAlive() || owner.tendon() != this) {
            this.release(Vec3.ZERO);
            this.discard();

            return;
        }

        Vec3 hand = owner.tendonHand();
        // Measured before this tick's move, for the arrival test below.
        double fromHand = this.position().distanceTo(hand);
        byte state = this.state();

        if (state == FLYING) {
            Vec3 from = this.position();
            Vec3 to = from.add(this.velocity);
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));

            if (hit.getType() != HitResult.Type.MISS) {
                // Un bloc arrête le tendon, qui repart vers la main.
                to = hit.getLocation();
                // BACK is set before the creature test, so a creature met before the wall this
                // same tick turns it into REELING.
                this.entityData.set(DATA_STATE, BACK);
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this.wallDust()),
                    to.x, to.y, to.z, 10, 0.4D, 0.4D, 0.4D, 0.1D);
            }

            // La créature la plus proche sur le trajet arrête le tendon et s'y accroche.
            LivingEntity victim = this.meet(owner, from, to);
            if (victim != null) {
                // The tendon stops at the creature's centre even if it fails to mount.
                to = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
            }

            // Forced riding; canAddPassenger still allows a single passenger.
            if (victim != null && victim.startRiding(this, true)) {
                this.entityData.set(DATA_STATE, REELING);
                owner.tendonCaught(victim);
                this.struck(level, victim, to);
            }

            // Only the distance actually covered counts, so a step cut short by a hit adds less.
            this.flown += to.distanceTo(from);
            this.setPos(to.x, to.y, to.z);

            // Portée atteinte sans prise : retour.
            if (this.state() == FLYING && this.flown >= owner.tendonRange()) {
                this.entityData.set(DATA_STATE, BACK);
            }

            this.out = Math.max(this.out, this.position().distanceTo(hand));
        }
        else {
            LivingEntity victim = this.caught();

            // La prise est morte ou partie : le tendon rentre à vide.
            if (state == REELING && (victim == null || !victim.isAlive())) {
                this.entityData.set(DATA_STATE, BACK);
                state = BACK;
            }

            double speed = state == REELING ? owner.tendonReelSpeed() : owner.tendonReturnSpeed();

            // The extra block stops the last step from overshooting: at speed 2, anything within 3
            // blocks arrives.
            if (fromHand <= speed + 1.0D) {
                // Arrivé à la main : on livre la prise, ou on signale le retour.
                if (state == REELING && victim != null) {
                    // Called before release, while the victim is still riding.
                    owner.tendonArrived(victim);
                }
                else {
                    owner.tendonBack();
                }

                this.release(Vec3.ZERO);
                this.discard();

                return;
            }

            Vec3 step = hand.subtract(this.position()).normalize().scale(speed);
            this.setPos(this.getX() + step.x, this.getY() + step.y, this.getZ() + step.z);
        }

        // Extension relative du tendon, de 0 (à la main) à 1 (au plus loin).
        owner.tendonOut((float) Mth.clamp(this.position().distanceTo(hand) / Math.max(1.0D, this.out), 0.0D, 1.0D));
    }

    /** Les éclats projetés quand le tendon se plante dans un bloc. */
    protected ItemStack wallDust() {
        return new ItemStack(Items.ROTTEN_FLESH);
    }

    /** Joue le son de la prise. */
    protected void struck(ServerLevel level, LivingEntity victim, Vec3 at) {
        level.playSound(
            null,
            at.x,
            at.y,
            at.z,
            ModSounds.ROTTEN_COLOSSUS_TENDON_HIT.get(),
            SoundSource.HOSTILE,
            6.0F,
            1.0F
        );
    }

    /** La créature la plus proche de {@code from} touchée sur le trajet, avec la marge d'accrochage du porteur. */
    @Nullable
    private LivingEntity meet(TendonHolder owner, Vec3 from, Vec3 to) {
        // Widened by two extra blocks so the list holds every creature whose margin box could
        // cross the path; the exact clip follows.
        AABB swept = new AABB(from, to).inflate(owner.tendonCatch() + 2.0D);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;

        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, swept,
            // Ennemis que le porteur peut tenir, sauf ceux que justBurst écarte.
            e -> owner.isFoe(e) && owner.canHold(e) && !(owner instanceof ColossusEntity c && c.justBurst(e)))) {
            AABB box = e.getBoundingBox().inflate(owner.tendonCatch());
            // A creature already overlapping the start counts at distance 0 and wins.
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);

            if (at.isPresent()) {
                double d = at.get().distanceToSqr(from);

                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }

        return best;
    }

    /** Lâche la créature tirée et renvoie le tendon. Sans effet hors traction. */
    public void loose() {
        if (this.state() == REELING) {
            // A small upward push when letting go mid-pull.
            this.release(new Vec3(0.0D, 0.3D, 0.0D));
            this.entityData.set(DATA_STATE, BACK);
        }
    }

    /** Cesse de retenir le passager. */
    public void letPass() {
        this.letting = true;
    }

    /** Déharnache la victime et lui donne la vitesse {@code velocity}. */
    private void release(Vec3 velocity) {
        LivingEntity victim = this.caught();
        this.letting = true;
        // While ejecting, holds() reports false; finally restores the flag even if ejection
        // throws.
        try {
            this.ejectPassengers();
        }
        finally {
            this.letting = false;
        }

        if (victim != null) {
            victim.setDeltaMovement(velocity);
            // hurtMarked sends the new velocity to the client; clearing fallDistance keeps the
            // pull from counting as a fall.
            victim.hurtMarked = true;
            victim.fallDistance = 0.0F;
        }
    }

    public boolean holds(Entity passenger) {
        // Always false on the client, after removal, or while letting go.
        return !this.level().isClientSide && !this.letting && !this.isRemoved()
            && this.hasPassenger(passenger);
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        Vec3 seat = passenger.getVehicleAttachmentPoint(this);

        // Le passager est accroché par le milieu de sa hitbox.
        return this.position().add(seat.x, seat.y - passenger.getBbHeight() * 0.5D, seat.z);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dismounts the passenger where it already hangs.
        return this.getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return this.getPassengers().isEmpty();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Any removal, including discard, frees the catch on the server.
        if (!this.level().isClientSide) {
            this.release(Vec3.ZERO);
        }

        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Un tendon rechargé ne reprend pas : il se retire au prochain tick.
        this.loaded = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compared against a squared distance: renders up to 400 blocks away.
        return distance < 400.0D * 400.0D;
    }

}
