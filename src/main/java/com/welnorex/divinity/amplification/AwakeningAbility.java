/*
 * Lists the selectable awakening abilities, each with a numeric id, translation keys and a flag
 * restricting some to divine players. A static block builds an id-indexed lookup array, and byId
 * and sanitize fall back to ENERGY_RELEASE for unknown or disallowed ids.
 */
package com.welnorex.divinity.amplification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum AwakeningAbility {
    ENERGY_RELEASE(0, "energy_release", false),
    ATTRACTION(4, "attraction", false),
    ENERGY_ORB(2, "energy_orb", false),
    ORB_BARRAGE(1, "orb_barrage", false),
    DIVINE_LASER(3, "divine_laser", true);

    /**
     * Holds declaration order, not id order, and available returns abilities in this order.
     */
    private static final AwakeningAbility[] WHEEL = values();
    private static final AwakeningAbility[] BY_ID;

    private final int id;
    private final String name;
    private final boolean divineOnly;

    static {
        int highest = 0;
        for (AwakeningAbility ability : WHEEL) {
            highest = Math.max(highest, ability.id);
        }
        // Sized from the highest id, 4, so the array has five slots for ids 0..4.
        BY_ID = new AwakeningAbility[highest + 1];
        for (AwakeningAbility ability : WHEEL) {
            BY_ID[ability.id] = ability;
        }
    }

    AwakeningAbility(int id, String name, boolean divineOnly) {
        this.id = id;
        this.name = name;
        this.divineOnly = divineOnly;
    }

    public int id() {
        return id;
    }

    public String translationKey() {
        return "ability.divinity." + name;
    }

    public String descriptionKey() {
        return "ability.divinity." + name + ".desc";
    }

    public boolean availableTo(boolean divine) {
        return divine || !divineOnly;
    }

    public static AwakeningAbility byId(int id) {
        AwakeningAbility ability = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        // Out-of-range ids such as -1 or 7 resolve to ENERGY_RELEASE.
        return ability != null ? ability : ENERGY_RELEASE;
    }

    public static AwakeningAbility sanitize(int id, boolean divine) {
        AwakeningAbility ability = byId(id);
        // A non-divine caller asking for id 3 gets ENERGY_RELEASE instead of DIVINE_LASER.
        return ability.availableTo(divine) ? ability : ENERGY_RELEASE;
    }

    public static List<AwakeningAbility> available(boolean divine) {
        List<AwakeningAbility> abilities = new ArrayList<>();
        for (AwakeningAbility ability : WHEEL) {
            if (ability.availableTo(divine)) {
                abilities.add(ability);
            }
        }
        return Collections.unmodifiableList(abilities);
    }

    public static int count() {
        // Returns the lookup length, the highest id plus one, which is 5 here.
        return BY_ID.length;
    }
}
