// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.dispenser;

/** A dispenser behaviour that may fail; it records whether it worked. */
public abstract class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private boolean success = true;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }
}
