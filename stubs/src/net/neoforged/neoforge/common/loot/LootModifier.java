// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.loot;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Unlike NeoForge's LootModifier, this stub has no apply method that tests the conditions before
 * calling doApply.
 */
public abstract class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
    }

    /** The "conditions" field; the stand-in has no loot conditions to decode, so whatever is there reads as none. */
    public static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        Codec<LootItemCondition[]> none = new Codec<>() {
            @Override
            public <O> DataResult<LootItemCondition[]> parse(DynamicOps<O> ops, O input) { return DataResult.success(new LootItemCondition[0]); }

            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, LootItemCondition[] value) { return DataResult.success(ops.empty()); }
        };
        return instance.group(none.optionalFieldOf("conditions", new LootItemCondition[0])
                .forGetter(modifier -> modifier.conditions));
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
