/*
 * Connects stored secret records to CryptoUtil. decodeSecret decrypts an item's bytes with the key
 * bytes the master-key holder gives for the item's creation time, then picks a parser by storage
 * id. encodeSecret serializes a record and encrypts it with key bytes obtained the same way.
 * verifyKey and createSecretPair work on the master key's raw data instead of a per-item key.
 */
package app.crypto;

import android.util.Log;

import com.dalletra.secretsafefull.SecretSafe;

import app.support.ContactData;
import app.support.DiaryData;
import app.support.LinkData;
import app.support.LoginData;
import app.support.NoteData;
import app.support.PinData;
import app.support.SecretData;

public abstract class CryptoProvider
{
    //region Verify

    @SuppressWarnings("unused")
    public static boolean verifyKey( String password, String verifyHash, int kind )
    {
        // Recomputes the hash of password from the master key data and compares it with
        // verifyHash.
        return CryptoUtil.checkHash( password, verifyHash, SecretSafe.getMasterKey().getData());
    }

    //endregion

    //region Create Pair

    public static String[] createSecretPair()
    {
        return CryptoUtil.createKeyPair( SecretSafe.getMasterKey().getData());
    }

    //endregion

    //region SecretData

    public static SecretData decodeSecret( String storageId, byte[] encrypted, long created )
    {
        // A missing master key is logged and gives null before any decryption is attempted.
        if ( SecretSafe.isMasterKeyMissing() ) {
            Log.e("secretsafefull.Crypto","CryptoProvider.decodeSecret: SecretSafe is not initialized!");
            return null;
        }

        String decrypt;
        // Exceptions from decryption, such as a length that is not a whole number of blocks, are
        // logged and turned into null, so callers see a single failure signal.
        try {
            decrypt = CryptoUtil.decrypt( SecretSafe.getKeyBytes( created ), encrypted );
        }
        catch ( Exception e ) {
            Log.e("secretsafefull.Crypto", "CryptoProvider.decodeSecret failed!", e );
            return null;
        }
        // A null result means unpadding found no marker in the decrypted bytes.
        if ( decrypt == null ) {
            Log.e("secretsafefull.Crypto","CryptoProvider.decodeSecret failed! decrypt == null");
            return null;
        }
        // Any storage id other than the five checked here, including null, is parsed as a note.
        if ( "up".equals( storageId ) ) {
            return LoginData.parse(decrypt);
        }
        if ( "pin".equals( storageId ) ) {
            return PinData.parse(decrypt);
        }
        if ( "link".equals( storageId ) ) {
            return LinkData.parse(decrypt);
        }
        if ( "contact".equals( storageId ) ) {
            return ContactData.parse(decrypt);
        }
        if ( "diary".equals( storageId ) ) {
            return DiaryData.parse(decrypt);
        }

        return NoteData.parse(decrypt);
    }

    public static byte[] encodeSecret( SecretData secretData, long created )
    {
        // Unlike decoding, a missing master key throws here, so nothing is encrypted without a
        // key.
        if ( SecretSafe.isMasterKeyMissing() ) {
            throw
                new IllegalStateException("CryptoProvider.encodeSecret: SecretSafe is not initialized"  );
        }
        return CryptoUtil.encrypt(
            SecretSafe.getKeyBytes( created ),
            secretData.serialize()
        );
    }

    //endregion
}
