/*
 * Runs a Directory Agent, Service Agent and User Agent in one JVM on port 4750, with the DA
 * address configured as 127.0.0.1. One service is followed through registration, lookup, attribute
 * query and deregistration, and then the DA is stopped.
 */
package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import edu.cyverix.net.slp.util.ServiceInfo;
import edu.cyverix.net.slp.util.ServiceRegistrar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

/** Service Agent and User Agent in one JVM, through the Directory Agent stand-in. */
public class DATest {

    /**
     * Listener given to CallBack; handleSLPCallback keeps only the keys of each event, such as
     * NEW_DA.
     */
    public static class Events {
        final Vector _received = new Vector();

        public void handleSLPCallback(Hashtable event) {
            _received.addAll(event.keySet());
        }
    }

    @Test
    public void registerFindAndDeregisterThroughTheDA() throws Exception {
        TestConfig.use("net.slp.port=4750", "net.slp.DAAddresses=127.0.0.1");
        Events events = new Events();
        CallBack.addListener(events);
        DirectoryAgent da = new DirectoryAgent();
        da.start();

        Vector values = new Vector();
        values.add("blue");
        Vector attributes = new Vector();
        attributes.add(new ServiceLocationAttribute("color", values));
        ServiceRegistrar.register("test", "127.0.0.1", 2020, attributes, 300, true);
        ServiceInfo info = AgentTest.findOne("test");
        assertNotNull(info);
        assertEquals(2020, info.getPort());
        assertTrue(events._received.contains(CallBack.NEW_DA));

        Vector scopes = SLPConfig.getSLPConfig().getScopes().getScopeVector();
        // The UA does not route a UDP AttrRply, so attributes come from DAs alone and this answer
        // must come from the running DA.
        Enumeration found = ServiceLocationManager.getLocator(null).findAttributes(
                new ServiceURL("test://127.0.0.1:2020", 0), scopes, null);
        ServiceLocationAttribute color = (ServiceLocationAttribute) found.nextElement();
        assertEquals("color", color.getId());
        assertEquals(values, color.getValues());
        assertFalse(found.hasMoreElements());

        ServiceRegistrar.deregister("test", "127.0.0.1", 2020);
        assertFalse(ServiceLocationManager.getLocator(null).findAttributes(
                new ServiceURL("test://127.0.0.1:2020", 0), scopes, null).hasMoreElements());

        // With the DA stopped its TCP request goes unanswered and is reported to the UA through
        // noAnswerFromDA. The test expects a NO_ANSWER_FROMDA event and no service, since it was
        // deregistered.
        da.stop();
        assertFalse(ServiceLocationManager.getLocator(null).findServices(
                new ServiceType("test"), scopes, "").hasMoreElements());
        assertTrue(events._received.contains(CallBack.NO_ANSWER_FROMDA));
    }
}
