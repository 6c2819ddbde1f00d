package app.crypto;

/**
 * The modes of the password generator, one per entry of R.array.entries_pwd_gen. A mode takes
 * numbersOfChars[i] characters from the character set charsSetNumbers[i] of RandomStrings.
 */
public final class PasswordTypes
{
    private static final PasswordTypes[] TYPES = new PasswordTypes[] {
        /* 0: 8 digits */
        new PasswordTypes( new int[] { 0 }, new int[] { 8 } ),
        /* 1: 10 letters and digits */
        new PasswordTypes( new int[] { 11 }, new int[] { 10 } ),
        /* 2: 12 letters, digits and symbols */
        new PasswordTypes( new int[] { 8, 1, 6 }, new int[] { 8, 2, 2 } ),
        /* 3: 20 letters, digits and symbols */
        new PasswordTypes( new int[] { 8, 1, 6 }, new int[] { 14, 3, 3 } )
    };

    final int[] charsSetNumbers;
    final int[] numbersOfChars;

    private PasswordTypes( int[] charsSetNumbers, int[] numbersOfChars )
    {
        this.charsSetNumbers = charsSetNumbers;
        this.numbersOfChars = numbersOfChars;
    }

    public static int count()
    {
        return TYPES.length;
    }

    public static PasswordTypes forMode( int mode )
    {
        return TYPES[mode];
    }
}
