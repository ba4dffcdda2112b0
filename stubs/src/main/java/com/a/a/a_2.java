// Replacement for com.a.a.a_2 (obfuscated animation library, not served by any registry we reach): the animator base with its listener a_3.
package com.a.a;

public abstract class a_2
{
    /**
     * Animation listener: a = end, b = start, c = cancel, d = repeat.
     */
    public interface a_3
    {
        void a(a_2 animator);

        void b(a_2 animator);

        void c(a_2 animator);

        void d(a_2 animator);
    }
}
