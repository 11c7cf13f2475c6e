// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
