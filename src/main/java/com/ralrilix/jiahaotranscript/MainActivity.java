/*
 * Runs a speech-to-text screen: DsService records and broadcasts partial and final text,
 * serviceReceiver appends it to two views, and stopTranscript and mergeAndSave store the result as
 * a TranscriptRecord through TranscriptDao. The file list and the transcript view share one layout
 * and are switched by visibility, with currentId naming the record being shown or recorded. Stored
 * text can be read aloud or exported to WAV through TtsService. A licence flow posts the device id
 * to server endpoints, registering it when unknown, and parses the reply into an expiry date that
 * unlocks editing, language choice and export. Purchases through the billing client and an
 * optional promotional dialog feed back into that licence check.
 */
package com.ralrilix.jiahaotranscript;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralrilix.jiahaotranscript.adapter.TranscriptAdapter;
import com.ralrilix.jiahaotranscript.data.CryptoHelper;
import com.ralrilix.jiahaotranscript.data.DsUploader;
import com.ralrilix.jiahaotranscript.data.ImageLoadTask;
import com.ralrilix.jiahaotranscript.data.LicenseChecker;
import com.ralrilix.jiahaotranscript.data.NlUploader;
import com.ralrilix.jiahaotranscript.data.NotificationHelper;
import com.ralrilix.jiahaotranscript.data.ScreenEventManager;
import com.ralrilix.jiahaotranscript.data.TranscriptDao;
import com.ralrilix.jiahaotranscript.data.TranscriptLoader;
import com.ralrilix.jiahaotranscript.data.TranscriptRecord;
import com.ralrilix.jiahaotranscript.data.UserInfo;
import com.ralrilix.jiahaotranscript.data.UserInfoDao;
import com.ralrilix.jiahaotranscript.listener.ScreenEventListener;
import com.ralrilix.jiahaotranscript.services.DsService;
import com.ralrilix.jiahaotranscript.services.TtsService;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitListener only so the TextToSpeech built in onCreate has a callback; onInit
 * ignores the status, and speaking and exporting go through TtsService.tts instead.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener
{

	/**
	 * Both static buttons are found in loadConfig, which must run before setupListeners attaches
	 * their click handlers.
	 */
	private static ImageView addUserButton;
	private static ImageView menuButton;

	/**
	 * Read by readMacAddress: from API 29 on, a hardware address is kept only if it appears in
	 * oldMacList.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Set by startRecording to the text length at the moment recording starts.
	 */
	public static int transcriptLength;
	/**
	 * Resolved by readMacAddress in onCreate, with androidId as the fallback. It is posted with
	 * every licence, registration and event request, and loadConfig compares it with adminIdA and
	 * adminIdB.
	 */
	public static String deviceId;
	/**
	 * Only the network interface with this name, compared without case, is read for a hardware
	 * address.
	 */
	public static String networkInterfaceName;
	public static String androidId;

	/**
	 * Set true in onCreate and by parseResponse when the expiry date is still accepted, and set
	 * false in onDestroy. True enables editing in updateFocus and language choice and WAV export
	 * in the menus. False brings up hint dialogs and lets maybeShowAd run.
	 */
	public static boolean isFreeUser;
	/**
	 * Set once any requested permission is refused; while true, onRequestPermissionsResult does
	 * not start the licence check.
	 */
	public static boolean permissionDenied;
	/**
	 * When false, appendText overwrites the static separator with the empty string, and that
	 * change remains for later joins and for mergeAndSave.
	 */
	public static boolean autoSpacing = true;
	/**
	 * Only onTrial increments this counter.
	 */
	public static int popupCount = 1;

	/**
	 * Passed as the title argument to the dialog helpers, which then show the content alone.
	 */
	public static String emptyString = "";
	public static String languageCode;
	public static String displayLanguage;
	public static String systemLanguage;

	/**
	 * The stop broadcast in stopTranscript is built from stopAction, textExtraKey and stopPayload.
	 * textExtraKey also names the partial-text extra that serviceReceiver reads.
	 */
	public static String stopAction;
	public static String textExtraKey;
	public static String stopPayload;
	/**
	 * serviceReceiver is registered for this action in loadConfig.
	 */
	public static String broadcastAction;
	public static String finalExtraKey;
	/**
	 * Inserted between recognised fragments on one line. loadConfig sets a default, and the
	 * language spinner replaces it for each language.
	 */
	public static String separator;
	/**
	 * Appended by appendFinalText when a line does not already end in 。, ！ or ？.
	 */
	public static String sentenceEnd;
	/**
	 * A store link is the prefix joined with either the suffix or the package name held in
	 * R.string.GoogleTts.
	 */
	public static String storeUrlPrefix, storeUrlSuffix;

	/**
	 * These four key/value pairs come first in every form body posted by this class.
	 */
	public static String baseKeyA, baseValueA;
	public static String baseKeyB, baseValueB;
	public static String baseKeyC, baseValueC;
	public static String baseKeyD, baseValueD;

	/**
	 * serverUrl is used for the licence lookup and for the existing-user check in registerUser.
	 * registerUrl takes new users, checkUrl is the existing-device check in registerDevice, and
	 * submitUrl stores purchase or registration rows.
	 */
	public static String serverUrl;
	/**
	 * Devices whose deviceId equals either admin id get the add-user button.
	 */
	public static String adminIdA;
	public static String adminIdB;
	public static String defaultNote;
	public static String deviceIdKey;
	public static String noteKey;
	public static String registerUrl;
	/**
	 * Split from one resource string with delimiter. Index 0 is the event URL and indexes 1 to 3
	 * are the field names for device id, event name and pid, so reportEvent needs at least four
	 * parts.
	 */
	public static String[] endpointParts;

	/**
	 * A broadcast carrying actionExtraKey ends the recording indicator; a value equal to
	 * actionValueA picks promptBodyB, and any other value picks promptBodyA.
	 */
	public static String actionExtraKey;
	public static String actionValueA;
	/**
	 * Target package of the ordered broadcast in loadLanguages that asks for supported recognition
	 * languages.
	 */
	public static String speechPackage;

	/**
	 * Language codes ending in one of these suffixes, or in taiwanSuffix, are offered in the
	 * spinner. The codes equal to suffixC through suffixI also switch to no separator with "." as
	 * the sentence end.
	 */
	public static String suffixA, suffixB, suffixC, suffixD, suffixE, suffixF, suffixG, suffixH, suffixI;
	public static String taiwanSuffix;
	public static String speakExtraKey;
	public static String notInstalledKey;
	public static String headsetStateKey;
	public static String headsetMicKey;

	/**
	 * verifyUrl gets the first post in submitRecord; submitKeyA to submitKeyC carry amount, order
	 * and timestamp to submitUrl.
	 */
	public static String verifyUrl;
	public static String submitKeyA, submitKeyB, submitKeyC;
	public static String submitUrl;
	public static String purchaseTag;
	/**
	 * jsonKeyName locates the expiry value in the licence reply, and dateFormatPattern parses and
	 * formats that value.
	 */
	public static String jsonKeyName, dateFormatPattern;
	public static String unusedKeyE;
	public static String unusedKeyF;
	public static String checkUrl;
	public static String defaultRegisterValue;
	/**
	 * A licence value that starts with freeIdPrefix carries a month count, which ends before the
	 * last freeIdSuffix.
	 */
	public static String freeIdPrefix, freeIdSuffix;

	private AdView adView;
	ImageView adImageView;
	String videoId;
	String videoName;
	String searchKeywords;
	/**
	 * False by default, so loadConfig takes the banner AdView path rather than loadAd.
	 */
	private boolean adsEnabled = false;
	String noticeList;
	String deviceKey;
	String barcodeFile;
	private boolean autoSync = true;
	private String adListText;
	private String selectedPid;
	private String adLinkUrl;
	private String adListUrl;
	private String pidKey;
	private String adLinkKey;
	/**
	 * Filled by parseAdList; each map holds one entry's pid and link under pidKey and adLinkKey.
	 */
	private ArrayList<HashMap<String, Object>> adList;
	/**
	 * A random permutation of adList indexes; only the first element is used to pick the shown
	 * entry.
	 */
	private Integer[] shuffledIndexes;
	/**
	 * Off-screen ImageView handed to ImageLoadTask; showAdDialog reads ImageLoadTask.lastBitmap
	 * instead.
	 */
	private ImageView adImage;
	private Dialog dialog;
	private CountDownTimer countDownTimer;
	/**
	 * Limits the promotional dialog to one showing per activity instance.
	 */
	public boolean adDialogShown = false;
	/**
	 * maybeShowAd shows the dialog only when systemLanguage contains this value.
	 */
	private String langHint;

	private Button btnBeVip;
	private Button btnMoreApp;
	private TextView tvVip;

	private BillingClient billingClient;
	/**
	 * Set when billing setup succeeds and cleared when the service disconnects.
	 */
	private boolean purchaseReady;
	private String productId = "jiahaotranscript_1year";
	/**
	 * Kept between purchase attempts; queryPurchases replaces it only when a matching entry is
	 * returned.
	 */
	private SkuDetails productDetails;
	private boolean purchasePending;

	private ProgressDialog progressDialog;
	private TextView titleView;
	private boolean speakEnabled = false;
	private boolean stopRequested;
	/**
	 * Written by the background task in checkVoiceInstalled and read in its onPostExecute to
	 * decide whether to prompt for a voice download.
	 */
	private boolean voiceAvailable = false;
	private TextToSpeech tts;
	private ScreenEventManager screenEventManager;
	private boolean exportFailed = false;
	/**
	 * Parallel lists: index i of languageLabels is shown in the spinner for languageCodes[i], and
	 * index 0 is the system-language entry.
	 */
	private List<String> languageLabels = new ArrayList<>();
	private List<String> languageCodes = new ArrayList<>();
	private Spinner languageSpinner;
	/**
	 * Last spinner index accepted while licensed; used to restore the selection when a change is
	 * refused during recording.
	 */
	private int selectedLanguage = 0;

	private String promptTitle;
	private String promptBodyA;
	private String promptBodyB;
	private String notificationTitle;
	private String notificationTextPrefix;
	private String progressMessage;
	private String speechUnavailableMsg;
	private String startHint;
	private String okText;
	private String exitPrefix;
	private String shareOkText;
	private String shareCancelText;
	private String deleteMsgPrefix;
	private String deleteMsgSuffix;
	private String recordBusyMsg;
	private String recordingMsg;
	private String defaultLanguageLabel;
	private String speakSetupMsg;
	private String exportBlockedMsg;

	private UserInfoDao userStore;
	private boolean userExists = false;
	private View maskView;
	private View startExView;
	private Handler handler = new Handler();

	private ImageView btnRecordImage;
	private ImageView btnStopImage;
	private ImageView btnSaveImage;
	private ImageView btnCopyImage;
	private ImageView btnExitImage;
	private ImageView btnStartImage;
	private ImageView btnSpeakImage;
	private ImageView btnPriorityImage;
	private boolean stopTranscribing;
	/**
	 * Id of the transcript record on screen. A new recording uses the highest stored id plus one,
	 * and loadRecord sets it to the chosen record.
	 */
	private int currentId = 0;
	private TextView recordingText;
	private View voiceToWordView;
	private View transcribingView;
	private View fileView;
	private TranscriptDao transcriptStore;
	private List<TranscriptRecord> records;
	private TranscriptAdapter fileAdapter;
	private ListView fileListView;
	/**
	 * Holds only final recognition results, one sentence per line. transcriptEdit holds partial
	 * and final text plus user edits, and mergeAndSave aligns the two line by line.
	 */
	private TextView finalTextView;
	private EditText transcriptEdit;
	/**
	 * Read through CryptoHelper in onCreate; a hardware address contained in this string is kept
	 * on API 29 and above.
	 */
	private String oldMacList;
	private CryptoHelper cryptoHelper;
	/**
	 * Splits the endpoint string into endpointParts, so it must be read before that split in
	 * loadConfig.
	 */
	private String delimiter;
	private AudioManager audioManager;
	private HeadsetReceiver headsetReceiver;

	/**
	 * Registered in onResume and unregistered in onPause, so it receives headset plug events only
	 * while the activity is in the foreground.
	 */
	private class HeadsetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				intent.getIntExtra(headsetStateKey, -1);
				intent.getIntExtra(headsetMicKey, -1);
			}
		}
	}

	/**
	 * Registered for broadcastAction in loadConfig and unregistered in onDestroy. One intent may
	 * carry several extras, and each is handled on its own in this order: partial text, final
	 * text, an action that ends recording, and a speech notice.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String text = intent.getStringExtra(MainActivity.textExtraKey);
			if (!TextUtils.isEmpty(text)) { appendText(text); }

			String finalText = intent.getStringExtra(MainActivity.finalExtraKey);
			if (!TextUtils.isEmpty(finalText)) { appendFinalText(finalText); }

			String action = intent.getStringExtra(MainActivity.actionExtraKey);
			if (!TextUtils.isEmpty(action))
			{
				// Hiding the indicator makes the back key, exit, copy and speak handlers treat
				// recording as finished.
				recordingText.setVisibility(View.GONE);

				if (action.equals(MainActivity.actionValueA))
					showInfoDialog(promptTitle, promptBodyB);
				else
					showInfoDialog(promptTitle, promptBodyA);
			}

			if (!TextUtils.isEmpty(intent.getStringExtra(MainActivity.speakExtraKey)))
			{
				showInfoDialog(emptyString, getString(R.string.strMenuSpeak_G));
			}

		}
	};

	/**
	 * Request code 1 is the code onRequestPermissionsResult checks before handling the answers.
	 */
	private void requestPermissions()
	{
		ActivityCompat.requestPermissions(MainActivity.this, new String[] {
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.RECORD_AUDIO
		}, 1);
	}

	/**
	 * Called after a successful purchase. It posts the device id to verifyUrl and then posts the
	 * purchase row to submitUrl. Replies are not read for content and failures are swallowed, and
	 * onPostExecute always runs checkPurchaseStatus so the new licence state is fetched.
	 */
	private void submitRecord(final String deviceId, final String amount, final String orderNumber)
	{

		if (progressDialog.isShowing()) progressDialog.dismiss();

		final Date data = new Date();
		// Sent as the submitKeyC field, formatted to the second.
		final String openDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.setMessage("資料寫入中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params)
			{

				try
				{

					// Each connection and read waits at most three seconds. A timeout throws into
					// the empty catch, which skips the second post but still lets onPostExecute
					// re-check the licence.
					final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
							.connectTimeout(3000, TimeUnit.MILLISECONDS)
							.readTimeout(3000, TimeUnit.MILLISECONDS)
							.build();

					FormBody formBody = new FormBody.Builder()
							.add(baseKeyA, baseValueA)
							.add(baseKeyB, baseValueB)
							.add(baseKeyC, baseValueC)
							.add(baseKeyD, baseValueD)
							.add(deviceIdKey, deviceId)
							.build();

					Request request = new Request.Builder()
							.url(verifyUrl)
							.post(formBody)
							.build();

					// The body is read to finish the call; its content is ignored.
					okHttpClient.newCall(request).execute().body().string();

					// Post the device id to the license table
					FormBody formBody2 = new FormBody.Builder()
							.add(baseKeyA, baseValueA)
							.add(baseKeyB, baseValueB)
							.add(baseKeyC, baseValueC)
							.add(baseKeyD, baseValueD)
							.add(deviceIdKey, deviceId)
							.add(submitKeyA, amount)
							.add(submitKeyB, orderNumber)
							.add(submitKeyC, openDate)
							.build();

					request = new Request.Builder()
							.url(submitUrl)
							.post(formBody2)
							.build();

					okHttpClient.newCall(request).execute().body().string();

				} catch (Exception e)
				{
				}

				return null;
			}

			@Override
			protected void onPostExecute(String value)
			{
				super.onPostExecute(value);

				if (progressDialog.isShowing()) progressDialog.dismiss();

				// The same progress dialog is reused here; checkPurchaseStatus or parseResponse
				// dismisses it later.
				progressDialog.setMessage("授權讀取中...");
				progressDialog.show();
				checkPurchaseStatus();
			}

		};

		aTask.execute(new String[0]);

	}

	/**
	 * Scans the network interfaces for the configured name and formats its hardware address as
	 * colon-separated hex pairs. On API 29 and above that address is replaced with androidId
	 * unless oldMacList contains it. Any failure, such as a null address, is caught, and an empty
	 * result falls back to androidId. The value is stored in the static deviceId and also
	 * returned.
	 */
	private String readMacAddress()
	{

		try
		{

			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{

				if (!networkInterface.getName().equalsIgnoreCase(networkInterfaceName))
					continue;

				byte[] result = networkInterface.getHardwareAddress();
				StringBuilder sb = new StringBuilder();

				// Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and 0x1B
				// build "0A:1B:", and the trailing colon is removed next.
				for (byte b : result)
					sb.append(String.format("%02X:", b));

				if (sb.length() > 0)
					sb.deleteCharAt(sb.length() - 1);

				sb.toString();

				deviceId = sb.toString();

				// contains is a substring test against the whole oldMacList string.
				if (sdkVersion >= 29 && !oldMacList.contains(deviceId))
					deviceId = androidId;

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// No MAC address was found
		if (TextUtils.isEmpty(deviceId))
			deviceId = androidId;

		return deviceId;

	}

	/**
	 * Reports the showing, then builds a dialog around the last bitmap loaded by ImageLoadTask.
	 * The buy button and a tap on the image both report their own event, open adLinkUrl and close
	 * the dialog. Each report runs on a new thread because reportEvent makes a blocking network
	 * call, which Android does not allow on the main thread.
	 */
	private void showAdDialog()
	{

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				reportEvent("showDialog", selectedPid);
			}
		});

		thread.start();

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_dialog);

		ImageView imageView = dialog.findViewById(R.id.ivPsBg);
		imageView.setImageBitmap(ImageLoadTask.lastBitmap);

		ImageButton btnClose = dialog.findViewById(R.id.btnClose);
		Button btnBuy = dialog.findViewById(R.id.btnBuy);

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		btnBuy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						reportEvent("GoButton", selectedPid);
					}
				});

				thread.start();

				openUrl(adLinkUrl);

				dialog.dismiss();
			}
		});

		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						reportEvent("ImageClick", selectedPid);
					}
				});

				thread.start();

				openUrl(adLinkUrl);
				dialog.dismiss();
			}
		});

		// A transparent window background leaves only the custom layout visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

	}

	private void showAlert(String value)
	{

		AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		alertDlg.setTitle(getString(R.string.AlertTitle));
		alertDlg.setMessage(value);

		alertDlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});

		alertDlg.show();

	}

	/**
	 * Connects the billing client, and when setup returns a() equal to 0, requests details of
	 * productId as an "inapp" product. The entry whose b() equals productId is kept in
	 * productDetails, and only then is the purchase dialog shown. Nothing happens when
	 * billingClient is null, so purchase must build the client first.
	 */
	private void queryPurchases()
	{
		if (billingClient != null)
		{
			billingClient.startConnection(new BillingClientStateListener()
			{

				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					if (billingResult.a() == 0)
					{

						purchaseReady = true;

						List<String> skuList = new ArrayList<>();
						skuList.add(productId);

						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(skuList);
						params.setType("inapp");

						billingClient.querySkuDetailsAsync(params.build(),
								new SkuDetailsResponseListener()
								{
									@Override
									public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetailsList)
									{
										if (billingResult.a() == 0)
										{
											for (int i = 0; i < productDetailsList.size(); i++)
											{
												if (productDetailsList.get(i).b().equals(productId))
													productDetails = productDetailsList.get(i);
											}

											if (productDetails != null)
											{
												showSubscriptionDialog();
											}
										}

									}
								});

					}

				}

				@Override
				public void onBillingServiceDisconnected()
				{
					purchaseReady = false;
				}

			});

		}
	}

	/**
	 * Compares the package of the top running task with this app's package, and returns false on
	 * any exception. onPause uses the result to decide whether to end recording.
	 */
	public static boolean isAppForeground(final Context context)
	{

		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
			String currentPackageName = info.topActivity.getPackageName();

			if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
				return true;
		} catch (Exception e)
		{
		}

		return false;

	}

	/**
	 * Joins a new fragment to the edit text by these rules: empty text takes the fragment as is,
	 * text ending in a digit or "-" is joined directly, and text ending in a newline is joined
	 * directly. Any other text gets the separator first. With separator "," the edit "今天" plus
	 * "天氣" becomes "今天,天氣", while "第3" plus "點" becomes "第3點".
	 */
	private void appendText(final String record)
	{

		String value = record;

		if (TextUtils.isEmpty(transcriptEdit.getText()))
		{
		}
		else
		{
			if (endsWithDigit(transcriptEdit.getText().toString()))
				value = transcriptEdit.getText() + value;
			else if (!transcriptEdit.getText().toString().endsWith("\n"))
			{
				if (!autoSpacing)
					separator = emptyString;
				value = transcriptEdit.getText() + separator + value;
			}
			else
				value = transcriptEdit.getText() + value;
		}

		transcriptEdit.setText(value);
	}

	/**
	 * Compares Build.MANUFACTURER, in lower case, with the literal checked below; showSpeakPopup
	 * uses the result to choose how to open the Downloads folder.
	 */
	public static boolean isSamsung()
	{

		String pattern = Build.MANUFACTURER;

		if (pattern != null)
		{
			return pattern.toLowerCase().equals("samsung");
		}

		return false;

	}

	/**
	 * Posts to the main-thread handler so background AsyncTask code can call it.
	 */
	private void showToast(final String value)
	{

		handler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Mutes or restores the music, ring and notification streams around recording. From API 23
	 * this needs notification policy access; without it, showPolicyAlert sends the user to
	 * settings and nothing changes. There, the direction arguments -100 and 100 are AudioManager's
	 * mute and unmute adjustments. Older versions use setStreamMute.
	 */
	private void setMuted(Boolean mute)
	{

		try
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

				if (notificationManager.isNotificationPolicyAccessGranted())
				{
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, (mute ? -100 : 100), 0);
					audioManager.adjustStreamVolume(AudioManager.STREAM_RING, (mute ? -100 : 100), 0);
					audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, (!mute ? 100 : -100), 0);
				}
				else
					showPolicyAlert(getString(R.string.strMessageD));

			}
			else
			{
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
				audioManager.setStreamMute(AudioManager.STREAM_RING, mute);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
			}

		} catch (Exception e)
		{

			// On failure the streams are unmuted rather than left in an unknown state, unless
			// audioManager was never obtained.
			if (audioManager == null)
				return;

			if (Build.VERSION.SDK_INT >= 23)
			{
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

				if (notificationManager.isNotificationPolicyAccessGranted())
				{
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
					audioManager.adjustStreamVolume(AudioManager.STREAM_RING, 100, 0);
					audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
				}
				else
					showPolicyAlert(getString(R.string.strMessageD));

			}
			else
			{
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				audioManager.setStreamMute(AudioManager.STREAM_RING, false);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			}

		}

	}

	/**
	 * After recording stops, rebuilds the edited text from the final results while keeping the
	 * separators the edit shows. The result replaces the edit text and the stored record for
	 * currentId, and the final view is then cleared. Any exception is caught before both the view
	 * update and the save, so neither happens.
	 */
	private void mergeAndSave()
	{
		final ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.AppCompatAlertDialogStyle);

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				dialog.setMessage(progressMessage);
				dialog.setCancelable(false);
				dialog.show();

			}

			@Override
			protected String doInBackground(String... params)
			{
				try
				{

					// String.split drops trailing empty strings, so a closing newline adds no
					// element and the last element is the last real line.
					final String[] lines1 = finalTextView.getText().toString().split("\n");

					final String[] lines2 = transcriptEdit.getText().toString().split("\n");

					if (!TextUtils.isEmpty(separator))
					{

						// Walk the lines from the end, copying the separators of the edited text into the final text;
						// an edited last line without a line end is a sentence that has no final text yet
						for (int i = lines1.length - 1, j = lines2.length - (transcriptEdit.getText().toString().endsWith("\n") ? 1 : 2); i >= 0; i--, j--)
						{

							String text1 = lines1[i];
							String text2 = lines2[j];

							StringBuilder result = new StringBuilder(text1);
							// Each separator position in the edit line is inserted into the final
							// line at the same index. Positions already count the earlier
							// separators, so scanning left to right reproduces them. With text2
							// "今天,天氣好" and text1 "今天天氣好", index 2 turns text1 into "今天,天氣好".
							int index = text2.indexOf(separator);

							while (index != -1)
							{

								result.insert(index, separator);

								index++;
								index = text2.indexOf(separator, index);

							}

							// The edit line is replaced by the final text plus separators, so any
							// other user change on that line is dropped.
							lines2[j] = result.toString();
						}

					}

					MainActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							transcriptEdit.setText(joinLines(lines2));
						}
					});

					transcriptStore.updateRecord(
							new TranscriptRecord(transcriptStore.getPid(currentId), currentId,
									joinLines(lines2), transcriptStore.getCreateTime(currentId)));

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;

			}

			@Override
			protected void onPostExecute(String value)
			{
				super.onPostExecute(value);

				// Clearing the final text means the next merge starts only from results produced
				// after this one.
				finalTextView.setText("");

				if (dialog.isShowing())
				{
					dialog.dismiss();
				}

			}

		};

		aTask.execute(new String[0]);

	}

	/**
	 * Synthesises the text to a WAV file in the public Downloads folder, named by the current time
	 * to the second. It registers the file with DownloadManager and then offers play and share.
	 * The progress dialog's stop button halts TtsService.tts and sets exportFailed, so
	 * onPostExecute skips the share dialog.
	 */
	public void exportWav(final String content)
	{

		if (progressDialog.isShowing()) progressDialog.dismiss();

		exportFailed = false;

		final Date data = new Date();

		final String openDate = new SimpleDateFormat("yyyyMMddHHmmss").format(data);

		final File wavFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				openDate + ".wav");

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.setMessage("匯出音檔中...");
				progressDialog.setCancelable(false);
				// The negative button can run while doInBackground is still waiting, so
				// exportFailed can change during the task.
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "停止匯出", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						TtsService.tts.stop();
						exportFailed = true;
						showToast("已停止匯出音檔");

					}

				});
				progressDialog.show();

			}

			@Override
			protected String doInBackground(String... params)
			{

				try
				{

					// API 21 added the File overload; older versions take a path string.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{ TtsService.tts.synthesizeToFile(content, null, wavFile, null); }
					else
					{ TtsService.tts.synthesizeToFile(content, null, wavFile.getAbsolutePath()); }

					// Busy-waits on the background thread until the engine stops speaking before
					// the file is registered.
					while (TtsService.tts.isSpeaking())
					{
					}

					DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

					// Arguments are title, description, media-scanner visibility, MIME type, path,
					// length and whether to show a notification, so the file is scannable and no
					// notification is shown.
					downloadManager.addCompletedDownload
					(
						wavFile.getName(),
						wavFile.getName(),
						true,
						"audio/x-wav",
						wavFile.getAbsolutePath(),
						wavFile.length(),
						false
					);

				} catch (Exception e)
				{
					// On failure onPostExecute skips sharing; the toast goes through the
					// main-thread handler.
					exportFailed = true;
					showToast("匯出音檔失敗");
				}

				return null;

			}

			@Override
			protected void onPostExecute(String value)
			{

				super.onPostExecute(value);

				if (progressDialog.isShowing())
				{ progressDialog.dismiss(); }

				if (!exportFailed)
				{ shareAudioFile(wavFile); }
			}
		};

		aTask.execute(new String[0]);
	}

	/**
	 * Starts the purchase screen for the given details; does nothing until purchase has created
	 * billingClient.
	 */
	public void launchBilling(SkuDetails productDetails)
	{

		if (billingClient != null)
		{

			BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
			paramsBuilder.setSkuDetails(productDetails);
			BillingFlowParams flowParams = paramsBuilder.build();

			billingClient.launchBillingFlow(MainActivity.this, flowParams);
		}

	}

	/**
	 * Admin-only dialog, since loadConfig hides the button for other devices. Both the serial and
	 * the note must be non-empty, the note starts as defaultNote, and OK hands both to
	 * registerUser.
	 */
	public void showAddUserDialog()
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_add, null);

		TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
		tvTitle.setText("新增資料");

		final EditText editSN = dialogView.findViewById(R.id.etDevicesId);
		final EditText editNote = dialogView.findViewById(R.id.etNote);

		editNote.setText(defaultNote);

		Button btnCancel = dialogView.findViewById(R.id.btnCancel);
		Button btnOK = dialogView.findViewById(R.id.btnOK);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (TextUtils.isEmpty(editSN.getText()))
				{ showToast("請輸入序號"); }
				else if (TextUtils.isEmpty(editNote.getText()))
				{ showToast("請輸入備註"); }
				else
				{
					alertDlg.dismiss();

					registerUser(editSN.getText().toString(), editNote.getText().toString());
				}

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Confirms deletion of one stored transcript; the list is rebuilt right after deleting so the
	 * removed row disappears.
	 */
	public void showDeleteDialog(final int recordId)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);
		tv.setText(deleteMsgPrefix + recordId + " " + deleteMsgSuffix);

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				alertDlg.dismiss();
				transcriptStore.deleteRecord(recordId);
				refreshFileList();

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Same message layout as showInfoDialog, with title and content joined by a newline when both
	 * are set; the OK button opens the TTS data installer.
	 */
	public void showDownloadPrompt(String title, String content)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		if (TextUtils.isEmpty(title))
		{
			tv.setText(content);
		}
		else
		{
			if (!TextUtils.isEmpty(content))
				content = title + "\n" + content;
			else
				content = title;

			tv.setText(content);
		}

		Button btnOK = dialogView.findViewById(R.id.btnOK);

		btnOK.setText("前往下載");

		Button btnCancel = dialogView.findViewById(R.id.btnCancel);
		btnCancel.setText("取消");

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
				openTtsInstall();

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Switches to the transcript view and shows the stored text of the record, so later stop or
	 * exit saves back to this id.
	 */
	public void loadRecord(final int recordId)
	{

		transcribingView.setVisibility(View.VISIBLE);
		fileView.setVisibility(View.INVISIBLE);

		currentId = recordId;
		transcriptEdit.setText(transcriptStore.getFirstText(recordId));

		updateFocus();

	}

	/**
	 * Shows the product title and a() in a dialog whose positive button starts the billing flow.
	 * The title is the text of c() before its first "(", so "Pro (App)" gives "Pro ". A c()
	 * without "(" makes substring throw.
	 */
	public void showSubscriptionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		builder.setTitle("");

		String title = productDetails.c().substring(0, productDetails.c().indexOf("("));
		SpannableString content = new SpannableString(title + "\n" + productDetails.a());
		// Linkify turns any URLs or addresses in the text into tappable links.
		Linkify.addLinks(content, Linkify.ALL);
		builder.setMessage(content);
		builder.setPositiveButton("確定", null);
		builder.setNegativeButton("取消", null);
		builder.setCancelable(false);

		final AlertDialog alert = builder.create();
		alert.show();

		Button buttonPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

		buttonPositive.setFocusableInTouchMode(false);
		buttonNegative.setFocusableInTouchMode(false);

		buttonPositive.setTextColor(getResources().getColor(R.color.Green));
		buttonNegative.setTextColor(getResources().getColor(R.color.Green));

		buttonPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alert.dismiss();

				launchBilling(productDetails);

			}
		});

	}

	/**
	 * Shows a one-button message; the cancel button is made invisible and OK only closes the
	 * dialog.
	 */
	public void showInfoDialog(final String title, final String content)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		if (TextUtils.isEmpty(title))
		{
			tv.setText(content);
		}
		else
		{
			String message;
			if (!TextUtils.isEmpty(content))
				message = title + "\n" + content;
			else
				message = title;

			tv.setText(message);

		}

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		btnCancel.setVisibility(View.INVISIBLE);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Same test as isNetworkConnected, but it also shows an alert when offline.
	 */
	public boolean checkNetwork()
	{

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
		{
			return true;
		}
		else
		{
			showAlert(getString(R.string.NetWorkError));
			return false;
		}

	}

	/**
	 * When not licensed, shows the start hint only if a device id exists and counts the prompt;
	 * when licensed, re-applies the edit focus rules.
	 */
	public void onTrial()
	{

		if (!isFreeUser)
		{

			if (!TextUtils.isEmpty(deviceId))
				showInfoDialog(emptyString, startHint);

			popupCount++;

		}
		else
		{
			updateFocus();
		}

	}

	/**
	 * The order matters: the interface name and oldMacList must be read before readMacAddress.
	 * deviceId must be set before loadConfig, which uses it for the admin button and finds the
	 * views and progress dialog that setupListeners and later callbacks need. A home key press
	 * notifies, saves and stops recording.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		headsetReceiver = new HeadsetReceiver();
		// The last argument picks the TTS engine package named by R.string.GoogleTts;
		// checkVoiceInstalled lists voices from this instance.
		tts = new TextToSpeech(this, this, getString(R.string.GoogleTts));
		systemLanguage = Locale.getDefault().getLanguage();
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Starts as true, so onStart skips checkLicenseAndStart while this flag stays set.
		isFreeUser = true;
		permissionDenied = false;

		setContentView(R.layout.activity_main);

		getString(R.string.strCode);

		cryptoHelper = new CryptoHelper(this);

		networkInterfaceName = CryptoHelper.decryptString(getString(R.string.strWMA));
		oldMacList = CryptoHelper.decryptString(getString(R.string.strOldMacA));

		userStore = new UserInfoDao(getApplicationContext());
		readMacAddress();

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		loadConfig();

		setupListeners();

		screenEventManager = new ScreenEventManager(this);

		screenEventManager.setListener(new ScreenEventListener()
		{

			@Override
			public void onHomeKey()
			{

				// saveTranscript only posts a notification when DsService is running;
				// stopTranscript does the storing.
				saveTranscript();

				stopTranscript();

			}

			@Override
			public void onRecentApps()
			{
			}
		});

		screenEventManager.register();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;

	}

	/**
	 * Stops TTS, unregisters serviceReceiver, saves and stops any recording, and releases the
	 * screen event listener.
	 */
	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		isFreeUser = false;
		permissionDenied = false;
		stopTtsService();

		unregisterReceiver(serviceReceiver);

		stopTranscript();

		screenEventManager.unregister();

	}

	@Override
	public void onInit(int status)
	{

	}

	/**
	 * Back has three outcomes: while recording it asks before stopping, in the transcript view it
	 * returns to the file list, and in the file list it shows a goodbye toast and finishes.
	 * Returning true keeps the default back handling from also running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			if (recordingText.getVisibility() == View.VISIBLE)
			{
				showExitDialog(emptyString, getString(R.string.strMaE));
			}
			else if (transcribingView.getVisibility() == View.VISIBLE)
			{
				transcribingView.setVisibility(View.INVISIBLE);
				fileView.setVisibility(View.VISIBLE);
				refreshFileList();
			}
			else
			{
				showToast(exitPrefix + getString(R.string.app_name));
				finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int id = item.getItemId();

		if (id == R.id.action_manual)
		{
			return true;
		}

		if (id == R.id.action_about)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * The headset receiver is paired with the registration in onResume. Recording is stopped and
	 * saved only when another app's task is on top, not on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(headsetReceiver);

		if (!isAppForeground(this))
		{
			saveTranscript();

			stopTranscript();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		// One refused permission is enough to set permissionDenied and show a single alert; the
		// loop stops at the first refusal.
		if (requestCode == 1 && grantResults.length > 0)
		{
			for (int i = 0; i <= grantResults.length - 1; i++)
			{

				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					permissionDenied = true;
					showTitledAlert(getString(R.string.strB_D));
					break;
				}
			}

			// Runs the licence check only if all permissions were granted and the flag is false.
			if (!isFreeUser && !permissionDenied)
			{
				checkLicenseAndStart();
			}

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

		registerReceiver(headsetReceiver, intentFilter1);

	}

	/**
	 * With a network, the licence check runs when permissions are already granted and isFreeUser
	 * is false; checkPermissions requests any missing ones, and the result arrives in
	 * onRequestPermissionsResult. Without a network, only a notice is shown.
	 */
	@Override
	protected void onStart()
	{

		super.onStart();

		if (isNetworkConnected())
		{
			if (checkPermissions() && !isFreeUser)
			{
				checkLicenseAndStart();
			}
		}
		else
		{
			showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
		}

	}

	/**
	 * True only when both storage write and audio recording are granted.
	 */
	public boolean hasPermissions()
	{

		int res = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int preVersion = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO);

		return res == PackageManager.PERMISSION_GRANTED && preVersion == PackageManager.PERMISSION_GRANTED;

	}

	public void showPopup(View v)
	{

		PopupMenu popupMenu = new PopupMenu(this, v);

		popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
		popupMenu.show();

	}

	/**
	 * Menu for reading the transcript aloud, exporting it as WAV, or opening the Downloads folder.
	 * Speaking and exporting first stop any ongoing speech, and both need TtsService.ttsReady,
	 * otherwise the engine-install dialog appears.
	 */
	public void showSpeakPopup(View v)
	{

		PopupMenu popupMenu = new PopupMenu(this, v);

		popupMenu.getMenuInflater().inflate(R.menu.menu_speak, popupMenu.getMenu());
		popupMenu.show();

		popupMenu.setOnMenuItemClickListener(

				new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{

						int id = item.getItemId();
						if (id == R.id.action_speak)
						{
							if (!TextUtils.isEmpty(transcriptEdit.getText()))
							{
								if (speakEnabled)
									resetSpeech();

								if (TtsService.ttsReady)
								{
									stopSpeaking();
									TtsService.speak(transcriptEdit.getText().toString());
								}
								else
								{
									showGoogleTtsDialog(emptyString, speakSetupMsg);
								}

							}
							else
							{
								showToast("逐字稿沒有內容！");
							}
							return true;
						}

						if (id == R.id.action_export_wav)
						{

							// Export needs isFreeUser true; otherwise an explanation is shown.
							if (!MainActivity.isFreeUser)
							{
								showInfoDialog(emptyString, exportBlockedMsg);
								return true;
							}

							if (TextUtils.isEmpty(transcriptEdit.getText()))
							{
								showToast("逐字稿沒有內容！");
								return true;
							}

							if (!TtsService.ttsReady)
							{
								showGoogleTtsDialog(emptyString, speakSetupMsg);
								return true;
							}

							stopSpeaking();
							String content = transcriptEdit.getText().toString();
							// The text must be strictly shorter than the engine's maximum input
							// length; longer text gets a message quoting that limit.
							if (content.length() < TextToSpeech.getMaxSpeechInputLength())
							{
								exportWav(content);
								return true;
							}

							showInfoDialog(emptyString, getString(R.string.strMaL) + " " + TextToSpeech.getMaxSpeechInputLength()
									+ " " + getString(R.string.strMaM));

							return true;

						}

						if (id == R.id.action_open_folder)
						{

							Intent intent;
							Activity activity;

							// On devices where isSamsung is true, the manufacturer's file app is
							// opened at Downloads. Elsewhere, a chooser opens for the system
							// downloads view.
							if (isSamsung())
							{
								intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
								intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
								intent.putExtra("samsung.myfiles.intent.extra.START_PATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
								activity = MainActivity.this;
							}
							else
							{
								intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity = MainActivity.this;
								intent = Intent.createChooser(intent, "開啟資料夾");
							}

							activity.startActivity(intent);

						}

						return true;

					}
				}
		);

		popupMenu.setOnDismissListener(

				new PopupMenu.OnDismissListener()
				{
					@Override
					public void onDismiss(PopupMenu popupMenu)
					{

					}
				}
		);

	}

	public String getAppVersion(Context context)
	{

		String versionName;

		PackageManager packageManager = context.getPackageManager();

		try
		{
			versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			versionName = "";
		}

		return versionName;
	}

	/**
	 * Editing by touch is allowed only while isFreeUser is true; otherwise focus is removed so the
	 * click listener can show the hint.
	 */
	public void updateFocus()
	{
		if (isFreeUser)
		{
			transcriptEdit.setFocusableInTouchMode(true);
			transcriptEdit.setFocusable(true);
		}
		else
		{
			transcriptEdit.setFocusableInTouchMode(false);
			transcriptEdit.clearFocus();
		}
	}

	/**
	 * Non-cancellable alert whose only button opens the notification policy access settings, which
	 * setMuted and startRecording need from API 23.
	 */
	private void showPolicyAlert(final String value)
	{

		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCancelable(false);

		alert.setTitle(getString(R.string.strTitle));
		alert.setMessage(value);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.strUnderstand),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{

						alert.dismiss();
						Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						startActivity(intent);

					}

				});

		alert.show();

	}

	private void showTitledAlert(final String value)
	{

		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCancelable(false);

		alert.setTitle(getString(R.string.strTitle));
		alert.setMessage(value);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.strUnderstand),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						alert.dismiss();
					}

				});

		alert.show();

	}

	/**
	 * Shows a cancellable progress dialog while it checks, in the background, whether a voice for
	 * the chosen language is installed, and prompts a download if not. The first voice that passes
	 * the locale test decides the result. No matching voice, or any exception, leaves
	 * voiceAvailable false.
	 */
	private void checkVoiceInstalled()
	{

		if (progressDialog.isShowing()) progressDialog.dismiss();

		voiceAvailable = false;

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				progressDialog.setMessage(getString(R.string.strMaP));
				progressDialog.setCancelable(false);
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.strMaQ), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						stopRequested = true;

					}

				});

				progressDialog.show();

			}

			@Override
			protected String doInBackground(String... params)
			{
				try
				{

					// Finds the voice of the selected language and checks whether it is installed
					for (Voice tmpVoice : tts.getVoices())
					{

						// With no chosen language, a voice counts when the default locale string
						// contains the voice locale string. The check uses the literal
						// "notInstalled" rather than notInstalledKey.
						if (TextUtils.isEmpty(languageCode))
						{
							if (!Locale.getDefault().toString().contains(tmpVoice.getLocale().toString()))
								continue;

							if (tmpVoice.getFeatures().contains("notInstalled"))
							{
								voiceAvailable = false;
								return null;
							}
						}
						else if (languageCode.toLowerCase().contains(taiwanSuffix) && tmpVoice.getLocale().equals(Locale.TAIWAN))
						{
							if (tmpVoice.getFeatures().contains(notInstalledKey))
							{
								voiceAvailable = false;
								return null;
							}
						}
						else
						{
							// Codes are compared with "-" and "_" removed, so "en-US" matches a
							// voice locale "en_US".
							if (!languageCode.replaceAll("-", "").equals(tmpVoice.getLocale().toString().replaceAll("_", "")))
								continue;

							if (tmpVoice.getFeatures().contains(notInstalledKey))
							{
								voiceAvailable = false;
								return null;
							}
						}

						voiceAvailable = true;
						return null;

					}

				} catch (Exception e)
				{
				}

				return null;

			}

			@Override
			protected void onPostExecute(String value)
			{
				super.onPostExecute(value);

				if (progressDialog.isShowing()) progressDialog.dismiss();

				if (!voiceAvailable)
				{
					showDownloadPrompt(emptyString, getString(R.string.strMaO));
				}

			}

		};

		aTask.execute(new String[0]);

	}

	/**
	 * Passes the value to LicenseChecker through its static field and runs verify(). If it passes,
	 * the licence status is fetched again; otherwise the status text shows the not-licensed
	 * message from the UI thread.
	 */
	private void checkLicense(final String account, final int monthNumber)
	{

		LicenseChecker.licenseKey = account;
		LicenseChecker checker = new LicenseChecker(getApplicationContext());

		if (checker.verify())
		{
			checkPurchaseStatus();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					tvVip.setText(getString(R.string.strTsNeC));
				}
			});

		}

	}

	/**
	 * OK opens the store page built from storeUrlPrefix and storeUrlSuffix; checkSpeechAvailable
	 * uses it when speech recognition is unavailable.
	 */
	private void showDownloadDialog(String title, String content)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		if (TextUtils.isEmpty(title))
		{
			tv.setText(content);
		}
		else
		{
			if (!TextUtils.isEmpty(content))
				content = title + "\n" + content;
			else
				content = title;

			tv.setText(content);

		}

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		btnOK.setText(okText);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();

			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();

				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(storeUrlPrefix + storeUrlSuffix));
				startActivity(intent);

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * OK opens the store page of the TTS engine package named by R.string.GoogleTts.
	 */
	private void showGoogleTtsDialog(String title, String content)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		if (TextUtils.isEmpty(title))
		{
			tv.setText(content);
		}
		else
		{
			if (!TextUtils.isEmpty(content))
				content = title + "\n" + content;
			else
				content = title;

			tv.setText(content);

		}

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		btnOK.setText(okText);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();

				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(storeUrlPrefix + getString(R.string.GoogleTts)));
				startActivity(intent);

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	private void showExitDialog(String title, String content)
	{
		// Confirmation shown when leaving while recording

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		if (TextUtils.isEmpty(title))
		{
			tv.setText(content);
		}
		else
		{
			if (!TextUtils.isEmpty(content))
				content = title + "\n" + content;
			else
				content = title;

			tv.setText(content);

		}

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops and saves, then returns to the file list so the saved record appears.
				alertDlg.dismiss();
				stopTranscript();

				stopTranscribing = false;
				transcribingView.setVisibility(View.INVISIBLE);
				fileView.setVisibility(View.VISIBLE);
				refreshFileList();

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Appends a final result to the final view and then ends the line in both views. An edit
	 * already ending in 。, ！ or ？ gets only a newline; otherwise both get sentenceEnd and a
	 * newline, so "今天天氣好" with "。" becomes "今天天氣好。\n". Ending both views the same way keeps their
	 * line counts aligned for mergeAndSave.
	 */
	private void appendFinalText(String record)
	{

		String value = record;

		if (TextUtils.isEmpty(finalTextView.getText()))
		{
		}
		else { value = finalTextView.getText() + value; }

		finalTextView.setText(value);

		// The check looks at the edit text, not the final text, so user edits decide whether
		// punctuation is added.
		if (transcriptEdit.getText().toString().endsWith("。") || transcriptEdit.getText().toString().endsWith("！") ||
				transcriptEdit.getText().toString().endsWith("？"))
		{

			finalTextView.setText(finalTextView.getText() + "\n");
			transcriptEdit.setText(transcriptEdit.getText() + "\n");

		}
		else
		{

			finalTextView.setText(finalTextView.getText() + sentenceEnd + "\n");
			transcriptEdit.setText(transcriptEdit.getText() + sentenceEnd + "\n");

		}

	}

	/**
	 * Rebuilds the adapter from the stored records on every call. With no records, the list is
	 * emptied and the start hint view is shown.
	 */
	private void refreshFileList()
	{

		if (transcriptStore.listRecords().size() > 0)
		{
			records = transcriptStore.listRecords();
			fileAdapter = new TranscriptAdapter(MainActivity.this, R.layout.transcript_file_item, records);

			fileAdapter.notifyDataSetChanged();
			fileListView.setAdapter(fileAdapter);

			startExView.setVisibility(View.GONE);
		}
		else
		{
			fileListView.setAdapter(null);

			startExView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blocking network call, run from the background task in scheduleSync. It posts the base
	 * fields to adListUrl and passes the reply to parseAdList. A failure leaves adListText empty
	 * and adList unchanged.
	 */
	private void fetchAdList()
	{
		adListText = "";

		try
		{
			final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
					.connectTimeout(3000, TimeUnit.MILLISECONDS)
					.readTimeout(3000, TimeUnit.MILLISECONDS)
					.build();

			FormBody formBody = new FormBody.Builder()
					.add(baseKeyA, baseValueA)
					.add(baseKeyB, baseValueB)
					.add(baseKeyC, baseValueC)
					.add(baseKeyD, baseValueD)
					.build();

			Request request = new Request.Builder()
					.url(adListUrl)
					.post(formBody)
					.build();

			Response response = okHttpClient.newCall(request).execute();
			adListText = response.body().string();

			parseAdList(adListText);

		} catch (Exception ex)
		{
		}

	}

	/**
	 * Used only when adsEnabled is true. TranscriptLoader.loadFinished is reset before a new
	 * loader is handed to AdLoadTask.
	 */
	private void loadAd()
	{

		adImageView = findViewById(R.id.ivAD);

		TranscriptLoader.loadFinished = false;

		TranscriptLoader loader = new TranscriptLoader(this);

		new AdLoadTask(this, loader).execute(new String[0]);
	}

	private void hideKeyboard(View v)
	{

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	}

	private void resetSpeech()
	{
	}

	/**
	 * Posts the device id to serverUrl with seven-second timeouts and parses the reply on the
	 * background thread. parseResponse moves the UI changes to the main thread and dismisses the
	 * progress dialog. An IOException dismisses it here, and an empty device id shows a message
	 * instead of making the request.
	 */
	private void checkPurchaseStatus()
	{

		if (!TextUtils.isEmpty(deviceId))
		{

			AsyncTask<String, Void, byte[]> aTask = new AsyncTask<String, Void, byte[]>()
			{

				@Override
				protected byte[] doInBackground(String... params)
				{

					OkHttpClient client = new OkHttpClient()
							.newBuilder()
							.connectTimeout(7000, TimeUnit.MILLISECONDS)
							.readTimeout(7000, TimeUnit.MILLISECONDS)
							.build();

					FormBody formBody = new FormBody.Builder()
							.add(baseKeyA, baseValueA)
							.add(baseKeyB, baseValueB)
							.add(baseKeyC, baseValueC)
							.add(baseKeyD, baseValueD)
							.add(deviceIdKey, deviceId)
							.build();

					Request request = new Request.Builder()
							.url(serverUrl)
							.post(formBody)
							.build();

					try
					{
						Response response = client.newCall(request).execute();
						final String result = response.body().string();

						parseResponse(result);

						// The body can only be read once
						return result.getBytes();

					} catch (IOException e)
					{
						progressDialog.dismiss();

						e.printStackTrace();

						return null;
					}

				}

				@Override
				protected void onPostExecute(byte[] value)
				{
					super.onPostExecute(value);
				}

			};

			aTask.execute(new String[0]);

		}
		else
		{
			progressDialog.dismiss();
			showInfoDialog("", getString(R.string.strMaH));
		}
	}

	/**
	 * Turns the licence reply into a state. A reply that is empty, the exact string object "[]" by
	 * reference, or without the device id means not licensed. Otherwise the expiry value is cut
	 * out: a value starting with freeIdPrefix holds a month count and goes through checkLicense,
	 * and any other value is parsed as a date and accepted until just under two days after it.
	 * Every path ends by dismissing the progress dialog.
	 */
	private void parseResponse(String jsonString)
	{

		Runnable runnableA;

		if (!TextUtils.isEmpty(jsonString) && jsonString != "[]" && jsonString.contains(deviceId))
		{

			// The window starts 10 characters after the opening quote of the key match and ends 25
			// after it, and the value runs to the first quote in that window. With a match at
			// index 30, characters 40 to 54 are taken. A reply too short for the window gives an
			// empty value.
			int searchString = jsonString.indexOf("\"" + jsonKeyName + "\":\"");
			int endIndex = searchString + 25;
			int monthString = 0;

			String account;

			if (jsonString.length() > endIndex)
			{
				String part = jsonString.substring(searchString + 10, endIndex);
				account = part.substring(0, part.indexOf("\""));
			}
			else
			{
				account = "";
			}

			if (account.startsWith(freeIdPrefix))
			{
				try
				{
					// The count sits between the prefix and the last freeIdSuffix, so prefix + "3"
					// + suffix gives 3. A non-number is caught and leaves 0, which counts as not
					// licensed.
					monthString = Integer.valueOf(account.substring(freeIdPrefix.length(), account.lastIndexOf(freeIdSuffix)));
				} catch (Exception e) { e.printStackTrace(); }

				if (monthString > 0)
				{

					SimpleDateFormat dformat = new SimpleDateFormat(dateFormatPattern);

					Calendar calendar = Calendar.getInstance();
					// The expiry is today plus that many calendar months, formatted with
					// dateFormatPattern into LicenseChecker.deviceId before checkLicense runs.
					calendar.add(Calendar.MONTH, monthString);

					long mDate = new Date().getTime();
					long eDate = calendar.getTime().getTime();

					dformat.format(mDate);
					LicenseChecker.deviceId = dformat.format(eDate);

					checkLicense(deviceId, monthString);
				}
				else
				{
					runnableA = new Runnable()
					{
						@Override
						public void run() { tvVip.setText(getString(R.string.strTsNeC)); }
					};

					runOnUiThread(runnableA);

				}

			}
			else
			{

				SimpleDateFormat dformat = new SimpleDateFormat(dateFormatPattern);

				Date expiredDate = null;
				Date today = new Date();

				try
				{
					expiredDate = dformat.parse(account);

				} catch (ParseException e) { e.printStackTrace(); }

				if (expiredDate != null)
				{

					// Integer division truncates toward zero. An expiry 1.5 days ago gives -1,
					// which is still accepted, and one exactly 2 days ago gives -2, which is
					// refused.
					long diffDays = (expiredDate.getTime() - today.getTime()) / 86400000L;

					if (diffDays > -2L)
					{

						// Set from the background thread; the buy button is hidden and the expiry
						// is shown on the UI thread.
						isFreeUser = true;
						final String expiry = account;

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								btnBeVip.setVisibility(View.INVISIBLE);
								tvVip.setText(getString(R.string.strVIP) + " " + expiry);
							}
						});

					}
					else
					{

						runnableA = new Runnable()
						{
							@Override
							public void run() { tvVip.setText(getString(R.string.strTsNeC)); }
						};

						runOnUiThread(runnableA);

					}

				}
				else
				{
					runnableA = new Runnable()
					{
						@Override
						public void run() { tvVip.setText(getString(R.string.strTsNeC)); }
					};

					runOnUiThread(runnableA);

				}

			}

		}
		else
		{
			runnableA = new Runnable()
			{
				@Override
				public void run() { tvVip.setText(getString(R.string.strTsNeC)); }
			};

			runOnUiThread(runnableA);
		}

		progressDialog.dismiss();

	}

	/**
	 * Blocking post of one event. The base fields are sent with the device id, event name and pid
	 * under the names in endpointParts[1] to [3], to the URL in endpointParts[0]. The body is
	 * closed unread and errors are swallowed, so callers run it on their own thread.
	 */
	public static void reportEvent(String eventName, String pid)
	{

		try
		{
			OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
					.connectTimeout(3000, TimeUnit.MILLISECONDS)
					.readTimeout(3000, TimeUnit.MILLISECONDS)
					.build();

			FormBody formBody = new FormBody.Builder()
					.add(baseKeyA, baseValueA)
					.add(baseKeyB, baseValueB)
					.add(baseKeyC, baseValueC)
					.add(baseKeyD, baseValueD)
					.add(endpointParts[1], deviceId)
					.add(endpointParts[2], eventName)
					.add(endpointParts[3], pid)
					.build();

			Request request = new Request.Builder()
					.url(endpointParts[0])
					.post(formBody)
					.build();

			okHttpClient.newCall(request).execute().body().close();

		} catch (Exception exe)
		{
		}
	}

	/**
	 * Asks the TTS engine package to install voice data; if no activity handles the request,
	 * nothing is shown.
	 */
	private void openTtsInstall()
	{

		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		installIntent.setPackage(getString(R.string.GoogleTts));
		try
		{
			startActivity(installIntent);
		}
		catch (ActivityNotFoundException ex)
		{
		}

	}

	/**
	 * Chooses between fetching the licence and registering the device. A stored user with a
	 * non-empty tag goes straight to checkPurchaseStatus. No stored user and no device id does
	 * nothing. Every other case registers the device, and registerDevice then stores the tag so
	 * the next run takes the first path.
	 */
	private void checkLicenseAndStart()
	{

		if (userStore.countUsers() > 0)
		{
			if (!TextUtils.isEmpty(userStore.getTagA()))
			{
				checkPurchaseStatus();
				return;
			}
		}
		else if (TextUtils.isEmpty(deviceId))
		{
			return;
		}

		registerDevice(deviceId, defaultRegisterValue, defaultRegisterValue);

	}

	/**
	 * Only a reply starting with `[{"pid":` is parsed, so any other reply keeps the previous list.
	 * A JSON error midway leaves the entries read so far. One entry is then picked at random and
	 * its image is loaded.
	 */
	private void parseAdList(final String content)
	{

		if (content.startsWith("[{\"pid\":"))
		{
			try
			{

				JSONArray array = new JSONArray(content);

				adList = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < array.length(); i++)
				{

					JSONObject item = array.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put(pidKey, item.getString(pidKey));
					hashMap.put(adLinkKey, item.getString(adLinkKey));
					adList.add(hashMap);
				}

			} catch (JSONException e) { e.printStackTrace(); }

		}

		if (adList != null && adList.size() > 0)
		{

			shuffleIndexes(adList.size());

			// shuffledIndexes[0] is a uniformly random index, so each call may pick a different
			// entry.
			selectedPid = adList.get(shuffledIndexes[0]).get(pidKey).toString();

			adLinkUrl = adList.get(shuffledIndexes[0]).get(adLinkKey).toString();
			loadImage();

		}
	}

	/**
	 * Sends an ordered broadcast to the speech package and fills the spinner from the supported
	 * language list in its result extras. Entries are read only on API 21 and above. The first
	 * pass adds the system-language entry, and only codes ending in a known suffix are kept. The
	 * adapter is set only when there is more than the default entry and both lists have equal
	 * length.
	 */
	private void loadLanguages()
	{

		Intent languageIntent = new Intent("android.speech.action.GET_LANGUAGE_DETAILS");

		languageIntent.setPackage(speechPackage);

		sendOrderedBroadcast(languageIntent, null,
				new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						Bundle results = getResultExtras(true);

						if (results == null || !(results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)))
							return;

						ArrayList<String> languages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

						for (int i = 0; i < languages.size(); i++)
						{

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{

								String language = Locale.forLanguageTag(languages.get(i)).getDisplayName();

								String langCode = languages.get(i);

								// The first entry follows the system language
								if (languageLabels.size() == 0)
								{
									languageLabels.add(defaultLanguageLabel);
									languageCodes.add(Locale.getDefault().getLanguage());
								}

								// Filtering uses endsWith, while the punctuation choice below uses
								// equals, so a code that ends in a suffix without equalling it
								// gets "," and ".".
								if (langCode.toLowerCase().endsWith(suffixA)
										|| langCode.toLowerCase().endsWith(suffixB)
										|| langCode.toLowerCase().endsWith(suffixC)
										|| langCode.toLowerCase().endsWith(suffixD)
										|| langCode.toLowerCase().endsWith(suffixE)
										|| langCode.toLowerCase().endsWith(suffixF)
										|| langCode.toLowerCase().endsWith(suffixG)
										|| langCode.toLowerCase().endsWith(suffixH)
										|| langCode.toLowerCase().endsWith(suffixI))
								{
									languageLabels.add(language);
								}
								else if (langCode.toLowerCase().endsWith(taiwanSuffix))
								{
									languageLabels.add("繁中 (台灣)");
								}
								else { continue; }

								// Skipped entries never reach this line, which keeps languageCodes
								// aligned with languageLabels.
								languageCodes.add(langCode);

							}

						}

						if (languageLabels.size() > 1 && (languageLabels.size() == languageCodes.size()))
						{

							String[] langLabels = languageLabels.toArray(new String[languageLabels.size()]);

							ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item, langLabels);
							adapter.setDropDownViewResource(R.layout.spinner_item_drop_down_view);
							languageSpinner.setAdapter(adapter);

							languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
							{
								@Override
								public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id)
								{

									// Selection rules: offline resets to the default with a
									// notice, index 0 clears languageCode so the system language
									// is used, and a licensed user can switch only when not
									// recording. Other users are sent back to index 0. Each
									// accepted or refused change is logged with the spinner's
									// resource name and the resulting code.
									if (isNetworkConnected())
									{

										if (i == 0)
										{
											languageCode = emptyString;
											return;
										}

										if (isFreeUser)
										{

											if (recordingText.getVisibility() == View.VISIBLE)
											{
												showToast(recordingMsg);
												languageSpinner.setSelection(selectedLanguage);
											}
											else
											{

												selectedLanguage = i;
												languageCode = languageCodes.get(i);

												// Codes equal to suffixC through suffixI join
												// fragments with nothing and end sentences with ".";
												// Taiwan codes use the full-width "，" and "。"; all
												// others use "," and ".".
												if ((languageCode.toLowerCase().equals(suffixD)) ||
														(languageCode.toLowerCase().equals(suffixG)) || (languageCode.toLowerCase().equals(suffixH)) ||
														(languageCode.toLowerCase().equals(suffixE)) || (languageCode.toLowerCase().equals(suffixF)) ||
														(languageCode.toLowerCase().equals(suffixC)) || (languageCode.toLowerCase().equals(suffixI)))
												{

													separator = emptyString;
													sentenceEnd = ".";

												}
												else
												{
													if (languageCode.toLowerCase().endsWith(taiwanSuffix))
													{ separator = "，"; sentenceEnd = "。"; }
													else
													{ separator = ","; sentenceEnd = "."; }
												}

											}

										}
										else
										{

											if (recordingText.getVisibility() == View.VISIBLE)
											{
												showToast(recordingMsg);
											}
											else
											{
												showInfoDialog(emptyString, recordBusyMsg);
											}

											languageSpinner.setSelection(0);
										}

										String languageAction = getResources().getResourceEntryName(adapterView.getId()) + " " + languageCode;

										logClick(languageAction);

									}
									else if (languageSpinner.getSelectedItemId() != 0)
									{
										showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
										languageSpinner.setSelection(0);
									}

								}

								@Override
								public void onNothingSelected(AdapterView<?> adapterView)
								{
								}
							});

						}

					}
				}, null, 1234, null, null);

	}

	/**
	 * When autoSync is set, fetches the promotional list in the background and then waits 1.5 s
	 * (the ticks every 500 ms do nothing) before maybeShowAd. The image loads in parallel, so if
	 * ImageLoadTask.lastBitmap is still null when the timer ends, no dialog is shown and nothing
	 * retries.
	 */
	private void scheduleSync()
	{

		if (autoSync)
		{

			AsyncTask<String, Integer, String> aTask;
			aTask = new AsyncTask<String, Integer, String>()
			{

				@Override
				protected String doInBackground(String... params)
				{
					try
					{
						fetchAdList();
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					return null;

				}

				@Override
				protected void onPostExecute(String value)
				{
					super.onPostExecute(value);

					countDownTimer = new CountDownTimer(1500, 500)
					{
						@Override
						public void onTick(long millisUntilFinished)
						{

						}

						@Override
						public void onFinish()
						{
							maybeShowAd();

							countDownTimer = null;
						}

					}.start();

				}

			};

			aTask.execute(new String[0]);

		}

	}

	/**
	 * Offers to play or share the exported WAV; the dialog's OK button plays and its cancel button
	 * shares. Sharing passes a content URI from the FileProvider whose authority is the package
	 * name, which must match the provider declared in the manifest. Failures while opening a
	 * player are ignored.
	 */
	private void shareAudioFile(final File audioFile)
	{

		final Uri uriToAudioFile = FileProvider.getUriForFile(this, "com.ralrilix.jiahaotranscript", audioFile);

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);

		tv.setText(getString(R.string.strMaJ) + "\n" + audioFile.getName());

		Button btnPlay = dialogView.findViewById(R.id.btnOK);
		btnPlay.setText("播放");

		Button btnShare = dialogView.findViewById(R.id.btnCancel);
		btnShare.setText("分享");

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("audio/x-wav");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uriToAudioFile);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				startActivity(Intent.createChooser(shareIntent, "Share Sound File"));

			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uriToAudioFile, "audio/x-wav");
					}
					else
					{
						intent.setDataAndType(Uri.fromFile(audioFile), "audio/x-wav");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					startActivity(intent);
				} catch (Exception e)
				{
				}

			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Builds a random permutation by redrawing until the set accepts a new value; for a count of 3
	 * it may give [2, 0, 1]. The number of draws grows with the count, which stays small here.
	 */
	private void shuffleIndexes(int imagesCount)
	{

		shuffledIndexes = new Integer[imagesCount];

		HashSet<Integer> used = new HashSet<Integer>(imagesCount);

		for (int index = 0; index < imagesCount; index++)
		{
			int random;
			do
			{
				random = (int) (Math.random() * imagesCount);
			} while (!used.add(random));

			shuffledIndexes[index] = random;
		}

	}

	/**
	 * Attaches all click, text and long-click handlers to views found in loadConfig, and then
	 * loads the language list, which needs languageSpinner to be set.
	 */
	private void setupListeners()
	{

		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showPopup(view);
			}
		});

		addUserButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showAddUserDialog();
			}
		});

		// The mask covers the edit text while recording; a long press outside recording explains
		// why editing is blocked.
		maskView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{

				if (!(recordingText.getVisibility() == View.VISIBLE))
				{
					showInfoDialog(emptyString, TextUtils.isEmpty(deviceId) ? getString(R.string.strMaH) : recordBusyMsg);
				}

				return false;
			}
		});

		// Clicks reach this listener when updateFocus has disabled touch focus; only then is the
		// hint shown.
		transcriptEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!isFreeUser)
					showInfoDialog(emptyString, TextUtils.isEmpty(deviceId) ? getString(R.string.strMaH) : startHint);
			}
		});

		transcriptEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// Keep the cursor at the end while recording
				if (recordingText.getVisibility() == View.VISIBLE)
				{
					transcriptEdit.setSelection(transcriptEdit.getText().length());
				}

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}

		}

		);

		// Starts a new transcript: both views are cleared and the id becomes the highest stored id
		// plus one. The silent network test picks the offline notice. checkPermissions and
		// checkSpeechAvailable may open their own dialogs, and checkNetwork shows an alert if the
		// connection drops in between.
		btnStartImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				if (isNetworkConnected())
				{
					if (checkPermissions() && checkSpeechAvailable())
					{

						transcriptEdit.setText(emptyString);
						finalTextView.setText(emptyString);
						transcribingView.setVisibility(View.VISIBLE);
						fileView.setVisibility(View.INVISIBLE);

						currentId = transcriptStore.getMaxRecordId() + 1;

						if (checkNetwork())
						{

							hideKeyboard(v);

							startRecording();
						}

					}

				}
				else
				{
					showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
				}

			}
		});

		// Resumes recording into the same currentId, so new text is appended to the open
		// transcript.
		btnRecordImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				if (isNetworkConnected())
				{
					if (checkPermissions() && checkSpeechAvailable() && checkNetwork())
					{
						hideKeyboard(v);
						startRecording();
					}

				}
				else
				{
					showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
				}
			}

		});

		// stopTranscript runs first so the record for currentId exists before any update. When
		// both views hold text, mergeAndSave rewrites the record; otherwise the edit text is
		// stored as is.
		btnStopImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				stopTranscript();
				stopTtsService();

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				try
				{

					if (hasInput())
					{
						mergeAndSave();
					}
					else
					{
						transcriptStore.updateRecord(new TranscriptRecord(transcriptStore.getPid(currentId), currentId, transcriptEdit.getText().toString(),
								transcriptStore.getCreateTime(currentId)));
					}

				} catch (Exception e) { }

			}
		});

		btnSaveImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});

		btnExitImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				// Exiting during recording asks first. Otherwise the edit text is saved to the
				// current record before returning to the file list.
				if (recordingText.getVisibility() == View.VISIBLE)
				{
					showExitDialog(emptyString, getString(R.string.strMaE));
				}
				else if (transcribingView.getVisibility() == View.VISIBLE)
				{

					transcriptStore.updateRecord(new TranscriptRecord(transcriptStore.getPid(currentId), currentId, transcriptEdit.getText().toString(),
							transcriptStore.getCreateTime(currentId)));

					transcribingView.setVisibility(View.INVISIBLE);
					fileView.setVisibility(View.VISIBLE);
					refreshFileList();

				}

			}
		});

		btnSpeakImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				// Speech is refused while recording. Otherwise the voice check, the TTS service
				// start and the menu all begin together, so the menu can show before the check
				// ends.
				if (recordingText.getVisibility() == View.VISIBLE)
				{
					showToast(getString(R.string.strMaK));
				}
				else if (isNetworkConnected())
				{
					checkVoiceInstalled();
					startTtsService();
					showSpeakPopup(v);
				}
				else
				{
					showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
				}

			}
		});

		btnCopyImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				if (recordingText.getVisibility() == View.VISIBLE)
				{
					showToast(getString(R.string.strMaB));
				}
				else
				{
					// Copies the transcript to the clipboard and then offers to share the same
					// text.
					if (!TextUtils.isEmpty(transcriptEdit.getText().toString()))
					{

						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clipData = ClipData.newPlainText("SttAndTime", transcriptEdit.getText().toString());

						clipboard.setPrimaryClip(clipData);

						showShareDialog(getString(R.string.strMaA), transcriptEdit.getText().toString());

					}
					else { showToast(getString(R.string.strMaC)); }
				}
			}
		});

		btnPriorityImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				trimLastLine();

			}
		});

		loadLanguages();

	}

	/**
	 * Posts the serial to serverUrl, and if the reply is a non-empty JSON array the user counts as
	 * existing. Otherwise the serial and note go to registerUrl. Errors are swallowed and
	 * userExists stays false, so the toast depends only on that flag.
	 */
	private void registerUser(final String deviceId, final String note)
	{

		if (progressDialog.isShowing()) progressDialog.dismiss();

		userExists = false;

		final Date data = new Date();
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.setMessage("資料寫入中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params)
			{

				try
				{

					final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
							.connectTimeout(3000, TimeUnit.MILLISECONDS)
							.readTimeout(3000, TimeUnit.MILLISECONDS)
							.build();

					FormBody formBody = new FormBody.Builder()
							.add(baseKeyA, baseValueA)
							.add(baseKeyB, baseValueB)
							.add(baseKeyC, baseValueC)
							.add(baseKeyD, baseValueD)
							.add(deviceIdKey, deviceId)
							.build();

					Request request = new Request.Builder()
							.url(serverUrl)
							.post(formBody)
							.build();

					String message = okHttpClient.newCall(request).execute().body().string();

					if (hasResult(message))
					{
						userExists = true;
					}
					else
					{

						FormBody formBody2 = new FormBody.Builder()
								.add(baseKeyA, baseValueA)
								.add(baseKeyB, baseValueB)
								.add(baseKeyC, baseValueC)
								.add(baseKeyD, baseValueD)
								.add(deviceIdKey, deviceId)
								.add(noteKey, note)
								.build();

						request = new Request.Builder()
								.url(registerUrl)
								.post(formBody2)
								.build();

						okHttpClient.newCall(request).execute().body().string();
					}

				} catch (Exception e)
				{
				}

				return null;
			}

			@Override
			protected void onPostExecute(String value)
			{
				super.onPostExecute(value);

				if (progressDialog.isShowing()) progressDialog.dismiss();

				if (userExists)
					showToast("使用者資料已存在");
				else
					showToast("寫入成功");

			}

		};

		aTask.execute(new String[0]);

	}

	/**
	 * Checks checkUrl for the static deviceId, and if no row exists, posts a row with the two
	 * flags and a timestamp to submitUrl. Afterwards, on every outcome, the local user store gets
	 * tag "no" by update or by first insert, and the licence is fetched again.
	 */
	private void registerDevice(final String myDeviceId, final String purchaseFlag, final String order)
	{

		userExists = false;

		final Date data = new Date();
		final String openDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);

		AsyncTask<String, Integer, String> aTask;
		aTask = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.setMessage("資料讀取中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params)
			{

				try
				{

					final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
							.connectTimeout(3000, TimeUnit.MILLISECONDS)
							.readTimeout(3000, TimeUnit.MILLISECONDS)
							.build();

					FormBody formBody = new FormBody.Builder()
							.add(baseKeyA, baseValueA)
							.add(baseKeyB, baseValueB)
							.add(baseKeyC, baseValueC)
							.add(baseKeyD, baseValueD)
							.add(deviceIdKey, deviceId)
							.build();

					Request request = new Request.Builder()
							.url(checkUrl)
							.post(formBody)
							.build();

					String message = okHttpClient.newCall(request).execute().body().string();

					if (hasResult(message))
					{
						userExists = true;
					}
					else
					{

						FormBody formBody2 = new FormBody.Builder()
								.add(baseKeyA, baseValueA)
								.add(baseKeyB, baseValueB)
								.add(baseKeyC, baseValueC)
								.add(baseKeyD, baseValueD)
								.add(deviceIdKey, deviceId)
								.add(submitKeyA, purchaseFlag)
								.add(submitKeyB, order)
								.add(submitKeyC, openDate)
								.build();

						request = new Request.Builder()
								.url(submitUrl)
								.post(formBody2)
								.build();

						okHttpClient.newCall(request).execute().body().string();
					}

				} catch (Exception e)
				{
				}

				return null;
			}

			@Override
			protected void onPostExecute(String value)
			{
				super.onPostExecute(value);

				if (progressDialog.isShowing()) progressDialog.dismiss();

				// Storing a non-empty tag makes checkLicenseAndStart go straight to
				// checkPurchaseStatus next time.
				if (userStore.countUsers() > 0)
					userStore.updateTagA("no");
				else
					userStore.insertUserInfo(new UserInfo(1L, "1", deviceId, "no", emptyString, emptyString, emptyString, emptyString, emptyString,
							emptyString, emptyString, emptyString, emptyString, new Date().getTime()));

				progressDialog.setMessage("授權讀取中...");
				progressDialog.show();
				checkPurchaseStatus();
			}

		};

		aTask.execute(new String[0]);

	}

	/**
	 * True only when both the edit and the final view hold text, which is what mergeAndSave needs
	 * to align lines.
	 */
	private boolean hasInput()
	{

		return !TextUtils.isEmpty(transcriptEdit.getText().toString())
				&& !TextUtils.isEmpty(finalTextView.getText().toString());

	}

	/**
	 * Hands the name to DsUploader through its static field before constructing it, so the field
	 * must be set first.
	 */
	private void logClick(String value)
	{

		DsUploader.clickName = value;
		new DsUploader(getApplicationContext());

	}

	/**
	 * A trailing "-" counts as a digit. Otherwise only the last character is tested, so "第3" gives
	 * true and "三" gives false. appendText uses this to join numbers without a separator.
	 */
	private boolean endsWithDigit(String str)
	{
		if (TextUtils.isEmpty(str))
		{
			return false;
		}

		if (str.endsWith("-"))
		{
			return true;
		}

		String lastCharacter = str.substring(str.length() - 1);

		Pattern pattern = Pattern.compile(".*\\d+.*");

		return pattern.matcher(lastCharacter).matches();

	}

	/**
	 * TextUtils.isEmpty already treats null as empty; the image is loaded for the pid picked by
	 * parseAdList.
	 */
	private void loadImage()
	{

		if (!TextUtils.isEmpty(selectedPid) && selectedPid != null)
		{

			ImageLoadTask imageTask = new ImageLoadTask(adImage);
			imageTask.execute(new String[] { selectedPid });

		}

	}

	/**
	 * Returns the recogniser state, and when none is available, first shows the dialog that links
	 * to a store page.
	 */
	private boolean checkSpeechAvailable()
	{

		boolean available = SpeechRecognizer.isRecognitionAvailable(this);

		if (!available)
		{
			showDownloadDialog(emptyString, speechUnavailableMsg);
		}

		return available;
	}

	/**
	 * Shows the message with the shareOkText and shareCancelText buttons; OK opens a plain-text
	 * share chooser for the given text.
	 */
	private void showShareDialog(String title, final String value)
	{

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);

		TextView tv = dialogView.findViewById(R.id.tvMassage);
		tv.setText(title);

		Button btnOK = dialogView.findViewById(R.id.btnOK);
		Button btnCancel = dialogView.findViewById(R.id.btnCancel);

		btnOK.setText(shareOkText);
		btnCancel.setText(shareCancelText);

		final AlertDialog alertDlg = new AlertDialog.Builder(this).create();

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDlg.dismiss();

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(Intent.createChooser(intent, getString(R.string.ShareTo)));
			}
		});

		alertDlg.setView(dialogView);
		alertDlg.setCancelable(false);
		alertDlg.show();

	}

	private boolean isNetworkConnected()
	{

		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return (networkInfo != null && networkInfo.isConnected());

	}

	/**
	 * Returns false while a request is pending; callers don't wait, so the user has to tap again
	 * after granting.
	 */
	private boolean checkPermissions()
	{

		if (hasPermissions())
		{
			return true;
		}
		else
		{
			requestPermissions();
			return false;
		}

	}

	/**
	 * Shows the promotional dialog at most once, and only when isFreeUser is false, a link and a
	 * loaded bitmap exist, and the system language contains langHint.
	 */
	private void maybeShowAd()
	{

		if (!isFreeUser)
		{
			if (!adDialogShown &&
					!TextUtils.isEmpty(adLinkUrl) &&
					ImageLoadTask.lastBitmap != null &&
					systemLanguage.contains(langHint))
			{
				showAdDialog();
				adDialogShown = true;
			}
		}
	}

	/**
	 * True only for a reply that parses as a JSON array with at least one element; anything else,
	 * including an error page, counts as no result.
	 */
	private boolean hasResult(String value)
	{
		boolean flag = false;

		try
		{

			JSONArray array = new JSONArray(value);

			if (array.length() > 0)
				flag = true;

		} catch (JSONException e) { e.printStackTrace(); }

		return flag;
	}

	/**
	 * Posts a notification with the stop time only while DsService is running; it stores nothing.
	 */
	private void saveTranscript()
	{

		if (DsService.running)
		{

			final Date data = new Date();
			final String stoppedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);

			NotificationHelper.title = notificationTitle;
			NotificationHelper.text = notificationTextPrefix + stoppedAt;
			new NotificationHelper(this);

		}

	}

	/**
	 * On API 23 and above, recording needs notification policy access, because setMuted changes
	 * stream volumes. Without it only the settings alert is shown. Otherwise the edit is covered
	 * by the mask, sound is muted, the indicator is shown and DsService is started.
	 */
	private void startRecording()
	{

		boolean valid = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			NotificationManager notificationManage = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			if (!notificationManage.isNotificationPolicyAccessGranted())
			{
				valid = false;
				showPolicyAlert(getString(R.string.strMessageD));
			}
		}

		if (valid)
		{

			maskView.setVisibility(View.VISIBLE);
			// Turning focusability off and then on again drops the current focus and leaves the
			// field focusable.
			transcriptEdit.setFocusableInTouchMode(false);
			transcriptEdit.setFocusable(false);
			transcriptEdit.setFocusableInTouchMode(true);
			transcriptEdit.setFocusable(true);

			transcriptLength = transcriptEdit.getText().toString().length();

			setMuted(Boolean.TRUE);

			recordingText.setVisibility(View.VISIBLE);

			Intent intent = new Intent();
			intent.setAction("com.marothiatechs.foregroundservice.action.startforeground");
			intent.setClass(this, DsService.class);

			startService(intent);

		}

	}

	/**
	 * Every line, the last included, gets a trailing newline, so ["a", "b"] becomes "a\nb\n" and
	 * an empty array gives "".
	 */
	public static String joinLines(String[] lines)
	{
		final StringBuilder text = new StringBuilder();

		for (int i = 0; i < lines.length; i++)
		{
			text.append(lines[i] + "\n");
		}

		return text.toString();
	}

	/**
	 * Starts TtsService only if its static flag says it is not running, so repeated taps don't
	 * send extra start requests.
	 */
	private void startTtsService()
	{

		if (!TtsService.serviceRunning)
		{

			Intent ttsServiceIntent = new Intent();
			ttsServiceIntent.setAction("com.marothiatechs.foregroundservice.action.startforeground");
			ttsServiceIntent.setClass(this, TtsService.class);
			startService(ttsServiceIntent);

		}

	}

	/**
	 * Sets up the ad, the message strings, the values read through CryptoHelper, the views and the
	 * progress dialog, in an order later steps need. The delimiter must be read before
	 * endpointParts is split, and broadcastAction before serviceReceiver is registered. Views must
	 * exist before setupListeners, and scheduleSync runs last because it needs the ad keys.
	 */
	private void loadConfig()
	{

		// adsEnabled is false by default, so the banner AdView is loaded here and loadAd is not
		// called.
		if (!adsEnabled)
		{

			adView = findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		}
		else
		{
			displayLanguage = Locale.getDefault().getDisplayLanguage();
			loadAd();
		}

		promptTitle = getString(R.string.strDsNeC);
		promptBodyA = getString(R.string.strDsNeD);
		promptBodyB = getString(R.string.strDsNeE);
		notificationTitle = getString(R.string.strDsNeF);
		notificationTextPrefix = getString(R.string.strDsNeG);
		getString(R.string.strDsNeH);
		progressMessage = getString(R.string.strDsNeI);
		speechUnavailableMsg = getString(R.string.strDsNeJ);
		startHint = getString(R.string.strDsNeK);
		okText = getString(R.string.strDsNeL);
		getString(R.string.strDsNeM);
		getString(R.string.strDsNeN);
		getString(R.string.strDsNeO);
		getString(R.string.strDsNeP);
		exitPrefix = getString(R.string.strDsNeQ);
		shareOkText = getString(R.string.strDsNeR);
		shareCancelText = getString(R.string.strDsNeS);
		deleteMsgPrefix = getString(R.string.strDsNeT);
		deleteMsgSuffix = getString(R.string.strDsNeU);
		recordBusyMsg = getString(R.string.strDsNeV);
		getString(R.string.strDsNeW);
		recordingMsg = getString(R.string.strDsNeX);
		defaultLanguageLabel = getString(R.string.strDsNeY);
		speakSetupMsg = getString(R.string.strDsNeZ);
		getString(R.string.strMenuSpeak_A);
		getString(R.string.strMenuSpeak_B);
		getString(R.string.strMenuSpeak_C);
		exportBlockedMsg = getString(R.string.strMenuSpeak_D);
		getString(R.string.strMenuSpeak_E);
		getString(R.string.strMenuSpeak_F);
		getString(R.string.strMenuSpeak_G);

		delimiter = CryptoHelper.decryptString(getString(R.string.strCanner));

		stopAction = CryptoHelper.decryptString(getString(R.string.strDsA));
		textExtraKey = CryptoHelper.decryptString(getString(R.string.strDsB));
		stopPayload = CryptoHelper.decryptString(getString(R.string.strDsC));
		broadcastAction = CryptoHelper.decryptString(getString(R.string.strDsD));
		finalExtraKey = CryptoHelper.decryptString(getString(R.string.strDsE));
		CryptoHelper.decryptString(getString(R.string.strDsF));
		separator = CryptoHelper.decryptString(getString(R.string.strDsG));
		sentenceEnd = CryptoHelper.decryptString(getString(R.string.strDsH));
		storeUrlPrefix = CryptoHelper.decryptString(getString(R.string.strDsI));
		storeUrlSuffix = CryptoHelper.decryptString(getString(R.string.strDsJ));

		baseKeyA = CryptoHelper.decryptString(getString(R.string.strDsK));
		baseValueA = CryptoHelper.decryptString(getString(R.string.strDsL));
		baseKeyB = CryptoHelper.decryptString(getString(R.string.strDsM));
		baseValueB = CryptoHelper.decryptString(getString(R.string.strDsN));
		baseKeyC = CryptoHelper.decryptString(getString(R.string.strDsO));
		baseValueC = CryptoHelper.decryptString(getString(R.string.strDsP));
		baseKeyD = CryptoHelper.decryptString(getString(R.string.strDsQ));
		baseValueD = CryptoHelper.decryptString(getString(R.string.strDsR));

		serverUrl = CryptoHelper.decryptString(getString(R.string.strDsT));
		CryptoHelper.decryptString(getString(R.string.strDsU));
		CryptoHelper.decryptString(getString(R.string.strDsV));
		CryptoHelper.decryptString(getString(R.string.strDsW));

		adminIdA = CryptoHelper.decryptString(getString(R.string.strDsX));
		adminIdB = CryptoHelper.decryptString(getString(R.string.strDsXa));
		defaultNote = CryptoHelper.decryptString(getString(R.string.strDsY));
		deviceIdKey = CryptoHelper.decryptString(getString(R.string.strDsZ));
		noteKey = CryptoHelper.decryptString(getString(R.string.strDsAA));
		registerUrl = CryptoHelper.decryptString(getString(R.string.strDsAB));
		CryptoHelper.decryptString(getString(R.string.strDsAC));
		CryptoHelper.decryptString(getString(R.string.strDsAD));
		CryptoHelper.decryptString(getString(R.string.strDsAE));

		actionExtraKey = CryptoHelper.decryptString(getString(R.string.strDsAF));
		actionValueA = CryptoHelper.decryptString(getString(R.string.strDsAG));
		speechPackage = CryptoHelper.decryptString(getString(R.string.strDsAH));

		suffixA = CryptoHelper.decryptString(getString(R.string.strDsAI));
		suffixB = CryptoHelper.decryptString(getString(R.string.strDsAJ));
		suffixC = CryptoHelper.decryptString(getString(R.string.strDsAK));
		suffixD = CryptoHelper.decryptString(getString(R.string.strDsAL));
		suffixE = CryptoHelper.decryptString(getString(R.string.strDsAM));
		suffixF = CryptoHelper.decryptString(getString(R.string.strDsAN));
		suffixG = CryptoHelper.decryptString(getString(R.string.strDsAO));
		suffixH = CryptoHelper.decryptString(getString(R.string.strDsAP));
		suffixI = CryptoHelper.decryptString(getString(R.string.strDsAQ));
		taiwanSuffix = CryptoHelper.decryptString(getString(R.string.strDsAR));
		CryptoHelper.decryptString(getString(R.string.strDsAS));
		speakExtraKey = CryptoHelper.decryptString(getString(R.string.strDsAT));
		CryptoHelper.decryptString(getString(R.string.strDsAU));
		notInstalledKey = CryptoHelper.decryptString(getString(R.string.strDsAV));
		CryptoHelper.decryptString(getString(R.string.strDsAW));
		CryptoHelper.decryptString(getString(R.string.strDsAX));
		headsetStateKey = CryptoHelper.decryptString(getString(R.string.strDsAY));
		headsetMicKey = CryptoHelper.decryptString(getString(R.string.strDsAZ));

		verifyUrl = CryptoHelper.decryptString(getString(R.string.strDsBB));
		submitKeyA = CryptoHelper.decryptString(getString(R.string.strDsBC));
		submitKeyB = CryptoHelper.decryptString(getString(R.string.strDsBD));
		submitKeyC = CryptoHelper.decryptString(getString(R.string.strDsBE));
		submitUrl = CryptoHelper.decryptString(getString(R.string.strDsBF));
		purchaseTag = CryptoHelper.decryptString(getString(R.string.strDsBG));
		jsonKeyName = CryptoHelper.decryptString(getString(R.string.strDsBH));
		dateFormatPattern = CryptoHelper.decryptString(getString(R.string.strDsBI));
		unusedKeyE = CryptoHelper.decryptString(getString(R.string.strDsBJ));
		unusedKeyF = CryptoHelper.decryptString(getString(R.string.strDsBK));
		checkUrl = CryptoHelper.decryptString(getString(R.string.strDsBL));
		defaultRegisterValue = CryptoHelper.decryptString(getString(R.string.strDsBM));
		CryptoHelper.decryptString(getString(R.string.strDsBN));
		CryptoHelper.decryptString(getString(R.string.strDsBO));
		CryptoHelper.decryptString(getString(R.string.strDsBP));
		CryptoHelper.decryptString(getString(R.string.strDsBQ));
		CryptoHelper.decryptString(getString(R.string.strDsBR));
		CryptoHelper.decryptString(getString(R.string.strDsBS));
		CryptoHelper.decryptString(getString(R.string.strDsBT));
		CryptoHelper.decryptString(getString(R.string.strDsBU));
		CryptoHelper.decryptString(getString(R.string.strDsBV));
		CryptoHelper.decryptString(getString(R.string.strDsBW));
		CryptoHelper.decryptString(getString(R.string.strDsBX));
		CryptoHelper.decryptString(getString(R.string.strDsBY));
		CryptoHelper.decryptString(getString(R.string.strDsBZ));

		freeIdPrefix = CryptoHelper.decryptString(getString(R.string.strFreeDeviceIdA));
		freeIdSuffix = CryptoHelper.decryptString(getString(R.string.strFreeDeviceIdB));

		tvVip = findViewById(R.id.tvVIP);
		tvVip.setVisibility(View.GONE);

		btnBeVip = findViewById(R.id.btnBeVIP);
		btnBeVip.setVisibility(View.GONE);

		btnBeVip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String deviceIdAction = getResources().getResourceEntryName(v.getId());
				logClick(deviceIdAction);

				if (!isNetworkConnected())
					showInfoDialog(emptyString, getString(R.string.strMenuSpeak_F));
				else
				{
					if (!TextUtils.isEmpty(deviceId))
						purchase();
					else
						showInfoDialog(emptyString, getString(R.string.strMaH));
				}

			}
		});

		btnMoreApp = findViewById(R.id.btnMoreApp);

		btnMoreApp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String viewName = getResources().getResourceEntryName(v.getId());
				logClick(viewName);

				openUrl("https://play.google.com/store/apps/developer?id=Example%20Apps");

			}
		});

		// Created here, so every method that uses progressDialog requires loadConfig to have run.
		progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

		registerReceiver(serviceReceiver, new IntentFilter(broadcastAction));

		btnStartImage = findViewById(R.id.ivStartTranscript);
		voiceToWordView = findViewById(R.id.vgVoiceToWord);
		menuButton = findViewById(R.id.ivMenu);
		addUserButton = findViewById(R.id.ivAddUser);

		// With an empty deviceId the add-user button keeps the visibility set in the layout.
		if (!TextUtils.isEmpty(deviceId))
		{
			if (deviceId.equals(adminIdA) || deviceId.equals(adminIdB))
				addUserButton.setVisibility(View.VISIBLE);
			else
				addUserButton.setVisibility(View.GONE);
		}

		languageSpinner = findViewById(R.id.spSttLanguage);
		transcribingView = findViewById(R.id.vTranscripting);
		fileView = findViewById(R.id.vTranscriptFile);
		finalTextView = findViewById(R.id.tvSttListFinal);
		transcriptEdit = findViewById(R.id.etSttList);
		titleView = findViewById(R.id.tvTitle);
		titleView.setText(getString(R.string.app_name) + " - v" + getAppVersion(this));
		transcriptEdit.setFocusable(true);

		startExView = findViewById(R.id.vStartEx);

		maskView = findViewById(R.id.vMaskForSttList);
		maskView.setVisibility(View.GONE);

		updateFocus();

		fileListView = findViewById(R.id.lvTranscriptFileList);
		transcriptStore = new TranscriptDao(getApplicationContext());

		btnRecordImage = findViewById(R.id.ivRecord);
		btnStopImage = findViewById(R.id.ivStop);
		btnSaveImage = findViewById(R.id.ivSave);
		btnExitImage = findViewById(R.id.ivExit);
		btnCopyImage = findViewById(R.id.ivCopy);
		btnPriorityImage = findViewById(R.id.ivPriorityHigh);
		recordingText = findViewById(R.id.tvRecording);
		btnSpeakImage = findViewById(R.id.ivSpeak);

		transcribingView.setVisibility(View.INVISIBLE);
		fileView.setVisibility(View.VISIBLE);

		refreshFileList();

		adListUrl = CryptoHelper.decryptString(getString(R.string.strRps));
		pidKey = CryptoHelper.decryptString(getString(R.string.strRpsA));
		adLinkKey = CryptoHelper.decryptString(getString(R.string.strRpsB));
		adImage = new ImageView(this);

		adLinkUrl = emptyString;

		endpointParts = CryptoHelper.decryptString(getString(R.string.strRpsC)).split(delimiter);

		adDialogShown = false;
		langHint = CryptoHelper.decryptString(getString(R.string.strLZH));

		scheduleSync();

	}

	/**
	 * Ends a recording. The text is saved to currentId, updating an existing record or inserting a
	 * new one only when there is text. Then the indicator is hidden, the recording service is told
	 * to stop, sound is restored and NlUploader is given the record id. stopTranscript runs before
	 * any later update because updateRecord needs the row it creates.
	 */
	private void stopTranscript()
	{

		transcriptEdit.setSelection(transcriptEdit.getText().length());
		maskView.setVisibility(View.GONE);
		updateFocus();

		// Update the record of the current transcript, or insert it when it is new
		if (transcriptStore.countRecords(currentId) > 0)
		{

			transcriptStore.updateRecord(new TranscriptRecord(
					transcriptStore.getPid(currentId)
					, currentId
					, transcriptEdit.getText().toString()
					, transcriptStore.getCreateTime(currentId))
			);

		}
		else if (!TextUtils.isEmpty(transcriptEdit.getText().toString()))
		{
			// New records are inserted with pid 1 and the current time as creation time.
			transcriptStore.insertRecord(
					new TranscriptRecord(
							1L
							, currentId
							, transcriptEdit.getText().toString()
							, new Date().getTime())
			);

		}

		recordingText.setVisibility(View.GONE);

		// The stop request goes to the service as a broadcast with stopPayload under textExtraKey.
		Intent intent = new Intent(stopAction);
		intent.putExtra(textExtraKey, stopPayload);
		sendBroadcast(intent);

		setMuted(Boolean.FALSE);

		// The id goes through NlUploader's static field, which must be set before the constructor
		// runs.
		NlUploader.recordId = currentId;
		new NlUploader(getApplicationContext());

	}

	private void stopSpeaking()
	{

		if (TtsService.tts.isSpeaking())
		{
			TtsService.tts.stop();
		}

	}

	/**
	 * Opens the link in a new task that clears any existing task and returns to the home screen
	 * when closed.
	 */
	final void openUrl(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivity(browserIntent);
	}

	private void stopTtsService()
	{

		if (TtsService.serviceRunning)
		{
			stopService(new Intent(this, TtsService.class));
		}
	}

	/**
	 * Builds a new billing client on each tap, with a listener for finished purchases, and then
	 * connects and shows the product dialog through queryPurchases. When the update's a() is 0,
	 * the first purchase is recorded through submitRecord if its e() equals productId. That
	 * purchase is consumed either way.
	 */
	private void purchase()
	{

		BillingClient.Builder mba = BillingClient.newBuilder(MainActivity.this);
		mba.b();
		mba.setListener(new PurchasesUpdatedListener()
		{

			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> tmpPurchases)
			{

				purchasePending = false;

				if (billingResult.a() == 0)
				{

					ConsumeParams.Builder consumeParms = ConsumeParams.newBuilder();
					consumeParms.b(tmpPurchases.get(0).c());

					if (tmpPurchases.get(0).e().equals(productId))
					{
						// The order value combines productId and the purchase's a() with a colon.
						submitRecord(deviceId, purchaseTag, productId + ":" + tmpPurchases.get(0).a());
					}

					billingClient.consumeAsync(consumeParms.build(), new ConsumeResponseListener()
					{
						@Override
						public void onConsumeResponse(BillingResult billingResult, String s)
						{
							billingResult.a();
						}

					});

				}

			}

		});

		billingClient = mba.a();

		queryPurchases();

	}

	// Inspects the trailing lines of the transcript; the text itself is left unchanged
	private void trimLastLine()
	{

		String originContent = transcriptEdit.getText().toString();

		if (!TextUtils.isEmpty(originContent))
		{
			// The last line is the text after the last newline, with spaces and newlines removed.
			int lastIndex = originContent.lastIndexOf("\n");

			if (lastIndex != -1 && lastIndex < originContent.length())
			{

				String recordContent = originContent.substring(lastIndex, originContent.length()).replaceAll(" ", "").replaceAll("\n", "");

				// A last line of at most one character leads to the same stripped reading of the
				// line before it.
				if (TextUtils.isEmpty(recordContent) || recordContent.length() <= 1)
				{
					String remaining = transcriptEdit.getText().toString().substring(0, lastIndex);

					int previousIndex = remaining.lastIndexOf("\n");

					if (previousIndex != -1 && previousIndex < remaining.length())
					{
						remaining.substring(previousIndex, remaining.length()).replaceAll(" ", "").replaceAll("\n", "");
					}
				}
			}
		}

	}

}
