package app.crypto;

import java.security.SecureRandom;
import java.util.Random;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
public abstract class RandomStrings
{
    //
    // The variables for generating passwords
    //

    private static Random random = new SecureRandom();

    static final String[] MODE_NAMES = new String[] {
        "NUMERIC","NUMERIC_SAVE",
        "ALPHA_LOWERCASE","ALPHA_LOWERCASE_SAVE",
        "ALPHA_UPPERCASE","ALPHA_UPPERCASE_SAVE",
        "SPECIAL",
        "ALPHA_MIXED","ALPHA_MIXED_SAVE",
        "ALPHANUMERIC_LOWERCASE",
        "ALPHANUMERIC_UPPERCASE",
        "ALPHANUMERIC_MIXED",
        "ALPHANUMERIC_MIXED_SPECIAL"
    };

    private static final String CHARS_NUMBER = "0123456789";
    private static final String CHARS_NUMBER_SAVE = "23456789";
    private static final String CHARS_ALPHA_LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String CHARS_ALPHA_LOWER_SAVE = "abcdefghijkmnopqrstuvwxyz";
    private static final String CHARS_ALPHA_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String CHARS_ALPHA_UPPER_SAVE = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String CHARS_SPECIAL = "!?:;$%@/_+-=*";
    private static final String[] CHARS_SETS =
        new String[] {
            /* 0 */ CHARS_NUMBER,
            /* 1 */ CHARS_NUMBER_SAVE,
            /* 2 */ CHARS_ALPHA_LOWER,
            /* 3 */ CHARS_ALPHA_LOWER_SAVE,
            /* 4 */ CHARS_ALPHA_UPPER,
            /* 5 */ CHARS_ALPHA_UPPER_SAVE,
            /* 6 */ CHARS_SPECIAL,
            //
            /* 7 */ CHARS_ALPHA_LOWER_SAVE + "ABCDEFGHJKLMNOPQRSTUVWXYZ",
            /* 8 */ CHARS_ALPHA_LOWER_SAVE + CHARS_ALPHA_UPPER_SAVE,
            //
            /* 9 */ CHARS_ALPHA_LOWER_SAVE + CHARS_NUMBER,
            /* 10 */ CHARS_ALPHA_UPPER_SAVE + CHARS_NUMBER_SAVE,
            /* 11 */ CHARS_ALPHA_LOWER_SAVE + CHARS_ALPHA_UPPER_SAVE + CHARS_NUMBER_SAVE,
            /* 12 */ CHARS_ALPHA_LOWER_SAVE + CHARS_ALPHA_UPPER_SAVE + CHARS_NUMBER_SAVE + CHARS_SPECIAL
        };

    public static String generate( int mode )
    {
        PasswordTypes spec = PasswordTypes.forMode( mode );
        return buildPassword( spec.charsSetNumbers, spec.numbersOfChars );
    }

    private static String buildPassword( int[] charsSetNumbers, int[] numbersOfChars )
    {
        StringBuilder password = new StringBuilder();
        for ( int i = 0; i < numbersOfChars.length; i++ )
        {
            String charsSet = CHARS_SETS[charsSetNumbers[i]];
            int len = charsSet.length();
            for (int j = 0; j < numbersOfChars[i]; j++) {
                password.append(charsSet.charAt(random.nextInt(len)));
            }
        }
        if ( numbersOfChars.length > 1 ) {
            return shuffle( password.toString() );
        }
        return password.toString();
    }

    private static String shuffle( String inputString )
    {
        int len = inputString.length();
        char[] recipient = inputString.toCharArray();
        char[] output = new char[len ];

        for (int i=0; i<len; i++) {
            int index;
            do {
                index = random.nextInt(len);
            } while ((output[i] = recipient[index]) == '\u0000');
            //no need for second update of output[i], as recipient[index] will not be '\u0000' anyway
            recipient[index] = '\u0000';
        }
        return new String(output);
    }
}
