/*
 * Main screen that links a local folder to a folder on one of several cloud backends, and
 * schedules repeated downloads from the cloud folder into the local one. Folder choices come back
 * from chooser activities through onActivityResult and are saved in the app's private
 * SharedPreferences. onStart reads them back into the m-prefixed fields, which scheduleAlarm
 * passes to AlarmScheduler. Whether the download switch may be used depends on the chain of
 * billing queries: queryPurchases, then onInAppPurchasesQueried, onSubsPurchasesQueried,
 * maybeStartSubscribe and finally updateSubscriptionState. Two broadcast receivers, registered in
 * onStart and unregistered in onStop, feed progress lines into the activity log.
 */
package com.galmelin.drivedownload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import storage.StorageVolumes;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galmelin.btsdirectorychooser.DirectoryChooserActivity;
import com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity;
import com.galmelin.btsgoogledrive.DownloadGoogleDriveFolderService;
import com.galmelin.btsgoogledrive.VKDriveAlarmReceiver;
import com.galmelin.btsnextcloud.ChooseNextCloudFolderActivity;
import com.galmelin.btsnextcloud.DownloadNextCloudFolderService;
import com.galmelin.btspersonalcloud.ChoosePersonalCloudFolderActivity;
import com.galmelin.btspersonalcloud.DownloadPersonalCloudFolderService;
import com.galmelin.btspersonalcloud.DownloadWorker;
import com.galmelin.btswebdav.ChooseWebdavFolderActivity;
import com.galmelin.btswebdav.DownloadWebdavFolderService;

import download.AlarmScheduler;
import download.DownloadHelper;
import download.DriveNames;
import download.FileEntry;
import download.LogFormatter;

