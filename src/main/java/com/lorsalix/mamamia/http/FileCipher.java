/*
 * Encrypts and decrypts data with AES under a 16-byte key built from a password string.
 * createCipher turns the password into a key and an initialized cipher. encryptFile streams a file
 * through a CipherInputStream, and decryptFile streams one through a CipherOutputStream.
 * decryptToBitmap decrypts an in-memory buffer and decodes the result as an image. Each public
 * method prints any exception it catches and reports failure through its return value (false or
 * null).
 */
package com.lorsalix.mamamia.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileCipher {

    /**
     * The key is the first 16 bytes of password.getBytes(), with any remaining positions filled
     * with the value 9. For example, a 3-byte password gives those 3 bytes followed by 13 bytes of
     * 9, and a longer password is cut at 16 bytes. Returns null if getting or initializing the
     * cipher throws. Decryption matches only when both sides use the same password.
     */
    private static Cipher createCipher(String password, int mode) {
        Cipher cipher = null;

        try {
            byte[] key = new byte[16];

            byte[] arr = password.getBytes();
            for(int i=0; i<16; i++)
                if( i >= arr.length ) key[i] = 9;
                else key[i] = arr[i];

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(mode, keySpec);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipher;
    }

    /**
     * @param fileIn    The original file path
     * @param fileOut   Output file path after encryption
     * @param password  Password
     * @return True on success
     */
    public static boolean encryptFile(File fileIn, String fileOut, String password ) {
        File out = new File(fileOut);

        InputStream is = null;
        OutputStream out2 = null;
        boolean success = false;
        try {
            is = new FileInputStream(fileIn);
            out2 = new FileOutputStream(out);

            // 根据密钥加密
            Cipher cipher = createCipher(password, Cipher.ENCRYPT_MODE);
            // Encryption happens while reading: each read yields ciphertext, and the final padded
            // block comes out once the file reaches end of stream.
            CipherInputStream cis = new CipherInputStream(is, cipher);
            byte[] cache = new byte[1024];
            int nRead = 0;

            while ((nRead = cis.read(cache)) != -1) {
                out2.write(cache, 0, nRead);
                out2.flush();
            }
            // Closing the cipher stream also closes is, so the later close in the finally block
            // has no further effect.
            cis.close();

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
                try {
                    if(is != null) is.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if(out2 != null) out2.close();
                }catch (Exception e){
                    e.printStackTrace();
                    // A failed close of the output counts as failure
                    success = false;
                }
        }
        return success;
    }


    /**
     * @param fileIn     Encrypted file
     * @param fileOut   Decrypt to save as file
     * @param password  Password
     * @return True on success
     */
    public static boolean decryptFile(File  fileIn, String fileOut, String password) {
        File file = new File(fileOut);
        InputStream is = null;
        OutputStream out = null;
        boolean success = false;
        try {
            // Only IOException is caught here; any other exception thrown in this block leaves the
            // method instead of returning false.
            Cipher cipher = createCipher(password, Cipher.DECRYPT_MODE);
            is = new FileInputStream(fileIn);
            out = new FileOutputStream(file);
            CipherOutputStream cops = new CipherOutputStream(out, cipher);


            byte[] cache = new byte[1024];
            int nRead = 0;
            while ((nRead = is.read(cache)) >= 0) {
                cops.write(cache, 0, nRead);
            }
            // Closing writes the cipher's final block and strips the padding, and it also closes
            // out. Without this call the last block of plaintext never reaches the output file.
            cops.close();
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(is != null)  is.close();
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                if(out != null) out.close();
            }catch (Exception e){
                e.printStackTrace();
                // A failed close of the output counts as failure
                success = false;
            }
        }
        return success;
    }

    /**
     * The data is decrypted to a picture, does not save the file
     *
     * @param buffer Data to be decrypted
     * @param password Password
     * @return Bitmap Images
     */
    public static Bitmap decryptToBitmap(ByteBuffer buffer  , String password ) {
        Bitmap bitmap = null;
        InputStream is = null;
        ByteArrayOutputStream out = null;

        try {
            Cipher cipher = createCipher(password, Cipher.DECRYPT_MODE);
            is = new ByteArrayInputStream(buffer.array(), 0, buffer.limit());
            out = new ByteArrayOutputStream();
            CipherOutputStream cops = new CipherOutputStream(out, cipher);

            byte[] cache = new byte[1024];
            int nRead = 0;
            while ((nRead = is.read(cache)) >= 0) {
                cops.write(cache, 0, nRead);
            }
            cops.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(is != null) is.close();
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                if(out != null) {
                    byte[] data = out.toByteArray();
                    // Decoding happens in the finally block, so it is tried even after an
                    // IOException, using whatever bytes reached out. BitmapFactory returns null
                    // for bytes that are not a decodable image, and that null is returned.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    out.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
