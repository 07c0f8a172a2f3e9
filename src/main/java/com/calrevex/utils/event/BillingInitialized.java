package com.calrevex.utils.event;

/**
 * Carries no data, so only its type signals that billing is ready.
 */
public final class BillingInitialized {
}
