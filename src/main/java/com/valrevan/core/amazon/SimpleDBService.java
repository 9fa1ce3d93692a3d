/*
 * Declares an empty class with no members and no behaviour.
 */
package com.valrevan.core.amazon;

public class SimpleDBService
{
}
