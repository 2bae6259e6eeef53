package com.meltaria.ztextcore.core.crypto;

/**
 * Represents a named provider.
 *
 */
public abstract class NamedProvider {

    /**
     * @return the name of the provider
     */
    public abstract String getName();

    /**
     * @return the name of the message digest algorithm to use
     */
    public abstract String getDigestAlgorithm();
}
