/*
 * Checks that SLPConfig reads the file written by TestConfig.use, falls back on bad or absent
 * values, saves changes and reloads them.
 */
package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class ConfigTest {

    @Test
    public void readsTheFileFallsBackAndSavesChanges() throws Exception {
        File file = TestConfig.use("net.slp.port=4748", "net.slp.MTU=1200",
                "net.slp.useScopes=a,b,c");
        SLPConfig config = SLPConfig.getSLPConfig();
        assertEquals(4748, config.getPort());
        // TTL and request timeout are not in the file, so these are defaults; the file's MTU of
        // 1200 is expected to read as 1400.
        assertEquals(1, config.getMulticastTTL());
        assertEquals(1400, config.getMTU());
        assertEquals(15000, config.getTimeoutRequestToSA());
        assertEquals("a,b,c", config.getScopes().toString());

        // An invalid scope list asks for a restart and reads as DEFAULT; a TTL of 300 is capped at
        // 255.
        assertEquals(SLPConfig.RESTART_AGENT, config.setConfigValue(SLPConfig.USE_SCOPES, "bad,(scope"));
        assertEquals("DEFAULT", config.getScopes().toString());
        assertEquals(SLPConfig.DO_NOT_RESTART_AGENT, config.setConfigValue(SLPConfig.MULTICAST_TTL, "300"));
        assertEquals(255, config.getMulticastTTL());
        config.setConfigValue(SLPConfig.MULTICAST_TTL, "2");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("net.slp.multicastTTL=2"));

        config.reload();
        assertEquals(2, config.getMulticastTTL());
        // After reload the stored text is still the rejected list, while getScopes falls back.
        assertEquals("bad,(scope", config.getConfigValue(SLPConfig.USE_SCOPES));
        assertEquals(4748, config.getPort());
    }
}
