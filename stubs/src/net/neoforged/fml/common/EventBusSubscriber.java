// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    public static class Bus {}

}
