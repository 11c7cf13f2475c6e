/*
 * Mod entry point that NeoForge builds once, passing in the mod event bus. The constructor does
 * three kinds of work. It queues main-thread setup that runs once blocks and items exist. It hands
 * each deferred registry to the mod bus so entries are created during registration. It then calls
 * static register methods that attach gameplay listeners. Only the first two depend on the mod
 * bus; the remaining calls take no bus argument. DeityAscensionEvents is split so its early and
 * late parts wrap every other listener registration made here.
 */
package com.welnorex.divinity;

import com.welnorex.divinity.advancement.DivinityAdvancementEvents;
import com.welnorex.divinity.amplification.AmplificationAmuletCraftingEvents;
import com.welnorex.divinity.amplification.AmplificationGemAnvilEvents;
import com.welnorex.divinity.amplification.AncientAmplificationEvents;
import com.welnorex.divinity.amplification.AncientAwakeningAbilities;
import com.welnorex.divinity.amplification.AncientAwakeningEvents;
import com.welnorex.divinity.amplification.AwakeningAbilities;
import com.welnorex.divinity.amplification.AwakeningCarve;
import com.welnorex.divinity.amplification.AwakeningPunch;
import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.block.AncientBlood;
import com.welnorex.divinity.block.AncientBloodCauldronBlock;
import com.welnorex.divinity.block.AncientTntBlock;
import com.welnorex.divinity.compat.mca.McaDialogueCompat;
import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.compat.thief.ThiefFaithCompat;
import com.welnorex.divinity.divinium.DiviniumBlockEvents;
import com.welnorex.divinity.divinium.DiviniumBowEvents;
import com.welnorex.divinity.enchantment.ArrowTsunamiEvents;
import com.welnorex.divinity.enchantment.DivineChannelingEvents;
import com.welnorex.divinity.enchantment.DivineChargedAttackEvents;
import com.welnorex.divinity.enchantment.DivineEnchantVisualEvents;
import com.welnorex.divinity.enchantment.DivineFeatherFallingEvents;
import com.welnorex.divinity.enchantment.DivineFireFollowUp;
import com.welnorex.divinity.enchantment.DivineFireProtectionEvents;
import com.welnorex.divinity.enchantment.DivineFlameEvents;
import com.welnorex.divinity.enchantment.DivineKnockbackEvents;
import com.welnorex.divinity.enchantment.DivineLootingEvents;
import com.welnorex.divinity.enchantment.DivinePiercingEvents;
import com.welnorex.divinity.enchantment.DivinePowerEvents;
import com.welnorex.divinity.enchantment.DivineProtectionEvents;
import com.welnorex.divinity.enchantment.DivinePunchEvents;
import com.welnorex.divinity.enchantment.DivineRespirationEvents;
import com.welnorex.divinity.enchantment.DivineSweepingEdgeEvents;
import com.welnorex.divinity.enchantment.DivineSwimmingEvents;
import com.welnorex.divinity.enchantment.EternalEvents;
import com.welnorex.divinity.entity.AncientBlastScheduler;
import com.welnorex.divinity.entity.AncientBloodEmergence;
import com.welnorex.divinity.entity.AncientGiantEnderEvents;
import com.welnorex.divinity.entity.AncientGiantIronGolemEvents;
import com.welnorex.divinity.entity.AncientGiantZombieEvents;
import com.welnorex.divinity.entity.AwakenedBlackHole;
import com.welnorex.divinity.entity.BehemothTracker;
import com.welnorex.divinity.entity.ColossusEvents;
import com.welnorex.divinity.entity.CreeperBlasts;
import com.welnorex.divinity.entity.DiviniumBoltEntity;
import com.welnorex.divinity.entity.GreatCataclysm;
import com.welnorex.divinity.entity.PanoptesEchoEntity;
import com.welnorex.divinity.entity.VoidGuardianCombatEvents;
import com.welnorex.divinity.entity.archetype.Archetypes;
import com.welnorex.divinity.hole.AwakenedWhiteHole;
import com.welnorex.divinity.hole.TinyHoles;
import com.welnorex.divinity.item.AncientBoneMealItem;
import com.welnorex.divinity.item.BloodyAncientBoneMealItem;
import com.welnorex.divinity.motion.DivineFlightCarve;
import com.welnorex.divinity.network.ModNetworking;
import com.welnorex.divinity.registry.ModArmorMaterials;
import com.welnorex.divinity.registry.ModAttachments;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModChunkGenerators;
import com.welnorex.divinity.registry.ModCreativeTabs;
import com.welnorex.divinity.registry.ModDataComponents;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModFluids;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModLootModifiers;
import com.welnorex.divinity.registry.ModMenus;
import com.welnorex.divinity.registry.ModMobEffects;
import com.welnorex.divinity.registry.ModParticles;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.ritual.DiviniumRitualEvents;
import com.welnorex.divinity.ritual.altar.AltarRitualRegistries;
import com.welnorex.divinity.ritual.forge.CelestialForgeRegistries;
import com.welnorex.divinity.worldgen.AbyssDrift;
import com.welnorex.divinity.worldgen.AbyssEdenPortalRules;
import com.welnorex.divinity.worldgen.AbyssPortalRules;
import com.welnorex.divinity.worldgen.AbyssRespawnEvents;
import com.welnorex.divinity.worldgen.AbyssalBarrierEvents;
import com.welnorex.divinity.worldgen.AbyssalHeartEvents;
import com.welnorex.divinity.worldgen.AbyssalWardEvents;
import com.welnorex.divinity.worldgen.EdenExitMigrationEvents;
import com.welnorex.divinity.worldgen.EdenSleepEvents;
import com.welnorex.divinity.worldgen.EndVaultProtection;
import com.welnorex.divinity.worldgen.OublietteEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Entry point for Divinity — registers the mod's registries and event handlers.
 */
