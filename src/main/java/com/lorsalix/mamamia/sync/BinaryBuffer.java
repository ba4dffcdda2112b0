/*
 * Reads and writes primitive values one after another in a byte array, using a single cursor,
 * position, that every put and get method shares. Values must therefore be read back in the same
 * order and with the same types they were written. Instances come only from allocate, which makes
 * a new zeroed array, or wrap, which adopts the caller's array, because the constructor is
 * private. Each fixed-width method checks that the value fits ahead of the cursor, passes the
 * encoding to ByteCodec at the current position, then moves the cursor forward by the width. Byte
 * arrays and strings carry a 4-byte int length prefix in which -1 marks null, and rewind resets
 * the cursor so the data can be read again.
 */
package com.lorsalix.mamamia.sync;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

public class BinaryBuffer {
    /*----------------------------------------------成员----------------------------------------------*/
    private byte[] buffer;          ///< 二进制缓冲区
    /**
     * Index of the next byte to read or write; it only grows, except through rewind, and is 0 on
     * every instance the factories return.
     */
    private int position;           ///< 当前位置

    /*--------------------------------------------公有API---------------------------------------------*/
    /**
     * 创建一个指定长度缓冲区
     * @param capacity 缓冲区长度
     * @return 创建的缓冲区，失败返回空
     */
    public static BinaryBuffer allocate(int capacity) {
        // A zero or negative capacity returns null rather than throwing, so callers must
        // null-check the result.
        if (capacity <= 0)
            return null;

        BinaryBuffer bbuf = new BinaryBuffer();

        bbuf.buffer = new byte[capacity];
        bbuf.position = 0;

        return bbuf;
    }

    /**
     * 包装一个已知数据到缓冲区
     * @param oBuffer 数据缓冲区
     * @return 创建的缓冲区，失败返回空
     */
    public static BinaryBuffer wrap(byte[] oBuffer) {
        // A null or empty input also returns null; a zero-length buffer could never hold even one
        // byte.
        if (oBuffer == null || oBuffer.length == 0)
            return null;

        BinaryBuffer bbuf = new BinaryBuffer();

        bbuf.buffer = oBuffer;
        bbuf.position = 0;

        return bbuf;
    }

    /**
     * 返回当前位置
     * @return 返回当前位置
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * 将当前位置置0
     */
    public void rewind() {
        this.position = 0;
    }

    /**
     * 返回当前缓冲区总长度
     * @return 返回当前缓冲区总长度
     */
    public int capacity() {
        return this.buffer.length;
    }

    /**
     * 写一个字节
     * @param Value 被写值
     */
    public void putByte(byte Value) {
        // Checks before writing, so a failed put leaves both the array and the cursor unchanged;
        // e.g. capacity 4 at position 4 gives 4 + 1 > 4 and throws.
        if (this.position + 1 > this.buffer.length)
            throw new BufferUnderflowException();

        this.buffer[this.position] = Value;

        this.position += 1;
    }

    /**
     * 获得一个字节
     * @return 获得值
     */
    public byte getByte() {
        // Reads use the same check as writes: at least one byte must remain after the cursor.
        if (this.position + 1 > this.buffer.length)
            throw new BufferUnderflowException();

        byte ret = this.buffer[this.position];

        this.position += 1;

        return ret;
    }

    /**
     * 写布尔值
     * @param Value 被写值
     */
    public void putBoolean(boolean Value) {
        if (this.position + 1 > this.buffer.length)
            throw new BufferUnderflowException();

        // The last argument is the width in bytes given to ByteCodec; it has to match the amount
        // position advances by, or every later value would be read from the wrong offset.
        ByteCodec.writeBoolean(Value, this.buffer, this.position, 1);

        this.position += 1;
    }

    /**
     * 获得布尔值
     * @return 获得值
     */
    public boolean getBoolean() {
        if (this.position + 1 > this.buffer.length)
            throw new BufferUnderflowException();

        boolean ret = ByteCodec.readBoolean(this.buffer, this.position, 1);

        this.position += 1;

        return ret;
    }

    /**
     * 写一个字符
     * @param Value 被写值
     */
    public void putChar(char Value) {
        if (this.position + 2 > this.buffer.length)
            throw new BufferUnderflowException();

        // A char takes two bytes, the same width getChar reads back.
        ByteCodec.writeChar(Value, this.buffer, this.position, 2);

        this.position += 2;
    }

