package ixteren.screenoffmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A process on the host under a package-like name, as an app's process runs on the phone. */
final class HostProcess {

    /** Starts a copy of sleep under that name; the caller destroys it. */
    static Process start(String name) throws IOException {
        File copy = new File(Files.createTempDirectory("proc").toFile(), name);
        Files.copy(Paths.get("/bin/sleep"), copy.toPath());
        copy.setExecutable(true);
        return new ProcessBuilder(copy.getPath(), "3600").start();
    }
}
