/*
 * Declares the mod's entity types under the "divinity" namespace and wires them into mod loading.
 * Each public field holds a lazily resolved handle whose supplier builds the EntityType only when
 * the registry is filled. register(IEventBus) must run once on the mod bus before that happens. It
 * hooks the deferred register, then two listeners that later read the resolved types. Those
 * listeners give each listed type its attribute map and give some monsters ground spawn rules. The
 * ancient giant enderman's rule adds a random cut for natural spawns.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.entity.AbyssWatcherEntity;
import com.welnorex.divinity.entity.AncientGiantCreeperEntity;
import com.welnorex.divinity.entity.AncientGiantEndermanEntity;
import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;
import com.welnorex.divinity.entity.AncientGiantSkeletonEntity;
import com.welnorex.divinity.entity.AncientGiantSpiderEntity;
import com.welnorex.divinity.entity.AncientGiantWardenEntity;
import com.welnorex.divinity.entity.AncientGiantZombieEntity;
import com.welnorex.divinity.entity.BehemothEntity;
import com.welnorex.divinity.entity.BehemothHeartEntity;
import com.welnorex.divinity.entity.BehemothWeakPointEntity;
import com.welnorex.divinity.entity.ColossusArrowEntity;
import com.welnorex.divinity.entity.ColossusCarrierEntity;
import com.welnorex.divinity.entity.ColossusFlingEntity;
import com.welnorex.divinity.entity.ColossusHarpoonEntity;
import com.welnorex.divinity.entity.ColossusLaunchEntity;
import com.welnorex.divinity.entity.ColossusTendonEntity;
import com.welnorex.divinity.entity.CreeperColossusEntity;
import com.welnorex.divinity.entity.DiviniumBoltEntity;
import com.welnorex.divinity.entity.EnderColossusEntity;
import com.welnorex.divinity.entity.GatewayKeeperEntity;
import com.welnorex.divinity.entity.PanoptesEchoEntity;
import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesEyeEntity;
import com.welnorex.divinity.entity.PanoptesFragmentEntity;
import com.welnorex.divinity.entity.PanoptesOculusEntity;
import com.welnorex.divinity.entity.PanoptesStarEntity;
import com.welnorex.divinity.entity.PrimedAncientTnt;
import com.welnorex.divinity.entity.RottenColossusEntity;
import com.welnorex.divinity.entity.SkeletonColossusEntity;
import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.SpiderEggSacEntity;
import com.welnorex.divinity.entity.SpiderSilkEntity;
import com.welnorex.divinity.entity.SpiderVenomEntity;
import com.welnorex.divinity.entity.VoidGuardianEntity;
import com.welnorex.divinity.entity.archetype.ArchetypeCreeper;
import com.welnorex.divinity.entity.archetype.ArchetypeEnderman;
import com.welnorex.divinity.entity.archetype.ArchetypeSkeleton;
import com.welnorex.divinity.entity.archetype.ArchetypeSpider;
import com.welnorex.divinity.entity.archetype.ArchetypeZombie;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder with no instances; every member is reached through the class, and the holders are
 * only meaningful after ENTITY_TYPES has been attached to the mod bus in register.
 */
