package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The Colossus's harpoon: once the barb is set, its rope carries a knot that can be cut to
 *  let the victim loose. The owner, other colossi and ancient giants cannot cut it. */
public class ColossusHarpoonEntity extends ColossusTendonEntity {

	/** Where the knot sits: partway back along the rope toward the owner's hand while the barb
	 *  is set, else at the harpoon itself. */
	public Vec3 knotAt() {
		if (state() == REELING && owner() != null) {
			Vec3 hand = owner().tendonHand();
			Vec3 d = hand.subtract(position());
			double l = d.length();
			if (l > 0.001)
				return position().add(d.scale(Math.min(l * 0.5, SkeletonColossusMoves.HARPOON_KNOT_AHEAD) / l));
		}
		return position();
	}

	// The single cuttable part hanging on the rope.
	private final Knot knot = new Knot(this);
	/**
	 * This array drives both id reservation and getParts; the knot is its only entry.
	 */
	private final Knot[] parts = {knot};
	private void placeKnot() {
		Vec3 at = knotAt();
		knot.place(at.x, at.y, at.z);
	}
	/** A struck rope snaps after this many cuts. */
	private static final int ROPE_CUTS = 2;

	private int cuts;

	public ColossusHarpoonEntity(EntityType<? extends ColossusHarpoonEntity> type, Level level) {
		super(type, level);
		// Reserve one id per part right after this entity's own id.
		setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
	}

	/** Launches a harpoon from {@code from} travelling {@code velocity}. */
	public static ColossusHarpoonEntity shoot(ServerLevel level, SkeletonColossusEntity owner,
											  Vec3 from, Vec3 velocity) {
		ColossusHarpoonEntity h = new ColossusHarpoonEntity(ModEntities.COLOSSUS_HARPOON.get(), level);
		// The firer is also the handler.
		h.send(level, owner, owner, from, velocity);
		return h;
	}

	/**
	 * Keeps part ids right after the parent's: id 50 puts the knot at 51.
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
		if (parts == null) return; // parts are not assigned yet during construction
		for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
		return parts;
	}

	@Override
	public void tick() {
		super.tick();
		// Placed after super.tick so the knot follows this tick's harpoon and hand positions.
		placeKnot();
	}

	/**
	 * A hit on the knot while the barb is set: the second cut snaps the rope and lets the victim
	 * loose. Hits from the owner, other colossi and ancient giants do nothing.
	 */
	boolean cut(DamageSource source) {
		Entity by = source.getEntity();
		if (!(level() instanceof ServerLevel level)) return false;
		// Only a set barb can be cut, and never by its owner or any colossus.
		if (state() != REELING || by == ownerEntity() || by instanceof ColossusEntity) return false;
		// Hits with no attacking entity skip the giant check.
		if (by != null && com.welnorex.divinity.entity.ColossusGiants.ancient(by)) return false;

		Vec3 at = knotAt();
		cuts++;
		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.REDSTONE)),
				at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0.1);
		// With ROPE_CUTS at 2, the first hit only plays the hit sound and the second snaps the
		// rope.
		if (cuts >= ROPE_CUTS) {
			level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_SNAP.get(),
					SoundSource.HOSTILE, 5.0F, 1.0F);
			level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
					at.x, at.y, at.z, 16, 0.5, 0.5, 0.5, 0.15);
			loose();
		} else {
			level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_ARROW_HIT.get(),
					SoundSource.HOSTILE, 2.5F, 1.3F);
		}
		return true;
	}

	@Override
	protected ItemStack wallDust() {
		return new ItemStack(Items.BONE);
	}

	/** The barb strikes home: the owner hits the victim and the rope's cut count starts over. */
	@Override
	protected void struck(ServerLevel level, LivingEntity victim, Vec3 at) {
		level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_HOOK.get(),
				SoundSource.HOSTILE, 6.0F, 1.0F);
		if (ownerEntity() instanceof SkeletonColossusEntity owner)
			owner.strike(victim, SkeletonColossusEntity.HARPOON_HIT, at, 0.0, 0.0);
		// Cuts made on an earlier set do not count toward this one.
		cuts = 0;
	}

	/** The hittable part on the rope that attackers cut. */
	public static final class Knot extends net.neoforged.neoforge.entity.PartEntity<ColossusHarpoonEntity> {
		/** Large enough to be hit easily. */
		private static final EntityDimensions SIZE = EntityDimensions.scalable(1.8F, 1.8F);

		Knot(ColossusHarpoonEntity parent) {
			super(parent);
			refreshDimensions();
			// Positioned by hand; no collision.
			this.noPhysics = true;
		}

		/** Moves to the given point, keeping the previous position for render interpolation. */
		void place(double x, double y, double z) {
			this.xo = getX();
			this.yo = getY();
			this.zo = getZ();
			// Both previous-position pairs are set, so the knot interpolates from its last spot
			// instead of jumping.
			this.xOld = this.xo; this.yOld = this.yo; this.zOld = this.zo;
			// Lowered by half its height so the box's centre sits on the knot point (0.9 for a 1.8
			// box).
			setPos(x, y - SIZE.height() * 0.5, z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {}
		@Override
		protected void readAdditionalSaveData(CompoundTag tag) {}
		@Override
		protected void addAdditionalSaveData(CompoundTag tag) {}

		@Override
		public boolean isPickable() {
			// Only a set barb's rope can be hit.
			return getParent().isAlive() && getParent().state() == REELING;
		}

		@Override
		public boolean hurt(DamageSource source, float amount) {
			// Invulnerability is checked first, so such a hit neither counts as a cut nor reports
			// damage.
			return !isInvulnerableTo(source) && getParent().cut(source);
		}

		@Override
		public boolean is(Entity entity) {
			return this == entity || getParent() == entity;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			return SIZE;
		}

		@Override
		public boolean shouldBeSaved() {
			// Not saved; the harpoon creates its knot again when constructed.
			return false;
		}

		@Override
		public boolean isPushable() {
			return false;
		}
	}
}