@Mod(Divinity.MOD_ID)
public final class Divinity {
    public static final String MOD_ID = "divinity";

    public Divinity(IEventBus modEventBus, ModContainer modContainer) {
        // Common setup runs in parallel across mods, so enqueueWork moves these steps onto the
        // main thread one after another. This matters because they change shared vanilla tables
        // such as dispenser behaviours and cauldron interactions. By the time this event fires,
        // registration has finished, so the blocks and items these steps refer to already exist.
        modEventBus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(() -> {
            DivineFlightCarve.init();
            AwakeningCarve.init();
            TinyHoles.init();
            AncientTntBlock.registerDispenser();
            AncientBoneMealItem.registerDispenser();
            AncientBloodCauldronBlock.registerInteractions();
            AncientBlood.registerFluidInteractions();
            AncientBlood.registerDispensers();
            BloodyAncientBoneMealItem.registerDispenser();
        }));
        // Deferred registries must be attached to the mod bus during construction, before the
        // registration events fire; attaching them later would leave their entries unregistered.
        // Data attachments and components are listed first, ahead of the blocks, entities and
        // items that follow.
        ModAttachments.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntities.register(modEventBus);
        ModArmorMaterials.register(modEventBus);
        ModMobEffects.register(modEventBus);
        ModItems.register(modEventBus);
        ModFluids.register(modEventBus);
        ModParticles.register(modEventBus);
        // These two calls take no bus, unlike the registry calls around them, yet they sit between
        // the fluid and particle registries and the menu registry.
        AncientBlood.register();
        AncientBloodEmergence.register();
        ModMenus.register(modEventBus);
        ModSounds.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModStructures.register(modEventBus);
        ModChunkGenerators.register(modEventBus);
        ModLootModifiers.register(modEventBus);
        ModNetworking.register(modEventBus);
        AltarRitualRegistries.register(modEventBus);
        CelestialForgeRegistries.register(modEventBus);
        McaDivineBloodlineCompat.register(modEventBus);
        ThiefFaithCompat.register();
        McaDialogueCompat.register(modEventBus);
        // Adds the server-start listener that wipes cached locator results and compat state for
        // each new world.
        RuntimeStateEvents.register();

        // From here on, the calls add gameplay listeners rather than registry entries.
        DivinityAdvancementEvents.register();
        // The early half of ascension handling is registered before any enchantment, worldgen or
        // entity listener; its partner registerLate is the constructor's final call.
        DeityAscensionEvents.registerEarly();

        // Handlers for the divine enchantment variants, one class per enchantment effect.
        DivinePowerEvents.register();
        DivinePunchEvents.register();
        DivineFlameEvents.register();
        DivineChargedAttackEvents.register();
        DivineKnockbackEvents.register();
        DivineLootingEvents.register();
        DivinePiercingEvents.register();
        DivineProtectionEvents.register();
        DivineFireProtectionEvents.register();
        DivineFeatherFallingEvents.register();
        DivineRespirationEvents.register();
        DivineSwimmingEvents.register();
        ArrowTsunamiEvents.register();
        EternalEvents.register();
        DivineFireFollowUp.register();
        DivineEnchantVisualEvents.register();
        DivineChannelingEvents.register();
        DivineSweepingEdgeEvents.register();


        DiviniumBlockEvents.register();
        DiviniumBowEvents.register();
        DiviniumRitualEvents.register();

        // Handlers for the Abyss, Oubliette, Eden and End vault areas, followed by the
        // amplification and awakening mechanics and then the entity and boss behaviour handlers.
        AbyssalBarrierEvents.register();
        AbyssalWardEvents.register();
        AbyssalHeartEvents.register();
        AbyssRespawnEvents.register();
        AbyssDrift.register();

        OublietteEvents.register();

        AbyssPortalRules.register();
        AbyssEdenPortalRules.register();
        EdenSleepEvents.register();
        EdenExitMigrationEvents.register();
        EndVaultProtection.register();

        AmplificationAmuletCraftingEvents.register();
        AmplificationGemAnvilEvents.register();
        AncientAwakeningEvents.register();
        AncientAwakeningAbilities.register();
        AwakeningAbilities.register();
        AwakeningPunch.register();
        AncientAmplificationEvents.register();
        DiviniumBoltEntity.register();

        AncientGiantEnderEvents.register();
        AncientGiantIronGolemEvents.register();
        AncientGiantZombieEvents.register();

        AncientBlastScheduler.register();

        CreeperBlasts.register();
        GreatCataclysm.register();
        AwakenedBlackHole.register();
        AwakenedWhiteHole.register();
        VoidGuardianCombatEvents.register();
        Archetypes.register();
        PanoptesEchoEntity.register();
        BehemothTracker.register();
        ColossusEvents.register();

        // Kept as the last statement so this half registers after every other listener added in
        // this constructor.
        DeityAscensionEvents.registerLate();
    }
}
