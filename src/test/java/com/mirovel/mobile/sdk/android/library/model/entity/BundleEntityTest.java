/*
 * Checks that BundleEntity reads the transaction id from the JSON under the bundle's "content"
 * key, and gives null rather than throwing when that content is not valid JSON.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleEntityTest {

    private static BundleEntity entity(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        return new BundleEntity(bundle);
    }

    @Test
    public void readsTransactionIdFromContent() {
        assertEquals("t-1", entity("{\"og_transaction_id\":\"t-1\",\"og_message\":\"Log in?\"}").getTransactionId());
        assertNull(entity("{not json").getTransactionId());
    }
}
