package com.zennovan.photoalbum.dutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what leaves the device ("DD." objects on the server) and decrypts what comes back.
 * One scheme for bytes, streams and files: AES-128 in CTR mode with the app's key; the encrypted
 * form is a random 16-byte IV followed by the ciphertext (same length as the plain data).
 */
public class FileCrypto {
    private static final int IV_LENGTH = 16;
    /**
     * Computed once at class load. The MD5 digest gives exactly the 16 bytes AES-128 takes.
     */
    private static final byte[] KEY = deriveKey();

    private static byte[] deriveKey() {
        try {
            return MessageDigest.getInstance("MD5").digest("photoalbum.dd.v1".getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // CTR needs no padding, so the ciphertext is as long as the plain data. decryptFile
        // depends on this to work in place.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * A fresh random IV for every encryption. In CTR, the same IV with the same key would repeat
     * the keystream.
     */
    private static byte[] newIv() {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static byte[] encrypt(byte[] data) {
        try {
            byte[] iv = newIv();
            // For example, 1000 plain bytes give 1016 output bytes: 16 of IV, then 1000 of
            // ciphertext.
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the encrypted form of src to dst; src is left as it is.
     */
    public static void encryptFile(File src, File dst) throws IOException, GeneralSecurityException {
        byte[] iv = newIv();
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
        // dst is truncated. The IV goes first, in the layout decrypt() and decryptFile() read.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            out.write(iv);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                // update() may return null when it has no output for this chunk.
                byte[] part = cipher.update(buf, 0, n);
                if (part != null) {
                    out.write(part);
                }
            }
            // Emits whatever the cipher still holds.
            out.write(cipher.doFinal());
        }
    }

    /**
     * Decrypts the file in place, chunk by chunk. Returns false when it could not (the file is
     * then left as it was, unless an I/O error struck midway).
     */
    public static boolean decryptFile(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Too short to hold an IV; the file is not touched.
            if (raf.length() < IV_LENGTH) {
                return false;
            }
            byte[] iv = new byte[IV_LENGTH];
            raf.readFully(iv);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
            byte[] buf = new byte[64 * 1024];
            long readPos = IV_LENGTH;
            long writePos = 0;
            int n;
            // The plain text is never longer than what was read, so writing IV_LENGTH bytes behind
            // the read position never overwrites unread data.
            while (true) {
                // Seeks before each read because the previous write moved the shared file pointer.
                raf.seek(readPos);
                n = raf.read(buf);
                if (n <= 0) {
                    break;
                }
                readPos += n;
                byte[] part = cipher.update(buf, 0, n);
                if (part != null && part.length > 0) {
                    raf.seek(writePos);
                    raf.write(part);
                    writePos += part.length;
                }
            }
            byte[] last = cipher.doFinal();
            raf.seek(writePos);
            raf.write(last);
            writePos += last.length;
            // Cuts off the IV_LENGTH bytes left at the end, e.g. a 1016-byte file becomes 1000
            // bytes.
            raf.setLength(writePos);
            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps a stream of the encrypted form so that it reads the plain data.
     */
    public static InputStream decrypt(InputStream in) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        int off = 0;
        // read() may return fewer bytes than asked, so it loops until the IV is complete. End of
        // stream before 16 bytes is an IOException.
        while (off < IV_LENGTH) {
            int n = in.read(iv, off, IV_LENGTH - off);
            if (n < 0) {
                throw new IOException("truncated encrypted stream");
            }
            off += n;
        }
        try {
            // The returned stream wraps in; closing it closes in as well.
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
