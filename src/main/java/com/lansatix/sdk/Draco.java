/*
 * Draco is a static-only facade that sets up the SDK and runs one decision at a time. init checks
 * its preconditions, resolves an application context, applies manifest URL overrides and sets
 * state to INITIALIZING. It then calls fetchConfig, which downloads the config on a background
 * HandlerThread and moves state to READY, KILLED or back to INACTIVE before notifying the
 * InitListener. The Ads, App and Mkt classes check per-product status and call startDecision,
 * which claims a shared in-progress flag, keeps the extra data and listener in RemoteConfig and
 * posts a connect request to the same worker thread. reportDecision later builds the signed
 * payload, gives it to an active listener, posts it to the postback URL and releases the flag.
 */
package com.lansatix.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import com.lansatix.sdk.encoding.ApiLevel;
import com.lansatix.sdk.encoding.PayloadSigner;

public final class Draco {
	/**
	 * Sent as the v query parameter of the config URL; CONFIG_VERSION below is sent as cv.
	 */
	private final static String SDK_VERSION = "1.2.2";
	private final static String CONFIG_VERSION = "1";
	/**
	 * fetchConfig reads the previous config version from this preferences file under the key
	 * "pcv".
	 */
	static final String PREFS_NAME = "WODraco";
	private final static String SEPARATOR = "|";
	private final static String MESSAGE_PREFIX = "001";
	/**
	 * init compares this against the device's SDK_INT and refuses to start below it.
	 */
	private static final int MIN_API_LEVEL = 17;
	private static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
	/**
	 * Root for both the /dcf config URL and the /gs decision URL, unless a manifest override
	 * replaces the whole URL.
	 */
	private static final String BASE_URL = "https://s.decision-service.example";
	private static String clientId = null;
	@SuppressLint("StaticFieldLeak")
	private static Context initialContext;
	@Nullable
	private static String backendUrl = null;
	@Nullable
	private static String configUrl = null;
	private static SdkState state = SdkState.INACTIVE;
	/**
	 * Started lazily by fetchConfig; once shutdown quits it, it is not restarted, and the KILLED
	 * state keeps init from trying.
	 */
	private static final HandlerThread workerThread = new HandlerThread("sdkMainThread");
	private static Handler workerHandler = null;
	/**
	 * True from a successful claim in startDecision until resetDecisionState; only one decision
	 * can be in flight.
	 */
	private static final AtomicBoolean decisionInProgress = new AtomicBoolean(false);
	/**
	 * Counts startDecision calls rejected as busy; zeroed when a decision is accepted and when
	 * drainBusyCount reads it.
	 */
	private static final AtomicInteger busyCounter = new AtomicInteger();
	/**
	 * Class names of the contexts visited by findApplicationContext, at most ten per call,
	 * appended and not cleared in this class.
	 */
	static ArrayList contextChain = new ArrayList();
	@SuppressLint("StaticFieldLeak")
	private static Context context = null;
	private static Context application = null;
	/**
	 * Holds the unsigned payload from the latest buildRequestPayload call.
	 */
	private static JSONObject sdkPayload = null;
	@Nullable
	private static InitListener initListener = null;
	private Draco() {
		throw new AssertionError();
	}
	/**
	 * Listener and extra data are read first because resetDecisionState below clears them from
	 * RemoteConfig while the locals are still needed for callbacks.
	 */
	static void reportDecision() {
	    DecisionListener listener = RemoteConfig.getListener();
	    JSONObject ctJson = RemoteConfig.getExtraData();
		try {
		    boolean success;
			// The same signed string goes to the active listener and into the POST body.
			String requestPayload = buildRequestPayload();
			String activeParam;
			DecisionMode currentMode = RemoteConfig.getCurrentMode();
			if (currentMode == DecisionMode.active && listener != null) {
				// Example: session "S", data token "abc" and payload P give "001S3|abcP"; the
				// decimal token length comes before the separator.
				activeParam = MESSAGE_PREFIX + RemoteConfig.getSessionId() 
							  + RemoteConfig.getDataToken().length() + SEPARATOR 
							  + RemoteConfig.getDataToken() 
							  + requestPayload;
				// When a subclass declares the two-argument onActiveDecision, it gets the
				// combined string. When that form is still the one declared in
				// ActiveDecisionListener, the four-argument form gets the parts separately. A
				// missing method ends up in the catch below as a data error.
				Method method = listener.getClass().getMethod("onActiveDecision", String.class, JSONObject.class);
				String sourceClass = method.getDeclaringClass().getName();
				if (!sourceClass.equals(Draco.class.getPackage().getName() + ".ActiveDecisionListener")) {
					((ActiveDecisionListener) listener).onActiveDecision(activeParam, ctJson);
				} else {
					((ActiveDecisionListener) listener).onActiveDecision(RemoteConfig.getSessionId(), 
																		 RemoteConfig.getDataToken(),
																		 requestPayload, 
																		 ctJson);
				}
			}
			// Unlike buildContextParam, no "&ct=" label is added here; the value is appended
			// straight onto the postback URL, or nothing when there is no extra data.
			String encodedCt = ctJson != null ? ApiLevel.encode(ApiLevel.encode(ctJson)) : "";
			Product currentDecision = RemoteConfig.getCurrentDecision();
			StringBuilder paramBuilder = new StringBuilder();
			paramBuilder.append("&pd=");
			// Product codes: app is sent as "acc", ads as "avt", any other product by its enum
			// name, so mkt stays "mkt"; startDecision uses the same mapping.
			if (currentDecision == Product.app) {
				paramBuilder.append("acc");
			} else if (currentDecision == Product.ads) {
				paramBuilder.append("avt");
			} else {
				paramBuilder.append(currentDecision.name());
			}
			String productParam = paramBuilder.toString();
			String urlMode;
			// Active decisions are reported with mo=2, passive ones with mo=0, matching the
			// decision URL.
			if (currentMode == DecisionMode.active) {
				urlMode = "&mo=2";
			} else {
				urlMode = "&mo=0";
			}
			success = HttpRequester.getInstance().sendRequest(RemoteConfig.getPostbackUrl() + encodedCt + productParam + urlMode, 
															  HttpRequester.Method.POST, 
															  requestPayload);
			// The flag is released before the callbacks so a listener can start a new decision
			// from onDecisionEnd or onDecisionError without getting a busy error.
			Draco.resetDecisionState();
			if (listener != null) {
				if (success) {
					listener.onDecisionEnd(ctJson);
				} else {
					listener.onDecisionError(new DracoInfo(DracoInfo.ERROR_CODE_CONNECTION_FAIL,
														   "Unable to send data"),
													   ctJson);
				}
			}
		} catch (JSONException | NoSuchMethodException e) {
			Draco.resetDecisionState();
			if (listener != null) {
				listener.onDecisionError(new DracoInfo(DracoInfo.ERROR_CODE_DATA, 
													   "Data Error"), 
													   ctJson);
			}
		}
	}
	/**
	 * Everything inside the posted Runnable runs on the worker thread, including the InitListener
	 * callbacks.
	 */
	private static void fetchConfig() {
		ServiceCache.stackTrace = new Throwable().getStackTrace();
		// Starting a thread twice throws IllegalThreadStateException, so it is started only while
		// still NEW.
		if (workerThread.getState() == Thread.State.NEW) {
			workerThread.start();
		}
		if (workerHandler == null) {
			// getLooper blocks until the worker thread has prepared its looper, so the handler is
			// bound to a live queue.
			workerHandler = new Handler(workerThread.getLooper());
		}
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				String url = "";
				// Example: client id "a b", no stored version gives BASE_URL +
				// "/dcf?ci=a+b&v=1.2.2&cv=1&os=a&pcv=0"; URLEncoder turns the space into "+".
				if (configUrl == null) {
					StringBuilder urlBuilder = new StringBuilder();
					urlBuilder.append(BASE_URL);
					urlBuilder.append("/dcf?ci=");
					String encodedClientId = null;
					if (clientId != null) {
						try {
							encodedClientId = URLEncoder.encode(clientId, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							encodedClientId = null;
						}
					}
					urlBuilder.append(encodedClientId);
					urlBuilder.append("&v=");
					urlBuilder.append(Draco.getSdkVersion());
					urlBuilder.append("&cv=");
					urlBuilder.append(Draco.getConfigVersion());
					urlBuilder.append("&os=a&pcv=");
					SharedPreferences prefs = Draco.getContext().getSharedPreferences(Draco.PREFS_NAME, Context.MODE_PRIVATE);
					String lastConfigVersion = prefs.getString("pcv", null);
					// A missing or empty stored version is sent as "0".
					if (lastConfigVersion == null || lastConfigVersion.equals("")) {
						lastConfigVersion = "0";
					}
					urlBuilder.append(lastConfigVersion);
					url = urlBuilder.toString();
				} else {
					url = configUrl;
				}
				String content = null;
				DracoInfo info;
				try {
					content = HttpRequester.getInstance().fetchBody(url);
					RemoteConfig.loadConfig(content);
					info = new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
				} catch (Exception e) {
					String msg = e.getMessage();
					if (msg == null) {
						msg = e.getClass().getName();
					}
					info = new DracoInfo(DracoInfo.ERROR_CODE_CONNECTION_FAIL, msg);
				}
				if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
					// A nonzero no-start value from the loaded config kills the SDK, and the
					// listener hears it through onLoad with STATUS_CODE_KILL rather than onError.
					if (RemoteConfig.getNoStart() == 0) {
						Draco.state = SdkState.READY;
						if (Draco.initListener != null) {
							Draco.initListener.onLoad(info);
						}
					} else {
						Draco.shutdown();
						if (Draco.initListener != null) {
							Draco.initListener.onLoad(new DracoInfo(DracoInfo.STATUS_CODE_KILL, "SDK Disabled"));
						}
					}
				} else {
					// Going back to INACTIVE lets init be called again; the worker thread keeps
					// running and is reused.
					Draco.state = SdkState.INACTIVE;
					if (Draco.initListener != null) {
						Draco.initListener.onError(info);
					}
				}
			}
		});
	}
	/**
	 * Walks at most ten steps from the given context toward an Application. Each step follows
	 * getApplicationContext when it differs, otherwise the ContextWrapper base context, otherwise
	 * the mBase field read by reflection. Only finding an Application changes context and sets
	 * application; any other ending leaves context as the original.
	 */
	private static void findApplicationContext(@NonNull Context workingContext) {
		Context ctx = workingContext;
		context = ctx;
		initialContext = ctx;
		for (int d = 0; d < 10; d++) {
			if (ctx == null) {
				break;
			}
			contextChain.add(ctx.getClass().getName());
			if (ctx instanceof Application) {
				application = ctx;
				context = ctx;
				break;
			}
			// A null result makes ctx null, which ends the loop on the next pass.
			Context wrapped = ctx.getApplicationContext();
			if (!ctx.equals(wrapped)) {
				ctx = wrapped;
				continue;
			}
			if (ctx instanceof ContextWrapper) {
				wrapped = ((ContextWrapper) ctx).getBaseContext();
				if (!ctx.equals(wrapped) && wrapped != null) {
					ctx = wrapped;
					continue;
				}
				try {
					// Any reflection failure ends the walk; if mBase returns the same context, the
					// ten-step cap stops the loop.
					Field parentField = ContextWrapper.class.getDeclaredField("mBase");
					parentField.setAccessible(true);
					wrapped = (Context) parentField.get(ctx);
					ctx = wrapped;
				} catch (Exception e) {
					break;
				}
			} else {
				break;
			}
		}
	}
	/**
	 * Runs the start of a decision on the caller's thread and the network connect on the worker
	 * thread. It needs workerHandler, which exists only after init has reached fetchConfig.
	 */
	static void startDecision(@NonNull Product productId, 
							  @NonNull DecisionMode mode, 
							  @Nullable JSONObject extraData, 
							  @Nullable DecisionListener listener) {
		// These calls throw on a null product or mode before the flag is claimed, so a null
		// argument never leaves decisionInProgress stuck at true.
		productId.name();
		mode.name();
		// The flag is checked and set in one step, so two callers can't both start a decision.
		if (decisionInProgress.compareAndSet(false, true)) {
			// If RemoteConfig refuses this product and mode, the flag is released before the
			// listener is told, so the listener may retry at once.
			if (RemoteConfig.setStatus(productId, mode)) {
				busyCounter.set(0);
				RemoteConfig.setExtraData(extraData);
				RemoteConfig.setListener(listener);
				if (listener != null) {
					// Called on the caller's thread before any network work is posted.
					listener.onDecisionStart(extraData);
				}
				workerHandler.post(new Runnable() {
					@Override
					public void run() {
						String url = "";
						String urlMode = mode == DecisionMode.active ? "2" : "0";
						// Example: client id "c1", passive ads decision with no extra data gives
						// BASE_URL + "/gs?ci=c1&mo=0&pd=avt".
						if (backendUrl == null) {
							StringBuilder urlBuilder = new StringBuilder();
							urlBuilder.append(BASE_URL);
							urlBuilder.append("/gs?ci=");
							urlBuilder.append(clientId);
							urlBuilder.append("&mo=");
							urlBuilder.append(urlMode);
							urlBuilder.append("&pd=");
							Product currentProduct = RemoteConfig.getCurrentDecision();
							if (currentProduct == Product.app) {
								urlBuilder.append("acc");
							} else if (currentProduct == Product.ads) {
								urlBuilder.append("avt");
							} else {
								urlBuilder.append(currentProduct.name());
							}
							urlBuilder.append(buildContextParam());
							url = urlBuilder.toString();
						} else {
							url = backendUrl;
						}
						DracoInfo info = RemoteConfig.connect(url);
						// On success the flag stays claimed; in this class it is released only by
						// resetDecisionState, reached from reportDecision or a failure branch.
						if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
							DecisionReporter.start();
						} else {
							// The listener and extra data are taken before resetDecisionState clears them.
							DecisionListener pushedListener = RemoteConfig.getListener();
							JSONObject pushedExtraData = RemoteConfig.getExtraData();
							resetDecisionState();
							if (pushedListener != null) {
								pushedListener.onDecisionError(info, pushedExtraData);
							}
						}
					}
				});
			} else {
				decisionInProgress.set(false);
				if (listener != null) {
					listener.onDecisionError(new DracoInfo(DracoInfo.ERROR_CODE_NO_PRODUCT, 
														   "Product not available (" 
														   + productId.name() 
														   + " / " 
														   + mode.name() 
														   + " protection )"), 
													   extraData);
				}
			}
		} else {
			// A rejected call is counted and reported but does not touch the decision already
			// running.
			busyCounter.incrementAndGet();
			if (listener != null) {
				listener.onDecisionError(new DracoInfo(DracoInfo.STATUS_CODE_BUSY, 
													   "Another decision is in progress"), 
													   extraData);
			}
		}
	}
	/**
	 * Keys match case-insensitively; any other meta-data key is ignored. Values are cast to
	 * String.
	 */
	private static void setUrlOverride(@NonNull String key, Object value) {
		if (key.equalsIgnoreCase("BackendURL")) {
			backendUrl = (String) value;
		} else if (key.equalsIgnoreCase("SDKConfigURL")) {
			configUrl = (String) value;
		}
	}
	static boolean hasPermission(@NonNull String permission) {
		Context ctx = Draco.getContext();
		// Uses the context resolved by findApplicationContext, so it must run after that walk.
		int perm = ctx.checkCallingOrSelfPermission(permission);
		return perm == PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Reports only the SDK state; unlike the per-product getStatus, READY gives OK whether or not
	 * any product is enabled.
	 */
	public static DracoInfo getStatus() {
		if (state == SdkState.READY) {
			return new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
		} else if (state == SdkState.INACTIVE) {
			return new DracoInfo(DracoInfo.STATUS_CODE_INACTIVE, "SDK has not been initialized");
		} else if (state == SdkState.INITIALIZING) {
			return new DracoInfo(DracoInfo.STATUS_CODE_INITIALIZING, "SDK is initializing");
		} else {
			return new DracoInfo(DracoInfo.STATUS_CODE_KILL, "SDK has been killed");
		}
	}
	public static String getVersion() {
		return Draco.getSdkVersion();
	}
	public static void init(@NonNull Context context, @NonNull String clientId) {
		init(context, clientId, null);
	}
	/**
	 * Checks run in order: killed returns with no callback, then already initializing or ready,
	 * then API level, then the INTERNET permission. State moves to INITIALIZING only after every
	 * check passes, so a failed check leaves INACTIVE and init can be retried.
	 */
	public static void init(@NonNull Context context, 
							@NonNull String clientId, 
							@Nullable InitListener listener) {
		if (!isNotKilled()) {
			return;
		}
		if (state != SdkState.INACTIVE) {
			if (listener != null) {
				listener.onError(new DracoInfo(DracoInfo.ERROR_CODE_SDK_ALREADY_INIT, 
							  				   "SDK has already been initialized"));
			}
			return;
		}
		if (DEVICE_API_LEVEL < MIN_API_LEVEL) {
			if (listener != null) {
				listener.onError(new DracoInfo(DracoInfo.ERROR_CODE_API_LEVEL, 
				                               "Device Api Level (" 
				                               + DEVICE_API_LEVEL 
				                               + ") is lower than needed."));
			}
			return;
		}
		// The context must be resolved before hasPermission and the meta-data lookup, which both
		// use getContext.
		Draco.findApplicationContext(context);
		if (!Draco.hasPermission(Manifest.permission.INTERNET)) {
			if (listener != null) {
				listener.onError(new DracoInfo(DracoInfo.ERROR_CODE_NO_INTERNET, 
						                       "APP doesn't have Internet access permission. SDK WILL NOT WORK"));
			}
			return;
		}
		// Manifest meta-data BackendURL and SDKConfigURL point the SDK at another server.
		try {
			Bundle metaData = getContext().getPackageManager()
					.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					setUrlOverride(key, metaData.get(key));
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		// Set before the fetch is posted, so status reads INITIALIZING until the worker thread
		// finishes.
		Draco.state = SdkState.INITIALIZING;
		Draco.clientId = clientId;
		Draco.initListener = listener;
		StringTable.decodeFields();
		Draco.fetchConfig();	
	}
	/**
	 * The flag is cleared last, so a new decision claimed after this point can't have its listener
	 * or extra data wiped by this reset.
	 */
	private static void resetDecisionState() {
		RemoteConfig.setExtraData(null);
		RemoteConfig.setListener(null);
		decisionInProgress.set(false);
	}
	@Nullable
	static Context getApplication() {
		return application;
	}
	/**
	 * A second kill does nothing; after shutdown the isNotKilled checks make init, decision,
	 * attach and detach calls return with no callback.
	 */
	public static void kill() {
		if (!isNotKilled()) {
			return;
		}
		shutdown();
	}
	static String getClientId() {
		return clientId;
	}
	@NonNull
	static Context getContext() {
		return context;
	}
	/**
	 * The ct parameter is the URL-encoded Base64 of the extra data JSON, as in the postback.
	 * Example: {"a":1} gives "eyJhIjoxfQ%3D%3D".
	 */
	private static String buildContextParam() {
		JSONObject ctData = RemoteConfig.getExtraData();
		if (ctData != null) {
			return "&ct=" + ApiLevel.encode(ApiLevel.encode(ctData));
		}
		return "";
	} 
	static SdkState getState() {
		return state;
	}
	/**
	 * Returns the number of busy rejections since the last reset and zeroes the counter in one
	 * atomic step.
	 */
	static int drainBusyCount() {
		return busyCounter.getAndSet(0);
	}
	@NonNull
	private static String buildRequestPayload() throws JSONException {
		JSONObject sdkData = new JSONObject();
		sdkData.put("data", ValueStore.flush());
		sdkData.put("product", RemoteConfig.getCurrentDecision());
		if (RemoteConfig.getExtraData() != null) {
			sdkData.put("ct", RemoteConfig.getExtraData());
		}
		JSONObject androidWrap = new JSONObject().put("android", sdkData);
		JSONObject payload = new JSONObject().put("sdk", androidWrap);
		Draco.sdkPayload = payload;
		String rawJson = payload.toString();
		PayloadSigner signer = new PayloadSigner(RemoteConfig.getSessionId());
		return signer.sign(rawJson);
	}
	@NonNull
	static Context getInitialContext() {
		return initialContext;
	}
	private static String getConfigVersion() {
		return CONFIG_VERSION;
	}
	@NonNull
	static Handler getWorkerHandler() {
		return workerHandler;
	}
	static String getSdkVersion() {
		return SDK_VERSION;
	}
	static boolean isNotKilled() {
		return state != SdkState.KILLED;
	}
	/**
	 * State goes to KILLED before the thread quits; Looper.quit drops pending messages, and when
	 * called from the worker thread the current Runnable still finishes.
	 */
	private static void shutdown() {
		state = SdkState.KILLED;
		workerThread.quit();
	}
	/**
	 * Entry points bound to Product.ads; App and Mkt repeat the same structure for their own
	 * products.
	 */
	public static final class Ads { 
		private Ads() {
			throw new AssertionError();
		}
		private static final Product currentProduct = Product.ads;
		/**
		 * The killed check is repeated in the two-argument overload, which does the real work.
		 */
		public static void activeDecision(@NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			activeDecision(null, listener);
		}
		public static void activeDecision(@Nullable JSONObject extraData,
										  @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			// Uses the product-level status, so a READY SDK still rejects a product the config
			// does not enable, with ERROR_CODE_NO_PRODUCT.
			DracoInfo info = getStatus();
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.active, extraData, listener);
			} else {
				listener.onDecisionError(info, extraData);
			}
		}
		public static void attachActiveDecision(@NonNull View view, 
												@NonNull ActiveDecisionListener listener) {
			attachActiveDecision(view, null, listener);
		}
		/**
		 * Synchronized on Draco.Ads.class, so attach and detach calls for this product are
		 * serialized, while App and Mkt lock on their own classes.
		 */
		public static synchronized void attachActiveDecision(@NonNull View view, 
															 @Nullable JSONObject extraData, 
															 @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			// No status check is made here; the view, product, active mode, data and listener are
			// handed to TouchTracker.
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.active, extraData, listener);
		}
		public static void attachDecision(@NonNull View view) {
			Draco.Ads.attachDecision(view, null, null);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull DecisionListener listener) {
			Draco.Ads.attachDecision(view, null, listener);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull JSONObject extraData) {
			Draco.Ads.attachDecision(view, extraData, null);
		}
		public static synchronized void attachDecision(@NonNull View view, 
													   @Nullable JSONObject extraData,
													   @Nullable DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			// Same as attachActiveDecision but in passive mode, and the listener may be null.
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.passive, extraData, listener);
		}
		public static void decision() {
			Draco.Ads.decision(null, null);
		}
		public static void decision(@NonNull DecisionListener listener) {
			Draco.Ads.decision(null, listener);
		}
		public static void decision(@NonNull JSONObject extraData) {
			Draco.Ads.decision(extraData, null);
		}
		/**
		 * Unlike activeDecision, a null listener is allowed, and a non-OK status is then dropped
		 * without any callback.
		 */
		public static void decision(@Nullable JSONObject extraData, 
									@Nullable DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			DracoInfo info = getStatus();
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.passive, extraData, listener);
			} else if (listener != null) {
				listener.onDecisionError(info, extraData);
			}
		}
		public static synchronized void detachDecision(@NonNull View view) {
			if (!isNotKilled()) {
				return;
			}
			// Hands the view back to TouchTracker, which restores its previous touch listener.
			TouchTracker.restoreTouchListener(view);
		}
		/**
		 * READY alone is not enough: RemoteConfig must also report a decision for ads, or the
		 * result is ERROR_CODE_NO_PRODUCT.
		 */
		public static DracoInfo getStatus() {
			if (state == SdkState.READY) {
				if (RemoteConfig.hasDecision(Draco.Ads.currentProduct)) {
					return new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
				} else {
					return new DracoInfo(DracoInfo.ERROR_CODE_NO_PRODUCT,
										 "Product " 
										 + Draco.Ads.currentProduct.name() 
										 + " is not enabled");
				}
			} else if (state == SdkState.INACTIVE) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INACTIVE, 
									 "SDK has not been initialized");
			} else if (state == SdkState.INITIALIZING) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INITIALIZING,
									 "SDK is initializing");
			} else {
				return new DracoInfo(DracoInfo.STATUS_CODE_KILL, 
									 "SDK has been killed");
			}
		}
	}
	/**
	 * Entry points bound to Product.app, which is sent as "acc" in decision and postback URLs.
	 */
	public static final class App {
		private App() {
			throw new AssertionError();
		}
		private static final Product currentProduct = Product.app;
		private static Boolean isProductAvailable = null;
		public static void activeDecision(@NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			App.activeDecision(null, listener);
		}
		public static void activeDecision(@Nullable JSONObject extraData,
										  @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			DracoInfo info = getStatus();
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.active, extraData, listener);
			} else {
				listener.onDecisionError(info, extraData);
			}
		}
		public static void attachActiveDecision(@NonNull View view, 
												@NonNull ActiveDecisionListener listener) {
			App.attachActiveDecision(view, null, listener);
		}
		public static synchronized void attachActiveDecision(@NonNull View view, 
															 @Nullable JSONObject extraData, 
															 @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.active, extraData, listener);
		}
		public static void attachDecision(@NonNull View view) {
			App.attachDecision(view, null, null);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull DecisionListener listener) {
			App.attachDecision(view, null, listener);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull JSONObject extraData) {
			App.attachDecision(view, extraData, null);
		}
		public static synchronized void attachDecision(@NonNull View view, 
													   @Nullable JSONObject extraData,
													   @Nullable DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.passive, extraData, listener);
		}
		public static void decision() {
			App.decision(null, null);
		}
		public static void decision(@NonNull DecisionListener listener) {
			App.decision(null, listener);
		}
		public static void decision(@NonNull JSONObject extraData) {
			App.decision(extraData, null);
		}
		public static void decision(@Nullable JSONObject extraData, 
									@Nullable DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			DracoInfo info = getStatus();
			// Only an OK product status reaches startDecision, which by then has a worker handler
			// because the SDK is READY.
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.passive, extraData, listener);
			} else if (listener != null) {
				listener.onDecisionError(info, extraData);
			}
		}
		public static synchronized void detachDecision(@NonNull View view) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.restoreTouchListener(view);
		}
		public static DracoInfo getStatus() {
			if (state == SdkState.READY) {
				if (RemoteConfig.hasDecision(Draco.App.currentProduct)) {
					return new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
				} else {
					return new DracoInfo(DracoInfo.ERROR_CODE_NO_PRODUCT,
										 "Product " 
										 + Draco.App.currentProduct.name() 
										 + " is not enabled");
				}
			} else if (state == SdkState.INACTIVE) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INACTIVE, 
									 "SDK has not been initialized");
			} else if (state == SdkState.INITIALIZING) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INITIALIZING,
									 "SDK is initializing");
			} else {
				return new DracoInfo(DracoInfo.STATUS_CODE_KILL, 
									 "SDK has been killed");
			}
		}
	}
	/**
	 * Entry points bound to Product.mkt, which is sent by its enum name "mkt".
	 */
	public static final class Mkt {
		private Mkt() {
			throw new AssertionError();
		}
		private static final Product currentProduct = Product.mkt;
		private static Boolean isProductAvailable = null;
		public static void activeDecision(@NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			Mkt.activeDecision(null, listener);
		}
		public static void activeDecision(@Nullable JSONObject extraData,
										  @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			DracoInfo info = getStatus();
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.active, extraData, listener);
			} else {
				listener.onDecisionError(info, extraData);
			}
		}
		public static void attachActiveDecision(@NonNull View view, 
												@NonNull ActiveDecisionListener listener) {
			Mkt.attachActiveDecision(view, null, listener);
		}
		public static synchronized void attachActiveDecision(@NonNull View view, 
															 @Nullable JSONObject extraData, 
															 @NonNull ActiveDecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.active, extraData, listener);
		}
		public static void attachDecision(@NonNull View view) {
			Mkt.attachDecision(view, null, null);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull DecisionListener listener) {
			Mkt.attachDecision(view, null, listener);
		}
		public static void attachDecision(@NonNull View view, 
										  @NonNull JSONObject extraData) {
			Mkt.attachDecision(view, extraData, null);
		}
		public static synchronized void attachDecision(@NonNull View view, 
													   @Nullable JSONObject extraData,
													   @Nullable  DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.hookTouchListener(view, currentProduct, DecisionMode.passive, extraData, listener);
		}
		public static void decision() {
			Mkt.decision(null, null);
		}
		public static void decision(@NonNull DecisionListener listener) {
			Mkt.decision(null, listener);
		}
		public static void decision(@NonNull JSONObject extraData) {
			Mkt.decision(extraData, null);
		}
		public static void decision(@Nullable JSONObject extraData, 
									@Nullable DecisionListener listener) {
			if (!isNotKilled()) {
				return;
			}
			DracoInfo info = getStatus();
			// Same gate as Ads and App: READY plus an enabled mkt decision in RemoteConfig.
			if (info.getCode() == DracoInfo.STATUS_CODE_OK) {
				Draco.startDecision(currentProduct, DecisionMode.passive, extraData, listener);
			} else if (listener != null) {
				listener.onDecisionError(info, extraData);
			}
		}
		public static synchronized void detachDecision(@NonNull View view) {
			if (!isNotKilled()) {
				return;
			}
			TouchTracker.restoreTouchListener(view);
		}
		public static DracoInfo getStatus() {
			if (state == SdkState.READY) {
				if (RemoteConfig.hasDecision(Draco.Mkt.currentProduct)) {
					return new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
				} else {
					return new DracoInfo(DracoInfo.ERROR_CODE_NO_PRODUCT,
										 "Product " 
										 + Draco.Mkt.currentProduct.name() 
										 + " is not enabled");
				}
			} else if (state == SdkState.INACTIVE) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INACTIVE, 
									 "SDK has not been initialized");
			} else if (state == SdkState.INITIALIZING) {
				return new DracoInfo(DracoInfo.STATUS_CODE_INITIALIZING,
									 "SDK is initializing");
			} else {
				return new DracoInfo(DracoInfo.STATUS_CODE_KILL, 
									 "SDK has been killed");
			}
		}
	}
	/**
	 * init moves INACTIVE to INITIALIZING; the config result moves that to READY, KILLED or back
	 * to INACTIVE; kill moves any other state to KILLED.
	 */
	enum SdkState {
		INACTIVE,
		INITIALIZING,
		READY,
		KILLED
	}
	/**
	 * active sends mo=2 and also passes the combined string to the ActiveDecisionListener; passive
	 * sends mo=0.
	 */
	enum DecisionMode { 
		active,
		passive
	}
	/**
	 * Public so callers can name products; URLs carry "avt" for ads, "acc" for app and "mkt" for
	 * mkt.
	 */
	public enum Product {
		ads,
		mkt,
		app
	}
}
