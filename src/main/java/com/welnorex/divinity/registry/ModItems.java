/*
 * Declares the mod's items and queues each one on a NeoForge deferred item register under the
 * divinity namespace. Each field passes a name and a supplier; the supplier builds the Item only
 * when the register fires on the mod event bus, after register(modEventBus) has attached it.
 * Static initializers run in textual order when the class loads, so ITEMS must come first and
 * BOSS_HEADS registers its entries at its own position. Two tool tiers, a reach helper and small
 * property factories are shared by the tool, armor, gem and material entries.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.entity.BossHead;
import com.welnorex.divinity.item.AbyssCompassItem;
import com.welnorex.divinity.item.AlwaysFoilItem;
import com.welnorex.divinity.item.AmplificationAmuletItem;
import com.welnorex.divinity.item.AncientBloodBottleItem;
import com.welnorex.divinity.item.AncientBoneMealItem;
import com.welnorex.divinity.item.AncientSteelArmorItem;
import com.welnorex.divinity.item.AncientSteelBowItem;
import com.welnorex.divinity.item.AnnihilatorCannonItem;
import com.welnorex.divinity.item.AstralGodbladeItem;
import com.welnorex.divinity.item.BedrockKeyItem;
import com.welnorex.divinity.item.BloodyAncientBoneMealItem;
import com.welnorex.divinity.item.BossHeadItem;
import com.welnorex.divinity.item.DiviniumAnnihilatorItem;
import com.welnorex.divinity.item.DiviniumBowItem;
import com.welnorex.divinity.item.EndTreasureCompassItem;
import com.welnorex.divinity.item.GemItem;
import com.welnorex.divinity.item.HigherAscensionAppleItem;
import com.welnorex.divinity.item.SculptorChiselItem;
import com.welnorex.divinity.item.SteleItem;
import com.welnorex.divinity.item.StolenGazeItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Only static state and helpers; loading the class queues every registration, so it must be loaded
 * before the mod bus fires its registry events.
 */
public final class ModItems {
    /**
     * Declared first because each later initializer calls it; a static field read before its own
     * initializer has run would still be null. Each name given to register below becomes the path
     * of a divinity:<name> key, and each name can be registered only once.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("divinity");

    /**
     * Must stay above DIVINIUM_TIER, whose repair-ingredient supplier reads this holder. The tier
     * is built while the class loads, before any item exists, so the supplier defers get() until
     * repair is actually checked.
     */
    public static final DeferredItem<Item> DIVINIUM_INGOT = ITEMS.register("divinium_ingot",
            () -> new Item(new Item.Properties().fireResistant()));

