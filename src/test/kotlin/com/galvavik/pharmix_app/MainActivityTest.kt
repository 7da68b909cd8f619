/*
 * Runs MainActivity under Robolectric and checks its launch theme, icons and splash colors, then
 * talks to it as the Dart side would: each test sends method calls on the secure token channel
 * through sendCall and compares the reply text. Before every test a fresh in-memory
 * AndroidKeyStore is installed and a new activity is built. The store and legacy getters open the
 * two preference files directly. That lets tests inspect the encrypted entries, and plant or check
 * a plain token in the shared_preferences plugin's file under its "flutter."-prefixed key.
 */
package com.galvavik.pharmix_app

import android.content.Context
import androidkeystore.AndroidKeyStoreProvider
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.sendCall

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    /**
     * These are getters rather than initialized vals because activity is lateinit and only set in
     * launch; reading it while the test object is being constructed would throw.
     */
    private val store get() = activity.getSharedPreferences("pharmix_secure_token_store", Context.MODE_PRIVATE)
    private val legacy get() = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Before
    fun launch() {
        // This runs before the activity is built. Any provider, removal or keys left by an earlier
        // test are therefore replaced by an empty keystore.
        AndroidKeyStoreProvider.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun send(method: String, arguments: Map<String, Any?>? = null) =
        sendCall(activity.flutterEngine!!.dartExecutor.binaryMessenger, method, arguments)

    private fun write(token: Any?) = send("writeToken", mapOf("token" to token))

    @Test
    fun appStartsUnderItsLaunchThemeAndAnswersOnTheChannel() {
        assertEquals("com.galvavik.pharmix_app", activity.packageName)
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        val background = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.drawable.launch_background, background.getResourceId(0, 0))
        assertNotEquals(activity.getColor(R.color.pharmix_icon_background), activity.getColor(R.color.pharmix_splash_background))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertNotNull(activity.getDrawable(R.mipmap.ic_launcher_round))

        assertEquals("success: null", send("readToken"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", send("deleteEverything"))
    }

    @Test
    fun missingEmptyOrBlankTokenIsInvalid() {
        val invalid = "error INVALID_TOKEN: The authentication token cannot be empty."
        // With no arguments the token argument is null, and it must get the same answer as empty
        // and whitespace-only text.
        assertEquals(invalid, send("writeToken"))
        assertEquals(invalid, write(""))
        assertEquals(invalid, write(" \t "))
        assertEquals("success: null", send("readToken"))
    }

    @Test
    fun storeFailureAnswersSecureTokenErrorWithItsMessageOrTheFallback() {
        Security.removeProvider("AndroidKeyStore")
        assertEquals("error SECURE_TOKEN_ERROR: AndroidKeyStore not found", write("abc"))

        // Its getService throws with a null message, so the reply must fall back to the fixed
        // text.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "fails without a message") {
            override fun getService(type: String, algorithm: String): Service = throw IllegalStateException()
        })
        assertEquals("error SECURE_TOKEN_ERROR: Secure token operation failed.", write("abc"))
    }

    @Test
    fun savedTokenReadsBackTrimmedAndIsStoredEncrypted() {
        assertEquals("success: null", write("  header.payload.signature "))

        assertEquals("success: header.payload.signature", send("readToken"))
        assertEquals("aes_gcm_v1", store.getString("storage_version", null))
        // No stored value may hold the plain token's middle segment, so the token is not kept as
        // readable text.
        assertFalse(store.all.values.any { "payload" in it.toString() })
    }

    @Test
    fun clearRemovesThePayloadAndTheLegacyEntry() {
        write("abc")
        legacy.edit().putString("flutter.pharmix_auth_token", "old").commit()

        assertEquals("success: null", send("clearToken"))

        assertEquals("success: null", send("readToken"))
        assertNull(legacy.getString("flutter.pharmix_auth_token", null))
    }

    @Test
    fun legacyPlainTokenMovesIntoEncryptedStorageOnFirstRead() {
        // The spaces around the token show that the moved token is trimmed. The second read proves
        // it now comes from the encrypted store, since the legacy entry is gone.
        legacy.edit().putString("flutter.pharmix_auth_token", " old-token ").commit()

        assertEquals("success: old-token", send("readToken"))
        assertNull(legacy.getString("flutter.pharmix_auth_token", null))
        assertEquals("aes_gcm_v1", store.getString("storage_version", null))
        assertEquals("success: old-token", send("readToken"))
    }

    @Test
    fun readsTheRsaAesFormat() {
        val tokenStore = SecureTokenStore(activity.applicationContext)
        // Reflection reaches the private writer of the RSA format, which writeToken does not
        // produce because it stores aes_gcm_v1; the read must still decode it.
        SecureTokenStore::class.java.getDeclaredMethod("writeRsaAesToken", String::class.java)
            .apply { isAccessible = true }
            .invoke(tokenStore, "legacy-format")

        assertEquals("rsa_aes_v1", store.getString("storage_version", null))
        assertEquals("success: legacy-format", send("readToken"))
    }

    @Test
    fun tamperedPayloadReadsNullAndResetsKeysAndPayload() {
        write("abc")
        val encrypted = store.getString("encrypted_token", null)!!
        // The first character is swapped for a different one: "Qx…" becomes "Ax…" and "Ax…"
        // becomes "Bx…". The stored ciphertext therefore always changes, and the read is expected
        // to fail.
        val tampered = (if (encrypted[0] == 'A') 'B' else 'A') + encrypted.substring(1)
        store.edit().putString("encrypted_token", tampered).commit()

        assertEquals("success: null", send("readToken"))
        // load(null) readies the keystore before containsAlias; the AES alias must be gone after
        // the failed read.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("pharmix_auth_token_aes_v1"))
        assertNull(store.getString("storage_version", null))

        assertEquals("success: null", write("def"))
        assertEquals("success: def", send("readToken"))
    }
}