import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Menus;
import resources.Strings;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

	/**
	 * Product id strings collected from purchase queries, plus the subscription id when the
	 * account is exempt; updateSubscriptionState unlocks downloads only when it finds
	 * "drive_download_subscription" here.
	 */
	private ArrayList purchases;
	/**
	 * ProductDetails keyed by product id, filled by handleProductDetails and read by
	 * subscribeButtonClick; both the one-time and subscription queries write into it under the
	 * same key.
	 */
	private ConcurrentHashMap productDetailsById;
	private BillingClient billingClient;
	/**
	 * Starts true, so downloads stay locked until updateSubscriptionState finds the subscription;
	 * handleProductDetails sets it back to true whenever subscription details arrive.
	 */
	private boolean needsSubscription = true;
	private SwitchCompat preDeleteSwitch;
    /**
     * Selected cloud folder; applyDownloadEnabled, restoreDownloadState and
     * updateSubscriptionState all gate on it, with differing minimum lengths (non-empty, more than
     * one character).
     */
    String mFolderID = "";
    boolean mPreDeleteIsEnabled = true;
    boolean mMobileDataIsEnabled = true;
    boolean mDownloadIsEnabled = false;
    private TextView mLogView;
    /**
     * Newest-first list of log lines; progressReceiver adds at the head and trims it to 256
     * entries, and loadActivityLog rebuilds it from the stored text.
     */
    private Deque mActivityLog;
    private TextView mNextDownloadView;
	LinearLayout subscribeLayout;
	TextView priceView;
	Button subscribeButton;

	String mFolderName = "";
	String mAccountName = "";
	String mAccountType = "";
	/**
	 * Either a file-system path (from DirectoryChooserActivity) or a document-tree URI string
	 * (mLocalUri) names the local folder; the update*View methods show whichever one holds more
	 * than three characters.
	 */
	String mLocalPath = "";
	String mLocalUri = "";

	/**
	 * Action and request code handed to every stop intent and to AlarmScheduler.scheduleAlarm, so
	 * that both sides refer to the same alarm.
	 */
	public static String ALARM_ACTION = "com.galmelin.drivedownload.VKDRIVE_ALARM_ACTION";
	public static int ALARM_REQUEST_CODE = 1234;

	private Button privacyButton;
	private Button downloadButton;
	private Button clearLogButton;
	Button chooseLocalButton;
	Button chooseGoogleButton;
	Button chooseNextCloudButton;
	Button chooseCloudButton;
	BroadcastReceiver debugReceiver;
	BroadcastReceiver progressReceiver;

	private TextView statusView;
	private TextView folderIdView;
	private TextView folderNameView;
	private TextView accountNameView;
	private TextView accountTypeView;
	private TextView localPathView;
	private TextView localUriView;
	private EditText googleFolderIdInput;
	private EditText syncMinutesInput;
	private SwitchCompat mobileDataSwitch;
	private SwitchCompat enableDownloadSwitch;
	private SwitchCompat spareSwitchX;
	private SwitchCompat spareSwitchY;
	private SwitchCompat spareSwitchZ;

	/**
	 * Schedules a download only when nothing is pending: an alarm that is already scheduled, or a
	 * running worker from any of the three checked DownloadWorker classes, makes it return without
	 * scheduling.
	 */
	private void startDownloadIfIdle() {
		if (AlarmScheduler.isAlarmScheduled())	return;
		if (0 != DownloadWorker.getRunningCount())	return;
		if (0 != com.galmelin.btsnextcloud.DownloadWorker.getRunningCount())	return;
		if (0 != com.galmelin.btsgoogledrive.DownloadWorker.getRunningCount())	return;
		scheduleAlarm();
	}

	/**
	 * A labelRes of 0 means the manifest label is a literal string rather than a resource, so
	 * nonLocalizedLabel is used instead of a resource lookup.
	 */
	public static String getAppLabel(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		int labelRes = ai.labelRes;
		if (labelRes == 0) {
			return ai.nonLocalizedLabel.toString();
		}
		return context.getString(labelRes);
	}

	/**
	 * Each running service gets the same stop action, carrying the alarm code and action; services
	 * that are not running are skipped, so calling this when nothing is running does nothing.
	 */
	private void stopDownloadServices() {
		if (DownloadGoogleDriveFolderService.isRunning) {
			Intent intent = new Intent(getApplicationContext(), DownloadGoogleDriveFolderService.class);
			intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", ALARM_REQUEST_CODE);
			intent.putExtra("com.galmelin.btsdrive.kAlarmAction", ALARM_ACTION);
			intent.setAction("com.galmelin.foregroundservice.action.stopforeground");
			startService(intent);
		}

		if (DownloadNextCloudFolderService.isRunning) {
			Intent intent = new Intent(getApplicationContext(), DownloadNextCloudFolderService.class);
			intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", ALARM_REQUEST_CODE);
			intent.putExtra("com.galmelin.btsdrive.kAlarmAction", ALARM_ACTION);
			intent.setAction("com.galmelin.foregroundservice.action.stopforeground");
			startService(intent);
		}

		if (DownloadPersonalCloudFolderService.running) {
			Intent intent = new Intent(getApplicationContext(), DownloadPersonalCloudFolderService.class);
			intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", ALARM_REQUEST_CODE);
			intent.putExtra("com.galmelin.btsdrive.kAlarmAction", ALARM_ACTION);
			intent.setAction("com.galmelin.foregroundservice.action.stopforeground");
			startService(intent);
		}

		if (DownloadWebdavFolderService.running) {
			Intent intent = new Intent(getApplicationContext(), DownloadWebdavFolderService.class);
			intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", ALARM_REQUEST_CODE);
			intent.putExtra("com.galmelin.btsdrive.kAlarmAction", ALARM_ACTION);
			intent.setAction("com.galmelin.foregroundservice.action.stopforeground");
			startService(intent);
		}
	}

	/**
	 * Running services are stopped before a new folder is picked; the typed folder id is passed to
	 * the chooser, and the result returns with request code 100.
	 */
	private void chooseGoogleDriveFolder() {
		stopDownloadServices();

		Intent intent = new Intent(getApplicationContext(), ChooseGoogleDriveFolderActivity.class);
		intent.putExtra("com.galmelin.btsdrive.kGoogleFolderID", googleFolderIdInput.getText().toString());
		startActivityForResult(intent, 100);
	}

	/**
	 * Shows an explanation first; launchFolderPicker runs only if the user confirms, and Cancel
	 * leaves the current folder unchanged.
	 */
	private void confirmStorageAccess() {
		stopDownloadServices();
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle(getString(Strings.chooseLocalFolderTitle))
				.setMessage(getString(Strings.chooseLocalFolderMessage))
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onOpenTreeConfirmed(dialog, which))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Request codes 101, 102 and 103 route the chooser results into handleChooserResult, the same
	 * path that code 100 takes.
	 */
	private void chooseNextCloudFolder() {
		stopDownloadServices();
		Intent intent = new Intent(getApplicationContext(), ChooseNextCloudFolderActivity.class);
		startActivityForResult(intent, 101);
	}
	private void choosePersonalCloudFolder() {
		stopDownloadServices();
		Intent intent = new Intent(getApplicationContext(), ChoosePersonalCloudFolderActivity.class);
		startActivityForResult(intent, 102);
	}
	private void chooseWebdavFolder() {
		stopDownloadServices();
		Intent intent = new Intent(getApplicationContext(), ChooseWebdavFolderActivity.class);
		startActivityForResult(intent, 103);
	}

	/**
	 * Saves the interval first because scheduleAlarm reads it again from the input field. The
	 * services are then stopped, and the alarm is scheduled one second later on the main looper,
	 * which gives the stop intents sent just before time to be handled.
	 */
	private void startDownloadNow() {
		Log.i("DriveDownload", "Invoking saveTime");
		saveSyncMinutes();

		Log.i("DriveDownload", "Invoking stopDownloadService");
		stopDownloadServices();

		Log.i("DriveDownload", "Creating a new handler");
		Handler handler = new Handler(Looper.getMainLooper());

		Log.i("DriveDownload", "Post Delayed startDownloadService 1000ms");
		handler.postDelayed(() -> scheduleAlarm(), 1000);
	}

	/**
	 * Reads the switch the user just toggled and persists it. An account name of at least three
	 * characters and a non-empty folder id are both required; otherwise the switch is forced off
	 * and the folder buttons are unlocked.
	 */
	private void applyDownloadEnabled() {
		mDownloadIsEnabled = enableDownloadSwitch.isChecked();
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if ((mFolderID != null) && (mFolderID.length() != 0) && (mAccountName != null) && (mAccountName.length() >= 3)) {
			editor.putBoolean("kEnableDownload", mDownloadIsEnabled);
		} else {
			mDownloadIsEnabled = false;
			enableDownloadSwitch.setChecked(false);
			editor.putBoolean("kEnableDownload", mDownloadIsEnabled);
			setFolderButtonsEnabled(false);
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setTitle("Not configured")
					.setMessage("Please choose both a local folder and a drive folder before enabling the download service.")
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
		// Written synchronously; restoreDownloadState then rereads the flag, so the switch,
		// buttons and alarm all follow the stored value rather than the widget.
		editor.commit();
		restoreDownloadState();
	}

	/**
	 * Reapplies the stored enable flag to the UI. When downloads are enabled it locks the folder
	 * buttons, schedules the alarm and asks for a battery exemption; when they are disabled it
	 * stops the services. This only happens with a folder id longer than one character and an
	 * account name longer than three.
	 */
	private void restoreDownloadState() {
		Log.i("DriveDownload", "handleEnableDownloadValue Entered");
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		mDownloadIsEnabled = settings.getBoolean("kEnableDownload", false);
		enableDownloadSwitch.setChecked(mDownloadIsEnabled);
		Log.i("DriveDownload", "mDownloadIsEnabled = " + mDownloadIsEnabled);
		saveSyncMinutes();
		Log.i("DriveDownload", "mFolderID = " + mFolderID);
		Log.i("DriveDownload", "mAccountName = " + mAccountName);
		// A three-character account name passes the check in applyDownloadEnabled but fails this
		// one, so in that case the buttons and alarm are left as they were.
		if ((mFolderID != null) && (mFolderID.length() > 1) && (mAccountName != null) && (mAccountName.length() > 3)) {
			setFolderButtonsEnabled(mDownloadIsEnabled);
			setDownloadButtonEnabled(mDownloadIsEnabled);
			if (mDownloadIsEnabled) {
				downloadButton.setEnabled(false);
				downloadButton.setClickable(false);
				mNextDownloadView.setText(getString(Strings.downloadStartingStatus));
				scheduleAlarm();
				requestBatteryOptimizationExemption();
			}else {
				stopDownloadServices();
				mNextDownloadView.setText(getString(Strings.downloadDisabledStatus));
			}
		}
	}
	/**
	 * Like savePreDeleteSetting, this also saves the interval field so pending edits are not lost,
	 * and it uses apply, so the write finishes in the background.
	 */
	private void saveMobileDataSetting () {
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		saveSyncMinutes();
		mMobileDataIsEnabled = mobileDataSwitch.isChecked();
		editor.putBoolean("com.galmelin.btsdrive.kEnableMobileData", mMobileDataIsEnabled);
		editor.apply();
	}
	private void savePreDeleteSetting () {
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		saveSyncMinutes();
		mPreDeleteIsEnabled = preDeleteSwitch.isChecked();
		editor.putBoolean("com.galmelin.btsdrive.kEnablePreDelete", mPreDeleteIsEnabled);
		editor.apply();
	}
	/**
	 * Caches each returned product and derives a display price. The one-time offer price is
	 * preferred; otherwise the first pricing phase of the first subscription offer is used;
	 * otherwise the price is "N/A". Only the subscription id triggers the price display. A null
	 * list is ignored whatever the response code.
	 */
	private void handleProductDetails(BillingResult billingResult, List productDetailsList) {
		int responseCode = billingResult.getResponseCode();
		if (productDetailsList != null) {
			for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
				String productId = productDetails.getProductId();
				productDetailsById.put(productId, productDetails);
				String price = "N/A";
				if (productDetails.getOneTimePurchaseOfferDetails() != null) {
					price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
				} else if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
					ProductDetails.SubscriptionOfferDetails subscriptionOffer = (ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0);
					ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) subscriptionOffer.getPricingPhases().getPricingPhaseList().get(0);
					price = pricingPhase.getFormattedPrice();
				}
				if (productId.equalsIgnoreCase("drive_download_subscription")) {
					needsSubscription = true;
					showSubscriptionPriceOnUi(price);
				}
			}
		}
	}
			/**
			 * Only RESULT_OK with non-null extras updates the folder; a cancelled chooser or an
			 * empty result keeps the previous selection.
			 */
			private void handleChooserResult(int resultCode, Intent data) {
				if (Activity.RESULT_OK == resultCode) {
					Bundle bundle = null;
					if (data != null) bundle = data.getExtras();
					if (bundle != null) {
						applyFolderFromBundle(bundle);
					}
				}
			}

	private void requestFocusOnSubscribe(DialogInterface dialog, int which) {
		subscribeButton.requestFocus();
	}
	/**
	 * Modal notice shown after the price is known; pressing OK moves focus to the subscribe
	 * button.
	 */
	private void showSubscribeDialog(String price) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle("Subscribe")
				.setMessage("To use this App you need an active annual subscription costing " 
						+ price
						+ " USD per year.\n\n"
						+ "When you subscribe there is a 3 day free trial for first time " +
						"users and a 7 day grace period for everyone so that you can try the App " +
						"for free and continue with payment only if you wish to continue using " +
						"the App.\n\nYou can cancel at any time.")
				.setPositiveButton(android.R.string.ok, (dialog, which) -> requestFocusOnSubscribe(dialog, which))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	private void onSubscribeClick(View view) { subscribeButtonClick(view); }
	/**
	 * Turns the subscribe button into an active purchase button and shows the price as, for
	 * example, "X / Year". Any exception from showing the follow-up dialog is swallowed, so the
	 * price display still stands.
	 */
	private void showPriceAndSubscribe(String price) {
		subscribeButton.setEnabled(true);
		subscribeButton.setClickable(true);
		subscribeButton.setText(getString(Strings.subscribeLabel));
		TooltipCompat.setTooltipText(subscribeButton, "Subscribe to download");
		priceView.setText(String.format(Locale.US, "%s / %s", price, "Year"));
		subscribeButton.setOnClickListener(v -> onSubscribeClick(v));
		subscribeButton.setFocusable(true);
		try {
			showSubscribeDialogOnUi(price);
		} catch (Exception e) {
		}
	}

	/**
	 * Menu handler for the cloud popup. Only the Google item first saves the typed folder id; it
	 * returns true for the four known items so the menu treats them as handled.
	 */
	private boolean onCloudMenuItem(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == Ids.googleDriveMenuItem) {
			saveFolderIdPreference();
			chooseGoogleDriveFolder();
			handled = true;
		} else if (itemId == Ids.nextCloudMenuItem) {
			chooseNextCloudFolder();
			handled = true;
		} else if (itemId == Ids.personalCloudMenuItem) {
			choosePersonalCloudFolder();
			handled = true;
		} else if (itemId == Ids.webdavMenuItem) {
			chooseWebdavFolder();
			handled = true;
		}
		else {
			handled = false;
		}
		return handled;
	}
	private void confirmLocalFolder(Uri localUri, String localPath, DialogInterface dialog, int which) {
		saveLocalFolder(localUri, localPath);
	}

	private void onOpenTreeConfirmed(DialogInterface dialog, int which) {
		launchFolderPicker();
	}
	private void onSubscribeTap(View view) {
		subscribeButtonClick(view);
	}
	private void onReconnectClick(View view) {
		initBillingClient();
	}

	private void onMobileDataToggle(View view) {
		saveMobileDataSetting();
	}
	private void onEnableToggle(View view) {
		applyDownloadEnabled();
	}

	private void onPreDeleteToggle(View view) {
		savePreDeleteSetting();
	}
	private void onChooseLocalClick(View view) {
		confirmStorageAccess();
	}
	private void onChooseGoogleClick(View view) {
		chooseGoogleDriveFolder();
	}
	private void onChooseNextCloudClick(View view) {
		chooseNextCloudFolder();
	}

	private void onDownloadNowClick(View view) {
		startDownloadNow();
	}

	/**
	 * Starts a download when the interval field reports IME search or done, or when Enter is
	 * pressed down. Shift+Enter and any other action are left to the default handling by returning
	 * false.
	 */
	private boolean onEditorAction(TextView textView, int actionCode, KeyEvent event) {
		boolean handled = false;
		if (actionCode == EditorInfo.IME_ACTION_SEARCH || actionCode == EditorInfo.IME_ACTION_DONE)
			handled = true;
		else if (event != null
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			handled = true;
		if (!handled || (event != null && event.isShiftPressed()))
			return false;
		startDownloadNow();
		return true;
	}

	/**
	 * The chosen list position maps to a volume label and then to its root path, which becomes the
	 * starting point of a chooser that must return a writable directory; the result comes back as
	 * request code 200.
	 */
	private void onDirectoryChosen(ArrayAdapter arrayAdapter, LinkedHashMap volumePaths, DialogInterface dialog, int which) {
		String volumeName = (String) arrayAdapter.getItem(which);
		String volumePath = (String) volumePaths.get(volumeName);
		String appName = getAppLabel(getApplicationContext());

		Intent picker = new Intent(getApplicationContext(), DirectoryChooserActivity.class);
		picker.putExtra("kMustBeWriteable", true);
		picker.putExtra("kStartingPath", volumePath);
		picker.putExtra("directory_name", appName);
		startActivityForResult(picker, 200);
	}

	/**
	 * The interval is stored as text, with "60" used when nothing has been saved yet.
	 */
	private void loadSyncMinutes() {
		SharedPreferences settings =
				getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		String time = settings.getString("com.galmelin.btsdrive.kSyncMinutes", "60");
		syncMinutesInput.setText(time);
	}

	/**
	 * Shown after the billing service disconnects; tapping the button rebuilds the billing client
	 * and reconnects.
	 */
	private void showReconnectButton() {
		subscribeButton.setText(getString(Strings.reconnectLabel));
		TooltipCompat.setTooltipText(subscribeButton, "Reconnect to the App store");
		subscribeButton.setOnClickListener(v -> onReconnectClick(v));
	}


private void launchFolderPicker() {
		try {
			// Opens the system folder picker; if it is not available, falls back to a list of storage volumes.
			Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// Extra that asks the system picker to also show internal storage roots.
			open.putExtra("android.content.extra.SHOW_ADVANCED", true);
			startActivityForResult(open, 201);
		} catch (Exception ex) {

			// Fallback path: the labels keep the LinkedHashMap order, so list position "which" in
			// onDirectoryChosen matches the same key order.
			LinkedHashMap volumePaths = StorageVolumes.getVolumePaths(getApplicationContext());
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			final ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_item);
			ArrayList<String> keys = new ArrayList<String>(volumePaths.keySet());
			for (String label : keys)
				arrayAdapter.add(label);

			builder.setTitle(Strings.chooseVolumeTitle);
			builder.setIcon(Drawables.folderIcon);
			builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
			builder.setAdapter(arrayAdapter, (dialog, which) -> onDirectoryChosen(arrayAdapter, volumePaths, dialog, which));

			builder.show();
		}
	}

	/**
	 * Static accessors and forwarders let the anonymous receivers, listeners and runnables reach
	 * private members through MainActivity.this.
	 */
	static Deque getActivityLog(MainActivity activity) { return activity.mActivityLog; }
	static TextView getLogView(MainActivity activity) { return activity.mLogView; }

	static BillingClient getBillingClient(MainActivity activity) { return activity.billingClient; }
	static ArrayList getPurchases(MainActivity activity) { return activity.purchases; }

	static SwitchCompat getEnableSwitch(MainActivity activity) { return activity.enableDownloadSwitch; }

	static void reapplyDownloadEnabled(MainActivity activity) {
		activity.applyDownloadEnabled();
	}
	static void showBillingError(MainActivity activity, BillingResult billingResult)	{
		activity.showBillingErrorDialog(billingResult);
	}
	static void handleProductsFromBilling(MainActivity activity, BillingResult billingResult, List productDetailsList) {
		activity.handleProductDetails(billingResult, productDetailsList);
	}
	static void showReconnectButtonStatic(MainActivity activity) {
		activity.showReconnectButton();
	}
	static void retryBillingConnection(MainActivity activity) {
		activity.initBillingClient();
	}
	static void refreshStatusFromUi(MainActivity activity, boolean allowAutoStart) {
		activity.refreshDownloadStatus(allowAutoStart);
	}

	/**
	 * Exceptions from the settings intent are swallowed, so a device without this settings screen
	 * just skips the request.
	 */
	private void requestBatteryOptimizationExemption() {
		// Only applies to Android 6.0 (Marshmallow) and higher
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				// Ask for the exemption only if the app is not already exempt
				Intent intent = new Intent();
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				if (!pm.isIgnoringBatteryOptimizations(packageName)) {
					intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Posted to the main looper because updateSubscriptionState, which calls this, can run from
	 * billing callbacks.
	 */
	private void hideSubscribeViews() {
			Handler handler = new Handler(Looper.getMainLooper()); // Get the main thread handler
			handler.post(new Runnable() {
				@Override
				public void run() {
					subscribeButton.setVisibility(View.GONE);
					priceView.setVisibility(View.GONE);
					subscribeLayout.setVisibility(View.GONE);
				}
			});
	}
	/**
	 * Saves the manually typed folder id so that onStart can put it back into the input field.
	 */
	private void saveFolderIdPreference() {
		SharedPreferences settings =
				getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("com.galmelin.btsdrive.kGoogleFolderID", googleFolderIdInput.getText().toString());
		editor.apply();
	}

	/**
	 * Applied on the main thread. When the toggle is being locked while downloads are still
	 * flagged on (for example isEnabled false, mDownloadIsEnabled true), applyDownloadEnabled runs
	 * again and re-persists the switch's checked state.
	 */
	private void setDownloadToggleEnabled(boolean isEnabled) {
		Handler handler = new Handler(Looper.getMainLooper()); // Get the main thread handler
		handler.post(new Runnable() {
			@Override
			public void run() {
				getEnableSwitch(MainActivity.this).setEnabled(isEnabled);
				getEnableSwitch(MainActivity.this).setClickable(isEnabled);
				if (mDownloadIsEnabled != isEnabled) {
					if (mDownloadIsEnabled) {
						reapplyDownloadEnabled(MainActivity.this);
					}
				}
			}
		});
	}
		/**
		 * Both keys are cleared first, so choosing a path drops any earlier URI from storage,
		 * although mLocalUri in memory keeps its old value. The purchase query that follows
		 * re-evaluates whether the download toggle may be unlocked, without prompting to
		 * subscribe.
		 */
		private void saveLocalFolder(Uri localUri, String localPath) {
			SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("com.galmelin.btsdrive.kLocalPath");
			editor.remove("com.galmelin.btsdrive.kLocalUri");
			mLocalPath = localPath;
			editor.putString("com.galmelin.btsdrive.kLocalPath", mLocalPath);
			updateLocalPathView();
			if (localUri != null) {
				mLocalUri = localUri.toString();
				editor.putString("com.galmelin.btsdrive.kLocalUri", mLocalUri);
			}
			updateLocalUriView();
			editor.apply();
			queryPurchases(billingClient, purchases, false);
		}
		/**
		 * A dialog that cannot be cancelled: Retry rebuilds the billing client, and Exit App
		 * finishes the activity.
		 */
		private void showBillingErrorDialog(BillingResult billingResult) {

			Handler handler = new Handler(Looper.getMainLooper()); // Get the main thread handler

			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Billing Error")
							.setMessage("The billing client return an error: " + billingResult.getDebugMessage())
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									retryBillingConnection( MainActivity.this);
								}
							})
							.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setCancelable(false).show();
				}
			});
		}


		/**
		 * The views always show what the chooser returned. The folder is stored only when the id
		 * has more than one character, and the account only when the name has more than one
		 * character, so a partial result keeps the other stored half.
		 */
		private void applyFolderFromBundle(Bundle bundle) {
			String folderId = bundle.getString("com.galmelin.btsdrive.kFolderID");
			String folderName = bundle.getString("com.galmelin.btsdrive.kFolderName");
			String accountName = bundle.getString("com.galmelin.btsdrive.kAccountName");
			String accountType = bundle.getString("com.galmelin.btsdrive.kAccountType");
			folderIdView.setText(folderId);
			folderNameView.setText(DriveNames.folderDisplayName(accountType, folderName));
			accountNameView.setText(accountName);
			if (accountType != null) accountTypeView.setText(DriveNames.driveDisplayName(accountType));

			SharedPreferences settings =
					getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			if ((folderId != null) && (folderId.length() > 1)) {
				mFolderID = folderId;
				mFolderName = folderName;
				editor.putString("com.galmelin.btsdrive.kFolderID", mFolderID);
				editor.putString("com.galmelin.btsdrive.kFolderName", mFolderName);
				editor.apply();
			}
			if ((accountName != null) && (accountName.length() > 1)) {
				mAccountName = accountName;
				mAccountType = accountType;
				editor.putString("com.galmelin.btsdrive.kAccountName", accountName);
				editor.putString("com.galmelin.btsdrive.kAccountType", mAccountType);
				editor.apply();
			}
		}
		/**
		 * Stores the raw text without parsing; scheduleAlarm turns it into minutes and falls back
		 * to 60.
		 */
		private void saveSyncMinutes() {
			SharedPreferences settings =
					getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("com.galmelin.btsdrive.kSyncMinutes",
					syncMinutesInput.getText().toString());
			editor.apply();
		}

		void showSubscribeDialogOnUi(String price) {
			this.runOnUiThread(() -> showSubscribeDialog(price));
		}

		private void setDownloadButtonEnabled(boolean isEnabled) {
			downloadButton.setEnabled(isEnabled);
			downloadButton.setClickable(isEnabled);
		}

		/**
		 * On Android 12 and higher, opens the exact-alarm settings screen if exact alarms are not
		 * allowed. The method returns early only if every listed permission is already granted;
		 * otherwise it asks for the whole set. Notification permission is checked only from
		 * Android 13, but it is requested whenever the device runs Android 12 or higher.
		 */
		private void requestPermissions() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				if (!alarmManager.canScheduleExactAlarms()) {
					Intent alarmIntent = new Intent(
							android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					alarmIntent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(alarmIntent);
				}
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)    == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED
				    && ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
					&& (
						     Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
							  || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
					)
			) {
					return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.SCHEDULE_EXACT_ALARM,
						Manifest.permission.GET_ACCOUNTS,
						Manifest.permission.POST_NOTIFICATIONS
				}, 100);

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS}, 100);
			}
		}
    /**
     * Looks up the subscribe views here because the billing callbacks update them. A response code
     * of 0 starts the purchase query chain with the subscribe prompt allowed; any other code opens
     * the error dialog.
     */
    private void initBillingClient() {
		subscribeLayout = findViewById(Ids.subscribeLayout);
		priceView = findViewById(Ids.priceText);
		subscribeButton = findViewById(Ids.subscribeButton);
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult == null) {
					return;
				}

                int responseCode = billingResult.getResponseCode();
                subscribeButton.setText(getString(Strings.subscribeLabel));
                TooltipCompat.setTooltipText(subscribeButton, "Subscribe to download");
                if (responseCode == 0) {
                    queryPurchases(getBillingClient(MainActivity.this), getPurchases(MainActivity.this), true);
                    return;
                }
                showBillingError(MainActivity.this, billingResult);
            }
            @Override
            public void onBillingServiceDisconnected() {
                showReconnectButtonStatic(MainActivity.this);
            }
        });

		// Acknowledgement results are only logged; a null result is ignored.
		mAcknowledgePurchaseResponseListener = billingResult -> {
			if (billingResult == null) {
				return;
			}
			Log.i("DriveDownload", "mAcknowledgePurchaseResponseListener: " + billingResult.getResponseCode());
		};
	}

    AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    /**
     * The path and URI views are mutually exclusive. onStart calls this before updateLocalUriView,
     * so a stored URI longer than three characters is the one shown.
     */
    private void updateLocalPathView() {
			if ((mLocalPath != null) && (mLocalPath.length() > 3)) {
				localPathView.setText(mLocalPath);
				localPathView.setVisibility(View.VISIBLE);
				localUriView.setVisibility(View.GONE);
			}
		}

	/**
	 * Wraps the choice as a FileEntry built from either the URI or the path. It rejects a URI that
	 * does not resolve and any folder that cannot be both read and written. A non-empty folder
	 * needs explicit acceptance before saveLocalFolder runs; an empty one is saved at once.
	 */
	private void validateLocalFolder(Uri localUri, String localPath) {
			FileEntry localFolder = (localUri == null) ? new FileEntry(localPath) : new FileEntry(getApplicationContext(), localUri);

		// The existence check applies only to URIs; a missing path goes on to the read/write
		// check.
		if (!localFolder.exists() && (localUri != null)) {
			String uriString;
			try {
				// The URI is decoded for display only; if decoding fails the raw string is shown.
				uriString = URLDecoder.decode(localUri.toString(), "UTF-8");
			} catch (Exception ex) {
				uriString = localUri.toString();
			}
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setTitle("Not found")
					.setMessage("The selected Uri (" + uriString + ") could not be parsed.  Please report this problem, including the Uri, so it can be fixed.")
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			return;
		}

		if (!localFolder.canRead() || !localFolder.canWrite()) {
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setTitle("No Access")
					.setMessage("You do not have permission to access the selected local folder (" + localPath + ").  Please choose a different folder.")
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			return;
		}

		// If the local folder already has content, warn that items not in the cloud folder will be deleted.
		FileEntry[] files = localFolder.listFiles();

			if ((files != null) && (files.length != 0)) {
				new androidx.appcompat.app.AlertDialog.Builder(this)
						.setTitle("Files may be deleted")
						.setMessage("The selected local folder (" + localFolder.toString() + ") contains " + files.length + " items that will be deleted if they are not in the cloud drive folder.\n\nAre you sure this is what you want to do?")
						.setPositiveButton("Accept", (dialog, which) -> confirmLocalFolder(localUri, localPath, dialog, which))
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} else {
				saveLocalFolder(localUri, localPath);
			}

	}

	private void updateLocalUriView() {
			if ((mLocalUri != null) && (mLocalUri.length() > 3)) {
				localUriView.setText(decodeUri(mLocalUri).replaceAll("\\+", " "));
				localUriView.setVisibility(View.VISIBLE);
				localPathView.setVisibility(View.GONE);
			}
		}

		/**
		 * When no log has been stored the current deque and text are left as they are. Otherwise
		 * both are rebuilt, one deque entry per stored line, in stored order.
		 */
		private void loadActivityLog() {
			SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			String logString = settings.getString("kActivityLogString", null);
			if (logString != null) {
				mLogView.setText(logString);
				mActivityLog = new LinkedList();
				for (String r : logString.split("\\n")) {
					mActivityLog.addLast(r);
				}
			}
		}

		/**
		 * -1 is the "nothing scheduled" value used by refreshDownloadStatus and scheduleAlarm; any
		 * other value is an epoch-millisecond time shown in US-format local time.
		 */
		private void showNextDownloadTime(long nextDownloadTime) {
			if (-1 == nextDownloadTime) {
				mNextDownloadView.setText(getString(Strings.noDownloadScheduledStatus));
			} else {
				Date date = new Date(nextDownloadTime);
				SimpleDateFormat sdf =
						new SimpleDateFormat("MMM d, yyyy H:mm:ss", Locale.US);

				mNextDownloadView.setText(sdf.format(date));
			}
		}

		/**
		 * Shows the stored next-download time if it is still in the future or unset. A past time,
		 * with a subscription and downloads enabled, marks the download as due and disables the
		 * button. allowAutoStart, true only from onResume, then also tries startDownloadIfIdle.
		 * The last line always overrides the text when downloads are disabled.
		 */
		private void refreshDownloadStatus(boolean allowAutoStart) {
			setDownloadButtonEnabled(mDownloadIsEnabled);

			long loggedNextDownloadTime = -1;
			SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			loggedNextDownloadTime = settings.getLong("kNextDownloadTime", -1);
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if ((-1 == loggedNextDownloadTime) || (loggedNextDownloadTime > currentTime)) {
				showNextDownloadTime(loggedNextDownloadTime);
			} else {
				if (!needsSubscription) {
					if (mDownloadIsEnabled) {
						mNextDownloadView.setText(getString(Strings.downloadDueStatus));
						setDownloadButtonEnabled(false);
						if (allowAutoStart) startDownloadIfIdle();
					}
				}
			}
			if (!mDownloadIsEnabled) mNextDownloadView.setText(getString(Strings.downloadDisabledStatus));
		}

		/**
		 * The argument is the download state, not a button state: true locks all four folder
		 * buttons so the folders cannot change while downloads are on.
		 */
		private void setFolderButtonsEnabled (boolean isDownloadEnabled) {
		if (isDownloadEnabled) {
			chooseLocalButton.setEnabled(false);
			chooseLocalButton.setClickable(false);
			chooseGoogleButton.setEnabled(false);
			chooseGoogleButton.setClickable(false);
			chooseNextCloudButton.setEnabled(false);
			chooseNextCloudButton.setClickable(false);
			chooseCloudButton.setEnabled(false);
			chooseCloudButton.setClickable(false);
			statusView.setText(getString(Strings.folderChoiceLockedStatus));
		} else {
			chooseLocalButton.setEnabled(true);
			chooseLocalButton.setClickable(true);
			chooseGoogleButton.setEnabled(true);
			chooseGoogleButton.setClickable(true);
			chooseNextCloudButton.setEnabled(true);
			chooseNextCloudButton.setClickable(true);
			chooseCloudButton.setEnabled(true);
			chooseCloudButton.setClickable(true);
			statusView.setText(getString(Strings.folderChoiceEnabledStatus));
		}
	}

		/**
		 * The receiver class is chosen by substrings of mAccountType: "google", then
		 * "personalcloud", then "webdav", and anything else goes to the nextcloud receiver.
		 * Because a null account type skips everything, nothing is scheduled or shown then.
		 */
		private void scheduleAlarm() {
		if (null != mAccountType) {
			Class receiver = null;
			if (mAccountType.contains("google")) {
				receiver = VKDriveAlarmReceiver.class;
			} else if (mAccountType.contains("personalcloud")) {
				receiver = com.galmelin.btspersonalcloud.VKDriveAlarmReceiver.class;
			} else if (mAccountType.contains("webdav")) {
				receiver = com.galmelin.btswebdav.VKDriveAlarmReceiver.class;
			} else {
				receiver = com.galmelin.btsnextcloud.VKDriveAlarmReceiver.class;
			}

			long syncLimit = 0;
			String syncMinutes = syncMinutesInput.getText().toString();
			// A blank or non-numeric interval, for example "abc", leaves the default of 60
			// minutes; "15" gives 15.
			int minutes = 60;
			try {
				minutes = Integer.parseInt(syncMinutes);
			} catch (Exception e) {
			}

			Context appContext = getApplicationContext();
				// Stays -1 if scheduling throws, so the view then reports that no download is
				// scheduled.
				long nextDownloadTime = -1;
				try {
					nextDownloadTime = AlarmScheduler.scheduleAlarm(appContext, receiver, ALARM_REQUEST_CODE, ALARM_ACTION, syncLimit, mDownloadIsEnabled, null, mAccountType, mFolderID, mFolderName, mLocalPath, mLocalUri, minutes, mMobileDataIsEnabled, mPreDeleteIsEnabled, mAccountName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			showNextDownloadTime(nextDownloadTime);
			Log.i("DriveDownload", "scheduleVKDriveAlarm returned: " + nextDownloadTime);
		}
	}

    /**
     * Resets the field list before the in-app query starts. The callback then passes the
     * "purchases" argument along the chain, which fills the list with in-app products and then
     * with subscription products, before maybeStartSubscribe decides.
     */
    void queryPurchases(BillingClient billingClient, ArrayList purchases, boolean allowSubscribePrompt) {
        if (this.purchases == null) {
            this.purchases = new ArrayList<>();
        } else {
            this.purchases.clear();
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        onInAppPurchasesQueried(billingClient, purchases, list, allowSubscribePrompt);
                    }
                }
        );
    }
    /**
     * Asks for the same product id twice, once as an in-app product and once as a subscription.
     * Both replies go through handleProductDetails, so whichever one arrives last sets the cached
     * details and the shown price.
     */
    void queryProductDetails() {
        List<QueryProductDetailsParams.Product> subscriptionProducts = new ArrayList<>();
        subscriptionProducts.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId("drive_download_subscription").setProductType("inapp").build()
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(subscriptionProducts).build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult r, QueryProductDetailsResult queryResult) {
                handleProductsFromBilling(MainActivity.this, r, queryResult.getProductDetailsList());
            }
        });

        List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
        inAppProducts.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId("drive_download_subscription").setProductType("subs").build()
        );
        params = QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult r, QueryProductDetailsResult queryResult) {
                handleProductsFromBilling(MainActivity.this, r, queryResult.getProductDetailsList());
            }
        });
    }

	/**
	 * Always refreshes the subscription state. Only when nothing was found and prompting is
	 * allowed does it fetch product details, which leads to the price and subscribe dialog, and
	 * wire up the subscribe button.
	 */
	public void maybeStartSubscribe(boolean allowSubscribePrompt) {
		boolean isConfigured = updateSubscriptionState();
		if (isConfigured || !allowSubscribePrompt) return;
		queryProductDetails();
		subscribeButton.setOnClickListener(v -> onSubscribeTap(v));
	}
	/**
	 * Records the products before acknowledging, so the toggle is unlocked right away; the
	 * acknowledgement result only goes to the logging listener.
	 */
	void handlePurchase(Purchase purchase) {
        purchases.addAll(purchase.getProducts());
		updateSubscriptionState();
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
				.build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
    }

    /**
     * Second link of the chain: adds the in-app purchases, then queries the subscriptions, and
     * their callback finishes the chain.
     */
    public synchronized void onInAppPurchasesQueried(BillingClient billingClient, ArrayList purchases, List list, boolean allowSubscribePrompt) {
		for (Purchase purchase : (List<Purchase>)list) {
			purchases.addAll(purchase.getProducts());
		}
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        onSubsPurchasesQueried(purchases, list, allowSubscribePrompt);
                    }
                }
        );
    }

    public synchronized void onSubsPurchasesQueried(ArrayList purchases, List list, boolean allowSubscribePrompt) {
		for (Purchase purchase : (List<Purchase>)list) {
			purchases.addAll(purchase.getProducts());
		}
		maybeStartSubscribe(allowSubscribePrompt);
    }


    /**
     * The menu items are handled by onCloudMenuItem, which starts the matching folder chooser.
     */
    public void chooseCloud(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(item -> onCloudMenuItem(item));
        popup.getMenuInflater().inflate(Menus.cloudMenu, popup.getMenu());
        popup.show();
    }

		@SuppressLint("ApplySharedPref")
		public void clearActivityLog(View view) {
			SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			saveSyncMinutes();
			editor.putString("kActivityLogString", LogFormatter.formatLogEntry(105, null));
			editor.commit();
			loadActivityLog();
		}
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		int responseCode = billingResult.getResponseCode();
		if ((responseCode == 0) && (purchases != null)) {
			for (final Purchase purchase : (List<Purchase>)purchases) {
				handlePurchase(purchase);
			}
		} else if (responseCode == 1) {
			DebugLog.info("onPurchaseUpdated received USER_CANCELED");
		} else {
			DebugLog.info("onPurchaseUpdated received something other than USER_CANCELED");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		String action;
		if (null == intent) action = "none"; else action = intent.getAction();

			DebugLog.info(String.format(Locale.US, "onActivityReult(%d, %d, %s)", requestCode, resultCode, action));

			Uri treeUri;
			switch (requestCode) {
				case 100:
				case 101:
				case 102:
				case 103:
					handleChooserResult(resultCode, intent);
					break;
				case 200: {
					// The directory chooser signals success with result code 1 rather than
					// RESULT_OK.
					if (1 == resultCode) {
						Bundle bundle = null;
						if (intent != null) {
							bundle = intent.getExtras();
						}
						String folderPath = null;
						if (bundle != null) {
							String dirName = bundle.getString("selected_dir");
							File localFolder = null;
							if (dirName != null) {
								localFolder = new File(dirName);
							}
							// A chosen directory that cannot be written is replaced by the
							// external storage root before validation.
							if ((localFolder != null) && !localFolder.canWrite()) {
								folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							} else {
								folderPath = dirName;
							}
							validateLocalFolder(null, folderPath);
						}
					}
				}
					break;
				case 201: {
					if (Activity.RESULT_OK == resultCode) {
						Uri localUri = null;
						if (intent != null) {
							localUri = intent.getData();
						}
						String localPath = null;
						DebugLog.info((localUri != null) ? localUri.toString() : null);
						// Only the read and write grant bits that the picker set are kept, so the
						// persisted permission never asks for more than was granted.
						int flags = (intent != null) ? (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) : 0;
						if (localUri != null) {
							// Persisting the grant keeps access to the tree after restarts, which
							// later scheduled downloads need.
							getContentResolver().takePersistableUriPermission(localUri, flags);
						}
						treeUri = DocumentsContract.buildDocumentUriUsingTree(localUri, DocumentsContract.getTreeDocumentId(localUri));
						if (treeUri != null) DebugLog.info(treeUri.toString());
						// localPath stays null here, so validation and saving work from the URI
						// alone.
						validateLocalFolder(localUri, localPath);
					}
				}
				break;
			}
			queryPurchases(billingClient, purchases, false);
		}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.setTag("DriveDownload");
		// The billing lists are created before anything else because the billing callbacks started
		// in onStart write into them.
		purchases = new ArrayList();
		productDetailsById = new ConcurrentHashMap<String, Object>();

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}
		setContentView(Layouts.activityMain);
		requestPermissions();
		statusView = findViewById(Ids.statusText);
		folderIdView = findViewById(Ids.folderIdText);
		folderNameView = findViewById(Ids.folderNameText);
		accountNameView = findViewById(Ids.accountNameText);
		accountTypeView = findViewById(Ids.accountTypeText);
		localPathView = findViewById(Ids.localPathText);
		localUriView = findViewById(Ids.localUriText);
		syncMinutesInput = findViewById(Ids.syncMinutesEdit);
		googleFolderIdInput = findViewById(Ids.googleFolderIdEdit);
		downloadButton = findViewById(Ids.downloadNowButton);
		TooltipCompat.setTooltipText(downloadButton, "Initiate a download now");
		privacyButton = findViewById(Ids.privacyButton);
			TooltipCompat.setTooltipText(privacyButton, "View privacy policy");
			clearLogButton = findViewById(Ids.clearLogButton);
		TooltipCompat.setTooltipText(clearLogButton, "Clear log now");

		mobileDataSwitch = findViewById(Ids.mobileDataSwitch);
							mobileDataSwitch.setOnClickListener(v -> onMobileDataToggle(v));
			enableDownloadSwitch = findViewById(Ids.enableDownloadSwitch);
			enableDownloadSwitch.setOnClickListener(v -> onEnableToggle(v));
		spareSwitchX = findViewById(Ids.spareSwitchX);
		spareSwitchY = findViewById(Ids.spareSwitchY);
		spareSwitchZ = findViewById(Ids.spareSwitchZ);
		preDeleteSwitch = findViewById(Ids.preDeleteSwitch);
			preDeleteSwitch.setOnClickListener(v -> onPreDeleteToggle(v));
		mNextDownloadView = findViewById(Ids.nextDownloadText);

		TextView versionView = findViewById(Ids.versionText);
		String packageName = getPackageName();
		PackageManager pm = getPackageManager();

		String version = null;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
			versionView.setText(String.format("%s%s", getString(Strings.versionPrefix), version));
		} catch (Exception ex) {
		}

		mLogView = findViewById(Ids.activityLogText);
		mActivityLog = new LinkedList();

		chooseLocalButton = findViewById(Ids.chooseLocalButton);
		TooltipCompat.setTooltipText(chooseLocalButton, "Choose local folder");
		chooseLocalButton.setOnClickListener(v -> onChooseLocalClick(v));

		chooseGoogleButton = findViewById(Ids.chooseGoogleButton);
		TooltipCompat.setTooltipText(chooseGoogleButton, "Choose Google Drive folder");
		chooseGoogleButton.setOnClickListener(v -> onChooseGoogleClick(v));

		chooseNextCloudButton = findViewById(Ids.chooseNextCloudButton);
		TooltipCompat.setTooltipText(chooseNextCloudButton, "Choose NextCloud folder");
		chooseNextCloudButton.setOnClickListener(v -> onChooseNextCloudClick(v));

		chooseCloudButton = findViewById(Ids.chooseCloudButton);
		TooltipCompat.setTooltipText(chooseCloudButton, "Choose cloud folder");
		chooseCloudButton.setOnClickListener(v -> chooseCloud(v));

		downloadButton.setOnClickListener(v -> onDownloadNowClick(v));


		// Restores the selected folder and account after the activity is recreated. Views are
		// filled only for an account name longer than three characters.
		if (savedInstanceState != null) {
			mFolderID = savedInstanceState.getString("com.galmelin.btsdrive.kFolderID");
			mFolderName = savedInstanceState.getString("com.galmelin.btsdrive.kFolderName");
			mAccountName = savedInstanceState.getString("com.galmelin.btsdrive.kAccountName");
			mAccountType = savedInstanceState.getString("com.galmelin.btsdrive.kAccountType");

			if ((null != mAccountName) && (mAccountName.length() > 3)) {
				accountNameView.setText(mAccountName);
				accountTypeView.setText(DriveNames.driveDisplayName(mAccountType));
				folderIdView.setText(mFolderID);
				folderNameView.setText(DriveNames.folderDisplayName(mAccountType, mFolderName));
			}

			if ((mFolderID != null) && (mFolderID.length() > 1) && (mAccountName != null) && (mAccountName.length() > 1)) {
				if ((mLocalUri != null) && (mLocalUri.length() > 3) || (mLocalPath != null) && (mLocalPath.length() > 3)) {
					if (!needsSubscription) {
						restoreDownloadState();
					}
				}
			}
		}
		// Cancels all scheduled download work whenever the screen is created; onStart then decides
		// whether to schedule again.
		DownloadHelper.cancelAllWork(getApplicationContext());
		loadSyncMinutes();
		syncMinutesInput.setOnEditorActionListener((r, actionId, event) -> onEditorAction(r, actionId, event));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has finished, so the download button reflects the flag as it stands
		// then.
		setDownloadButtonEnabled(mDownloadIsEnabled);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < permissions.length; i++) {
			Log.i("DriveDownload", "Permission: " + permissions[i] + ", Result: " + grantResults[i]);
		}
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("DriveDownload", "Permission was granted.");
			} else {
				Log.i("DriveDownload", "Permission was not granted.");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadActivityLog();
		refreshDownloadStatus(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (null != mFolderID) savedInstanceState.putString("com.galmelin.btsdrive.kFolderID", mFolderID);
		if (null != mFolderName) savedInstanceState.putString("com.galmelin.btsdrive.kFolderName", mFolderName);
		if (null != mAccountName) savedInstanceState.putString("com.galmelin.btsdrive.kAccountName", mAccountName);
		if (null != mAccountType) savedInstanceState.putString("com.galmelin.btsdrive.kAccountType", mAccountType);

		saveFolderIdPreference();
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

		googleFolderIdInput.setText(settings.getString("com.galmelin.btsdrive.kGoogleFolderID", ""));
		mFolderID = settings.getString("com.galmelin.btsdrive.kFolderID", mFolderID);
		mFolderName = settings.getString("com.galmelin.btsdrive.kFolderName", mFolderName);
		mLocalPath = settings.getString("com.galmelin.btsdrive.kLocalPath", mLocalPath);
		mLocalUri = settings.getString("com.galmelin.btsdrive.kLocalUri", mLocalUri);
		if ((mLocalUri == null) || mLocalUri.toLowerCase().startsWith("file")) mLocalUri = "";
		mAccountName = settings.getString("com.galmelin.btsdrive.kAccountName", mAccountName);
		mAccountType = settings.getString("com.galmelin.btsdrive.kAccountType", mAccountType);
		mMobileDataIsEnabled = settings.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
		mobileDataSwitch.setChecked(mMobileDataIsEnabled);
		mPreDeleteIsEnabled = settings.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", true);
		preDeleteSwitch.setChecked(mPreDeleteIsEnabled);
		restoreDownloadState(); //sets switch from setting
			folderIdView.setText(mFolderID);
			folderNameView.setText(DriveNames.folderDisplayName(mAccountType, mFolderName));
			updateLocalPathView();
			updateLocalUriView();

			if ((mAccountName != null) && (mAccountName.length() > 3)) {
				accountNameView.setText(mAccountName);
				accountTypeView.setText(DriveNames.driveDisplayName(mAccountType));
				folderIdView.setText(mFolderID);
				folderNameView.setText(DriveNames.folderDisplayName(mAccountType, mFolderName));
			}

			debugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
                    Toast.makeText(getApplicationContext(), "Received: " + DriveNames.debugAction, Toast.LENGTH_SHORT).show();
				}
			};
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// From Android 13 a runtime receiver must declare whether it is exported; not
					// exported limits it to broadcasts from this app.
					registerReceiver(debugReceiver, new IntentFilter(DriveNames.debugAction), Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(debugReceiver, new IntentFilter(DriveNames.debugAction));
				}
				Log.i("DriveDownload", "Successfully registered DEBUG_INTENT: " + DriveNames.debugAction);
			} catch (Exception ex) {
				Log.i("DriveDownload", "**FAILED** to registered DEBUG_INTENT: " + DriveNames.debugAction);
				Log.i("DriveDownload", "Exception was: " + ex.toString());
			}

			progressReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						// An operation code of 103 in the progress extras triggers a new billing
						// connection before the message is logged.
						if (bundle.getInt("kOp") == 103)	retryBillingConnection(MainActivity.this);
						String line = bundle.getString("kMessage");
						getActivityLog(MainActivity.this).addFirst(line);
						// Keeps at most 256 lines: adding the 257th entry drops the oldest one
						// from the tail.
						if (getActivityLog(MainActivity.this).size() > 256) getActivityLog(MainActivity.this).removeLast();
						StringBuilder logs = new StringBuilder();
						for(Object next: getActivityLog(MainActivity.this).toArray()) {
							if (null != next) {
								logs.append(next.toString());
								logs.append("\n");
							}
						}

						getLogView(MainActivity.this).setText(logs.toString());
						// Refreshes the status without auto-start, so progress broadcasts alone
						// never start a new download.
						refreshStatusFromUi(MainActivity.this, false);
					}
				}
			};
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(progressReceiver, new IntentFilter(DriveNames.progressAction), Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(progressReceiver, new IntentFilter(DriveNames.progressAction));
				}
				Log.i("DriveDownload", "Successfully registered PROGRESS_INTENT: " + DriveNames.progressAction);
			} catch (Exception ex) {
				Log.i("DriveDownload", "**FAILED** to registered PROGRESS_INTENT: " + DriveNames.progressAction);
				Log.i("DriveDownload", "Exception was: " + ex.toString());
			}

			if ((mFolderID != null) && (mFolderID.length() > 1) && (mAccountName != null) && (mAccountName.length() > 3)) {
				// A folder is configured here if either local field is non-null, which is looser
				// than the length checks used elsewhere.
				if ((mLocalUri != null) || (mLocalPath != null)) {
					if (!needsSubscription) {
						restoreDownloadState();
					}
					if (mDownloadIsEnabled) {
						startDownloadIfIdle();
					}
				}
			}

			if (billingClient == null) {
				initBillingClient();
			}
	}

    @Override
    public void onStop() {
        super.onStop();
        saveSyncMinutes();
        // These calls pair with the registrations made in every onStart.
        unregisterReceiver(debugReceiver);
        unregisterReceiver(progressReceiver);
    }
    /**
     * Billing callbacks can arrive off the main thread, so the UI update is moved onto it.
     */
    private void showSubscriptionPriceOnUi(String price) {
        this.runOnUiThread(() -> showPriceAndSubscribe(price));
    }

    public void showPrivacyPolicy (View view) {
        Intent privacyPolicyIntent = new Intent(this, WebViewActivity.class);
        privacyPolicyIntent.putExtra(getString(Strings.webUrlKey), getString(Strings.privacyPolicyPage));
        // Extras for WebViewActivity: the page, a numeric title value, and a flag that the page is
        // a local file.
        privacyPolicyIntent.putExtra(getString(Strings.webTitleKey), 120);
        privacyPolicyIntent.putExtra(getString(Strings.webIsLocalFileKey), true);
        startActivity(privacyPolicyIntent);
    }
    /**
     * Does nothing until product details have been cached. The offer token comes from the first
     * subscription offer; for a one-time product there is no such offer and the token is null.
     */
    public void subscribeButtonClick(View view) {
        ProductDetails productDetails =
                (ProductDetails) productDetailsById.get("drive_download_subscription");
        if (productDetails == null) return;
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(
                                        (productDetails.getSubscriptionOfferDetails() != null
                                                && !productDetails.getSubscriptionOfferDetails().isEmpty())
                                                ? ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken()
                                                : null
                                )
                                .build()))
                        .build();
        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
        DebugLog.info(String.format(Locale.US, "launchBillingFlow responseCode = %d", responseCode));
    }

    /**
     * An account on DownloadHelper.exemptEmails counts as subscribed. A found subscription clears
     * needsSubscription and hides the purchase views, and nothing here sets it back. The download
     * toggle is unlocked only with a subscription plus a cloud folder and a local path or URI
     * longer than three characters; in every other case it is locked. The return value reports
     * only whether the subscription was found.
     */
    boolean updateSubscriptionState() {
		if (Arrays.asList(DownloadHelper.exemptEmails).contains(mAccountName)) {
			purchases.add("drive_download_subscription");
		}

		boolean foundSubscription = false;
		if (purchases.contains("drive_download_subscription")) {
			needsSubscription = false;
			hideSubscribeViews();
			foundSubscription = true;
		}

		if ((mFolderID != null) && (mFolderID.length() > 1) && (mAccountName != null) && (mAccountName.length() > 1)) {
			if ((mLocalUri != null) && (mLocalUri.length() > 3) || (mLocalPath != null) && (mLocalPath.length() > 3)) {
				if (!needsSubscription) {
					setDownloadToggleEnabled(true);
				} else {
					setDownloadToggleEnabled(false);
				}
				return foundSubscription;
			}
		}
			setDownloadToggleEnabled(false);
			return foundSubscription;
	}

    // Returns the Uri string with escaped characters decoded.  If decoding fails the original string is returned.
    String decodeUri (String inputUri) {
        String outputUri = inputUri;
        try {
            if (!inputUri.contains(" ")) { // a string with spaces is treated as already decoded
                outputUri = Uri.decode(inputUri);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return outputUri;
    }
}
