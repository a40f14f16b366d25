/*
 * Shows a dialog for editing the receipt header and footer, limiting each line to 40 bytes and
 * each box to 8 lines, and marking the cursor's line in red. onCreate reads the stored texts from
 * the StateSetting application object, and init binds the views and loads those texts into both
 * edit boxes. Save, Cancel and Back all run init again before dismissing. Save hands the edited
 * strings to the listener set through setDialogListener, while Cancel and Back put back the last
 * loaded or saved text. The watcher, focus and click handlers all use findBegin, findEnd and
 * LineCount to locate the cursor line.
 */
package com.garvelia.kscat_a.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.common.StateSetting;

public class ReceiptSettingDialog extends Dialog implements
		android.view.View.OnClickListener {
	Button mSaveBtn;
	Button mCancelBtn;
	EditText mHeaderEdit;
	EditText mFooterEdit;
	/**
	 * mHeader and mFooter hold the last loaded or saved texts; init writes them back into the
	 * boxes, which is how Cancel and Back discard unsaved edits.
	 */
	String mHeader = "";
	String mFooter = "";
	/**
	 * Byte count of the cursor line; both boxes' watchers write to this single dialog field.
	 */
	int curByte = 0;
	StateSetting mApp;
	
	private Context context;

	
	public ReceiptSettingDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	
	public interface ReceiptSettingDlgListener {
		public void onSaveBtnClicked(String mHeader, String mFooter);
	}

	private ReceiptSettingDlgListener receiptSettingDlgListener;
	
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_info);
		// The application object must be a StateSetting, or this cast throws ClassCastException.
		mApp = (StateSetting) context.getApplicationContext();
		mHeader = mApp.getReceiptHeader();
		mFooter = mApp.getReceiptFooter();
		init();
		// The watchers are attached after init's first setText, so the stored texts are not
		// checked against the limits when they are loaded.
		EditListener(mHeaderEdit);
		EditListener(mFooterEdit);
		EditClickListener(mHeaderEdit);
		EditClickListener(mFooterEdit);

	}

	// 화면 터치시 키보드 내려감
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for both boxes and returns true, so every touch that reaches the
		// dialog is consumed.
		imm.hideSoftInputFromWindow(mHeaderEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mFooterEdit.getWindowToken(), 0);
		return true;
	}

	// back키 누르면 Dialog 사라짐
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Returns true for every key, including keys other than Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			init();
			mHeaderEdit.setSelection(mHeaderEdit.length());
			mFooterEdit.setSelection(mFooterEdit.length());
			dismiss();
		}

		return true;

	}

	public void init() {
		// Runs again on each close, so the views are looked up and the click listeners set every
		// time; after the first run, setText here also passes through the watchers.
		mSaveBtn = (Button) findViewById(R.id.preViewbtn);
		mCancelBtn = (Button) findViewById(R.id.cancelbtn);
		mHeaderEdit = (EditText) findViewById(R.id.header_text);
		mFooterEdit = (EditText) findViewById(R.id.footer_text);
		mSaveBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		SetSize(this);
		mHeaderEdit.setText(mHeader);
		mFooterEdit.setText(mFooter);		
		SetTextBlack(mHeaderEdit);
		SetTextBlack(mFooterEdit);
		curByte = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preViewbtn:
			mHeader = mHeaderEdit.getText().toString();
			mFooter = mFooterEdit.getText().toString();
			receiptSettingDlgListener.onSaveBtnClicked(mHeader, mFooter);
			// mHeader and mFooter were updated above, so init reloads the text that was just
			// saved.
			init();
			dismiss();
			break;
		case R.id.cancelbtn:
			init();
			mHeaderEdit.setSelection(mHeaderEdit.length());
			mFooterEdit.setSelection(mFooterEdit.length());
			dismiss();
			break;

		}
	}
	
	//set None Color
	public void SetTextBlack(EditText edit)
	{
		ForegroundColorSpan cs = new ForegroundColorSpan(Color.BLACK);
		Spannable text = edit.getText();

		// SPAN_EXCLUSIVE_INCLUSIVE lets the black span grow to cover text typed at its end.
		text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		edit.setSelection(edit.length());
	}

	// 다이얼로그 크기 조절
	private void SetSize(Dialog mDlg) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(mDlg.getWindow().getAttributes());
		int orientation = context.getResources()
				.getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) // 세로 모드면 가로 꽉차게, 위아래 길이는
																// 조절 가능하게
		{
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		} else // 가로 모드면 좌우 길이만 조절
		{
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		mDlg.getWindow().setAttributes(params);

	}
	
	public void EditListener(final EditText edit) {
		edit.addTextChangedListener(new TextWatcher() {
			boolean bOverByte = false;
			boolean bBeforeOverByte = false;
			boolean bEndOverByte = false;
			int begin;
			int end;
			String beforeInput;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String txt = s.toString();
				// The cursor line is the range from begin up to, but not including, end: findBegin
				// walks back to just after the previous newline, and findEnd walks forward to the
				// next newline or the end of the text.
				int pos = edit.getSelectionStart();

				int totalLine = LineCount(s);
				begin = findBegin(pos, s);
				end = findEnd(pos, s, edit.length());
				

				CharSequence temp = s.subSequence(begin, end);
				// getBytes uses the platform default charset, so one character can count as
				// several bytes; with single-byte text, typing a 41st character on a line makes
				// curByte 41.
				curByte = String.valueOf(temp).getBytes().length;
				
				
				// Triggers when the cursor line passes 40 bytes while typing at the very end of
				// the text, or when the text has more than 8 lines.
				if( (( curByte > 40) && pos == edit.length() ) || totalLine > 8)
				{
					if(totalLine >= 8)
					{
						// Drops the last character. That removes a ninth line, or the overflowing
						// character on the last allowed line. An edit in the middle is undone.
						if(pos < edit.length())
							txt = beforeInput;
						else
							txt = txt.substring(0, txt.length() - 1);
						edit.setText(txt);
						edit.setSelection(txt.length());
						bEndOverByte = true;
					}
					else if(totalLine < 8)
					{
						txt = txt.substring(0, txt.length() - 1) + "\n";
						edit.setText(txt);
						edit.setSelection(edit.length());
						edit.setTextColor(Color.BLACK);
						bOverByte = true;
					}
				}				
				else if(curByte > 40 && pos < edit.length())
				{
					edit.setText(beforeInput);
					edit.setSelection(edit.length());
					bBeforeOverByte = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
				beforeInput = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
				ForegroundColorSpan cs = new ForegroundColorSpan(Color.BLACK);
				Spannable text = edit.getText();
				
				// In the normal case all text turns black and the line found in onTextChanged
				// turns red.
				if(!bEndOverByte && !bBeforeOverByte)
				{
					text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					text.setSpan(fcsRed, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (bOverByte) {
					bOverByte = false;
					text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					text.setSpan(fcsRed, edit.length() - 1, edit.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (bBeforeOverByte) {
					bBeforeOverByte = false;
					int lineBegin = findBegin(edit.getSelectionStart(), s);
					int lineEnd = findEnd(edit.getSelectionStart(), s, s.length());
					text.setSpan(cs, 0, edit.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);						
					// No red is drawn when the cursor line ends at the end of the text; otherwise
					// the red range sits one character left of the line found.
					if(edit.length() != lineEnd)
						text.setSpan(fcsRed, lineBegin - 1, lineEnd - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					
				}
				else if(bEndOverByte)
				{
					bEndOverByte = false;
					int nCursor = 0;
					int nStartPos = 0;
					
					// Starting at cursor+1 makes findBegin also check the character under the
					// cursor; a result equal to the cursor means nothing comes before it on its
					// line, so only black is applied.
					nStartPos = findBegin(edit.getSelectionStart() + 1, s);
					nCursor = edit.getSelectionStart();
					
					if(nStartPos == nCursor)
					{
						text.setSpan(cs, 0, nCursor, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					else
					{
						int totalLine = LineCount(s);
						if(totalLine < 9)
						{
							text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	
							text.setSpan(fcsRed, nStartPos, nCursor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
						}	
						else if(totalLine >= 9)
						{							
							// At 9 lines or more the start is recomputed from the cursor itself,
							// so a newline right under the cursor cannot push the start past the
							// cursor.
							nStartPos = findBegin(edit.getSelectionStart(), s);
							text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							text.setSpan(fcsRed, nStartPos, nCursor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
						}
					}					
				}
			}
		});
	}

	public int findBegin(int pos, CharSequence s)
	{
		int lineIndex;
		// An index equal to s.length() is skipped rather than read, so pos may be the text length:
		// in "ab\ncd" with pos 5 the scan stops at the newline at 2 and returns 3, and pos 0
		// returns 0.
		for (lineIndex = pos - 1; lineIndex >= 0 &&
				(lineIndex == s.length() || lineIndex > -1 && s.charAt(lineIndex) !='\n'); lineIndex--);
		
		lineIndex++;
		return lineIndex;
	}
	
	public int findEnd(int pos, CharSequence s, int maxLenth)
	{
		int lineIndex = pos;
		// Stops at the first newline at or after pos, or at maxLenth: in "ab\ncd" from pos 1 it
		// returns 2, the newline's index, so the line range leaves the newline out.
		for (lineIndex = pos; lineIndex < maxLenth
				&& s.charAt(lineIndex) != '\n'; lineIndex++);
		
		
		return lineIndex;
		
	}	

	//현재 문자열에 줄 개수 
	public int LineCount(CharSequence s) {
		// Returns the number of newlines plus one, so empty text counts as 1 line and "ab\ncd" as
		// 2.
		int totalLine = 1;
		for (int index = 0; index < s.length(); index++) {
			if (s.charAt(index) == '\n')
				totalLine++;
		}

		return totalLine;
	}
	
	// highlight the cursor line on focus or click
	public void EditClickListener(final EditText edit) 
	{
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean focused) {
				// Gaining focus marks the cursor line red; losing focus paints the whole text
				// black again.
				if(focused)
				{
					Editable s = edit.getText();
					setTextColor(s, edit);
				}
				else
				{
					ForegroundColorSpan cs = new ForegroundColorSpan(Color.BLACK);
					Spannable text = edit.getText();
					
					text.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable s = edit.getText();	
				setTextColor(s, edit);
			}
		});
	}
	
	public void setTextColor(final Spannable s, EditText edit)
	{
		int begin, end;
		ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
		ForegroundColorSpan cs = new ForegroundColorSpan(Color.BLACK);
		int pos = edit.getSelectionStart();

		
		begin = findBegin(pos, s);
		end = findEnd(pos, s, s.length());
		s.setSpan(cs, 0, edit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// The red span is EXCLUSIVE_EXCLUSIVE, so text typed at its edges does not take on the
		// red.
		s.setSpan(fcsRed, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	

	/**
	 * Must be called before Save is pressed, because onClick calls the listener without a null
	 * check.
	 */
	public void setDialogListener(ReceiptSettingDlgListener listener) {
		receiptSettingDlgListener = listener;
	}
	
	
}
