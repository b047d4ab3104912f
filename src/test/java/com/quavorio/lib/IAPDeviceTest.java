/*
 * Exercises IAPDevice, the game's in-app purchase layer, in a Robolectric activity whose billing
 * service cannot be bound, so every purchase path ends in the unsupported case. Tests register
 * products through init and addProduct, which hand out handles in order, and then read states and
 * responses back by handle as ordinals of IAPDevice's enums. Some tests use reflection to reach
 * private sets and the product details listener, so that they can feed answers no store gives
 * here. One test checks that unfinished consumables persist in SharedPreferences, and the last
 * checks Security.verifyPurchase with freshly generated RSA keys.
 */
package com.quavorio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;

import com.quavorio.fs18.FS18Activity;
import com.quavorio.fs18.Host;
import com.quavorio.lib.iap.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/** In-app purchases through the activity's IAPDevice, on the real billing client with no Play Store. */
@RunWith(RobolectricTestRunner.class)
public class IAPDeviceTest {
  private FS18Activity m_activity;

  @Before
  public void setUp() throws Exception {
    // No Play Store here: binding its billing service fails at once.
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    // The billing bind action is declared unbindable just before this, so the billing client finds
    // no store and IAPDevice ends up logging that billing is not supported.
    Host.startProviders();
    m_activity = Robolectric.buildActivity(FS18Activity.class).setup().get();
  }

  @Test
  public void productsAreAddedAndEveryPurchaseIsRefusedWithoutBilling() {
    IAPDevice iap = m_activity.getIAPDevice();
    int[] handle = {-1};
    // init(2) allows two products: tractor gets handle 0, fuel gets handle 1, and seeds is
    // refused, leaving the handle array at 1.
    assertTrue(iap.init(2));
    assertTrue(iap.addProduct("tractor", false, handle));
    assertEquals(0, handle[0]);
    assertTrue(iap.addProduct("fuel", true, handle));
    assertEquals(1, handle[0]);
    assertFalse(iap.addProduct("seeds", true, handle));
    assertEquals(1, handle[0]);
    assertTrue(iap.setAreProductsAdded(true));

    assertEquals(0, iap.fetchProducts());
    // fetchProducts returns 0, and its outcome is only logged once the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();
    boolean unavailable = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPDevice"))
      unavailable |= item.msg.startsWith("Billing service connected, but billing not supported");
    assertTrue(unavailable);
    assertEquals(IAPDevice.FETCH_STATE.NONE.ordinal(), iap.getFetchProductsState());
    // The fetch state stays NONE, and no product data exists.
    assertFalse(iap.productDataAvailable());

    // Without billing nothing can be bought or restored, and products keep the not-purchased state
    // with no purchase response.
    assertFalse(iap.canPurchase());
    assertFalse(iap.canRestore());
    assertFalse(iap.requestPurchase(0));
    assertFalse(iap.requestPurchase(1));
    assertFalse(iap.requestRestore());
    assertEquals(IAPDevice.STATE.STATE_NOT_PURCHASED.ordinal(), iap.getState(0));
    assertEquals(IAPDevice.PURCHASE_RESPONSE.PURCHASE_NONE.ordinal(), iap.getPurchaseResponse(0));

    // init resets the product list, so products can be added again.
    assertTrue(iap.init(2));
    // After the second init, the first product added again gets handle 0.
    assertTrue(iap.addProduct("fuel", true, handle));
    assertEquals(0, handle[0]);
  }

  @Test
  public void firstProductDetailsAnswerAutoRestoresNonGrantedConsumables() {
    IAPDevice iap = m_activity.getIAPDevice();
    TreeSet<String> nonGranted = ReflectionHelpers.getField(iap, "m_nonGrantedItems");
    // The consumable is marked non-granted before init, and init leaves that set in place, as the
    // result below shows.
    nonGranted.add("fuel");
    iap.init(2);
    iap.addProduct("tractor", false, new int[1]);
    iap.addProduct("fuel", true, new int[1]);
    // Set to connected by reflection because no real service connection happens here.
    ReflectionHelpers.setField(iap, "m_billingServiceState", IAPDevice.SERVICE_STATE.SERVICE_CONNECTED);
    ProductDetailsResponseListener listener = ReflectionHelpers.getField(iap, "productDetailsListener");
    // The listener is called directly with an OK result and an empty list of product details.
    listener.onProductDetailsResponse(
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<>());

    assertEquals(IAPDevice.FETCH_STATE.COMPLETED.ordinal(), iap.getFetchProductsState());
    assertFalse(iap.productDataAvailable());
    // The fetch completes without product data, yet fuel at handle 1 gets PURCHASE_UNFULFILLED, so
    // its pending grant is restored on the first answer.
    assertEquals(IAPDevice.PURCHASE_RESPONSE.PURCHASE_UNFULFILLED.ordinal(), iap.getPurchaseResponse(1));
  }

