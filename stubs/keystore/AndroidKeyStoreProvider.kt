// Stand-in for the device's AndroidKeyStore (Robolectric has none): a JCA provider of that name with
// a key store and an AES key generator that takes a KeyGenParameterSpec; keys are held in memory.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi

private val keys = ConcurrentHashMap<String, Key>()

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device key store") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineGetCertificateChain(alias: String) = null
    override fun engineGetCertificate(alias: String) = null
    override fun engineGetCertificateAlias(cert: Certificate) = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String) = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }

  class AesGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineInit(random: SecureRandom?) = unsupported()
    override fun engineInit(keySize: Int, random: SecureRandom?) = unsupported()
    /**
     * Gives a plain in-process AES key that any cipher can use without authentication and that
     * fingerprint changes never invalidate; a device AndroidKeyStore key made with
     * setUserAuthenticationRequired needs the user to authenticate first.
     */
    override fun engineGenerateKey() =
      KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
        .also { keys[spec.keystoreAlias] = it }
  }
}
