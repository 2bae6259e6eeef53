/*
 * Small stand-in for an unavailable third-party library (crypto.pki), written from its callers:
 * an X.509 certificate extension given by OID, value and critical flag. The stand-in keeps the
 * values and gives back the OID and the value.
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

	public String getOid() {
		return oid;
	}

	public byte[] getValue() {
		return value;
	}
}
