/*
 * Checks how the custom PrettyPrinter lays out what a Jackson JsonGenerator writes: one test
 * writes a mixed document and compares the whole string, the other nests twenty objects so the
 * indent grows wide. Both build the expected line breaks from LineIndenter.lineSeparator, so the
 * expected strings match whatever separator the printer uses.
 */
package com.json.pretty;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class PrettyPrinterTest {
    /** Objects break lines and indent two spaces a level, arrays stay inline, root values are space-separated. */
    @Test
    public void generatorWritesNestedObjectsAndArrays() throws Exception {
        StringWriter out = new StringWriter();
        JsonGenerator g = new JsonFactory().createGenerator(out);
        g.setPrettyPrinter(new PrettyPrinter());
        g.writeStartObject();
        g.writeNumberField("a", 1);
        g.writeArrayFieldStart("b");
        g.writeNumber(1);
        g.writeNumber(2);
        g.writeStartObject();
        g.writeStringField("c", "d");
        g.writeEndObject();
        g.writeEndArray();
        g.writeObjectFieldStart("e");
        g.writeEndObject();
        g.writeEndObject();
        g.writeStartArray();
        g.writeEndArray();
        g.close();
        String nl = LineIndenter.lineSeparator;
        // Field "a" sits at depth 1 with two spaces; the object inside array "b" opens on the
        // array's own line, its field "c" is at depth 2 with four spaces, and its closing brace
        // goes back to two; the empty object and array print as "{ }" and "[ ]", and the second
        // root value follows the first after one space.
        assertEquals("{" + nl + "  \"a\" : 1," + nl + "  \"b\" : [ 1, 2, {" + nl + "    \"c\" : \"d\"" + nl + "  } ]," + nl
                + "  \"e\" : { }" + nl + "} [ ]", out.toString());
    }

    /** Levels deeper than the 16-step buffer are written in whole buffers and then the rest. */
    @Test
    public void deepLevelsIndentPastTheBuffer() throws Exception {
        StringWriter out = new StringWriter();
        JsonGenerator g = new JsonFactory().createGenerator(out);
        g.setPrettyPrinter(new PrettyPrinter());
        // Each pass opens an object and names field k on the same line, so the number ends up at
        // depth 20.
        for (int i = 0; i < 20; i++) {
            g.writeStartObject();
            g.writeFieldName("k");
        }
        g.writeNumber(0);
        for (int i = 0; i < 20; i++)
            g.writeEndObject();
        g.close();
        String[] lines = out.toString().split(LineIndenter.lineSeparator);
        assertEquals(String.format("%40s\"k\" : 0", ""), lines[20]);
        // The first closing brace belongs to depth 19, hence 38 spaces.
        assertEquals(String.format("%38s}", ""), lines[21]);
    }
}
