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
}
