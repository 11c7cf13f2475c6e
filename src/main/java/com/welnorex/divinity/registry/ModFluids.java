/*
 * Each entry below is a supplier held by one of six deferred registers, so no fluid, block, item,
 * effect or potion is built until register attaches those registers to the mod event bus. A fluid
 * is wired from four holders: its type, source, flowing variant and liquid block. The properties
 * helpers tie these together so the source and flowing forms can reach each other, their block and
 * their bucket. Every source and flowing class checks keeps before the base spreading rule, and
 * blood also refuses to be displaced by any fluid.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.block.AncientBloodBlock;
import com.welnorex.divinity.entity.ColossusVenomEffect;
import com.welnorex.divinity.entity.SpiderVenom;
import com.welnorex.divinity.entity.SpiderVenomBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SoundAction;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the ancient venom and ancient blood fluids with their blocks and bucket,
 * plus the colossus venom effect and potion.
 */
public final class ModFluids {

    /**
     * All six registers use the divinity namespace, so an entry named ancient_venom becomes
     * divinity:ancient_venom in its registry.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "divinity");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "divinity");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("divinity");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("divinity");
    public static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(Registries.POTION, "divinity");
    /**
     * Writes to the same mob effect registry and namespace as ModMobEffects.EFFECTS, so an effect
     * name used in both classes would clash.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "divinity");

    /** Light level emitted by the venom fluid and its block. */
    public static final int GLOW = 12;

    private ModFluids() {}

    /**
     * Density 1300 and viscosity 3000 are above the FluidType default of 1000 for both.
     * canConvertToSource(false) stops two sources from forming a new one, and fallDistanceModifier
     * 0 clears built-up fall distance on entry. Pathfinding marks the fluid as damaging and the
     * blocks beside it as dangerous, so mobs route around it.
     */
    public static final DeferredHolder<FluidType, FluidType> ANCIENT_VENOM_TYPE = FLUID_TYPES.register(
            "ancient_venom",
            () -> new VenomType(FluidType.Properties.create()
                    .descriptionId("block.divinity.ancient_venom")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .canConvertToSource(false)
                    .supportsBoating(false)
                    .canHydrate(false)
                    .density(1300)
                    .viscosity(3000)
                    .motionScale(0.007)
                    .fallDistanceModifier(0.0F)
                    .lightLevel(GLOW)
                    .pathType(PathType.DAMAGE_OTHER)
                    .adjacentPathType(PathType.DANGER_OTHER)));

    /**
     * Source and flowing variants each call properties() for their own Properties object, but both
     * resolve the same holders, so each can hand back the other as the fluid flows or settles.
     */
    public static final DeferredHolder<Fluid, FlowingFluid> ANCIENT_VENOM = FLUIDS.register(
            "ancient_venom",
            () -> new VenomSource(properties()));

    public static final DeferredHolder<Fluid, FlowingFluid> ANCIENT_VENOM_FLOWING = FLUIDS.register(
            "flowing_ancient_venom",
            () -> new VenomFlowing(properties()));

    /**
     * The block wraps the source fluid, fetched with get() only when this supplier runs. It copies
     * water's block behaviour except for the map color and a light level fixed at GLOW for every
     * state, which matches the fluid type's own light.
     */
    public static final DeferredHolder<Block, LiquidBlock> ANCIENT_VENOM_BLOCK = BLOCKS.register(
            "ancient_venom",
            () -> new SpiderVenomBlock(ANCIENT_VENOM.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                            .mapColor(MapColor.COLOR_LIGHT_GREEN)
                            .lightLevel(state -> GLOW)));

