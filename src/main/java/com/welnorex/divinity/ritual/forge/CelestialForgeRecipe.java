package com.welnorex.divinity.ritual.forge;

import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.item.DiviniumAnnihilatorItem;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.ritual.altar.RitualIngredient;
import com.welnorex.divinity.ritual.altar.RitualResult;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A Celestial Forge ritual, loaded from the {@code celestial_forge_ritual}
 * datapack registry. It uses the shared {@link RitualIngredient} matcher (an
 * offering is either an exact item or any member of a tag) and the shared
 * {@link RitualResult}; {@link #outcome} is the type-tagged switch that
 * decides what the ritual yields.
 *
 * <h3>Ritual elements</h3>
 * <ul>
 *   <li><b>core</b> — optional ({@link RitualIngredient}). When the ritual
 *       requires a core, exactly one item must sit on it.</li>
 *   <li><b>offerings</b> — one offering per pylon ({@link #PYLON_COUNT} at
 *       most), each a total count of its ingredient on that pylon.</li>
 *   <li><b>duration_ticks</b> — how long the ritual runs (20..72000).</li>
 *   <li><b>outcome</b> — see below.</li>
 *   <li><b>priority</b> — higher-priority rituals are tried first.</li>
 *   <li><b>color</b> — {@code #RRGGBB}, defaults to {@link #DEFAULT_COLOR}.</li>
 * </ul>
 *
 * <h3>Outcomes</h3>
 * <ul>
 *   <li><b>item</b> — yields {@code result}. Core optional.</li>
 *   <li><b>transform</b> — yields {@code result}; needs a declared core.</li>
 *   <li><b>giant_baby</b> — needs an MCA baby as core that is not already
 *       marked as a giant baby.</li>
 *   <li><b>ancient_giant_iron_golem</b> — no extra requirements.</li>
 *   <li><b>annihilator_upgrade</b> — needs a Divinium Annihilator one
 *       {@code level} below the target (target 2..5) as core.</li>
 * </ul>
 *
 * {@link #CODEC} applies validation; {@link #matches} the combined matching.
 */
public record CelestialForgeRecipe(
        java.util.Optional<RitualIngredient> core,
        java.util.List<Offering> offerings,
        int durationTicks,
        Outcome outcome,
        int priority,
        int color) {

    /** Number of pylons around the core. */
    public static final int PYLON_COUNT = 4;

    /** Ingredient slots of each pylon. */
    public static final int PYLON_SLOTS = 9;

    /** Items per slot. */
    public static final int SLOT_CAPACITY = 64;

    /** Colour used when the ritual doesn't declare its own. */
    public static final int DEFAULT_COLOR = 0xFF5FD9;

    /** {@code "#RRGGBB"} → opaque RGB (leading {@code #} optional). */
    private static final Codec<Integer> COLOR_CODEC = Codec.STRING.comapFlatMap(text -> {
        // The leading # is optional. Parsing is base 16 and the value is then masked to 24 bits,
        // so "#FF5FD9" gives 0xFF5FD9 and "7F112233" keeps only 0x112233. Text above 0x7FFFFFFF,
        // such as "FFFFFFFF", does not fit an int and becomes a decode error.
        String hex = text.startsWith("#") ? text.substring(1) : text;
        try {
            return DataResult.success(Integer.parseInt(hex, 16) & 0xFFFFFF);
        } catch (NumberFormatException exception) {
            return DataResult.error(() -> "Invalid colour '" + text + "', expected #RRGGBB");
        }
    }, value -> String.format(java.util.Locale.ROOT, "#%06X", value & 0xFFFFFF));

    /**
     * An offering: an ingredient (matching) and its <b>total</b> count on
     * a single pylon (1..{@link #PYLON_SLOTS} × {@link #SLOT_CAPACITY}),
     * spread over any of that pylon's slots.
     */
    public record Offering(RitualIngredient ingredient, int count) {
        private static final Codec<Offering> RAW = RecordCodecBuilder.create(instance -> instance.group(
                ResourceLocation.CODEC.optionalFieldOf("item").forGetter(offering -> offering.ingredient().item()),
                ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(offering -> offering.ingredient().tag()),
                Codec.intRange(1, PYLON_SLOTS * SLOT_CAPACITY)
                        .optionalFieldOf("count", 1).forGetter(Offering::count)
        ).apply(instance, (item, tag, count) -> new Offering(new RitualIngredient(item, tag), count)));

        /**
         * The raw codec reads item and tag as independently optional. The exactly-one rule is
         * enforced here, on decode only, because encoding passes straight through.
         */
        public static final Codec<Offering> CODEC = RAW.flatXmap(offering -> {
            boolean hasItem = offering.ingredient().item().isPresent();
            boolean hasTag = offering.ingredient().tag().isPresent();
            // Equality rejects both cases at once: neither field given, or both given.
            if (hasItem == hasTag) {
                return DataResult.error(() -> "Celestial Forge offering must define exactly one of 'item' or 'tag'");
            }
            return DataResult.success(offering);
        }, DataResult::success);
    }

    /**
     * A missing offerings list defaults to empty and a missing priority to 0. duration_ticks and
     * outcome are required.
     */
    private static final Codec<CelestialForgeRecipe> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RitualIngredient.CODEC.optionalFieldOf("core").forGetter(CelestialForgeRecipe::core),
            Offering.CODEC.listOf()
                    .optionalFieldOf("offerings", java.util.List.of()).forGetter(CelestialForgeRecipe::offerings),
            Codec.intRange(20, 72000).fieldOf("duration_ticks").forGetter(CelestialForgeRecipe::durationTicks),
            Outcome.CODEC.fieldOf("outcome").forGetter(CelestialForgeRecipe::outcome),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(CelestialForgeRecipe::priority),
            COLOR_CODEC.optionalFieldOf("color", DEFAULT_COLOR).forGetter(CelestialForgeRecipe::color)
    ).apply(instance, CelestialForgeRecipe::new));

    /**
     * Validation runs only when decoding. Records built in code skip these checks.
     */
    public static final Codec<CelestialForgeRecipe> CODEC = RAW_CODEC.flatXmap(CelestialForgeRecipe::validate, DataResult::success);

    private static DataResult<CelestialForgeRecipe> validate(CelestialForgeRecipe recipe) {
        // A ritual with no required core and no offerings would match an empty core over any
        // pylons.
        if (recipe.offerings().isEmpty() && !recipe.requiresCore())
            return DataResult.error(() -> "Celestial Forge ritual needs a core or at least one offering");
        // The outcome's needsCore only forces some core to be present. Transform also needs a
        // declared core ingredient to match against.
        if (Outcome.TRANSFORM.equals(recipe.outcome().type()) && recipe.core().isEmpty())
            return DataResult.error(() -> "Outcome 'transform' needs a 'core'");
        // Each pylon feeds at most one offering, so more offerings than pylons could never be
        // assigned.
        if (recipe.offerings().size() > PYLON_COUNT)
            return DataResult.error(() -> "Celestial Forge ritual has " + recipe.offerings().size()
                    + " offerings, but there are only " + PYLON_COUNT + " pylons (one ingredient per pylon)");
        return DataResult.success(recipe);
    }

    /** Whether it requires a core: either it declares it or the outcome needs it. */
    public boolean requiresCore() {
        return core.isPresent() || outcome.needsCore();
    }

    /**
     * Whether the core and the pylon contents satisfy this ritual: the core
     * must match and every offering must be placed on its own pylon.
     */
    public boolean matches(ItemStack coreStack, List<? extends List<ItemStack>> pylons) {
        // The cheap core test runs first; the backtracking pylon search only runs if it passes.
        return coreMatches(coreStack) && assign(pylons) != null;
    }

    /**
     * The core part of {@link #matches}: a required core must be a single
     * matching item the outcome accepts; otherwise the core must be empty.
     */
    public boolean coreMatches(ItemStack coreStack) {
        // A required core must be exactly one item. With no declared ingredient, any single item
        // the outcome accepts will do. When no core is required, any item on the core blocks the
        // ritual.
        if (requiresCore())
            return !coreStack.isEmpty() && coreStack.getCount() == 1
                    && (core.isEmpty() || core.get().matches(coreStack))
                    && outcome.acceptsCore(coreStack);
        return coreStack.isEmpty();
    }

    /**
     * Distributes the offerings over the pylons: for each pylon, the index
     * of the offering it feeds, or {@code -1} if it feeds none. Returns
     * {@code null} if the offerings cannot all be covered.
     */
    public int[] assign(List<? extends List<ItemStack>> pylons) {
        // The result always has PYLON_COUNT entries, even when fewer pylon lists are given. Unused
        // pylons stay -1.
        int[] byPylon = new int[PYLON_COUNT];
        java.util.Arrays.fill(byPylon, -1);
        // With no offerings the search succeeds at once and returns all -1, not null.
        return place(pylons, 0, byPylon) ? byPylon : null;
    }

    /**
     * Depth-first backtracking over offerings in declared order. First-fit alone can fail: if
     * offering 0 is a tag found on pylons 0 and 1 and offering 1 is only on pylon 0, undoing lets
     * offering 0 move to pylon 1. With 4 pylons there are at most 4! branches.
     */
    private boolean place(List<? extends List<ItemStack>> pylons, int offering, int[] byPylon) {
        if (offering == offerings.size())
            return true;
        Offering wanted = offerings.get(offering);
        // Pylon lists beyond PYLON_COUNT are ignored, and a shorter list leaves fewer candidate
        // pylons.
        for (int p = 0; p < PYLON_COUNT && p < pylons.size(); p++) {
            // Surplus items are allowed. The count covers every matching stack on the pylon, so
            // two offerings never share one pylon.
            if (byPylon[p] < 0 && count(pylons.get(p), wanted.ingredient()) >= wanted.count()) {
                byPylon[p] = offering;
                if (place(pylons, offering + 1, byPylon))
                    return true;
                byPylon[p] = -1; // it didn't fit downstream: try the next pylon
            }
        }
        return false;
    }

    /** Total count of the stacks that match the ingredient. */
    public static int count(List<ItemStack> items, RitualIngredient ingredient) {
        int total = 0;
        for (ItemStack stack : items)
            if (!stack.isEmpty() && ingredient.matches(stack))
                total += stack.getCount();
        return total;
    }

    /**
     * Specificity for the cases in which several recipes match: requiring a
     * core wins, then more offerings, then more total volume (core at 2^40,
     * offering count at 2^32).
     */
    public long specificity() {
        // The offering total is at most 4 × 576 = 2304, well below 2^32, and the offering count is
        // at most 4. The three tiers therefore never overlap: a core plus counts 10 and 5 gives
        // 2^40 + 2·2^32 + 15.
        long total = 0;
        for (Offering offering : offerings)
            total += offering.count();
        return ((requiresCore() ? 1L << 40 : 0L)) + ((long) offerings.size() << 32) + total;
    }

    /** What the ritual yields; see the class javadoc. */
    public record Outcome(String type, Optional<RitualResult> result, int level) {
        public static final String ITEM = "item";
        public static final String GIANT_BABY = "giant_baby";
        public static final String ANCIENT_GIANT_IRON_GOLEM = "ancient_giant_iron_golem";
        public static final String ANNIHILATOR_UPGRADE = "annihilator_upgrade";
        public static final String TRANSFORM = "transform";

        /**
         * level is limited to 0..5 and defaults to 0. Only annihilator_upgrade reads it.
         */
        private static final Codec<Outcome> RAW = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(Outcome::type),
                RitualResult.CODEC.optionalFieldOf("result").forGetter(Outcome::result),
                Codec.intRange(0, 5).optionalFieldOf("level", 0).forGetter(Outcome::level)
        ).apply(instance, Outcome::new));

        public static final Codec<Outcome> CODEC = RAW.flatXmap(Outcome::validate, DataResult::success);

        private static DataResult<Outcome> validate(Outcome outcome) {
            // Types must match these strings exactly, case included. Anything else is rejected.
            return switch (outcome.type()) {
                case ITEM -> outcome.result().isPresent() ? DataResult.success(outcome)
                        : DataResult.error(() -> "Outcome 'item' needs a 'result'");
                case TRANSFORM -> outcome.result().isPresent() ? DataResult.success(outcome)
                        : DataResult.error(() -> "Outcome 'transform' needs a 'result'");
                case GIANT_BABY, ANCIENT_GIANT_IRON_GOLEM -> DataResult.success(outcome);
                // Together with the 0..5 range, this limits the upgrade target to 2..5.
                case ANNIHILATOR_UPGRADE -> outcome.level() >= 2 ? DataResult.success(outcome)
                        : DataResult.error(() -> "Outcome 'annihilator_upgrade' needs a 'level' from 2 to 5");
                default -> DataResult.error(() -> "Unknown Celestial Forge outcome '" + outcome.type() + "'");
            };
        }

        /** Whether this outcome needs a core even when the ritual declares none. */
        boolean needsCore() {
            // item and ancient_giant_iron_golem never force a core. For them a core is required
            // only when the ritual declares one.
            return GIANT_BABY.equals(type) || ANNIHILATOR_UPGRADE.equals(type) || TRANSFORM.equals(type);
        }

        /** Does this core (a single one) fit? */
        boolean acceptsCore(ItemStack core) {
            return switch (type) {
                case GIANT_BABY -> McaDivineBloodlineCompat.isMcaBabyItem(core)
                        && !McaDivineBloodlineCompat.isMarkedGiantBaby(core)
                        && core.getCount() == 1;
                // A target of level L takes an annihilator at level L−1 as core, for example a
                // level 2 core for target 3.
                case ANNIHILATOR_UPGRADE -> core.is(ModItems.DIVINIUM_ANNIHILATOR.get())
                        && DiviniumAnnihilatorItem.getLevel(core) == this.level - 1;
                // item, transform and the golem accept any core that passed the ingredient check.
                default -> true;
            };
        }

        /** The stack this outcome would produce, or empty if it produces none. */
        public ItemStack previewStack() {
            return switch (type) {
                case ITEM, TRANSFORM -> result.map(RitualResult::createStack).orElse(ItemStack.EMPTY);
                // The stack comes from level alone; any result is ignored.
                case ANNIHILATOR_UPGRADE -> DiviniumAnnihilatorItem.withLevel(level);
                // giant_baby and the golem yield no item stack to preview.
                default -> ItemStack.EMPTY;
            };
        }
    }
}
