/*
 * A single-method contract; implementations decide where issuer certificates are looked up.
 */
package trust

import java.security.cert.X509Certificate

/** Finds the CA that signed a certificate, or null when none is known. */
interface IssuerSource {
    fun findIssuer(certificate: X509Certificate): X509Certificate?
}
