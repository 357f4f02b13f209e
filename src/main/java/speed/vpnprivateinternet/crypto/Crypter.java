/*
 * Transforms size bytes read from a buffer, returning the result in a new buffer.
 */
package speed.vpnprivateinternet.crypto;

import java.nio.ByteBuffer;

public interface Crypter {
    ByteBuffer encrypt(ByteBuffer data, int size);
    ByteBuffer decrypt(ByteBuffer data, int size);
}
