package com.welnorex.divinity.ascension;

public enum AscensionStage {
    MORTAL(0),
    DEITY(1),
    CREATIVITY(2),
    // Highest stage. `isAtLeast` orders it above CREATIVITY, so every `isDeity` check includes it.
    TRUE_DEITY(3);

    /**
     * Stages are ordered by this id, not by declaration order.
     */
    private final int id;

    AscensionStage(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public boolean isAtLeast(AscensionStage other) {
        return this.id >= other.id;
    }

    /**
     * Unknown ids, such as 7 or -1, read as MORTAL.
     */
    public static AscensionStage fromId(int id) {
        return switch (id) {
            case 1 -> DEITY;
            case 2 -> CREATIVITY;
            case 3 -> TRUE_DEITY;
            default -> MORTAL;
        };
    }
}
