// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, STRUCTURE, MOB_SUMMONED, JOCKEY, EVENT, CONVERSION, REINFORCEMENT, TRIGGERED, PATROL
}
