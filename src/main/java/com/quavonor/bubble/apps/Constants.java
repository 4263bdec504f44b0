/*
 * Empty final class in the apps package; it declares no members.
 */
package com.quavonor.bubble.apps;

public final class Constants
{
}
