package com.welnorex.divinity.entity.archetype;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * A summoned creature with shared archetype state, synced act and mark, and
 * client-side animation.
 */
public interface Archetype {

	/** The owner's UUID, or {@code null}. */
	default @Nullable UUID ownerId() {
		return archetypeCore().owner;
	}

	default void setOwner(@Nullable Entity owner) {
		// Only the UUID is stored, so the owner entity itself is never held, and a null owner
		// clears it.
		archetypeCore().owner = owner == null ? null : owner.getUUID();
	}

	ArchetypeKind kind();

	ArchetypeCore archetypeCore();

	/** The packed act, as encoded by {@link ArchetypeAct}. */
	int archetypeAct();

	void setArchetypeAct(int act);

	/** A synced position tied to the current act. */
	Vector3f archetypeMark();

	void setArchetypeMark(Vector3f mark);

	ArchetypeAnim archetypeAnim();
}
