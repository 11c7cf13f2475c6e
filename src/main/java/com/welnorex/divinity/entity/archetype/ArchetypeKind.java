/*
 * Names five archetype mob kinds, each paired with a string id and a supplier for its registered
 * entity type.
 */
package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.registry.ModEntities;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * The five archetype mob kinds, each with its id and its registered entity type.
 */
public enum ArchetypeKind {
  ZOMBIE("zombie", () -> ModEntities.ARCHETYPE_ZOMBIE.get()),
  SKELETON("skeleton", () -> ModEntities.ARCHETYPE_SKELETON.get()),
  CREEPER("creeper", () -> ModEntities.ARCHETYPE_CREEPER.get()),
  SPIDER("spider", () -> ModEntities.ARCHETYPE_SPIDER.get()),
  ENDERMAN("enderman", () -> ModEntities.ARCHETYPE_ENDERMAN.get());

  private final String id;
  /**
   * Wrapping each ModEntities get() in a lambda defers that lookup from enum initialization to
   * every type() call, where it runs again each time.
   */
  private final Supplier<EntityType<? extends Mob>> type;

  ArchetypeKind(String id, Supplier<EntityType<? extends Mob>> type) {
    this.id = id;
    this.type = type;
  }

  public String id() {
    return id;
  }

  public EntityType<? extends Mob> type() {
    return type.get();
  }
}
