// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    public InputStream open() throws IOException {
        return InputStream.nullInputStream();
    }
}