    /**
     * 获得一个字符
     * @return 获得值
     */
    public char getChar() {
        // Needs two remaining bytes; with one byte left it throws and position does not move.
        if (this.position + 2 > this.buffer.length)
            throw new BufferUnderflowException();

        char ret = ByteCodec.readChar(this.buffer, this.position, 2);

        this.position += 2;

        return ret;
    }

    /**
     * 写一个16位有符号整数
     * @param Value 被写值
     */
    public void putShort(short Value) {
        if (this.position + 2 > this.buffer.length)
            throw new BufferUnderflowException();

        ByteCodec.writeShort(Value, this.buffer, this.position, 2);

        this.position += 2;
    }

    /**
     * 获得一个16位有符号整数
     * @return 返回对应值
     */
    public short getShort() {
        if (this.position + 2 > this.buffer.length)
            throw new BufferUnderflowException();

        short ret = ByteCodec.readShort(this.buffer, this.position, 2);

        this.position += 2;

        return ret;
    }

    /**
     * 写一个32位有符号整数
     * @param Value 被写值
     */
    public void putInt(int Value) {
        if (this.position + 4 > this.buffer.length)
            throw new BufferUnderflowException();

        // Four bytes: e.g. at position 6 in a 10-byte buffer, 6 + 4 > 10 is false, so the int
        // fills bytes 6..9 and position becomes 10, which is the end of the buffer.
        ByteCodec.writeInt(Value, this.buffer, this.position, 4);

        this.position += 4;
    }

    /**
     * 获得一个32位有符号整数
     * @return 返回对应值
     */
    public int getInt() {
        if (this.position + 4 > this.buffer.length)
            throw new BufferUnderflowException();

        int ret = ByteCodec.readInt(this.buffer, this.position, 4);

        this.position += 4;

        return ret;
    }

    /**
     * 写一个单精度浮点值
     * @param Value 被写值
     */
    public void putFloat(float Value) {
        if (this.position + 4 > this.buffer.length)
            throw new BufferUnderflowException();

        ByteCodec.writeFloat(Value, this.buffer, this.position, 4);

        this.position += 4;
    }

    /**
     * 获得一个单精度浮点值
     * @return 返回对应值
     */
    public float getFloat() {
        if (this.position + 4 > this.buffer.length)
            throw new BufferUnderflowException();

        float ret = ByteCodec.readFloat(this.buffer, this.position, 4);

        this.position += 4;

        return ret;
    }

    /**
     * 写一个64位有符号整数
     * @param Value 被写值
     */
    public void putLong(long Value) {
        if (this.position + 8 > this.buffer.length)
            throw new BufferUnderflowException();

        // Longs and doubles take eight bytes, so a buffer needs capacity - position >= 8 for them.
        ByteCodec.writeLong(Value, this.buffer, this.position, 8);

        this.position += 8;
    }

    /**
     * 获得一个64位有符号整数
     * @return 返回对应值
     */
    public long getLong() {
        if (this.position + 8 > this.buffer.length)
            throw new BufferUnderflowException();

        long ret = ByteCodec.readLong(this.buffer, this.position, 8);

        this.position += 8;

        return ret;
    }

    /**
     * 写一个双精度浮点值
     * @param Value 被写值
     */
    public void putDouble(double Value) {
        if (this.position + 8 > this.buffer.length)
            throw new BufferUnderflowException();

        ByteCodec.writeDouble(Value, this.buffer, this.position, 8);

        this.position += 8;
    }

    /**
     * 获得一个双精度浮点值
     * @return 返回对应值
     */
    public double getDouble() {
        if (this.position + 8 > this.buffer.length)
            throw new BufferUnderflowException();

        double ret = ByteCodec.readDouble(this.buffer, this.position, 8);

        this.position += 8;

        return ret;
    }

    /**
     * 写一个字节数组。字节数组长度也写在缓冲区数据中。
     * @param oArray 字节数组
     */
    public void putByteArray(byte[] oArray) {
        // Null is written as the length -1 with no payload, which keeps it distinct from an empty
        // array, written as length 0.
        if (oArray == null)     // 空数组
            putInt(-1);
        else {
            // Checks room for the 4-byte prefix and the payload together, so the prefix is never
            // written when the payload would not fit; e.g. a 3-byte array at position 0 needs a
            // capacity of at least 7.
            if (this.position + 4 + oArray.length > this.buffer.length)
                throw new BufferUnderflowException();

            putInt(oArray.length);

            System.arraycopy(oArray, 0, this.buffer, this.position, oArray.length);

            this.position += oArray.length;
        }
    }

