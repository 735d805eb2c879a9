/*
 * Shows a contact card preview inside a scroll view: a name, one tappable phone number, an
 * organization, a note and an avatar. Callers bind a card with setMm, which takes a token, a card
 * key and an optional handler. They then either start a download with loadMmPreview or
 * loadMmPreviewForPmd, or pass in an already parsed result with setAddressBookParsedResult. Both
 * paths fill the widgets through populateView and load the photo through populateAvator. release
 * returns the photo token and cancels any pending download, and saveToContact writes the shown
 * card into the device address book.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.PhoneClickableSpan;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;
import com.alnorix.bestjoy.contacts.AddrBookUtils;

import java.io.File;

public class MMContentLayout extends ScrollView {
  
  /**
   * Hold the last values passed to populateView; saveToContact falls back on them when no parsed
   * result is held. mMMStr is set by setMm and keys the download, the photo load and the cached
   * files.
   */
  public String mNameStr, mTelStr, mTitleStr, mOrgStr, mNoteStr, mTypeStr, mMMStr;
  
  /**
   * Loaded from resources on the first non-empty phone number, then reused by later calls.
   */
  private String[] mPhoneItems;
  
  private TextView mName, mTel, mType, mTitle, mOrg, mNote;
  private ImageView mAvator;
  
  private Context mContext;
  private String mToken;
  private VcfAsyncDownloadTask mVcfDownloadTask;
  /**
   * mInternalHandler is the handler passed to every download; it fills the view first, then
   * forwards to mParentHandler, which may be null.
   */
  private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mInternalHandler;
  private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mParentHandler;
  private AddressBookParsedResult mAddressBookParsedResult;
  
  private static final String TAG = "MMContetLayout";

  public MMContentLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    // The handler reads mParentHandler when it is called, not when it is created, so a handler set
    // later by setMm is still used.
    mInternalHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
      @Override
      public void onDownloadStart() {
        if (mParentHandler != null) {
          mParentHandler.onDownloadStart();
        } 
      }

      @Override
      public boolean onDownloadFinished(AddressBookParsedResult result, String outError) {
        // The result is stored even when null, so a failed download clears any earlier result and
        // saveToContact then takes its fallback path.
        mAddressBookParsedResult = result;
        if (mAddressBookParsedResult != null) {
          // Only the first name and first phone number are shown; a null names array or no phone
          // numbers passes null, which leaves that field empty.
          populateView(mAddressBookParsedResult.getNames() != null ? mAddressBookParsedResult.getNames()[0] : null, 
              mAddressBookParsedResult.hasPhoneNumbers() ? mAddressBookParsedResult.getPhoneNumbers()[0] : null, 
              mAddressBookParsedResult.getOrg(), mAddressBookParsedResult.getNote());
          populateAvator(mAddressBookParsedResult.getPhoto());
        }
        // With no caller handler the download reports true; otherwise the caller's return value is
        // passed back.
        return mParentHandler != null ? mParentHandler.onDownloadFinished(result, outError) : true;
      }
    };
  }
  
  @Override
  public void onFinishInflate() {
    // The child views exist only after inflation, so setMm and populateView would dereference null
    // fields before this runs.
    initPreviewLayout();
  }
  
  private void initPreviewLayout(){
    mAvator = (ImageView) findViewById(R.id.avator);
    mName = (TextView) findViewById(R.id.exchange_bc_name);
    mTel = (TextView) findViewById(R.id.exchange_bc_tel);
    // LinkMovementMethod lets the clickable span set in populateView receive taps.
    mTel.setMovementMethod(LinkMovementMethod.getInstance());
    mOrg = (TextView) findViewById(R.id.exchange_bc_org);
    mNote = (TextView) findViewById(R.id.exchange_bc_note);
  }
  
  /**
   * 将传入的值写入到对应的Widget中
   */
  public void populateView(String name, String tel, String org, String note) {
    
    mNameStr = name;
    mTelStr = tel;
    mOrgStr = org;
    mNoteStr = note;
    
    mName.setText(mNameStr);
    // A non-empty number gets one PhoneClickableSpan over its whole length, e.g. "12345" is
    // spanned over 0 to 5; a null or empty number clears the text instead.
    if (!TextUtils.isEmpty(mTelStr)) {
      SpannableString tempTel = new SpannableString(tel);
      if (mPhoneItems == null) {
        mPhoneItems = mContext.getResources().getStringArray(R.array.phoneClickableSpan);
      }
      tempTel.setSpan(new PhoneClickableSpan(tel, mContext, mPhoneItems), 0, tel.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      mTel.setText(tempTel);
    } else {
      mTel.setText("");
    }
      
    mOrg.setText(mOrgStr);
    mNote.setText(mNoteStr);
  }
  
  private boolean isSelfMm() {
    return false;
  }
  
  private void populateAvator(byte[] data) {
    // isSelfMm returns false, so the photo loads as PREVIEW, with the token, card key and any
    // photo bytes carried by the parsed card.
    PhotoManagerService.getInstance().loadPhotoAsync(mToken, mAvator, mMMStr, data, isSelfMm() ? PhotoManagerUtils.TaskType.MYPREVIEW : PhotoManagerUtils.TaskType.PREVIEW);
  }
  
  public void setMm(String token, String mmStr, VcfAsyncDownloadUtils.VcfAsyncDownloadHandler handler) {
    mMMStr = mmStr;
    mToken = token;
    mParentHandler = handler;
    // Clearing the held result keeps a new card from reusing the previous card's data until a
    // download finishes or a result is set.
    mAddressBookParsedResult = null;
    // The token requested here is handed back in release.
    PhotoManagerService.getInstance().requestToken(mToken);
    
    // The default picture is shown until populateAvator loads the real one.
    mAvator.setImageBitmap(PhotoManagerUtils.getInstance().getDefaultBitmap());
  }
  
  public void setAddressBookParsedResult(AddressBookParsedResult addressBookParsedResult) {
    mAddressBookParsedResult = addressBookParsedResult;
    if (mAddressBookParsedResult != null) {
      populateView(mAddressBookParsedResult.getNames() != null ? mAddressBookParsedResult.getNames()[0] : null, 
          mAddressBookParsedResult.hasPhoneNumbers() ? mAddressBookParsedResult.getPhoneNumbers()[0] : null, 
          mAddressBookParsedResult.getOrg(), mAddressBookParsedResult.getNote());
      populateAvator(mAddressBookParsedResult.getPhoto());
    }
  }
  
  public AddressBookParsedResult getAddressBookParsedResult() {
    return mAddressBookParsedResult;
  }
  
  public void loadMmPreview(PhotoManagerUtils.TaskType photoLoadType) {
    // Any running download is cancelled first so an older card's result cannot overwrite the new
    // one; each load method keeps only the newest task.
    VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
    mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mMMStr, false, mInternalHandler, photoLoadType);
  }
  
  public void loadMmPreviewForPmd(String pmd) {
    VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
    // MYPREVIEW is used only when pmd equals the current account's value; a different or null pmd
    // loads as PREVIEW.
    if (pmd != null && pmd.equals(BjnoteAccountsManager.getInstance().getCurrentAccountMd())) {
      mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mMMStr, false, mInternalHandler, PhotoManagerUtils.TaskType.MYPREVIEW);
    } else {
      mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mMMStr, false, mInternalHandler, PhotoManagerUtils.TaskType.PREVIEW);
    }
  }
  
  /**
   * Both lookups throw a RuntimeException instead of returning null, so callers can use the result
   * directly.
   */
  public static MMContentLayout findMMContetLayout(Activity activity) {
    MMContentLayout mm = (MMContentLayout) activity.findViewById(R.id.mmcontentlayout);
    if (mm == null) {
      throw new RuntimeException("can't find MMContetLayout with viewId mmcontentlayout");
    }
    return mm;
  }
  
  public static MMContentLayout findMMContetLayout(View view) {
    MMContentLayout mm = (MMContentLayout) view.findViewById(R.id.mmcontentlayout);
    if (mm == null) {
      throw new RuntimeException("can't find MMContetLayout with viewId mmcontentlayout");
    }
    return mm;
  }
  

  public void release() {
    PhotoManagerService.getInstance().releaseToken(mToken);
    VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
  }
  /**
   * 保存AddressBookParsedResult到系统通讯录中。
   */
  public void saveToContact() {
    // With a parsed result, the cached preview file is moved to the normal cache name before the
    // contact is created.
    if (mAddressBookParsedResult != null) {
      DebugLogger.logD(TAG, "onClick save  mAddressBookParsedResult != null ");
      //将preview temp file重命名为normal file
      File tempFile = BJfileApp.getInstance().getCachedPreviewContactFile(mMMStr);
      File normalFile = BJfileApp.getInstance().getCachedContactFile(mMMStr);
      // The rename runs when the normal file is missing or its length differs from the preview
      // file; a same-length file is left in place.
      if (!normalFile.exists() || (normalFile.exists() && normalFile.length() != tempFile.length())) {
        boolean renamed = tempFile.renameTo(normalFile);
        DebugLogger.logD(TAG, "onClick save tempFile rename " + renamed);
      }
      AddrBookUtils.getInstance().createContactEntry(mAddressBookParsedResult);
    } else {
      DebugLogger.logD(TAG, "onClick save  mAddressBookParsedResult = null ");
      // Without a parsed result, a minimal card is built from the shown strings, with the cloud
      // address of mMMStr as its only URL. Both name and phone must be non-empty, or nothing is
      // saved.
      String cloudUrl = Contents.MingDang.buildCloudUri(mMMStr);
      if (TextUtils.isEmpty(mNameStr) || TextUtils.isEmpty(mTelStr)) {
        DebugLogger.logD(TAG, "ignore saveToContact OP due to name or tel is empty.");
      } else {
        DebugLogger.logD(TAG, "onClick build a new mAddressBookParsedResult = null ");
        AddressBookParsedResult result = new AddressBookParsedResult(
            new String[] { mNameStr }, //names
            null, //pronunciation
            new String[] { mTelStr }, //phoneNumbers
            null, //mPhoneTypes
            mNoteStr,  //note
            null, //emails
            mOrgStr, //org
            null, //birthday
            null, //address
            new String[] { cloudUrl }, //urls
            null, //vcfSource
            mMMStr);
        AddrBookUtils.getInstance().createContactEntry(result);
      }
    }
    
  }
}
