/*
 * Provides the symmetric cryptography behind stored secrets. Text is scrambled with random filler
 * characters, padded to 32-byte blocks behind a '|' marker, then encrypted with Twofish and then
 * AES under one key; decryption reverses every step. Keys come from SHA-256 stretching and SHA-512
 * mixing, either of a password (toKeyBytes) or of a master key and an item number (deriveKey). A
 * random 32-byte formula and its hash, made by encrypting stretched and mixed master-key bytes,
 * form the pair that checkHash later verifies. One lazily created static random source feeds
 * scrambling, padding and formula generation.
 */
package app.crypto;

import android.util.Log;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public abstract class CryptoUtil
{
    /**
     * Created on first use by ensureRandom. fallbackRandom is set only when this cannot be
     * obtained, so after the first call exactly one of the two is non-null.
     */
    private static SecureRandom secureRandom = null;
    private static Random fallbackRandom = null;

    //region Master key handling

    private static String hashKey( String password, byte[] keyBytes )
    {
        String passwordTwoFishHash;
        byte[] passwordTwoFishBytes;
        // The formula becomes the AES key here, and only a decoded length of exactly 32 bytes is
        // accepted; anything else yields "-" in place of a hash.
        byte[] passwordAesBytes = ByteEncoding.decode( password );
        if ( passwordAesBytes.length != 32 ) {
            return "-";
        }
        // The master key stretched by 363 SHA-256 rounds is the plaintext, encrypted with AES
        // under the formula. The master key mixed by 365 SHA-512 rounds then keys a Twofish pass
        // over that result. Both values are 32 bytes, which is two 16-byte blocks for either
        // cipher.
        passwordTwoFishBytes = stretchKey( keyBytes, 363 );
        passwordTwoFishBytes = cryptAes( true, passwordAesBytes, passwordTwoFishBytes );
        passwordAesBytes = mixKey( keyBytes, 365 );
        passwordTwoFishBytes = cryptTwofish( true, passwordTwoFishBytes, passwordAesBytes );
        passwordTwoFishHash = ByteEncoding.encode( passwordTwoFishBytes );
        return passwordTwoFishHash;
    }

    static boolean checkHash( String password, String fileHash, byte[] keyBytes )
    {
        String hash;

        hash = hashKey( password, keyBytes );

        // A formula of the wrong length gives "-", which matches only a stored hash that is also
        // "-".
        return hash != null && hash.equals( fileHash );
    }

    public static String[] createKeyPair( byte[] keyBytes )
    {
        // Index 0 holds the encoded random formula and index 1 its hash. Calling checkHash with
        // both and the same keyBytes returns true.
        String formula = ByteEncoding.encode( randomBytes( 32 ));
        String hash = hashKey( formula, keyBytes );
        return new String[] { formula, hash };
    }

    //endregion

    //region Cryption handling

    private static byte[] cryptAes( boolean forEncryption, byte[] source, byte[] key )
    {
        AESEngine engine = new AESEngine();
        int blockSize = engine.getBlockSize();

        // Each 16-byte block is transformed on its own with the same key. The source length must
        // be a multiple of the block size.
        if ( source.length % blockSize != 0 ) {
            throw new IllegalArgumentException( "cryptAesFast works only for arrays with a length, that is a multiplier of " + blockSize );
        }

        byte[] dest = new byte[ source.length ];

        KeyParameter keyParameter = new KeyParameter( key );
        engine.init( forEncryption, keyParameter );

        for ( int i = 0; i < source.length; i += blockSize ) {
            engine.processBlock( source, i, dest, i);
        }

        return dest;
    }

    private static byte[] cryptBlock( boolean forEncryption, byte[] source, byte[] key )
    {
        // Encryption pads first, then applies Twofish and then AES with the same key. Decryption
        // must undo these in reverse order, AES then Twofish, before unpadding. Changing either
        // order makes existing data undecryptable.
        if ( forEncryption ) {
            source = cryptTwofish( forEncryption, padToBlock( source ), key);
            source = cryptAes( forEncryption, source, key);
            return source;
        }
        else {
            source = cryptAes( forEncryption, source, key);
            source = cryptTwofish( forEncryption, source, key);
            // unpad returns null when no '|' marker is found, and decrypt passes this on as null.
            return unpad( source );
        }
    }

    private static byte[] cryptTwofish( boolean forEncryption, byte[] source, byte[] key )
    {
        byte[] dest;

        TwofishEngine engine = new TwofishEngine();
        int blockSize = engine.getBlockSize();

        // Twofish also works on 16-byte blocks, so the 32-byte padding always satisfies this
        // check.
        if ( source.length % blockSize != 0 ) {
            throw new IllegalArgumentException( "cryptTwofish works only for arrays with a length, that is a multiplier of " + blockSize );
        }

        dest = new byte[ source.length ];

        KeyParameter keyParameter = new KeyParameter( key );
        engine.init( forEncryption, keyParameter );

        for ( int i = 0; i < source.length; i += blockSize ) {
            engine.processBlock( source, i, dest, i);
        }

        return dest;
    }

    //endregion

    //region Scramble

    /** Remove the random chars inserted by scramble */
    private static String unscramble( String source )
    {
        // Fewer than two characters can hold at most the leading filler, so the result is empty.
        if ( source == null ) {
            return null;
        }
        else if ( source.length() < 2 ) {
            return "";
        }

        StringBuilder dest = new StringBuilder();

        // Index 0 is always the leading filler, so reading starts at 1. The other fillers sit at
        // indices k*k + k - 1 for k = 1, 2, 3..., that is 1, 5, 11, 19. For example, scrambled
        // "#*abc?d" yields "abcd" because indices 0, 1 and 5 are dropped.
        int pos = 1;
        int squareIndex = 1;
        int nextSquare = squareIndex*squareIndex + (squareIndex - 1);
        while (pos < source.length()) {
            if ( pos == nextSquare ) {
                pos += 1; /* Skip */
                squareIndex += 1;
                nextSquare = squareIndex*squareIndex + (squareIndex - 1);
                // The skipped filler may be the last character, so the next character is read only
                // if it exists.
                if ( pos < source.length() ) {
                    dest.append(source.charAt(pos));
                }
            }
            else {
                dest.append(source.charAt(pos));
            }
            pos += 1;
        }
        return dest.toString();
    }

    /** Decrypt - return null, if the decrypted data cannot be decrypted using the given key */
    public static String decrypt(byte[] key, byte[] encrypted)
    {
        // DON'T CHANGE THIS !!!

        if ( key == null ) {
            throw new IllegalArgumentException( "decrypt: Argument key may not be null!");
        }
        if ( encrypted == null ) {
            throw new IllegalArgumentException( "decrypt: Argument encrypted may not be null!");
        }
        byte[] scrambled = decryptBytes(key, encrypted);
        if ( scrambled == null ) {
            return null;
        }
        // The bytes are turned back into text with the platform default charset, which matches
        // getBytes() in encrypt. Decrypting under a different default charset would alter
        // non-ASCII text.
        String unscrambled = unscramble(new String(scrambled));
        return unscrambled;
    }

    private static byte[] decryptBytes(byte[] keyBytes, byte[] source)
    {
        // DON'T CHANGE THIS !!!
        return cryptBlock(false,source,keyBytes);
    }
    //endregion

    //region Scramble

    /** Encrypt */
    public static byte[] encrypt(byte[] key, String clearText)
    {
        // DON'T CHANGE THIS !!!
        if ( key == null ) {
            throw new IllegalArgumentException( "encrypt: Argument key may not be null!");
        }
        if ( clearText == null ) {
            throw new IllegalArgumentException( "encrypt: Argument clearText may not be null!");
        }
        // Scrambling always adds at least one character, so the padding marker is never at index
        // 0, where unpad would reject it.
        String scrambled = scramble(clearText);
        return  encryptBytes(key, scrambled.getBytes());
    }

    private static byte[] encryptBytes(byte[] key, byte[] source)
    {
        // DON'T CHANGE THIS !!!
        return cryptBlock(true,source,key);
    }

    /** Insert random chars at every position of i*i*/
    private static String scramble( String source )
    {
        if ( source == null ) {
            return null;
        }

        StringBuilder dest = new StringBuilder();

        // Fillers are printable ASCII from 32 to 126. One filler leads the text, and one more goes
        // before each source index whose value plus one is a perfect square (0, 3, 8, 15...). For
        // example, "abcd" becomes f1 f2 a b c f3 d, seven characters.
        dest.append((char)(randomInt(95) + 32));
        int pos = 0;
        int nextSquare = 1;
        while (pos < source.length()) {
            if ((pos + 1) == nextSquare*nextSquare) {
                dest.append((char)(randomInt(95) + 32));
                nextSquare += 1;
            }
            dest.append(source.charAt(pos));
            pos += 1;
        }
        return dest.toString();
    }

    private static byte[] padToBlock( byte[] source )
    {
        final char ESCAPE_CHAR = '|';
        final int BLOCK_SIZE = 32;

        // Always adds between 1 and 32 bytes: 40 bytes grow to 64, and exactly 32 bytes also grow
        // to 64, leaving room for the marker. 32 is a multiple of both ciphers' 16-byte block.
        int maxLength = source.length + BLOCK_SIZE - source.length % BLOCK_SIZE;
        byte[] dest = new byte[ maxLength];
        System.arraycopy( source, 0, dest, 0, source.length );
        dest[source.length] = ESCAPE_CHAR;

        for ( int i = source.length + 1; i < dest.length; i++ ) {
            // Filler bytes range from 32 to 122, below '|' (124), so the last '|' in a decrypted
            // block is always the marker, even when the text itself contains '|'.
            dest[i] = (byte)(' ' + randomInt(122 - ' ' + 1));
        }
        return dest;
    }

    //endregion

    public static byte[] deriveKey( byte[] masterKey, int keyNumber )
    {
        byte[] newKey;
        // For a non-negative keyNumber, stretching runs 13 to 19 SHA-256 rounds and mixing runs 11
        // to 29 SHA-512 rounds. For example, 100 gives 100 % 7 + 13 = 15 and 100 % 19 + 11 = 16. A
        // negative keyNumber gives a negative remainder and so fewer rounds.
        int stretch = keyNumber % 7 + 13;
        newKey = stretchKey( masterKey, stretch );
        int mix = keyNumber % 19 + 11;
        newKey = mixKey( newKey, mix );
        return newKey;
    }

    private static void ensureRandom()
    {
        // Tries the SHA1PRNG algorithm first; if the platform lacks it, the default SecureRandom
        // constructor is used instead.
        if ( secureRandom == null && fallbackRandom == null ) {
            try {
                secureRandom = SecureRandom.getInstance( "SHA1PRNG" ); // PRNG - Pseudo Random Num Generator
            }
            catch ( NoSuchAlgorithmException e) {
                Log.e( "CryptoUtil","No SecureRandom!",e);
                fallbackRandom = new SecureRandom();
            }
        }
    }

    private static int randomInt( int limit )
    {
        int value;
        ensureRandom();
        if ( secureRandom != null ) {
            // limit must be positive, and the result lies between 0 and limit - 1.
            value = secureRandom.nextInt( limit );
        }
        else {
            value = fallbackRandom.nextInt( limit );
        }
        return value;
    }

    private static byte[] randomBytes( int count )
    {
        byte[] buf = new byte[count];
        ensureRandom();
        if( secureRandom != null ) {
            secureRandom.nextBytes( buf );
        }
        else {
            fallbackRandom.nextBytes(buf);
        }
        return buf;
    }

    private static byte[] stretchKey( byte[] input, int rounds )
    {
        // DON'T CHANGE THIS !!!
        byte[] digest;
        SHA256Digest stretchingDigest = new SHA256Digest();
        int digestSize = stretchingDigest.getDigestSize();
        digest = new byte[digestSize];

        // Only the first 32 bytes of input are used, and input must hold at least that many or the
        // copy throws. Each round hashes the current 32-byte digest back into the same array.
        System.arraycopy( input, 0, digest, 0, digestSize );

        for (int i = 0; i < rounds; i++) {
            stretchingDigest.update(digest, 0, digestSize);
            stretchingDigest.doFinal(digest, 0);
            stretchingDigest.reset();
        }

        return digest;
    }

    private static byte[] mixKey( byte[] input, int rounds )
    {
        // DON'T CHANGE THIS !!!
        byte[] digest;
        SHA512Digest sha512 = new SHA512Digest();

        // The first 32 input bytes are doubled to fill SHA-512's 64-byte output. Each round
        // rehashes all 64 bytes in place, and bytes 8 to 39 of the last digest form the 32-byte
        // result.
        digest = new byte[64];
        System.arraycopy( input, 0, digest, 0, 32 );
        System.arraycopy( input, 0, digest, 32, 32 );

        for (int i = 0; i < rounds; i++) {
            sha512.update(digest, 0, digest.length);
            sha512.doFinal(digest, 0);
            sha512.reset();
        }

        byte [] pwBytes = new byte[32];
        System.arraycopy( digest, 8, pwBytes, 0, 32 );

        return pwBytes;
    }

    public static byte[] toKeyBytes( CharSequence password )
    {
        // The text is converted to bytes with the platform default charset.
        byte[] keyBytes = password.toString().getBytes();
        if ( keyBytes.length > 32 ) {
            // Longer passwords are hashed to 32 bytes, so that every byte counts; shorter ones keep their key
            SHA256Digest longDigest = new SHA256Digest();
            longDigest.update( keyBytes, 0, keyBytes.length );
            keyBytes = new byte[32];
            longDigest.doFinal( keyBytes, 0 );
        }
        // Short passwords are filled up with byte value 1, not 0. For example, "abc" becomes 97,
        // 98, 99 followed by 29 ones, which then go through 379 rounds each of stretching and
        // mixing.
        byte[] formattedKeyBytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            formattedKeyBytes[i] = 1;
        }
        System.arraycopy(keyBytes, 0, formattedKeyBytes, 0, keyBytes.length );
        formattedKeyBytes = stretchKey( formattedKeyBytes, 379 );
        formattedKeyBytes = mixKey( formattedKeyBytes, 379 );

        return formattedKeyBytes;
    }

    private static byte[] unpad( byte[] padded )
    {
        // Scans backward for the last '|'. A marker found only at index 0, or not at all, gives
        // null; otherwise the bytes before the marker are returned.
        int i = padded.length - 1;
        while ( i > 0 && padded[i] != '|' ) {
            i -= 1;
        }
        if ( i <= 0 ) {
            return null;
        }

        byte[] dest = new byte[i];
        System.arraycopy( padded, 0, dest, 0, i );
        return dest;
    }
}
