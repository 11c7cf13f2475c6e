// Stand-in for the host's type, written from the mod's callers; not the real host.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
