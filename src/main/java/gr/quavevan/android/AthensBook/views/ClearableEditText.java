/*
 * Search field with a button that changes role with the text: while the field is empty the button
 * shows a search icon and is disabled, and once text is present it shows a clear icon and, when
 * tapped, empties the field and asks for the soft keyboard.
 */
package gr.quavevan.android.AthensBook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import gr.quavevan.android.AthensBook.R;

public class ClearableEditText extends RelativeLayout {

	EditText searchText;
	ImageButton clearButton;
	InputMethodManager inputMethodManager;
	
	@SuppressLint("NewApi")
	public ClearableEditText(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		// Fetched before the listeners are wired, since the clear button's click handler uses it.
		inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clearable_edit_text, this, true);
		
		searchText = (EditText)findViewById(R.id.searchText);
		clearButton = (ImageButton)findViewById(R.id.clearFieldButton);
		clearButton.setImageResource(R.drawable.ic_search_white_24dp);	
		// Starts in the same state that onTextChanged sets for empty text.
		clearButton.setEnabled(false);
		
		setupClearButton();
		setupTextWatcher();

	}

	/**
	 * Inflates nothing and wires no listeners; only the attribute constructor builds the child
	 * views.
	 */
	public ClearableEditText(Context context) {
		super(context);
	}

	void setupClearButton() {
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Setting empty text fires onTextChanged with length 0, which disables the button
				// and restores the search icon.
				searchText.setText("");
				inputMethodManager.showSoftInput(searchText, 0);
			}
		});
	}

	void setupTextWatcher() {
		
		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable edit) { }
			public void beforeTextChanged(CharSequence cs, int start, int count, int after){ }
			
			public void onTextChanged(CharSequence cs, int start, int before, int count) {	
				
				if (cs.length() > 0) {
					clearButton.setImageResource(R.drawable.ic_clear_white_24dp);
					clearButton.setEnabled(true);
				} else {
					clearButton.setEnabled(false);
					clearButton.setImageResource(R.drawable.ic_search_white_24dp);
				}
			}
		});
	}
}
