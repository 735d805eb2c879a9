/*
 * A recipient chip that holds one Contact and shows its name. A tap removes it from its
 * ShrinkableLayout parent when the finger lifts. The removal is cancelled if the touch is
 * cancelled, becomes a long press, or moves more than 20 px outside the chip. The contact also
 * goes into the context-menu info, so a menu handler can tell which recipient was pressed.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.Button;

import com.alnorix.bestjoy.bjnote.sms.Contact;

public class RecipientWidgetButton extends Button{

    private static final String TAG = "RecipientWidgetButton";
    private Contact mContact;
    /**
     * Cleared on every ACTION_DOWN. It is set by a move out of the band, by ACTION_CANCEL, by a
     * long press, and right after a removal.
     */
    private boolean mCancelUpAction = false;
    /**
     * Recorded on each down, in view-local coordinates, and only read by the log on up.
     */
    private int downX;
    private int downY;
    private Rect validRect;
    public RecipientWidgetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RecipientWidgetButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.v(TAG, "onTouchEvent action down");
                mCancelUpAction = false;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // The band is the chip with 20 px to spare on every side. For a 100x40 chip this
                // is x -20..120, y -20..60. A MOVE outside it cancels the removal.
                validRect = new Rect(-20, -20, getMeasuredWidth()+20, getMeasuredHeight()+20);
                break;
            case MotionEvent.ACTION_UP:
                if (!mCancelUpAction) {
                    Log.v(TAG, "onTouchEvent action up");
                    Log.v(TAG, "downX " + downX + " downY " + downY);
                    // The parent must be a ShrinkableLayout, or the cast throws. Its removeView
                    // also notifies that layout's listener.
                    final ShrinkableLayout parent = (ShrinkableLayout)RecipientWidgetButton.this.getParent();
                    parent.removeView(this);
                    // Stops a second removal if another ACTION_UP arrives without a new
                    // ACTION_DOWN.
                    mCancelUpAction = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.v(TAG, "onTouchEvent action move");
                int moveToX = (int) event.getX();
                int moveToY = (int) event.getY();
                if (!validRect.contains(moveToX, moveToY)) {
                    mCancelUpAction = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.v(TAG, "onTouchEvent action cancel");
                mCancelUpAction = true;
                break;
            default:
                break;
        }
        // Every event still reaches Button, so pressed state, clicks and long-press detection keep
        // working. A long press reaches performLongClick through this call.
        return super.onTouchEvent(event);
    }

    public CharSequence getRecipientContact() {
        return getText();
    }
    
    public Contact getContact() {
        return mContact;
    }
    
    /**
     * contact must not be null. getRecipientContact returns this name, because it reads the button
     * text.
     */
    public void setContact(Contact contact) {
        mContact = contact;
        setText(mContact.getName());
    }
    
    @Override
    public boolean performLongClick() {
        // A long press blocks the ACTION_UP that follows, so opening the context menu does not
        // also remove the chip.
        mCancelUpAction = true;
        return super.performLongClick();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Built fresh on each request from the current contact, so a later setContact shows up in
        // the next menu.
        return new RecipientWidgetContextMenuInfo(mContact);
    }
    
    /**
     * This is an inner class, not a static nested class, so each instance is tied to a button.
     */
    public class RecipientWidgetContextMenuInfo implements ContextMenu.ContextMenuInfo {
        private Contact recipient;
        public RecipientWidgetContextMenuInfo(Contact recipient) {
            this.recipient = recipient;
        }
        
        public Contact getRecipient() {
            return this.recipient;
        }
    }

}
