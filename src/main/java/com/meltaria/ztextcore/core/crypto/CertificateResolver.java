package com.meltaria.ztextcore.core.crypto;

import android.content.Context;

import com.meltaria.ztextcore.core.tasks.TaskResult;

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
     * @param context the context to use to resolve
     * @return the result of the resolution
     */
    public abstract TaskResult resolveCertificate(String name,
            Context context);

}
