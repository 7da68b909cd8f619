// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// AndroidKeyStore with a KeyStore, an AES KeyGenerator taking a KeyGenParameterSpec and an RSA
// KeyPairGenerator taking a KeyPairGeneratorSpec. The keys are real JDK keys, kept in memory under
// their aliases; no hardware, no key restrictions. All cipher work stays the caller's.
package androidkeystore

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app.")

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
    companion object {
        const val NAME = "AndroidKeyStore"

        // Registers a new provider, with no keys, in place of any earlier one, as the device has it.
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    private val storedKeys = HashMap<String, Key>()
    private val certificates = HashMap<String, Certificate>()

    init {
        service("KeyStore", NAME) { Store() }
        service("KeyGenerator", "AES") { AesGenerator() }
        service("KeyPairGenerator", "RSA") { RsaGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, create.javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })
    }

    /** Carries the public key of a pair, as the keystore's self-signed certificate does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key

        override fun getEncoded(): ByteArray = unsupported()

        override fun verify(key: PublicKey): Unit = unsupported()

        override fun verify(key: PublicKey, sigProvider: String): Unit = unsupported()

        override fun toString() = "Certificate for ${key.algorithm} key"
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?): Unit = unsupported()

        override fun engineInit(keysize: Int, random: SecureRandom?): Unit = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES")
            // Only the spec's size and alias are read. The real keystore also binds the key to the
            // spec's purposes, block modes and paddings, which nothing enforces here.
            generator.init(spec.keySize)
            return generator.generateKey().also { storedKeys[spec.keystoreAlias] = it }
        }
    }

    private inner class RsaGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyPairGeneratorSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyPairGeneratorSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?): Unit = unsupported()

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Without a size in the spec the keystore makes 2048-bit RSA keys.
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            val pair = generator.generateKeyPair()
            storedKeys[spec.keystoreAlias] = pair.private
            // The real keystore makes a self-signed certificate from the spec's subject, serial
            // and dates; this one carries only the public key.
            certificates[spec.keystoreAlias] = PublicKeyCertificate(pair.public)
            return pair
        }
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
        }

        override fun engineGetKey(alias: String, password: CharArray?) = storedKeys[alias]

        override fun engineGetCertificate(alias: String) = certificates[alias]

        override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
            certificates.remove(alias)
        }

        // The app calls none of these.
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

        /**
         * This throws here, whereas the real keystore lists its aliases, answers size and imports
         * keys through setEntry.
         */
        override fun engineAliases(): Enumeration<String> = unsupported()

        override fun engineSize(): Int = unsupported()

        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()

        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()

        override fun engineGetCreationDate(alias: String): Date = unsupported()

        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?): Unit =
            unsupported()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?): Unit = unsupported()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit = unsupported()

        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unsupported()
    }
}
