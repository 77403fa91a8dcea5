package com.json.pretty;

import com.a.a.a.b.j;
import com.a.a.a.f;
import com.a.a.a.n;
import com.a.a.a.o;

import java.io.Serializable;

public class PrettyPrinter implements n, Serializable {
    public final static j DEFAULT_SEPARATOR = new j(" ");

    protected Indenter arrayIndenter;
    protected Indenter objectIndenter;
    protected boolean colonSpaces;

    /**
     * Transient, so a deserialized printer starts again at level zero.
     */
    protected transient int nesting;

    protected final o rootSeparator;

    public PrettyPrinter() {
        this(DEFAULT_SEPARATOR);
    }

    public PrettyPrinter(o rootSepartor) {
        arrayIndenter = SpaceIndenter.INSTANCE2;
        objectIndenter = LineIndenter.DEFAULT_INSTANCE;

        colonSpaces = true;

        rootSeparator = rootSepartor;
    }

    /**
     * No root separator is written when it is null.
     */
    public void a(f jg) {
        if (rootSeparator != null) {
            jg.b(rootSeparator);
        }
    }

    /**
     * Closes an object. The level drops before the new line so the brace lines up with the line
     * that opened it. An empty object is written as "{ }".
     */
    public void a(f jg, int nrOfEntries) {
        if (!objectIndenter.isInline()) {
            --nesting;
        }
        if (nrOfEntries > 0) {
            objectIndenter.writeIndentation(jg, nesting);
        } else {
            jg.a(' ');
        }
        jg.a('}');
    }

    public void b(f jg) {
        jg.a('{');
        if (!objectIndenter.isInline()) {
            ++nesting;
        }
    }

    public void b(f jg, int nrOfValues) {
        if (!arrayIndenter.isInline()) {
            --nesting;
        }
        if (nrOfValues > 0) {
            arrayIndenter.writeIndentation(jg, nesting);
        } else {
            jg.a(' ');
        }
        jg.a(']');
    }

    /**
     * Writes the comma between object entries, then a new line at the current level.
     */
    public void c(f jg) {
        jg.a(',');
        objectIndenter.writeIndentation(jg, nesting);
    }

    public void d(f jg) {
        if (colonSpaces) {
            jg.c(" : ");
        } else {
            jg.a(':');
        }
    }

    /**
     * Only indenters that are not inline change the level. The default array indenter is inline,
     * so arrays stay on the current level.
     */
    public void e(f jg) {
        if (!arrayIndenter.isInline()) {
            ++nesting;
        }
        jg.a('[');
    }

    public void f(f jg) {
        jg.a(',');
        arrayIndenter.writeIndentation(jg, nesting);
    }

    public void g(f jg) {
        arrayIndenter.writeIndentation(jg, nesting);
    }

    public void h(f jg) {
        objectIndenter.writeIndentation(jg, nesting);
    }

    public interface Indenter {
        public void writeIndentation(f jg, int level);

        public boolean isInline();
    }

    public static class NoopIndenter implements Indenter, Serializable {
        public final static NoopIndenter INSTANCE = new NoopIndenter();

        public void writeIndentation(f jg, int level) {
        }

        public boolean isInline() {
            return true;
        }
    }

    public static class SpaceIndenter extends NoopIndenter {
        public final static SpaceIndenter INSTANCE2 = new SpaceIndenter();

        public void writeIndentation(f jg, int level) {
            jg.a(' ');
        }

        public boolean isInline() {
            return true;
        }
    }
}
