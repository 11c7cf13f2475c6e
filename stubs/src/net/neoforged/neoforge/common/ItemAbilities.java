// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility PICKAXE_DIG = ItemAbility.get("pickaxe_dig");
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");
}
