/*
 * Defines two armor materials, Divinium and Ancient Steel, in a deferred register under the
 * "divinity" namespace, so each material object is built only when the armor material registry is
 * filled. Item code holds the returned holders, which resolve only after register has attached the
 * deferred register to the mod event bus.
 */
package com.welnorex.divinity.registry;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorMaterials {

    private ModArmorMaterials() {}

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "divinity");

    /**
     * Values are per piece: boots, leggings, chestplate and helmet give 15+30+40+15 = 100 defense,
     * with 15 toughness and 0.5 knockback resistance on each piece, while BODY is the slot for
     * animal body armor. The repair ingredient is a supplier so the ingot holder is read only when
     * repair is checked, after items are registered. Enchantment value 35 beats Ancient Steel's
     * 25.
     */
    public static final Holder<ArmorMaterial> DIVINIUM = ARMOR_MATERIALS.register("divinium",
            () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 15);
                        map.put(ArmorItem.Type.LEGGINGS, 30);
                        map.put(ArmorItem.Type.CHESTPLATE, 40);
                        map.put(ArmorItem.Type.HELMET, 15);
                        map.put(ArmorItem.Type.BODY, 20);
                    }),
                    35,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(ModItems.DIVINIUM_INGOT.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("divinity", "divinium"))),
                    15.0f,
                    0.5f
            )
    );

    /**
     * Ancient Steel uses the same layout at about half strength: 8+15+19+8 = 50 defense across the
     * four worn pieces, with 8 toughness and 0.2 knockback resistance per piece. Its single
     * texture layer is named "divinity:ancient_steel".
     */
    public static final Holder<ArmorMaterial> ANCIENT_STEEL = ARMOR_MATERIALS.register("ancient_steel",
            () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 8);
                        map.put(ArmorItem.Type.LEGGINGS, 15);
                        map.put(ArmorItem.Type.CHESTPLATE, 19);
                        map.put(ArmorItem.Type.HELMET, 8);
                        map.put(ArmorItem.Type.BODY, 15);
                    }),
                    25,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(ModItems.ANCIENT_STEEL_INGOT.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_steel"))),
                    8.0f,
                    0.2f
            )
    );

    public static void register(IEventBus modEventBus) {
        // Without this call neither holder is ever bound, and reading its value fails.
        ARMOR_MATERIALS.register(modEventBus);
    }
}
