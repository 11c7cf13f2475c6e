package com.welnorex.divinity.client;

/**
 * Node positions of the Annihilator model, in model pixels: barrel axis, muzzle, emitter,
 * claws, barrel channel, scope lens, vents, rings and gem sockets.
 *
 * <p>{@code AXIS} is the barrel axis; {@code LENS} marks the front and back of the scope.</p>
 */
final class AnnihilatorGeometry {
    /** Shared axis of the barrel and the emitter head. */
    static final float AXIS_X = 8f, AXIS_Y = 10f;

    static final float MUZZLE_Z     = -16f;
    static final float EMITTER_Z    = -13.2f;    // emitter head front face
    static final float CLAW_R       = 2.35f;
    /**
     * Claws sit 0.8 px in front of the emitter face, toward the muzzle: -13.2 - 0.8 = -14.0.
     */
    static final float CLAW_Z       = EMITTER_Z - 0.8f;

    /** Extent of the barrel channel along Z. */
    static final float BARREL_FRONT = -9f, BARREL_BACK = -0.4f;
    /** Offset of the channel apertures from the barrel axis. */
    static final float CHANNEL      = 1.95f;

    /** The scope: lens height and the front and back lens positions. */
    static final float SCOPE_Y     = 15.4f;
    /**
     * The lens front is nearer the muzzle; the back lens is the one toward the holder.
     */
    static final float LENS_FRONT_Z = 7.02f, LENS_BACK_Z = 14.98f;

    /** Sideways offset of the gem sockets from the barrel axis; see {@link #SOCKET_Z}. */
    static final float SOCKET_X  = 3.42f;

    /** Side vents along the barrel. */
    static final float VENT_X = 2.7f, VENT_Y = 10f;

    /**
     * Ring centres are 2.2 px apart, all inside the barrel channel (-9 to -0.4); halos are drawn
     * at RING_R + 0.3.
     */
    static final float[] RING_Z   = {-7.6f, -5.4f, -3.2f};
    static final float RING_R     = 3.2f;
    /**
     * Indexed by gem pair in render, so this holds at most four pairs.
     */
    static final float[] SOCKET_Z = {8f, 9.9f, 11.8f, 13.7f};

    private AnnihilatorGeometry() {}
}
