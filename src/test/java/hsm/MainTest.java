/*
 * Runs Main.main end to end and checks the JSON it prints. Each run captures System.out, parses
 * the last printed line and compares its status and data fields. Cases that end in System.exit run
 * in a child JVM instead, so the exit code can be checked without stopping the test JVM. Before
 * each test, the system property cloudhsm.store is pointed at a file in a fresh temporary
 * directory, so labels imported by CloudHSM calls in one test never reach another.
 */
package hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * This is a 16-byte key as 32 hex characters. One test appends a second 16 bytes to make a
     * 32-byte key, and another doubles it to 64 characters, which DESede rejects.
     */
    private static final String AES_KEY = "00CF3BA3E3CC6CC2887CA4115725F521";

    @TempDir
    Path dir;

    @BeforeEach
    void pointTheHsmAtATemporaryKeyFile() {
        // A new temporary directory is made for each test, so setting the property per test gives
        // every test an empty key file. The child JVMs started by failedAndExits are not given
        // this property.
        System.setProperty("cloudhsm.store", dir.resolve("cloudhsm.keys").toString());
    }

    /** Runs the program in this JVM and gives the JSON line it printed last. */
    private static JSONObject run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer once main returns.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(args);
        } finally {
            // Restoring the stream in finally means a failing or throwing run does not leave
            // System.out captured for later tests.
            System.setOut(out);
        }
        // Trimming first drops the final line break, so the last element is the last JSON line. If
        // nothing was printed, the last element is empty and the JSONObject constructor throws.
        String[] lines = printed.toString().trim().split("\n");
        return new JSONObject(lines[lines.length - 1]);
    }

    private static String ok(String... args) {
        JSONObject printed = run(args);
        // The whole printed object is the failure message, so a FAILED result shows its data.
        assertEquals("OK", printed.getString("status"), printed.toString());
        return printed.getString("data");
    }

    private static void failed(String data, String... args) {
        JSONObject printed = run(args);
        assertEquals("FAILED", printed.getString("status"));
        assertEquals(data, printed.getString("data"));
    }

    /** For the paths that end in System.exit: runs the program in a child JVM. */
    private static void failedAndExits(String data, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // All of standard output is read before waitFor, so a child that fills the pipe cannot
        // block. The whole output is parsed as one object, so the child must print exactly one
        // JSON line. Standard error is not read.
        JSONObject printed = new JSONObject(new String(process.getInputStream().readAllBytes()).trim());
        assertEquals(1, process.waitFor());
        assertEquals("FAILED", printed.getString("status"));
        assertEquals(data, printed.getString("data"));
    }

    @Test
    void desEncryptsAndDecryptsWithAHexKey() {
        assertEquals("3FC49CC5DDA49F11", ok("encrypt", "LocalHSM", "0123456789ABCDEF", "DES", "ECB", "NoPadding", "4EF5002BC94295D4"));
        assertEquals("4EF5002BC94295D4", ok("decrypt", "LocalHSM", "0123456789ABCDEF", "DES", "ECB", "NoPadding", "3FC49CC5DDA49F11"));
    }

    @Test
    void aesEncryptsAndDecryptsWithAHexKey() { // FIPS-197 C.1 and C.3
        String plain = "00112233445566778899AABBCCDDEEFF";
        assertEquals("69AB6CAA16042C634139F9256B9CD6D8", ok("encrypt", "LocalHSM", AES_KEY, "AES", "ECB", "NoPadding", plain));
        assertEquals(plain, ok("decrypt", "LocalHSM", AES_KEY, "AES", "ECB", "NoPadding", "69AB6CAA16042C634139F9256B9CD6D8"));
        assertEquals("8EA2B7CA516745BFEAFC49904B496089", ok("encrypt", "LocalHSM",
                AES_KEY + "10848E964C4ACEC7E8816698A5A5ACAD", "AES", "ECB", "NoPadding", plain));
    }

    @Test
    void desedeExtendsASixteenByteKeyWithItsFirstHalf() {
        // This checks a 16-byte key against the same key with k1 appended as a third part. Both
        // keys must give the same ciphertext, and the short key must also decrypt it.
        String k1 = "0123456789ABCDEF", k2 = "FEDCBA9876543210";
        String cipherText = ok("encrypt", "LocalHSM", k1 + k2 + k1, "DESede", "ECB", "NoPadding", "4EF5002BC94295D4");
        assertEquals(cipherText, ok("encrypt", "LocalHSM", k1 + k2, "DESede", "ECB", "NoPadding", "4EF5002BC94295D4"));
        assertEquals("4EF5002BC94295D4", ok("decrypt", "LocalHSM", k1 + k2, "DESede", "ECB", "NoPadding", cipherText));
    }

    @Test
    void hmacOfAHexMessage() { // RFC 4231 test case 2
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                ok("hmac", "LocalHSM", "4A656665", "HmacSHA256", "7768617420646F2079612077616E7420666F72206E6F7468696E673F"));
    }

    @Test
    void cloudHsmEncryptsAndDecryptsWithAnImportedKey() {
        ok("import", "CloudHSM", AES_KEY, "0A1B2C3D", "AES");
        String plain = "00112233445566778899AABBCCDDEEFF";
        assertEquals("69AB6CAA16042C634139F9256B9CD6D8", ok("encrypt", "CloudHSM", "0A1B2C3D", "AES", "ECB", "NoPadding", plain));
        assertEquals(plain, ok("decrypt", "CloudHSM", "0A1B2C3D", "AES", "ECB", "NoPadding", "69AB6CAA16042C634139F9256B9CD6D8"));
        // An unknown label yields a FAILED result in this JVM rather than an exit.
        failed("No key given", "encrypt", "CloudHSM", "unknown", "AES", "ECB", "NoPadding", plain);
    }

    @Test
    void cloudHsmUnwrapKeepsTheKeyUnderItsNewLabel() { // RFC 3394 4.1
        String key = "00112233445566778899AABBCCDDEEFF";
        ok("import", "CloudHSM", AES_KEY, "kek", "AES");
        // The arguments after the method are: the label of the wrapping key, the wrapped key in
        // hex, its algorithm, the new label, then mode and padding. Encrypting the key with itself
        // by LocalHSM and by label k2 must agree, which shows the stored key equals key.
        ok("unwrap", "CloudHSM", "kek", "1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5", "AES", "k2", "ECB", "NoPadding");
        assertEquals(ok("encrypt", "LocalHSM", key, "AES", "ECB", "NoPadding", key),
                ok("encrypt", "CloudHSM", "k2", "AES", "ECB", "NoPadding", key));
    }

    @Test
    void cloudHsmHmacAndDesedeUseTheKeyOfTheLabel() {
        // The key is imported with the algorithm GenericSecret, and its HMAC must match a local
        // HMAC with the same bytes.
        ok("import", "CloudHSM", "4A656665", "mac", "GenericSecret");
        assertEquals(ok("hmac", "LocalHSM", "4A656665", "HmacSHA512", "00"), ok("hmac", "CloudHSM", "mac", "HmacSHA512", "00"));
        String key = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
        ok("import", "CloudHSM", key, "des3", "DESede");
        String cipherText = ok("encrypt", "CloudHSM", "des3", "DESede", "ECB", "NoPadding", "4EF5002BC94295D4");
        assertEquals(ok("encrypt", "LocalHSM", key, "DESede", "ECB", "NoPadding", "4EF5002BC94295D4"), cipherText);
        assertEquals("4EF5002BC94295D4", ok("decrypt", "CloudHSM", "des3", "DESede", "ECB", "NoPadding", cipherText));
    }

    @Test
    void cloudHsmDesKeyIsDecryptedWithTheAesKeyItsLastFourBytesName() {
        ok("import", "CloudHSM", AES_KEY, "0A1B2C3D", "AES");
        // Thirty-two hex characters are one AES block, so the encrypted DES key is also 32 hex
        // characters. Eight hex characters of the label follow it. The suffix is lower case on one
        // call and upper case on the next; both must reach the key imported as 0A1B2C3D. The
        // decrypted key must act as the DES key of the first test and give its ciphertext.
        String desKey = ok("encrypt", "LocalHSM", AES_KEY, "AES", "ECB", "NoPadding", "0123456789ABCDEF0123456789ABCDEF");
        assertEquals("3FC49CC5DDA49F11", ok("encrypt", "CloudHSM", desKey + "0a1b2c3d", "DES", "ECB", "NoPadding", "4EF5002BC94295D4"));
        assertEquals("4EF5002BC94295D4", ok("decrypt", "CloudHSM", desKey + "0A1B2C3D", "DES", "ECB", "NoPadding", "3FC49CC5DDA49F11"));
    }

    @Test
    void argumentErrors() {
        // Each call drops the final data argument of an otherwise full call.
        failed("Not enough arguments", "encrypt", "LocalHSM", AES_KEY, "AES", "ECB", "NoPadding");
        failed("Not enough arguments", "hmac", "LocalHSM", AES_KEY, "HmacSHA256");
        failed("HSM is not supported", "hmac", "SoftHSM", AES_KEY, "HmacSHA256", "00");
        failed("Method not found", "sign", "LocalHSM", AES_KEY);
    }

    @Test
    void errorsThatStopTheProgram() throws Exception {
        failedAndExits("Not enough arguments");
        // The last character, G, is not a hex digit.
        failedAndExits("Key format must be hexadecimal", "encrypt", "LocalHSM", "0123456789ABCDEG", "DES", "ECB", "NoPadding", "00");
        // Sixteen hex characters are 8 bytes, too short for AES.
        failedAndExits("Key length must be 32 hex chars (16 bytes) or 48 hex chars (24 bytes) or 64 hex (32 bytes)",
                "encrypt", "LocalHSM", "0123456789ABCDEF", "AES", "ECB", "NoPadding", "00");
        failedAndExits("Key length must be 32 hex chars (16 bytes) or 48 hex chars (24 bytes)",
                "encrypt", "LocalHSM", AES_KEY + AES_KEY, "DESede", "ECB", "NoPadding", "00");
        // The import and unwrap methods exit for LocalHSM rather than returning FAILED.
        failedAndExits("Local not support imports", "import", "LocalHSM", AES_KEY, "label", "AES");
        failedAndExits("Local not support imports", "unwrap", "LocalHSM", "kek", "00", "AES", "k2", "ECB", "NoPadding");
    }
}
