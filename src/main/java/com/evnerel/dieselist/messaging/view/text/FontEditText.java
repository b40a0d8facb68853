/*
 * Lets the soft keyboard commit GIF, JPEG or PNG content into this edit field and hands that
 * content to a listener set from outside. When the system creates an input connection, the field
 * tells the keyboard which MIME types it accepts. It then wraps the connection so that each commit
 * goes to the held listener, along with the same type array. If no listener is set, every commit
 * is refused.
 */
package com.evnerel.dieselist.messaging.view.text;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * EditText that accepts GIF, JPEG and PNG content committed by the keyboard.
 */

public class FontEditText extends AppCompatEditText {

	/**
	 * The callback reads this field at commit time, not when the connection is built, so a
	 * listener set after the connection exists still receives commits.
	 */
	private OnCommitContentListener onCommitContentListener;

	public void setOnCommitContentListener(OnCommitContentListener onCommitContentListener) {
		this.onCommitContentListener = onCommitContentListener;
	}

	public FontEditText(Context context) {
		super(context);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		final InputConnection ic = super.onCreateInputConnection(editorInfo);
		// These types are given to the keyboard and also passed to the listener, so the listener
		// sees exactly what the field advertised.
		String[] contentMimeTypes = { "image/gif", "image/jpeg", "image/png" };
		EditorInfoCompat.setContentMimeTypes(editorInfo, contentMimeTypes);

		final InputConnectionCompat.OnCommitContentListener callback = new InputConnectionCompat.OnCommitContentListener() {
			@Override
			public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
				// Returning false tells the keyboard that the content was not accepted.
				if (onCommitContentListener == null) {
					return false;
				}
				return onCommitContentListener.onCommitContent(inputContentInfo, flags, opts, contentMimeTypes);
			}
		};
		// The wrapper routes commits to the callback above; all other input calls go through the
		// connection built by the superclass.
		return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
	}



	/**
	 * Callback invoked when rich content is committed through the input connection.
	 */
	public interface OnCommitContentListener {
		boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts, String[] contentMimeTypes);
	}
}
