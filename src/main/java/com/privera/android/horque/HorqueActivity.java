/*
 * Runs a native game inside an Android activity and carries requests between native code and
 * platform services. Native code posts named requests through postMessage; MessageHandler stores
 * each as a Bundle and runs it on the main thread after its delay, dispatching on "what" to
 * browsers, dialogs, keyboard input, billing calls or registered BundleListeners, and answering
 * through NativeBindings. onCreate sets up native bindings once per process, the game view,
 * billing, the bridge objects and an asset copy, and gameReady turns true only after both the
 * storage check and the copy succeed. Billing caches product details in skuDetailsMap and reports
 * purchases after filtering duplicate tokens. HTTP requests each run on their own thread and
 * stream the response to native code in chunks.
 */
package com.privera.android.horque;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.fmod.FMODAudioDevice;

import plugins.ActivityResultBridge;
import app.bridge.HeliosBridge;
import app.bridge.LevelPlayAdsBridge;
import plugins.SessionBridge;
import app.bridge.SingularBridge;

import listeners.BundleListener;

import support.LoadingDialog;

/**
 * Implements PurchasesResponseListener so that queryPurchases can pass this activity as the
 * listener for both of its purchase queries.
 */
public class HorqueActivity extends FragmentActivity implements PurchasesResponseListener
{
	/**
	 * Static, so it survives activity recreation within one process: native initialization and the
	 * asset copy run only in the first onCreate.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Created only in initNativeBindings on first launch and shared by every later activity
	 * instance; onStart and onStop start and stop it.
	 */
	private static FMODAudioDevice audioDevice;
	/**
	 * Set in onCreate and cleared in onDestroy; postMessage and waitForLock read it to reach the
	 * current activity from any thread.
	 */
	private static HorqueActivity activityInstance;
	/**
	 * Process-wide lock taken through tryAcquireLock or waitForLock and freed with releaseLock;
	 * the activity code shown never takes it itself.
	 */
	private static Lock activityLock = new ReentrantLock();
	/**
	 * Holds storageReady && expansionReady as written by updateGameReady, so isGameReady can be
	 * polled from any thread.
	 */
	private static AtomicBoolean gameReady = new AtomicBoolean(false);
	/**
	 * Reset to false on every onCreate and set again only by checkExternalStorage.
	 */
	private static boolean storageReady = false;
	/**
	 * Set only by AssetCopyTask and never cleared, so a recreated activity keeps the value from
	 * the first launch's copy.
	 */
	private static boolean expansionReady = false;
	/**
	 * Replaced on every initBilling call and nulled in onDestroy, so callers check isBillingReady
	 * before each use.
	 */
	private BillingClient billingClient;
	
	/**
	 * Copies each asset "<name>.mp3" to "<name>.hha" in the external files dir. Copy failures are
	 * not reported, but a failed copy is deleted so the next start redoes it. The task finishes
	 * and sets expansionReady either way.
	 */
	private class AssetCopyTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Filled on the main thread in onPreExecute before doInBackground reads it, so all copies
		 * compare against one APK timestamp.
		 */
		private long apkModifiedTime = 0L;
		
		/**
		 * A copy is redone when it is missing or older than the installed APK; after an update the
		 * APK file is newer than old copies, so every asset is refreshed.
		 */
		private boolean needsCopy(String path)
		{
			File hhaFile = new File(HorqueActivity.this.getExternalFilesDir(null), path + ".hha");
			
			if (hhaFile.exists() == false)
				return true;
			
			return (hhaFile.lastModified() < this.apkModifiedTime);
		}
		
		/**
		 * Streams the asset through a 0x40000-byte (262144) buffer; returns false on any
		 * exception, and the loop ends as soon as read returns 0 or -1.
		 */
		private boolean copyAsset(String path)
		{
			boolean success = true;
			File dstFile = new File(HorqueActivity.this.getExternalFilesDir(null), path + ".hha");
			try
			{
				InputStream in = HorqueActivity.this.getAssets().open(path + ".mp3");
				OutputStream out = new FileOutputStream(dstFile);
				byte[] buffer = new byte[0x40000];
				for (int bytesRead = in.read(buffer); bytesRead > 0;)
				{
					out.write(buffer, 0, bytesRead);
					bytesRead = in.read(buffer);
				}
				out.close();
				in.close();
			}
			catch (Exception e)
			{
				success = false;
				// Removing the partial file makes needsCopy report it as missing, so a truncated
				// copy is never taken as complete.
				dstFile.delete();
			}
			return success;
		}
		
