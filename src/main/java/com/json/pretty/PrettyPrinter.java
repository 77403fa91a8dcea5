/*
 * Formats JSON for a Jackson generator. The generator calls these hooks around objects, arrays,
 * entries and root values; each hook writes raw punctuation and hands whitespace to one of two
 * Indenter strategies. The shared nesting counter rises on each object or array start and falls on
 * each end, but only when that container's indenter is not inline, and the line-based indenter
 * uses it as its indentation level. With the defaults, {"a":[1,2]} comes out as '{', then a
 * newline plus two spaces, then "a" : [ 1, 2 ], then a newline and '}'.
 */
package com.json.pretty;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.SerializedString;

import java.io.IOException;
import java.io.Serializable;

public class PrettyPrinter implements com.fasterxml.jackson.core.PrettyPrinter, Serializable {
    public final static SerializedString DEFAULT_SEPARATOR = new SerializedString(" ");

    protected Indenter arrayIndenter;
    protected Indenter objectIndenter;
    /**
     * When true, keys and values are separated by " : " rather than a bare colon.
     */
    protected boolean colonSpaces;

    /**
     * Transient, so a deserialized printer restarts at level zero; the level stays correct only
     * while every start call is paired with its end call.
     */
    protected transient int nesting;

    protected final SerializableString rootSeparator;

    public PrettyPrinter() {
        this(DEFAULT_SEPARATOR);
    }

    public PrettyPrinter(SerializableString rootSeparator) {
        arrayIndenter = SpaceIndenter.INSTANCE;
        objectIndenter = LineIndenter.DEFAULT_INSTANCE;

        colonSpaces = true;

        this.rootSeparator = rootSeparator;
    }

    public void writeRootValueSeparator(JsonGenerator jg) throws IOException {
        if (rootSeparator != null) {
            jg.writeRaw(rootSeparator);
        }
    }

    /**
     * Decrements before indenting so the closing brace lines up with the line that opened the
     * object; an empty object gets a single space instead, giving "{ }".
     */
    public void writeEndObject(JsonGenerator jg, int nrOfEntries) throws IOException {
        if (!objectIndenter.isInline()) {
            --nesting;
        }
        if (nrOfEntries > 0) {
            objectIndenter.writeIndentation(jg, nesting);
        } else {
            jg.writeRaw(' ');
        }
        jg.writeRaw('}');
    }

    public void writeStartObject(JsonGenerator jg) throws IOException {
        jg.writeRaw('{');
        if (!objectIndenter.isInline()) {
            ++nesting;
        }
    }

    public void writeEndArray(JsonGenerator jg, int nrOfValues) throws IOException {
        if (!arrayIndenter.isInline()) {
            --nesting;
        }
        if (nrOfValues > 0) {
            arrayIndenter.writeIndentation(jg, nesting);
        } else {
            jg.writeRaw(' ');
        }
        jg.writeRaw(']');
    }

    public void writeObjectEntrySeparator(JsonGenerator jg) throws IOException {
        jg.writeRaw(',');
        objectIndenter.writeIndentation(jg, nesting);
    }

    public void writeObjectFieldValueSeparator(JsonGenerator jg) throws IOException {
        if (colonSpaces) {
            jg.writeRaw(" : ");
        } else {
            jg.writeRaw(':');
        }
    }

    public void writeStartArray(JsonGenerator jg) throws IOException {
        if (!arrayIndenter.isInline()) {
            ++nesting;
        }
        jg.writeRaw('[');
    }

    public void writeArrayValueSeparator(JsonGenerator jg) throws IOException {
        jg.writeRaw(',');
        arrayIndenter.writeIndentation(jg, nesting);
    }

    /**
     * Writes the whitespace between '[' and the first value; with the space indenter that is one
     * space, whatever the level.
     */
    public void beforeArrayValues(JsonGenerator jg) throws IOException {
        arrayIndenter.writeIndentation(jg, nesting);
    }

    public void beforeObjectEntries(JsonGenerator jg) throws IOException {
        objectIndenter.writeIndentation(jg, nesting);
    }

    public interface Indenter {
        public void writeIndentation(JsonGenerator jg, int level) throws IOException;

        public boolean isInline();
    }

    /**
     * Writes nothing and reports itself inline, so containers using it never change nesting;
     * SpaceIndenter and the line indenter override writeIndentation.
     */
    public static class NoopIndenter implements Indenter, Serializable {
        public final static NoopIndenter INSTANCE = new NoopIndenter();

        public void writeIndentation(JsonGenerator jg, int level) throws IOException {
        }

        public boolean isInline() {
            return true;
        }
    }

    public static class SpaceIndenter extends NoopIndenter {
        public final static SpaceIndenter INSTANCE = new SpaceIndenter();

        public void writeIndentation(JsonGenerator jg, int level) throws IOException {
            jg.writeRaw(' ');
        }

        public boolean isInline() {
            return true;
        }
    }
}
