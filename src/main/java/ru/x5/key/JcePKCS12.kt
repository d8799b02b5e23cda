package ru.x5.key

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

object JcePKCS12 {

    // An empty password, which the system installer opens without asking.
    private val password = CharArray(0)

    fun prepare(certs: List<String>, key: String, name: String): ByteArray {
        val factory = CertificateFactory.getInstance("X.509")
        val chain = certs.map { factory.generateCertificate(it.byteInputStream()) }.toTypedArray()
        val der = Base64.getMimeDecoder().decode(key.replace(Regex("-----[^-]*-----"), ""))
        val privateKey = KeyFactory.getInstance(chain[0].publicKey.algorithm).generatePrivate(PKCS8EncodedKeySpec(der))
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, null)
        keyStore.setKeyEntry(name, privateKey, password, chain)
        val out = ByteArrayOutputStream()
        keyStore.store(out, password)
        return out.toByteArray()
    }

}
