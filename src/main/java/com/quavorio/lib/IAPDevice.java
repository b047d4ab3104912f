/*
 * Bridges Google Play Billing to a caller that names in-app products by small integer handles and
 * polls enum ordinals for fetch, purchase and restore progress. The expected order is onCreate to
 * build the client, then init and addProduct to register products, then setAreProductsAdded, then
 * fetchProducts, which connects if needed and queries details; the first successful details reply
 * starts an automatic restore of owned items. requestPurchase launches the Play flow,
 * purchasesUpdatedListener turns the reply into a per-product state, and the caller reads it with
 * getPurchaseResponse and clears it with finishPurchase. Consumables that were billed but not yet
 * granted are tracked by identifier in two sets persisted to SharedPreferences, so they survive a
 * restart.
 */
package com.quavorio.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quavorio.fs18.FS18Activity;
import com.quavorio.lib.iap.Security;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * State is shared between caller threads and billing callbacks; methods and callbacks synchronize
 * on this instance around most edits of the identifier and token sets and of product registration.
 */
public class IAPDevice {

    public static final String PUBLIC_KEY_STR1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArJM9w+yPYO5pB5bkvxyxkz80lrIa8Vyn9o+CZCA8F1BcT0tDk4LhiKF";
    public static final String PUBLIC_KEY_STR3 = "7PBTspS69OMTt1vaIsRjJ2Ow8Y2+HyMkqTTSb6jsET73mt/rYBr5J33CmEuWg/Dob0jfGZWDwWYGrXly3M6WbVsJAf2M2aIZDh4";

    private static final String TAG = "IAPDevice";
    /**
     * Set in onCreate and passed to Security.verifyPurchase for every purchase reported to
     * purchasesUpdatedListener; it stays null until onCreate runs.
     */
    String m_signatureBase64 = null;

    private FS18Activity m_activity = null;
    // Billing client object to perform actions on Google Play Billing
    private BillingClient m_billingClient = null;
    /**
     * The setup callback sets CONNECTED or FAILED, and a disconnect sets NONE again; purchases,
     * restores and consumption requests all require CONNECTED.
     */
    enum SERVICE_STATE {
        SERVICE_NONE,
        SERVICE_CONNECTING,
        SERVICE_CONNECTED,
        SERVICE_FAILED
    };
    private SERVICE_STATE m_billingServiceState = SERVICE_STATE.SERVICE_NONE;

    /**
     * Handles 0 to m_numProducts-1 are valid, and each per-product array below is indexed by
     * handle.
     */
    private int m_numProducts = 0;
    /**
     * Capacity passed to init; getProductHandle also returns it as its not-found value.
     */
    private int m_maxNumProducts = 0;
    private Product[] m_products = null;
    private String[] m_productTitles = null;
    private String[] m_productDescriptions = null;
    private String[] m_productPrices = null;
    private String[] m_productPriceCurrencies = null;
    private String[] m_productPriceAmounts = null;
    /**
     * Holds details from the last successful query; a null entry makes requestPurchase refuse that
     * handle, because launchBillingFlow needs the details.
     */
    private ProductDetails[] m_productDetails = null;

    /**
     * Purchase tokens of consumables whose consume request could not be issued; they are kept in
     * memory only and retried by handlePendingConsumptions.
     */
    private TreeSet<String> m_unconsumedTokens = new TreeSet<>();
    private final String NON_GRANTED_IAP_PREF_FILE = "nonGrantedIAP";
    private final String NON_GRANTED_IAP_PREF_TOKEN_SET_KEY = "tokenSet";
    /**
     * Identifiers of consumables that were billed but not yet granted by the caller; persisted
     * under the tokenSet key, and an entry is removed by finishPurchase once its product reports
     * COMPLETED.
     */
    private TreeSet<String> m_nonGrantedItems = new TreeSet<>();
    private final String NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY = "tokenSetAwaitingReply";
    /**
     * Identifiers whose billing flow was launched but whose reply has not arrived; because this is
     * a set, repeated attempts on one product add one entry, and a restore that finds the product
     * owned promotes it to m_nonGrantedItems.
     */
    private TreeSet<String> m_nonGrantedItemsAwaitingReply = new TreeSet<>();



    // This thread restores the owned items from the store.
    private RestoreThread m_restoreThread = null;

    // This is the last requested purchase
    private volatile int m_purchasingProductHandle = Integer.MAX_VALUE;

    /**
     * While false, purchase replies take the uninitialized path in purchasesUpdatedListener, which
     * only records identifiers for later granting.
     */
    private volatile boolean m_productsAdded = false;

