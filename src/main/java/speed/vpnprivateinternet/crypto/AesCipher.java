/*
 * Encrypts and decrypts byte buffers with AES/CBC/PKCS5Padding under a key and IV passed as Base64
 * strings. The constructor decodes both and obtains one Cipher per direction. Every encrypt or
 * decrypt call re-initialises that cipher with the same key and IV and runs one doFinal over the
 * next size bytes of the input.
 */
package speed.vpnprivateinternet.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class AesCipher implements Crypter {
    private Cipher encryptor;
    private Cipher decryptor;
    private SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;

    public AesCipher(String key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The decoded IV must be 16 bytes and the key 16, 24 or 32; otherwise the first init
        // throws, rethrown unchecked through SneakyThrows.
        ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT));
        keySpec = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
        encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Consumes size bytes from the buffer's position, throwing BufferUnderflowException when fewer
     * remain.
     */
    private static byte[] readBytes(ByteBuffer buffer, int size) {
        byte[] arr = new byte[size];
        buffer.get(arr, 0, size);
        return arr;
    }

    @Override
    @SneakyThrows
    public ByteBuffer encrypt(ByteBuffer data, int size) {
        // Output rounds up to the next 16-byte block, adding a full block when the input is
        // already aligned: 20 bytes give 32, and 16 also give 32.
        encryptor.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return ByteBuffer.wrap(encryptor.doFinal(readBytes(data, size)));
    }

    @Override
    @SneakyThrows
    public ByteBuffer decrypt(ByteBuffer data, int size) {
        decryptor.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return ByteBuffer.wrap(decryptor.doFinal(readBytes(data, size)));
    }
}
