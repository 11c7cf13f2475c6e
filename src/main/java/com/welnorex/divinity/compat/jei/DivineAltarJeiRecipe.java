/*
 * Turns one AltarRitual into the lists the altar category draws. all() reads the rituals from the
 * registries of the current client connection, and the other methods expand the heart, each
 * offering and the results into ItemStacks through resolve, which gives one stack for an item id
 * and one per member for a tag. offerings() and counts() are parallel lists, and counts keeps the
 * true amounts that the capped stacks cannot show. notes() builds the text shown on result
 * tooltips or the output hover.
 */
package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.ritual.altar.AltarRitual;
import com.welnorex.divinity.ritual.altar.AltarRitualRegistries;
import com.welnorex.divinity.ritual.altar.RitualIngredient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Display-only view of one {@link AltarRitual} for JEI: the heart as placed on the altar, each
 * pillar's alternatives (tags expanded), and the creation.
 */
public record DivineAltarJeiRecipe(ResourceLocation id, AltarRitual ritual) {

    /** Every ritual registered in the current client's world/server, sorted by id. */
    public static List<DivineAltarJeiRecipe> all() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection there are no synced registries to read, so the altar category gets
        // no recipes.
        if (connection == null) {
            return List.of();
        }
        List<DivineAltarJeiRecipe> recipes = new ArrayList<>();
        for (var entry : AltarRitualRegistries.sorted(connection.registryAccess())) {
            recipes.add(new DivineAltarJeiRecipe(entry.getKey().location(), entry.getValue()));
        }
        // Stable page order by id.
        recipes.sort((a, b) -> a.id().toString().compareTo(b.id().toString()));
        return List.copyOf(recipes);
    }

    public Component displayName() {
        return AltarRitualRegistries.ritualName(id, ritual);
    }

    public List<ItemStack> heart() {
        // No heart gives an empty list, which the category reads as no central slot; the heart
        // count is used as given, with no 99 cap.
        return ritual.heart().map(heart -> resolve(heart, ritual.heartCount())).orElseGet(List::of);
    }

    /** One alternative list per pillar offering. */
    public List<List<ItemStack>> offerings() {
        List<List<ItemStack>> slots = new ArrayList<>();
        for (AltarRitual.Offering offering : ritual.offerings()) {
            // Counts above a stack's display range are shown as a single item.
            slots.add(resolve(offering.ingredient(), offering.count() > 99 ? 1 : offering.count()));
        }
        return slots;
    }

    /** Per-offering item counts, parallel to {@link #offerings()} (drawn as slot overlays). */
    public List<Integer> counts() {
        // Unlike offerings(), these counts are not capped, so an offering of 250 stays 250 here
        // while its slot stack holds 1.
        return ritual.offerings().stream().map(AltarRitual.Offering::count).toList();
    }

    public List<ItemStack> results() {
        return ritual.outcome().resultStacks();
    }

    /** Text annotations for the output area: outcome effects plus conditions and encounters. */
    public List<Component> notes() {
        List<Component> notes = new ArrayList<>();
        AltarRitual.Outcome outcome = ritual.outcome();
        // The else-if chain adds at most one outcome line; the abyss duration uses whole-second
        // division, so 150 ticks show as 7.
        if ("revive_spectators".equals(outcome.type())) {
            notes.add(Component.translatable("gui.divinity.divine_altar.outcome.revive", outcome.radius()));
        } else if ("abyss_gate".equals(outcome.type())) {
            // Duration is shown in whole seconds.
            notes.add(Component.translatable("gui.divinity.divine_altar.outcome.abyss",
                    outcome.radius(), outcome.durationTicks() / 20));
        } else if (outcome.isAscension()) {
            // The ascension line names this stage and the stage that prerequisiteOf returns for
            // it.
            com.welnorex.divinity.ascension.AscensionStage stage = outcome.ascensionStage();
            notes.add(Component.translatable("gui.divinity.divine_altar.outcome.ascension",
                    com.welnorex.divinity.ascension.AscensionAnnouncer.rankName(stage),
                    com.welnorex.divinity.ascension.AscensionAnnouncer.rankName(
                            com.welnorex.divinity.ascension.DeityAscensionEvents.prerequisiteOf(stage))));
        }
        if (ritual.experienceLevels() > 0) {
            notes.add(Component.translatable("gui.divinity.divine_altar.xp", ritual.experienceLevels()));
        }
        AltarRitual.Conditions conditions = ritual.conditions();
        // Time, weather, open sky and dimensions are gathered apart so they share one line.
        List<Component> worldNotes = new ArrayList<>();
        conditions.time().ifPresent(t -> worldNotes.add(
                Component.translatable("gui.divinity.divine_altar.condition." + t)));
        conditions.weather().ifPresent(w -> worldNotes.add(
                Component.translatable("gui.divinity.divine_altar.condition." + w)));
        if (conditions.sky()) {
            worldNotes.add(Component.translatable("gui.divinity.divine_altar.condition.sky"));
        }
        if (!conditions.dimensions().isEmpty()) {
            worldNotes.add(conditions.dimensionText());
        }
        if (!worldNotes.isEmpty()) {
            Component joined = Component.empty();
            for (int i = 0; i < worldNotes.size(); i++) {
                // The first entry is copied, then each later one is appended after a comma, so
                // entries A, B and C read as A, B, C.
                joined = i == 0 ? worldNotes.get(i).copy() : joined.copy().append(", ").append(worldNotes.get(i));
            }
            notes.add(joined);
        }
        ritual.encounter().ifPresent(encounter -> {
            // An id with no registered entity type falls back to the raw id as literal text.
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(encounter.entity());
            Component name = type.map(EntityType::getDescription)
                    .orElse(Component.literal(encounter.entity().toString()));
            notes.add(Component.translatable("gui.divinity.divine_altar.outcome.encounter", name));
        });
        return notes;
    }

    public double durationSeconds() {
        // At 20 ticks per second, 100 ticks show as 5.0.
        return ritual.durationTicks() / 20.0;
    }

    private static List<ItemStack> resolve(RitualIngredient ingredient, int count) {
        if (ingredient.item().isPresent()) {
            // An id that resolves to air gives an empty alternative list rather than an air stack.
            Item item = BuiltInRegistries.ITEM.get(ingredient.item().get());
            return item == Items.AIR ? List.of() : List.of(new ItemStack(item, count));
        }
        // Reached only without an item id; with no tag either, orElseThrow throws, and a tag with
        // no bound entries gives an empty list.
        TagKey<Item> tag = TagKey.create(Registries.ITEM, ingredient.tag().orElseThrow());
        return BuiltInRegistries.ITEM.getTag(tag)
                .map(entries -> entries.stream().map(holder -> new ItemStack(holder.value(), count)).toList())
                .orElseGet(List::of);
    }
}