    // Fetch state
    public enum FETCH_STATE {
        NONE,
        PENDING,
        COMPLETED
    };
    /**
     * Checked by fetchProducts and by the setup callback so that no second details query starts
     * while one is PENDING.
     */
    private volatile FETCH_STATE m_fetchState = FETCH_STATE.NONE;
    /**
     * Turns true once both the details fetch and the first automatic restore have finished; no
     * shown code sets it back to false.
     */
    private volatile boolean m_productDataAvailable = false;
    // Auto-restore flag
    private volatile boolean m_productsAutoRestored = false;
    enum RESTORE_RESPONSE {
        RESTORE_NONE,
        RESTORE_PENDING,
        RESTORE_COMPLETED,
        RESTORE_FAILED
    };
    /**
     * NONE means idle. The restore body treats NONE at its start as an automatic restore, while
     * requestRestore sets PENDING first, so the same body runs as a user-requested restore.
     */
    private RESTORE_RESPONSE m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;
    /**
     * getPurchaseResponse returns these ordinals; for example PURCHASE_COMPLETED is 2,
     * PURCHASE_UNFULFILLED is 6 and PURCHASE_PENDING_PAYMENT is 7.
     */
    enum PURCHASE_RESPONSE {
        PURCHASE_NONE,
        PURCHASE_PENDING,
        PURCHASE_COMPLETED,
        PURCHASE_FAILED,
        PURCHASE_RESTORED,
        PURCHASE_CANCELED,
        PURCHASE_UNFULFILLED,
        PURCHASE_PENDING_PAYMENT
    };
    /**
     * getState returns 0 for already purchased and 1 for not purchased.
     */
    enum STATE {
        STATE_ALREADY_PURCHASED,
        STATE_NOT_PURCHASED,
    };

    public static final int PURCHASE_INTENT_REQUEST_CODE = 2555;
    private static final String PURCHASE_DEV_PAYLOAD = "PURCHASE_DEV_PAYLOAD_PLACEHOLDER";

    private boolean getProductsAutoRestored()
    {
        return m_productsAutoRestored;
    }
    /**
     * One-way flag, set only after an automatic restore managed to issue every pending consume
     * request; until then each successful details reply starts another automatic restore.
     */
    private void setProductsAutoRestored()
    {
        m_productsAutoRestored = true;
    }

    /**
     * Registration and live status of one handle; purchased stays true until init discards the
     * product, while state is reset by finishPurchase and finishRestore.
     */
    class Product {
        String identifier;
        PURCHASE_RESPONSE state = PURCHASE_RESPONSE.PURCHASE_NONE;
        boolean purchased = false;
        boolean consumable = false;
    };


    /**
     * First re-arms persisted non-granted consumables when this is an automatic restore, then asks
     * Play for owned INAPP purchases and maps them onto product states inside the asynchronous
     * callback.
     */
    private class RestoreThread extends Thread {
        public void run() {
            if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
                Log.i(TAG, "restore thread: Billing not supported!");
                return;
            }
            boolean autoRestore = false;

            // Only an automatic restore reloads the persisted non-granted list, marking matching
            // products UNFULFILLED so that requestPurchase hands them over without billing again.
            if (m_restoreState == RESTORE_RESPONSE.RESTORE_NONE) {
                autoRestore = true;
                boolean needWrite = false;
                synchronized (IAPDevice.this) {
                    List<String> toDel = new ArrayList<String>();
                    for (String sku : m_nonGrantedItems) {
                        // getProductHandle returns m_maxNumProducts for an unknown identifier; for
                        // example, with capacity 4 and two products registered, an unregistered
                        // identifier yields 4, fails this test and is dropped from the list.
                        int i = getProductHandle(sku);
                        if (i < m_maxNumProducts) {
                            Log.i(TAG, "Non-granted consumable '" + m_products[i].identifier + "' found, will try to grant it later.");
                            m_products[i].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
                        } else {
                            toDel.add(sku);
                            needWrite = true;
                            Log.e(TAG, "No matching product for pending consumable '" + sku + "'!");
                        }
                    }
                    // Removal happens after the loop because removing from m_nonGrantedItems while
                    // iterating over it would throw ConcurrentModificationException.
                    for (String sku : toDel) {
                        m_nonGrantedItems.remove(sku);
                    }
                }
                // Write updated list of queued consumables to the persistent storage
                if (needWrite) {
                    writeNonGrantedConsumables();
                }
            }

            // Copied into a final local so that the anonymous listener can read it.
            final boolean isAutoRestore = autoRestore;
            // Query items that are already owned by the user
            m_billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (Purchase purchase : purchases) {
                                    for (String sku : purchase.getProducts()) {
                                        int i = getProductHandle(sku);
                                        // Owned products that are not registered here are skipped.
                                        if (i < m_numProducts) {
                                            // Only idle products accept restore data, so an
                                            // UNFULFILLED item or a purchase in progress keeps its
                                            // state.
                                            if (m_products[i].state == PURCHASE_RESPONSE.PURCHASE_NONE) {
                                                if (m_products[i].consumable) {
                                                    String purchaseToken = purchase.getPurchaseToken();

                                                    // A consumable that is still owned and was awaiting
                                                    // a reply was billed without being granted, so it
                                                    // moves to the persisted non-granted list and
                                                    // becomes UNFULFILLED. The break right after the
                                                    // removal ends the loop before the set's iterator is
                                                    // used again.
                                                    for (String awaits : m_nonGrantedItemsAwaitingReply) {
                                                        if (m_products[i].identifier.equals(awaits)) {
                                                            Log.i(TAG, "Promoting non-granted consumable awaiting reply: " + m_products[i].identifier);
                                                            synchronized (IAPDevice.this) {
                                                                m_nonGrantedItemsAwaitingReply.remove(awaits);
                                                                m_nonGrantedItems.add(awaits);
                                                            }
                                                            // Write updated list of queued consumables to the persistent storage
                                                            writeNonGrantedConsumables();
                                                            m_products[i].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
                                                            break;
                                                        }
                                                    }

                                                    // Every owned consumable's token is queued, so a
                                                    // later handlePendingConsumptions sends a consume
                                                    // request for it.
                                                    synchronized (IAPDevice.this) {
                                                        m_unconsumedTokens.add(purchaseToken);
                                                    }
                                                } else {
                                                    Log.d(TAG, "Restored SKU '" + m_products[i].identifier + "'");
                                                    // Non-consumables are reported as restored and
                                                    // marked purchased; finishRestore later turns
                                                    // RESTORED back into NONE.
                                                    m_products[i].state = PURCHASE_RESPONSE.PURCHASE_RESTORED;
                                                    m_products[i].purchased = true;
                                                }
                                            } else {
                                                Log.i(TAG, "Ignoring restore data due to purchase state: " + m_products[i].state);
                                            }
                                        }
                                    }
                                }

