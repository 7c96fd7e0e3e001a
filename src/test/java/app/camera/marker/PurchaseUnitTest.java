/*
 * Tests the sample publication's purchase unit in two setups. In the first, OwnedProduct is not
 * bound: restore shows not-purchased, and buy ends in purchase-error. In the second, the demo
 * channel's settings carry an RSA public key, and Robolectric binds OwnedProduct for the billing
 * bind intent. OwnedProduct returns one owned product whose purchase JSON is signed with the
 * matching private key, and restore then shows purchased and hides not-purchased.
 */
package app.camera.marker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J36: the purchase unit of the sample publication against Google Play's billing service. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUnitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ServicesScene scene = new ServicesScene();

    @After
    public void tearDown() {
        scene.stop();
    }

    @Test
    public void thePurchaseUnitReportsNotPurchasedAndABuyEndsUnpaid() throws Exception {
        // Empty settings add no in_app_purchases entry to the demo channel, and no service is
        // bound for the billing intent.
        scene.start(folder.newFolder(), Map.of());
        assertNull(scene.sync());
        scene.open("pub-services");

        scene.tap("restore");
        scene.run(5000, () -> scene.shown("not-purchased"));
        assertTrue(scene.shown("not-purchased"));

        scene.tap("buy");
        scene.run(5000, () -> scene.shown("purchase-error"));
        assertTrue(scene.shown("purchase-error"));
        // After the failed buy, the product still reads as not purchased.
        assertTrue(scene.shown("not-purchased"));
        assertFalse(scene.shown("purchased"));
    }

    /** Play's billing service as a test sets it: the product is owned, its purchase signed with key. */
    static class OwnedProduct extends InAppBillingService {
        /**
         * Only the private half is used here, to sign; the test puts the public half into the
         * channel settings.
         */
        final KeyPair key;

        OwnedProduct(KeyPair key) {
            this.key = key;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the superclass's bundle, so whatever it holds is kept; only the three
            // purchase lists are added on top.
            Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
            try {
                // The exact string built here is both what gets signed and what gets returned, so
                // the signature covers these very bytes.
                String data = new JSONObject().put("orderId", "GPA.0000-0000").put("packageName", packageName)
                        .put("productId", "com.gospelurbain.radio.extras").put("purchaseTime", 1705312800000L)
                        .put("purchaseState", 0).put("developerPayload", "").put("purchaseToken", "token-extras").toString();
                // SHA1withRSA over the UTF-8 bytes of data; NO_WRAP makes the Base64 signature a
                // single line.
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key.getPrivate());
                signature.update(data.getBytes(StandardCharsets.UTF_8));
                // The three lists run in parallel: index 0 of each describes the same purchase.
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("com.gospelurbain.radio.extras")));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(data)));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))));
            } catch (Exception e) {
                // getPurchases cannot throw the checked JSON or signing exceptions, so they are
                // rethrown unchecked and fail the test.
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    @Test
    public void aPurchaseVerifiedWithTheChannelsKeyReportsPurchased() throws Exception {
        // A fresh key pair on each run; nothing depends on its value.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The setting nests as in_app_purchases, then GooglePlay, then a list of maps whose pk is
        // the Base64 of the X.509-encoded public key; scene.start writes it into
        // channels/demo.json.
        scene.start(folder.newFolder(), Map.of("in_app_purchases", Map.of("GooglePlay",
                List.of(Map.of("pk", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP))))));
        // Done before sync and open, so that the app's bind to the billing action on the
        // com.android.vending package reaches OwnedProduct.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", OwnedProduct.class.getName()), new OwnedProduct(key));
        assertNull(scene.sync());
        scene.open("pub-services");

        scene.tap("restore");
        scene.run(5000, () -> scene.shown("purchased"));
        assertTrue(scene.shown("purchased"));
        assertFalse(scene.shown("not-purchased"));
    }
}
