/*
 * Builds the settings screen from the preferences XML. It drops the weather and fast-photo
 * sections when their module flags are off, and always drops the results section. Each row's
 * summary is replaced only when its stored value differs from its default. After that, two
 * listeners keep the screen in step. Shared-preference changes re-enable the weather rows, repair
 * empty or invalid input, keep at least one barcode format selectable and toggle the privacy
 * monitors. Account changes refresh the account and card rows. A photo-service token is held from
 * onCreate until onDestroy.
 */
package com.alnorix.bestjoy.bjnote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.account.AccountChooseManager;
import com.alnorix.bestjoy.bjnote.account.AccountSettingPreference;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.account.CardManagerActivity;
import com.alnorix.bestjoy.bjnote.account.LoginActivity;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings;
import com.alnorix.bestjoy.bjnote.privacy.IncomingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.IncomingSmsCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.MonitorSandbox;
import com.alnorix.bestjoy.bjnote.privacy.OutgoingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registers itself both as the shared-preference listener and as the account-change listener, so
 * both callbacks below run on this activity.
 */
public final class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, BjnoteAccountsManager.AccountChangeListener {
  
  /**
   * These strings are SharedPreferences keys. The ones passed to findPreference must match the
   * keys in the preferences XML, or the lookup returns null and the casts or later calls fail.
   */
  public static final String KEY_AUTO_REDIRECT = "preferences_auto_redirect";
  public static final String KEY_COLOR_INDEX = "preferences_color_index";
  public static final String KEY_CUSTOM_PRODUCT_SEARCH = "preferences_custom_product_search";
  public static final String KEY_FONT_SIZE = "preferences_font_size";
  public static final String KEY_NOT_OUR_RESULTS_SHOWN = "preferences_not_out_results_shown";
  static final String KEY_VCF_SAVE = "preferences_vcf_save";
  public static final String KEY_CARD_SETTING = "preference_card_setting";
  public static final String KEY_ACCOUNT_SETTING = "preference_account_setting";
  
  static final String KEY_WEATHER_CITY = "preferences_weather_city";
  /**
   * Set to true by this screen only when the saved city really changes; nothing here resets it.
   */
  static final String KEY_WEATHER_CITY_CHANGED = "preferences_weather_city_changed";
  static final String KEY_WEATHER_DURATION = "preferences_weather_duration";
  static final String KEY_WEATHER_ENABLE = "preferences_weather_enable";
  static final String KEY_FAST_PHOTO = "preferences_fastphoto";
  static final String KEY_HELP_VERSION_SHOWN = "preferences_help_version_shown";

  public static final String KEY_LATEST_VERSION = "preferences_latest_version";
  public static final String KEY_LATEST_VERSION_INSTALL = "preferences_latest_version_install";
  public static final String KEY_LATEST_VERSION_LEVEL = "preferences_latest_version_level";
  public static final String KEY_PRIVACY_AREA_CODE = "preferences_privacy_area_code";
  public static final String KEY_PRIVACY_INCOMING_CALL = "preferences_privacy_incoming_call";
  public static final String KEY_PRIVACY_OUTGOING_CALL = "preferences_privacy_outgoing_call";
  public static final String KEY_PRIVACY_PHONE_NUMBER = "preferences_privacy_phone_number";
  public static final String KEY_PRIVACY_SMS = "preferences_privacy_mms";
  static final String KEY_PLAY_BEEP = "preferences_play_beep";
  static final String KEY_VIBRATE = "preferences_vibrate";

    // barcode scanner config
    public static final String KEY_DECODE_1D = "preferences_decode_1D";
    public static final String KEY_DECODE_QR = "preferences_decode_QR";
    public static final String KEY_DECODE_DATA_MATRIX = "preferences_decode_Data_Matrix";

  
  /**
   * Fallback city that replaces an emptied city entry.
   */
  private String defalutCity;
  private String cityFormat;
  /**
   * Last city value seen, so saving the same city again does not raise the changed flag a second
   * time.
   */
  private String lastCity;
  private String defaultDuration;
  private String durationFormat;
  private String currentCity;
  private String currentDuration;
  private EditTextPreference fastPhotoItem;
  private EditTextPreference weatherCityItem;
  private EditTextPreference weatherDurationItem;
  private CheckBoxPreference weatherEnableItem;
  private CheckBoxPreference decode1D;
  private CheckBoxPreference decodeQR;
  private CheckBoxPreference decodeDataMatrix;
  private AccountSettingPreference mAccountSetting, mCardSetting;
  
  private SharedPreferences sp;
  /**
   * The same string goes to requestToken in onCreate and to releaseToken in onDestroy; the two
   * calls must match.
   */
  private final String TOKEN = PreferencesActivity.class.getName();
  
