/*
 * Subclass of FileProvider that adds no behavior and gives the provider a class of its own.
 */
package com.velnobex.kpdbio.components;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
