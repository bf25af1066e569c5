/*
 * Groups the given CA certificates by subject name and finds a certificate's issuer by matching
 * its issuer name, then returning the first candidate whose public key verifies the certificate's
 * signature, or null. Equality and hash compare that index.
 */
package trust

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateStore(vararg caCerts: X509Certificate) : IssuerSource {
    val issuersByPrincipal = linkedMapOf<X500Principal, MutableSet<X509Certificate>>()
    init {
        caCerts.forEach { ca ->
            issuersByPrincipal.getOrPut(ca.subjectX500Principal) { linkedSetOf() }.add(ca)
        }
    }
    override fun findIssuer(certificate: X509Certificate): X509Certificate? {
        val candidates = issuersByPrincipal[certificate.issuerX500Principal] ?: return null
        // Verification failures of any kind count only as a non-match.
        return candidates.firstOrNull { candidate ->
            try { certificate.verify(candidate.publicKey); true } catch (_: Exception) { false }
        }
    }
    override fun equals(other: Any?): Boolean = other === this || other is CaCertificateStore && other.issuersByPrincipal == issuersByPrincipal
    override fun hashCode(): Int = issuersByPrincipal.hashCode()
}
