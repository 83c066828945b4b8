/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.quanotra.miyintv;

public final class LoginWebActivity$$ExternalSyntheticBackport0 {}
