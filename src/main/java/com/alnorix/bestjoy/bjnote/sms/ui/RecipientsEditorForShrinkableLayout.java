/*
 * A text field for typing recipients. It splits its text into tokens at seven separator
 * characters: comma, semicolon, space, CR, LF, and the full-width comma and semicolon. Suggestions
 * start from the first typed character, but only while the cursor is at the end of the text. An
 * accepted suggestion gets a trailing comma. The public helpers find the first or last
 * non-separator in a string and test for any separator, using the same character set.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;

public class RecipientsEditorForShrinkableLayout extends MultiAutoCompleteTextView {
    private final RecipientsEditorTokenizer mTokenizer;
    private Context mContext;

    public RecipientsEditorForShrinkableLayout(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);

        mContext = context;
        mTokenizer = new RecipientsEditorTokenizer();
        setTokenizer(mTokenizer);
        // A threshold of 1 lets filtering start after one character.
        setThreshold(1);
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    @Override
    public boolean enoughToFilter() {
    	Log.v("enoughToFilter", "");
        if (super.enoughToFilter()) {
            // Suggestions appear only when the selection end is at the end of the text, so editing
            // in the middle shows no list.
            return getSelectionEnd() == getText().length();
        }
        return false;
    }

    private class RecipientsEditorTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            // Walks back until the character before i is a separator. For example, "a,bc" with the
            // cursor at 4 gives 2, so the token is "bc".
            while (i > 0 && !isValidSeparator(text.charAt(i - 1))) {
                i--;
            }
            
            Log.v("findTokenStart", "text " + text.toString().substring(i));

            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            Log.v("findTokenEnd", "text " + text);
            // Walks forward to the first separator, or to the end of the text. For example, "ab,c"
            // from 0 gives 2.
            while (i < len) {
                if (isValidSeparator(text.charAt(i))) {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        public CharSequence terminateToken(CharSequence text) {
        	Log.v("terminateToken", "text " + text );
            // The added comma ends the token, so the next findTokenStart begins after it. No space
            // follows.
            return text + ",";
        }
    }
    
    /**
     * Returns the index of the first non-separator character, or -1 if there is none.
     */
    public int findTokenStart(String text) {
         // For example, " ,ab" gives 2. An empty or all-separator string gives -1.
         int i = 0;
         int length = text.length(); 
         
         while (i < length) {
             if (!isValidSeparator(text.charAt(i))) {
                 return i;
             }
             i++;
         }
         
         return -1;
    }
    
    /**
     * Returns the index of the last non-separator character, or 0 if there is none.
     */
    public int findTokenEnd(String text) {
        // For example, "ab, " gives 1. An empty or all-separator string gives 0, the same as a
        // one-character token at index 0.
        int i = text.length() - 1;
        
        while ( i >=0 ) {
            if (!isValidSeparator(text.charAt(i))) {
                return i;
            }
            i --;
        }
        return 0;
   }
    
    public int findTokenMiddle(String text) {
        return 0;
   }

    /**
     * Must stay in step with hasSeparator, which checks the same seven characters.
     */
    public boolean isValidSeparator(char c) {
        return c == ',' || c == ';' || c == ' ' || c == '\n' || c == '\r' || c == '，'
                || c == '；';
    }
    
    public boolean hasSeparator(String text) {
    	return text.indexOf(',') != -1 || text.indexOf(';') != -1 || text.indexOf(' ') != -1 || text.indexOf('\n') != -1 
    	|| text.indexOf('\r') != -1 || text.indexOf('，') != -1
        || text.indexOf('；') != -1;
    }
}
