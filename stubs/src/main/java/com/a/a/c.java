// Replacement for com.a.a.c (obfuscated animation library, not served by any registry we reach): listener adapter with empty callbacks.
package com.a.a;

public abstract class c implements a_2.a_3
{
    @Override
    public void a(a_2 animator)
    {
    }

    @Override
    public void b(a_2 animator)
    {
    }

    @Override
    public void c(a_2 animator)
    {
    }

    @Override
    public void d(a_2 animator)
    {
    }
}
