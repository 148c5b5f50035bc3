package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import edu.cyverix.net.slp.util.ServiceInfo;
import edu.cyverix.net.slp.util.ServiceLocator;
import edu.cyverix.net.slp.util.ServiceRegistrar;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.Test;

/** Service Agent and User Agent in one JVM, over multicast on this machine. */
public class AgentTest {

    static ServiceInfo findOne(String type) throws Exception {
        for (int i = 0; i < 10; i++) {
            Enumeration found = ServiceLocator.getListOfServices(type);
            if (found.hasMoreElements()) {
                ServiceInfo info = (ServiceInfo) found.nextElement();
                assertFalse(found.hasMoreElements());
                return info;
            }
        }
        return null;
    }

    @Test
    public void registerFindAndDeregister() throws Exception {
        TestConfig.use("net.slp.port=4749");
        ServiceRegistrar.register("test", "127.0.0.1", 2020, null, 300, true);
        ServiceInfo info = findOne("test");
        assertNotNull(info);
        assertEquals("127.0.0.1", info.getIpAddress());
        assertEquals(2020, info.getPort());

        Vector scopes = SLPConfig.getSLPConfig().getScopes().getScopeVector();
        Enumeration types = ServiceLocationManager.getLocator(null).findServiceTypes("*", scopes);
        assertTrue(types.hasMoreElements());
        assertEquals("test", types.nextElement().toString());
        assertFalse(types.hasMoreElements());

        ServiceRegistrar.deregister("test", "127.0.0.1", 2020);
        assertFalse(ServiceLocator.getListOfServices("test").hasMoreElements());
    }

    @Test
    public void advertiserGetServicesTakesTheTypeThenTheScopes() throws Exception {
        TestConfig.use("net.slp.port=4749");
        Advertiser advertiser = ServiceLocationManager.getAdvertiser(null);
        ServiceURL url = new ServiceURL("service:printer:lpr://127.0.0.1:515", 300);
        advertiser.register(url, new Vector(), true);
        try {
            Enumeration found = advertiser.getServices("service:printer:lpr", "DEFAULT", "");
            assertEquals(url.toString(), found.nextElement().toString());
            assertFalse(found.hasMoreElements());
            assertFalse(advertiser.getServices("service:fax", "DEFAULT", "").hasMoreElements());
        } finally {
            advertiser.deregister(url);
        }
    }
}
