/*
 * A ViewGroup that flows RecipientWidgetButton chips left to right and wraps them into lines.
 * onMeasure adds up line heights against the offered width. It notes whether the height went past
 * four lines and whether the last chip started a new line. isNeedScroll reads both notes and then
 * clears the second. Every chip add or remove notifies an optional listener. The chips' contact
 * numbers drive duplicate checks, address validation and the ContactList handed back.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.sms.Contact;
import com.alnorix.bestjoy.bjnote.sms.ContactList;
import com.alnorix.bestjoy.bjnote.sms.Telephony;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShrinkableLayout extends ViewGroup {
    private static final String TAG = "ResizedLayout";
    private AddOrRemoveChildViewListener mAddOrRemoveChildViewListener;
    private Context mContext;
    /**
     * Set by onMeasure: true while the measured height fits in MAX_HEIGHT.
     */
    private boolean isResized = true;
    /**
     * Set by onMeasure from the last child only: true when that chip wrapped onto a new line.
     * isNeedScroll clears it.
     */
    private boolean isNeedScroll = false;
    public int MAX_WIDTH;
    public int MAX_HEIGHT;
    private static final int MAX_LINES = 4;
    /**
     * Taken from the chip background's intrinsic height, not from measured chips.
     */
    private int lineHeight;
    /**
     * Only stored and returned here. No layout code reads it.
     */
    private LayoutType mLayoutType = LayoutType.RESIZE;

    public ShrinkableLayout(Context context) {
        this(context, null);
    }

    public ShrinkableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // This is the screen width to start with. onMeasure replaces it with the width the parent
        // offers.
        MAX_WIDTH = metrics.widthPixels;
        Log.v(TAG, "max width is " + MAX_WIDTH);
        lineHeight = context.getResources().getDrawable(
                R.drawable.recipient_view_bg).getIntrinsicHeight();
        Log.v(TAG, "line height is " + lineHeight);
        // onMeasure adds the top padding for each line after the first, so with a 40 px line and
        // 5 px padding this gives 4*40+3*5 = 175.
        MAX_HEIGHT = lineHeight * MAX_LINES + getPaddingTop()
                * (MAX_LINES - 1);
        Log.v(TAG, "max height is " + MAX_HEIGHT);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int expectChildWidth = 0, expectChildHeight = 0;
        int currentLineWidth = 0;
        // Right padding is counted in each line's width during measure. Left padding is not.
        int parentPaddingWidth = getPaddingRight();
        int totalHeight = 0;
        // The width comes from widthMeasureSpec, so the first pass, before the parent has a
        // measured width of its own, already wraps the chips to the width offered.
        MAX_WIDTH = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // The UNSPECIFIED mode lets each chip measure to its own wanted size. The size passed
            // is only a hint.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(child.getHeight(),
                    MeasureSpec.UNSPECIFIED);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(child.getHeight(),
                    MeasureSpec.UNSPECIFIED);
            Log.v(TAG, "child.getHeight() before measure is "
                    + child.getHeight());
            child.measure(widthMeasureSpec, heightMeasureSpec);
            Log.v(TAG, "child.getHeight() after measure is " + child.getHeight());
            expectChildWidth = child.getMeasuredWidth();
            expectChildHeight = child.getMeasuredHeight();
            // The first chip sets the height to one line.
            if (totalHeight == 0) {
                totalHeight = expectChildHeight;
            }
            // For example, with MAX_WIDTH 300, right padding 10 and three chips of width 120:
            // 0+120+10=130 fits, then 120+120+10=250 fits, then 240+120+10=370 > 300. The third
            // chip wraps, the height grows by its height plus the top padding, and the line
            // restarts at 120.
            if (currentLineWidth + expectChildWidth + parentPaddingWidth > MAX_WIDTH) {
                totalHeight += expectChildHeight + getPaddingTop();
                currentLineWidth = expectChildWidth;
                isNeedScroll = true;
            } else {
                currentLineWidth += expectChildWidth;
                isNeedScroll = false;
            }
        }
        Log.v(TAG, "total height " + totalHeight);
        // The width is always the offered width. With no children the height is 0.
        setMeasuredDimension(MAX_WIDTH, totalHeight);
        Log.v(TAG, "getMeasuredHeight " + getMeasuredHeight());
        Log.v(TAG, "getHeight " + getHeight());
        if (getMeasuredHeight() > MAX_HEIGHT) {
            isResized = false;
        } else {
            isResized = true;
        }
    }

    /**
     * Every child must be a RecipientWidgetButton with a non-null contact. Numbers follow child
     * order, and an empty layout gives an empty list.
     */
    public List<String> getNumbers() {
        List<String> numbers = new LinkedList<String>();
        RecipientWidgetButton child;
        Contact contact;
        String number;
        final int childCount = getChildCount();
        if (childCount != 0) {
            for (int i = 0; i < childCount; i++) {
                child = (RecipientWidgetButton) getChildAt(i);
                contact = child.getContact();
                number = contact.getNumber();
                numbers.add(number);
            }
        }
        return numbers;
    }

    private boolean isValidAddress(String number, boolean isMms) {
        if (isMms) {
            return Telephony.isValidMmsAddress(number);
        } else {
            // For SMS, an address counts as valid if it is a well-formed SMS number or an email
            // address.
            return PhoneNumberUtils.isWellFormedSmsAddress(number)
                    || Telephony.isEmailAddress(number);
        }
    }

    public boolean hasValidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (isValidAddress(number, isMms)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInvalidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            // An alias does not count as invalid here.
            if (!isValidAddress(number, isMms) && !Telephony.isAlias(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the invalid numbers with single spaces. For example, "abc x1" for two invalid entries.
     */
    public String formatInvalidNumbers(boolean isMms) {
        StringBuilder sb = new StringBuilder();
        for (String number : getNumbers()) {
            if (!isValidAddress(number, isMms)) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                sb.append(number);
            }
        }
        return sb.toString();
    }

    public boolean containsEmail() {
        List<String> numbers = getNumbers();
        for (String number : numbers) {
            if (Telephony.isEmailAddress(number)) {
                return true;
            }
        }
        return false;
    }

    public void appendContactToRecipientButton(Contact c) {
        // Only all-digit numbers are checked for duplicates. A number such as "+8613…" fails
        // isAllDigits, so it is always added and the invalid-recipient toast is shown.
        if (isAllDigits(c.getNumber())) {
            if (!(getNumbers().contains(c.getNumber()))) {
                contactToRecipientButton(c);
            } else {
                showMessage(mContext.getString(R.string.has_reduplicated_recipient, c.getName()));
            }
        } else {
            contactToRecipientButton(c);
            showMessage(mContext.getString(R.string.has_invalid_recipient, c.getNumber()));
        }
    }

    public void appendContactToRecipientButton(String number) {
        // Same rules as the Contact overload, but the contact is looked up from the number.
        if (isAllDigits(number)) {
            if (!(getNumbers().contains(number))) {
                contactToRecipientButton(Contact.get(number, true));
            } else {
                showMessage(mContext.getString(
                        R.string.has_reduplicated_recipient, Contact.get(
                                number, false).getName()));
            }
        } else {
            contactToRecipientButton(Contact.get(number, false));
            showMessage(mContext.getString(R.string.has_invalid_recipient,
                    number));
        }
    }

    public void appendContactToRecipientButton(ArrayList<String> numbers) {
        ContactList result = new ContactList();
        // Duplicates are checked against the numbers present before the loop, so a number repeated
        // within numbers is added each time. No digit check is made here.
        List<String> mNumbers = getNumbers();
        for (String number : numbers) {
            if (!(mNumbers.contains(number))) {
                contactToRecipientButton(Contact.get(number, true));
            } else {
                result.add(Contact.get(number, true));
            }
        }
        // A single toast names every duplicate, with the names joined by ",".
        if (result.size() > 0) {
            showMessage(mContext
                    .getString(R.string.has_reduplicated_recipient, result
                            .formatNames(",")));
        }
    }

    /**
     * An empty string gives true.
     */
    private boolean isAllDigits(String number) {
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds new Contact lookups from the chip numbers rather than reusing each chip's own
     * Contact.
     */
    public ContactList constructContactsFromRecipientButtons() {
        List<String> numbers = getNumbers();
        ContactList result = new ContactList();
        for (String number : numbers) {
            Contact c = Contact.get(number, true);
            result.add(c);
        }
        return result;
    }

    /**
     * Adds a recipient button for each contact in the list. The listener is
     * only notified when the last contact is added.
     * 
     * @param list
     *            the recipients
     */
    public void populate(ContactList list) {
        // 取出最后一个联系人，最后再添加
        Contact unknownContact = list.remove(list.size() - 1);
        // The last contact is removed from the caller's list and added after the others. While the
        // others are added, the listener is detached, then restored, so onUpdateLayout fires once,
        // for the last chip.
        if (list.size() > 0) {
            AddOrRemoveChildViewListener mTemporaryAddOrRemoveChildViewListener = mAddOrRemoveChildViewListener;
            // 禁止自动调用listener
            mAddOrRemoveChildViewListener = null;
            for (Contact contact : list) {
                contactToRecipientButton(contact);
            }
            
            // 恢复listener的调用
            mAddOrRemoveChildViewListener = mTemporaryAddOrRemoveChildViewListener;
            contactToRecipientButton(unknownContact);
        } else {
            contactToRecipientButton(unknownContact);
        }

    }

    public void contactToRecipientButton(Contact c) {
        // The inflated root must be a RecipientWidgetButton. addView then notifies the listener.
        RecipientWidgetButton child = (RecipientWidgetButton) LayoutInflater
                .from(mContext).inflate(R.layout.recipient_widget_view, null);
        child.setContact(c);
        addView(child);
    }

    public void setAddOrRemoveChildViewListener(
            AddOrRemoveChildViewListener removeChildViewListener) {
        mAddOrRemoveChildViewListener = removeChildViewListener;
    }

    public enum LayoutType {
        SCROLL, RESIZE
    }

    public void setLayoutType(LayoutType layoutType) {
        mLayoutType = layoutType;
    }

    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    public boolean isNeedScroll() {
        // True only when the height passed MAX_HEIGHT and the last chip wrapped. The flag is
        // cleared, so a second call returns false until the next measure.
        boolean result = !isResized && isNeedScroll;
        if (result == true) {
            Log.v(TAG, "FullScroll");
        }
        isNeedScroll = false;
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Chips start at the left and top padding. Each new line moves down by the chip height
        // only.
        int startY = getPaddingTop();
        int startX = getPaddingLeft();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Each chip is clamped to at most MAX_WIDTH by MAX_HEIGHT.
            int tempChildMeasuredWidth = child.getMeasuredWidth() > MAX_WIDTH ? MAX_WIDTH
                    : child.getMeasuredWidth();
            int tempChildMeasuredHeight = child.getMeasuredHeight() > MAX_HEIGHT ? MAX_HEIGHT
                    : child.getMeasuredHeight();

            // Wrapping here compares against the parent's measured width, so the parent must be a
            // View.
            if (startX + tempChildMeasuredWidth > ((View) getParent())
                    .getMeasuredWidth()) {
                startX = getPaddingLeft();
                startY += tempChildMeasuredHeight;
            }
            child.layout(startX, startY, startX + tempChildMeasuredWidth,
                    startY + tempChildMeasuredHeight);
            startX += tempChildMeasuredWidth;
        }
    }

    @Override
    public void removeView(View view) {
        // The listener runs after the child is gone. This path runs when a chip removes itself on
        // tap.
        super.removeView(view);
        if (mAddOrRemoveChildViewListener != null) {
            mAddOrRemoveChildViewListener.onUpdateLayout();
        }
    }

    @Override
    public void addView(View view) {
        super.addView(view);
        if (mAddOrRemoveChildViewListener != null) {
            mAddOrRemoveChildViewListener.onUpdateLayout();
        }
    }

    private void showMessage(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        // Shown at the top, centered horizontally, with no offset.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Called after each addView or removeView on this layout, unless no listener is set.
     */
    public interface AddOrRemoveChildViewListener {
        void onUpdateLayout();
    }
}
