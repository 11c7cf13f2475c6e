package com.welnorex.divinity.worldgen.build;

/**
 * Where plan geometry lands. Plans draw through {@link Draft}, which clips to this canvas's bounds.
 *
 * Chests, spawners, mobs, doors and steles cross the canvas boundary as structured requests, not ready-made block
 * states.
 */
public interface Canvas {

    /** Flag bits. */
    int PERSIST = 1;
    /**
     * Bit flags for mob; combine them with OR, for example PERSIST | ELITE = 3.
     */
    int ELITE = 2;
    int POST = 4;
    int OUBLIETTE = 8;

    /** Chest kinds. */
    int CHEST_SINGLE = 0;
    /**
     * The halves of a double chest; Draft.doubleChest places RIGHT one step clockwise of facing.
     */
    int CHEST_LEFT = 1;
    int CHEST_RIGHT = 2;

    /**
     * Bounds are inclusive at both ends.
     */
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Single write of a material code. */
    void put(int x, int y, int z, int mat);

    boolean solid(int x, int y, int z);

    void chest(int x, int y, int z, int facing, int kind, String lootTable);

    void spawner(int x, int y, int z, String entity, int count, int range, int maxNearby, int minDelay, int maxDelay);

    void mob(String entity, double x, double y, double z, float yaw, int flags);

    /** Writes a door: bottom half at (x, y, z), top at y + 1. */
    void door(int x, int y, int z, int facing, boolean rightHinge);

    /** One stele tile at (x, y, z); {@code inscriptionId} is set only on the anchor tile. */
    void stele(int x, int y, int z, int facing, String inscriptionId, boolean disc);
}
