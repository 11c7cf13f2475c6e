// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.fml.event;

/** Marks an event that is posted on a mod's bus. */
public interface IModBusEvent {
}
