/*
 * EnrollmentAuthorizationHandler reports authorization errors here, and
 * AcknowledgeEnrollmentCallback calls enrollmentSuccess when the final step succeeds.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks for the enrollment for mobile authentication. */
public interface MirovelMobileAuthEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentError();

    void enrollmentInvalidRequest();

    void enrollmentInvalidClientCredentials();

    void enrollmentDeviceAlreadyEnrolled();

    void enrollmentUserAlreadyEnrolled();
}
