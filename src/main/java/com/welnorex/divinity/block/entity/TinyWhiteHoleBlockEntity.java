/*
 * Keeps a tiny white hole's presence in step with TinyHoles: on a server it reports itself
 * standing when loaded, and gone when removed or when its chunk unloads. Server ticks hand the
 * position to WhiteHoleTrophy, and client ticks only play sound.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.hole.TinyHoles;
import com.welnorex.divinity.hole.WhiteHoleTrophy;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A Tiny White Hole. Registers itself with {@link TinyHoles} while loaded and runs {@link WhiteHoleTrophy} on the
 * server tick.
 */
public final class TinyWhiteHoleBlockEntity extends BlockEntity {
	public TinyWhiteHoleBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TINY_WHITE_HOLE.get(), pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level instanceof ServerLevel server)
			TinyHoles.whiteStands(server, worldPosition);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		if (level instanceof ServerLevel server)
			TinyHoles.whiteGone(server, worldPosition);
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		// Deregistering on unload too keeps TinyHoles from holding holes whose chunks are no
		// longer loaded.
		if (level instanceof ServerLevel server)
			TinyHoles.whiteGone(server, worldPosition);
	}

	public static void serverTick(Level level, BlockPos pos) {
		if (level instanceof ServerLevel server)
			WhiteHoleTrophy.tick(server, pos);
	}

	/** Client-only ambience: an occasional faint, high hum. */
	public static void clientTick(Level level, BlockPos pos) {
		RandomSource rng = level.getRandom();
		// The hum can only fire when game time is a multiple of 104, and then with a 0.6 chance,
		// so it plays on average about once every 173 ticks (104 / 0.6), at pitch 1.2 to 1.3.
		if (level.getGameTime() % 104L == 0 && rng.nextFloat() < 0.6f)
			level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
					ModSounds.GEM_LIGHT_HUM.get(), SoundSource.BLOCKS,
					0.4f, 1.2f + rng.nextFloat() * 0.1f, false);
	}
}
