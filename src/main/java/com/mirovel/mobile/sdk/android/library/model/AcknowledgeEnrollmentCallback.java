/*
 * Handles the reply to the last enrollment step. A success of any kind reports enrollmentSuccess,
 * and a failure is passed with the handler to EnrollmentManager's static handleFailure.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the acknowledgement, the last step of enrollment.
 */
final class AcknowledgeEnrollmentCallback implements Callback<Response> {

  final EnrollmentManager enrollmentManager;
  final MirovelMobileAuthEnrollmentHandler handler;

  AcknowledgeEnrollmentCallback(final EnrollmentManager enrollmentManager, final MirovelMobileAuthEnrollmentHandler handler) {
    this.enrollmentManager = enrollmentManager;
    this.handler = handler;
  }

  @Override
  public final void success(final Response result, final Response response) {
    handler.enrollmentSuccess();
  }

  @Override
  public final void failure(final RetrofitError retrofitError) {
    EnrollmentManager.handleFailure(retrofitError, handler);
  }
}