		@Override
		protected Void doInBackground(String ... paths)
		{
			// Runs on the background thread; paths are handled one after another and a failed copy
			// does not stop the rest.
			for (int i=0; i<paths.length; i++)
			{
				if (needsCopy(paths[i]))
					copyAsset(paths[i]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread and balances the StartLoadingAdjunct(true) call made in
			// onCreate before the task started.
			NativeBindings.EndLoadingAdjunct();
			HorqueActivity.expansionReady = true;
			HorqueActivity.this.updateGameReady();
		}

		@Override
		protected void onPreExecute()
		{
			// The APK path comes from the application info; its file modification time marks when
			// the installed package last changed.
			String apkFilePath = HorqueActivity.this.getApplicationInfo().sourceDir;
			this.apkModifiedTime = (new File(apkFilePath)).lastModified();
		}
	}
	
	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper and every bundle
	 * runs there. A Message carries only an id in its what field; the Bundle lives in
	 * pendingMessages. Both handleMessage and processDueMessages remove the bundle under the
	 * handler's lock before running it, so each bundle runs once, on whichever path reaches it
	 * first.
	 */
	private class MessageHandler extends Handler
	{
		/**
		 * Insertion order is kept, so processDueMessages runs due bundles in the order they were
		 * enqueued; keys are boxed Integer ids.
		 */
		private LinkedHashMap pendingMessages = new LinkedHashMap();
		/**
		 * Ids count up from Integer.MIN_VALUE, giving 2^32 distinct ids before they wrap.
		 */
		private int nextMessageId = Integer.MIN_VALUE;
		/**
		 * The EditText of the most recent SHOW_KEYBOARD dialog; the completion listeners read its
		 * text when they fire.
		 */
		private EditText inputField;
		/**
		 * True once an in-app web view opens and false after a load error in that view; its value
		 * goes out with IN_APP_WEB_CLOSED.
		 */
		private boolean inAppWebOpen = false;
		
		/**
		 * Runs every bundle whose delay has passed on the calling thread, which is the main
		 * thread (waitForLock calls it only there). Due bundles are collected under the lock
		 * and run after the loop, because processBundle can enqueue new bundles into
		 * pendingMessages.
		 */
		public void processDueMessages()
		{
			Vector<Bundle> dueMessages;
			dueMessages = new Vector<Bundle>();
			synchronized(this)
			{
				Iterator iter = pendingMessages.values().iterator();
				while(iter.hasNext())
				{
					Bundle bundle = (Bundle)iter.next();
					// Uses elapsedRealtime, the same clock enqueueMessage stores in postTime.
					// Example: delay 1000 posted at 5000 and checked at 5600 leaves 400 and is not
					// due; at 6000 it leaves 0 and runs.
					long elapsed = (SystemClock.elapsedRealtime() - bundle.getLong("postTime"));
					if (bundle.getLong("delay") - elapsed <= 0L)
					{
						dueMessages.add(bundle);
						iter.remove();
					}
				}
			}
			
			// Runs outside the synchronized block, so a bundle that enqueues another one does not
			// change the map while it is being iterated.
			for (int i=0; i<dueMessages.size();i++)
				processBundle(dueMessages.elementAt(i));
		}
		
		private void processBundle(Bundle bundle)
		{
			// Dispatches on the string native code passed as what; arguments arrive as arg0, arg1
			// and so on, as enqueueMessage stored them.
			String what = bundle.getString("what");
			if (what.equals("LAUNCH_WEBBROWSER"))
			{
				final String url = bundle.getString("arg0");

				// Hands the URL to whatever app handles ACTION_VIEW, leaving the game activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
				HorqueActivity.this.startActivity(intent);
			}
			else if (what.equals("LAUNCH_WEB_IN_APP"))
			{
				// arg0 is the page and arg1 a tag echoed back in IN_APP_WEB_CLOSED so native code
				// can tell which request closed.
				this.inAppWebOpen = true;
				final String url = bundle.getString("arg0");
				final String closeTag = bundle.getString("arg1");
				
				// The subclass reports closing from onDetachedFromWindow, so any removal of the
				// view from the layout sends IN_APP_WEB_CLOSED.
				WebView view = new WebView(HorqueActivity.this)
				{

					@Override
					protected void onDetachedFromWindow()
					{
						super.onDetachedFromWindow();
						NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", closeTag, MessageHandler.this.inAppWebOpen);
					}

					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event)
					{
						// Back removes the view from rootLayout, which detaches it and sends the
						// close message; returning true consumes every key-up, back or not.
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							HorqueActivity.this.rootLayout.removeView(this);
						}

						return true;
					}

				};
				view.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onReceivedError(WebView failedView, int errorCode, String description, String failingUrl)
					{
						// Inside this callback, view names the enclosing local variable, so only
						// load errors in this overlay clear the flag.
						if (failedView == view)
						{
							MessageHandler.this.inAppWebOpen = false;
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Links load in the same WebView, keeping navigation inside the overlay
						// instead of opening another app.
						view.loadUrl(url);
						return false;
					}
				});
				view.loadUrl(url);
				view.getSettings().setJavaScriptEnabled(true);
				// Added to rootLayout over the game view at full size, then given focus so the
				// back key reaches its onKeyUp.
				HorqueActivity.this.rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				view.requestFocus();
			}
			else if (what.equals("LAUNCH_EMAILCLIENT"))
			{
				// arg0 is the single recipient, arg1 the subject and arg2 an HTML body converted
				// with Html.fromHtml.
				String[] to = new String[1];
				to[0] = bundle.getString("arg0");
				String subject = bundle.getString("arg1");
				String body = bundle.getString("arg2");

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
				// Set before the chooser opens so onResume can report EMAIL_CLIENT_FINISHED true
				// when the user returns; if the chooser cannot start, the flag is cleared and
				// false is sent at once.
				HorqueActivity.this.emailReturnPending = true;
				try
				{
					HorqueActivity.this.startActivity(Intent.createChooser(emailIntent, "Email:"));
				}
				catch (Exception e)
				{
					HorqueActivity.this.emailReturnPending = false;
					NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", Boolean.FALSE);
				}
			}
			else if (what.equals("COMMERCE_COMMIT"))
			{
			}
			else if (what.equals("COMMERCE_CHECK_AVAILABLE"))
			{
				// Reports only whether the billing client is currently connected; no connection
				// attempt is made here.
				NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", Boolean.valueOf(HorqueActivity.this.isBillingReady()));
			}
			else if (what.equals("COMMERCE_PRODUCT_INFO_REQUEST"))
			{
				if(HorqueActivity.this.isBillingReady())
            	{
            		// arg0 holds the count and arg1 through argN the product ids; ids missing from
            		// the bundle are skipped. Example: count 2 with arg1 "a" and arg2 "b" queries
            		// two in-app products.
            		int skuCount = bundle.getInt("arg0");
            		List skuList = new ArrayList(skuCount);
            		for( int i=1; i <= skuCount; ++i)
            		{
            			String sku = bundle.getString( "arg" + i);
            			if(sku != null)
            				skuList.add(sku);
            		}
            		// Resetting this makes onProductDetailsLoaded treat the coming response as a
            		// first query, so it sends COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED again.
            		HorqueActivity.this.hasInventory = false;
            		
            		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            		for(String sku : (List<String>)skuList) {
            			QueryProductDetailsParams.Product.Builder prod = QueryProductDetailsParams.Product.newBuilder();
            			prod.setProductId( sku);
            			prod.setProductType( BillingClient.ProductType.INAPP);
            			products.add(prod.build());
            		}
            		
            		QueryProductDetailsParams.Builder queryProductDetailsParams =
            				QueryProductDetailsParams.newBuilder();
        			queryProductDetailsParams.setProductList( products);
            		
            		// The response goes to productDetailsListener and on to
            		// onProductDetailsLoaded, which fills skuDetailsMap.
            		billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
            				productDetailsListener);
            	}
            	else
            	{
            		// Schedules a billing check one second later so a new client gets connected;
            		// this product request itself is not queued again.
            		HorqueActivity.this.messageHandler.enqueueMessage( "VERIFY_GOOGLE_BILLING", 1000L);
            		HorqueActivity.this.logBilling("In-app billing interface in bad state.");
            	}						
			}
			else if (what.equals("COMMERCE_PURCHASE"))
            {
				final String sku = bundle.getString( "arg0");
                // Answers the native caller at once with an empty string; the real outcome comes
                // later as a completed or canceled purchase message.
                NativeBindings.PostNativeResult( "");

                if(HorqueActivity.this.isBillingReady())
            	{
            		HorqueActivity.this.launchPurchaseFlow( sku);
            	}
                else
            	{
            		// Same canceled message and arguments that launchPurchaseFlow sends when its
            		// detail fetch fails.
            		NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", Boolean.valueOf(true), Boolean.valueOf(false));
            	}
		    }
			else if (what.equals("VERIFY_GOOGLE_BILLING"))
            {
				HorqueActivity.this.logBilling("VERIFY_GOOGLE_BILLING");

                // Without a ready client a new one is built; with one, purchases are queried,
                // which does nothing until product details are cached. onResume posts this check
                // on every resume.
                if( HorqueActivity.this.isBillingReady() == false)
            	{
                	HorqueActivity.this.initBilling();
            	}
            	else
            	{
            		HorqueActivity.this.queryPurchases();
            	}
            }
			else if(what.equals("COMMERCE_CONSUME_PURCHASE"))
			{
				HorqueActivity.this.logBilling("COMMERCE_CONSUME_PURCHASE");

				// arg0 is the purchase token, the value sent as the transaction identifier in
				// COMMERCE_PURCHASE_COMPLETED.
				final String transactionIdentifier = bundle.getString("arg0");
				if(HorqueActivity.this.isBillingReady())
				{
					ConsumeParams consumeParams =
							ConsumeParams.newBuilder()
									.setPurchaseToken(transactionIdentifier)
									.build();
					// The outcome only goes to consumeListener, which logs it; no message is sent
					// back to native code.
					billingClient.consumeAsync(consumeParams, HorqueActivity.this.consumeListener);
				}
				else
				{
					HorqueActivity.this.logBilling("can not consume - not connected");
				}
			}
			else if(what.equals("COMMERCE_ACKNOWLEDGE_PURCHASE"))
			{
				HorqueActivity.this.logBilling("COMMERCE_ACKNOWLEDGE_PURCHASE");

				final String transactionIdentifier = bundle.getString("arg0");
				if(HorqueActivity.this.isBillingReady())
				{
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(transactionIdentifier)
									.build();
					// The outcome goes to acknowledgeListener, which only logs it.
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, HorqueActivity.this.acknowledgeListener);
				}
				else
				{
					HorqueActivity.this.logBilling("can not consume - not connected");
				}
			}
			else if (what.equals("SHOW_MESSAGEBOX"))
            {
                // arg0 is the title and arg1 the text; the box cannot be cancelled, so it closes
                // only through a button, which posts 0 for Break and 1 for Skip.
                AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);        
                builder.setTitle(bundle.getString("arg0"));
                builder.setMessage(bundle.getString("arg1"));
                builder.setCancelable(false);
                builder.setPositiveButton("Break", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
						NativeBindings.PostNativeResult( 0);
                    	dialog.dismiss();
                    	HorqueActivity.this.dialogCount--;
                    }
                });
                builder.setNegativeButton("Skip", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
						NativeBindings.PostNativeResult( 1);
                    	dialog.dismiss();
                    	HorqueActivity.this.dialogCount--;
                    }
                });

                Dialog messageBox = builder.create();
				messageBox.setOwnerActivity(HorqueActivity.this);
                messageBox.show();
                // Counted after show and uncounted by each button; showLoadingState opens its
                // dialog only when this count is zero.
                HorqueActivity.this.dialogCount++;
            }
			else if(what.equals("DOWNLOAD_IMAGE"))
			{
				NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", Boolean.valueOf(false), "", "");
			}
			else if (what.equals("SHOW_LOADING_PROGRESS"))
            {
                HorqueActivity.this.showLoadingState();
            }
			else if (what.equals("HIDE_LOADING_PROGRESS"))
            {
                HorqueActivity.this.dismissLoadingDialog();
            }
			else if (what.equals("SHOW_KEYBOARD"))
			{
				// arg0 is the initial text, arg1 the hint, arg2 the maximum length and arg3
				// whether to accept digits only.
				InputFilter[] filters = new InputFilter[2];
	            filters[0] = new InputFilter.LengthFilter(bundle.getInt("arg2"));
	            // If any character of the inserted text is in the list, returning "" drops the
	            // whole insertion; returning null keeps the input. Example: pasting ab"c inserts
	            // nothing.
	            filters[1] = new InputFilter()
	            {
	                @Override
	                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	                {
	                    for(int i=start;i<end;i++)
	                    {
	                        if(source.charAt(i) == '\\' || source.charAt(i) == '"' ||
	                                source.charAt(i) == '\u2022' || source.charAt(i) == '\u00A5' ||
	                                source.charAt(i) == '\u00A3' || source.charAt(i) == '\u20AC' ||
	                                source.charAt(i) == '\n' || source.charAt(i) == '\r')
	                            return "";
	                    }
	                    return null;
	                }
	            };
	            
	            // Overrides onKeyPreIme so the back key is caught before the input method consumes
	            // it.
	            MessageHandler.this.inputField = new EditText(HorqueActivity.this)
	            {
	                public boolean onKeyPreIme (int keyCode, KeyEvent event)
	                {
	                    // Back release cancels the same way as the Cancel button: message,
	                    // dismissal, count decrement and clearing inputDialog.
	                    if (event.getAction()== KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_BACK)
	                    {   
	                        NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
	                        HorqueActivity.this.inputDialog.dismiss();
	                        HorqueActivity.this.dialogCount--;
	                        HorqueActivity.this.inputDialog = null;
	                        return true;
	                    }
	                    else
	                        return super.dispatchKeyEvent(event); 
	                }
	            };
	            MessageHandler.this.inputField.setFilters(filters);

	            // DigitsKeyListener(false, false) accepts unsigned whole numbers only, with no
	            // sign and no decimal point.
	            if(bundle.getBoolean("arg3"))
	            {
	                MessageHandler.this.inputField.setKeyListener(new DigitsKeyListener(false, false));
	            }
	            
	            MessageHandler.this.inputField.setHint(bundle.getString("arg1"));
	            MessageHandler.this.inputField.setText(bundle.getString("arg0"));
	            // Places the cursor after the initial text so typing appends to it.
	            MessageHandler.this.inputField.setSelection(MessageHandler.this.inputField.getText().length());
	            MessageHandler.this.inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
	            MessageHandler.this.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
	            {

	                @Override
	                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	                {
	                    // Completes on Done, IME_NULL or Enter; the null check makes a second
	                    // action after the dialog already closed return false instead of reporting
	                    // twice.
	                    if(((actionId != EditorInfo.IME_ACTION_DONE) && (actionId != EditorInfo.IME_NULL)
	                            && (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
	                            || (HorqueActivity.this.inputDialog == null))
	                    {
	                        return false;
	                    }
	                    NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", MessageHandler.this.inputField.getText().toString());
	                    HorqueActivity.this.inputDialog.dismiss();
	                    HorqueActivity.this.dialogCount--;
	                    HorqueActivity.this.inputDialog = null;
	                    return true;
	                }
	            });

	            AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
	            builder.setView(MessageHandler.this.inputField);
	            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {                   
	                    NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", MessageHandler.this.inputField.getText().toString());
	                    dialog.dismiss();
	                    HorqueActivity.this.dialogCount--;
	                    HorqueActivity.this.inputDialog = null;
	                }
	            });
	            
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
	                    dialog.dismiss();
	                    HorqueActivity.this.dialogCount--;
	                    HorqueActivity.this.inputDialog = null;
	                }
	            });
	            
	            // Kept in a field so onPause and the back handler can close it and send
	            // KEYBOARD_CANCELED.
	            HorqueActivity.this.inputDialog = builder.create();
	            HorqueActivity.this.inputDialog.setOwnerActivity(HorqueActivity.this);
	            // Touches outside do not dismiss it, leaving closing to the buttons, the editor
	            // action, the back handler and onPause, each of which lowers dialogCount.
	            HorqueActivity.this.inputDialog.setCanceledOnTouchOutside(false);
	            HorqueActivity.this.inputDialog.show();
	            HorqueActivity.this.dialogCount++;
			}
			else if (what.equals("DISABLE_IDLE_TIMER"))
			{
				boolean disabled = bundle.getBoolean("arg0");
				// arg0 true keeps the screen on while the game view is showing; false lets it time
				// out.
				HorqueActivity.this.gameView.setKeepScreenOn(disabled);
			}
			else if (what.equals("FINISH"))
			{
				HorqueActivity.this.finish();
			}
			else if (what.equals("START_APK_EXPANSION_DOWNLOAD"))
			{
				HorqueActivity.this.startApkExpansion();
			}
			else
			{
				// Unmatched names go to the BundleListeners in registration order and stop at the
				// first one that returns true; a name nobody handles is only logged.
				boolean handled = false;
				for (int i = 0; !handled && (i < HorqueActivity.this.bundleListeners.size()); ++i)
				{
					handled = ((BundleListener) HorqueActivity.this.bundleListeners.get(i)).handleBundle( bundle);
				}
				if(handled == false)
					Log.e("Horque", "<<< ProcessBundle >>> what: " + what + " was not consumed!");
			}
		}

		/**
		 * Arguments are stored by position with their type. Example: ("X", 0, "a", 5, true) gives
		 * arg0 "a", arg1 5 and arg2 true; an argument of any other type is logged and its key left
		 * absent while later positions keep their numbers.
		 */
		public void enqueueMessage(String what, long delay, Object... arguments)
		{
			Bundle bundle = new Bundle();
			bundle.putLong("postTime", SystemClock.elapsedRealtime());
			bundle.putString("what", what);
			bundle.putLong("delay", delay);
			for (int i = 0; i < arguments.length; i++)
			{
				if ((arguments[i] instanceof String))
					bundle.putString("arg" + i, (String) arguments[i]);
				else if ((arguments[i] instanceof Integer))
					bundle.putInt("arg" + i, ((Integer) arguments[i]).intValue());
				else if ((arguments[i] instanceof Float))
					bundle.putFloat("arg" + i, ((Float) arguments[i]).floatValue());
				else if ((arguments[i] instanceof Boolean))
					bundle.putBoolean("arg" + i, ((Boolean) arguments[i]).booleanValue());
				else if ((arguments[i] instanceof byte[]))
					bundle.putByteArray("arg" + i, ((byte[]) arguments[i]));
				else
					Log.e("Horque", "PostMessage(): Message: " + what + " argument: " + i + " type not suppoted.");
			}
			int messageId;
			// Id assignment and insertion share the lock because postMessage can call this from
			// any thread while the main thread removes bundles.
			synchronized (this)
			{
				messageId = nextMessageId++;
				pendingMessages.put(messageId, bundle);
			}
			// The delay is also stored in the bundle, so processDueMessages can run the bundle
			// before this Message is delivered.
			sendMessageDelayed(obtainMessage(messageId), delay);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = null;
			synchronized (this)
			{
				// msg.what is boxed to an Integer to match the keys; a missing key means
				// processDueMessages already ran the bundle, so nothing happens.
				if (pendingMessages.containsKey(msg.what))
				{
					bundle = (Bundle) pendingMessages.get(msg.what);
					pendingMessages.remove(Integer.valueOf(msg.what));
				}
			}
			if (bundle != null)
			{
				processBundle(bundle);
			}
		}
	}
	
    /**
     * Returns Build.SERIAL unless GetOS reports a version starting with "2.2"; an exception or
     * null gives "".
     */
    private String getDeviceSerial()
    {
        String serial = null;
        if(NativeBindings.GetOS().startsWith("2.2") == false)
        {
            try
            {
                serial = Build.SERIAL;
            }
            catch (Exception e)
            {
                serial = null;
            }
        }
        return(serial == null) ? "" : serial;
    }
    
    private String getTelephonyDeviceId()
    {
    	return "";
    }

    /**
     * Sums file lengths recursively; a null directory or a null result from listFiles counts as 0
     * bytes.
     */
    private static long getDirectorySize(File dir)
    {
        long size = 0;
        if (dir == null)
            return 0;
        
        File[] children = dir.listFiles();
        if (children == null)
            return 0;
        
        for (int i=0; i<children.length; i++)
        {
            if (children[i].isDirectory())
                size += getDirectorySize(children[i]);
            else
                size += children[i].length();
        }
        return size;
    }
    
    /**
     * Multiplies as long values; for example 1,000,000 blocks of 4096 bytes is 4,096,000,000,
     * which is above Integer.MAX_VALUE.
     */
    private static long getAvailableStorage()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
       
        return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    }
    
    private String getUserName()
    {
        return "";
    }
    
    /**
     * Receives the outcome of launchBillingFlow. USER_CANCELED sends a canceled message with
     * (false, false), any other failure (true, false), and OK resolves the purchases with
     * acknowledgeAnyway false, so purchases already acknowledged are skipped.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List list) {
  		  String res = getBillingResultName( billingResult);						
  		  logBilling("error:" + res);
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
            							  logBilling(res);
                NativeBindings.SendNativeMessage( "COMMERCE_PURCHASE_CANCELED", false, false);
    		}
		  else if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		  {
			  logBilling(res);
			  NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", true, false);
		  }
		  else
		  {
			  resolvePurchases( list, false);
		  }
		}
    };

    /**
     * Handles the product-info requests made by COMMERCE_PRODUCT_INFO_REQUEST; errors are only
     * logged and leave skuDetailsMap unchanged.
     */
    ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener()
    {
        public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult results)
        {
            // Is it a failure?
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                String res = getBillingResultName(result);
                logBilling("In-app billing inventory query error: " + res);
            }
            else
            {
                logBilling("Query inventory was successful.");
                onProductDetailsLoaded(results.getProductDetailsList());
            }
        }
    };
    
    /**
     * Maps billing response codes to names for the billing log; any code not listed becomes
     * "Unknown".
     */
    public String getBillingResultName(BillingResult result)
    {
        int responseCode = result.getResponseCode();
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK:
                return "Ok";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            default:
                return "Unknown";
        }
    }
    
    /**
     * Created in the first initBilling and kept across later ones; resolvePurchases looks up each
     * purchased product id here.
     */
    private Map skuDetailsMap = null;
    /**
     * Maps each purchase token to the purchase time last recorded for it, for isDuplicatePurchase.
     */
    private Map purchaseTimeMap = new HashMap();

    /**
     * A billing flow needs ProductDetails, so the product is fetched first and cached in
     * skuDetailsMap, where resolvePurchases will look it up; the purchase result then arrives in
     * purchasesUpdatedListener.
     */
    public void launchPurchaseFlow(final String sku)
    {
        logBilling("launching purchase flow");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		QueryProductDetailsParams.Product.Builder prod = QueryProductDetailsParams.Product.newBuilder();
		prod.setProductId( sku);
		prod.setProductType( BillingClient.ProductType.INAPP);
		productList.add(prod.build());

		QueryProductDetailsParams.Builder queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder();
		queryProductDetailsParams.setProductList( productList);

		billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), new ProductDetailsResponseListener()
        {
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult results)
            {
                String res = getBillingResultName(result);
                logBilling("pre purchase sky fetch status: " + res);

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    logBilling("can not purchase - billing not ready or callback failed");
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", Boolean.valueOf(true), Boolean.valueOf(false));
                }
                else
                {
					List<ProductDetails> productDetailsList =
							results.getProductDetailsList();
                    // An empty list means the store returned no details for the id, so the
                    // purchase is reported canceled with (true, false).
                    if (productDetailsList.isEmpty())
                    {
                        logBilling("empty sku details list");
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", Boolean.valueOf(true), Boolean.valueOf(false));
                    }
                    else {

						final ProductDetails sku = productDetailsList.get(0);
						skuDetailsMap.put(sku.getProductId(), sku);

						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
								new ArrayList<>();
						// Every returned detail is added to the flow, though only one product was
						// requested.
						for( ProductDetails skuDetail : productDetailsList) {
							BillingFlowParams.ProductDetailsParams productDetailsParams =
									BillingFlowParams.ProductDetailsParams.newBuilder()
											.setProductDetails(skuDetail)
											.build();

							productDetailsParamsList.add(productDetailsParams);
						}
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.build();

						// In-app products carry their price in the one-time offer details, which
						// is where the logged price comes from.
						logBilling("Purchase: " + sku.getProductId() + " price:" + sku.getOneTimePurchaseOfferDetails().getFormattedPrice());

						billingClient.launchBillingFlow(HorqueActivity.this, billingFlowParams);
					}
                }
            }
        });
    }
    
    
    /* PurchasesResponseListener implementation ************************************************ */
    /**
	 * Receives the results of the purchase queries started in queryPurchases().
	 */
	@Override
	public void onQueryPurchasesResponse(BillingResult result, List list) {
	    // A failed query is dropped without any message to native code.
	    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	        resolvePurchases(list, true);
	    }
	}

	/**
	 * Two seconds, compared against the store's purchase times in milliseconds.
	 */
	private long DUPLICATE_PURCHASE_THRESHOLD_MILLIS = 2000;

	// A token seen again within the threshold of its last purchase time counts as a duplicate.
	private boolean isDuplicatePurchase(Purchase purchase)
    {
	    String token = purchase.getPurchaseToken();
        long newTime = purchase.getPurchaseTime();
        if (purchaseTimeMap.containsKey(token))
        {
            long existingTime = (long) purchaseTimeMap.get(token);
            // Example: token recorded with time 1000 and seen again with time 1000 gives 0 <=
            // 2000, a duplicate; time 4000 gives 3000, so it counts as new and its time replaces
            // the stored one.
            if ((newTime - existingTime) <= DUPLICATE_PURCHASE_THRESHOLD_MILLIS)
                return true;
        }
        purchaseTimeMap.put(token, newTime);
        return false;
    }
	
	/**
	 * Walks every product of every purchase; only PURCHASED ones can be reported.
	 * acknowledgeAnyway is true from purchase queries and false from purchasesUpdatedListener.
	 */
	void resolvePurchases(List list, boolean acknowledgeAnyway)
    {
        Log.d("Horque", "***************Resolve Purchases: " + acknowledgeAnyway);
	    for(Purchase purchase : (List<Purchase>)list)
	    {
	        for(String sku : (List<String>)purchase.getProducts())
	        {
	            Log.d("Horque", "***************Purchase: " + purchase + ", sku: " + sku + ", state: " + purchase.getPurchaseState());
	            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
	            {
	                Log.d("Horque", "***************PURCHASED");
	                ProductDetails details = (ProductDetails)skuDetailsMap.get(sku);
                    Log.d("Horque", "***************COMMERCE_PURCHASE_COMPLETED1");
                    // Forced only for in-app products reached through a query, so acknowledged
                    // in-app purchases found there are reported again.
                    boolean forceAcknowledge = (BillingClient.ProductType.INAPP.equals(details.getProductType()) && acknowledgeAnyway);
                    Log.d("Horque", "***************ACKNOWLEDGE ANYWAY: " + "inapp" + " == " + details.getProductType() + " && " + acknowledgeAnyway + " == " + forceAcknowledge);
				  String transactionIdentifier = purchase.getPurchaseToken();
                    // Called before the decision, so the token's time is recorded even when the
                    // purchase is then ignored as acknowledged. Example: an acknowledged purchase
                    // from purchasesUpdatedListener is ignored; the same product from a query is
                    // reported unless its token is a duplicate.
                    boolean isDuplicate = isDuplicatePurchase(purchase);
                    if((purchase.isAcknowledged() && forceAcknowledge == false) || (isDuplicate))
	                {
	                    Log.d("Horque", "***************ignoring");
	                }
	                else
	                {
	                    Log.d("Horque", "***************COMMERCE_PURCHASE_COMPLETED1.5");
	                    // Sends the product id, purchase token, raw purchase JSON and signature to
	                    // native code.
	                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED",
	                            sku, transactionIdentifier, purchase.getOriginalJson(), purchase.getSignature());
	                }
	                Log.d("Horque", "***************COMMERCE_PURCHASE_COMPLETED2");
			  }
			  else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
			  {
				  Log.d("Horque", "***************PENDING");
			  }
           }
        }
    }
    
    /**
     * Does nothing while no product details are cached, since resolvePurchases looks up every
     * purchased product in skuDetailsMap; otherwise issues two separate queries, in-app and
     * subscriptions, each answered in onQueryPurchasesResponse.
     */
    void queryPurchases()
    {
        if(skuDetailsMap.size() == 0)
            return;
        logBilling("Querying purchases");
        {
            QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
            queryPurchasesParams.setProductType(BillingClient.ProductType.INAPP);
            billingClient.queryPurchasesAsync(queryPurchasesParams.build(), this);
        }

        {
            QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
            queryPurchasesParams.setProductType(BillingClient.ProductType.SUBS);
            billingClient.queryPurchasesAsync(queryPurchasesParams.build(), this);
        }
    }
    
    /**
     * Builds a new client on each call while keeping skuDetailsMap. The connection starts
     * asynchronously, so isBillingReady stays false until setup finishes and requests made
     * meanwhile take their not-ready branches. Pending one-time purchases and automatic
     * reconnection are enabled.
     */
    public void initBilling()
    {
        if(skuDetailsMap == null)
            skuDetailsMap = new HashMap();

        billingClient = BillingClient.newBuilder(this)
            .setListener( purchasesUpdatedListener)
            .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
            .enableAutoServiceReconnection()
            .build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                String res = HorqueActivity.this.getBillingResultName(result);
                HorqueActivity.this.logBilling("In-app billing initialization result: " + res);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    /**
     * Creates the list on first use; the same listener can be added more than once.
     */
    public void addBundleListener(BundleListener listener)
    {
        if(this.bundleListeners == null)
        {
            bundleListeners = new ArrayList();
        }
        bundleListeners.add(listener);
    }

    public void removeBundleListener(BundleListener listener)
    {
        if( bundleListeners != null)
            bundleListeners.remove( listener);
    }
    
    /**
     * Merges every detail into skuDetailsMap. Product info goes to native code only when this
     * response sets hasInventory from false to true; later responses only update the cache. The
     * message carries id, title and price for every cached product, so two products give six
     * strings, and purchases are queried once the map is filled.
     */
    public void onProductDetailsLoaded(List list)
    {
        List skuData = new ArrayList();
        
        // Captured before the loop, because the loop sets hasInventory as soon as one in-app
        // product arrives.
        boolean firstQuery = (hasInventory == false);

        for (ProductDetails detail : (List<ProductDetails>)list)
        {
            logBilling("Sku Detail: " + detail.getProductId() + " price:" + detail.getOneTimePurchaseOfferDetails().getFormattedPrice());

            if ( detail.getProductType().equals( BillingClient.ProductType.INAPP))
            {
                if( hasInventory == false)
                    logBilling( "received purchase inventory");
                hasInventory = true;
            }
            skuDetailsMap.put(detail.getProductId(), detail);
        }
        
        if (hasInventory && firstQuery)
        {
            
            for (ProductDetails detail : (Collection<ProductDetails>)this.skuDetailsMap.values())
            {
                skuData.add(detail.getProductId());
                skuData.add(detail.getTitle());
                skuData.add(detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
            }
            
            String[] skuDataArray = new String[skuData.size()];
            skuDataArray = (String[]) skuData.toArray(skuDataArray);
            NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", skuDataArray);

            queryPurchases();

            logBilling( "Initial inventory query finished; enabling main UI.");
        }
    }
    
    /**
     * Only logs the consume outcome with the purchase token.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener()
    {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String s)
        {
            String res = getBillingResultName(billingResult);
            logBilling("Consumption finished. Purchase: " + s + ", result: " + res);
        }
    };

    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            String res = getBillingResultName(billingResult);
            logBilling("Acknowledged finished. result: " + res);
        }
    };
        
    /**
     * Set while an email chooser is open and read by onResume.
     */
    private boolean emailReturnPending = false;
    
    /**
     * Bridge objects created per activity instance and driven only by the lifecycle calls
     * forwarded below.
     */
    private LevelPlayAdsBridge levelPlayAdsBridge = new LevelPlayAdsBridge();
    private HeliosBridge heliosBridge = new HeliosBridge();
    private GameView gameView = null;
    /**
     * Public container for the game view; in-app web views are added on top of it and removed on
     * back.
     */
    public FrameLayout rootLayout = null;
    private LoadingDialog loadingDialog = null;
    /**
     * Created in startApkExpansion on the calling thread, so license callbacks post their results
     * to that thread's looper.
     */
    private Handler uiHandler;
    private MessageHandler messageHandler = null;
    private AlertDialog inputDialog = null;
    private ArrayList bundleListeners = null;
    /**
     * Number of dialogs this activity has open: each show adds one and each closing path subtracts
     * one.
     */
    private int dialogCount = 0;
    /**
     * Volatile because billing callbacks and the main thread both read and write it.
     */
    private volatile boolean hasInventory = false;
    private ActivityResultBridge activityResultBridge = new ActivityResultBridge();
    private SessionBridge sessionBridge = new SessionBridge();
    private SingularBridge singularBridge = new SingularBridge();
    
    /**
     * Both accessors synchronize on the class; postMessage and waitForLock read the field
     * directly.
     */
    static public synchronized HorqueActivity getActivityInstance()
    {
        return HorqueActivity.activityInstance;
    }
    
    static public synchronized void setActivityInstance(HorqueActivity activity)
    {
        HorqueActivity.activityInstance = activity;
    }
    
    /**
     * Returns at once; a caller should call releaseLock only after it got true, since
     * ReentrantLock.unlock from a thread that does not hold it throws
     * IllegalMonitorStateException.
     */
    static public boolean tryAcquireLock()
    {
        return HorqueActivity.activityLock.tryLock(); 
    }
    
    static public void releaseLock()
    {
        HorqueActivity.activityLock.unlock();
    }
    
    // Spins until the lock is taken. On the main thread, due messages run while waiting; another
    // thread leaves them to the main thread, since they use dialogs and views.
    static public void waitForLock()
    {
        while(HorqueActivity.activityLock.tryLock() == false)
        {
            if(HorqueActivity.activityInstance != null && Looper.myLooper() == Looper.getMainLooper())
                HorqueActivity.activityInstance.messageHandler.processDueMessages();
            Thread.yield();
        }
    }
    
    /**
     * Callable from any thread; between onDestroy and the next onCreate there is no instance, and
     * the message is dropped with a warning.
     */
    static public void postMessage(String what, long delay, Object ... data)
    {
        if (HorqueActivity.activityInstance != null)
        {
            HorqueActivity.activityInstance.messageHandler.enqueueMessage(what, delay, data);
        }
        else
        {
            Log.w("Horque", "No activity to recieve message: " + what);
        }
    }
    
    static public boolean isGameReady()
    {
        return HorqueActivity.gameReady.get();
    }
    
    /**
     * Settings.Secure.ANDROID_ID, with null returned as "".
     */
    private String getAndroidId()
    {
        String androidId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID);
        return(androidId == null) ? "" : androidId;
    }
    
    /**
     * True only when a client exists and reports itself ready; nulled after onDestroy.
     */
    public boolean isBillingReady()
    {
    	if(this.billingClient != null && this.billingClient.isReady())
    		return true;
    	return false;
    }
    
    /**
     * Runs from processBundle on the main thread, so uiHandler binds to the main looper before the
     * license check starts.
     */
    public void startApkExpansion()
    {
    	uiHandler = new Handler();
    	startExpansionDownload();
    }

    /**
     * Falls back to "?" when the package cannot be found.
     */
    private String getAppVersion()
    {
        String appVersion = "";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            appVersion = "?";
            e.printStackTrace();
        }
        return appVersion;
    }
    
    /**
     * Returns "" when there is no WifiManager or the reported address is null.
     */
    private String getMacAddress()
    {
        String macAddress = "";
        WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService( Context.WIFI_SERVICE);

        if( wifiMan != null)
        {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddress = wifiInf.getMacAddress();
        }
        if( macAddress == null)
        {
            macAddress = "";
        }
        return macAddress;
    }
    
    /**
     * Each call runs on a new thread; requestId ties every chunk and the completion call to one
     * native request. The URL is address + "/" + file. If HTTPPostData refuses a chunk, the thread
     * returns without HTTPPostComplete; otherwise HTTPPostComplete always runs with the error flag
     * and extendedError.
     */
    static public void sendHttpRequest( final long requestId, final String webAddress, final String webFile, final String requestType, final byte[] postData)
    {
        Runnable job = new Runnable()
        {
            public void run()
            {
                HttpURLConnection urlConnection = null;
                OutputStream out = null;
                InputStream in = null;
                boolean error = false;
                int extendedError = 0;
                try
                {
                    String url = webAddress + "/" + webFile;
                    Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO [" + (webAddress) + "] [" + (webFile) + "]");
                    
                    URL requestUrl = new URL( url);
                    
                    urlConnection = (HttpURLConnection) requestUrl.openConnection();

                    urlConnection.setDoInput(true);
                    // 300000 ms is five minutes for both the connect and read timeouts.
                    urlConnection.setReadTimeout(300000);
                    urlConnection.setConnectTimeout(300000);
                    
                    // Fixed identifying headers sent with every request, GET or POST.
                    urlConnection.setRequestProperty("BigWin-Version", "4.1.7");
                    urlConnection.setRequestProperty("BigWin-Name", "bigwinsoccer");
                    urlConnection.setRequestProperty("BigWin-Vendor", "GooglePlay");
                    urlConnection.setRequestProperty("BigWin-Platform", "Android");
                    urlConnection.setRequestProperty("User-Agent", "bigwinsoccer/" + "4.1.7" + "/google");
                    urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    
                    // Only the exact string "POST" sends a body; any other request type is sent
                    // without one.
                    boolean post = requestType.equals("POST");
	                  
                    if (post)
                    {
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        out = urlConnection.getOutputStream();
                        // The body is written before connect and getResponseCode, which send the
                        // request.
                        out.write(postData);
                    }
                    urlConnection.connect();
                    int response = urlConnection.getResponseCode();
                    // extendedError holds the HTTP status from here on; a timeout replaces it with
                    // 703, and other exceptions keep whatever value it had, 0 if no status
                    // arrived.
                    extendedError = response;
                    if (!post)
                    {
                        // Follows a single 301 or 302 for non-POST requests by opening the
                        // Location URL; a redirect from that second connection is not followed.
                        if ((response == HttpURLConnection.HTTP_MOVED_PERM) || (response == HttpURLConnection.HTTP_MOVED_TEMP))
                        {
                            String location = urlConnection.getHeaderField("Location");
                            URL url2 = new URL(location);
                            urlConnection = (HttpURLConnection) url2.openConnection();
                        }
                    }
                    
                    String encoding = urlConnection.getContentEncoding();
                    
                    // Only the exact "gzip" and "deflate" encodings that the request accepts are
                    // decompressed. Any other encoding is passed through unchanged.
                    if ((encoding != null) && (encoding.equals("gzip")))
                        in = new GZIPInputStream(new BufferedInputStream(urlConnection.getInputStream()));
                    else if ((encoding != null) && (encoding.equals("deflate")))
                        in = new InflaterInputStream(new BufferedInputStream(urlConnection.getInputStream()));
                    else
                        in = urlConnection.getInputStream();
                    
                    // Reads 8192-byte chunks until read returns -1 (or 0), handing each to native
                    // code as it arrives.
                    byte[] buffer = new byte[8192];
                    int numRead = in.read(buffer);
                    while (numRead > 0)
                    {
                        // A false return from native code stops the transfer: streams are closed
                        // and no completion is reported.
                        boolean success = NativeBindings.HTTPPostData(requestId, buffer, numRead);
                        if (success == false)
                        {
                            urlConnection.disconnect();
                            in.close();
                            if (out != null)
                                out.close();
                            return;
                        }
                        numRead = in.read(buffer);
                    }
                }
                catch (SocketTimeoutException socketEx)
                {
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (socketEx.getMessage() != null ? socketEx.getMessage() : "NULL EXCEPTION"));
                    socketEx.printStackTrace();
                    error = true;
                    extendedError = 703; 
                }
                catch (Exception e)
                {
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                }
                
                // Cleanup runs after both success and caught exceptions; failures while closing
                // are ignored so the completion call is still made.
                try
                {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                }
                catch (Exception ignored)
                {
                }
                Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + error + ", " + extendedError);
                // Tells native code the request ended, with error true after any caught exception.
                NativeBindings.HTTPPostComplete(requestId, error, extendedError);
            }
        };
        Thread t = new Thread(job);
        t.start();
    }
    
    /**
     * An empty part is replaced by "0". getTelephonyDeviceId returns "", so the hashed string is "0" plus
     * the MAC address, or "00" when that is also empty.
     */
    private String computeHardwareHash()
    {
        String identity = getTelephonyDeviceId();
        if ((identity == null) || (identity.length() <= 0))
        {
            identity = "0";
        }
        String macId = getMacAddress();
        if ((macId == null) || (macId.length() <= 0))
        {
            macId = "0";
        }
        identity = identity + macId;
        return NativeBindings.GetMD5(identity);
    }
    
    /**
     * Opens the loading dialog only when no other dialog is open and native code has loading work.
     * While another dialog is open, it re-enqueues itself with no delay and keeps retrying until
     * the count reaches zero. Example: message box open, count 1, retry; after Break the count is
     * 0 and the dialog opens if loading is still running.
     */
    private void showLoadingState()
    {
        if (this.dialogCount == 0)
        {
            if (NativeBindings.GetLoadingAdjunctCount().intValue() > 0)
            {
            	this.loadingDialog = LoadingDialog.open(HorqueActivity.this);
                this.dialogCount++;
            }
        }
        else
        {
            if (this.loadingDialog == null)
            {
                messageHandler.enqueueMessage("SHOW_LOADING_PROGRESS", 0L);
            }
            
        } 
    }
    
    /**
     * Null-safe, so HIDE_LOADING_PROGRESS and onDestroy can both call it without
     * double-decrementing dialogCount.
     */
    private void dismissLoadingDialog()
    {
        if (HorqueActivity.this.loadingDialog != null)
        {
        	HorqueActivity.this.loadingDialog.dismiss();
        	HorqueActivity.this.loadingDialog = null;
        	HorqueActivity.this.dialogCount--;
        }
    }
    
    /**
     * Regaining focus, for example after a dialog closes, reapplies the immersive flags and asks
     * native code to resume audio.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            hideSystemUi();
            NativeBindings.SendNativeMessage("RESUME_AUDIO");
        }
    }
    
    /**
     * Immersive sticky mode hides the status and navigation bars while the layout keeps its
     * full-screen size.
     */
    private void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    /**
     * The result goes to the bridge first, then to the FragmentActivity base class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		this.activityResultBridge.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onLowMemory() {
	}
    
    /**
     * Back is handed to native code as TOUCH_BACK instead of finishing the activity.
     */
    public void onBackPressed()
    {
        NativeBindings.SendNativeMessage("TOUCH_BACK");
    }
    
    /**
     * Order matters: the deep link is stored before NativeBindings.Init so native code can read it
     * at startup, and the instance is set before the bridges and views are created. If the storage
     * check fails, onCreate returns before the asset copy and loading dialog, and gameReady stays
     * false.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
        {
            Uri data = intent.getData();
            if (data != null)
            {
                // StringBuffer.delete clamps the end to the length, so the extra 1 is harmless
                // and the buffer is emptied before the new URI is stored.
                NativeBindings.deepLinkBuffer.delete(0, NativeBindings.deepLinkBuffer.length() + 1);
                NativeBindings.deepLinkBuffer.append(data.toString());
            }
        }
        
        // Captured because firstLaunch is cleared before the asset-copy decision further down.
        boolean wasFirstLaunch = firstLaunch;
        if (wasFirstLaunch)
        {
            initNativeBindings();
            NativeBindings.Init();
            firstLaunch = false;
        }
        setActivityInstance(this);
        storageReady = false;
        updateGameReady();
        this.messageHandler = new MessageHandler();

        hideSystemUi();

        initBilling();

        heliosBridge.onCreate(HorqueActivity.this);

        singularBridge.onCreate(HorqueActivity.this);

        activityResultBridge.onCreate(HorqueActivity.this, savedInstanceState);

        sessionBridge.onCreate(HorqueActivity.this);

        levelPlayAdsBridge.onCreate(HorqueActivity.this);

        gameView = new GameView(this);
        this.rootLayout = new FrameLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout.addView(gameView);
        this.rootLayout.setKeepScreenOn(false);
        setContentView(rootLayout, params);

        if( this.checkExternalStorage() == false)
            return;
        
        if(wasFirstLaunch)
        {
	        // Balanced by EndLoadingAdjunct in AssetCopyTask.onPostExecute; showLoadingState opens
	        // its dialog only while such loading work is counted.
	        NativeBindings.StartLoadingAdjunct(true);
	        // The three asset names are copied as name.mp3 to name.hha in external files.
	        new AssetCopyTask().execute(new String[] {"scripts", "content", "extra_app_data"});
        }
        
        showLoadingState();
    }
    
    /**
     * 209715200 is 200 times the 1048576 bytes per MB used in the message. Space the app already
     * uses in its external files and cache counts toward the need. Example: 150 MB free and 80 MB
     * used needs 120 MB and passes; 50 MB free with 80 MB used reports "70.00MB more required".
     */
    private boolean checkExternalStorage()
    {
        final String ALERT_TITLE = "Error";
        final String ALERT_BUTTON = "Exit";
        final long REQUIRED_STORAGE = 209715200L;
        
        String alertMessage = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            alertMessage = "External storage not available, please ensure external storage is mounted.";
        }
        else
        {
            long availableStorage = getAvailableStorage();
            if (availableStorage >= REQUIRED_STORAGE)
            {
                alertMessage = null;
            }
            else
            {
                long missingStorage = REQUIRED_STORAGE;
                
                    missingStorage -= (getDirectorySize(getExternalFilesDir(null)) + getDirectorySize(getExternalCacheDir()));
                
                if (availableStorage < missingStorage)
                {
                    alertMessage = "Insufficient external storage space available, " + String.format("%.2f", ((missingStorage - availableStorage) / 1048576F)) + "MB more required";
                }
            }
        }
        // A failed check shows a dialog that cannot be cancelled, whose only button finishes the
        // activity.
        if (alertMessage != null)
        {
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
            confirmDialogBuilder.setTitle(ALERT_TITLE);
            confirmDialogBuilder.setMessage(alertMessage);
            confirmDialogBuilder.setCancelable(false);
            confirmDialogBuilder.setNeutralButton(ALERT_BUTTON, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    HorqueActivity.this.dialogCount--;
                    HorqueActivity.this.finish();
                }
            });
            Dialog confirmDialog = confirmDialogBuilder.create();
            confirmDialog.setOwnerActivity(this);
            confirmDialog.show();
            this.dialogCount++;
            storageReady = false;
            updateGameReady();
        }
        else
        {
        	storageReady = true;
            updateGameReady();
        }
        return storageReady;
    }
    
    /**
     * The instance is cleared first so postMessage drops new requests; bundles already due are
     * then run, and the billing connection is ended last.
     */
    protected void onDestroy()
    {
        setActivityInstance(null);
        messageHandler.processDueMessages();
        singularBridge.onDestroy();
        heliosBridge.onDestroy();
        activityResultBridge.onDestroy();
        sessionBridge.onDestroy();
        levelPlayAdsBridge.onDestroy();
        dismissLoadingDialog();
        if(billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }
    
    /**
     * An open keyboard dialog is closed with KEYBOARD_CANCELED, just like its Cancel button, so
     * native code never waits on a dialog that is gone.
     */
    protected void onPause()
    {
        if (inputDialog != null)
        {
            NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
            inputDialog.dismiss();
            dialogCount--;
            inputDialog = null;
        }
	    gameView.pauseView();
        sessionBridge.onPause();
	    activityResultBridge.onPause();
	    levelPlayAdsBridge.onPause();
        heliosBridge.onPause();
        super.onPause();        
    }
    
    /**
     * While the activity is running, a new deep link goes to native code as a message rather than
     * through deepLinkBuffer.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("Horque", ">>>>>>>>>> HorqueActivity.onNewIntent");
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null)
            NativeBindings.SendNativeMessage("PROCESS_DEEPLINK", intent.getData().toString());
    }
    
    @Override
    protected void onRestart()
    {
	    activityResultBridge.onRestart();
        super.onRestart();
    }
    
    /**
     * Reports a pending email return, then schedules a billing check one second later on every
     * resume.
     */
    protected void onResume()
    {
        super.onResume();
        sessionBridge.onResume();
	    activityResultBridge.onResume();
        heliosBridge.onResume();
	    levelPlayAdsBridge.onResume();
        if (emailReturnPending)
        {
            NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", Boolean.valueOf(true));
            emailReturnPending = false;
        }
        
        messageHandler.enqueueMessage("VERIFY_GOOGLE_BILLING", 1000);
        gameView.resumeView();
    }

    /**
     * audioDevice is the static instance created on the first launch of the process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        audioDevice.start();
        sessionBridge.onStart();
    }

    @Override
    protected void onStop() {
        sessionBridge.onStop();
	    activityResultBridge.onStop();
	    audioDevice.stop();
        super.onStop();
    }

    /**
     * Fills the static NativeBindings fields that NativeBindings.Init reads, once per process;
     * unavailable directories become "". The advertising id is written later by a background
     * thread, so it is still "" right after this method returns.
     */
    private void initNativeBindings()
    {
        NativeBindings.internalDir = getFilesDir() != null ? getFilesDir().getAbsolutePath() : "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            NativeBindings.externalDir = getExternalFilesDir(null) != null ? getExternalFilesDir(null).getAbsolutePath() : "";
            NativeBindings.externalCacheDir = getExternalCacheDir() != null ? getExternalCacheDir().getAbsolutePath() : "";
        }
        else
        {
            NativeBindings.externalDir = "";
            NativeBindings.externalCacheDir = "";
        }

        // Uses the default locale's string form, or "en" when there is none.
        NativeBindings.language = Locale.getDefault() != null ? Locale.getDefault().toString() : "en";
        NativeBindings.deviceId = computeHardwareHash();
        NativeBindings.deviceMac = getMacAddress();
        NativeBindings.deviceSerial = getDeviceSerial();
        NativeBindings.androidId = getAndroidId();
        NativeBindings.imei = "";
        NativeBindings.appVersion = getAppVersion();
        NativeBindings.userName = getUserName();
        NativeBindings.gcmRegId = "";
        NativeBindings.googleAdvertisingId = "";
        
        fetchAdvertisingId();

        audioDevice = new FMODAudioDevice();
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so it
     * runs on its own thread; on failure the id stays "".
     */
    private void fetchAdvertisingId()
    {
        Runnable job = new Runnable()
        {
            public void run()
            {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    String id = adInfo.getId();
                    boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    NativeBindings.googleAdvertisingId = id;
                    Log.v("GoogleAID", "Google Advertising ID is " + id);
                    Log.v("GoogleAID", "Limited ad tracking? " + isLAT);
                }
                catch (Exception e)
                {
                    Log.v("GoogleAID", e.getMessage());
                }
            }
        };
        
        Thread thread = new Thread(job);
        thread.start();
    }

    private void logBilling(String msg) {
    }

    /**
     * Called after each change to either flag so gameReady always matches storageReady &&
     * expansionReady.
     */
    private void updateGameReady()
    {
        HorqueActivity.gameReady.set(storageReady && expansionReady);
    }
    
    /**
     * On success, the downloader activity opens only if some expansion files are missing, with
     * sDownloadStarted false; otherwise the service is told the files exist. On failure it opens
     * with sDownloadStarted true.
     */
    private void onExpansionDownloadResult(boolean success)
    {
        if (success)
        {
            if(HorqueAPKExpansionDownloaderService.areAllFilesPresent(this) == false)
            {
                HorqueAPKExpansionDownloaderService.sDownloadStarted = false;
                startActivity(new Intent(this, HorqueAPKExpansionDownloaderActivity.class));
            }
            else
            {
                HorqueAPKExpansionDownloaderService.sendFilesAvailable(this);
            }
        }
        else
        {
            HorqueAPKExpansionDownloaderService.sDownloadStarted = true;
            startActivity(new Intent(this, HorqueAPKExpansionDownloaderActivity.class));
        }
    }

    /**
     * Runs a license check whose policy is salted with the package name and device id and reset
     * before verifying. Every outcome is posted through uiHandler to onExpansionDownloadResult.
     */
    private void startExpansionDownload()
    {
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        license.ExpansionPolicy expansionHandler = new license.ExpansionPolicy(this, new license.SaltedObfuscator(HorqueAPKExpansionDownloaderService.getSalt(), getPackageName(), android_id));

        expansionHandler.reset();

        license.LicenseVerifier verifier = new license.LicenseVerifier(this, expansionHandler, HorqueAPKExpansionDownloaderService.getBase64PublicKey());

        verifier.verify(new license.LicenseCallback()
        {
           public void onAllowed(int appResult)
           {
              // When allowed, each expansion file with a non-null name is added with its size to
              // the service's list before success is posted.
              int fileCount = expansionHandler.getExpansionFileCount();

              if(fileCount != 0)
              {
                  for(int i = 0; i < fileCount; ++i)
                  {
                      String xFileName = expansionHandler.getExpansionFileName(i);
                      if(xFileName != null)
                      {
                      	HorqueAPKExpansionDownloaderService.ExpansionFile df = new HorqueAPKExpansionDownloaderService.ExpansionFile(
                                  xFileName, expansionHandler.getExpansionFileSize(i));
                          
                          HorqueAPKExpansionDownloaderService.expansionFiles.add(df);
                      }
                  }
              }

              uiHandler.post(new Runnable()
              {
                  @Override
                  public void run()
                  {
                      onExpansionDownloadResult(true);
                  }
              });
           }

            @Override
            public void onDenied(int installResult) {
                // A denial code of 3 is handled as success; every other denial code, and any
                // error, is handled as failure.
                if (installResult == 3) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            onExpansionDownloadResult(true);
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            onExpansionDownloadResult(false);
                        }
                    });
                }
            }

            @Override
            public void onError(int links) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        onExpansionDownloadResult(false);
                    }
                });
            }
       });
    }
}
