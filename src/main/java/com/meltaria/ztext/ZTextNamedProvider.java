/*
 * Names provider "BC" with digest "SHA-256". "BC" matches the name ZTextApplication registers
 * Bouncy Castle under.
 */
package com.meltaria.ztext;

import com.meltaria.ztextcore.core.crypto.NamedProvider;

/**
 * The Bouncy Castle provider, with SHA-256 as the message digest.
 */
public class ZTextNamedProvider extends NamedProvider {

	@Override
	public String getName() {
		return "BC";
	}

	@Override
	public String getDigestAlgorithm() {
		return "SHA-256";
	}
}
