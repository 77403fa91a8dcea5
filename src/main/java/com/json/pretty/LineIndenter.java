package com.json.pretty;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * An indenter which writes the relevant outputs on a new line. The 
 * indenter used by default uses two spaces in order to indent.
 */
public class LineIndenter extends PrettyPrinter.NoopIndenter
{
    public final static String lineSeparator;
    
    public static final LineIndenter DEFAULT_INSTANCE;
    
    // length of one indentation step
    private final int indentLength;
    
    // characters to indent the objects with. gets loaded with 16 copies of the indent string.
    private final char[] indentChars;
    
    // String sequence to write when a new line is required.
    private final String newline;
    
    static {
        String s = "\n";
        
        // If the property cannot be read, lines end with "\n".
        try {
            s = System.getProperty("line.separator");
        } catch (Throwable t) {
            // defaults.. no property
        }
        
        lineSeparator = s;
        DEFAULT_INSTANCE = new LineIndenter("  ", lineSeparator);
    }
    
    /**
     * Constructor which uses the default two spaces and operating system new
     * lines.
     */
    public LineIndenter() {
        this("  ", lineSeparator);
    }
    
    /**
     * Creates a new LineIndenter writing the the specified indentation and
     * new lines.
     * @param indent indentation pattern to use
     * @param newline string sequence to terminate lines.
     */
    public LineIndenter(String indent, String newline) {
        // The indent string is copied 16 times into one buffer so most levels need only one write;
        // with the default two spaces the buffer holds 32 chars, enough for 16 levels.
        indentLength = indent.length();
        indentChars = new char[indent.length() * 16];
        int offset = 0;
        for (int i = 0; i < 16; i++) {
            indent.getChars(0, indent.length(), indentChars, offset);
            offset += indent.length();
        }
        this.newline = newline;
    }
    
    @Override 
    public void writeIndentation(JsonGenerator jg, int indentCount) throws IOException {
        jg.writeRaw(newline);
        if (indentCount > 0) {
            int spaces = indentCount * indentLength; 
            // Deeper levels write whole buffers first and then the rest: level 20 with a two-space
            // indent needs 40 chars, so one 32-char write, then 8.
            while (spaces > indentChars.length) {
                jg.writeRaw(indentChars, 0, indentChars.length);
                spaces -= indentChars.length;
            }
            jg.writeRaw(indentChars, 0, spaces);
        }
    }
    
    @Override
    public boolean isInline() {
        return false;
    }
}
