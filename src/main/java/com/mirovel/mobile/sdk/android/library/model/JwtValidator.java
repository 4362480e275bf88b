/*
 * Keeps client data from registration, stores and loads one serialized JWT, and verifies signed
 * tokens against a cached JWKS. parseJws rejects plain and encrypted tokens and checks a signed
 * token with the stored key matching its key id. If that fails, it fetches the current set for the
 * registered client id and lets JwksCallback store it and retry. Verifiers exist only for RSA and
 * EC keys. The storage and clientData fields are package-visible because JwksCallback writes them.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientData;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientDataFactory;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistrationResponse;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesManager;
import com.mirovel.mobile.sdk.android.library.utils.StringConverter;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public final class JwtValidator {
    private JwksApi jwksApi;

    /**
     * Lazily loaded copy of stored client data, also replaced by JwksCallback after a key set
     * refresh.
     */
    ClientData clientData;

    final SharedPreferencesManager storage;
    private final Context context;
    private final MirovelClientConfigModel configModel;

    private JWK lastJwk;

    public JwtValidator(final MirovelClientConfigModel configModel, final Context context) {
        storage = new SharedPreferencesManager(context, decodeString(170, ENCODED[8], ENCODED[22]));
        this.configModel = configModel;
        this.context = context;
        jwksApi = ManagerProvider.createRestAdapter(configModel, HttpClientProvider.getOkClient(), new StringConverter())
                .create(JwksApi.class);
    }

    /**
     * Called by ClientRegistrationManager on registration success, before the client credentials
     * themselves are saved.
     */
    public final void storeRegistrationResponse(final ClientRegistrationResponse registrationResponse) {
        final ClientData data = ClientDataFactory.create(registrationResponse);
        storage.putString(decodeString(110, ENCODED[8], ENCODED[8] | 0x1a), new Gson().toJson(data));
        this.clientData = data;
    }

    /**
     * Storage is read only while the cache is null. If nothing is stored, null is returned and
     * storage is read again on the next call.
     */
    final ClientData getClientData() {
        if (clientData == null) {
            clientData = storage.getObject(decodeString(110, ENCODED[8], ENCODED[8] | 0x1a), ClientData.class);
        }
        return clientData;
    }

    /**
     * The result arrives through the callback, either immediately or after the asynchronous JWKS
     * request. The return value is the parsed object, or null for plain, encrypted or unparsable
     * input.
     */
    public final JOSEObject parseJws(final String jwsString, final TokenManager.IdTokenValidationCallback callback) {
        try {
            return JWSObject.parse(jwsString, new JOSEObjectHandler<JOSEObject>() {
                @Override
                public final JOSEObject onPlainObject(final PlainObject plainObject) {
                    callback.onFailure();
                    return null;
                }

                @Override
                public final JOSEObject onJWSObject(final JWSObject jwsObject) {
                    if (verifySignature(jwsObject, findSigningKey(jwsObject.getHeader().getKeyID()))) {
                        callback.onSuccess();
                    } else {
                        // The cached key did not verify the token, so fetch the current key set and retry
                        jwksApi.requestJwks(ManagerProvider.getClientRegistrationManager().getClientCredentials().getClientId(), new JwksCallback(JwtValidator.this, jwsObject, callback));
                    }
                    // Returned whether the token verified at once or is still waiting on the key
                    // set request.
                    return jwsObject;
                }

                @Override
                public final JOSEObject onJWEObject(final JWEObject jweObject) {
                    // Encrypted tokens are not supported: the call logs a message and fails.
                    Log.d(decodeAnon(ENCODED_ANON[57], ENCODED_ANON[25], ENCODED_ANON[57]).intern(), decodeAnon(ENCODED_ANON[25], ENCODED_ANON[57], ENCODED_ANON[25]).intern());
                    callback.onFailure();
                    return null;
                }
                private final byte[] ENCODED_ANON = {67,80,46,67,44,-8,18,10,-6,7,-12,2,-65,76,-2,-2,24,-2,-1,-3,12,8,-80,70,21,0,3,-10,12,9,-5,16,-86,81,4,8,-81,86,5,-2,3,2,6,5,-12,2,-51,36,-8,12,-34,30,-30,47,2,3,-6,1,20,-36,37,-8,4,10};
                private int SEED_ANON = 138;

                // Decodes an obfuscated string from ENCODED_ANON
                private String decodeAnon(final int lengthSeed, final int valueSeed, final int positionSeed) {
                    // Builds 44-lengthSeed*26 bytes. It starts at 79-valueSeed*10 and reads from
                    // positionSeed*43+4, adding each entry minus 3. For example, lengthSeed 1
                    // gives 18 bytes.
                    int value = 79 - valueSeed * 10;
                    int length = 44 - lengthSeed * 26;
                    byte[] blocks = ENCODED_ANON;
                    int position = positionSeed * 43 + 4;
                    byte[] array = new byte[length];
                    int lap = 0;
                    while (true) {
                        array[lap] = (byte) value;
                        if (lap == length - 1) {
                            return new String(array, 0);
                        }
                        lap++;
                        value = value + blocks[position] - 3;
                        position++;
                    }
                }
            });
        } catch (ParseException ignored) {
            // Unparsable text fails through the callback and returns null.
            callback.onFailure();
            return null;
        }

    }

    /**
     * True only when a key exists, a verifier can be built for its type, verify throws nothing and
     * the object ends in VERIFIED.
     */
    boolean verifySignature(final JWSObject jwsObject, final JWK jwk) {
        lastJwk = jwk;
        if (jwk == null) return false;
        final JWSVerifier verifier = buildVerifierForKeyType(jwk);
        if (verifier == null) return false;
        try {
            jwsObject.verify(verifier);
            // verify can return without throwing on a bad signature; the state check rejects that
            // case.
            if (!JWSObject.State.VERIFIED.equals(jwsObject.getState())) return false;
        } catch (JOSEException e) {
            Log.d(decodeString(ENCODED[8], -ENCODED[149], ENCODED[158]), decodeString(SEED + 4, ENCODED[84] - 1, ENCODED[260]), e);
            return false;
        }
        return true;
    }

    private static JWSVerifier buildVerifierForKeyType(final JWK key) {
        final String keyType = key.getKeyType().getValue();
        // Only two key types are recognized. Any other type gives null, so verifySignature returns
        // false. The casts rely on the type string matching the JWK subclass.
        if (keyType.equals(decodeString(57, ENCODED[4] + 1, ENCODED[152]))) {
            return rsaVerifier((RSAKey) key);
        } else if (keyType.equals(decodeString(SEED + 5, ENCODED[84], ENCODED[8]))) {
            return ecVerifier((ECKey) key);
        } else {
            return null;
        }
    }

    private static JWSVerifier rsaVerifier(final RSAKey key) {
        try {
            return new RSASSAVerifier(key.toRSAPublicKey());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Log.d(decodeString(ENCODED[8], -ENCODED[149], ENCODED[158]), decodeString(55, ENCODED[84] - 1, 54), ex);
            return null;
        }
    }

    private static JWSVerifier ecVerifier(final ECKey key) {
        ECPublicKey ecPublicKey;
        try {
            ecPublicKey = key.toECPublicKey();
            // The ECDSA verifier is built from the affine x and y coordinates of the public point.
            return new ECDSAVerifier(ecPublicKey.getW().getAffineX(),ecPublicKey.getW().getAffineY());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Log.d(decodeString(ENCODED[8], -ENCODED[149], ENCODED[158]), decodeString(55, ENCODED[84] - 1, 54), ex);
            return null;
        }
    }

    /**
     * Returns the first key in the stored set whose use is signature and whose key id is keyId,
     * or any id when keyId is null. Keys with another use, or with no use set, are skipped.
     * Returns null when there is no client data, no key set, an unparsable set or no such key.
     */
    final JWK findSigningKey(final String keyId) {
        final ClientData data;
        if ((data = getClientData()) == null) {
            return null;
        }
        final String jwksString;
        if ((jwksString = data.getJwks()) == null) {
            return null;
        }
        final JWKSet jwkSet;
        try {
            jwkSet = JWKSet.parse(jwksString);
        } catch (ParseException e) {
            Log.d(decodeString(ENCODED[8], -ENCODED[149], ENCODED[158]), decodeString(192, ENCODED[84] - 1, ENCODED[244]), e);
            return null;
        }
        for (JWK jwk : jwkSet.getKeys()) {
            // Keys are scanned in set order, and the first match wins.
            if (KeyUse.SIGNATURE.equals(jwk.getKeyUse()) && (keyId == null || keyId.equals(jwk.getKeyID()))) {
                return jwk;
            }
        }
        return null;
    }

    public final void saveJwt(final JOSEObject jwt) {
        if (jwt == null) {
            storage.putString(decodeString(-ENCODED[34], ENCODED[8], ENCODED[157]), null);
        } else {
            storage.putString(decodeString(-ENCODED[34], ENCODED[8], ENCODED[157]), jwt.serialize());
        }
    }

    public final JOSEObject loadJwt() {
        String jwtString;
        // When nothing is stored, null is returned without parsing.
        if ((jwtString = storage.getString(decodeString(-ENCODED[34], ENCODED[8], ENCODED[157]))) == null) return null;
        try {
            // JOSEObject.parse picks plain, signed or encrypted form from the header.
            return JOSEObject.parse(jwtString);
        } catch (ParseException e) {
            Log.d(decodeString(ENCODED[8], -ENCODED[149], ENCODED[158]), decodeString(243, ENCODED[84] - 1, ENCODED[3] - 1), e);
            return null;
        }
    }

    static final byte[] ENCODED = {89,-72,-97,51,28,9,4,-6,0,-67,85,-4,-78,81,-14,18,2,-13,-68,74,-4,-4,22,-4,-3,-5,10,-77,80,-12,9,-4,-1,18,-83,71,13,-2,-1,-76,77,4,-11,-1,12,-75,84,2,-4,4,-16,7,-1,-56,-11,28,9,4,-6,0,-67,85,-4,-78,81,-14,18,2,-13,-68,75,14,-11,9,-82,13,-11,0,-8,3,3,6,-4,-37,42,-2,-3,10,7,-48,48,-12,0,2,10,7,-10,-7,12,8,-1,28,9,4,-6,0,-67,85,-4,-78,87,-16,14,-8,-2,20,-88,74,-4,-4,22,-4,-3,-5,10,-77,84,-9,-1,8,-12,20,2,-2,-12,-56,-11,0,-8,3,3,6,-4,-25,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-38,25,16,-18,4,-2,20,-18,0,-8,3,3,6,-4,-25,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-42,28,-15,28,-3,-5,10,2,-17,28,9,4,-6,0,-67,85,-4,-78,72,-1,10,-8,14,-16,20,-14,-68,74,-4,-4,22,-4,-3,-5,10,-77,84,-9,-1,8,-12,20,2,-2,-12,-68,87,-16,14,-8,-2,4,-5,-1,20,-10,7,0,-77,76,-5,21,-76,-11,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-38,35,-10,2,8};

    // Decodes an obfuscated string from ENCODED
    static String decodeString(final int offset, final int start, int length) {
        // Reads from 247-offset, for example offset 110 starts at 137. It builds length+2 bytes
        // starting at 111-start, adding each entry minus 1. An offset above 247 gives a negative
        // index and throws.
        int position = 247 - offset;
        byte[] blocks = ENCODED;
        length += 2;
        int value = 111 - start;
        int lap = 0;
        byte[] array = new byte[length];
        length--;
        while (true) {
            array[lap] = (byte) value;
            if (lap++ == length) {
                return new String(array, 0).intern();
            }
            byte delta = blocks[position];
            position++;
            value = value + delta - 1;
        }
    }
    /**
     * The adapter uses StringConverter, so the raw JWKS body reaches JwksCallback as a String.
     */
    interface JwksApi {
        @GET("/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String client_id, Callback<String> jwcCallback);
    }

    /**
     * Feeds some decodeString arguments (SEED+4, SEED+5); changing it changes the compared key
     * types and log text.
     */
    private static int SEED = 142;
}
