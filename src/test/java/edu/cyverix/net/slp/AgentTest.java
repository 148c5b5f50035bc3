/*
 * Tests that run the Service Agent and User Agent in one JVM; every test but the pool test first
 * points the configuration at port 4749 through TestConfig.use. Services are registered through
 * ServiceRegistrar or an Advertiser and deregistered in finally blocks, so they are removed even
 * when an assertion fails. Raw requests go straight to the SA through askTheSA.
 */
package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import edu.cyverix.net.slp.util.DALocator;
import edu.cyverix.net.slp.util.ServiceInfo;
import edu.cyverix.net.slp.util.ServiceLocator;
import edu.cyverix.net.slp.util.ServiceRegistrar;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Service Agent and User Agent in one JVM, over multicast on this machine. */
public class AgentTest {

    /**
     * Retries the lookup up to ten times and returns the first service found, asserting it is the
     * only one; after ten empty enumerations it returns null, which callers catch with
     * assertNotNull.
     */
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

    /**
     * The type comes first, then the scope DEFAULT and an empty filter; the lpr URL must come back
     * alone, and a type with no registration must give an empty enumeration.
     */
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

    /** The SA's reply to a unicast request. */
    static SLPMessage askTheSA(SLPMessage request) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            request.sendSLPMessage(socket, InetAddress.getByName("127.0.0.1"), 4749);
            SLPMessage reply = SLPMessage.getEmptyMessage();
            reply.receiveSLPMessage(socket);
            reply.parseSLPHeader();
            reply.parseSLPMessageBody();
            return reply;
        }
    }

    /**
     * A unicast SrvTypeRqst with XID 77, no previous responders and scope DEFAULT; unlike SrvRqst
     * below, this builder takes the language before the multicast flag.
     */
    static String typesOf(String namingAuthority) throws Exception {
        return askTheSA(SLPMessage.SrvTypeRqst(77, "en", false, "", namingAuthority, "DEFAULT")).getServiceTypeList();
    }

    /**
     * Of the five types, two carry the naming authority acme. The empty authority should give the
     * other three, printer, scan and mail, and acme should give fax.acme and copy.acme.
     */
    @Test
    public void typeListsOfOneNamingAuthorityHaveNoEmptyItems() throws Exception {
        TestConfig.use("net.slp.port=4749");
        Advertiser advertiser = ServiceLocationManager.getAdvertiser(null);
        Vector urls = new Vector();
        for (String type : new String[] {"printer", "fax.acme", "scan", "copy.acme", "mail"})
            urls.add(new ServiceURL("service:" + type + "://127.0.0.1:515", 300));
        try {
            for (int i = 0; i < urls.size(); i++)
                advertiser.register((ServiceURL) urls.get(i), new Vector(), true);
            for (String list : new String[] {typesOf(""), typesOf("acme")}) {
                // String.split drops trailing empty strings, so the item count alone would miss a
                // trailing comma; hence the separate checks for leading, trailing and doubled
                // commas.
                assertFalse(list, list.startsWith(",") || list.endsWith(",") || list.contains(",,"));
                assertEquals(list.contains("acme") ? 2 : 3, list.split(",").length);
            }
        } finally {
            for (int i = 0; i < urls.size(); i++)
                advertiser.deregister((ServiceURL) urls.get(i));
        }
    }

    /**
     * For each type a URL with a 1-second lifetime is registered before one with 300. The 1100 ms
     * sleep lets the first expire, and both the Advertiser lookup and a raw SrvRqst must return
     * the live port-2 URL alone.
     */
    @Test
    public void anExpiredServiceHidesNoLiveOneAfterIt() throws Exception {
        TestConfig.use("net.slp.port=4749");
        Advertiser advertiser = ServiceLocationManager.getAdvertiser(null);
        for (String type : new String[] {"expired", "expired2"}) {
            advertiser.register(new ServiceURL("service:" + type + "://127.0.0.1:1", 1), new Vector(), false);
            advertiser.register(new ServiceURL("service:" + type + "://127.0.0.1:2", 300), new Vector(), false);
        }
        try {
            Thread.sleep(1100);
            Enumeration found = advertiser.getServices("service:expired", "DEFAULT", "");
            assertEquals("service:expired://127.0.0.1:2", found.nextElement().toString());
            assertFalse(found.hasMoreElements());
            Vector entries = askTheSA(SLPMessage.SrvRqst(78, false, "en", "", "service:expired2", "DEFAULT", "", ""))
                    .getURLEntryVector();
            assertEquals(1, entries.size());
            assertTrue(((URLEntry) entries.get(0)).getURL().startsWith("service:expired2://127.0.0.1:2/"));
        } finally {
            advertiser.deregister(new ServiceURL("service:expired://127.0.0.1:2", 300));
            advertiser.deregister(new ServiceURL("service:expired2://127.0.0.1:2", 300));
        }
    }

    /**
     * A DAAdvert with XID 5 is sent straight to the UA's own receive port right after
     * resetLocator, before any find; the test passes when, a second later, no thread has ended
     * with an uncaught exception.
     */
    @Test
    public void aDAAdvertBeforeAnyFindIsDropped() throws Exception {
        TestConfig.use("net.slp.port=4749");
        Vector failures = new Vector();
        // Only threads with no handler of their own report here; the finally block removes the
        // handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            UserAgent ua = UserAgent.getUserAgent();
            ua.resetLocator();
            SLPMessage advert = VariableSizeSLPMessage.DAAdvert(5, "en", false, 0, 1L,
                    "service:directory-agent://127.0.0.1", "DEFAULT", "", "", null);
            try (DatagramSocket socket = new DatagramSocket()) {
                advert.sendSLPMessage(socket, InetAddress.getByName("127.0.0.1"),
                        ua.getDatagramSocket(false).getLocalPort());
            }
            Thread.sleep(1000);
            assertEquals(new Vector(), failures);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void poolWorkersOutliveAFailingTaskAndAWaitingTakeEndsOnClose() throws Exception {
        // A task that throws is followed by one that counts down the latch; if no worker were left
        // running after the exception, the await would time out after five seconds.
        ThreadPool pool = new ThreadPool(1, 1);
        pool.execute(() -> {
            throw new IllegalStateException("a failing task");
        });
        CountDownLatch done = new CountDownLatch(1);
        pool.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        RunnableQueue queue = new RunnableQueue();
        Thread taker = new Thread(queue::dequeue);
        taker.start();
        // Waiting for the WAITING state makes sure the taker is already blocked in dequeue on the
        // empty queue before close, so close must wake a waiting take.
        while (taker.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        queue.close();
        taker.join(5000);
        assertFalse(taker.isAlive());
    }

    /**
     * The interrupt is repeated for up to 100 rounds of 100 ms joins, about ten seconds in all,
     * and the locator thread must be dead afterwards.
     */
    @Test
    public void theDALocatorStopsWhenInterrupted() throws Exception {
        TestConfig.use("net.slp.port=4749");
        DALocator locator = new DALocator(60000, "service:directory-agent", false);
        locator.start();
        for (int i = 0; i < 100 && locator.isAlive(); i++) {
            locator.interrupt();
            locator.join(100);
        }
        assertFalse(locator.isAlive());
    }
}