    /**
     * 获得字节数组，自动解析前面的字节长度标志
     * @return 字节数组
     */
    public byte[] getByteArray() {
        // Consumes the prefix written by putByteArray; the array returned is a new copy, so later
        // writes to the buffer do not change it.
        int length = getInt();

        byte[] oArray;

        // -1 turns back into null, so null and empty arrays round-trip as different values.
        if (length == -1) // 空数组
            oArray = null;
        else {
            oArray = new byte[length];

            System.arraycopy(this.buffer, this.position, oArray, 0, length);

            this.position += length;
        }

        return oArray;
    }

    /**
     * 写一个utf-8字符串。字符串长度也写在缓冲区数据中。
     * @param oString 字符串
     */
    public void putString(String oString) {
        // A null string reuses the -1 marker, so getString returns null for it; otherwise the
        // prefix is the UTF-8 byte count, not the character count (e.g. two 3-byte characters give
        // 6).
        if (oString == null)    // 空字符串
            putInt(-1);
        else {
            try {
                // 获取字符串字节数组并写入数据
                putByteArray(oString.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获得utf-8字符串
     * @return 字符串
     */
    public String getString() {
        String oString = null;
        // getByteArray consumes both the prefix and the payload; a null result means a -1 marker
        // was read.
        byte[] arr = getByteArray();

        if (arr != null) {
            try {
                oString = new String(arr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return oString;
    }

    /**
     * 将某数组一部分写入缓冲区
     * @param oArray 原数组
     * @param offset 数组起始地址
     * @param length 复制多长
     */
    public void putBytes(byte[] oArray, int offset, int length) {
        // Unlike putByteArray, no length prefix is written, so whoever reads the data must already
        // know the count.
        if (oArray == null)
            throw new NullPointerException();

        if (offset < 0)
            throw new BufferUnderflowException();

        if (length < 0)
            throw new BufferUnderflowException();

        // Only the buffer side is checked here; the range of oArray starting at offset is checked
        // by System.arraycopy, which throws IndexOutOfBoundsException if it runs past the end.
        if (this.position + length > this.buffer.length)
            throw new BufferUnderflowException();

        System.arraycopy(oArray, offset, this.buffer, this.position, length);

        this.position += length;
    }

    /**
     * 将当前位置指定长度数组读取出来
     * @param oArray 读取后放到哪里
     * @param offset 放到数组的起始地址
     * @param length 读取长度
     */
    public void getBytes(byte[] oArray, int offset, int length) {
        if (oArray == null)
            throw new NullPointerException();

        if (offset < 0)
            throw new BufferUnderflowException();

        if (length < 0)
            throw new BufferUnderflowException();

        // Same check as putBytes: the bytes must remain between position and the end of the
        // buffer.
        if (this.position + length > this.buffer.length)
            throw new BufferUnderflowException();

        System.arraycopy(this.buffer, this.position, oArray, offset, length);

        this.position += length;
    }

    /**
     * 读取指定长度之数组
     * @param oArray 数组，起始位置为0
     */
    public void getBytes(byte[] oArray) {
        if (oArray == null)
            throw new NullPointerException();

        // Fills the whole array from the cursor; e.g. a 16-byte array consumes the next 16 bytes.
        getBytes(oArray, 0, oArray.length);
    }

    /**
     * 复制某个数据段。不改变当前位置
     * @param offset 起始位置
     * @param length 复制长度
     * @return 复制后数据
     */
    public byte[] copyRange(int offset, int length) {
        // Works on absolute indices, independent of the cursor, and returns a copy; position is
        // neither read nor changed.
        if (this.buffer == null)
            throw new NullPointerException();

        if (offset + length > this.buffer.length)
            throw new BufferUnderflowException();

        byte[] oNewArray = new byte[length];

        System.arraycopy(this.buffer, offset, oNewArray, 0, length);

        return oNewArray;
    }

    /*--------------------------------------------私有API---------------------------------------------*/
    /**
     * 私有化构造函数
     */
    private BinaryBuffer() {
        // Starting state that allocate and wrap overwrite at once, so a position of -1 is never
        // seen through the factories.
        this.buffer = null;
        this.position = -1;
    }
}
