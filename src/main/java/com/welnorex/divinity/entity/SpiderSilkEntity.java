package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A strand of spider silk shot by a {@link SpiderColossusEntity}: a
 * {@link ColossusTendonEntity} that leaves cobweb dust on walls and has its own
 * sound and particles when it catches something.
 */
public class SpiderSilkEntity extends ColossusTendonEntity {
	public SpiderSilkEntity(EntityType<? extends SpiderSilkEntity> type, Level level) {
		super(type, level);
	}

	public static SpiderSilkEntity shoot(ServerLevel level, SpiderColossusEntity owner, Vec3 from, Vec3 velocity) {
		SpiderSilkEntity s = new SpiderSilkEntity(ModEntities.SPIDER_SILK.get(), level);
		// The colossus is passed for both owner arguments of send().
		s.send(level, owner, owner, from, velocity);
		return s;
	}

	/**
	 * Cobweb is the item whose dust this strand leaves on walls.
	 */
	@Override protected ItemStack wallDust() { return new ItemStack(Items.COBWEB); }

	@Override
	protected void struck(ServerLevel level, LivingEntity victim, Vec3 at) {
		// This adds the catch sound and web particles for a caught victim.
		level.playSound(null, at.x, at.y, at.z, ModSounds.SPIDER_COLOSSUS_SILK_CATCH.get(), SoundSource.HOSTILE, 5.0F, 0.9F + level.random.nextFloat() * 0.15F);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_COBWEB, at.x, at.y, at.z, 24, 0.6D, 0.8D, 0.6D, 0.08D);
	}
}
