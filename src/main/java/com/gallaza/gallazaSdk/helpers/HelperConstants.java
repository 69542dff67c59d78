/*
 * An empty final class with no members.
 */
package com.gallaza.gallazaSdk.helpers;

public final class HelperConstants {
}