  /**
   * Default fast-photo day count, kept as text. It is the SharedPreferences default, the value
   * that suppresses a custom summary, and the reset value for invalid input.
   */
  public static final String day = "30";

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Must be set before the listener registration and the onAccountChanged call at the end of
    // onCreate, and before onDestroy uses it.
    mAccountManager = BjnoteAccountsManager.getInstance();
    addPreferencesFromResource(R.xml.preferences);
    PreferenceScreen preferences = getPreferenceScreen();
    // read by the weather and fast photo rows below
    sp = preferences.getSharedPreferences();
    
    weatherCityItem = (EditTextPreference)preferences.findPreference(KEY_WEATHER_CITY);
    weatherDurationItem = (EditTextPreference)preferences.findPreference(KEY_WEATHER_DURATION);
    weatherEnableItem = (CheckBoxPreference)preferences.findPreference(KEY_WEATHER_ENABLE);
    
    if (!ModuleSettings.MODULE_WEATHER_ENABLE) {
    	Preference mWeatherSettings = preferences.findPreference("preference_weather_settings");
        preferences.removePreference(mWeatherSettings);
    } else {
        defalutCity = getString(R.string.preference_weather_city_default);
        currentCity = sp.getString(KEY_WEATHER_CITY, defalutCity);
        lastCity = currentCity;

        defaultDuration = getString(R.string.preference_weather_duration_default);
        currentDuration = sp.getString(KEY_WEATHER_DURATION, defaultDuration);
        
        cityFormat = getString(R.string.preference_weather_city_current_summary);
        // When the stored city equals the default, the summary from the XML stays; only a custom
        // city gets the formatted summary. The duration row below follows the same rule.
        if (!currentCity.equals(defalutCity)) {
            weatherCityItem.setSummary(String.format(cityFormat, currentCity));
        }
        
        durationFormat = getString(R.string.preference_weather_duration_current_summary);
        if (!currentDuration.equals(defaultDuration)) {
            weatherDurationItem.setSummary(String.format(durationFormat, currentDuration));
        }
        
        // City and duration rows can be edited only while the weather checkbox is checked;
        // onSharedPreferenceChanged reapplies this whenever the checkbox changes.
        weatherCityItem.setEnabled(weatherEnableItem.isChecked());
        weatherDurationItem.setEnabled(weatherEnableItem.isChecked());
    }
    
    
    if (!ModuleSettings.MODULE_PHOTO_ENABLE) {
        Preference mFastPhotoSettings = preferences.findPreference("preferences_fastphoto_category");
        preferences.removePreference(mFastPhotoSettings);
    } else {
        String mFastPhotoDayString = sp.getString(KEY_FAST_PHOTO, day);
        String fastPhotoFormat = getString(R.string.preferences_fastphoto_current_summary);
        
        
        fastPhotoItem = (EditTextPreference)preferences.findPreference(KEY_FAST_PHOTO);
        // Loads the stored value, or "30" when none is saved, into the dialog's text field.
        fastPhotoItem.setText(mFastPhotoDayString);
        if (!mFastPhotoDayString.equals(day)) {
            fastPhotoItem.setSummary(String.format(fastPhotoFormat, mFastPhotoDayString));
        }
    }
    
	// The results category is removed no matter which module flags are set.
	Preference resultSettings = preferences.findPreference("preferences_result_category");
    preferences.removePreference(resultSettings);
	
    sp = preferences.getSharedPreferences();
    sp.registerOnSharedPreferenceChangeListener(this);

    decode1D = (CheckBoxPreference) preferences.findPreference(KEY_DECODE_1D);
    decodeQR = (CheckBoxPreference) preferences.findPreference(KEY_DECODE_QR);
    decodeDataMatrix = (CheckBoxPreference) preferences.findPreference(KEY_DECODE_DATA_MATRIX);
    // Applies the keep-one-format rule to the initial checkbox states, before any change event
    // arrives.
    disableLastCheckedPref();

    mAccountSetting = (AccountSettingPreference)preferences.findPreference(KEY_ACCOUNT_SETTING);
  	mCardSetting = (AccountSettingPreference)preferences.findPreference(KEY_CARD_SETTING);

