/*
 * Declares an empty class with no fields, methods or behavior.
 */
package de.calvivio.http;

public class configHandler {}
