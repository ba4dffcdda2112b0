/*
 * Every typed write and read goes through writeBits or readBits, which pack a value into len bytes
 * at off, most significant byte first.
 */
package com.lorsalix.mamamia.sync;

/**
 * 基本类型与字节数组的互相转换, 大端序
 * len 为字节数; 写入值的低 len 个字节, 读取时按 len 个字节组成值
 */
public class ByteCodec {

    /**
     * Fills from the last byte back, taking the low byte each time, and drops bytes above len. For
     * example, writeInt(0x1234, b, 0, 2) leaves b[0]=0x12 and b[1]=0x34, while len 1 would store
     * only 0x34.
     */
    private static void writeBits(long value, byte[] b, int off, int len) {
        for (int i = len - 1; i >= 0; i--) {
            b[off + i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Bytes are masked to 0..255 and shifted in, so the result is zero-extended: one byte 0xFF
     * reads as 255. Only the casts in readShort and readInt restore a sign, and only when len
     * fills the whole type. More than 8 bytes pushes out the leading ones.
     */
    private static long readBits(byte[] b, int off, int len) {
        long value = 0;
        for (int i = 0; i < len; i++)
            value = (value << 8) | (b[off + i] & 0xff);
        return value;
    }

    public static void writeBoolean(boolean v, byte[] b, int off, int len) {
        writeBits(v ? 1 : 0, b, off, len);
    }

    public static boolean readBoolean(byte[] b, int off, int len) {
        return readBits(b, off, len) != 0;
    }

    public static void writeChar(char v, byte[] b, int off, int len) {
        writeBits(v, b, off, len);
    }

    public static char readChar(byte[] b, int off, int len) {
        return (char) readBits(b, off, len);
    }

    /**
     * A negative short is sign-extended before writing, so writeShort(-1, b, 0, 4) writes four
     * 0xFF bytes.
     */
    public static void writeShort(short v, byte[] b, int off, int len) {
        writeBits(v, b, off, len);
    }

    public static short readShort(byte[] b, int off, int len) {
        return (short) readBits(b, off, len);
    }

    public static void writeInt(int v, byte[] b, int off, int len) {
        writeBits(v, b, off, len);
    }

    public static int readInt(byte[] b, int off, int len) {
        return (int) readBits(b, off, len);
    }

    public static void writeLong(long v, byte[] b, int off, int len) {
        writeBits(v, b, off, len);
    }

    public static long readLong(byte[] b, int off, int len) {
        return readBits(b, off, len);
    }

    public static void writeFloat(float v, byte[] b, int off, int len) {
        writeBits(Float.floatToIntBits(v), b, off, len);
    }

    /**
     * Only len 4 for floats, or 8 for doubles, keeps the full bit pattern and so the exact value.
     */
    public static float readFloat(byte[] b, int off, int len) {
        return Float.intBitsToFloat((int) readBits(b, off, len));
    }

    public static void writeDouble(double v, byte[] b, int off, int len) {
        writeBits(Double.doubleToLongBits(v), b, off, len);
    }

    public static double readDouble(byte[] b, int off, int len) {
        return Double.longBitsToDouble(readBits(b, off, len));
    }
}
