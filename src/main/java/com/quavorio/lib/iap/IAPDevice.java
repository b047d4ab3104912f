/*
 * Connects to the in-app billing service and lets a caller work with integer product handles and
 * integer state codes. The caller registers products with init and addProduct, and onCreate binds
 * the service. fetchProducts then runs CacheThread to load prices and descriptions, and runs an
 * auto-restore to match up owned items. requestPurchase launches the buy intent, and
 * onActivityResult reads the reply, checks the signature, consumes consumables and sets the state
 * that the caller polls and clears with finishPurchase. Consumables that are billed but not yet
 * granted are kept in two string sets saved in SharedPreferences, so they survive a restart.
 */
package com.quavorio.lib.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.quavorio.fs18.FS18Activity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPDevice {
	private static final String TAG = "IAPDevice";

	// activity request codes (must be <=65535)
	public static final int PURCHASE_INTENT_REQUEST_CODE = 2555;

	// parts of the base64-encoded public key
	public static final String PUBLIC_KEY_STR1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArJM9w+yPYO5pB5bkvxyxkz80lrIa8Vyn9o+CZCA8F1BcT0tDk4LhiKF";
	public static final String PUBLIC_KEY_STR3 = "7PBTspS69OMTt1vaIsRjJ2Ow8Y2+HyMkqTTSb6jsET73mt/rYBr5J33CmEuWg/Dob0jfGZWDwWYGrXly3M6WbVsJAf2M2aIZDh4";
	
	// purchase states
	enum PURCHASE_RESPONSE {
		/**
		 * Declaration order is part of the contract, because getPurchaseResponse returns
		 * ordinal(). PURCHASE_NONE is 0, PURCHASE_PENDING 1, PURCHASE_COMPLETED 2, PURCHASE_FAILED
		 * 3, PURCHASE_RESTORED 4, PURCHASE_CANCELED 5 and PURCHASE_UNFULFILLED 6. Inserting or
		 * reordering constants changes the codes the caller sees.
		 */
		PURCHASE_NONE,
		PURCHASE_PENDING,
		PURCHASE_COMPLETED,
		PURCHASE_FAILED,
		PURCHASE_RESTORED,
		PURCHASE_CANCELED,
		/**
		 * Auto-restore sets this for a product whose identifier is in m_nonGrantedItems, meaning
		 * it was billed earlier but not granted. requestPurchase then completes such a product
		 * without a new store transaction.
		 */
		PURCHASE_UNFULFILLED
	}

	// item states
	enum STATE {
		/**
		 * getState returns these ordinals: 0 when the purchased flag is set, 1 otherwise.
		 */
		STATE_ALREADY_PURCHASED,
		STATE_NOT_PURCHASED
	}
	
	// fetch states
	public enum FETCH_STATE {
		/**
		 * getFetchProductsState returns these ordinals: NONE 0, PENDING 1, COMPLETED 2.
		 */
		NONE,
		PENDING,
		COMPLETED
	}

	// restore states
	enum RESTORE_RESPONSE {
		/**
		 * RESTORE_NONE also means no user-requested restore is in progress. RestoreThread uses
		 * this value to tell an auto-restore apart from a restore started by requestRestore.
		 */
		RESTORE_NONE,
		RESTORE_PENDING,
		RESTORE_COMPLETED,
		RESTORE_FAILED
	}

	/**
	 * Tried first in isBillingSupported. onActivityResult calls getPurchaseHistory only while the
	 * active version is at least 6.
	 */
	private static final int PREFERRED_BILLING_API_VERSION = 6;
	private static final int FALLBACK_BILLING_API_VERSION = 3;
	
	private FS18Activity m_activity = null;
	
	private IInAppBillingService m_billingService = null;
	/**
	 * Set by onServiceDisconnected. fetchProducts rebuilds the connection callback only when this
	 * is true.
	 */
	private boolean m_billingServiceDisconnected = false;
	/**
	 * Lowered to the fallback by the connection callback when the preferred version is
	 * unsupported. Once lowered it stays lowered, because the fallback check only runs while this
	 * still equals the preferred version.
	 */
	private int m_billingApiVersion = PREFERRED_BILLING_API_VERSION;

	// service states
	enum SERVICE_STATE {
		SERVICE_NONE,
		SERVICE_CONNECTING,
		SERVICE_CONNECTED,
		SERVICE_FAILED
	}
	/**
	 * Written only by the connection callback. Most entry points require both a non-null
	 * m_billingService and SERVICE_CONNECTED before calling the service.
	 */
	private SERVICE_STATE m_billingServiceState = SERVICE_STATE.SERVICE_NONE;

	// product list
	private int m_numProducts  = 0;
	/**
	 * Capacity set by init. m_numProducts counts filled slots, and a product's handle is its
	 * index, so valid handles run from 0 to m_numProducts - 1.
	 */
	private int m_maxNumProducts = 0;
	/**
	 * These are parallel arrays indexed by product handle. init fills the string arrays with empty
	 * strings, and CacheThread overwrites them with store data.
	 */
	private Product [] m_products = null;
	private String [] m_productTitles = null;
	private String [] m_productDescriptions = null;
	private String [] m_productPrices = null;
	private String [] m_productPriceCurrencies = null;
	/**
	 * Holds the price in major currency units as text, for example "2.49". The purchase logging in
	 * onActivityResult turns it into a BigDecimal.
	 */
	private String [] m_productPriceAmounts = null;

	/**
	 * Purchase tokens whose consume call failed, or that auto-restore found for owned consumables.
	 * handlePendingConsumptions drains them. Being a set, a token queued twice is kept once.
	 */
	private TreeSet<String> m_unconsumedTokens = new TreeSet<String>();
	/**
	 * Sent as the developer payload with each getBuyIntent request.
	 */
	private static final String PURCHASE_DEV_PAYLOAD = "9n5kwZLwP+kygYmzp5Rm3ySws/esTk5RyW2UKBep";
	
	/**
	 * One preference file holds both non-granted sets, under the two keys below.
	 */
	private final String NON_GRANTED_IAP_PREF_FILE = "nonGrantedIAP";
	private final String NON_GRANTED_IAP_PREF_TOKEN_SET_KEY = "tokenSet";
	/**
	 * Holds product identifiers of consumables that were billed but whose grant has not been
	 * confirmed by finishPurchase. It is saved under the "tokenSet" key.
	 */
	private TreeSet<String> m_nonGrantedItems = new TreeSet<String>();
	private final String NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY = "tokenSetAwaitingReply";
	/**
	 * Identifiers whose buy intent was launched but whose reply has not been handled. A successful
	 * reply promotes them to m_nonGrantedItems and any other result drops them. A finished
	 * auto-restore clears whatever is left.
	 */
	private TreeSet<String> m_nonGrantedItemsAwaitingReply = new TreeSet<String>();
	
	/**
	 * The thread object is invoked with run() rather than start(), so the restore body executes on
	 * the caller's thread.
	 */
	private RestoreThread m_restoreThread = null;
	private RESTORE_RESPONSE m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;

	/**
	 * While false, onActivityResult treats a successful reply as arriving in an uninitialized
	 * state.
	 */
	private volatile boolean m_productsAdded = false;
	/**
	 * Becomes true only after an auto-restore finishes and all queued tokens are consumed. Until
	 * then, each fetchProducts call triggers another auto-restore.
	 */
	private volatile boolean m_productsAutoRestored;
	private volatile FETCH_STATE m_fetchState = FETCH_STATE.NONE;
	String m_signatureBase64 = null;
	private volatile CacheThread m_cacheThread = null;
	/**
	 * Latched by setFetchState. Once true it stays true, because nothing in this class sets it
	 * back.
	 */
	private volatile boolean m_productDataAvailable = false;
	/**
	 * The handle of the product whose buy flow is in progress. Integer.MAX_VALUE means none, which
	 * checks of the form "< m_numProducts" reject.
	 */
	private volatile int m_purchasingProductHandle = Integer.MAX_VALUE;

	/**
	 * Created by connectBillingService and replaced whenever that runs again.
	 */
	private ServiceConnection m_billingServiceConnection = null;


	// constructor
	public IAPDevice(FS18Activity activity) {
		// Reading preferences here needs the activity to be usable for getSharedPreferences while
		// it constructs this object.
		m_activity = activity;

		// re-read pending IAP      
		readNonGrantedConsumables();
	}

	private boolean getProductsAutoRestored() {
		return m_productsAutoRestored;
	}
	private void setProductsAutoRestored() {
		m_productsAutoRestored = true;
	}

	// attempt to initialize us
	public synchronized boolean init(int maxProducts) {
		// Call this before addProduct, which writes into the arrays allocated here.
		m_maxNumProducts = maxProducts;

		// allocate our arrays
		m_products = new Product[m_maxNumProducts];
		m_productTitles = new String[m_maxNumProducts];
		m_productDescriptions = new String[m_maxNumProducts];
		m_productPrices = new String[m_maxNumProducts];
		m_productPriceCurrencies = new String[m_maxNumProducts];
		m_productPriceAmounts = new String[m_maxNumProducts];

		// Empty strings mean getDescription and getPrice return "" rather than null before
		// CacheThread has filled them.
		for (int i = 0; i < m_maxNumProducts; ++i) {
			m_productPrices[i] = "";
			m_productTitles[i] = "";
			m_productDescriptions[i] = "";
			m_productPriceCurrencies[i] = "";
			m_productPriceAmounts[i] = "";
		}

		m_purchasingProductHandle = Integer.MAX_VALUE;

		return true;
	}

	public void onCreate() {
		// set up base64-encoded public key
		m_signatureBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArJM9w+yPYO5pB5bkvxyxkz80lrIa8Vyn9o+CZCA8F1BcT0tDk4LhiKFREe9EfDJBb2Z6gul2dQIhpE7pbKfHS/ED2I4y7N9VfF4pHj0Ucdo7tS22+55XBB7cQozgwvnX8DOorcWNMhQDRj2HRPzZ4qM1gS7PBTspS69OMTt1vaIsRjJ2Ow8Y2+HyMkqTTSb6jsET73mt/rYBr5J33CmEuWg/Dob0jfGZWDwWYGrXly3M6WbVsJAf2M2aIZDh41bWY/EzVekdxbP0vFSzmiHukPCTofkLRJKN+Q2hFQrOQ1PDoYYUIxoHrzSPsIh0A2BIcOFdW+C3jP6Yhe/4yhi5uQIDAQAB";
		
		// get billing service
		m_billingServiceState = SERVICE_STATE.SERVICE_CONNECTING;
		// This has to run before bindService, because it creates the m_billingServiceConnection
		// passed there.
		connectBillingService();
		// The explicit package restricts binding to the store's billing service.
		// queryIntentServices confirms that such a service resolves before binding.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> intentServices = m_activity.getPackageManager().queryIntentServices(serviceIntent, 0);
		// When nothing resolves, the state stays SERVICE_CONNECTING, so canPurchase returns false
		// and fetchProducts returns without fetching.
		if ((intentServices != null) && !intentServices.isEmpty()) {
			// service available to handle that Intent
			m_activity.bindService(serviceIntent, m_billingServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// no service available to handle that Intent
			Log.e(TAG, "Error binding billing service!");
		}
	}
	public void onStart() {}
	public void onResume() {}
	public void onDestroy() {
		// don't bother clearing out our array of products, it will automatically be free when deleted
		if (m_billingServiceConnection != null) {
			// Unbinds only when a connection callback was created.
			m_activity.unbindService(m_billingServiceConnection);
		}
	}

	// adds a product to the internal list
	public synchronized boolean addProduct(String identifer, boolean isConsumable, int[] handle) {
		// Returns false once capacity is reached and leaves handle untouched.
		if (m_numProducts >= m_maxNumProducts)
			return false;

		m_products[m_numProducts] = new Product();
		m_products[m_numProducts].identifier = identifer;
		m_products[m_numProducts].consumable = isConsumable;
		m_products[m_numProducts].state = PURCHASE_RESPONSE.PURCHASE_NONE;

		// The handle is returned through a one-element array. For example, the third product added
		// gets handle 2, and the count becomes 3.
		handle[0] = m_numProducts++;

		return true;
	}

	
	/**
	 * Only builds the callback object; binding happens in onCreate. The callback's outcome sets
	 * m_billingServiceState, which gates every later billing request.
	 */
	private void connectBillingService() {
		m_billingServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, "Billing service disconnected!");
				// Clearing the interface makes canPurchase, canRestore and the request methods
				// refuse until a new connection arrives.
				m_billingService = null;

				m_billingServiceDisconnected = true;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				m_billingServiceDisconnected = false;

				m_billingService = IInAppBillingService.Stub.asInterface(service);

				boolean isPreferredVersionSupported = false;
				boolean isFallbackVersionSupported = false;
				int billingMsgResponse = -1;

				// check if billing is supported, using preferred API version
				try {
					// A response of 0 means in-app billing is supported for this package at the
					// given API version.
					billingMsgResponse = m_billingService.isBillingSupported(m_billingApiVersion, m_activity.getPackageName(), "inapp");
					if (billingMsgResponse == 0) {
						isPreferredVersionSupported = true;
					}
				} catch (RemoteException e) {
					Log.w(TAG, "RemoteException while checking if preferred billing API version is supported!");
				}
				// The fallback is tried only while the version still equals the preferred one.
				// After the first fallback, a later reconnection checks version 3 alone.
				if (!isPreferredVersionSupported && (m_billingApiVersion == PREFERRED_BILLING_API_VERSION)) {
					// report to user the fact that the preferred IAP API version isn't supported, as it might explain eventual issues
					m_activity.postEvent("IAP_VERSION_UNSUPPORTED,", m_billingApiVersion);

					// fall back to old API
					m_billingApiVersion = FALLBACK_BILLING_API_VERSION;

					// check if billing is supported, using fallback API version
					try {
						billingMsgResponse = m_billingService.isBillingSupported(m_billingApiVersion, m_activity.getPackageName(), "inapp");
						if (billingMsgResponse == 0) {
							isFallbackVersionSupported = true;
						}
					} catch (RemoteException e) {
						Log.w(TAG, "RemoteException while checking if fallback billing API version is supported!");
					}

					if (!isFallbackVersionSupported) {
						// report to user the fact that the fallback IAP API version isn't supported, as it might explain eventual issues
						m_activity.postEvent("IAP_VERSION_UNSUPPORTED,", m_billingApiVersion);
					}
				}
				// The final state follows the last isBillingSupported answer. If the fallback call
				// throws, billingMsgResponse keeps the preferred call's non-zero value, so the
				// state becomes SERVICE_FAILED.
				if (billingMsgResponse == 0) {
					Log.i(TAG, "Billing service connected, billing supported");
					m_billingServiceState = SERVICE_STATE.SERVICE_CONNECTED;
				} else {
					Log.w(TAG, "Billing service connected, but billing not supported " + "(error " +  billingMsgResponse	+ ")!");
					m_billingServiceState = SERVICE_STATE.SERVICE_FAILED;
				}
			}
		};
	}

	// after products are added meaning we are ready to cache/get them from the google store
	public synchronized boolean setAreProductsAdded(boolean isAdded) {
		// onActivityResult reads this flag to decide whether a successful reply can be matched to
		// a registered product.
		m_productsAdded = isAdded;
		return true;
	}


	// fetch all the data for the products from google
	public synchronized int fetchProducts() {
		// Always returns 0. The caller learns the outcome by polling getFetchProductsState and
		// productDataAvailable. A fetch already pending is left alone.
		if (getFetchProductsState() == FETCH_STATE.PENDING.ordinal()) {
			return 0;
		}

		// reset state first
		setFetchState(FETCH_STATE.NONE);

		// connect service if necessary
		if (m_billingService == null) {

			// This only recreates the callback object; it does not bind it.
			if (m_billingServiceDisconnected) {
				Log.i(TAG, "fetchProducts(): Billing service not connected - start re-connecting now...");
				connectBillingService();	
			} else {
				Log.i(TAG, "fetchProducts(): Billing service not connected!");
			}			
			return 0;
		}
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "fetchProducts(): Billing not supported!");
			return 0;
		}

		// PENDING is set before the cache thread starts. That thread later sets COMPLETED on
		// success or NONE on failure.
		setFetchState(FETCH_STATE.PENDING);

		// start cache thread, if not running
		if ((m_cacheThread != null) && m_cacheThread.isAlive()) {
			Log.v(TAG, "CacheThread already running");
		} else {
			try {
				m_cacheThread = new CacheThread();
				m_cacheThread.start();
				Log.v(TAG, "CacheThread started");
			}
			catch (Exception e) {
				Log.w(TAG, "Exception while creating CacheThread!");
			}
		}

		// trigger auto-restore if necessary
		if (!getProductsAutoRestored()) {
			Log.d(TAG,  "Caching already owned items...");
			
			startRestoreThread();
		}

		return 0;
	}
	// get state
	public int getFetchProductsState() {
		return m_fetchState.ordinal();
	}
	/**
	 * Besides storing the state, this latches m_productDataAvailable once the fetch is COMPLETED
	 * and auto-restore has finished. The latch is only checked here, so a fetch that completes
	 * before auto-restore finishes sets it only on a later completed fetch.
	 */
	private void setFetchState(FETCH_STATE state) {		
		if (m_fetchState != state) {
			m_fetchState = state;
		}	
		
		if (!m_productDataAvailable) {
			// check if data is already available
			if ((m_fetchState == FETCH_STATE.COMPLETED) && getProductsAutoRestored()) {
				Log.v(TAG, "setFetchState(): data available\n");
				m_productDataAvailable = true;
			}
		}
	}
	// indicates if the product data is loaded
	public boolean productDataAvailable() {
		return m_productDataAvailable;
	} 


	// get the state of a product
	public int getState(int product) {
		// Handles at or past the count report not purchased instead of failing.
		if (product >= m_numProducts)
			return STATE.STATE_NOT_PURCHASED.ordinal();

		// Reads the purchased flag, which a successful purchase or a non-consumable restore sets
		// and finishPurchase does not clear.
		return (m_products[product].purchased) ? STATE.STATE_ALREADY_PURCHASED.ordinal() : STATE.STATE_NOT_PURCHASED.ordinal();
	}

	// get description for a product
	public String getDescription(int product) {		
		// Out-of-range handles get placeholder text here, whereas getPrice returns null for them.
		if (product >= m_numProducts) {
			Log.w(TAG, "Requested description for invalid product handle " + product + "!");
			return "Null Product Description";
		}

		// product description available?
		return m_productDescriptions[product];
	}
	// get price for a product
	public String getPrice(int product) {
		if (product >= m_numProducts) {
			Log.w(TAG, "Requested price for invalid product handle " + product + "!");
			return null;
		}

		return m_productPrices[product];
	}

	// gets the handle of a product from its name
	private int getProductHandle(String name) {
		// Linear search by identifier.
		for (int i = 0; i < m_numProducts; i++) {
			if (name.equals(m_products[i].identifier)) {
				return i;
			}
		}

		// The not-found result is m_maxNumProducts, not -1. For example, with capacity 10 and 4
		// products added, an unknown name gives 10, which callers reject by comparing against
		// m_numProducts or m_maxNumProducts.
		return m_maxNumProducts;
	}

	// check if purchases can be made
	public boolean canPurchase() {
		return ((m_billingService != null) && (m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED));
	}
	
	// handle any pending consumption requests for iap
	private boolean handlePendingConsumptions() {
		// Iterates a copy so tokens can be removed from the set inside the loop. It stops at the
		// first consume that fails and leaves that token and the rest queued. An empty queue
		// counts as success.
		if (!m_unconsumedTokens.isEmpty()) {			
			Log.v(TAG, "Handling pending consumption requests...");
			
			// sending a consumption request for item that is already consumed will cause an error, but that's ok
			boolean needRetry = false;
			do {
				needRetry = false;
				for (String token : new ArrayList<String>(m_unconsumedTokens)) {
					// sendConsumptionRequest counts a "not owned" reply as success, so a token
					// consumed earlier still leaves the queue.
					if (!sendConsumptionRequest(token)) {
						return false;
					}

					// Removal fails only if the token is already gone from the set. The outer loop
					// then makes another pass over what remains.
					if (!m_unconsumedTokens.remove(token)) {
						Log.w(TAG, "Removing token from unconsumed queue unexpectedly failed!");
						needRetry = true;
					}
				}
			} while (needRetry);
						
			return true;
		} else {
			return true;
		}
	}
	
	// purchase a product
	public synchronized boolean requestPurchase(int product) {       
		if (m_billingService == null) {
			Log.i(TAG, "requestPurchase(): Billing service not connected!");
			return false;
		}
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "requestPurchase(): Billing not connected, state " + m_billingServiceState);
			return false;
		}

		if (product >= m_numProducts) {
			Log.w(TAG, "Requested purchase for invalid product handle " + product + "!");
			return false;
		}
		
		// Any restore state other than NONE blocks purchases, including COMPLETED and FAILED,
		// until finishRestore resets it.
		if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE) {
			Log.w(TAG, "Cannot purchase while restoring!");
			return false;
		}

		// handle pending consumptions just in case
		if (!m_unconsumedTokens.isEmpty()) {
			Log.i(TAG, "requestPurchase(): Handling pending consumptions before proceeding with new purchase...");
			if (!handlePendingConsumptions()) {
				return false;
			}
		}
		
		// Auto-restore marks a product UNFULFILLED when it was billed earlier but not granted.
		// Such a product is delivered here without contacting the store.
		if (m_products[product].state == PURCHASE_RESPONSE.PURCHASE_UNFULFILLED) {           
			// try to re-grant consumable upon rebuy
			boolean foundValidReceipt = false;
			for (String itemId : m_nonGrantedItems) {
				if (itemId.equals(m_products[product].identifier)) {
					foundValidReceipt = true;
					break;
				}
			}

			if (foundValidReceipt) {			
				Log.i(TAG, "Billed but not granted consumable requested again, will deliver it instantly: " + m_products[product].identifier);
				// Setting COMPLETED without a store call lets finishPurchase later remove the
				// identifier from m_nonGrantedItems and save that.
				m_purchasingProductHandle = product;
				m_products[product].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;

				return true;
			} else {
				Log.w(TAG, "Previously failed purchase requested again, but no valid receipt to fulfill it now: " + m_products[product].identifier);
				m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
				
				return false;
			}
		}

		Log.v(TAG, "requestPurchase(): handle=" + product);
		String sku = m_products[product].identifier;
		Bundle buyIntentBundle = null;
		try {
			buyIntentBundle =
					m_billingService.getBuyIntent(m_billingApiVersion, m_activity.getPackageName(),
							sku, "inapp", PURCHASE_DEV_PAYLOAD);
		} catch (RemoteException e) {
			Log.w(TAG, "RemoteException while getting buy intent!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;

			return false;
		}
		if (buyIntentBundle == null) {
			// we shouldn't get here
			Log.w(TAG, "Buy intent returned by billing service is null!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;

			return false;
		}

		// A RESPONSE_CODE of 0 means the buy intent was created.
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != 0) {
			// "any response code other than RESULT_OK means that the
			// requested action was not performed"
			Log.w(TAG, "Error " + response + " while getting buy intent!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			return false;   
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if (pendingIntent == null) {        
			Log.i(TAG, "Pending intent is null!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			return false;  
		}

		// The identifier is recorded on disk before the purchase UI opens, so a reply that arrives
		// after a process restart can still be matched. A repeated identifier makes add return
		// false and skips the write.
		if (m_nonGrantedItemsAwaitingReply.add(m_products[product].identifier)) {
			writeNonGrantedConsumables();
		} else {        
			Log.d(TAG, "Non-granted consumable already in queue: " + m_products[product].identifier);
		}

		// assume positive result first, it will be handled later on
		m_purchasingProductHandle = product;
		m_products[product].state = PURCHASE_RESPONSE.PURCHASE_PENDING;

		// send intent
		try {
			// The request code must equal PURCHASE_INTENT_REQUEST_CODE for onActivityResult to
			// accept the reply. The hosting activity has to forward its own onActivityResult call
			// here.
			m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					PURCHASE_INTENT_REQUEST_CODE,
					new Intent(),
					Integer.valueOf(0),
					Integer.valueOf(0),
					Integer.valueOf(0));

			Log.v(TAG, "purchase intent sent");
		} catch (IntentSender.SendIntentException e) {

			// Events are comma-terminated fields; the handle is passed as the second argument.
			final String message = "PURCHASE_INTENT_EXCEPTION," + e.getMessage() + ",";           
			m_activity.postEvent(message, m_purchasingProductHandle);

			Log.w(TAG, "SendIntentException while sending buy intent!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			return false;
		}

		return true;
	}
	
	// get purchase response for a product
	public synchronized int getPurchaseResponse(int handle) {
		// Returns the PURCHASE_RESPONSE ordinal the caller polls after requestPurchase.
		return m_products[handle].state.ordinal();
	}
	// reset the product, and remove from non-granted queue if necessary
	public synchronized boolean finishPurchase(int handle) {
		if (handle >= m_numProducts) {
			Log.w(TAG, "Finishing purchase for invalid product handle " + handle + "!");
			return false;
		}

		// A completed purchase is the point at which the caller has granted the item, so only then
		// is the identifier removed from m_nonGrantedItems. For example, after a successful
		// "coins" purchase, this call removes "coins" and rewrites the preference file.
		if (m_products[handle].state == PURCHASE_RESPONSE.PURCHASE_COMPLETED) {
			if (!m_nonGrantedItems.remove(m_products[handle].identifier)) {
				Log.w(TAG, "finishPurchase: product " + m_products[handle].identifier + " not found in non-granted items! ");
			} else {
				writeNonGrantedConsumables();
			}
		}

		// Clearing the handle makes a reply that arrives late find no current product.
		m_purchasingProductHandle = Integer.MAX_VALUE;
		m_products[handle].state = PURCHASE_RESPONSE.PURCHASE_NONE;

		return true;
	}

	// check if restores can be made
	public boolean canRestore() {
		return ((m_billingService != null) && (m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED));
	}
	// start a restore thread
	private boolean startRestoreThread() {
		// The thread object is never started, so isAlive() reports false and the restore body runs
		// below on every call.
		if (m_restoreThread != null) {
			if (m_restoreThread.isAlive()) {
				Log.i(TAG, "Restore thread already running!");
				return false;
			} else {
				Log.d(TAG, "Starting new restore thread...");
			}
		}

		m_restoreThread = new RestoreThread();
		// run() executes synchronously, so the restore has finished when this returns.
		m_restoreThread.run();  // for sync run on parent thread
		
		return true;
	}

	// restore all bought products
	public synchronized boolean requestRestore() {
		if (m_billingService == null) {
			Log.i(TAG, "requestRestore(): Billing service not connected!");
			return false;
		}
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "requestRestore(): Billing not supported!");
			return false;
		}

		if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE) {
			Log.w(TAG, "Already restoring!");
			return false;
		}

		// PENDING is set before running, which makes RestoreThread treat this as a requested
		// restore rather than an auto-restore.
		m_restoreState = RESTORE_RESPONSE.RESTORE_PENDING;
		// startRestoreThread returns false only when it finds a live thread.
		if (!startRestoreThread()) {
			m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
			return false;
		}

		return true;
	}

	// get the restore response
	public int getRestoreResponse() {
		// Returns the ordinal, one of RESTORE_NONE 0 to RESTORE_FAILED 3.
		return m_restoreState.ordinal();
	}
	// finish the restoreation
	public synchronized void finishRestore() {
		// Resetting to NONE lets purchases and further restores proceed again.
		m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;

		for (int i = 0; i < m_numProducts; i++) {   
			// A product in PURCHASE_RESTORED goes back to PURCHASE_NONE if it is a non-consumable,
			// or to PURCHASE_COMPLETED if it is consumable. Other states are left unchanged.
			PURCHASE_RESPONSE newState = PURCHASE_RESPONSE.PURCHASE_NONE;

			// consumables that were restored will have state PURCHASE_COMPLETED
			if (m_products[i].consumable) {
				newState = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
			}

			if (m_products[i].state == PURCHASE_RESPONSE.PURCHASE_RESTORED) {
				m_products[i].state = newState;
			}
		}
	}


	// check if a consumption token is valid
	private boolean consumptionTokenValid(String token) {
		// Rejects null and empty tokens before any service call.
		return ((token != null) && !token.equals(""));
	}
	// send request for consuming an item
	private boolean sendConsumptionRequest(String token) {
		// check service
		if (m_billingService == null) {
			Log.i(TAG, "sendConsumptionRequest(): Billing service not connected!");
			return false;
		}
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "sendConsumptionRequest(): Billing not supported!");
			return false;
		}

		// make sure the token isn't empty
		if (!consumptionTokenValid(token)) {
			Log.i(TAG, "sendConsumptionRequest(): Consumption token is empty!");
			return false;				
		}

		// send actual request
		int responseCode;
		try {
			// The call runs on the calling thread and returns the service's numeric result code.
			responseCode = m_billingService.consumePurchase(m_billingApiVersion, m_activity.getPackageName(), token);
		} catch (RemoteException e) {
			Log.w(TAG, "RemoteException while sending consumption request!");
			return false;
		}
		// A code of 8 (not owned) means the token was already used. It counts as success so the
		// token can leave the queue.
		if (responseCode == 8) {  // item not owned
			Log.i(TAG, "Consumption request returned 'not owned', so the token must have been outdated (used before)!");
		} else if (responseCode != 0) {
			Log.i(TAG, "Consumption request returned error " + responseCode + "!");
			return false;				
		}

		return true;
	}
	
	private void readNonGrantedConsumables() {
		// Mode 0 opens the file private to the app.
		SharedPreferences prefs = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, 0);

		// The set returned by getStringSet must not be modified, so its entries are copied into
		// this object's own sets. A missing key yields the empty default.
		Set<String> receipts = prefs.getStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, new TreeSet<String>());      
		if (!receipts.isEmpty()) {    
			Log.i(TAG, "Found " + receipts.size() + " non-granted IAP in queue:");
			for (String receipt : receipts) {        
				m_nonGrantedItems.add(receipt);
			}     
		}

		receipts = prefs.getStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, new TreeSet<String>());      
		if (!receipts.isEmpty()) {   
			Log.i(TAG, "Found " + receipts.size() + " non-granted IAP (awaiting reply) in queue:");
			for (String receipt : receipts) {        
				m_nonGrantedItemsAwaitingReply.add(receipt);
			}              
		}
	}
	/**
	 * Writes both sets every time so the file always holds a matching pair. commit() is
	 * synchronous and its failure is reported through the return value.
	 */
	private boolean writeNonGrantedConsumables() {
		SharedPreferences prefs = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, m_nonGrantedItems);
		editor.putStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, m_nonGrantedItemsAwaitingReply);
		if (!editor.commit()) {     
			Log.w(TAG, "Error while writing granted consumables queue!");
			return false;
		}

		return true;
	}
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		// we are only expecting to get results for purchase requests
		if (requestCode != PURCHASE_INTENT_REQUEST_CODE) {
			Log.w(TAG, "onActivityResult(): received invalid requestCode " + requestCode + "!");
			return;
		}

		Log.v(TAG, "onActivityResult(): m_purchasingProductHandle: " + m_purchasingProductHandle);

		// if no data, we have a problem
		if (data == null) {
			Log.i(TAG, "Received empty purchase reply intent!");
			return;
		}

		// parse response (may be delivered as Integer or Long)
		int response = 0;
		boolean responseTypeError = false;
		Object responseObj = data.getExtras().get("RESPONSE_CODE");
		// A missing code is treated as success. An unexpected type is also treated as success, but
		// flagged so an event is posted below.
		if (responseObj == null) {
			// assume OK
			responseTypeError = false;
			response = 0;
			Log.e(TAG, "Intent with no response code, assuming OK (known issue)");
		} else if (responseObj instanceof Integer) {
			response = (Integer) responseObj;
			responseTypeError = false;
		} else if (responseObj instanceof Long) {
			// A Long is unboxed and then narrowed to int.
			response = (int) (long) responseObj;
			responseTypeError = false;
		} else {
			Log.e(TAG, "Unexpected type for intent response code.");

			// assume OK
			response = 0;
			responseTypeError = true;
		}
		
		// get purchase order ID
		String orderId = null;
		// The order ID is used only inside the analytics events below.
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (purchaseData != null) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(purchaseData);
			} catch (JSONException e) {
				Log.d(TAG, "JSONException while creating JSONObject to read order ID");
			}
			catch (Exception e) {
				Log.d(TAG, "Exception while creating JSONObject to read order ID");
			}

			try {
				// The "orderId" field is preferred. Otherwise the part of purchaseToken before the
				// first dot is used, so "abc.def" gives "abc". A token without a dot makes
				// substring throw, the generic catch handles it, and orderId stays null.
				if (purchaseData.contains("orderId")) {
					orderId = jsonObject.getString("orderId");
				} else if (purchaseData.contains("purchaseToken")) {
					String consumptionToken = jsonObject.getString("purchaseToken");

					// Consumption token format: <orderID>.<blob>
					int splitIndex = consumptionToken.indexOf(".");
					// A token ending in its only dot, such as "abc.", has index 3 equal to length
					// - 1, so no ID is taken.
					if (splitIndex < consumptionToken.length() - 1) {
						orderId = consumptionToken.substring(0, splitIndex);
						Log.v(TAG, "orderId extracted from consumption token: " + orderId + ", splitIndex=" + splitIndex);
					} else {
						Log.w(TAG, "orderId couldn't be extracted from consumption token: " + consumptionToken);
					}
				} else {
					Log.w(TAG, "orderId field not found in json reply!");
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException while parsing JSON data for order ID");
			} catch (Exception e) {
				Log.d(TAG, "Exception while parsing JSON data for order ID");
			}
		} else {
			Log.d(TAG, "Purchase data empty, cannot parse order ID");
		}
		if (orderId == null) orderId = "no_order_id";

		// log polymorphic type problem
		if (responseTypeError) {
			// responseObj is non-null here, because only the unexpected-type branch sets
			// responseTypeError.
			String analyticsString = "IAP_INVALID_RESPONSE_TYPE," + responseObj.toString() + ",";
			analyticsString += m_purchasingProductHandle + ",";
			switch (resultCode) {
			case Activity.RESULT_OK: analyticsString += "RESULT_OK,"; break;
			case Activity.RESULT_CANCELED: analyticsString += "RESULT_CANCELED,"; break;
			case Activity.RESULT_FIRST_USER: analyticsString += "RESULT_FIRST_USER,"; break;
			default: analyticsString += "RESULT_UNKNOWN_" + resultCode + ","; break;
			}
			analyticsString += orderId + ",";
			m_activity.postEvent(analyticsString, -1);
		}

		// normalize the response (0 = OK, 1 = user canceled, 6 = error, 7 = item already owned)
		int normalizedResponse = response;
		if (response != 0) {	
			if (response == 7) {
				// item already owned responses refer to failed purchases which are already made so they can be parsed as cancels
				normalizedResponse = 1;  
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// the user canceled the transaction
				normalizedResponse = 1;
			} else if (resultCode != Activity.RESULT_OK) {
				// handle the unsuccessful response
				Log.w(TAG, "onActivityResult(): result not ok!");
				normalizedResponse = 6;
			} else if (response == -1) {
				Log.w(TAG, "onActivityResult(): no response!");
				normalizedResponse = 6;
			}
		}

		// remove from the pending purchases queue on near any result (except response code 0 i.e. purchased!)
		// this is needed here and not only in purchase completed, because there are multiple code branches that can lead to (not really but practically) canceled purchases
		if (normalizedResponse != 0) {
			if (m_purchasingProductHandle < m_numProducts) {
				if (m_nonGrantedItemsAwaitingReply.remove(m_products[m_purchasingProductHandle].identifier)) {
					writeNonGrantedConsumables();
				} else {
					Log.i(TAG, "Error while invalidating non-granted item!");
				}
			} else {
				Log.i(TAG, "Couldn't invalidate non-granted item due to invalid purchase handle!");	
			}
		}

		// handle the different states
		if (normalizedResponse == 1) {	
			// Only "already owned" (response 7) leads to a consumption attempt. A plain cancel
			// does not.
			boolean needConsumptionRequest = (response == 7);  

			if (m_purchasingProductHandle < m_numProducts) {    	
				if (	(m_products[m_purchasingProductHandle].consumable)  									// needed to handle previously canceled/not granted consumables
						&& needConsumptionRequest  																// already owned -> may have unfulfilled consumables, needs a consumption request
						) {  	
					// getPurchaseHistory is available only from API version 6.
					if (m_billingApiVersion < 6) {
						Log.i(TAG, "We got outdated information for item '" + m_products[m_purchasingProductHandle].identifier + "' in auto-restore, but cannot query live data with IAP v" + m_billingApiVersion + ".");
					} else {   
						Log.v(TAG, "Received outdated information for item '" + m_products[m_purchasingProductHandle].identifier + "' in auto-restore, trying to consume now...");

						// get purchase info
						Bundle resultBundle = null;
						try {
							// A single page is requested (null continuation token). Every failure
							// path below marks the product CANCELED and returns.
							resultBundle = m_billingService.getPurchaseHistory(m_billingApiVersion, m_activity.getPackageName(),
									"inapp", null, new Bundle());
						} catch (RemoteException e) {
							Log.w(TAG, "RemoteException while calling getPurchaseHistory()!");
						} catch (NullPointerException e) {
							Log.w(TAG, "NullPointerException while calling getPurchaseHistory()!");
						} catch (Exception e) {
							Log.w(TAG, "Exception while calling getPurchaseHistory()!");
						}
						if (resultBundle == null) {
							// error returned by billing service
							m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
							return;   
						}   
						int responseRestore = resultBundle.getInt("RESPONSE_CODE");
						if (responseRestore != 0) {
							Log.w(TAG, "Error " + responseRestore + " while getting restore response!");
							m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
							return;   
						}
						ArrayList<String> ownedSkus =
								resultBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList =
								resultBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");					
						if (ownedSkus == null) {       
							Log.w(TAG, "Owned SKU list was empty while restoring!");
							m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
							return;   
						}
						if (purchaseDataList == null) {
							Log.w(TAG, "Purchase data list was empty while restoring!");
							m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
							return;   
						}
						if (ownedSkus.size() != purchaseDataList.size()) {
							Log.w(TAG, "List sizes didn't match while restoring: " + ownedSkus.size() + " vs. " + purchaseDataList.size());
							m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
							return;   
						}

						// find purchase token and consume it
						for (int i = 0; i < purchaseDataList.size(); i++) {
							String purchaseDataStr = purchaseDataList.get(i);
							if (purchaseDataStr == null) {
								Log.w(TAG, "Purchase data was empty while restoring!");
								m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
								return;   
							}

							// 1. get item ID
							final String sku = ownedSkus.get(i);
							if (sku == null) {      
								Log.w(TAG, "SKU string was empty while restoring!");
								m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
								return;   
							}           
							Log.v(TAG, "Checking purchase history item: " + sku);


							// Comparing lengths first is a cheap pre-filter. Entries of a
							// different length are logged and skipped.
							if (sku.length() == m_products[m_purchasingProductHandle].identifier.length()) {          
								if (m_purchasingProductHandle >= m_numProducts) {   
									Log.v(TAG, "Purchase product handle invalid now!");	
									break;
								} else if (sku.equals(m_products[m_purchasingProductHandle].identifier)) {    
									Log.i(TAG, "Already owned item found in purchase history, getting consumption token...");
									String consumptionToken = null;

									try {
										JSONObject jsonObject = new JSONObject(purchaseDataStr);
										consumptionToken = jsonObject.getString("purchaseToken");
										if (!consumptionTokenValid(consumptionToken)) {
											Log.w(TAG, "Consumption token in purchase history data is invalid!");
										}   
									} catch (JSONException e) {
										Log.w(TAG, "JSONException while reading token from purchase history data!");
									} catch (Exception e) {
										Log.w(TAG, "Exception while reading token from purchase history data!");
									}
									// A consume that fails is queued in m_unconsumedTokens for
									// handlePendingConsumptions to retry.
									if (consumptionTokenValid(consumptionToken)) {
										if (!sendConsumptionRequest(consumptionToken)) {        
											m_unconsumedTokens.add(consumptionToken);  // add for later consumption instead
											Log.i(TAG, "Error while consuming, queued for later.");
										} else {
											Log.v(TAG, "Consumption request for already owned item succeeded.");
										}         
									} else {
										Log.w(TAG, "Couldn't parse consumption token from purchase history data!");             
									}

									break;
								}
							} else {
								Log.v(TAG, "SKU too long!");	
							}                         
						}
					}
				}      

				// Whether or not a consumption happened, the canceled product ends in
				// PURCHASE_CANCELED.
				m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
			} else {
				Log.i(TAG, "Purchase canceled");
			}
		} else if (normalizedResponse != 0) {
			// purchase is a failure if we have reached this point
			// report event			
			String analyticsString = "IAP_FAILED,";
			analyticsString += "HANDLE," + m_purchasingProductHandle + ",";   
			analyticsString += "RESPONSE_" + response + ",";
			switch (resultCode) {
			case Activity.RESULT_OK: analyticsString += "RESULT_OK,"; break;
			case Activity.RESULT_CANCELED: analyticsString += "RESULT_CANCELED,"; break;
			case Activity.RESULT_FIRST_USER: analyticsString += "RESULT_FIRST_USER,"; break;
			default: analyticsString += "RESULT_UNKNOWN_" + resultCode + ","; break;
			}      
			analyticsString += orderId + ",";
			m_activity.postEvent(analyticsString, m_purchasingProductHandle);

			if (m_purchasingProductHandle < m_numProducts) {
				Log.i(TAG, "Purchase for SKU '" + m_products[m_purchasingProductHandle].identifier + "'" + "failed (error " +  normalizedResponse	+ ")!");
				m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			} else {
				Log.i(TAG, "Purchase failed (response " +  normalizedResponse	+ ")!");
			}
		} else {    	
			// purchase successful

			// promote to non-granted consumable now, if not done here already (happens only in some cases)
			if (m_purchasingProductHandle < m_numProducts) {
				if (m_products[m_purchasingProductHandle].consumable) {
					Log.i(TAG, "Promoting non-granted consumable awaiting reply: " + m_products[m_purchasingProductHandle].identifier);
					// The non-short-circuit & makes all three calls run. An identifier that was
					// not awaiting a reply is still added and written, but "Promotion failed!" is
					// logged.
					if (m_nonGrantedItemsAwaitingReply.remove(m_products[m_purchasingProductHandle].identifier)
							& m_nonGrantedItems.add(m_products[m_purchasingProductHandle].identifier)
							& writeNonGrantedConsumables()) {
						 
						// promotion OK
					} else {
						Log.i(TAG, "Promotion failed!");
					}
				} 
			} else {
				Log.i(TAG, "Couldn't update non-granted lists due to invalid product handle!");	
			}

			// obtain the JSON receipt and signature
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			// On a failed check the current product becomes FAILED and an event carries the
			// signature, or a marker for null or empty.
			if (!Security.verifyPurchase(m_signatureBase64, purchaseData, dataSignature)) {
				if (m_purchasingProductHandle < m_numProducts) {
					m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
				}

				Log.i(TAG, "Error while verifying purchase data signature!");

				String analyticsString = "IAP_SIGNATURE_FAILED,";
				analyticsString += "RESPONSE_" + response + ",";
				if (dataSignature == null) {
					analyticsString += "signature_null,";
				} else if (dataSignature.isEmpty()) {
					analyticsString += "signature_empty,";
				} else {
					analyticsString += dataSignature + ",";
				}
				switch (resultCode) {
				case Activity.RESULT_OK: analyticsString += "RESULT_OK,"; break;
				case Activity.RESULT_CANCELED: analyticsString += "RESULT_CANCELED,"; break;
				case Activity.RESULT_FIRST_USER: analyticsString += "RESULT_FIRST_USER,"; break;
				default: analyticsString += "RESULT_UNKNOWN_" + resultCode + ","; break;
				}
				analyticsString += orderId + ",";
				m_activity.postEvent(analyticsString, m_purchasingProductHandle);

				return;
			}

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(purchaseData);
			} catch (JSONException e) {
				Log.i(TAG, "JSONException while getting JSON object from purchase data!");  
			} catch (Exception e) {
				Log.i(TAG, "Exception while getting JSON object from purchase data!");  
			}

			// extract product ID
			int pid = Integer.MAX_VALUE;  // means invalid (id and number of products *must* be sync'd)
			String productId = null;
			try {
				productId = jsonObject.getString("productId");
				pid = getProductHandle(productId);
			} catch (JSONException e) {
				Log.i(TAG, "JSONException while parsing JSON object for SKU!");  // Log as info not error
			}      	

			// extract consumption token
			String consumptionToken = null;
			try {
				consumptionToken = jsonObject.getString("purchaseToken");
			} catch (JSONException e) {
				Log.i(TAG, "JSONException while parsing JSON object for consumption token!");  // Log as info not error
			}   
			
			 // no products added or fetched (caching), but we have to grant the products and/or rebuild related lists
			if (!m_productsAdded || (m_maxNumProducts == 0) || (m_numProducts == 0)) {
				Log.w(TAG, "Received purchase reply in uninitialized state!");
				
				// sync product lists
				if (m_nonGrantedItemsAwaitingReply.isEmpty()) {
					readNonGrantedConsumables();
				}
				
				// report error to console
				String analyticsString = "IAP_REPLY_WHILE_UNINITIALIZED,";
				analyticsString += m_productsAdded + "_" + m_numProducts + "_" + m_maxNumProducts + ",";
				analyticsString += orderId + ",";
				if ((productId != null) && !productId.isEmpty()) {
					analyticsString += productId + ",";
					
					// add to list of pending purchases (we won't have a handle)
					if (m_nonGrantedItemsAwaitingReply.contains(productId)) {
						analyticsString += "pending_sku_found,";
						Log.i(TAG, "Promoting non-granted consumable awaiting reply after uninitialized reply: " + productId);
						// removed is computed before the branch, so its result is available in
						// both cases.
						boolean removed = m_nonGrantedItemsAwaitingReply.remove(productId);
						if (m_nonGrantedItems.contains(productId)) {
							if (writeNonGrantedConsumables()) {
								analyticsString += "already_promoted_ok,";
							} else {
								analyticsString += "already_promoted_error,";
							}
						} else if (m_nonGrantedItems.add(productId)
								& removed
								& writeNonGrantedConsumables()) {							
							analyticsString += "promotion_ok,";
						} else {
							analyticsString += "promotion_error,";
						}
					} else {
						analyticsString += "no_pending_reply_sku_found,";
						Log.w(TAG, "No match for successful purchase '" + productId + "' in non-granted list (awaiting reply)! Trying to grant anyway...");
						
						if (m_nonGrantedItems.contains(productId)) {
							// already in list
							analyticsString += "already_pending,";
						} else {
							if (m_nonGrantedItems.add(productId)
									& writeNonGrantedConsumables()) {								
								analyticsString += "pending_ok,";
							} else {
								analyticsString += "pending_error,";
							}
						}
					}
				} else {
					analyticsString += "no_sku,";
				}
				m_activity.postEvent(analyticsString, -1);	
				
				// nothing else, wait for auto-restore that will be triggered on product data load
				return;
			}
			
			// but if we still have an invalid product ID, skip to next
			if (pid >= m_numProducts) {
				if (m_purchasingProductHandle < m_numProducts) {
					m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
				}
				return;
			}

			// if consumable, consume it right away
			if (m_products[pid].consumable) {
				if (consumptionTokenValid(consumptionToken)) {
					if (!sendConsumptionRequest(consumptionToken)) {        					
						m_unconsumedTokens.add(consumptionToken);  // add for later consumption instead
						Log.i(TAG, "Consumption request failed - added to queue: " + m_products[pid].identifier);
					}
				} else {
					// An invalid token fails the consumable purchase and is reported with the
					// response, result code and order ID.
					String analyticsString = "IAP_INVALID_TOKEN,";
					analyticsString += "RESPONSE_" + response + ",";
					switch (resultCode) {
					case Activity.RESULT_OK: analyticsString += "RESULT_OK,"; break;
					case Activity.RESULT_CANCELED: analyticsString += "RESULT_CANCELED,"; break;
					case Activity.RESULT_FIRST_USER: analyticsString += "RESULT_FIRST_USER,"; break;
					default: analyticsString += "RESULT_UNKNOWN_" + resultCode + ","; break;
					}
					analyticsString += orderId + ",";
					m_activity.postEvent(analyticsString, m_purchasingProductHandle);

					Log.w(TAG, "Couldn't consume consumable due to invalid consumption token!");
					m_products[pid].state = PURCHASE_RESPONSE.PURCHASE_FAILED;

					return;
				}  
			}

			Log.d(TAG, "Purchase for '" + m_products[pid].identifier + "' successful");

			// update environment
			m_products[pid].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
			m_products[pid].purchased = true;

			// report Facebook purchase event
			AppEventsLogger logger = AppEventsLogger.newLogger(m_activity);
			if (logger != null) {        
				logger.logPurchase(new BigDecimal(m_productPriceAmounts[pid]), Currency.getInstance(m_productPriceCurrencies[pid])); 
			}          
		}
	}

	/**
	 * Builds one product-details request for all registered identifiers. It copies price,
	 * micro-amount, currency and description into the parallel arrays by matching productId, then
	 * settles the fetch state.
	 */
	private class CacheThread extends Thread {

		@Override
		public void run() {
			boolean success = true;

			if (m_billingService == null) {
				Log.i(TAG, "CacheThread: Billing service not connected!");
				success = false;
			} else if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
				Log.i(TAG, "CacheThread(): Billing not connected, state " + m_billingServiceState);
				success = false;
			} else {
				// build list of items
				ArrayList<String> skuList = new ArrayList<String>();
				for (int i = 0; i < m_numProducts; ++i)
					skuList.add(m_products[i].identifier);

				Bundle bundleSKU = new Bundle();
				bundleSKU.putStringArrayList("ITEM_ID_LIST", skuList);

				// get product details
				Bundle skuDetails = null;
				try {
					skuDetails = m_billingService.getSkuDetails(m_billingApiVersion, m_activity.getPackageName(), "inapp", bundleSKU);
				} catch (RemoteException e) {
					Log.w(TAG, "RemoteException while getting product details!");
					success = false;
				}

				// process error code
				if (success) {
					// A non-zero response code marks the fetch as failed.
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response != 0) {
						// report and exit thread error
						success = false;
					}

					// handle detail list
					if (success) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						if (responseList == null) {
							Log.d(TAG, "Empty response list while getting SKU details!");
							success = false;
						} else {                          
							for (String thisResponse : responseList) {              
								// Each details entry is parsed again for every key in this list.
								// Responses may list products in any order, so matching is by
								// productId.
								ArrayList<String> detailsList = new ArrayList<String>();
								detailsList.add("price");
								detailsList.add("price_amount_micros");
								detailsList.add("price_currency_code");
								detailsList.add("description");

								// read SKU/productID and then each detail (returned not sorted)
								for (String detailString : detailsList) {
									String productId = "";
									String detailValue = "";
									try {
										JSONObject object = new JSONObject(thisResponse);
										// A missing key counts as a fetch failure but does not
										// stop the other keys or products from being read.
										productId = object.getString("productId");             
										detailValue = object.getString(detailString);     
									} catch (JSONException e) {
										Log.w(TAG, "JSONException while getting product detail strings!");
										success = false;
										continue;
									} 
									catch (Exception e) {
										Log.w(TAG, "Exception while getting product detail strings!");
										success = false;
										continue;
									}                

									// use product id to properly assign details                  
									for (int i = 0; i < m_numProducts; ++i) {
										if (productId.equals(m_products[i].identifier)) {
											if (detailString.equals("price")) {                  
												m_productPrices[i] = detailValue;
											} else if (detailString.equals("price_amount_micros")) {	
												
												float priceAmount = 0;
												try {
													// price_amount_micros is e.g. 2490000 instead of 2.49 for 2.49 EUR
													priceAmount = Long.parseLong(detailValue) / 1000.0f / 1000.0f;
												} catch (NumberFormatException e) {
													Log.w(TAG, "NumberFormatException while parsing IAP price amount!");
												} catch (Exception e) {
													Log.w(TAG, "Exception while parsing IAP price amount!");
												}		
												
												m_productPriceAmounts[i] = String.valueOf(priceAmount);
											} else if (detailString.equals("price_currency_code")) {         
												m_productPriceCurrencies[i] = detailValue;
											} else if (detailString.equals("title")) {
												m_productTitles[i] = detailValue;
											} else if (detailString.equals("description")) {
												Log.v(TAG, "Description for '" + productId + "': " + detailValue);
												m_productDescriptions[i] = detailValue;    
											} else {
												Log.v(TAG, "Got unhandled detail reply '" + detailString + "'");        
											}                                                                                            
										} 
									}
								}
							}
						}        
					}                  
				}
			}

			// Any failure, even one missing key, sets NONE, so the caller never sees COMPLETED for
			// a partial fetch and can call fetchProducts again.
			if (success) {
				Log.v(TAG, "Successfully cached product details");   
				setFetchState(FETCH_STATE.COMPLETED);   
			} else {   
				setFetchState(FETCH_STATE.NONE);   
			}
		}
	}

	/**
	 * Reads every owned in-app item page by page and maps each to a registered product. An
	 * auto-restore resets states afterwards and consumes leftover tokens; a requested restore
	 * leaves RESTORED states for the caller.
	 */
	private class RestoreThread extends Thread {   

		@Override
		public void run() { 

			if (m_billingService == null) {
				Log.i(TAG, "restore thread: Billing service not connected!");
				return;
			}
			if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
				Log.i(TAG, "restore thread: Billing not supported!");
				return;
			}   

			// requestRestore sets PENDING before running, so NONE here means this run came from
			// fetchProducts.
			boolean isAutoRestore = (m_restoreState == RESTORE_RESPONSE.RESTORE_NONE);     

			if (isAutoRestore) {     
				// sync non-granted lists with product lists to fill in missing product IDs
				boolean receiptsEdited = false;
				boolean restartIteration;
				// Removing from a set during a for-each would throw
				// ConcurrentModificationException. The loop therefore breaks after each removal
				// and starts over.
				do {
					// iteration restarts after each removal from the set
					restartIteration = false;
					for (String receipt : m_nonGrantedItems) {  
						int temporaryHandle = getProductHandle(receipt);
						// m_maxNumProducts is the not-found result of getProductHandle.
						// Identifiers with no registered product are dropped from the saved set.
						if (temporaryHandle < m_maxNumProducts) {
							Log.i(TAG, "Non-granted consumable '" + m_products[temporaryHandle].identifier + "' found, will try to grant it later.");
							m_products[temporaryHandle].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;      
						} else {
							Log.e(TAG, "No matching product for pending consumable '" + receipt + "'!");
							m_nonGrantedItems.remove(receipt);
							receiptsEdited = true;
							restartIteration = true;
							break;
						}
					}
				} while (restartIteration);
				if (receiptsEdited) {
					writeNonGrantedConsumables();  
				}
			}       

			// get all our products (loop through all items until they are depleted)
			String continueToken = null;
			// Pages are fetched until INAPP_CONTINUATION_TOKEN comes back null.
			do {     
				Bundle resultBundle = null;
				try {
					resultBundle =
							m_billingService.getPurchases(m_billingApiVersion, m_activity.getPackageName(),
									"inapp", continueToken);
				} catch (RemoteException e) {
					// Every failure sets RESTORE_FAILED, even during auto-restore. That blocks
					// requestPurchase and requestRestore until finishRestore, and auto-restore is
					// not marked done, so a later fetch retries it.
					Log.w(TAG, "RemoteException while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				} catch (NullPointerException e) {
					Log.w(TAG, "NullPointerException while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				} catch (Exception e) {
					Log.w(TAG, "Exception while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}
				if (resultBundle == null) {
					// error returned by billing service
					Log.w(TAG, "No owned items returned while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;        
				}   
				int response = resultBundle.getInt("RESPONSE_CODE");
				if (response != 0) {
					Log.w(TAG, "Error " + response + " while getting restore response!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;        
				}

				// get our items    
				ArrayList<String> ownedSkus =
						resultBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList =
						resultBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				continueToken =
						resultBundle.getString("INAPP_CONTINUATION_TOKEN");           
				if (ownedSkus == null) {    
					// error returned by billing service
					Log.w(TAG, "Owned SKU list was empty while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}
				if (purchaseDataList == null) {
					// error returned by billing service
					Log.w(TAG, "Purchase data list was empty while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}
				if (ownedSkus.size() != purchaseDataList.size()) {
					Log.w(TAG, "List sizes didn't match while restoring: " + ownedSkus.size() + " vs. " + purchaseDataList.size());
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}              

				// map to products
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseDataStr = purchaseDataList.get(i);
					if (purchaseDataStr == null) {
						Log.w(TAG, "Purchase data was empty while restoring!");
						m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
						return;
					}
					final String sku = ownedSkus.get(i);              
					if (sku == null) {
						Log.w(TAG, "SKU string was empty while restoring!");
						m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
						return;
					}
					// Owned SKUs with no registered product are skipped.
					int pid = getProductHandle(sku);
					if (pid >= m_numProducts) {
						Log.w(TAG, "Tried to restore inexistent SKU " + sku + "!");
						continue;
					}

					// restore only products in clear state
					if (m_products[pid].state != PURCHASE_RESPONSE.PURCHASE_NONE) {
						Log.i(TAG, "Ignoring restore data due to purchase state: " + m_products[pid].state);
						continue;
					}
					// Non-consumables are marked restored and purchased. Consumables instead have
					// their token collected for consumption.
					if (!m_products[pid].consumable) {
						// update restore states            
						Log.d(TAG, "Restored SKU '" + m_products[pid].identifier + "'");
						m_products[pid].state = PURCHASE_RESPONSE.PURCHASE_RESTORED;
						m_products[pid].purchased = true;
					} else {
						String consumptionToken = null;
						try {
							JSONObject jsonObject = new JSONObject(purchaseDataStr);
							consumptionToken = jsonObject.getString("purchaseToken");
							if (!consumptionTokenValid(consumptionToken)) {
								Log.w(TAG, "Consumption token in restore data is empty!");
							}
						} catch (JSONException e) {
							Log.w(TAG, "JSONException while reading purchase token from restore data!");
						} 
						catch (Exception e) {
							Log.w(TAG, "Exception while reading purchase token from restore data!");
						}         

						if (consumptionTokenValid(consumptionToken)) {
							// promote to unfulfilled and remove from awaiting reply (if necessary)
							for (String receipt : m_nonGrantedItemsAwaitingReply) {
								if (m_products[pid].identifier.equals(receipt)) {

									Log.i(TAG, "Promoting non-granted consumable awaiting reply: " + m_products[pid].identifier);
									m_nonGrantedItemsAwaitingReply.remove(receipt);
									m_nonGrantedItems.add(receipt);
									writeNonGrantedConsumables();
									m_products[pid].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
									break;
								}
							}
							
							// The token is queued whether or not the product was awaiting a reply,
							// so every owned consumable gets consumed.
							m_unconsumedTokens.add(consumptionToken);  // general unconsumed pool
						} else {
							// Without a usable token, the consumable is returned to a clear,
							// unpurchased state.
							m_products[pid].state = PURCHASE_RESPONSE.PURCHASE_NONE;
							m_products[pid].purchased = false;
						}  
					} 
				}

			} while (continueToken != null);       

			// Auto-restore returns every product except UNFULFILLED ones to NONE. A restored
			// non-consumable therefore keeps only purchased = true, and an UNFULFILLED consumable
			// stays ready for requestPurchase.
			if (isAutoRestore) {
				Log.d(TAG, "Finished auto-restoring");   
				m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;

				// we update the state for all products during auto-restore    
				for (int i = 0; i < m_numProducts; ++i) {

					if (m_products[i].state != PURCHASE_RESPONSE.PURCHASE_UNFULFILLED) {                      
						m_products[i].state = PURCHASE_RESPONSE.PURCHASE_NONE;                            
					}
				}      

				// clean non-granted items from unanswered purchases
				if (!m_nonGrantedItemsAwaitingReply.isEmpty()) {  
					m_nonGrantedItemsAwaitingReply.clear();
					writeNonGrantedConsumables();
				}

				// consume leftovers (failed or previous sessions)
				if (handlePendingConsumptions()) {   
					setProductsAutoRestored();
				}
			} else {
				Log.d(TAG, "Finished restoring");   
				// The caller reads COMPLETED through getRestoreResponse and must call
				// finishRestore to re-enable purchases.
				m_restoreState = RESTORE_RESPONSE.RESTORE_COMPLETED;
			}
		}
	}

	/**
	 * One entry per registered product; its index in m_products is its handle.
	 */
	class Product {
		String identifier;
		PURCHASE_RESPONSE state = PURCHASE_RESPONSE.PURCHASE_NONE;
		/**
		 * Kept separately from state: finishPurchase resets state but leaves this flag, which
		 * getState reports.
		 */
		boolean purchased = false;
		boolean consumable = false;
	}

}
