/*
 * Abstract class with no members; it can be extended but never instantiated directly.
 */
package com.ae.network;

public abstract class NetworkBase {}
