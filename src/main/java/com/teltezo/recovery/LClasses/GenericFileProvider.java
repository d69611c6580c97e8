/*
 * Declares an app-specific subclass of the androidx FileProvider that adds no behaviour of its
 * own.
 */
package com.teltezo.recovery.LClasses;

public class GenericFileProvider extends androidx.core.content.FileProvider {}
