package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PgpEncryptionTest {

    @Test
    public void decryptsWhatItEncryptsOnlyWithThePassphrase() {
        u2ce keys = PgpKeyGenerator.generate("Test <test@example.com>", "right".toCharArray());
        byte[] data = "a refresh token".getBytes(UTF_8);
        byte[] sealed = u2cf.encrypt(data, keys.ˋ());
        assertArrayEquals(data, u2cf.decrypt(sealed, keys.ˊ(), "right".toCharArray()));
        assertThrows(u2cb.class, () -> u2cf.decrypt(sealed, keys.ˊ(), "wrong".toCharArray()));
    }
}
