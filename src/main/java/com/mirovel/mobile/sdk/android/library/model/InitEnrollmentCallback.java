/*
 * Handles the reply to the first enrollment step. Success passes the returned encryption handshake
 * on to requestPublicKey. Failure passes the error to handleInitEnrollmentError together with the
 * scopes, push token and init-authorization hook the enrollment started with.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionHandshake;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the enrollment init response: on success the public keys are exchanged next.
 */
final class InitEnrollmentCallback implements Callback<EncryptionHandshake> {

  final EnrollmentManager enrollmentManager;
  final MirovelMobileAuthEnrollmentHandler handler;
  /**
   * Used only on the failure path; success needs just the manager and the handler.
   */
  final String[] scopes;
  final String pushToken;
  final InitAuthorizationHandler initAuthorizationHandler;

  InitEnrollmentCallback(final EnrollmentManager enrollmentManager, final MirovelMobileAuthEnrollmentHandler handler,
                         final String[] scopes, final String pushToken, final InitAuthorizationHandler initAuthorizationHandler) {
    this.enrollmentManager = enrollmentManager;
    this.handler = handler;
    this.scopes = scopes;
    this.pushToken = pushToken;
    this.initAuthorizationHandler = initAuthorizationHandler;
  }

  @Override
  public final void success(final EncryptionHandshake encryptionHandshake, final Response response) {
    enrollmentManager.requestPublicKey(encryptionHandshake, handler);
  }

  @Override
  public final void failure(final RetrofitError retrofitError) {
    enrollmentManager.handleInitEnrollmentError(retrofitError, handler, scopes, pushToken, initAuthorizationHandler);
  }
}
