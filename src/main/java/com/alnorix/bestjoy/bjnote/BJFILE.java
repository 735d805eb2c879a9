/*
 * Serves as the app's home screen: it builds the module panel, starts an update service, and sends
 * each module button to a target activity. Buttons that need an account first ask
 * BjnoteAccountsManager and raise a login prompt through a managed-dialog id when none exists. The
 * send, exchange and my-card buttons go through cardListener, which reads the account's cards from
 * a cursor and either acts on a single card at once or lets the user pick one from a list dialog.
 * Back presses and the options menu also work through dialogs built in onCreateDialog.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.account.CardCreateActivity;
import com.alnorix.bestjoy.bjnote.account.CardViewActivity;
import com.alnorix.bestjoy.bjnote.account.LoginActivity;
import com.alnorix.bestjoy.bjnote.exchange.ExchangeBusinessCardActivity;
import com.alnorix.bestjoy.bjnote.exchange.circleme.CircleMeMainActivity;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings;
import com.alnorix.bestjoy.bjnote.passbook.zht.ZhtCardListActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.ReceiveContactActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.SendContactActivity;
import com.alnorix.bestjoy.bjnote.utils.DeviceStorageUtils;
import com.alnorix.bestjoy.contacts.backup.contacts.ContactBackupManager;
import com.alnorix.bestjoy.contacts.backup.contacts.RestoreContactsListActivity;

/**
 * Silences warnings for the deprecated managed-dialog calls (showDialog, onCreateDialog) and the
 * screen wake-lock flags used below.
 */
@SuppressWarnings("deprecation")
public class BJFILE extends Activity implements View.OnClickListener{
	private static final String TAG = "BJFILE";
	/**
	 * Looked up when the About dialog is built; if it does not match the installed package, the
	 * lookup throws and no About dialog is created.
	 */
	private final String PACKAGE_NAME = "com.alnorix.bestjoy.bjnote";
	

	/**
	 * Ids passed to showDialog and matched in onCreateDialog, so each must be distinct.
	 */
	private static final int DIALOG_OPERATION_UNSUPPORT = 10000;
	private static final int DIALOG_SDCARD_NOT_AVAILABLE = 10001;
	private static final int DIALOG_EXIT = 10002;
	private static final int DIALOG_ABOUT = 10003;
	private static final int DIALOG_LOGIN_CONFIRM = 10004;
	private static final int DIALOG_CREATE_CARD_CONFIRM = 10005;

	private ContentResolver mContentResolver;
	/**
	 * Filled in only when the About dialog is first built.
	 */
	private String versionName;
	private Context mContext;

