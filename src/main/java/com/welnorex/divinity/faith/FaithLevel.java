package com.welnorex.divinity.faith;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Tiers of a villager's faith in one god, from terror to devotion.
 *
 * <p>
 * A villager's faith in <em>each</em> god sits somewhere on this scale, so one who holds several at once holds one at each place.
 */
public enum FaithLevel {
    /**
     * Thresholds must rise with declaration order, since worships, fears and atLeast compare
     * ordinals. of never reads INDIFFERENT's NaN threshold.
     */
    TERRIFIED(-60, 0xFFC0201C), AFRAID(-30, 0xFFE8603C), WARY(-10, 0xFFB4A496), INDIFFERENT(Float.NaN, 0xFFD0D0D0), CURIOUS(10, 0xFFB8D8EE),
    BELIEVER(30, 0xFFF2D27A), FERVENT(60, 0xFFFFB42E), DEVOUT(90, 0xFFFFF2C0);

    public final float threshold;
    public final int argb;

    FaithLevel(float threshold, int argb) {
        this.threshold = threshold;
        this.argb = argb;
    }

    /**
     * Positive tiers test with >= and negative ones with <=, so boundary values join the outer
     * tier: 10 is CURIOUS, 9.9 INDIFFERENT, -10 WARY. A NaN faith fails every test and yields
     * INDIFFERENT.
     */
    public static FaithLevel of(float faith) {
        if (faith >= DEVOUT.threshold)
            return DEVOUT;
        if (faith >= FERVENT.threshold)
            return FERVENT;
        if (faith >= BELIEVER.threshold)
            return BELIEVER;
        if (faith >= CURIOUS.threshold)
            return CURIOUS;
        if (faith <= TERRIFIED.threshold)
            return TERRIFIED;
        if (faith <= AFRAID.threshold)
            return AFRAID;
        if (faith <= WARY.threshold)
            return WARY;
        return INDIFFERENT;
    }

    /** Believer or beyond. */
    public boolean worships() {
        return this.ordinal() >= BELIEVER.ordinal();
    }

    /** Far enough below indifference to fear the god. */
    public boolean fears() {
        // WARY counts as fearing, not only AFRAID and TERRIFIED.
        return this.ordinal() <= WARY.ordinal();
    }

    /** This tier is at or past {@code other}. */
    public boolean atLeast(FaithLevel other) {
        return this.ordinal() >= other.ordinal();
    }

    /** This tier's badge texture. Indifference carries none. */
    public ResourceLocation icon() {
        return this == INDIFFERENT ? null : ResourceLocation.fromNamespaceAndPath("divinity", "textures/gui/faith/" + this.name().toLowerCase(Locale.ROOT) + ".png");
    }

    /** Lang key: {@code divinity.faith.level.<name>}. */
    public String key() {
        return "divinity.faith.level." + this.name().toLowerCase(Locale.ROOT);
    }
}