                                // Wrap up restore state
                                if (isAutoRestore) {
                                    Log.d(TAG, "Finished auto-restoring");
                                    // An automatic restore leaves the restore state idle and
                                    // clears every product state except UNFULFILLED, so only
                                    // billed-but-not-granted items stay visible to the caller.
                                    m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;
                                    for (int i = 0; i < m_numProducts; i++) {
                                        if (m_products[i].state != PURCHASE_RESPONSE.PURCHASE_UNFULFILLED) {
                                            m_products[i].state = PURCHASE_RESPONSE.PURCHASE_NONE;
                                        }
                                    }
                                    // Entries still awaiting a reply at this point were not
                                    // matched by an owned purchase, so the whole list is dropped
                                    // and the change is persisted.
                                    if (!m_nonGrantedItemsAwaitingReply.isEmpty()) {
                                        synchronized (IAPDevice.this) {
                                            // Remove cached purchases that don't belong to the user
                                            // from the items awaiting reply
                                            m_nonGrantedItemsAwaitingReply.clear();
                                        }
                                        writeNonGrantedConsumables();
                                    }
                                    // Handle any pending consumptions
                                    if (handlePendingConsumptions()) {
                                        // Only set products as auto-restored if no pending consumptions
                                        // are left.
                                        setProductsAutoRestored();
                                    }
                                } else {
                                    Log.d(TAG, "Finished restoring");
                                    // A user-requested restore stays COMPLETED until the caller
                                    // reads it and calls finishRestore.
                                    m_restoreState = RESTORE_RESPONSE.RESTORE_COMPLETED;
                                }
                            } else {
                                Log.w(TAG, "Error while getting restore response! " +
                                        billingResult.getDebugMessage());
                                // FAILED also blocks requestPurchase and requestRestore, since
                                // both require NONE, until finishRestore sets it back to NONE.
                                m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
                            }
                        }
                    });
        }
    };


    /**
     * Loads the persisted non-granted sets at once, so they are in memory before any product is
     * registered; activity must be non-null because SharedPreferences are opened through it.
     */
    public IAPDevice(FS18Activity activity) {
        m_activity = activity;
        readNonGrantedConsumables();
    }

    /**
     * The client is ended and dropped only when it reports ready; otherwise the reference is kept.
     */
    public void onDestroy() {
        if (m_billingClient != null && m_billingClient.isReady()) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    /**
     * Must run before fetchProducts, requestPurchase or any restore, since they dereference
     * m_billingClient. enablePendingPurchases lets Play deliver purchases in the PENDING state,
     * which purchasesUpdatedListener maps to PURCHASE_PENDING_PAYMENT.
     */
    public void onCreate() {
        m_signatureBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArJM9w+yPYO5pB5bkvxyxkz80lrIa8Vyn9o+CZCA8F1BcT0tDk4LhiKFREe9EfDJBb2Z6gul2dQIhpE7pbKfHS/ED2I4y7N9VfF4pHj0Ucdo7tS22+55XBB7cQozgwvnX8DOorcWNMhQDRj2HRPzZ4qM1gS7PBTspS69OMTt1vaIsRjJ2Ow8Y2+HyMkqTTSb6jsET73mt/rYBr5J33CmEuWg/Dob0jfGZWDwWYGrXly3M6WbVsJAf2M2aIZDh41bWY/EzVekdxbP0vFSzmiHukPCTofkLRJKN+Q2hFQrOQ1PDoYYUIxoHrzSPsIh0A2BIcOFdW+C3jP6Yhe/4yhi5uQIDAQAB";

        m_billingClient = BillingClient.newBuilder(m_activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }


    // initialize, reset all products added previously
    public synchronized boolean init(int maxProducts) {
        // Replaces every per-product array, so all handles from earlier addProduct calls become
        // invalid; the fetch, restore and connection states and the non-granted sets are left as
        // they are.
        m_maxNumProducts = maxProducts;
        m_numProducts = 0;
        m_products = new Product[m_maxNumProducts];
        m_productTitles = new String[m_maxNumProducts];
        m_productDescriptions = new String[m_maxNumProducts];
        m_productPrices = new String[m_maxNumProducts];
        m_productPriceCurrencies = new String[m_maxNumProducts];
        m_productPriceAmounts = new String[m_maxNumProducts];
        m_productDetails = new ProductDetails[m_maxNumProducts];
        for (int i = 0; i < m_maxNumProducts; ++i) {
            m_productPrices[i] = "";
            m_productTitles[i] = "";
            m_productDescriptions[i] = "";
            m_productPriceCurrencies[i] = "";
            m_productPriceAmounts[i] = "";
            m_productDetails[i] = null;
        }
        // Integer.MAX_VALUE marks that no purchase is in flight; the purchase listener compares
        // the handle with m_numProducts before indexing with it.
        m_purchasingProductHandle = Integer.MAX_VALUE;
        return true;
    }

    // add one product via identifier, it should be added BEFORE calling fetchProducts()
    public synchronized boolean addProduct(String identifier, boolean consumable, int[] handle) {
        // Fails once capacity is reached. The new handle is the slot index and is written to
        // handle[0], so the caller must pass an array with at least one element; for example,
        // after two products the third gets handle 2 and m_numProducts becomes 3.
        if (m_numProducts >= m_maxNumProducts)
            return false;
        m_products[m_numProducts] = new Product();
        m_products[m_numProducts].identifier = identifier;
        m_products[m_numProducts].consumable = consumable;
        m_products[m_numProducts].state = PURCHASE_RESPONSE.PURCHASE_NONE;
        handle[0] = m_numProducts;
        m_numProducts++;
        return true;
    }

    // Called after all products are added to indicate that adding is done.
    public synchronized boolean setAreProductsAdded(boolean added) {
        // Only the flag is stored; it decides whether purchasesUpdatedListener treats replies as
        // initialized.
        m_productsAdded = added;
        return true;
    }

    // Call this to start fetch the products
    public synchronized int fetchProducts() {
        // Don't do anything if we're currently fetching.
        if (getFetchProductsState() == FETCH_STATE.PENDING.ordinal()) {
            return 0;
        }

        // When the client is neither connected nor connecting, this only starts the connection,
        // and the setup callback then issues the details query. The return value is always 0, so
        // progress must be read through getFetchProductsState.
        if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED &&
                m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTING) {
            Log.i(TAG, "fetchProducts(): Billing service not connected - start connecting now...");
            connectBillingService();
            return 0;
        }

        queryProductDetailsAsync();
        return 0;
    }

    // Query the Google Play Billing system for products details
    private void queryProductDetailsAsync() {
        // Set fetch state to pending
        setFetchState(FETCH_STATE.PENDING);

        // PENDING is already set at this point, so concurrent fetchProducts calls and the setup
        // callback skip a second query. One INAPP entry is added per registered handle, and the
        // reply is matched back by product id, not by position.
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < m_numProducts; ++i) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(m_products[i].identifier)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        m_billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                productDetailsListener
        );
    }

    // Getting the fetch products state and details
    public int getFetchProductsState() {
        // Returns the ordinal: 0 for none, 1 for pending, 2 for completed.
        return m_fetchState.ordinal();
    }
    public boolean productDataAvailable() {
        return m_productDataAvailable;
    }

    // If finished fetching, get the product state for the specified product
    public int getState(int handle) {
        if (handle >= m_numProducts)
            return STATE.STATE_NOT_PURCHASED.ordinal(); // invalid handles are reported as not purchased
        // purchased is never cleared per product, so a consumable bought once since init also
        // reports already purchased.
        return (m_products[handle].purchased) ? STATE.STATE_ALREADY_PURCHASED.ordinal() : STATE.STATE_NOT_PURCHASED.ordinal();
    }
    public String getDescription(int handle) {
        if (handle >= m_numProducts) {
            Log.w(TAG, "Requested description for invalid product handle " + handle + "!");
            return "Null Product Description";
        }
        return m_productDescriptions[handle];
    }
    public String getPrice(int handle) {
        if (handle >= m_numProducts) {
            Log.w(TAG, "Requested price for invalid product handle " + handle + "!");
            // Callers must handle null here, unlike getDescription, which returns a placeholder
            // text.
            return null;
        }
        return m_productPrices[handle];
    }

    // Billing APIs
    public boolean canPurchase() { return (m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED); }
    /**
     * Returns true when the Play purchase screen was launched or when an UNFULFILLED consumable is
     * handed over at once; either way the outcome is read later with getPurchaseResponse. The
     * checks run in order: connection, handle range, no restore in progress, fetched details, and
     * then all queued consume requests must be issued.
     */
    public synchronized boolean requestPurchase(int handle) {
        if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
            Log.i(TAG, "requestPurchase(): Billing not connected, state " + m_billingServiceState);
            return false;
        }
        if (handle >= m_numProducts) {
            Log.w(TAG, "Requested purchase for invalid product handle " + handle + "!");
            return false;
        }

        if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE) {
            Log.w(TAG, "Cannot purchase while restoring!");
            return false;
        }
        if (m_productDetails[handle] == null) {
            Log.w(TAG, "Products have not been fetched!");
            return false;
        }

        // If any queued token's consume request cannot be sent, the purchase is aborted and the
        // remaining tokens stay queued.
        if (!m_unconsumedTokens.isEmpty()) {
            Log.i(TAG, "requestPurchase(): Handling pending consumptions before proceeding with new purchase...");
            if (!handlePendingConsumptions()) {
                return false;
            }
        }

        // Example: identifier "coins" billed earlier sits in m_nonGrantedItems and is UNFULFILLED
        // after auto-restore; this branch sets it COMPLETED without billing, getPurchaseResponse
        // then returns 2, and finishPurchase removes "coins" from the persisted list.
        if (m_products[handle].state == PURCHASE_RESPONSE.PURCHASE_UNFULFILLED) {
            // This one was billed, but not granted from a previous purchase.
            for (String nonGranted : m_nonGrantedItems) {
                if (nonGranted.equals(m_products[handle].identifier)) {
                    Log.i(TAG, "Billed but not granted consumable requested again, will deliver it instantly: " + m_products[handle].identifier);
                    m_purchasingProductHandle = handle;
                    m_products[handle].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
                    return true;
                }
            }
            // This must not happen
            Log.w(TAG, "Previously failed purchase requested again, but no valid receipt to fulfill it now: " + m_products[handle].identifier);
            m_products[handle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
            return false;
        } else {
            // Store consumables in the awaiting-reply list
            // Persistent list is used to detect purchased but not granted items in case the app
            // was terminated abruptly while purchasing.
            // Awaiting-reply list is used to detect non-granted items where the billing response was
            // not received yet, to avoid entering the same item into the 'not-granted' list
            // of items multiple times when the user is trying to purchase a non-granted item multiple times.
            if (m_nonGrantedItemsAwaitingReply.add(m_products[handle].identifier)) {
                // Only write the change to the persistent storage when the item could be
                // successfully added
                writeNonGrantedConsumables();
            } else {
                Log.d(TAG, "Non-granted consumable already in queue: " + m_products[handle].identifier);
            }
        }

        // Recorded before launching, so listener replies that carry no usable product, such as
        // USER_CANCELED, can still be attributed to this handle.
        m_purchasingProductHandle = handle;
        // We may already be waiting for payment of this item because when we shutdown while waiting
        // for payment, we will not get back the billing response when we start and it will always be stuck
        // in "pending".
        if (m_products[handle].state != PURCHASE_RESPONSE.PURCHASE_PENDING_PAYMENT)
            m_products[handle].state = PURCHASE_RESPONSE.PURCHASE_PENDING;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(m_productDetails[handle]).build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // launchBillingFlow only reports whether the flow could start; the purchase result arrives
        // later in purchasesUpdatedListener.
        BillingResult billingResult = m_billingClient.launchBillingFlow(m_activity, billingFlowParams);
        switch (billingResult.getResponseCode()) {
            // 0 is BillingResponseCode.OK; any other code marks the product FAILED at once and
            // returns false.
            case 0: break;
            default:
                Log.w(TAG, "Error " + billingResult.getResponseCode() + " while getting buy intent!");
                m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
                return false;
        }
        return true;
    }

    public int getPurchaseResponse(int handle) {
        // Returns the PURCHASE_RESPONSE ordinal; the handle indexes m_products directly, so it
        // must be one returned by addProduct.
        return m_products[handle].state.ordinal();
    }

    // Finish purchase
    public boolean finishPurchase(int handle) {
        if (handle >= m_numProducts) {
            Log.w(TAG, "Finishing purchase for invalid product handle " + handle + "!");
            return false;
        }
        // Only COMPLETED counts as granted, so a FAILED or CANCELED product keeps its non-granted
        // entry for a later retry; every path still clears the in-flight handle and resets the
        // state to NONE.
        if (m_products[handle].state == PURCHASE_RESPONSE.PURCHASE_COMPLETED) {
            // Item was granted: Remove the item from the non-granted persistent list.
            boolean changesDone = false;
            synchronized (IAPDevice.this) {
                if (m_nonGrantedItems.remove(m_products[handle].identifier)) {
                    changesDone = true;
                } else {
                    Log.w(TAG, "finishPurchase: product " + m_products[handle].identifier + " not found in non-granted items! ");
                }
            }
            if (changesDone) {
                writeNonGrantedConsumables();
            }
        }
        m_purchasingProductHandle = Integer.MAX_VALUE;
        m_products[handle].state = PURCHASE_RESPONSE.PURCHASE_NONE;
        return true;
    }

    public boolean canRestore() {
        return m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED;
    }
    // Start restoring the items owned by the user
    public boolean requestRestore() {
        if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
            Log.i(TAG, "requestRestore(): Billing not supported!");
            return false;
        }
        if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE) {
            Log.w(TAG, "Already restoring!");
            return false;
        }
        // PENDING is set before the body runs, so the restore body treats this as a user-requested
        // restore rather than an automatic one, and requestPurchase is refused meanwhile.
        m_restoreState = RESTORE_RESPONSE.RESTORE_PENDING;
        if (!startRestoreThread()) {
            m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
            return false;
        }
        return true;
    }

    /**
     * Returns the ordinal: 0 for none, 1 for pending, 2 for completed, 3 for failed.
     */
    public int getRestoreResponse() {
        return m_restoreState.ordinal();
    }

    /**
     * Returns the restore state to idle and maps RESTORED products to NONE, or to COMPLETED for
     * consumables; products in any other state are left unchanged.
     */
    public synchronized void finishRestore() {
        m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;
        for (int i = 0; i < m_numProducts; i++) {
            PURCHASE_RESPONSE state = PURCHASE_RESPONSE.PURCHASE_NONE;
            if (m_products[i].consumable) {
                // Consumable items are reset to PURCHASE_COMPLETED
                state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
            }
            if (m_products[i].state == PURCHASE_RESPONSE.PURCHASE_RESTORED) {
                m_products[i].state = state;
            }
        }
    }

    /**
     * Linear search over the registered identifiers; on no match it returns m_maxNumProducts,
     * which callers treat as not found by comparing with m_numProducts or with the capacity.
     */
    private int getProductHandle(String identifier) {
        for (int i = 0; i < m_numProducts; i++) {
            if (identifier.equals(m_products[i].identifier)) {
                return i;
            }
        }
        return m_maxNumProducts;
    }

    /**
     * m_productDataAvailable is set only here, so it turns true on the first call that sees
     * COMPLETED after the auto-restore flag was set.
     */
    private void setFetchState(FETCH_STATE state) {
        if (m_fetchState != state) {
            m_fetchState = state;
        }
        if (!m_productDataAvailable) {
            if (m_fetchState == FETCH_STATE.COMPLETED && getProductsAutoRestored()) {
                Log.v(TAG, "setFetchState(): data available\n");
                m_productDataAvailable = true;
            }
        }
    }


    // Connect to the billing service and query product details once connected
    private void connectBillingService() {
        // Asynchronous: the listener runs later, so fetchProducts returns before the connection is
        // up.
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Billing service connected, billing supported");
                    m_billingServiceState = SERVICE_STATE.SERVICE_CONNECTED;

                    // Query product details unless a query is already pending.
                    synchronized (IAPDevice.this) {
                        // The check runs under the instance lock, so it cannot interleave with a
                        // synchronized fetchProducts that is setting PENDING.
                        if (m_fetchState != FETCH_STATE.PENDING)
                            queryProductDetailsAsync();
                    }

                } else {
                    Log.w(TAG, "Billing service connected, but billing not supported (error: " +
                            billingResult.getDebugMessage() + ")!");
                    m_billingServiceState = SERVICE_STATE.SERVICE_FAILED;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected!");
                // Nothing reconnects here; the next fetchProducts call sees NONE and starts a new
                // connection.
                m_billingServiceState = SERVICE_STATE.SERVICE_NONE;
            }
        });
    }

    /**
     * Tokens are tried in the TreeSet's sorted order, and processing stops at the first failure;
     * successful ones are removed after the loop. Returns true when the set was empty or every
     * request was issued, where success means consumeAsync was called, not that Play confirmed the
     * consumption.
     */
    private synchronized boolean handlePendingConsumptions() {
        if (!m_unconsumedTokens.isEmpty()) {
            Log.v(TAG, "Handling pending consumption requests...");
            boolean allSuccess = true;
            ArrayList<String> successTokens = new ArrayList<>();
            for (String unconsumedToken : m_unconsumedTokens) {
                if (sendConsumptionRequest(unconsumedToken)) {
                    successTokens.add(unconsumedToken);
                } else {
                    allSuccess = false;
                    break;
                }
            }
            // Remove successfully consumed items
            for (String successToken: successTokens) {
                m_unconsumedTokens.remove(successToken);
            }
            return allSuccess;
        }
        return true;
    }


    /**
     * A previous instance that is still alive blocks a new one. run() executes the body on the
     * calling thread, so the owned-items query is issued before this returns true.
     */
    private boolean startRestoreThread() {
        if (m_restoreThread != null) {
            if (m_restoreThread.isAlive()) {
                Log.i(TAG, "Restore thread already running!");
                return false;
            } else {
                Log.d(TAG, "Starting new restore thread...");
            }
        }
        m_restoreThread = new RestoreThread();
        m_restoreThread.run();
        return true;
    }

    /**
     * Null and empty tokens are both rejected.
     */
    private boolean consumptionTokenValid(String purchaseToken) {
        return (purchaseToken != null) && !purchaseToken.equals("");
    }

    /**
     * Returns true as soon as consumeAsync is called; the listener only logs a failed consumption
     * and does not queue the token again.
     */
    private boolean sendConsumptionRequest(String purchaseToken) {
        if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
            Log.i(TAG, "sendConsumptionRequest(): Billing not supported!");
            return false;
        }
        if (!consumptionTokenValid(purchaseToken)) {
            Log.i(TAG, "sendConsumptionRequest(): Consumption token is empty!");
            return false;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "sendConsumptionRequest(): Consumption failed! " + billingResult.getDebugMessage());
                }
            }
        };
        m_billingClient.consumeAsync(consumeParams, listener);
        return true;
    }

    /**
     * Adds the stored entries to the in-memory sets instead of replacing them, so a repeated call
     * keeps entries already added in memory.
     */
    private synchronized void readNonGrantedConsumables() {
        SharedPreferences prefs = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, Context.MODE_PRIVATE);
        Set<String> items = prefs.getStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, new TreeSet<String>());
        if (!items.isEmpty()) {
            Log.i(TAG, "Found " + items.size() + " non-granted IAP in queue:");
            for (String item : items) {
                m_nonGrantedItems.add(item);
            }
        }
        Set<String> itemsAwaitingReply = prefs.getStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, new TreeSet<String>());
        if (!itemsAwaitingReply.isEmpty()) {
            Log.i(TAG, "Found " + itemsAwaitingReply.size() + " non-granted IAP (awaiting reply) in queue:");
            for (String item : itemsAwaitingReply) {
                m_nonGrantedItemsAwaitingReply.add(item);
            }
        }
    }

    /**
     * Writes both sets in one commit so the two lists stay consistent in storage; commit is
     * synchronous, and a false result is logged and returned.
     */
    private synchronized boolean writeNonGrantedConsumables() {
        SharedPreferences.Editor editor = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, m_nonGrantedItems);
        editor.putStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, m_nonGrantedItemsAwaitingReply);
        if (!editor.commit()) {
            Log.w(TAG, "Error while writing granted consumables queue!");
            return false;
        }
        return true;
    }


    // ------------------------- Events handler ----------------------------------
    // Process query product details response
    private ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        // Each returned detail is matched to its handle by product id; ids missing from the reply
        // keep null details and empty strings. getOneTimePurchaseOfferDetails is read because
        // every queried product is INAPP.
        public void onProductDetailsResponse(
                BillingResult billingResult,
                List<ProductDetails> productDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                synchronized (IAPDevice.this) {
                    for (ProductDetails productDetails : productDetailsList) {
                        for (int i = 0; i < m_numProducts; i++) {
                            if (productDetails.getProductId().equals(m_products[i].identifier)) {
                                m_productDetails[i] = productDetails;
                                // For the micro-unit amount stored below, a price of 1.99 gives
                                // priceAmountMicros 1990000, which is stored as the string
                                // "1990000".
                                m_productPrices[i] = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                // Price amount is kept in micro-units.
                                m_productPriceAmounts[i] = String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                m_productPriceCurrencies[i] = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                m_productTitles[i] = productDetails.getTitle();
                                m_productDescriptions[i] = productDetails.getDescription();
                                break;
                            }
                        }
                    }
                    Log.v(TAG, "Successfully cached product details");
                    // COMPLETED is set before the restore starts; m_productDataAvailable also
                    // waits for the auto-restore flag.
                    setFetchState(FETCH_STATE.COMPLETED);
                    // Start restore thread at initial caching to sync already owned items
                    if (!getProductsAutoRestored()) {
                        // This runs after every successful details reply until an automatic
                        // restore has issued all pending consume requests.
                        Log.d(TAG, "Caching already owned items...");
                        startRestoreThread();
                    }
                }
            } else {
                Log.w(TAG, "Error while caching product details: " +
                        billingResult.getDebugMessage());
                // Going back to NONE rather than staying PENDING lets a later fetchProducts retry
                // the query.
                setFetchState(FETCH_STATE.NONE);
            }
        }
    };

    // Process billing result after start purchase
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,  List<Purchase> purchases) {
            // Each product of each purchase is handled on its own: first the signature check, then
            // the uninitialized path, the registered-product path, or failure of the in-flight
            // purchase for an unknown id.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    String purchaseToken = purchase.getPurchaseToken();
                    for (String sku : purchase.getProducts()) {
                        int i =  getProductHandle(sku);

                        // A purchase that fails Security.verifyPurchase against m_signatureBase64
                        // is skipped, and the looked-up handle is marked FAILED.
                        if (!Security.verifyPurchase(m_signatureBase64, purchase.getOriginalJson(),
                                purchase.getSignature())) {
                            Log.w(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                            m_products[i].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
                            continue;
                        }
                        // Uninitialized means products were not registered or not marked as added,
                        // for instance when a reply arrives before the caller has set up products;
                        // the identifier is then stored as non-granted, so a later automatic
                        // restore marks it UNFULFILLED.
                        if (!m_productsAdded || m_maxNumProducts == 0 || m_numProducts == 0) {
                            Log.w(TAG, "Received purchase reply in uninitialized state!");
                            if (m_nonGrantedItemsAwaitingReply.isEmpty()) {
                                // Try to read persistent non-granted consumables
                                // in case the app was terminated abruptly while purchasing.
                                readNonGrantedConsumables();
                            }
                            // Only the PURCHASED state is recorded; a PENDING purchase on this
                            // path records nothing.
                            if (sku != null && !sku.isEmpty() &&
                                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // The purchase was successful, but the billing response
                                // may not have been received before.
                                // Try to remove the item from the awaiting-reply list and
                                // add it to non-granted items.
                                if (m_nonGrantedItemsAwaitingReply.contains(sku)) {
                                    Log.i(TAG, "Promoting non-granted consumable awaiting reply after uninitialized reply: " + sku);
                                    synchronized (IAPDevice.this) {
                                        m_nonGrantedItemsAwaitingReply.remove(sku);
                                        if (!m_nonGrantedItems.contains(sku)) {
                                            m_nonGrantedItems.add(sku);
                                        }
                                    }
                                    writeNonGrantedConsumables();
                                } else {
                                    Log.w(TAG, "No match for successful purchase '" + sku + "' " +
                                            "in non-granted list (awaiting reply)! Trying to grant anyway...");
                                    // Membership is checked first, so storage is rewritten only
                                    // when the set changes.
                                    if (!m_nonGrantedItems.contains(sku)) {
                                        synchronized (IAPDevice.this) {
                                            m_nonGrantedItems.add(sku);
                                        }
                                        writeNonGrantedConsumables();
                                    }
                                }
                            }
                        } else if (i < m_numProducts) {
                            // A consumable moves to PENDING_PAYMENT while its payment is pending,
                            // to UNFULFILLED when that pending payment completes, or to COMPLETED
                            // with a consume request when it is billed directly.
                            if (m_products[i].consumable) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    // Do not consume pending purchases
                                    m_products[i].state = PURCHASE_RESPONSE.PURCHASE_PENDING_PAYMENT;
                                } else if (m_products[i].state == PURCHASE_RESPONSE.PURCHASE_PENDING_PAYMENT) {
                                    // The payment on this item has finished: mark it as billed but
                                    // not yet granted.
                                    m_products[i].state =PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
                                    // A completed pending payment is persisted as non-granted, so
                                    // it survives a restart before the caller grants it; no
                                    // consume request is sent on this path.
                                    if (!m_nonGrantedItems.contains(sku)) {
                                        synchronized (IAPDevice.this) {
                                            m_nonGrantedItems.add(sku);
                                        }
                                        writeNonGrantedConsumables();
                                    }
                                } else {
                                    m_products[i].state =PURCHASE_RESPONSE.PURCHASE_COMPLETED;
                                    // Consumables need to be consumed
                                    if (consumptionTokenValid(purchaseToken)) {
                                        // If the request cannot be sent, the token is queued;
                                        // requestPurchase and the automatic restore drain that
                                        // queue.
                                        if (!sendConsumptionRequest(purchaseToken)) {
                                            synchronized (IAPDevice.this) {
                                                m_unconsumedTokens.add(purchaseToken);
                                            }
                                            Log.i(TAG, "Consumption request failed - added to queue: " +
                                                    m_products[i].identifier);
                                        }
                                    } else {
                                        Log.w(TAG, "Couldn't consume consumable due to invalid consumption token!");
                                        m_products[i].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
                                        continue; // Don't set purchased flag unless everything went fine
                                    }
                                }
                            } else {
                                Log.d(TAG, "Purchase for '" + m_products[i].identifier + "' successful");
                                m_products[i].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
                            }
                            // Reached for every registered product except those failed for an
                            // invalid token, including consumables waiting in PENDING_PAYMENT.
                            m_products[i].purchased = true;
                        }
                        else{
                            // An unregistered product id fails whichever purchase is in flight.
                            if (m_purchasingProductHandle < m_numProducts)
                                m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
                        }
                    }
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The item is already owned, so an unconsumed consumable has to be consumed now.
                if (m_purchasingProductHandle < m_numProducts) {
                    // All owned INAPP purchases are queried, and a consume request is sent for
                    // each token, not only for the requested product.
                    if (m_products[m_purchasingProductHandle].consumable) {
                        // First try a consume for the given item if it was a consumable (as we're not 'restoring')
                        Log.v(TAG, "Received outdated information for item '"
                                + m_products[m_purchasingProductHandle].identifier
                                + "' in auto-restore, trying to consume now...");
                        m_billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            for (Purchase purchase : purchases) {
                                                String purchaseToken = purchase.getPurchaseToken();
                                                if (!sendConsumptionRequest(purchaseToken)) {
                                                    // Add token to the queue until consumption succeeds
                                                    synchronized (IAPDevice.this) {
                                                        m_unconsumedTokens.add(purchaseToken);
                                                    }
                                                    Log.i(TAG, "Error while consuming, queued for later.");
                                                }else{
                                                    // consumption request succeeds.
                                                    Log.v(TAG, "Consumption request for already owned item succeeded.");
                                                }
                                            }
                                        }else{
                                            Log.w(TAG, "Error " + billingResult.getResponseCode() + " while getting restore response!");
                                            // mark the requested item canceled so a later getPurchaseResponse call doesn't report PENDING
                                            synchronized (IAPDevice.this) {
                                                m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
                                            }
                                        }
                                    }
                                });
                    }
                    // CANCELED is set right away for consumables and non-consumables alike, before
                    // the query callback runs, so the caller can retry the purchase.
                    m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
                } else {
                    Log.i(TAG, "Purchase canceled");
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG, "Purchase canceled");
                if (m_purchasingProductHandle < m_numProducts)
                    m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
            }
            else{
                // Handle any other error codes
                if (m_purchasingProductHandle < m_numProducts) {
                    // Any other error removes the in-flight identifier from the awaiting-reply
                    // list and persists the change, so this failed attempt is not later promoted
                    // to a billed item.
                    synchronized (IAPDevice.this) {
                        if (m_nonGrantedItemsAwaitingReply.remove(m_products[m_purchasingProductHandle].identifier)) {
                            writeNonGrantedConsumables();
                        } else {
                            Log.i(TAG, "Error while invalidating non-granted item!");
                        }
                    }
                } else {
                    Log.i(TAG, "Couldn't invalidate non-granted item due to invalid purchase handle!");
                }

                // A product already waiting for a pending payment keeps PENDING_PAYMENT, so the
                // later payment reply can still move it to UNFULFILLED.
                if (m_purchasingProductHandle < m_numProducts) {
                    // Purchase is invalid and wasn't pending payment
                    if(m_products[m_purchasingProductHandle].state != PURCHASE_RESPONSE.PURCHASE_PENDING_PAYMENT){
                        Log.i(TAG, "Purchase for SKU '" +
                                m_products[m_purchasingProductHandle].identifier +
                                "'failed (error: "+ billingResult.getDebugMessage() +")!");
                        m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
                    }
                } else {
                    Log.i(TAG, "Purchase failed (error " + billingResult.getDebugMessage() + ")!");
                }
            }
        }
    };



    // ------------------------- Lifecycle Methods -------------------------------
    public void onStart() {
    }

    /**
     * No work is done here; purchase results arrive through purchasesUpdatedListener rather than
     * through an activity result.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }
}
