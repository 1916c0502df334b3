package com.vmware.h5.sdk.plugin.migration.parser;

/**
 * Base interface for Parser. Each parser should implement this interface.
 */
public interface Parser {
	/**
	 * Declares no checked exceptions, so implementations must handle or report failures
	 * themselves.
	 */
	void parse();
}
