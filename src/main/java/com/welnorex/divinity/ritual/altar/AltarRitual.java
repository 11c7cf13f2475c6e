/*
 * Decodes one Divine Altar rite from data and decides whether the altar's current contents satisfy
 * it. RAW_CODEC reads the fields with defaults, then validate resolves an unset pillar count to 4
 * or 8 and rejects inconsistent combinations, so a decoded ritual always has a circle of 4 or 8.
 * At run time, matches checks the circle, then the heart, then runs a bipartite matching that
 * gives each offering its own in-circle pillar. specificity ranks competing rites, and the nested
 * Offering, Conditions and Outcome records carry their own codecs, validation and world checks.
 */
package com.welnorex.divinity.ritual.altar;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One Divine Altar rite, as data: the heart and pillar offerings it needs, the conditions it
 * runs under, and what the altar gives back.
 */
public record AltarRitual(
        Optional<RitualIngredient> heart,
        boolean keepHeart,
        int heartCount,
        int pillars,
        List<Offering> offerings,
        int durationTicks,
        int experienceLevels,
        Conditions conditions,
        Outcome outcome,
        Optional<RitualEncounterDefinition> encounter,
        int priority,
        int color
) {

    /**
     * 576 (nine stacks of 64), the upper bound the offering codec accepts for a single offering's
     * count.
     */
    public static final int MAX_COUNT = 64 * 9;

    /** The colour a ritual wears when it sets none. */
    public static final int DEFAULT_COLOR = 0xffd36b;

    /**
     * Item tag key under the divinity namespace, built against the item registry.
     */
    public static final TagKey<Item> STACKS_ON_ALTAR = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "gems"));

    /**
     * Authored as {@code "#RRGGBB"}. The leading {@code #} may be left out, and either case of hex
     * digits is accepted.
     */
    public static final Codec<Integer> COLOR_CODEC = Codec.STRING
            .comapFlatMap(text -> {
                // Only one leading '#' is stripped, so "#FFD36B" and "ffd36b" both parse to
                // 0xffd36b.
                String hex = text.startsWith("#") ? text.substring(1) : text;
                try {
                    // The mask keeps only the low 24 bits, so extra leading hex digits are
                    // dropped: "1FFD36B" decodes to 0xffd36b.
                    return DataResult.success(Integer.parseInt(hex, 16) & 0xffffff);
                } catch (NumberFormatException exception) {
                    // The error quotes the text as authored, '#' included; encoding always writes
                    // six upper-case digits after '#'.
                    return DataResult.error(() -> "Invalid colour '" + text + "', expected #RRGGBB");
                }
            }, colour -> String.format(Locale.ROOT, "#%06X", colour & 0xffffff));

    /**
     * Only duration_ticks and outcome are required. pillars defaults to 0, which validate reads as
     * "choose for me", and heart_count defaults to 1 within 1 to 64.
     */
    private static final Codec<AltarRitual> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RitualIngredient.CODEC.optionalFieldOf("heart").forGetter(AltarRitual::heart),
            Codec.BOOL.optionalFieldOf("keep_heart", false).forGetter(AltarRitual::keepHeart),
            Codec.intRange(1, 64).optionalFieldOf("heart_count", 1).forGetter(AltarRitual::heartCount),
            Codec.INT.optionalFieldOf("pillars", 0).forGetter(AltarRitual::pillars),
            Offering.CODEC.listOf().optionalFieldOf("offerings", List.of()).forGetter(AltarRitual::offerings),
            Codec.intRange(40, 72000).fieldOf("duration_ticks").forGetter(AltarRitual::durationTicks),
            Codec.intRange(0, 100).optionalFieldOf("experience_levels", 0).forGetter(AltarRitual::experienceLevels),
            Conditions.CODEC.optionalFieldOf("conditions", Conditions.NONE).forGetter(AltarRitual::conditions),
            Outcome.CODEC.fieldOf("outcome").forGetter(AltarRitual::outcome),
            RitualEncounterDefinition.CODEC.optionalFieldOf("encounter").forGetter(AltarRitual::encounter),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(AltarRitual::priority),
            COLOR_CODEC.optionalFieldOf("color", DEFAULT_COLOR).forGetter(AltarRitual::color)
    ).apply(instance, AltarRitual::new));

    /**
     * flatXmap runs validate only when decoding; encoding passes the record through unchanged.
     */
    public static final Codec<AltarRitual> CODEC = RAW_CODEC.flatXmap(AltarRitual::validate, DataResult::success);

    private static DataResult<AltarRitual> validate(AltarRitual ritual) {
        // A rite with neither a heart nor any offering would match an altar with an empty bowl and
        // no offerings, so it is refused.
        if (ritual.heart().isEmpty() && ritual.offerings().isEmpty()) {
            return DataResult.error(() -> "Divine Altar ritual needs a heart or at least one offering");
        }

        // Without an explicit circle, four pillars serve up to four offerings, eight serve more.
        int pillars = ritual.pillars();
        if (pillars == 0) {
            // With pillars unset, 3 offerings resolve to a 4-pillar circle and 5 offerings to an
            // 8-pillar circle.
            pillars = ritual.offerings().size() <= 4 ? 4 : 8;
        }
        // Catches an explicit value such as 6 or 2; the resolved 4 or 8 always passes.
        if (pillars != 4 && pillars != 8) {
            // Copied into an effectively final local so the error lambda can capture it.
            int asked = pillars;
            return DataResult.error(() -> "Divine Altar ritual 'pillars' must be 4 or 8, not " + asked);
        }
        // One pillar, one ingredient.
        if (ritual.offerings().size() > pillars) {
            // Same capture reason: pillars was reassigned, so the lambda cannot read it directly.
            int circle = pillars;
            return DataResult.error(() -> "Divine Altar ritual has " + ritual.offerings().size()
                    + " offerings, but its circle has only " + circle + " pillars (one ingredient per pillar)");
        }

        // keep_heart and heart_count above 1 have no meaning without a heart, so each is rejected
        // on its own.
        if (ritual.keepHeart() && ritual.heart().isEmpty()) {
            return DataResult.error(() -> "'keep_heart' needs a 'heart'");
        }
        if (ritual.heartCount() > 1 && ritual.heart().isEmpty()) {
            return DataResult.error(() -> "'heart_count' needs a 'heart'");
        }
        // A new record is built only when pillars was resolved from 0. Afterwards every decoded
        // ritual has pillars of exactly 4 or 8.
        return DataResult.success(pillars == ritual.pillars() ? ritual : new AltarRitual(
                ritual.heart(), ritual.keepHeart(), ritual.heartCount(), pillars, ritual.offerings(),
                ritual.durationTicks(), ritual.experienceLevels(), ritual.conditions(), ritual.outcome(),
                ritual.encounter(), ritual.priority(), ritual.color()));
    }

    /** Whether the rite uses the whole eight-pillar circle. */
    public boolean isMajor() {
        // After validation pillars is 4 or 8, so this is true only for the eight-pillar circle.
        return pillars >= 8;
    }

    public boolean retired() {
        return outcome.retired();
    }

    /**
     * The whole rite against the altar: not retired, its circle standing, the heart in place and
     * every offering placed on its own pillar. {@code circle} marks which pillars stand.
     */
    public boolean matches(ItemStack heartStack, List<? extends List<ItemStack>> offeringStacks, boolean[] circle) {
        // The checks short-circuit in order, so the matching in assign runs only once the circle
        // and heart pass.
        return !retired()
                && circleStands(circle)
                && heartMatches(heartStack)
                && assign(offeringStacks) != null;
    }

    /** Every pillar seat of this rite's circle has a standing pillar. */
    public boolean circleStands(boolean[] circle) {
        // All eight seats are scanned, and AltarSanctuary.inCircle decides which belong to this
        // rite's circle.
        for (int p = 0; p < 8; p++) {
            // A seat past the end of the circle array counts as not standing, so a short array
            // fails any rite whose circle reaches that seat.
            if (AltarSanctuary.inCircle(p, pillars) && (p >= circle.length || !circle[p])) {
                return false;
            }
        }
        return true;
    }

    /** The heart is the right item and there are at least {@code heartCount} of it. */
    public boolean heartMatches(ItemStack heartStack) {
        // The count rule applies only when a heart is required. A rite with no heart is settled by
        // heartIs alone, which demands an empty bowl.
        return heartIs(heartStack) && (heart.isEmpty() || heartStack.getCount() >= heartCount);
    }

    /** The heart is the right item, ignoring count; a ritual with no heart wants the bowl empty. */
    public boolean heartIs(ItemStack heartStack) {
        if (heart.isEmpty()) {
            return heartStack.isEmpty();
        }
        // An empty stack never matches a required heart, whatever the ingredient would say.
        return !heartStack.isEmpty() && heart.get().matches(heartStack);
    }

    /**
     * For each pillar, the index of the offering it satisfies (-1 for none), or {@code null} when
     * not every offering can be given its own in-circle pillar.
     */
    public int[] assign(List<? extends List<ItemStack>> offeringStacks) {
        // Indexed by pillar and holding the offering index placed there, with -1 for a free seat.
        int[] used = new int[8];
        Arrays.fill(used, -1);

        // fits[o][p] is true when pillar p is in the circle and holds enough of offering o.
        boolean[][] fits = capable(offeringStacks);

        // Kuhn's augmenting paths: if an earlier offering is blocking, find it another pillar.
        for (int offering = 0; offering < offerings.size(); offering++) {
            // Each offering gets a fresh visited array, as Kuhn's method requires. Example:
            // offering 0 fits pillars 0 and 1, and offering 1 fits only pillar 0. Offering 0 takes
            // pillar 0. Offering 1 then visits pillar 0 and recurses into offering 0, which moves
            // to free pillar 1, leaving used[0]=1 and used[1]=0. Any offering left without a path
            // makes the whole rite fail.
            if (!augment(offering, fits, used, new boolean[8])) {
                return null;
            }
        }
        return used;
    }

    /** The largest partial assignment of offerings to pillars. */
    public int[] bestAssignment(List<? extends List<ItemStack>> offeringStacks) {
        // Same matching as assign, but an offering that finds no path is simply left out, so the
        // result can hold fewer placements than there are offerings.
        int[] used = new int[8];
        Arrays.fill(used, -1);

        boolean[][] fits = capable(offeringStacks);

        for (int offering = 0; offering < offerings.size(); offering++) {
            // A failed augment leaves used untouched, so later offerings still get their chance at
            // a seat.
            augment(offering, fits, used, new boolean[8]);
        }
        return used;
    }

    private boolean[][] capable(List<? extends List<ItemStack>> offeringStacks) {
        // Eight columns per row, matching the length of used that augment iterates over.
        boolean[][] fits = new boolean[offerings.size()][8];
        for (int offering = 0; offering < offerings.size(); offering++) {
            Offering wanted = offerings.get(offering);
            // Pillars beyond the supplied list are never written and stay false.
            for (int pillar = 0; pillar < 8 && pillar < offeringStacks.size(); pillar++) {
                List<ItemStack> stacks = offeringStacks.get(pillar);
                // A null pillar list never fits. Matching stacks on one pillar are summed, so two
                // stacks of 3 satisfy a count of 5.
                fits[offering][pillar] = AltarSanctuary.inCircle(pillar, pillars)
                        && stacks != null
                        && count(stacks, wanted.ingredient()) >= wanted.count();
            }
        }
        return fits;
    }

    /**
     * Tries each fitting, unvisited pillar. A free pillar is taken at once. An occupied one is
     * taken only if its current offering can be moved elsewhere by recursion. visited stops a
     * pillar from being revisited within one search, which bounds the recursion.
     */
    public static boolean augment(int offering, boolean[][] fits, int[] used, boolean[] visited) {
        for (int pillar = 0; pillar < used.length; pillar++) {
            if (!fits[offering][pillar] || visited[pillar]) {
                continue;
            }
            visited[pillar] = true;
            // The recursive call may reassign used entries for other pillars before this pillar is
            // overwritten with the new offering.
            if (used[pillar] < 0 || augment(used[pillar], fits, used, visited)) {
                used[pillar] = offering;
                return true;
            }
        }
        return false;
    }

    public static int count(List<ItemStack> stacks, RitualIngredient ingredient) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty() && ingredient.matches(stack)) {
                // Adds whole stack sizes; empty stacks are skipped before the ingredient is asked.
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * A ranking key: a heart weighs most, then a full circle, then the number of offerings, then
     * the total count asked for.
     */
    public long specificity() {
        // The fields sit in separate bit ranges, so a higher criterion always outranks any sum of
        // the lower ones.
        long weight = heart.isPresent() ? 1L << 42 : 0;
        weight += isMajor() ? 1L << 40 : 0;
        // At most 8 offerings shift to 8·2^32 = 2^35, which stays below the 2^40 circle bit.
        weight += (long) offerings.size() << 32;
        for (Offering offering : offerings) {
            // Counts add at most 8 × 576 = 4608, far under 2^32. Example: heart, four-pillar
            // circle, counts 1+1+2+3 gives 2^42 + 4·2^32 + 7.
            weight += offering.count();
        }
        return weight;
    }

    public record Offering(RitualIngredient ingredient, int count) {
        /**
         * item and tag are read as separate optional keys and packed into one RitualIngredient.
         */
        private static final Codec<Offering> RAW = RecordCodecBuilder.create(instance -> instance.group(
                ResourceLocation.CODEC.optionalFieldOf("item").forGetter(offering -> offering.ingredient().item()),
                ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(offering -> offering.ingredient().tag()),
                Codec.intRange(1, MAX_COUNT).optionalFieldOf("count", 1).forGetter(Offering::count)
        ).apply(instance, (item, tag, count) -> new Offering(new RitualIngredient(item, tag), count)));

        /**
         * The XOR accepts exactly one of the two and rejects both or neither.
         */
        public static final Codec<Offering> CODEC = RAW.flatXmap(
                offering -> offering.ingredient().item().isPresent() ^ offering.ingredient().tag().isPresent()
                        ? DataResult.success(offering)
                        : DataResult.error(() -> "Divine Altar offering must define exactly one of 'item' or 'tag'"),
                DataResult::success);
    }

    public record Conditions(
            Optional<String> time,
            Optional<String> weather,
            boolean sky,
            List<ResourceLocation> dimensions
    ) {
        /**
         * Used as the default when a ritual has no conditions block. It places no time, weather,
         * sky or dimension limit.
         */
        public static final Conditions NONE = new Conditions(Optional.empty(), Optional.empty(), false, List.of());

        private static final Codec<Conditions> RAW = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("time").forGetter(Conditions::time),
                Codec.STRING.optionalFieldOf("weather").forGetter(Conditions::weather),
                Codec.BOOL.optionalFieldOf("sky", false).forGetter(Conditions::sky),
                ResourceLocation.CODEC.listOf().optionalFieldOf("dimensions", List.of()).forGetter(Conditions::dimensions)
        ).apply(instance, Conditions::new));

        /**
         * As with the ritual codec, validation runs on decode only.
         */
        public static final Codec<Conditions> CODEC = RAW.flatXmap(Conditions::validate, DataResult::success);

        private static DataResult<Conditions> validate(Conditions conditions) {
            // Matching is exact and case-sensitive, so "Night" is rejected.
            if (conditions.time().isPresent() && !java.util.List.of("day", "night").contains(conditions.time().get())) {
                return DataResult.error(() -> "Condition 'time' must be \"day\" or \"night\"");
            }
            if (conditions.weather().isPresent() && !java.util.List.of("clear", "rain", "thunder").contains(conditions.weather().get())) {
                return DataResult.error(() -> "Condition 'weather' must be \"clear\", \"rain\" or \"thunder\"");
            }
            return DataResult.success(conditions);
        }

        /** Night by the day clock: ticks 12542 to 23459 of each day. */
        public static boolean isNight(Level level) {
            // floorMod keeps the result in 0 to 23999 even if the day time is negative.
            long timeOfDay = Math.floorMod(level.getDayTime(), 24000L);
            return timeOfDay >= 12542L && timeOfDay <= 23459L;
        }

        public boolean timeOk(Level level) {
            // A "day" condition passes exactly when isNight is false.
            return time.isEmpty() || "night".equals(time.get()) == isNight(level);
        }

        public boolean weatherOk(Level level) {
            if (weather.isEmpty()) {
                return true;
            }
            // validate leaves only three values possible, so default covers "clear", meaning no
            // rain.
            return switch (weather.get()) {
                case "thunder" -> level.isThundering();
                case "rain" -> level.isRaining();
                default -> !level.isRaining();
            };
        }

        public boolean dimensionOk(Level level) {
            // An empty list allows any dimension.
            return dimensions.isEmpty() || dimensions.contains(level.dimension().location());
        }

        /** The dimension requirement as display text. */
        public Component dimensionText() {
            // The lone-overworld case gets its own text. Any other list is joined by path only, so
            // namespaces are dropped and an empty list yields an empty name string.
            if (dimensions.size() == 1 && dimensions.get(0).equals(Level.OVERWORLD.location())) {
                return Component.translatable("gui.divinity.divine_altar.condition.overworld");
            }
            StringBuilder names = new StringBuilder();
            for (ResourceLocation id : dimensions) {
                if (!names.isEmpty()) {
                    names.append(", ");
                }
                names.append(id.getPath());
            }
            return Component.translatable("gui.divinity.divine_altar.condition.dimension", names.toString());
        }
    }

    /**
     * What an Altar ritual gives back, by type.
     *
     * <p>The retired types ({@code set_time}, {@code weather}) still decode, but they can never be
     * invoked: an Altar rite that claims one resolves as {@link #retired()}.
     */
    public record Outcome(
            String type,
            List<RitualResult> results,
            int radius,
            int height,
            int durationTicks,
            String stage
    ) {
        public static final String ITEM = "item";
        public static final String REVIVE_SPECTATORS = "revive_spectators";
        public static final String ABYSS_GATE = "abyss_gate";
        public static final String ASCENSION = "ascension";
        /**
         * Default radius for ascension when none is authored; abyss_gate takes AbyssRift's default
         * and every other type takes 8.
         */
        public static final int ASCENSION_DEFAULT_RADIUS = 6;

        /**
         * Types that decode but resolve as retired and are never possible.
         */
        private static final List<String> RETIRED = List.of("set_time", "weather");

        /**
         * The radius getter always wraps the value, so encoding writes radius even when it came
         * from a default.
         */
        private static final Codec<Outcome> RAW = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(Outcome::type),
                RitualResult.CODEC.listOf().optionalFieldOf("results", List.of()).forGetter(Outcome::results),
                Codec.intRange(1, AbyssRift.MAX_RADIUS).optionalFieldOf("radius").forGetter(outcome -> Optional.of(outcome.radius())),
                Codec.intRange(AbyssRift.MIN_HEIGHT, AbyssRift.MAX_HEIGHT).optionalFieldOf("height", AbyssRift.DEFAULT_HEIGHT).forGetter(Outcome::height),
                Codec.INT.optionalFieldOf("duration_ticks", AbyssRift.DEFAULT_TICKS).forGetter(Outcome::durationTicks),
                Codec.STRING.optionalFieldOf("stage", "").forGetter(Outcome::stage)
        ).apply(instance, (type, results, radius, height, durationTicks, stage) -> new Outcome(
                type, results, radius.orElse(ABYSS_GATE.equals(type) ? AbyssRift.DEFAULT_RADIUS
                : ASCENSION.equals(type) ? ASCENSION_DEFAULT_RADIUS : 8),
                height, durationTicks, stage)));

        public static final Codec<Outcome> CODEC = RAW.flatXmap(Outcome::validate, DataResult::success);

        private static DataResult<Outcome> validate(Outcome outcome) {
            // Retired types skip every per-type check.
            if (RETIRED.contains(outcome.type())) {
                return DataResult.success(outcome);
            }
            return switch (outcome.type()) {
                // An item outcome must list 1 to 4 results.
                case ITEM -> outcome.results().isEmpty() || outcome.results().size() > 4
                        ? DataResult.error(() -> "Outcome 'item' needs one to four 'results'")
                        : DataResult.success(outcome);
                case REVIVE_SPECTATORS -> DataResult.success(outcome);
                // An absent or unrecognised stage reads as MORTAL and fails here. The radius is
                // further capped at 8 for ascension, below the codec's general
                // AbyssRift.MAX_RADIUS bound.
                case ASCENSION -> outcome.ascensionStage() == AscensionStage.MORTAL
                        ? DataResult.error(() -> "Outcome 'ascension' needs a 'stage': \"deity\", \"creativity\" or \"true_deity\", not '" + outcome.stage() + "'")
                        : outcome.radius() > 8
                        ? DataResult.error(() -> "Outcome 'ascension': 'radius' must be 1 to 8, not " + outcome.radius())
                        : DataResult.success(outcome);
                // The error text names 300 as the lower bound, while the check uses
                // AbyssRift.MIN_TICKS.
                case ABYSS_GATE -> outcome.durationTicks() < AbyssRift.MIN_TICKS || outcome.durationTicks() > AbyssRift.MAX_TICKS
                        ? DataResult.error(() -> "Outcome 'abyss_gate': 'duration_ticks' must be 300 to " + AbyssRift.MAX_TICKS + ", not " + outcome.durationTicks())
                        : DataResult.success(outcome);
                // Any type not listed above is refused, so a misspelt type fails to decode.
                default -> DataResult.error(() -> "Unknown Divine Altar outcome '" + outcome.type() + "'");
            };
        }

        /**
         * The stage field, read as a {@link AscensionStage}. An unknown or absent stage reads as
         * {@link AscensionStage#MORTAL}, which {@link #validate} refuses for an ascension outcome.
         */
        public AscensionStage ascensionStage() {
            // Matching is exact and case-sensitive, so "Deity" reads as MORTAL.
            return switch (stage) {
                case "deity" -> AscensionStage.DEITY;
                case "creativity" -> AscensionStage.CREATIVITY;
                case "true_deity" -> AscensionStage.TRUE_DEITY;
                default -> AscensionStage.MORTAL;
            };
        }

        public boolean isAscension() {
            return ASCENSION.equals(type);
        }

        public boolean retired() {
            return RETIRED.contains(type);
        }

        public List<ItemStack> resultStacks() {
            // Results whose created stack is empty are dropped, so this list can be shorter than
            // results.
            return results.stream().map(RitualResult::createStack).filter(stack -> !stack.isEmpty()).toList();
        }

        /** Whether the world allows this outcome at all, regardless of who invokes it. */
        public boolean possibleIn(ServerLevel level) {
            if (retired()) {
                return false;
            }
            // An item rite whose every result yields an empty stack is impossible.
            if (ITEM.equals(type)) {
                return !resultStacks().isEmpty();
            }
            if (ABYSS_GATE.equals(type)) {
                // The abyss dimension must be loaded on the server, the rite must not already be
                // inside it, and the current dimension type must have no ceiling.
                return level.getServer().getLevel(AbyssDimensions.THE_ABYSS) != null
                        && !level.dimension().equals(AbyssDimensions.THE_ABYSS)
                        && !level.dimensionType().hasCeiling();
            }
            return true;
        }
    }
}
