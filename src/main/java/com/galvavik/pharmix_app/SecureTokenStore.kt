/*
 * Keeps one authentication token encrypted in a private SharedPreferences file, under a key held
 * in the Android Keystore. writeToken encrypts with AES-GCM and replaces the whole file with a
 * version tag, ciphertext and IV. readToken dispatches on that tag, so payloads tagged rsa_aes_v1
 * (an RSA-wrapped AES-CBC key) can still be decrypted. With no tag, a plain-text token left in the
 * Flutter shared preferences file is encrypted and then removed from there. A crypto or decoding
 * failure wipes the payload and both Keystore entries, and the public methods are synchronized so
 * they never interleave.
 */
package com.galvavik.pharmix_app

import android.content.Context
import android.content.SharedPreferences
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class SecureTokenStore(private val context: Context) {
    companion object {
        private const val PREFERENCES_NAME = "pharmix_secure_token_store"
        private const val LEGACY_PREFERENCES_NAME = "FlutterSharedPreferences"
        private const val LEGACY_TOKEN_KEY = "flutter.pharmix_auth_token"

        private const val KEY_STORAGE_VERSION = "storage_version"
        private const val KEY_ENCRYPTED_TOKEN = "encrypted_token"
        private const val KEY_INITIALIZATION_VECTOR = "initialization_vector"
        private const val KEY_WRAPPED_KEY = "wrapped_key"

        private const val VERSION_AES_GCM = "aes_gcm_v1"
        private const val VERSION_RSA_AES = "rsa_aes_v1"

        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val AES_KEY_ALIAS = "pharmix_auth_token_aes_v1"
        private const val RSA_KEY_ALIAS = "pharmix_auth_token_rsa_v1"

        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AES_CBC_TRANSFORMATION = "AES/CBC/PKCS7Padding"
        private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

        private const val GCM_AUTH_TAG_BITS = 128
        private const val AES_KEY_BITS = 256
        private const val LEGACY_AES_KEY_BITS = 128
    }

    /**
     * Opened lazily on first use; it holds only the current payload, since every write and every
     * clear empties it first.
     */
    private val preferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    @Synchronized
    fun readToken(): String? {
        // A missing tag means nothing was encrypted yet, or the store was cleared or reset.
        val storageVersion = preferences.getString(KEY_STORAGE_VERSION, null)

        if (storageVersion == null) {
            return migrateLegacyToken()
        }

        return try {
            // An unknown tag yields null, and a decrypted token that is blank after trimming is
            // reported as absent.
            when (storageVersion) {
                VERSION_AES_GCM -> readAesGcmToken()
                VERSION_RSA_AES -> readRsaAesToken()
                else -> null
            }?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            // A failed decrypt (missing or regenerated key, bad GCM tag, corrupt Base64) leaves
            // data that can never be read, so payload and keys are wiped and the caller sees no
            // token.
            resetBrokenCryptoState()
            null
        }
    }

    @Synchronized
    fun writeToken(token: String) {
        // Repeats the channel's check for direct callers; the token is trimmed before encryption.
        if (token.isBlank()) {
            throw IllegalArgumentException("The authentication token cannot be empty.")
        }

        try {
            writeTokenInternal(token.trim())
        } catch (_: Exception) {
            // One retry after wiping payload and keys; a second failure propagates to the caller.
            resetBrokenCryptoState()
            writeTokenInternal(token.trim())
        }
    }

    @Synchronized
    fun clearToken() {
        // Dropping the payload also drops the version tag, so the next read goes to migration,
        // which finds nothing once the legacy entry below is gone too.
        clearEncryptedPayload()

        context.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(LEGACY_TOKEN_KEY)
            .apply()
    }

    private fun writeTokenInternal(token: String) {
        writeAesGcmToken(token)
    }

    // Moves a plain-text token left by the Flutter shared_preferences plugin into encrypted storage.
    private fun migrateLegacyToken(): String? {
        // Runs only when no version tag exists, and is not inside readToken's try, so a failed
        // encrypted write propagates from readToken.
        val legacyPreferences =
            context.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)

        val legacyToken =
            legacyPreferences.getString(LEGACY_TOKEN_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null

        // writeToken is synchronized on the same object; the monitor is reentrant, so calling it
        // from readToken does not block.
        writeToken(legacyToken)

        // The plain-text copy is removed only after the encrypted write returned, so a failed
        // write leaves it for the next read.
        legacyPreferences.edit()
            .remove(LEGACY_TOKEN_KEY)
            .apply()

        return legacyToken
    }

    private fun writeAesGcmToken(token: String) {
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        // No IV is passed: the key requires randomized encryption, so the provider makes a fresh
        // IV on each init, which is read back and stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey())

        val encryptedToken = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val initializationVector = cipher.iv

        persistEncryptedPayload(
            storageVersion = VERSION_AES_GCM,
            encryptedToken = encryptedToken,
            initializationVector = initializationVector,
            wrappedKey = null
        )
    }

    private fun readAesGcmToken(): String? {
        // A missing field means no readable payload and is reported as null rather than an error.
        val encryptedToken = decode(KEY_ENCRYPTED_TOKEN) ?: return null
        val initializationVector = decode(KEY_INITIALIZATION_VECTOR) ?: return null
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)

        // Needs the stored IV and a 128-bit tag length; doFinal throws if ciphertext or tag was
        // altered or the key was regenerated, which readToken handles as broken state.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateAesKey(),
            GCMParameterSpec(GCM_AUTH_TAG_BITS, initializationVector)
        )

        val decryptedToken = cipher.doFinal(encryptedToken)
        return decryptedToken.toString(Charsets.UTF_8)
    }

    /**
     * Encrypts with a fresh 128-bit AES key in CBC mode, then encrypts that key's raw bytes with
     * the Keystore RSA public key, storing all three under rsa_aes_v1.
     */
    private fun writeRsaAesToken(token: String) {
        val payloadKeyGenerator = KeyGenerator.getInstance("AES")
        payloadKeyGenerator.init(LEGACY_AES_KEY_BITS)

        val payloadKey = payloadKeyGenerator.generateKey()
        val payloadCipher = Cipher.getInstance(AES_CBC_TRANSFORMATION)
        payloadCipher.init(Cipher.ENCRYPT_MODE, payloadKey)

        val encryptedToken = payloadCipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val initializationVector = payloadCipher.iv

        val keyCipher = Cipher.getInstance(RSA_TRANSFORMATION)
        keyCipher.init(Cipher.ENCRYPT_MODE, getOrCreateRsaKeyPair().public)

        val wrappedKey = keyCipher.doFinal(payloadKey.encoded)

        persistEncryptedPayload(
            storageVersion = VERSION_RSA_AES,
            encryptedToken = encryptedToken,
            initializationVector = initializationVector,
            wrappedKey = wrappedKey
        )
    }

    private fun readRsaAesToken(): String? {
        val encryptedToken = decode(KEY_ENCRYPTED_TOKEN) ?: return null
        val initializationVector = decode(KEY_INITIALIZATION_VECTOR) ?: return null
        val wrappedKey = decode(KEY_WRAPPED_KEY) ?: return null

        val keyCipher = Cipher.getInstance(RSA_TRANSFORMATION)
        keyCipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateRsaKeyPair().private
        )

        // The RSA private key unwraps the AES key, which then decrypts the CBC ciphertext with the
        // stored IV.
        val payloadKeyBytes = keyCipher.doFinal(wrappedKey)
        val payloadKey = SecretKeySpec(payloadKeyBytes, "AES")

        val payloadCipher = Cipher.getInstance(AES_CBC_TRANSFORMATION)
        payloadCipher.init(
            Cipher.DECRYPT_MODE,
            payloadKey,
            IvParameterSpec(initializationVector)
        )

        val decryptedToken = payloadCipher.doFinal(encryptedToken)
        return decryptedToken.toString(Charsets.UTF_8)
    }

    private fun getOrCreateAesKey(): SecretKey {
        val keyStore = loadKeyStore()
        val existingKey = keyStore.getKey(AES_KEY_ALIAS, null) as? SecretKey

        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )

        // The key is bound to GCM with no padding, so AES_GCM_TRANSFORMATION must match these
        // settings or cipher init fails.
        val keySpec = KeyGenParameterSpec.Builder(
            AES_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_BITS)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(keySpec)
        // generateKey also stores the key under the alias, so later calls find it.
        return keyGenerator.generateKey()
    }

    private fun getOrCreateRsaKeyPair(): KeyPair {
        val keyStore = loadKeyStore()
        val privateKey = keyStore.getKey(RSA_KEY_ALIAS, null) as? PrivateKey
        val publicKey: PublicKey? = keyStore.getCertificate(RSA_KEY_ALIAS)?.publicKey

        // Both the private key and the certificate carrying the public key must exist; otherwise a
        // new pair is generated under the same alias.
        if (privateKey != null && publicKey != null) {
            return KeyPair(publicKey, privateKey)
        }

        // The self-signed certificate is valid from now for 30 years.
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance().apply {
            add(Calendar.YEAR, 30)
        }

        val keySpec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(RSA_KEY_ALIAS)
            .setSubject(X500Principal("CN=Example Secure Token"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(startDate.time)
            .setEndDate(endDate.time)
            .build()

        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            ANDROID_KEY_STORE
        )

        keyPairGenerator.initialize(keySpec)
        return keyPairGenerator.generateKeyPair()
    }

    private fun persistEncryptedPayload(
        storageVersion: String,
        encryptedToken: ByteArray,
        initializationVector: ByteArray,
        wrappedKey: ByteArray?
    ) {
        // The editor applies clear() before the puts on commit, so the new values survive while a
        // leftover wrapped_key from an rsa_aes_v1 payload is removed.
        val editor = preferences.edit()
            .clear()
            .putString(KEY_STORAGE_VERSION, storageVersion)
            .putString(KEY_ENCRYPTED_TOKEN, encode(encryptedToken))
            .putString(KEY_INITIALIZATION_VECTOR, encode(initializationVector))

        if (wrappedKey != null) {
            editor.putString(KEY_WRAPPED_KEY, encode(wrappedKey))
        }

        // commit() writes synchronously and reports failure, which becomes an exception so
        // writeToken can retry.
        val committed = editor.commit()

        if (!committed) {
            throw IllegalStateException("Unable to persist the encrypted token.")
        }
    }

    private fun clearEncryptedPayload() {
        // apply() writes to disk later, but the in-memory preferences are cleared at once, so an
        // immediate read sees no version tag.
        preferences.edit()
            .clear()
            .apply()
    }

    private fun resetBrokenCryptoState() {
        // Data encrypted under the deleted keys could never be decrypted again, so it is cleared
        // first; fresh keys are created on next use.
        clearEncryptedPayload()

        val keyStore = loadKeyStore()

        listOf(AES_KEY_ALIAS, RSA_KEY_ALIAS).forEach { alias ->
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
            }
        }
    }

    private fun loadKeyStore(): KeyStore {
        return KeyStore.getInstance(ANDROID_KEY_STORE).apply {
            // The Android Keystore must be loaded, with null parameters, before entries can be
            // read or deleted.
            load(null)
        }
    }

    private fun encode(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Returns null when the key is absent; malformed Base64 throws IllegalArgumentException, which
     * readToken catches.
     */
    private fun decode(key: String): ByteArray? {
        val value = preferences.getString(key, null) ?: return null
        return Base64.decode(value, Base64.NO_WRAP)
    }
}
