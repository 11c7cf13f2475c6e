package com.welnorex.divinity.entity.archetype;

/**
 * The packed act of an archetype: the phase in bits 0-3, the airborne flag in
 * bit 4 and a serial in bits 8-15.
 */
public final class ArchetypeAct {

	public static final int IDLE = 0;
	public static final int UNFOLD = 1;
	public static final int TELEGRAPH = 2;
	public static final int STRIKE = 3;
	public static final int RECOVER = 4;
	public static final int TETHER = 5;

	public static final int PHASE_MASK = 0xF;
	public static final int AIRBORNE = 1 << 4;
	private static final int SERIAL_SHIFT = 8;

	private ArchetypeAct() {
	}

	public static int phase(int act) {
		return act & PHASE_MASK;
	}

	public static boolean airborne(int act) {
		return (act & AIRBORNE) != 0;
	}

	public static int serial(int act) {
		// The unsigned shift and byte mask keep the serial in 0-255, whatever sits in the upper
		// bits.
		return (act >>> SERIAL_SHIFT) & 0xFF;
	}

	static int encode(int phase, boolean airborne, int serial) {
		// Each field is masked before it is combined, so an out-of-range value wraps instead of
		// spilling into its neighbours; serial 256 encodes as 0.
		return (phase & PHASE_MASK) | (airborne ? AIRBORNE : 0) | ((serial & 0xFF) << SERIAL_SHIFT);
	}
}