    /**
     * Arguments are, in order: blocks this tier cannot mine (the netherite tag, so it mines what
     * netherite mines), 8192 uses, mining speed 40.0, an attack bonus of 0.0 so the damage numbers
     * passed to createAttributes are used unchanged, enchantability 35, and the lazy repair
     * ingredient.
     */
    public static final Tier DIVINIUM_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            8192,
            40.0F,
            0.0F,
            35,
            () -> Ingredient.of(DIVINIUM_INGOT.get()));

    /**
     * Fixed IDs name the two reach modifiers; every Divinium tool reuses the same pair, and only
     * the main-hand stack's modifiers apply, so at most one copy of each bonus is active.
     */
    private static final ResourceLocation DIVINIUM_ENTITY_REACH_ID =
            ResourceLocation.fromNamespaceAndPath("divinity", "divinium_entity_reach");
    private static final ResourceLocation DIVINIUM_BLOCK_REACH_ID =
            ResourceLocation.fromNamespaceAndPath("divinity", "divinium_block_reach");

    // Copies the given modifiers and adds extra entity and block reach while held in the main hand.
    private static ItemAttributeModifiers withDiviniumReach(ItemAttributeModifiers vanillaAttributes) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        // Copies each tool modifier with its own slot, so attack damage and speed from
        // createAttributes survive; the builder starts empty, and skipping this loop would leave
        // only the reach bonuses.
        for (ItemAttributeModifiers.Entry entry : vanillaAttributes.modifiers())
            builder.add(entry.attribute(), entry.modifier(), entry.slot());
        // ADD_VALUE adds flat to the attribute, so a player's default 3.0 entity reach becomes 6.0
        // while a Divinium tool is in the main hand.
        builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(DIVINIUM_ENTITY_REACH_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        // Same flat addition for block reach: the default 4.5 becomes 9.0.
        builder.add(Attributes.BLOCK_INTERACTION_RANGE,
                new AttributeModifier(DIVINIUM_BLOCK_REACH_ID, 4.5D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        // Returns a new component; the argument is only read.
        return builder.build();
    }

    /**
     * Returns a new Properties on each call, so entries that chain rarity() onto it do not change
     * each other's settings.
     */
    private static Item.Properties divineMaterialProperties() {
        return new Item.Properties().fireResistant();
    }

    /**
     * The block is fetched inside the supplier, so ModBlocks.DIVINE_ALTAR must be registered by
     * the time the item register runs its suppliers.
     */
    public static final DeferredItem<BlockItem> DIVINE_ALTAR =
            ITEMS.register("divine_altar", () -> new BlockItem(ModBlocks.DIVINE_ALTAR.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));

    public static final DeferredItem<BlockItem> DIVINE_ALTAR_PILLAR = ITEMS.register("divine_altar_pillar",
            () -> new BlockItem(ModBlocks.DIVINE_ALTAR_PILLAR.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.RARE)));

    public static final DeferredItem<BlockItem> CELESTIAL_CRUCIBLE =
            ITEMS.register("celestial_crucible", () -> new BlockItem(ModBlocks.CELESTIAL_CRUCIBLE.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));

    public static final DeferredItem<BlockItem> CELESTIAL_PYLON = ITEMS.register("celestial_pylon",
            () -> new BlockItem(ModBlocks.CELESTIAL_PYLON.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.RARE)));

    /**
     * Built as the AnnihilatorCannonItem subclass but typed as BlockItem, so callers see only the
     * BlockItem API through this holder.
     */
    public static final DeferredItem<BlockItem> ANNIHILATOR_CANNON = ITEMS.register("annihilator_cannon",
            () -> new AnnihilatorCannonItem(ModBlocks.ANNIHILATOR_CANNON.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));

    public static final DeferredItem<BlockItem> DIVINE_REACTOR =
            ITEMS.register("divine_reactor", () -> new BlockItem(ModBlocks.DIVINE_REACTOR.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));

    /**
     * registerSimpleBlockItem takes the block holder itself rather than calling get(), so the
     * block is resolved at registration time, as the suppliers above do.
     */
    public static final DeferredItem<BlockItem> NETHERSTAR_BLOCK = ITEMS.registerSimpleBlockItem("netherstar_block",
            ModBlocks.NETHERSTAR_BLOCK, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<BlockItem> DENSE_NETHERSTAR_BLOCK = ITEMS.registerSimpleBlockItem(
            "dense_netherstar_block", ModBlocks.DENSE_NETHERSTAR_BLOCK, new Item.Properties().rarity(Rarity.RARE));
    /**
     * With no Properties argument the item gets defaults: common rarity and no fire resistance,
     * unlike the altar and crucible entries.
     */
    public static final DeferredItem<BlockItem> DIVINE_GEM_BLOCK =
            ITEMS.registerSimpleBlockItem("divine_gem_block", ModBlocks.DIVINE_GEM_BLOCK);
    public static final DeferredItem<BlockItem> DIVINE_STAR_BLOCK =
            ITEMS.registerSimpleBlockItem("divine_star_block", ModBlocks.DIVINE_STAR_BLOCK);

    public static final DeferredItem<BlockItem> DIVINE_ANVIL =
            ITEMS.registerSimpleBlockItem("divine_anvil", ModBlocks.DIVINE_ANVIL);
    public static final DeferredItem<BlockItem> DIVINE_ENCHANTMENT_TABLE =
            ITEMS.registerSimpleBlockItem("divine_enchantment_table", ModBlocks.DIVINE_ENCHANTMENT_TABLE);
    public static final DeferredItem<BlockItem> BEDROCK_BRICK =
            ITEMS.registerSimpleBlockItem("bedrock_brick", ModBlocks.BEDROCK_BRICK);
    public static final DeferredItem<BlockItem> SMOOTH_BEDROCK =
            ITEMS.registerSimpleBlockItem("smooth_bedrock", ModBlocks.SMOOTH_BEDROCK);
    public static final DeferredItem<BlockItem> BEDROCK_TILES =
            ITEMS.registerSimpleBlockItem("bedrock_tiles", ModBlocks.BEDROCK_TILES);
    public static final DeferredItem<BlockItem> BEDROCK_PILLAR =
            ITEMS.registerSimpleBlockItem("bedrock_pillar", ModBlocks.BEDROCK_PILLAR);
    public static final DeferredItem<BlockItem> GLIMMERING_BEDROCK =
            ITEMS.registerSimpleBlockItem("glimmering_bedrock", ModBlocks.GLIMMERING_BEDROCK);
    public static final DeferredItem<BlockItem> SMOOTH_BEDROCK_SLAB =
            ITEMS.registerSimpleBlockItem("smooth_bedrock_slab", ModBlocks.SMOOTH_BEDROCK_SLAB);
    public static final DeferredItem<BlockItem> SMOOTH_BEDROCK_STAIRS =
            ITEMS.registerSimpleBlockItem("smooth_bedrock_stairs", ModBlocks.SMOOTH_BEDROCK_STAIRS);
    public static final DeferredItem<BlockItem> THRESHOLD_STONE =
            ITEMS.registerSimpleBlockItem("threshold_stone", ModBlocks.THRESHOLD_STONE);
    public static final DeferredItem<BlockItem> ABYSSAL_BARRIER =
            ITEMS.registerSimpleBlockItem("abyssal_barrier", ModBlocks.ABYSSAL_BARRIER);
    public static final DeferredItem<BlockItem> ABYSSAL_SEAL =
            ITEMS.registerSimpleBlockItem("abyssal_seal", ModBlocks.ABYSSAL_SEAL);
    public static final DeferredItem<BlockItem> ABYSSAL_BARS =
            ITEMS.registerSimpleBlockItem("abyssal_bars", ModBlocks.ABYSSAL_BARS);
    public static final DeferredItem<BlockItem> ABYSSAL_HEART =
            ITEMS.register("abyssal_heart", () -> new BlockItem(ModBlocks.ABYSSAL_HEART.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));
    public static final DeferredItem<BlockItem> ASTRAL_RECEPTACLE =
            ITEMS.register("astral_receptacle", () -> new BlockItem(ModBlocks.ASTRAL_RECEPTACLE.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)));

    public static final DeferredItem<BlockItem> DIVINIUM_BLOCK = ITEMS.register("divinium_block",
            () -> new BlockItem(ModBlocks.DIVINIUM_BLOCK.get(), new Item.Properties().fireResistant()));

    public static final DeferredItem<BlockItem> BEDROCK_CHEST = ITEMS.register("bedrock_chest",
            () -> new BlockItem(ModBlocks.BEDROCK_CHEST.get(), new Item.Properties().fireResistant()));
    /**
     * DoubleHighBlockItem places a two-block-tall block from one item, which a door needs.
     */
    public static final DeferredItem<DoubleHighBlockItem> BEDROCK_DOOR = ITEMS.register("bedrock_door",
            () -> new DoubleHighBlockItem(ModBlocks.BEDROCK_DOOR.get(), new Item.Properties().fireResistant()));
    /**
     * durability(4) gives the key four uses before it breaks and limits it to one per stack.
     */
    public static final DeferredItem<Item> BEDROCK_KEY = ITEMS.register("bedrock_key",
            () -> new BedrockKeyItem(
                    new Item.Properties().durability(4).fireResistant().rarity(Rarity.RARE)));

    /**
     * Each gem is an item that places its matching ModBlocks gem block, with settings from
     * gemProperties(); the helper is declared further down, which works because it is a static
     * method and only runs inside the supplier.
     */
    public static final DeferredItem<BlockItem> VOID_GEM =
            ITEMS.register("void_gem", () -> new GemItem(ModBlocks.VOID_GEM.get(), gemProperties()));
    public static final DeferredItem<BlockItem> LIGHT_GEM =
            ITEMS.register("light_gem", () -> new GemItem(ModBlocks.LIGHT_GEM.get(), gemProperties()));
    public static final DeferredItem<BlockItem> DARKNESS_GEM =
            ITEMS.register("darkness_gem", () -> new GemItem(ModBlocks.DARKNESS_GEM.get(), gemProperties()));
    public static final DeferredItem<BlockItem> PRIMORDIAL_GEM =
            ITEMS.register("primordial_gem", () -> new GemItem(ModBlocks.PRIMORDIAL_GEM.get(), gemProperties()));

    /**
     * Stacks to 16 instead of the default 64, and is fire resistant and epic.
     */
    private static Item.Properties gemProperties() {
        return new Item.Properties().stacksTo(16).fireResistant().rarity(Rarity.EPIC);
    }

    /**
     * Plain Properties: no fire resistance and default rarity, unlike most entries here.
     */
    public static final DeferredItem<Item> ASTRAL_GODBLADE =
            ITEMS.register("astral_godblade", () -> new AstralGodbladeItem(new Item.Properties()));

    /**
     * These six share divineMaterialProperties() and AlwaysFoilItem, differing only in their
     * registry name.
     */
    public static final DeferredItem<Item> DIVINE_STARDUST =
            ITEMS.register("divine_stardust", () -> new AlwaysFoilItem(divineMaterialProperties()));
    public static final DeferredItem<Item> DIVINE_STAR_PART =
            ITEMS.register("divine_star_part", () -> new AlwaysFoilItem(divineMaterialProperties()));
    public static final DeferredItem<Item> DIVINE_STAR =
            ITEMS.register("divine_star", () -> new AlwaysFoilItem(divineMaterialProperties()));
    public static final DeferredItem<Item> DIVINE_GEM =
            ITEMS.register("divine_gem", () -> new AlwaysFoilItem(divineMaterialProperties()));
    public static final DeferredItem<Item> ANCIENT_DUST =
            ITEMS.register("ancient_dust", () -> new AlwaysFoilItem(divineMaterialProperties()));
    public static final DeferredItem<Item> ANCIENT_FRAGMENT =
            ITEMS.register("ancient_fragment", () -> new AlwaysFoilItem(divineMaterialProperties()));
    /**
     * Ancient gunpowder is neither fire resistant nor foil, unlike the ancient dust and fragment
     * above it.
     */
    public static final DeferredItem<Item> ANCIENT_GUNPOWDER =
            ITEMS.register("ancient_gunpowder", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * rarity() is chained onto the fresh Properties from divineMaterialProperties(), so each
     * matter entry keeps fire resistance and sets its own tier: dust uncommon, matter rare, the
     * hole block epic.
     */
    public static final DeferredItem<Item> BLACK_MATTER_DUST = ITEMS.register("black_matter_dust",
            () -> new Item(divineMaterialProperties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> BLACK_MATTER = ITEMS.register("black_matter",
            () -> new Item(divineMaterialProperties().rarity(Rarity.RARE)));
    public static final DeferredItem<BlockItem> TINY_BLACK_HOLE =
            ITEMS.register("tiny_black_hole", () -> new BlockItem(ModBlocks.TINY_BLACK_HOLE.get(),
                    divineMaterialProperties().rarity(Rarity.EPIC)));

    public static final DeferredItem<Item> WHITE_MATTER_DUST = ITEMS.register("white_matter_dust",
            () -> new Item(divineMaterialProperties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> WHITE_MATTER = ITEMS.register("white_matter",
            () -> new Item(divineMaterialProperties().rarity(Rarity.RARE)));
    public static final DeferredItem<BlockItem> TINY_WHITE_HOLE =
            ITEMS.register("tiny_white_hole", () -> new BlockItem(ModBlocks.TINY_WHITE_HOLE.get(),
                    divineMaterialProperties().rarity(Rarity.EPIC)));

    public static final DeferredItem<BlockItem> ANCIENT_TNT = ITEMS.register("ancient_tnt",
            () -> new BlockItem(ModBlocks.ANCIENT_TNT.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    /// One head item per {@link BossHead} kind.
    public static final Map<BossHead, DeferredItem<BossHeadItem>> BOSS_HEADS = bossHeads();

    /**
     * Builds one registration per BossHead constant in declaration order; the lambda captures head
     * and colossus, which are fresh per iteration, so each supplier builds the item for its own
     * head.
     */
    private static Map<BossHead, DeferredItem<BossHeadItem>> bossHeads() {
        Map<BossHead, DeferredItem<BossHeadItem>> heads = new EnumMap<>(BossHead.class);
        for (BossHead head : BossHead.values()) {
            // Rarity depends on enum order: ROTTEN_COLOSSUS and every constant after it get EPIC,
            // earlier ones RARE. Reordering BossHead changes which heads are epic.
            boolean colossus = head.ordinal() >= BossHead.ROTTEN_COLOSSUS.ordinal();
            // head.itemName() is the registry name, so two constants returning the same name would
            // clash in the register.
            heads.put(head, ITEMS.register(head.itemName(),
                    () -> new BossHeadItem(head, new Item.Properties().fireResistant()
                            .rarity(colossus ? Rarity.EPIC : Rarity.RARE))));
        }
        // The map is wrapped as unmodifiable, so callers can look up heads but cannot add or
        // remove entries after class load.
        return Collections.unmodifiableMap(heads);
    }

    /**
     * stacksTo(1) keeps each amplification gem in its own slot.
     */
    public static final DeferredItem<Item> AMPLIFICATION_GEM = ITEMS.register("amplification_gem",
            () -> new AlwaysFoilItem(new Item.Properties().stacksTo(1).fireResistant()));
    /**
     * The two amulets share one class and plain Properties and differ only in the integer passed
     * to the constructor, 4 here and 8 for the divine one.
     */
    public static final DeferredItem<AmplificationAmuletItem> AMPLIFICATION_AMULET = ITEMS.register(
            "amplification_amulet", () -> new AmplificationAmuletItem(4, new Item.Properties()));
    public static final DeferredItem<AmplificationAmuletItem> DIVINE_AMPLIFICATION_AMULET = ITEMS.register(
            "divine_amplification_amulet", () -> new AmplificationAmuletItem(8, new Item.Properties()));

    /**
     * Both abyss compasses share one class and are told apart by the Target constant; stacksTo(1)
     * keeps each in its own slot.
     */
    public static final DeferredItem<Item> CASTLE_COMPASS = ITEMS.register("castle_compass",
            () -> new AbyssCompassItem(AbyssCompassItem.Target.CASTLE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.RARE)));
    public static final DeferredItem<Item> OUBLIETTE_COMPASS = ITEMS.register("oubliette_compass",
            () -> new AbyssCompassItem(AbyssCompassItem.Target.OUBLIETTE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.RARE)));
    public static final DeferredItem<Item> END_TREASURE_COMPASS = ITEMS.register("end_treasure_compass",
            () -> new EndTreasureCompassItem(
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.RARE)));
    public static final DeferredItem<Item> STELE = ITEMS.register("stele",
            () -> new SteleItem(new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> STOLEN_GAZE = ITEMS.register("stolen_gaze",
            () -> new StolenGazeItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * The apples of the Eden trees, eaten like a golden apple: each raises the eater one stage
     * past the one it needs, and kills anyone without that stage.
     */
    public static final DeferredItem<HigherAscensionAppleItem> APPLE_OF_CREATION = ITEMS.register("apple_of_creation",
            () -> new HigherAscensionAppleItem(AscensionStage.CREATIVITY, ascensionApple()));
    /**
     * Built the same way as the apple above, with TRUE_DEITY in place of CREATIVITY.
     */
    public static final DeferredItem<HigherAscensionAppleItem> TRUE_DEITY_APPLE = ITEMS.register("true_deity_apple",
            () -> new HigherAscensionAppleItem(AscensionStage.TRUE_DEITY, ascensionApple()));

    /**
     * Nutrition 4 with saturation modifier 1.2 gives 4 × 1.2 × 2 = 9.6 saturation; alwaysEdible
     * lets the apple be eaten on a full hunger bar.
     */
    private static Item.Properties ascensionApple() {
        return new Item.Properties().rarity(Rarity.EPIC).fireResistant()
                .food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build());
    }

    public static final DeferredItem<Item> ANCIENT_BONE =
            ITEMS.register("ancient_bone", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<AncientBoneMealItem> ANCIENT_BONE_MEAL = ITEMS.register("ancient_bone_meal",
            () -> new AncientBoneMealItem(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<BlockItem> ANCIENT_BONE_BLOCK =
            ITEMS.register("ancient_bone_block", () -> new BlockItem(ModBlocks.ANCIENT_BONE_BLOCK.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> ANCIENT_HEART = ITEMS.register("ancient_heart",
            () -> new BlockItem(ModBlocks.ANCIENT_HEART.get(), new Item.Properties().rarity(Rarity.RARE)));
    /**
     * craftRemainder hands back a glass bottle when the bottle is used up in crafting; stacks to
     * 16.
     */
    public static final DeferredItem<AncientBloodBottleItem> ANCIENT_BLOOD_BOTTLE = ITEMS.register(
            "ancient_blood_bottle", () -> new AncientBloodBottleItem(
                    new Item.Properties().craftRemainder(Items.GLASS_BOTTLE).stacksTo(16)));
    /**
     * The fluid is fetched inside the supplier, so ModFluids.ANCIENT_BLOOD must already be
     * registered when items are built. The bucket leaves an empty bucket in crafting and does not
     * stack.
     */
    public static final DeferredItem<BucketItem> ANCIENT_BLOOD_BUCKET = ITEMS.register("ancient_blood_bucket",
            () -> new BucketItem(ModFluids.ANCIENT_BLOOD.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));
    public static final DeferredItem<BloodyAncientBoneMealItem> BLOODY_ANCIENT_BONE_MEAL = ITEMS.register(
            "bloody_ancient_bone_meal",
            () -> new BloodyAncientBoneMealItem(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<BlockItem> INFUSED_ANCIENT_BONE_BLOCK = ITEMS.register("infused_ancient_bone_block",
            () -> new BlockItem(ModBlocks.INFUSED_ANCIENT_BONE_BLOCK.get(), new Item.Properties()));

    /**
     * Declared above ANCIENT_STEEL_TIER, whose repair supplier reads it.
     */
    public static final DeferredItem<Item> ANCIENT_STEEL_NUGGET =
            ITEMS.register("ancient_steel_nugget", () -> new Item(new Item.Properties().fireResistant()));
    public static final DeferredItem<Item> ANCIENT_STEEL_INGOT =
            ITEMS.register("ancient_steel_ingot", () -> new Item(new Item.Properties().fireResistant()));
    public static final DeferredItem<BlockItem> ANCIENT_STEEL_BLOCK = ITEMS.register("ancient_steel_block",
            () -> new BlockItem(ModBlocks.ANCIENT_STEEL_BLOCK.get(), new Item.Properties().fireResistant()));

    /**
     * Same layout as DIVINIUM_TIER: netherite-level mining, 16256 uses, speed 20.0, zero attack
     * bonus, enchantability 25, repaired with the ingot. Its use count is higher than Divinium's
     * 8192.
     */
    public static final Tier ANCIENT_STEEL_TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            16256,
            20.0F,
            0.0F,
            25,
            () -> Ingredient.of(ANCIENT_STEEL_INGOT.get()));

    /**
     * With a zero tier bonus the damage modifier is 49, so a player's base 1.0 becomes 50 attack
     * damage; -2.4 takes the base attack speed 4.0 down to 1.6.
     */
    public static final DeferredItem<SwordItem> ANCIENT_STEEL_SWORD = ITEMS.register("ancient_steel_sword",
            () -> new SwordItem(ANCIENT_STEEL_TIER,
                    new Item.Properties().fireResistant()
                            .attributes(SwordItem.createAttributes(ANCIENT_STEEL_TIER, 49, -2.4F))));
    /**
     * Axe: 59 + 1 = 60 damage, attack speed 4.0 - 3.0 = 1.0.
     */
    public static final DeferredItem<AxeItem> ANCIENT_STEEL_AXE = ITEMS.register("ancient_steel_axe",
            () -> new AxeItem(ANCIENT_STEEL_TIER, new Item.Properties().fireResistant()
                    .attributes(AxeItem.createAttributes(ANCIENT_STEEL_TIER, 59.0F, -3.0F))));
    /**
     * Pickaxe: 20 damage, speed 1.2. Shovel below: 17 damage, speed 1.0.
     */
    public static final DeferredItem<PickaxeItem> ANCIENT_STEEL_PICKAXE = ITEMS.register("ancient_steel_pickaxe",
            () -> new PickaxeItem(ANCIENT_STEEL_TIER, new Item.Properties().fireResistant()
                    .attributes(PickaxeItem.createAttributes(ANCIENT_STEEL_TIER, 19.0F, -2.8F))));
    public static final DeferredItem<ShovelItem> ANCIENT_STEEL_SHOVEL = ITEMS.register("ancient_steel_shovel",
            () -> new ShovelItem(ANCIENT_STEEL_TIER, new Item.Properties().fireResistant()
                    .attributes(ShovelItem.createAttributes(ANCIENT_STEEL_TIER, 16.0F, -3.0F))));
    /**
     * Hoe: 5 damage, and 0.0 leaves the base attack speed at 4.0.
     */
    public static final DeferredItem<HoeItem> ANCIENT_STEEL_HOE = ITEMS.register("ancient_steel_hoe",
            () -> new HoeItem(ANCIENT_STEEL_TIER, new Item.Properties().fireResistant()
                    .attributes(HoeItem.createAttributes(ANCIENT_STEEL_TIER, 4.0F, 0.0F))));
    /**
     * The bow copies the tier's use count, 16256, so it wears out at the same rate as the other
     * ancient steel tools.
     */
    public static final DeferredItem<AncientSteelBowItem> ANCIENT_STEEL_BOW = ITEMS.register("ancient_steel_bow",
            () -> new AncientSteelBowItem(
                    new Item.Properties().durability(ANCIENT_STEEL_TIER.getUses()).fireResistant()));

    /**
     * The four pieces go through ancientSteelArmor(), which is declared below; it is a static
     * method, so calling it from these initializers works.
     */
    public static final DeferredItem<ArmorItem> ANCIENT_STEEL_HELMET = ancientSteelArmor("ancient_steel_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<ArmorItem> ANCIENT_STEEL_CHESTPLATE = ancientSteelArmor("ancient_steel_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> ANCIENT_STEEL_LEGGINGS = ancientSteelArmor("ancient_steel_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<ArmorItem> ANCIENT_STEEL_BOOTS = ancientSteelArmor("ancient_steel_boots", ArmorItem.Type.BOOTS);

    private static DeferredItem<ArmorItem> ancientSteelArmor(String name, ArmorItem.Type type) {
        // getDurability multiplies a per-slot base by 296: helmet 11 gives 3256, chestplate 16
        // gives 4736, leggings 15 give 4440, boots 13 give 3848.
        return ITEMS.register(name, () -> new AncientSteelArmorItem(ModArmorMaterials.ANCIENT_STEEL, type,
                new Item.Properties().durability(type.getDurability(296)).fireResistant()));
    }

    /**
     * Plain Properties: stacks to 64 and is not fire resistant.
     */
    public static final DeferredItem<Item> DIVINIUM_UPGRADE_SMITHING_TEMPLATE =
            ITEMS.register("divinium_upgrade_smithing_template", () -> new Item(new Item.Properties()));

    /**
     * createAttributes builds damage 199 (200 for a player) at speed 1.6; withDiviniumReach then
     * adds the main-hand reach bonuses on top.
     */
    public static final DeferredItem<SwordItem> DIVINIUM_SWORD = ITEMS.register("divinium_sword",
            () -> new SwordItem(DIVINIUM_TIER, new Item.Properties().fireResistant()
                    .attributes(withDiviniumReach(SwordItem.createAttributes(DIVINIUM_TIER, 199, -2.4F)))));
    /**
     * Pickaxe 80 damage, axe 240, shovel 70, hoe 20, with the same speeds as the matching ancient
     * steel tools; each also gets the reach bonus.
     */
    public static final DeferredItem<PickaxeItem> DIVINIUM_PICKAXE = ITEMS.register("divinium_pickaxe",
            () -> new PickaxeItem(DIVINIUM_TIER, new Item.Properties().fireResistant()
                    .attributes(withDiviniumReach(PickaxeItem.createAttributes(DIVINIUM_TIER, 79.0F, -2.8F)))));
    public static final DeferredItem<AxeItem> DIVINIUM_AXE = ITEMS.register("divinium_axe",
            () -> new AxeItem(DIVINIUM_TIER, new Item.Properties().fireResistant()
                    .attributes(withDiviniumReach(AxeItem.createAttributes(DIVINIUM_TIER, 239.0F, -3.0F)))));
    public static final DeferredItem<ShovelItem> DIVINIUM_SHOVEL = ITEMS.register("divinium_shovel",
            () -> new ShovelItem(DIVINIUM_TIER, new Item.Properties().fireResistant()
                    .attributes(withDiviniumReach(ShovelItem.createAttributes(DIVINIUM_TIER, 69.0F, -3.0F)))));
    public static final DeferredItem<HoeItem> DIVINIUM_HOE = ITEMS.register("divinium_hoe",
            () -> new HoeItem(DIVINIUM_TIER, new Item.Properties().fireResistant()
                    .attributes(withDiviniumReach(HoeItem.createAttributes(DIVINIUM_TIER, 19.0F, 0.0F)))));
    /**
     * Durability copies DIVINIUM_TIER's 8192 uses.
     */
    public static final DeferredItem<DiviniumBowItem> DIVINIUM_BOW = ITEMS.register("divinium_bow",
            () -> new DiviniumBowItem(
                    new Item.Properties().durability(DIVINIUM_TIER.getUses()).fireResistant()));
    /**
     * Only fire resistance is set here; any other behavior comes from DiviniumAnnihilatorItem
     * itself.
     */
    public static final DeferredItem<DiviniumAnnihilatorItem> DIVINIUM_ANNIHILATOR = ITEMS.register(
            "divinium_annihilator", () -> new DiviniumAnnihilatorItem(new Item.Properties().fireResistant()));

    /**
     * Divinium armor uses the plain ArmorItem class with multiplier 100: helmet 1100, chestplate
     * 1600, leggings 1500, boots 1300 durability.
     */
    public static final DeferredItem<ArmorItem> DIVINIUM_HELMET = ITEMS.register("divinium_helmet",
            () -> new ArmorItem(ModArmorMaterials.DIVINIUM, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(100)).fireResistant()));
    public static final DeferredItem<ArmorItem> DIVINIUM_CHESTPLATE = ITEMS.register("divinium_chestplate",
            () -> new ArmorItem(ModArmorMaterials.DIVINIUM, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(100))
                            .fireResistant()));
    public static final DeferredItem<ArmorItem> DIVINIUM_LEGGINGS = ITEMS.register("divinium_leggings",
            () -> new ArmorItem(ModArmorMaterials.DIVINIUM, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(100))
                            .fireResistant()));
    public static final DeferredItem<ArmorItem> DIVINIUM_BOOTS = ITEMS.register("divinium_boots",
            () -> new ArmorItem(ModArmorMaterials.DIVINIUM, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(100)).fireResistant()));

    /**
     * 128 uses; durability also makes the chisel unstackable.
     */
    public static final DeferredItem<SculptorChiselItem> SCULPTOR_CHISEL =
            ITEMS.register("sculptor_chisel", () -> new SculptorChiselItem(new Item.Properties().durability(128)));

    /**
     * Private so the holder class cannot be instantiated.
     */
    private ModItems() {
    }

    /**
     * Must run during mod construction, before the bus fires registry events; without it none of
     * the suppliers above ever run and every DeferredItem.get() fails.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