	/**
	 * Menu item ids start at Menu.FIRST (1), giving settings 1, help 2 and about 3.
	 */
	private static final int SETTINGS_ID = Menu.FIRST;
	private static final int HELP_ID = Menu.FIRST + 1;
	private static final int ABOUT_ID = Menu.FIRST + 2;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLogger.logLife(TAG, "onCreate");
		mContext=this;
		mContentResolver = getContentResolver();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_20121208);
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		// The lookups below search content after this call; if a button id is absent there,
		// findViewById returns null and setOnClickListener throws.
		ModuleSettings.getInstance().installModule(content, this);
		
		View sendView = content.findViewById(R.id.app_module_send_btn);
		// These buttons use cardListener rather than this activity's onClick, so they need a saved
		// card as well as an account.
		sendView.setOnClickListener(cardListener);
		
		View receiveView = content.findViewById(R.id.app_module_exchange_btn);
		receiveView.setOnClickListener(cardListener);
		
		View mycardView = content.findViewById(R.id.app_module_mycard_btn);
		mycardView.setOnClickListener(cardListener);

		// Runs on every onCreate, including when the activity is recreated.
		Intent updateIntent = new Intent(this, UpdateService.class);
		startService(updateIntent);
	}


	@Override
	protected void onResume() {
		super.onResume();
		DebugLogger.logLife(TAG, "onResume");
	}

	@Override
	public void onBackPressed() {
		// Back no longer finishes the activity directly; it exits only through the OK button of
		// the exit dialog.
		showDialog(DIALOG_EXIT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLogger.logLife(TAG, "onPause");
	}

	@Override
	public void onClick(View v) {
		// Feedback comes before dispatch, so ids with no case below still vibrate and click.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		v.playSoundEffect(SoundEffectConstants.CLICK);
		int id = v.getId();
		switch (id) {
		case R.id.app_module_image_scan_btn:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
			break;
		case R.id.app_module_bid_input_btn:
			Intent i = new Intent(this, KeyInputActivity.class);
			i.putExtra("request", 1);
			startActivity(i);
			break;
		// These three share one gate: with no account the login dialog shows; with an account but
		// no default phone number a message shows; otherwise the matching screen starts with that
		// number.
		case R.id.app_module_receive_btn:
		case R.id.app_module_laquanzi_btn:
		case R.id.app_module_zht_btn:
			BjnoteAccountsManager accountManager = BjnoteAccountsManager.getInstance();
			if (!accountManager.isHasAccount()) {
			    showDialog(DIALOG_LOGIN_CONFIRM);
			} else {
	            String myPhone = BjnoteAccountsManager.getInstance().getDefaultPhoneNumber();
	            if (myPhone == null) {
	                BJfileApp.getInstance().showMessage(R.string.message_need_set_default_account_number);
	            } else {
	                if (id == R.id.app_module_receive_btn) {
	                    startActivity(ReceiveContactActivity.createIntent(mContext, myPhone, null));
	                } else if (id == R.id.app_module_laquanzi_btn) {
	                    startActivity(CircleMeMainActivity.createIntent(mContext, myPhone));
	                } else if (id == R.id.app_module_zht_btn) {
	                    startActivity(ZhtCardListActivity.createIntent(this, myPhone));
	                }
	            }
			}

			break;
		case R.id.app_module_login_btn:
			Intent webIntent = new Intent();
			webIntent.setData(Uri.parse("http://www.mingdown.com/"));
			webIntent.setAction(Intent.ACTION_VIEW);
			startActivity(webIntent);
			break;
		case R.id.app_module_qr_btn:
			Intent linshiqrIntent = new Intent(this, PreferencesActivity.class);
			startActivity(linshiqrIntent);
			break;
		case R.id.app_module_verify_btn:
			Intent verifyIntent = new Intent(this, ProductVerifyActivity.class);
			startActivity(verifyIntent);
			break;
		// Backup and restore need an account, mounted external storage, and at least 10 * 1024 *
		// 1024 = 10485760 free bytes on the storage partition.
		case R.id.app_module_backup_addressbook_btn:
		case R.id.app_module_restore_addressbook_btn:
		    if (!BjnoteAccountsManager.getInstance().isHasAccount()) {
		        showDialog(DIALOG_LOGIN_CONFIRM);
		        break;
		    }
			if (!DeviceStorageUtils.getInstance().isExternalStorageMounted()) {//如果SD不能读取，则弹出提示
				BJfileApp.getInstance().showMessage(R.string.msg_unmount_usb);
				// Return acts like break here, since nothing follows the switch.
				return;
			}
			
			String sdcardPath = DeviceStorageUtils.checkPartition(DeviceStorageUtils.getInstance().getRootDir(null).getAbsolutePath());
			if (!DeviceStorageUtils.isCanBackup(sdcardPath, 10 * 1024 * 1024)) {
				int msgId = R.string.msg_backup_contacts_available_size_error;
				// The 10 fills the required size into the message text.
				BJfileApp.getInstance().showMessage(msgId, 10);
				return;
			}
		    
		    // The same account digest keys both the export and the restore list.
		    String accountMd = BjnoteAccountsManager.getInstance().getCurrentAccountMd();
			if (id == R.id.app_module_backup_addressbook_btn) {
			    startActivity(ContactBackupManager.getInstance().launcheExportToSdcardIntent(accountMd));
			} else if (id == R.id.app_module_restore_addressbook_btn) {
			    startActivity(RestoreContactsListActivity.createIntent(mContext, accountMd));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 不检查默认电话号码
	 */
	private void startNeedMyNumberActivity(int id) {
		// Unlike onClick, no account or default-number check is made: the receive screen starts
		// with no extras and the circle screen gets the app-level phone number.
		switch (id) {
		case R.id.app_module_receive_btn:
			Intent i1 = new Intent(mContext, ReceiveContactActivity.class);
			startActivity(i1);
			break;
		case R.id.app_module_laquanzi_btn:
			Intent i2 = CircleMeMainActivity.createIntent(this, BJfileApp.getInstance().getMyPhoneNumber());
			startActivity(i2);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Three fixed items in group 0, all with order 0, so they appear in the order they are
		// added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, ABOUT_ID, 0, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case ABOUT_ID:
			showDialog(DIALOG_ABOUT);
			break;
		case SETTINGS_ID:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setClassName(this, PreferencesActivity.class.getName());
			startActivity(intent);
			break;
		case HELP_ID:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setClassName(this, HelpActivity.class.getName());
			startActivity(intent);
			break;
		}
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism calls this once per id and reuses the dialog on later
		// showDialog calls, so anything read here stays fixed for the activity's life.
		switch (id) {
		case DIALOG_OPERATION_UNSUPPORT: {
			String fmt = getString(R.string.tool_operation_unsupport_now);
			// The device's Android release string is formatted into the message.
			String msg = String.format(fmt, Build.VERSION.RELEASE);
			return new AlertDialog.Builder(this).setMessage(msg)
					.setPositiveButton(R.string.return_geo_exit, null)
					.create();

		}
		case DIALOG_SDCARD_NOT_AVAILABLE:
			return new AlertDialog.Builder(this).setTitle(R.string.warn)
					.setMessage(R.string.sdcard_not_availabel)
					.setPositiveButton(R.string.button_confirm, null).create();

		case DIALOG_EXIT:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.button_exit_confirm)
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								// Empty handler; the dialog closes by itself and the activity
								// stays open.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									BJFILE.this.finish();
								}
							}

					).create();

		case DIALOG_ABOUT:
			try {
				PackageInfo pkgInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
				// Read once, since the About dialog is cached after its first build.
				versionName = pkgInfo.versionName;
				AlertDialog.Builder aboutAlert = new AlertDialog.Builder(
						BJFILE.this);
				aboutAlert.setTitle(getString(R.string.about_title) + versionName);
				aboutAlert.setMessage(getString(R.string.about_content));
				aboutAlert.setPositiveButton(R.string.button_open_browser,
						aboutListener);
				aboutAlert.setNegativeButton(R.string.button_ok, null);
				return aboutAlert.create();
			} catch (PackageManager.NameNotFoundException e) {
				// After a failed lookup, the break reaches super.onCreateDialog, which by default
				// returns null, so no dialog appears.
				e.printStackTrace();
			}
			break;
		case DIALOG_LOGIN_CONFIRM:
		    return new AlertDialog.Builder(this)
            .setMessage(R.string.message_login_confim)
            .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Login starts from mContext, which is this activity, set in onCreate.
                    startActivity(LoginActivity.createIntent(mContext));
                }
            })
            .setNegativeButton(android.R.string.cancel, null).create();


		case DIALOG_CREATE_CARD_CONFIRM:
			// The card-creation prompt is built by CardCreateActivity, not here.
			return CardCreateActivity.showCreateCardConfirmDialog(this);
		}
		return super.onCreateDialog(id);
	}

	private final DialogInterface.OnClickListener aboutListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			Intent openBestjoyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.bestjoy_url)));
			// CLEAR_WHEN_TASK_RESET removes the opened browser screen from this task when the task
			// is reset.
			openBestjoyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(openBestjoyIntent);
		}
	};

	/**
	 * Returns a new, unacquired dim-screen lock tagged with TAG; the caller must acquire and
	 * release it.
	 */
	private PowerManager.WakeLock getWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);
	}

	/**
	 * Static version for any Context; it differs from the private method in using a bright-screen
	 * lock instead of a dim one.
	 */
	public static PowerManager.WakeLock getWakeLock(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);
	}
	
	/**
	 * Handles card-based modules: it needs an account, then reads the account's cards and acts on
	 * the chosen one, closing the cursor when done.
	 */
	private final View.OnClickListener cardListener = new View.OnClickListener() {

		// Each helper reads named columns from the cursor's current row, so the cursor must
		// already be positioned; a missing column gives index -1 and getString throws.
		private void smsShare(Cursor c) {
			String org = c.getString(c.getColumnIndex("org"));
			String name = c.getString(c.getColumnIndex("name"));
			String phone = c.getString(c.getColumnIndex("tel"));
			String bid = c.getString(c.getColumnIndex("bid"));
			String email = c.getString(c.getColumnIndex("email"));
			String address = c.getString(c.getColumnIndex("address"));
			startActivity(SendContactActivity.createIntent(mContext, org, name, phone, bid, email, address));
		}

		private void exchange(Cursor c) {
			String org = c.getString(c.getColumnIndex("org"));
			String name = c.getString(c.getColumnIndex("name"));
			String phone = c.getString(c.getColumnIndex("tel"));
			String bid = c.getString(c.getColumnIndex("bid"));
			String note = c.getString(c.getColumnIndex("note"));
			
			Intent i = ExchangeBusinessCardActivity.createIntent(mContext, bid, name, phone, org, note);
			mContext.startActivity(i);
		}

		private void moduleReceive(Cursor c) {
			String phone = c.getString(c.getColumnIndex("tel"));
			String bid = c.getString(c.getColumnIndex("bid"));
			startActivity(ReceiveContactActivity.createIntent(mContext, phone, bid));
		}

		private void moduleMycard(Cursor c) {
			String org = c.getString(c.getColumnIndex("org"));
			String name = c.getString(c.getColumnIndex("name"));
			String phone = c.getString(c.getColumnIndex("tel"));
			String bid = c.getString(c.getColumnIndex("bid"));
			String title = c.getString(c.getColumnIndex("title"));
			// Only this helper passes the card's account_pmd column on to the next screen.
			String accountPmd = c.getString(c.getColumnIndex("account_pmd"));
			startActivity(CardViewActivity.createIntent(mContext, accountPmd, name, bid, phone, org, title));
		}

		@Override
		public void onClick(View v) {
		    // Without an account no cursor is opened, so nothing needs closing on this path.
		    if (!BjnoteAccountsManager.getInstance().isHasAccount()) {
	            showDialog(DIALOG_LOGIN_CONFIRM);
	        } else {
	        
    		    final Cursor c;
	    
    			final int id = v.getId();
    			switch (id) {
    			case R.id.app_module_send_btn:
    			case R.id.app_module_receive_btn:
    			case R.id.app_module_exchange_btn:
    			case R.id.app_module_mycard_btn:
    			case R.id.app_module_zht_btn:
    				c = BjnoteAccountsManager.getInstance().getCardForAccount(null);
    				// A null or empty result is closed, if present, and the user is offered card
    				// creation instead.
    				if (c == null || c.getCount() == 0) {
    				    if (c != null) {
    				        c.close();
    				    }
    					showDialog(DIALOG_CREATE_CARD_CONFIRM);
    					return;
    				}
    				final String[] cardTypes = new String[c.getCount()];
    				// With exactly one card there is no picker: for a count of 1 the cursor moves
    				// to row 0, the handler for the button runs, and the cursor closes.
    				if (cardTypes.length == 1) {
    					c.moveToFirst();
    					if (R.id.app_module_send_btn == id) {
    						smsShare(c);
    					} else if (R.id.app_module_exchange_btn == id) {
    						exchange(c);
    					} else if (R.id.app_module_receive_btn == id) {
    						moduleReceive(c);
    					} else if (R.id.app_module_mycard_btn == id) {
    						moduleMycard(c);
    					}
    					if (c != null) {
    					    c.close();
    					}
    					return;
    				}
    				int index = 0;
    				// A new cursor sits before row 0, so moveToNext fills cardTypes from the first
    				// row; with 3 cards, list item which = 2 maps to row 2 below.
    				while (c.moveToNext()) {
    					cardTypes[index] = c
    							.getString(c.getColumnIndex("type"));
    					index++;
    				}
    				new AlertDialog.Builder(mContext).setItems(cardTypes,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								// List position and cursor row match because cardTypes was
    								// filled in row order.
    								c.moveToPosition(which);
    								if (R.id.app_module_send_btn == id) {
    									smsShare(c);
    								} else if (R.id.app_module_exchange_btn == id) {
    									exchange(c);
    								} else if (R.id.app_module_receive_btn == id) {
    									moduleReceive(c);
    								} else if (R.id.app_module_mycard_btn == id) {
    									moduleMycard(c);
    								}
    								// The cursor closes after the single choice; each button press
    								// queries a fresh one.
    								if (c != null) {
    								    c.close();
    								}
    							}
    						}).setCancelable(true)
    						.setOnCancelListener(new DialogInterface.OnCancelListener() {
    							@Override
    							public void onCancel(DialogInterface arg0) {
    								// Cancelling, by back press or outside touch, closes the
    								// cursor so it is not left open when no card is picked.
    								if (c != null) {
    								    c.close();
    								}
    							}
    						}).show();
    				break;
    			}
	        }
		}
	};
	
}
