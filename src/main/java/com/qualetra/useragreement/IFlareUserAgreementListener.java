package com.qualetra.useragreement;

/**
 * Told once the user agreement's current version is accepted, now or earlier.
 */
public interface IFlareUserAgreementListener {
    void onAccepted();
}
