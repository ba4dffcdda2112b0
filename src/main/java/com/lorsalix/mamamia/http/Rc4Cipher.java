package com.lorsalix.mamamia.http;

import java.security.SecureRandom;

/**
 * RC4 keystream. sbox keeps the keyed permutation; stateBox is a working copy that transform
 * consumes and syncState restores.
 */
public class Rc4Cipher {

    // RC4 box size
    private final int  boxSize = 256;
    private char[] sbox;
    private char[] stateBox;

    private boolean keyReady;

    public Rc4Cipher(){
        sbox = new char[boxSize];
        stateBox = new char[boxSize];
        keyReady = false;
    }

    /**
     * Create a 32-byte random key, each element is a random byte.
     * @return
     *      The random key.
     * */
    public byte[] generateKey(){
        byte[] rc4Key = new byte[32];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rc4Key);

        return rc4Key;
    }

    /**
     * Set a key and reset the state box.
     * */
    public void setKey(byte[] key){
        // The key must be non-empty. It is reused cyclically over the 256 scheduling steps, so a
        // 32-byte key is applied 8 times.
        int tmp,j = 0,keyIndex = 0;
        for(int i = 0; i<boxSize;i++)
        {
            sbox[i] = (char)(i%boxSize);
        }
        for(int i = 0; i<boxSize;i++)
        {
            // Masking maps negative Java bytes to the range 0..255.
            int b = (key[keyIndex]&0xFF);
            j=(j+(b+sbox[i]))%boxSize;
            tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = (char)tmp;
            keyIndex = (keyIndex+1)%key.length;
        }

        keyReady = true;

        syncState();
    }

    /**
     * Set a key and reset the state box.
     * */
    public void setKey(char[] key){
        int tmp,j = 0,keyIndex = 0;
        for(int i = 0; i<boxSize;i++)
        {
            sbox[i] = (char)(i%boxSize);
        }
        for(int i = 0; i<boxSize;i++)
        {
            // Char values are not masked. This matches the byte overload only when every char is
            // below 256.
            j=(j+(key[keyIndex]+sbox[i]))%boxSize;
            tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = (char)tmp;
            keyIndex = (keyIndex+1)%key.length;
        }

        keyReady = true;

        syncState();
    }

    /**
     * Is the key ready?
     * @return
     *     Indicates whether a key has been set.
     * */
    public boolean isKeyReady(){
        return keyReady;
    }

    /**
     * Reset the state box from the keyed box.
     * Call this before transform() to restart the keystream.
     */
    public boolean syncState(){
        // Returns false and leaves stateBox untouched if no key has been set.
        boolean bRet = false;
        if( keyReady ){
            System.arraycopy(sbox,0,stateBox,0,boxSize);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Encrypt or decrypt nSize bytes of pSrc into pDst.
     * @First
     *     Set the key or generate a key first.
     * */
    public void transform(byte[] pSrc,byte[] pDst,
                          int nSize){

        if (pSrc == null )
        {
            throw (new IllegalArgumentException ("invalid pSrc"));
        }

        if (pDst == null)
        {
            throw (new IllegalArgumentException ("invalid pDst"));
        }

        // Make sure the size of string to transform, in bytes, is > 0
        if (nSize <= 0)
        {
            throw (new IllegalArgumentException ("invalid nSize"));
        }

        // i and j restart at 0 on every call while stateBox keeps its changes. Call syncState
        // before each independent message. pDst may be the same array as pSrc. Both must hold at
        // least nSize bytes.
        int i,j,t;
        int tmp = 0;
        j=i=0;
        for(int count = 0;count<nSize;count++)
        {
            i=i+1;
            i=i%boxSize;
            j = (j+stateBox[i])%boxSize;
            tmp = stateBox[i];
            stateBox[i] = stateBox[j];
            stateBox[j] = (char)tmp;
            t = (stateBox[i]+stateBox[j])%boxSize;

            pDst[count] =  (byte)(stateBox[t]^(pSrc[count]&0xFF));
        }
    }
}
