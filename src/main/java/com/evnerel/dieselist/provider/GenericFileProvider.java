/*
 * Subclass of the androidx FileProvider that adds no behaviour of its own.
 */
package com.evnerel.dieselist.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
