package edu.cyverix.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;
import org.junit.Test;

public class XmlPropertiesTest {

    @Test
    public void aValuePutIsReadBackFromTheFile() throws Exception {
        File file = File.createTempFile("properties", ".xml");
        file.delete();
        file.deleteOnExit();
        Vector value = new Vector();
        value.add("127.0.0.1");
        new XmlProperties(file.getPath()).put("address", value);

        XmlProperties reloaded = new XmlProperties(file.getPath());
        assertEquals(value, reloaded.get("address"));
        assertNull(reloaded.get("missing"));
    }
}
