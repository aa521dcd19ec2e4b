/*
 * Turns the command line into one key operation. args[0] names the operation, args[1] the HSM
 * instance and args[2] the key reference or hex key material, and the remaining arguments are
 * passed by position to a new Encryptor. Checks on argument count and instance report FAILED
 * through Messages and stop before any Encryptor is built.
 */
package hsm;

import hsm.cipher.Encryptor;
import hsm.constants.Constants;
import hsm.constants.Messages;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Main {

    public static void main(@NotNull String[] args) {
        // With no arguments the process exits with status 1, while every later check only returns
        // from main.
        if (args.length < 1) {
            Messages.printMessage("FAILED", "Not enough arguments");
            System.exit(1);
        }

        switch (args[0]) {
            case "encrypt", "decrypt" -> {
                // The seven values are operation, instance, key, algorithm, mode, padding and
                // data.
                if (args.length < 7) {
                    Messages.printMessage("FAILED", "Not enough arguments");
                    return;
                }

                // This check runs before the Encryptor is built because its constructor logs in
                // when the instance is "CloudHSM".
                if (!Constants.HSMSupported.contains(args[1])) {
                    Messages.printMessage("FAILED", "HSM is not supported");
                    return;
                }

                Encryptor cypher = new Encryptor(args[1], args[2]);
                if (Objects.equals(args[0], "encrypt"))
                    cypher.encrypt(args[3], args[4], args[5], args[6]);
                else
                    cypher.decrypt(args[3], args[4], args[5], args[6]);
            }

            case "hmac" -> {
                // The five values are operation, instance, key, MAC algorithm and the hex message.
                if (args.length < 5) {
                    Messages.printMessage("FAILED", "Not enough arguments");
                    return;
                }
                if (!Constants.HSMSupported.contains(args[1])) {
                    Messages.printMessage("FAILED", "HSM is not supported");
                    return;
                }

                Encryptor cypher = new Encryptor(args[1], args[2]);
                cypher.hmac(args[3], args[4]);
            }

            case "import" -> {
                // The five values are operation, instance, hex key material, new label and key
                // type, and Encryptor.importSymKey itself rejects "LocalHSM".
                if (args.length < 5) {
                    Messages.printMessage("FAILED", "Not enough arguments");
                    return;
                }

                Encryptor cypher = new Encryptor(args[1], args[2]);
                cypher.importSymKey(args[3], args[4]);

            }

            case "unwrap" -> {
                if (args.length < 8) {
                    Messages.printMessage("FAILED", "Not enough arguments");
                    return;
                }

                Encryptor cypher = new Encryptor(args[1], args[2]);
                cypher.unWrap(args[3], args[4], args[5], args[6], args[7]); // hexKey, keyType, keyLabel, mode, padding
            }

            // String switches are case-sensitive, so a first argument such as "Encrypt" also ends
            // here.
            default -> Messages.printMessage("FAILED", "Method not found");
        }

    }

}
