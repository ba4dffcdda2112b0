package com.lorsalix.mamamia.http;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Builds an RSA public key from decimal strings and encrypts short data with it, here the RC4 key.
 */
public class RsaUtil {

    /**
     * Use m and e to generate a public key
     * @param modulus
     *      the m in rsa
     * @param exponent
     *      the e in rsa
     * @return
     *      An RSAPublicKey if the input is correct
     * */
    public static RSAPublicKey createPublicKey(String modulus, String exponent)
    {
        // Both arguments are parsed as base-10 integers. Returns null on any parse or key error.
        RSAPublicKey result = null;
        try {
            BigInteger m = new BigInteger(modulus);
            BigInteger e = new BigInteger(exponent);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m,e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            result = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Use a public key to encrypt data
     * @param rawKey
     *      The raw data which associate with the key
     * @param publicKey
     *      The public key created by method createPublicKey
     * @return
     *      encrypted data
     * */
    public static byte[] encrypt(byte[] rawKey, RSAPublicKey publicKey){
        // PKCS#1 padding limits the input to the modulus length in bytes minus 11. A 32-byte key
        // therefore needs a modulus of at least 43 bytes. Returns null on failure.
        byte[] result = null;
        try{
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(rawKey);
            result = encrypted;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
