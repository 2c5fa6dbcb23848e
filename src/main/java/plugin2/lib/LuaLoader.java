/*
 * Connects Lua scripts to the ad SDK wrapper. Calling invoke registers a library table with init,
 * showInterstitial and showReward, and each of these calls into the TuttiAds singleton. The Lua
 * listener functions passed to init and showReward are kept as registry references. When the SDK
 * answers, the dispatch methods queue a task through the Corona runtime's dispatcher, and that
 * task delivers a "TuttiAds" event carrying a boolean success field. The runtime listener methods
 * handle setup and cleanup: onLoaded hooks permission results and new intents into the SDK,
 * onStarted forwards start, and onExiting frees the stored references. Lua must call init first,
 * because TuttiAds refuses to show ads until init has succeeded.
 */
package plugin2.lib;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Name set on each event table, and the name isListener checks listener arguments against.
	 */
	private static final String EVENT_NAME = "TuttiAds";

	private int fListener = CoronaLua.REFNIL;

	/**
	 * Registry reference to the Lua listener passed to init. It holds REFNIL until a listener is
	 * given and is set back to REFNIL in onExiting.
	 */
	private int initListener = CoronaLua.REFNIL;

	/**
	 * Registry reference to the listener passed to showReward, with the same REFNIL rules as
	 * initListener.
	 */
	private int rewardListener = CoronaLua.REFNIL;

	/**
	 * Registering in the constructor lets this instance receive onLoaded, onStarted and onExiting
	 * for the runtime.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * The event is built when the queued task runs on the runtime, not when the SDK calls back.
	 * The task reads initListener at that point, so if the listener was replaced in between, the
	 * newer one gets the event.
	 */
	public void dispatchInit(final boolean success) {
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				// newEvent pushes a table with its name set, and setField(-2) stores the boolean
				// under success. Lua receives, for example, {name="TuttiAds", success=false}.
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushBoolean(success);
				L.setField(-2, "success");

				try {
					CoronaLua.dispatchEvent(L, initListener, 0);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Called only from showReward's completion callback, and always with true.
	 */
	public void dispatchReward(final boolean success) {
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushBoolean(success);
				L.setField(-2, "success");

				try {
					CoronaLua.dispatchEvent(L, rewardListener, 0);
				} catch (Exception e) {

				}
			}
		});
	}

	public int init(LuaState L) {
		// The listener is optional. If argument 1 is not a listener, the stored reference stays as
		// it was and init still runs. Freeing the old reference before taking a new one keeps
		// repeated init calls from piling up registry slots.
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
			CoronaLua.deleteRef(L, initListener);
			initListener = CoronaLua.newRef(L, 1);
		}

		// The outcome reaches Lua later through dispatchInit. This function returns no values to
		// Lua.
		TuttiAds.getInstance().init(CoronaEnvironment.getCoronaActivity(), new TuttiAds.InitCallback() {
			@Override
			public void fail() {
				dispatchInit(false);
			}

			@Override
			public void success() {
				dispatchInit(true);
			}
		});

		return 0;
	}

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(), new ShowInterstitialWrapper(), new ShowRewardWrapper()
		};

		// Argument 1 is the library name passed to this loader. register creates a table under
		// that name and leaves it on the stack, which is why invoke returns 1.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		return 1;
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Each reference is freed against the exiting Lua state and reset to REFNIL, so a later
		// runtime starts without stale references.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
		CoronaLua.deleteRef(runtime.getLuaState(), initListener);
		initListener = CoronaLua.REFNIL;
		CoronaLua.deleteRef(runtime.getLuaState(), rewardListener);
		rewardListener = CoronaLua.REFNIL;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Both handlers are registered once the runtime has loaded, so permission results and new
		// intents received by the Corona activity are passed on to the SDK.
		CoronaEnvironment.getCoronaActivity().registerRequestPermissionsResultHandler(new CoronaActivity.OnRequestPermissionsResultHandler() {
			@Override
			public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
				TuttiAds.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
			}
		});
		CoronaEnvironment.getCoronaActivity().registerNewIntentResultHandler(new CoronaActivity.OnNewIntentResultHandler() {
			@Override
			public void onHandleNewIntentResult(Intent data) {
				TuttiAds.getInstance().getSDK().onNewIntent(data);
			}
		});
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		TuttiAds.getInstance().onStart();
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	public int show(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity == null)
			return 0;

		String title = L.checkString(1);

		if (title == null)
			title = "corona";

		final String url = "http://dictionary.reference.com/browse/" + title;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity == null)
					return;

				WebView webView = new WebView(activity);

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
						return false;
					}
				});

				activity.getOverlayView().addView(webView);
				webView.loadUrl(url);
			}
		});

		new Thread() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
				}
			}
		}.start();

		return 0;
	}

	public int showInterstitial(LuaState L) {
		// Returns true when the interstitial was queued on the UI thread. It returns false when
		// the SDK is not initialized or ads are disabled. It does not tell Lua whether the ad was
		// actually displayed.
		boolean success = TuttiAds.getInstance().showInterstitial(CoronaEnvironment.getCoronaActivity());
		L.pushBoolean(success);
		return 1;
	}

	public int showReward(LuaState L) {
		// Each call with a listener frees the stored reference and takes a new one, so the most
		// recent listener receives the event.
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
			CoronaLua.deleteRef(L, rewardListener);
			rewardListener = CoronaLua.newRef(L, 1);
		}

		// The returned boolean only says whether the request was handed to the SDK. The reward
		// event comes later, and only on completion; the loaded notification is ignored.
		boolean success = TuttiAds.getInstance().showReward(new TuttiAds.RewardCallback() {
			@Override
			public void onLoaded() {

			}

			@Override
			public void success() {
				dispatchReward(true);
			}
		});

		L.pushBoolean(success);
		return 1;
	}

	/**
	 * Each wrapper supplies the name Lua sees and forwards the call to the matching LuaLoader
	 * method.
	 */
	private class InitWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}

	private class ShowInterstitialWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "showInterstitial";
		}

		@Override
		public int invoke(LuaState L) {
			return showInterstitial(L);
		}
	}

	private class ShowRewardWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showReward";
		}

		@Override
		public int invoke(LuaState L) {
			return showReward(L);
		}
	}
}
