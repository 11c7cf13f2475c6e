// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    public DefaultDispenseItemBehavior() {
    }

    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    /** Plain: nothing is dropped; the stack stays. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        return stack;
    }

    /** Plain: the remainder is neither stored nor dropped. */
    protected ItemStack consumeWithRemainder(BlockSource source, ItemStack stack, ItemStack remainder) {
        return stack;
    }
}