    /**
     * The bucket places the source fluid, stacks to one, and leaves an empty bucket behind when
     * used in crafting.
     */
    public static final DeferredHolder<Item, BucketItem> ANCIENT_VENOM_BUCKET = ITEMS.register(
            "ancient_venom_bucket",
            () -> new BucketItem(ANCIENT_VENOM.get(),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * Reads holders declared further down, which works only because it is called from registration
     * suppliers after class initialization has finished; a call from a static initializer would
     * see those fields still null. With a drop of 2 per block, a level-8 source spreads as 6, 4,
     * then 2, reaching three blocks sideways. slopeFindDistance 3 bounds the search for a downhill
     * path, and each spread step waits 20 game ticks.
     */
    private static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(ANCIENT_VENOM_TYPE, ANCIENT_VENOM, ANCIENT_VENOM_FLOWING)
                .bucket(ANCIENT_VENOM_BUCKET)
                .block(ANCIENT_VENOM_BLOCK)
                .slopeFindDistance(3)
                .levelDecreasePerBlock(2)
                .tickRate(20)
                .explosionResistance(100.0F);
    }

    // ---- Ancient Blood -----------------------------------------------------

    public static final DeferredHolder<FluidType, FluidType> ANCIENT_BLOOD_TYPE = FLUID_TYPES.register(
            "ancient_blood",
            () -> new BloodType(FluidType.Properties.create()
                    .descriptionId("block.divinity.ancient_blood")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .canConvertToSource(false)
                    .supportsBoating(false)
                    .canHydrate(false)
                    .density(1200)
                    .viscosity(4000)
                    .motionScale(0.004)
                    .fallDistanceModifier(0.0F)));

    public static final DeferredHolder<Fluid, FlowingFluid> ANCIENT_BLOOD = FLUIDS.register(
            "ancient_blood",
            () -> new BloodSource(bloodProperties()));

    public static final DeferredHolder<Fluid, FlowingFluid> ANCIENT_BLOOD_FLOWING = FLUIDS.register(
            "flowing_ancient_blood",
            () -> new BloodFlowing(bloodProperties()));

    /**
     * Blood's block copies water's behaviour with a red map color and, unlike venom, sets no light
     * level.
     */
    public static final DeferredHolder<Block, LiquidBlock> ANCIENT_BLOOD_BLOCK = BLOCKS.register(
            "ancient_blood",
            () -> new AncientBloodBlock(ANCIENT_BLOOD.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                            .mapColor(MapColor.COLOR_RED)));

    /**
     * Follows the same late-binding rule as properties(), and takes its bucket from ModItems
     * rather than from this class's ITEMS register. Slope search 2 and tickRate 30 make blood look
     * less far for drops and step every 30 ticks, 1.5 seconds at 20 ticks per second, against
     * venom's 20. With the same drop of 2 it also reaches three blocks sideways.
     */
    private static BaseFlowingFluid.Properties bloodProperties() {
        return new BaseFlowingFluid.Properties(ANCIENT_BLOOD_TYPE, ANCIENT_BLOOD, ANCIENT_BLOOD_FLOWING)
                .bucket(ModItems.ANCIENT_BLOOD_BUCKET)
                .block(ANCIENT_BLOOD_BLOCK)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .tickRate(30)
                .explosionResistance(100.0F);
    }

    public static final class BloodType extends FluidType {
        public BloodType(Properties properties) { super(properties); }

        /**
         * Only bucket fill and empty get blood sounds; every other action falls through to super.
         */
        @Override
        public @Nullable SoundEvent getSound(SoundAction action) {
            if (action == SoundActions.BUCKET_FILL) return ModSounds.ANCIENT_BLOOD_BUCKET_FILL.get();
            if (action == SoundActions.BUCKET_EMPTY) return ModSounds.ANCIENT_BLOOD_BUCKET_EMPTY.get();
            return super.getSound(action);
        }
    }

    // Blood spreads only into empty space or its own fluid, and is never replaced by another fluid.
    public static final class BloodSource extends BaseFlowingFluid.Source {
        public BloodSource(Properties properties) { super(properties); }

        /**
         * keeps runs first and short-circuits, so the base rules are consulted only when the
         * target is empty or already blood. Water in the target cell, for example, blocks the
         * spread outright.
         */
        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
            return keeps(toFluid, this) && super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid);
        }
        /**
         * Returning false for every fluid and direction means no other fluid can flow into and
         * overwrite a blood cell.
         */
        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
            return false;
        }
    }

    public static final class BloodFlowing extends BaseFlowingFluid.Flowing {
        public BloodFlowing(Properties properties) { super(properties); }

        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
            return keeps(toFluid, this) && super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid);
        }
        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
            return false;
        }
    }

    // ---- Colossus Venom ----------------------------------------------------

    public static final DeferredHolder<MobEffect, ColossusVenomEffect> COLOSSUS_VENOM_EFFECT =
            MOB_EFFECTS.register("colossus_venom", ColossusVenomEffect::new);

    /**
     * The potion's single effect instance refers to the effect through its holder and takes its
     * duration from SpiderVenom.POTION.
     */
    public static final DeferredHolder<Potion, Potion> COLOSSUS_VENOM_POTION =
            POTIONS.register("colossus_venom", () -> new Potion("colossus_venom", new MobEffectInstance(COLOSSUS_VENOM_EFFECT, SpiderVenom.POTION)));

    // ---- Ancient Venom ------------------------------------------------------

    public static final class VenomType extends FluidType {
        public VenomType(Properties properties) { super(properties); }

        /**
         * Uses the spider venom sounds for bucket fill and empty, and defers every other action to
         * super.
         */
        @Override
        public @Nullable SoundEvent getSound(SoundAction action) {
            if (action == SoundActions.BUCKET_FILL) return ModSounds.SPIDER_VENOM_BUCKET_FILL.get();
            if (action == SoundActions.BUCKET_EMPTY) return ModSounds.SPIDER_VENOM_BUCKET_EMPTY.get();
            return super.getSound(action);
        }
    }

    /** Venom spreads only into empty space or its own fluid, like blood. */
    public static final class VenomSource extends BaseFlowingFluid.Source {
        public VenomSource(Properties properties) { super(properties); }

        /**
         * Applies the same keeps-before-super rule as blood. canBeReplacedWith is not overridden,
         * so whether another fluid may displace venom is left to the base class.
         */
        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction dir, BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
            return keeps(toFluid, this) && super.canSpreadTo(level, fromPos, fromState, dir, toPos, toState, toFluid, fluid);
        }
    }

    public static final class VenomFlowing extends BaseFlowingFluid.Flowing {
        public VenomFlowing(Properties properties) { super(properties); }

        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction dir, BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
            return keeps(toFluid, this) && super.canSpreadTo(level, fromPos, fromState, dir, toPos, toState, toFluid, fluid);
        }
    }

    /**
     * True when the target holds no fluid or a fluid that isSame treats as equal. That lets the
     * source and flowing forms of one fluid match, so venom keeps extending into its own flowing
     * cells.
     */
    private static boolean keeps(FluidState into, Fluid venom) {
        return into.isEmpty() || into.getType().isSame(venom);
    }

    /**
     * Call once, with the mod event bus. Each register then adds its entries when the game fires
     * that registry's registration event, so the call order here does not set the order in which
     * entries are created.
     */
    public static void register(IEventBus modEventBus) {
        MOB_EFFECTS.register(modEventBus); FLUID_TYPES.register(modEventBus); FLUIDS.register(modEventBus); BLOCKS.register(modEventBus); ITEMS.register(modEventBus); POTIONS.register(modEventBus);
    }
}