  	mAccountManager.addAccountChangeListener(this);
    PhotoManagerService.getInstance().requestToken(TOKEN);
    // Fills the account and card rows from the current account at startup.
    onAccountChanged(mAccountManager.getCurrentAccount());
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      mAccountManager.removeAccountChangeListener(this);
      // Releases the token requested in onCreate.
      PhotoManagerService.getInstance().releaseToken(TOKEN);
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
          Preference preference) {
      // With no account, the account row opens login; otherwise it opens the account chooser. The
      // card row does nothing without an account. Every click still reaches super.
      if (preference == mAccountSetting) {
          if (!mAccountManager.isHasAccount()) {
        	  startActivity(LoginActivity.createIntent(this));
          } else {
              startActivity(AccountChooseManager.createIntent(this));
          }
      } else if (preference == mCardSetting) {
          if (mAccountManager.isHasAccount()) {
          	  startActivity(CardManagerActivity.createIntent(this));
          } 
      }
      return super.onPreferenceTreeClick(preferenceScreen, preference);
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (key.equals(KEY_WEATHER_ENABLE)) {
        weatherCityItem.setEnabled(weatherEnableItem.isChecked());
        weatherDurationItem.setEnabled(weatherEnableItem.isChecked());
    } else if (key.equals(KEY_WEATHER_CITY)) {
        // An emptied city is replaced by the default. setText persists the value, so this listener
        // runs again for the same key, this time with non-empty text.
        if (weatherCityItem.getText().length() == 0) {
            weatherCityItem .setText(defalutCity);
        }
        weatherCityItem.setSummary(String.format(cityFormat, weatherCityItem.getText()));
        // Comparing against lastCity and then updating it means the nested call caused by setText
        // does not set the flag a second time.
        if (!lastCity.equals(weatherCityItem.getText())) {
            sp.edit().putBoolean(KEY_WEATHER_CITY_CHANGED, true).commit();
            lastCity = weatherCityItem.getText();
        }
    } else if (key.equals(KEY_WEATHER_DURATION)) {
        if (weatherDurationItem.getText().length() == 0) {
        	weatherDurationItem.setText(defaultDuration);
        }
        weatherDurationItem.setSummary(String.format(durationFormat, weatherDurationItem.getText()));
    } else if (key.equals(KEY_DECODE_1D) || key.equals(KEY_DECODE_QR) || key.equals(KEY_DECODE_DATA_MATRIX)) {
      disableLastCheckedPref();
    } else if (key.equals(KEY_FAST_PHOTO)) {
        // Input that fails check, such as "007", "" or "3a", is reset to "30". EditTextPreference
        // persists that value and calls this listener again, this time with valid text.
        if (!check(fastPhotoItem.getText())) {
            fastPhotoItem.setText(day);
        }

        // Reads the saved value rather than the row's text; once setText has persisted, the two
        // are the same.
        String mFastPhotoDay = sp.getString(KEY_FAST_PHOTO, day);
        String fastPhotoFormat = getString(R.string.preferences_fastphoto_current_summary);
        fastPhotoItem.setSummary(String.format(fastPhotoFormat, mFastPhotoDay));
    } else if (key.equals(KEY_PRIVACY_INCOMING_CALL)) {
    	// Each privacy checkbox calls toggleListen with its matching callback singleton; the
    	// checkbox's new value is not passed in.
    	MonitorSandbox.getInstance().toggleListen(IncomingCallCallbackImp.getInstance());
    } else if (key.equals(KEY_PRIVACY_OUTGOING_CALL)) {
    	MonitorSandbox.getInstance().toggleListen(OutgoingCallCallbackImp.getInstance());
    } else if (key.equals(KEY_PRIVACY_SMS)) {
    	MonitorSandbox.getInstance().toggleListen(IncomingSmsCallbackImp.getInstance());
    }
  }

  /**
   * True only for a non-empty, digits-only string whose first character is not '0'. For example,
   * "30" passes, while "0", "05" and "" fail.
   */
  private boolean check(String p) {
    return !TextUtils.isEmpty(p) && TextUtils.isDigitsOnly(p) && p.charAt(0) != '0';
  }

  /**
   * Keeps at least one barcode format selectable. When fewer than two formats are checked, each
   * checked box is disabled so it cannot be unchecked, and the unchecked boxes stay enabled.
   */
  private void disableLastCheckedPref() {
    Collection<CheckBoxPreference> checked = new ArrayList<CheckBoxPreference>(3);
    if (decode1D.isChecked()) {
      checked.add(decode1D);
    }
    if (decodeQR.isChecked()) {
      checked.add(decodeQR);
    }
    if (decodeDataMatrix.isChecked()) {
      checked.add(decodeDataMatrix);
    }
    boolean disable = checked.size() < 2;
    for (CheckBoxPreference pref : new CheckBoxPreference[]{decode1D, decodeQR, decodeDataMatrix}) {
      // Example: only QR checked gives checked.size() of 1, so QR is disabled and 1D and Data
      // Matrix stay enabled. With two or more checked, every box is enabled. With none checked,
      // the list is empty, so every box is enabled too.
      pref.setEnabled(!disable || !checked.contains(pref));
    }
  }

@Override
public void onAccountChanged(BjnoteAccountsManager.Account newAccount) {
	 // 没有账户的话，就不能添加名片
    mCardSetting.setEnabled(mAccountManager.isHasAccount());
    // Without a photo flag the account row keeps whatever image value it had before. A null
    // account clears both values.
    if (newAccount != null) {
        if (newAccount.mHasPhoto) {
            mAccountSetting.setAccountMd(newAccount.mAccountMd);
        }
        mAccountSetting.setAccountName(newAccount.mAccountMd);
    }else {
        mAccountSetting.setAccountMd(null);
        mAccountSetting.setAccountName(null);
    }
}

  /**
   * Assigned in onCreate, before any listener can fire.
   */
  private BjnoteAccountsManager mAccountManager;
}
