/*
 * Small stand-in for an unavailable third-party library (crypto.pki), written from its callers:
 * an X.509 certificate extension given by OID, value and critical flag. The callers only build
 * these, so the stand-in only keeps the values.
 */
package crypto.pki.x509.extensions;

public class CertificateExtension {

	private final String oid;

	private final byte[] value;

	private final byte critical;

	/**
	 * @param oid the extension's object identifier, e.g. "2.5.29.17"
	 * @param value the extension's value
	 * @param critical nonzero when the extension is critical
	 */
	public CertificateExtension(String oid, byte[] value, byte critical) {
		this.oid = oid;
		this.value = value;
		this.critical = critical;
	}
}
