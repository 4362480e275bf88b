/*
 * Finishes a token signature check after JwtValidator has fetched the server's key set. On success
 * it parses the JWKS text and, when client data exists, merges the set into it, persists it as
 * JSON and updates the validator's cache. It then verifies the pending JWS with the key picked by
 * its key id and reports to the handler. Parse errors and network failures are logged and reported
 * as failure.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.JWKSet;
import com.mirovel.mobile.sdk.android.library.handlers.JwtValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientData;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientDataFactory;

import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class JwksCallback implements Callback<String> {
    /**
     * The token whose verification is still pending; it is verified again once the fresh key set
     * is stored.
     */
    final JWSObject jwsObject;
    final JwtValidationHandler handler;
    final JwtValidator validator;

    JwksCallback(final JwtValidator jwtValidator, final JWSObject object, final JwtValidationHandler handler){
        validator = jwtValidator;
        jwsObject = object;
        this.handler = handler;
    }

    @Override
    public final void success(final String jwksString, final Response response) {
        try {
            // Invalid JWKS text throws ParseException and ends in onFailure.
            final JWKSet jwkSet = JWKSet.parse(jwksString);
            final ClientData data;
            // Without stored client data the fetched set is never saved. findSigningKey then
            // returns null, so verification fails.
            if ((data = validator.getClientData()) != null) {
                final ClientData updatedData = ClientDataFactory.create(data, jwkSet);
                // Uses the same key that JwtValidator reads in getClientData and writes in
                // storeRegistrationResponse; they must stay identical.
                validator.storage.putString(JwtValidator.decodeString(110, JwtValidator.ENCODED[8], JwtValidator.ENCODED[8] | 0x1a), new Gson().toJson(updatedData));
                // Replacing the cache makes findSigningKey parse the new set rather than the old
                // one.
                validator.clientData = updatedData;
            }
            // A token header without a key id matches the first signing key in the set.
            if (validator.verifySignature(jwsObject, validator.findSigningKey(jwsObject.getHeader().getKeyID()))) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (ParseException ex) {
            Log.d(decodeString(ENCODED[40], ENCODED[4], ENCODED[40]).intern(), decodeString(-ENCODED[33], ENCODED[8], ENCODED[16]).intern(), ex);
            handler.onFailure();
        }
    }

    @Override
    public final void failure(final RetrofitError error) {
        Log.d(decodeString(ENCODED[40], ENCODED[4], ENCODED[40]).intern(), decodeString(ENCODED[48], ENCODED[38], ENCODED[16]).intern(), error);
        handler.onFailure();
    }

    // Decodes an obfuscated string from ENCODED
    private static String decodeString(int length, int position, final int start) {
        // Builds length+18 bytes. The first byte is 79-start*9, and each later byte adds the next
        // ENCODED entry, reading from five places past the given position. For example, length 0
        // gives 18 chars.
        position += 4;
        byte[] blocks = ENCODED;
        length += 18;
        int lap = 0;
        int value = 79 - start * 9;
        byte[] array = new byte[length];
        length--;
        while (true) {
            array[lap] = (byte) value;
            if (lap == length) {
                // Each byte becomes char (b & 0xff).
                return new String(array, 0);
            }
            lap++;
            position++;
            value = value + blocks[position];
        }
    }
    private static final byte[] ENCODED = {41,63,14,-36,27,8,3,-7,-1,-68,84,-5,-79,80,-15,17,1,-14,-69,74,13,-12,8,-83,79,-13,8,-5,-2,17,-72,-12,33,-11,9,-37,27,-33,44,-1,0,-9,-2,17,-39,34,-11,1,7,27,8,3,-7,-1,-68,84,-5,-79,82,-13,15,-2,-9,-4,17,-17,-69,74,13,-12,8,-71,-12};
    private static int SEED = 233;
}
