/*
 * Checks that XmlProperties writes a value to its file so that a second instance on the same path
 * reads it back. It also checks that a value it cannot save throws IllegalArgumentException and is
 * not kept, that a put to an unwritable path throws IllegalStateException, and that Cache returns
 * the later of two objects added under one key.
 */
package edu.cyverix.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;
import org.junit.Test;

public class XmlPropertiesTest {

    @Test
    public void aValuePutIsReadBackFromTheFile() throws Exception {
        File file = File.createTempFile("properties", ".xml");
        // The temporary file is deleted so that XmlProperties starts with no file; deleteOnExit,
        // requested after the delete, still removes the file that the put creates.
        file.delete();
        file.deleteOnExit();
        Vector value = new Vector();
        value.add("127.0.0.1");
        new XmlProperties(file.getPath()).put("address", value);

        XmlProperties reloaded = new XmlProperties(file.getPath());
        assertEquals(value, reloaded.get("address"));
        assertNull(reloaded.get("missing"));
    }

    @Test
    public void aValueThatCannotBeSavedIsReported() throws Exception {
        File file = File.createTempFile("properties", ".xml");
        file.delete();
        file.deleteOnExit();
        XmlProperties properties = new XmlProperties(file.getPath());
        Vector value = new Vector();
        value.add(new Object());
        try {
            properties.put("address", value);
            fail();
        } catch (IllegalArgumentException e) {
            assertNull(properties.get("address"));
        }

        try {
            // The path lies under the deleted temporary file, whose place no longer holds a
            // directory, so this file cannot be written.
            new XmlProperties(new File(file, "missing.xml").getPath()).put("address", "127.0.0.1");
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void theCacheKeepsTheLatestObjectOfAKey() {
        Cache cache = new Cache(2);
        cache.addObject("address", "127.0.0.1");
        cache.addObject("address", "127.0.0.2");
        assertEquals("127.0.0.2", cache.getObject("address"));
    }
}