  @Test
  public void invalidHandlesGetTheNullAnswers() {
    IAPDevice iap = m_activity.getIAPDevice();
    iap.init(1);
    iap.addProduct("tractor", false, new int[1]);
    // Handle 5 is past the one product init(1) allows: it reads as not purchased, with a fixed
    // description and a null price, and finishPurchase refuses it.
    assertEquals(IAPDevice.STATE.STATE_NOT_PURCHASED.ordinal(), iap.getState(5));
    assertEquals("Null Product Description", iap.getDescription(5));
    assertNull(iap.getPrice(5));
    // Handle 0 is valid, but no details were fetched, so its description and price are empty
    // strings.
    assertEquals("", iap.getDescription(0));
    assertEquals("", iap.getPrice(0));
    assertFalse(iap.finishPurchase(5));
    // finishPurchase succeeds on a valid handle and leaves the response at NONE.
    assertTrue(iap.finishPurchase(0));
    assertEquals(IAPDevice.PURCHASE_RESPONSE.PURCHASE_NONE.ordinal(), iap.getPurchaseResponse(0));
  }

  @Test
  public void nonGrantedConsumablesSurviveARestart() {
    IAPDevice iap = m_activity.getIAPDevice();
    TreeSet<String> nonGranted = ReflectionHelpers.getField(iap, "m_nonGrantedItems");
    TreeSet<String> awaitingReply = ReflectionHelpers.getField(iap, "m_nonGrantedItemsAwaitingReply");
    nonGranted.add("fuel");
    awaitingReply.add("seeds");
    // The method is private, so it is called by reflection; it returns true when the write
    // succeeds.
    assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(iap, "writeNonGrantedConsumables"));

    SharedPreferences prefs = m_activity.getSharedPreferences("nonGrantedIAP", Context.MODE_PRIVATE);
    // The two sets go to the nonGrantedIAP preferences under one key each.
    assertEquals(Set.of("fuel"), prefs.getStringSet("tokenSet", null));
    assertEquals(Set.of("seeds"), prefs.getStringSet("tokenSetAwaitingReply", null));

    // A new IAPDevice reads both sets back in its constructor.
    IAPDevice restarted = new IAPDevice(m_activity);
    assertEquals(Set.of("fuel"), ReflectionHelpers.getField(restarted, "m_nonGrantedItems"));
    assertEquals(Set.of("seeds"), ReflectionHelpers.getField(restarted, "m_nonGrantedItemsAwaitingReply"));
  }

  // --- Security ---

  private static String sign(PrivateKey key, String data) throws Exception {
    // Signs with SHA1withRSA over the UTF-8 bytes and encodes the result as Base64 without line
    // breaks, which is the form the verifier accepts, as the first assertion shows.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(key);
    signer.update(data.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
  }

  @Test
  public void securityTellsAGoodSignatureFromABadOne() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    KeyPair otherKeys = generator.generateKeyPair();
    // The public key is its X.509 encoding in Base64.
    String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    String purchase = "{\"productId\":\"fuel\",\"purchaseState\":0,\"purchaseToken\":\"abc\"}";
    String signature = sign(keys.getPrivate(), purchase);

    // Only the matching key, data and signature verify; altered data, a signature from another
    // key, empty or null inputs, text that is not Base64 and a truncated key all return false
    // instead of throwing.
    assertTrue(Security.verifyPurchase(publicKey, purchase, signature));
    assertFalse(Security.verifyPurchase(publicKey, purchase.replace("fuel", "gold"), signature));
    assertFalse(Security.verifyPurchase(publicKey, purchase, sign(otherKeys.getPrivate(), purchase)));
    assertFalse(Security.verifyPurchase("", purchase, signature));
    assertFalse(Security.verifyPurchase(publicKey, "", signature));
    assertFalse(Security.verifyPurchase(publicKey, purchase, ""));
    assertFalse(Security.verifyPurchase(null, purchase, signature));
    assertFalse(Security.verifyPurchase("not a key!", purchase, signature));
    assertFalse(Security.verifyPurchase(publicKey, purchase, "%%%"));
    assertFalse(Security.verifyPurchase(publicKey.substring(10), purchase, signature));
  }
}
