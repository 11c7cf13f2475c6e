package com.welnorex.divinity.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared parts of the Ancient Steel armour line.
 *
 * <p>The inner model (leggings) takes the {@link #LAYER_2 layer-2 texture}; every other
 * piece takes the {@link #LAYER_1 layer-1 texture}.</p>
 */
public class AncientSteelArmorItem extends ArmorItem {

    /** Outer armour layer — shared by every Ancient Steel piece. */
    public static final ResourceLocation LAYER_1 = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/ancient_steel_armor_layer_1.png");

    /** Inner armour layer — shared by every Ancient Steel piece. */
    public static final ResourceLocation LAYER_2 = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/ancient_steel_armor_layer_2.png");

    public AncientSteelArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    // Override the texture lookup directly: the inner model gets layer 2, everything else layer 1.
    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean innerModel) {
        // The layer and material are ignored; only the inner-model flag picks the texture.
        return innerModel ? LAYER_2 : LAYER_1;
    }
}
