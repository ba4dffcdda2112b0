/*
 * Plain JUnit tests of Rc4Cipher's keystream and of FileCipher's encrypt-then-decrypt of a whole
 * file with a password.
 */
package com.lorsalix.mamamia.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rc4MatchesKnownKeystreamAndRestartsOnSync() throws Exception {
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey("Key".getBytes("US-ASCII"));
        byte[] plain = "Plaintext".getBytes("US-ASCII");
        byte[] enc = new byte[plain.length];
        rc4.transform(plain, enc, plain.length);
        byte[] expected = {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3};
        // The key "Key" and the text "Plaintext" must give exactly these nine bytes.
        assertArrayEquals(expected, enc);

        // After syncState, the same transform turns the ciphertext back into the plain text, so
        // the keystream starts again from the key.
        assertTrue(rc4.syncState());
        byte[] dec = new byte[enc.length];
        rc4.transform(enc, dec, enc.length);
        assertArrayEquals(plain, dec);
    }

    @Test
    public void fileCipherRoundTrip() throws Exception {
        byte[] data = new byte[5000];
        // Multiplying by 31 and truncating to a byte gives varied, non-repeating content, so an
        // encryption that left the data unchanged would be noticed.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), data);
        File enc = new File(tmp.getRoot(), "enc.bin");
        File dec = new File(tmp.getRoot(), "dec.bin");

        assertTrue(FileCipher.encryptFile(plain, enc.getPath(), "secret"));
        // Only the first data.length bytes are compared, so any extra bytes in the encrypted file
        // do not matter; a shorter file is padded with zeros by copyOf.
        assertFalse(Arrays.equals(data, Arrays.copyOf(Files.readAllBytes(enc.toPath()), data.length)));
        assertTrue(FileCipher.decryptFile(enc, dec.getPath(), "secret"));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
    }
}
