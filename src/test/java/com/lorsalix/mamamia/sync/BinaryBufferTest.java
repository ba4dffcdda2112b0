/*
 * Checks that each typed value written to a BinaryBuffer reads back the same, in write order, from
 * a buffer wrapped around a copy of the bytes.
 */
package com.lorsalix.mamamia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BinaryBufferTest {

    @Test
    public void valuesReadBackInWriteOrder() {
        // 1+2+2+4+4+8+8 = 29 bytes, exactly the size of the seven values, so any wrong value size
        // would overflow or leave bytes unread.
        BinaryBuffer buf = BinaryBuffer.allocate(1 + 2 + 2 + 4 + 4 + 8 + 8);
        buf.putBoolean(true);
        buf.putChar('\u4e2d');
        buf.putShort((short) -12345);
        buf.putInt(-123456789);
        buf.putFloat(3.25f);
        buf.putLong(0x0102030405060708L);
        buf.putDouble(-1.5e300);

        // A copy is wrapped in a fresh buffer, so reading starts at byte 0 regardless of the
        // writer's position.
        BinaryBuffer in = BinaryBuffer.wrap(buf.copyRange(0, buf.capacity()));
        assertTrue(in.getBoolean());
        assertEquals('\u4e2d', in.getChar());
        assertEquals((short) -12345, in.getShort());
        assertEquals(-123456789, in.getInt());
        // A delta of zero demands that the float comes back bit for bit.
        assertEquals(3.25f, in.getFloat(), 0f);
        assertEquals(0x0102030405060708L, in.getLong());
        assertEquals(-1.5e300, in.getDouble(), 0d);
    }
}
