/*
 * Checks the textual SLP values: service URLs and types, attribute lists, scope lists and the
 * copying of empty vectors. Each test builds values from literal strings and asserts on their
 * accessors. For bad input it expects an IllegalArgumentException from ServiceURL and escapeId,
 * and a ServiceLocationException with PARSE_ERROR from the attribute parser and ScopeList.
 */
package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class ParsingTest {

    @Test
    public void serviceURLAndTypeParseAndPrint() {
        // The user@ part is not part of the host, 515 is the port and /queue is the path; the type
        // service:printer:lpr counts as abstract.
        ServiceURL url = new ServiceURL("service:printer:lpr://user@host.example:515/queue", 300);
        assertEquals("host.example", url.getHost());
        assertEquals(515, url.getPort());
        assertEquals("/queue", url.getURLPath());
        ServiceType type = url.getServiceType();
        assertEquals("service:printer:lpr", type.toString());
        assertTrue(type.isAbstractType());
        // Types compare equal regardless of case.
        assertEquals(new ServiceType("service:PRINTER:LPR"), type);
        assertEquals("nasa", new ServiceType("service:x.nasa").getNamingAuthority());
        // An @ that comes in the path, after host and port, stays in the path and is not taken as
        // user info.
        assertEquals("/mail@home", new ServiceURL("service:mail://host.example:25/mail@home", 300).getURLPath());
        // In the IPX form the host keeps its colons; compare the lowercase-hex form that
        // malformedURLsAreRejected expects to fail.
        assertEquals("0000000A:00000000000B:0451",
                new ServiceURL("service:y:/ipx/0000000A:00000000000B:0451", 0).getHost());
    }

    @Test
    public void equalValuesHashAlikeAndEmptyVectorsCopy() {
        assertEquals(new ServiceType("service:PRINTER:LPR").hashCode(), new ServiceType("service:printer:lpr").hashCode());
        // A type written without the service: prefix hashes like the same type with it.
        assertEquals(new ServiceType("printer").hashCode(), new ServiceType("service:printer").hashCode());
        assertEquals(new ServiceLocationAttribute("Color", null).hashCode(), new ServiceLocationAttribute("color", null).hashCode());

        Vector twice = new Vector();
        twice.add("a");
        twice.add("a");
        Vector two = new Vector();
        two.add("a");
        two.add("b");
        // Checked both ways, since a check that only asks whether each value of one list is in the
        // other would find a,a inside a,b.
        assertFalse(new ServiceLocationAttribute("x", twice).equals(new ServiceLocationAttribute("x", two)));
        assertFalse(new ServiceLocationAttribute("x", two).equals(new ServiceLocationAttribute("x", twice)));

        assertEquals(0, new IntVector().duplicate().getNumberOfElements());
        assertEquals(0, new StringVector().duplicate().getNumberOfElements());
    }

    @Test
    public void malformedURLsAreRejected() {
        // In order: a type with no address, an empty port, a # in the URL, and lowercase hex in
        // the IPX form.
        String[] bad = {"service:printer", "service:printer://host:/q", "test://host/a#b",
                "service:y:/ipx/0000000a:00000000000B:0451"};
        for (String text : bad) {
            try {
                new ServiceURL(text, 10);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // 70000 is above 65535, the largest value a 16-bit lifetime can hold.
            new ServiceURL("test://host", 70000);
            fail("lifetime");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void attributeListsParseIntoTypedValues() throws ServiceLocationException {
        // As a Java literal the first item is (a=1,true,x\,y), holding an integer, a boolean and a
        // string whose comma is escaped. " b " is a keyword with blanks around it, and (c=) is an
        // attribute with one empty value.
        Vector attrs = new SLPAttributeParser().getServiceLocationAttributes("(a=1,true,x\\,y), b ,(c=)");
        assertEquals(3, attrs.size());
        ServiceLocationAttribute a = (ServiceLocationAttribute) attrs.elementAt(0);
        assertEquals(Integer.valueOf(1), a.getValues().elementAt(0));
        assertEquals(Boolean.TRUE, a.getValues().elementAt(1));
        assertEquals("x,y", a.getValues().elementAt(2));
        assertEquals(new ServiceLocationAttribute("B", null), attrs.elementAt(1));
        assertEquals("", ((ServiceLocationAttribute) attrs.elementAt(2)).getValues().elementAt(0));
        assertEquals("x\\,y", ServiceLocationAttribute.escapeValue("x,y"));
        // The cases are an unclosed parenthesis, an assignment outside parentheses, and text after
        // a closing parenthesis.
        for (String text : new String[] {"(x", "a=1", "(x=1)y"}) {
            try {
                new SLPAttributeParser().getServiceLocationAttributes(text);
                fail(text);
            } catch (ServiceLocationException e) {
                assertEquals(ServiceLocationException.PARSE_ERROR, e.getErrorCode());
            }
        }
        try {
            ServiceLocationAttribute.escapeId("bad_tag");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scopeListRules() throws ServiceLocationException {
        ScopeList abc = new ScopeList("a, B,c");
        ScopeList bx = new ScopeList("b,x");
        // B in abc matches b in bx regardless of case; intersect keeps abc's spelling, so its
        // result is B.
        assertTrue(abc.shareScopes(bx));
        assertFalse(abc.shareScopes(new ScopeList("y")));
        assertEquals("B", abc.intersect(bx).toString());
        assertEquals("a,c", abc.subtract(bx).toString());
        assertEquals("", abc.intersect(new ScopeList("")).toString());
        assertEquals(3, abc.getScopeVector().size());
        // An empty scope between commas and each of the characters (, * and ; must be rejected.
        for (String bad : new String[] {"a,,b", "a(b", "x*", "a;b"}) {
            try {
                new ScopeList(bad);
                fail(bad);
            } catch (ServiceLocationException e) {
                assertEquals(ServiceLocationException.PARSE_ERROR, e.getErrorCode());
            }
        }
    }
}
