package com.meltaria.ztextcore.core.crypto;

import android.content.Context;

import com.meltaria.ztextcore.core.tasks.TaskResult;

import crypto.pki.x509.extensions.CertificateExtension;

import java.util.List;

/**
 * Base class for resolvers that look up a certificate
 * by name.
 *
 */
public abstract class CertificateResolver {

    /****************************************************
     * Abstract methods.
     ***************************************************/
    /**
     * @return the alias of the resolver
     */
    public abstract String getAlias();

    /**
     * Resolves the certificate with the given name.
     * @param name the name to resolve
     * @param extensions the extensions for the certificate, such as subject alternative names
     * @param context the context to use to resolve
     * @return the result of the resolution
     */
    public abstract TaskResult resolveCertificate(String name,
            List<CertificateExtension> extensions, Context context);

}
