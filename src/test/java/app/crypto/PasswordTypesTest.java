/*
 * For each password mode, checks that a generated password is as long as the sum of numbersOfChars
 * and uses only digits, letters and the listed symbols; mode 2 must also mix digits with symbols.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordTypesTest {

    @Test
    public void everyModeGeneratesItsLengthFromItsSets() {
        assertTrue(PasswordTypes.count() > 2);
        for (int mode = 0; mode < PasswordTypes.count(); mode++) {
            PasswordTypes spec = PasswordTypes.forMode(mode);
            // One character count per character set.
            assertEquals(spec.charsSetNumbers.length, spec.numbersOfChars.length);
            int length = 0;
            for (int n : spec.numbersOfChars) {
                length += n;
            }
            // Twenty samples per mode, since each password is random.
            for (int i = 0; i < 20; i++) {
                String password = RandomStrings.generate(mode);
                assertEquals(password, length, password.length());
                assertTrue(password, password.matches("[0-9A-Za-z!?:;$%@/_+=*-]+"));
            }
        }
        // a mode with several sets takes from each of them
        String mixed = RandomStrings.generate(2);
        assertTrue(mixed, mixed.matches(".*[0-9].*") && mixed.matches(".*[!?:;$%@/_+=*-].*"));
    }
}
