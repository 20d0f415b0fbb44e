/*
 * Signs content with the hub's RSA private key, using SHA-256, from a PKCS12 keystore whose file,
 * password and key alias come from the shrine.keystore config section.
 */
package net.obranor.crypto

import java.io.FileInputStream
import java.security.{KeyStore, PrivateKey, Signature}

import net.obranor.config.ConfigSource

/**
 * The hub's PKCS12 keystore. It is read when first used, so a hub without one still starts.
 */
class BouncyKeyStoreCollection(file: String, password: String, privateKeyAlias: String) {
  private lazy val keyStore = {
    val keyStore = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(file)
    // The stream is closed even when the load fails, for example on a wrong password.
    try keyStore.load(in, password.toCharArray) finally in.close()
    keyStore
  }

  def sign(content: Array[Byte]): Array[Byte] = {
    val signature = Signature.getInstance("SHA256withRSA")
    // The key is looked up and cast on every call, so a missing alias fails at signing time, not
    // at construction.
    signature.initSign(keyStore.getKey(privateKeyAlias, password.toCharArray).asInstanceOf[PrivateKey])
    signature.update(content)
    signature.sign()
  }
}

object BouncyKeyStoreCollection {
  def fromConfig: BouncyKeyStoreCollection = {
    val config = ConfigSource.config.getConfig("shrine.keystore")
    new BouncyKeyStoreCollection(config.getString("file"), config.getString("password"), config.getString("privateKeyAlias"))
  }
}