public final class ModEntities {
    /**
     * One deferred register for every entity type below, so each id becomes "divinity:<name>".
     * Calling get() on any holder before the registry event has run fails, which is why only event
     * listeners read them here.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            Registries.ENTITY_TYPE,
            "divinity"
    );

    /**
     * Builder dimensions are in blocks: a 3-wide, 10-tall box with eyes at 8.7, which is 87% of
     * the height. clientTrackingRange is counted in chunks, so 12 lets clients see it from about
     * 192 blocks. updateInterval(3) sends movement updates every third tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantZombieEntity>> ANCIENT_GIANT_ZOMBIE = ENTITY_TYPES.register(
            "ancient_giant_zombie",
            () -> EntityType.Builder.of(AncientGiantZombieEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 10.0F)
                    .eyeHeight(8.7F)
                    .clientTrackingRange(12)
                    .updateInterval(3)
                    .build("ancient_giant_zombie")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantSkeletonEntity>> ANCIENT_GIANT_SKELETON = ENTITY_TYPES.register(
            "ancient_giant_skeleton",
            () -> EntityType.Builder.of(AncientGiantSkeletonEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 10.0F)
                    .eyeHeight(8.7F)
                    .clientTrackingRange(12)
                    .updateInterval(3)
                    .build("ancient_giant_skeleton")
    );

    /**
     * Same box, eye height, tracking range and update rate as the giant zombie and skeleton above.
     * A change to one of these three is not carried over to the others.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantCreeperEntity>> ANCIENT_GIANT_CREEPER = ENTITY_TYPES.register(
            "ancient_giant_creeper",
            () -> EntityType.Builder.of(AncientGiantCreeperEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 10.0F)
                    .eyeHeight(8.7F)
                    .clientTrackingRange(12)
                    .updateInterval(3)
                    .build("ancient_giant_creeper")
    );

    /**
     * Wider than tall, 7 by 4.5, with eyes at 3.25, which is about 72% of its height. Unlike the
     * other ancient giants, which share the 3 by 10 box, this one is flat.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantSpiderEntity>> ANCIENT_GIANT_SPIDER = ENTITY_TYPES.register(
            "ancient_giant_spider",
            () -> EntityType.Builder.of(AncientGiantSpiderEntity::new, MobCategory.MONSTER)
                    .sized(7.0F, 4.5F)
                    .eyeHeight(3.25F)
                    .clientTrackingRange(12)
                    .updateInterval(3)
                    .build("ancient_giant_spider")
    );

    /**
     * Doubles the giant zombie's footprint and height: 6 by 20 with eyes at 18.2, and a tracking
     * range of 16 chunks instead of 12. Its natural spawns are further cut by
     * ANCIENT_GIANT_ENDERMAN_NATURAL_SPAWN_CHANCE in the placement rule below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantEndermanEntity>> ANCIENT_GIANT_ENDERMAN = ENTITY_TYPES.register(
            "ancient_giant_enderman",
            () -> EntityType.Builder.of(AncientGiantEndermanEntity::new, MobCategory.MONSTER)
                    .sized(6.0F, 20.0F)
                    .eyeHeight(18.2F)
                    .clientTrackingRange(16)
                    .updateInterval(3)
                    .build("ancient_giant_enderman")
    );

    /**
     * The only ancient giant registered as MISC rather than MONSTER, so it does not take part in
     * monster category spawning or the monster mob cap. It is also fire immune and sends updates
     * every 2 ticks rather than 3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantIronGolemEntity>> ANCIENT_GIANT_IRON_GOLEM = ENTITY_TYPES.register(
            "ancient_giant_iron_golem",
            () -> EntityType.Builder.of(AncientGiantIronGolemEntity::new, MobCategory.MISC)
                    .sized(6.0F, 20.0F)
                    .eyeHeight(17.0F)
                    .fireImmune()
                    .clientTrackingRange(20)
                    .updateInterval(2)
                    .build("ancient_giant_iron_golem")
    );

    /**
     * Shares the giant enderman's 6 by 20 box and 18.2 eye height but is tracked from 24 chunks,
     * the widest range of any type in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantWardenEntity>> ANCIENT_GIANT_WARDEN = ENTITY_TYPES.register(
            "ancient_giant_warden",
            () -> EntityType.Builder.of(AncientGiantWardenEntity::new, MobCategory.MONSTER)
                    .sized(6.0F, 20.0F)
                    .eyeHeight(18.2F)
                    .clientTrackingRange(24)
                    .updateInterval(3)
                    .build("ancient_giant_warden")
    );

    /**
     * Fire immune, with a 2.4 by 7.2 box and eyes at 6.4. It sends movement updates every 2 ticks
     * to clients up to 20 chunks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidGuardianEntity>> VOID_GUARDIAN = ENTITY_TYPES.register(
            "void_guardian",
            () -> EntityType.Builder.of(VoidGuardianEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 7.2F)
                    .eyeHeight(6.4F)
                    .fireImmune()
                    .clientTrackingRange(20)
                    .updateInterval(2)
                    .build("void_guardian")
    );

    /**
     * No updateInterval call, so it keeps the builder's default rate. It is the only type here
     * given light-independent spawn rules in registerSpawnPlacements.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbyssWatcherEntity>> ABYSS_WATCHER = ENTITY_TYPES.register(
            "abyss_watcher",
            () -> EntityType.Builder.of(AbyssWatcherEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.9F)
                    .eyeHeight(2.6F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("abyss_watcher")
    );

    /**
     * updateInterval(1) pushes position every tick, which keeps a 1.8 block cube's movement smooth
     * on clients at the cost of more packets.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesEyeEntity>> PANOPTES_EYE = ENTITY_TYPES.register(
            "panoptes_eye",
            () -> EntityType.Builder.of(PanoptesEyeEntity::new, MobCategory.MONSTER)
                    .sized(1.8F, 1.8F)
                    .eyeHeight(0.9F)
                    .fireImmune()
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .build("panoptes_eye")
    );

    /**
     * A 9 by 9 cube with eyes at its centre, 4.5. It is updated every tick like the other panoptes
     * types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesEntity>> PANOPTES = ENTITY_TYPES.register(
            "panoptes",
            () -> EntityType.Builder.of(PanoptesEntity::new, MobCategory.MONSTER)
                    .sized(9.0F, 9.0F)
                    .eyeHeight(4.5F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("panoptes")
    );

    /**
     * MISC plus noSave means the entity is dropped rather than written when its chunk unloads, and
     * noSummon keeps it out of the summon command. Anything that owns these entities must
     * therefore be able to recreate them after a reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesEchoEntity>> PANOPTES_ECHO = ENTITY_TYPES.register(
            "panoptes_echo",
            () -> EntityType.Builder.of(PanoptesEchoEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSummon()
                    .build("panoptes_echo")
    );

    /**
     * Same transient setup as the echo: not saved, not summonable, updated every tick, with a 1
     * block cube and eyes at half height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesFragmentEntity>> PANOPTES_FRAGMENT = ENTITY_TYPES.register(
            "panoptes_fragment",
            () -> EntityType.Builder.of(PanoptesFragmentEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .eyeHeight(0.5F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSummon()
                    .build("panoptes_fragment")
    );

    /**
     * Not fire immune, unlike the other transient panoptes parts. It is not saved and cannot be
     * summoned.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesOculusEntity>> PANOPTES_OCULUS = ENTITY_TYPES.register(
            "panoptes_oculus",
            () -> EntityType.Builder.of(PanoptesOculusEntity::new, MobCategory.MISC)
                    .sized(2.4F, 2.4F)
                    .eyeHeight(1.2F)
                    .noSave()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .noSummon()
                    .build("panoptes_oculus")
    );

    /**
     * No eyeHeight is given, so the builder derives it as 85% of the height: 1.2 times 0.85 gives
     * 1.02. It also gets no attribute map in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PanoptesStarEntity>> PANOPTES_STAR = ENTITY_TYPES.register(
            "panoptes_star",
            () -> EntityType.Builder.of(PanoptesStarEntity::new, MobCategory.MISC)
                    .sized(1.2F, 1.2F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .noSummon()
                    .build("panoptes_star")
    );

    /**
     * Box, eye height, passenger attachment at 2.0125 and riding offset of -0.7 follow the vanilla
     * zombie's numbers. Riders and mounts line up as they would on an ordinary zombie. These
     * archetypes are fire immune, unsaved and not summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchetypeZombie>> ARCHETYPE_ZOMBIE = ENTITY_TYPES.register(
            "archetype_zombie",
            () -> EntityType.Builder.of(ArchetypeZombie::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.74F)
                    .passengerAttachments(2.0125F)
                    .ridingOffset(-0.7F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("archetype_zombie")
    );

    /**
     * Box is 1.99 tall rather than the zombie's 1.95. It keeps the same 1.74 eye height and -0.7
     * riding offset, but sets no passenger attachment.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchetypeSkeleton>> ARCHETYPE_SKELETON = ENTITY_TYPES.register(
            "archetype_skeleton",
            () -> EntityType.Builder.of(ArchetypeSkeleton::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F)
                    .eyeHeight(1.74F)
                    .ridingOffset(-0.7F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("archetype_skeleton")
    );

    /**
     * No eye height is set, so it falls back to 85% of 1.7, which is 1.445. The archetype keeps
     * the same unsaved, unsummonable, update-every-2-ticks setup as its siblings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchetypeCreeper>> ARCHETYPE_CREEPER = ENTITY_TYPES.register(
            "archetype_creeper",
            () -> EntityType.Builder.of(ArchetypeCreeper::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.7F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("archetype_creeper")
    );

    /**
     * Low, wide box of 1.4 by 0.9 with eyes at 0.65. Passengers attach at 0.765, the point where a
     * mob riding this spider sits.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchetypeSpider>> ARCHETYPE_SPIDER = ENTITY_TYPES.register(
            "archetype_spider",
            () -> EntityType.Builder.of(ArchetypeSpider::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.9F)
                    .eyeHeight(0.65F)
                    .passengerAttachments(0.765F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("archetype_spider")
    );

    /**
     * Tallest archetype at 2.9 with eyes at 2.55. The passenger attachment of 2.80625 sits just
     * under the top of the box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchetypeEnderman>> ARCHETYPE_ENDERMAN = ENTITY_TYPES.register(
            "archetype_enderman",
            () -> EntityType.Builder.of(ArchetypeEnderman::new, MobCategory.MONSTER)
                    .sized(0.6F, 2.9F)
                    .eyeHeight(2.55F)
                    .passengerAttachments(2.80625F)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("archetype_enderman")
    );

    /**
     * updateInterval(20) sends movement only once every 20 ticks, about once a second, far less
     * often than its weak point and heart parts. It is MISC, so no monster spawning applies to it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BehemothEntity>> BEHEMOTH = ENTITY_TYPES.register(
            "behemoth",
            () -> EntityType.Builder.of(BehemothEntity::new, MobCategory.MISC)
                    .sized(4.0F, 4.0F)
                    .eyeHeight(2.0F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(20)
                    .build("behemoth")
    );

    /**
     * Unsaved and unsummonable, updated every tick. Its 1 block cube gets its own attribute map in
     * registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BehemothWeakPointEntity>> BEHEMOTH_WEAK_POINT = ENTITY_TYPES.register(
            "behemoth_weak_point",
            () -> EntityType.Builder.of(BehemothWeakPointEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .eyeHeight(0.5F)
                    .fireImmune()
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("behemoth_weak_point")
    );

    /**
     * A 6 block cube updated every 2 ticks, unsaved and unsummonable like the weak point. It is
     * not among the types given attributes in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BehemothHeartEntity>> BEHEMOTH_HEART = ENTITY_TYPES.register(
            "behemoth_heart",
            () -> EntityType.Builder.of(BehemothHeartEntity::new, MobCategory.MISC)
                    .sized(6.0F, 6.0F)
                    .eyeHeight(3.0F)
                    .fireImmune()
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("behemoth_heart")
    );

    /**
     * The colossi are far larger than the ancient giants: this box is 12 by 35 with eyes at 30.5.
     * They are tracked from 16 chunks and send updates every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RottenColossusEntity>> ROTTEN_COLOSSUS = ENTITY_TYPES.register(
            "rotten_colossus",
            () -> EntityType.Builder.of(RottenColossusEntity::new, MobCategory.MONSTER)
                    .sized(12.0F, 35.0F)
                    .eyeHeight(30.5F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("rotten_colossus")
    );

    /**
     * Narrower than the other colossi at 10 wide but taller than the rotten one at 38. Eyes sit at
     * 33.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SkeletonColossusEntity>> SKELETON_COLOSSUS = ENTITY_TYPES.register(
            "skeleton_colossus",
            () -> EntityType.Builder.of(SkeletonColossusEntity::new, MobCategory.MONSTER)
                    .sized(10.0F, 38.0F)
                    .eyeHeight(33.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("skeleton_colossus")
    );

    /**
     * Same 12 block footprint as its siblings but only 16 tall, with eyes at 14.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiderColossusEntity>> SPIDER_COLOSSUS = ENTITY_TYPES.register(
            "spider_colossus",
            () -> EntityType.Builder.of(SpiderColossusEntity::new, MobCategory.MONSTER)
                    .sized(12.0F, 16.0F)
                    .eyeHeight(14.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("spider_colossus")
    );

    /**
     * A 12 by 33 box with eyes at 31. It is not fire immune, as with every colossus here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CreeperColossusEntity>> CREEPER_COLOSSUS = ENTITY_TYPES.register(
            "creeper_colossus",
            () -> EntityType.Builder.of(CreeperColossusEntity::new, MobCategory.MONSTER)
                    .sized(12.0F, 33.0F)
                    .eyeHeight(31.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("creeper_colossus")
    );

    /**
     * The largest box in this class, 12 by 58 with eyes at 54. It uses a 20 chunk tracking range
     * and updates every tick, unlike the other colossi's 16 chunks and 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnderColossusEntity>> ENDER_COLOSSUS = ENTITY_TYPES.register(
            "ender_colossus",
            () -> EntityType.Builder.of(EnderColossusEntity::new, MobCategory.MONSTER)
                    .sized(12.0F, 58.0F)
                    .eyeHeight(54.0F)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .build("ender_colossus")
    );

    /** The keeper of the Eden portal: a zombie's build drawn at GatewayKeeperEntity.VISUAL_SCALE. */
    public static final DeferredHolder<EntityType<?>, EntityType<GatewayKeeperEntity>> GATEWAY_KEEPER = ENTITY_TYPES.register(
            "gateway_keeper",
            () -> EntityType.Builder.of(GatewayKeeperEntity::new, MobCategory.MONSTER)
                    .sized(6.67F, 21.67F)
                    .eyeHeight(19.33F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .build("gateway_keeper")
    );

    /**
     * MISC and saved with its chunk. No eye height is given, so it derives 3.0 times 0.85, which
     * is 2.55. Updates go out every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiderEggSacEntity>> SPIDER_EGG_SAC = ENTITY_TYPES.register(
            "spider_egg_sac",
            () -> EntityType.Builder.of(SpiderEggSacEntity::new, MobCategory.MISC)
                    .sized(3.0F, 3.0F)
                    .clientTrackingRange(10)
                    .updateInterval(10)
                    .build("spider_egg_sac")
    );

    /**
     * Builder setters only store values, so calling fireImmune before sized changes nothing. The
     * 0.98 cube with eyes at 0.15 is tracked from 10 chunks and updated every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PrimedAncientTnt>> PRIMED_ANCIENT_TNT = ENTITY_TYPES.register(
            "primed_ancient_tnt",
            () -> EntityType.Builder.of(PrimedAncientTnt::new, MobCategory.MISC)
                    .fireImmune()
                    .sized(0.98F, 0.98F)
                    .eyeHeight(0.15F)
                    .clientTrackingRange(10)
                    .updateInterval(10)
                    .build("primed_ancient_tnt")
    );

    /**
     * A 1.5 block cube updated every tick. Unlike the silk and harpoon it is neither fire immune
     * nor blocked from the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiderVenomEntity>> SPIDER_VENOM = ENTITY_TYPES.register(
            "spider_venom",
            () -> EntityType.Builder.of(SpiderVenomEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("spider_venom")
    );

    /**
     * This group of projectiles and carriers all use MISC, noSummon, fire immunity, a 16 chunk
     * range and one tick updates. They differ only in box size.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiderSilkEntity>> SPIDER_SILK = ENTITY_TYPES.register(
            "spider_silk",
            () -> EntityType.Builder.of(SpiderSilkEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("spider_silk")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ColossusArrowEntity>> COLOSSUS_ARROW = ENTITY_TYPES.register(
            "colossus_arrow",
            () -> EntityType.Builder.of(ColossusArrowEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_arrow")
    );

    /**
     * Not saved and updated every 5 ticks, so a bolt in flight is lost rather than restored when
     * its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DiviniumBoltEntity>> DIVINIUM_BOLT = ENTITY_TYPES.register(
            "divinium_bolt",
            () -> EntityType.Builder.of(DiviniumBoltEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(16)
                    .updateInterval(5)
                    .build("divinium_bolt")
    );

    /**
     * 1.5 block cube, the same size as the silk and tendon, larger than the 1 block fling, launch
     * and carrier boxes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ColossusHarpoonEntity>> COLOSSUS_HARPOON = ENTITY_TYPES.register(
            "colossus_harpoon",
            () -> EntityType.Builder.of(ColossusHarpoonEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_harpoon")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ColossusFlingEntity>> COLOSSUS_FLING = ENTITY_TYPES.register(
            "colossus_fling",
            () -> EntityType.Builder.of(ColossusFlingEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_fling")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ColossusLaunchEntity>> COLOSSUS_LAUNCH = ENTITY_TYPES.register(
            "colossus_launch",
            () -> EntityType.Builder.of(ColossusLaunchEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_launch")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ColossusCarrierEntity>> COLOSSUS_CARRIER = ENTITY_TYPES.register(
            "colossus_carrier",
            () -> EntityType.Builder.of(ColossusCarrierEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_carrier")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ColossusTendonEntity>> COLOSSUS_TENDON = ENTITY_TYPES.register(
            "colossus_tendon",
            () -> EntityType.Builder.of(ColossusTendonEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("colossus_tendon")
    );

    /**
     * Probability in [0, 1) that a natural spawn of the giant enderman that has already passed the
     * monster rules is kept. At 0.2, about one in five such attempts succeeds.
     */
    private static final float ANCIENT_GIANT_ENDERMAN_NATURAL_SPAWN_CHANCE = 0.2F;

    /**
     * Private so the holder class cannot be instantiated.
     */
    private ModEntities() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before registry events fire.
     * Both listeners run after the entity registry is filled, so their get() calls resolve.
     */
    public static void register(IEventBus modEventBus) {
        // Attaches the deferred register so every supplier above is built when the entity type
        // registry is populated.
        ENTITY_TYPES.register(modEventBus);
        // Attribute maps must exist for the living types listed in registerAttributes before any
        // of them are created.
        modEventBus.addListener(ModEntities::registerAttributes);
        modEventBus.addListener(ModEntities::registerSpawnPlacements);
    }

    /**
     * Runs once on the mod bus. Each registration ties a type to ground placement, the
     * motion-blocking-no-leaves heightmap and a predicate. REPLACE overwrites any predicate
     * already present for that type rather than combining with it.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        registerMonsterSpawnPlacement(event, ANCIENT_GIANT_ZOMBIE.get());
        registerMonsterSpawnPlacement(event, ANCIENT_GIANT_SKELETON.get());
        registerMonsterSpawnPlacement(event, ANCIENT_GIANT_CREEPER.get());
        registerMonsterSpawnPlacement(event, ANCIENT_GIANT_SPIDER.get());
        // Kept separate because the enderman's predicate adds a random roll on top of the standard
        // monster rules.
        registerAncientGiantEndermanSpawnPlacement(event);
        // Uses the any-light monster check, so only difficulty and the basic mob conditions
        // decide. This watcher can spawn in lit areas where the other monsters here cannot.
        event.register(
                ABYSS_WATCHER.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, level, spawnType, pos, random) -> Monster.checkAnyLightMonsterSpawnRules(
                        entityType,
                        level,
                        spawnType,
                        pos,
                        random
                ),
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    /**
     * The bound T extends Monster means only Monster subclasses compile here, so each ancient
     * giant passed in must extend Monster.
     */
    private static <T extends Monster> void registerMonsterSpawnPlacement(
            RegisterSpawnPlacementsEvent event,
            EntityType<T> entityType
    ) {
        // The standard monster predicate, which requires a non-peaceful difficulty and a dark
        // enough position before the base mob checks.
        event.register(
                entityType,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) -> Monster.checkMonsterSpawnRules(
                        type,
                        level,
                        spawnType,
                        pos,
                        random
                ),
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    /**
     * Same placement type and heightmap as the other giants, but with a predicate that can refuse
     * natural spawns even when the monster rules allow them.
     */
    private static void registerAncientGiantEndermanSpawnPlacement(RegisterSpawnPlacementsEvent event) {
        event.register(
                ANCIENT_GIANT_ENDERMAN.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) -> {
                    // Fails fast so the random roll is only made for positions that would already
                    // be valid.
                    if (!Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random)) {
                        return false;
                    }

                    // Only NATURAL spawns are thinned. Spawners, eggs, commands and every other
                    // MobSpawnType return true at this point. Example: a roll of 0.15 keeps the
                    // spawn, 0.35 rejects it.
                    return spawnType != MobSpawnType.NATURAL || random.nextFloat() < ANCIENT_GIANT_ENDERMAN_NATURAL_SPAWN_CHANCE;
                },
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    /**
     * Each put pairs a resolved type with the built map from its class's createAttributes. A type
     * that spawns as a living entity without an entry here has no attribute map.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ANCIENT_GIANT_ZOMBIE.get(), AncientGiantZombieEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_SKELETON.get(), AncientGiantSkeletonEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_CREEPER.get(), AncientGiantCreeperEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_SPIDER.get(), AncientGiantSpiderEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_ENDERMAN.get(), AncientGiantEndermanEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_IRON_GOLEM.get(), AncientGiantIronGolemEntity.createAttributes().build());
        event.put(ANCIENT_GIANT_WARDEN.get(), AncientGiantWardenEntity.createAttributes().build());
        event.put(VOID_GUARDIAN.get(), VoidGuardianEntity.createAttributes().build());
        event.put(ABYSS_WATCHER.get(), AbyssWatcherEntity.createAttributes().build());
        event.put(PANOPTES_EYE.get(), PanoptesEyeEntity.createAttributes().build());
        // The panoptes body, eye, echo, fragment and oculus each get their own map, so health and
        // other stats are tuned per part.
        event.put(PANOPTES.get(), PanoptesEntity.createAttributes().build());
        event.put(PANOPTES_ECHO.get(), PanoptesEchoEntity.createAttributes().build());
        event.put(PANOPTES_FRAGMENT.get(), PanoptesFragmentEntity.createAttributes().build());
        event.put(PANOPTES_OCULUS.get(), PanoptesOculusEntity.createAttributes().build());
        event.put(ARCHETYPE_ZOMBIE.get(), ArchetypeZombie.createAttributes().build());
        event.put(ARCHETYPE_SKELETON.get(), ArchetypeSkeleton.createAttributes().build());
        event.put(ARCHETYPE_CREEPER.get(), ArchetypeCreeper.createAttributes().build());
        event.put(ARCHETYPE_SPIDER.get(), ArchetypeSpider.createAttributes().build());
        event.put(ARCHETYPE_ENDERMAN.get(), ArchetypeEnderman.createAttributes().build());
        // Only the behemoth and its weak point are listed here; the heart type gets no entry in
        // this method.
        event.put(BEHEMOTH.get(), BehemothEntity.createAttributes().build());
        event.put(BEHEMOTH_WEAK_POINT.get(), BehemothWeakPointEntity.createAttributes().build());
        event.put(ROTTEN_COLOSSUS.get(), RottenColossusEntity.createAttributes().build());
        event.put(SKELETON_COLOSSUS.get(), SkeletonColossusEntity.createAttributes().build());
        event.put(SPIDER_COLOSSUS.get(), SpiderColossusEntity.createAttributes().build());
        event.put(CREEPER_COLOSSUS.get(), CreeperColossusEntity.createAttributes().build());
        event.put(ENDER_COLOSSUS.get(), EnderColossusEntity.createAttributes().build());
        // The gateway keeper's attributes come from its own class, separate from the zombie build
        // used for its size.
        event.put(GATEWAY_KEEPER.get(), GatewayKeeperEntity.createAttributes().build());
    }
}
