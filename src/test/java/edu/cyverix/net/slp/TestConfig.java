/*
 * Writes a temporary slp.conf with multicast TTL 1, three multicast timeouts of 500 and a DA
 * active discovery interval of 0, followed by the caller's lines. The property that names the file
 * is set only after the writer closes, so the whole file is there when it is read.
 */
package edu.cyverix.net.slp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Writes a local-only slp.conf for one test JVM and points SLPConfig at it. */
final class TestConfig {

    static File use(String... lines) throws IOException {
        File file = File.createTempFile("slp", ".conf");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("net.slp.multicastTTL=1\nnet.slp.multicastTimeouts=500,500,500\n"
                    + "net.slp.DAActiveDiscoveryInterval=0\n");
            for (String line : lines)
                out.write(line + "\n");
        }
        System.setProperty(SLPConfig.CONFIG_FILE_ENV_KEY, file.getPath());
        return file;
    }

    private TestConfig() {
    }
}
