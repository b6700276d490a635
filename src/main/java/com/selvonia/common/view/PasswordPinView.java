/*
 * Constructing the object opens a dialog with six input fields and reports their joined text to
 * the delegate along with the caller's tag. All six fields share one TextWatcher and one key
 * listener. After any text change, focus moves to the first empty field; once no field is empty,
 * the texts are concatenated, passed to finishInput, and the dialog is dismissed. A delete key
 * clears every field, so entry restarts from the first.
 */
package com.selvonia.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selvonia.R;

public class PasswordPinView implements TextWatcher,View.OnKeyListener{

	private EditText pinTxt1;
	private EditText pinTxt2;
	private EditText pinTxt3;
	private EditText pinTxt4;
	private EditText pinTxt5;
	private EditText pinTxt6;
	/**
	 * Caller-supplied label passed back unchanged with the value, so one delegate can tell several
	 * dialogs apart.
	 */
	private String tag; 
	private PasswordPinDelegate mDelegate;
	private AlertDialog mDialog;
	
	public PasswordPinView(Context context,PasswordPinDelegate delegate,String description,String tag){
		mDelegate =delegate;
		this.tag =tag;
		// Inflated without a parent because the dialog provides the window the content lives in.
		View contentView =LayoutInflater.from(context).inflate(R.layout.view_password_pin, null,false);
		pinTxt1 =(EditText)contentView.findViewById(R.id.pin_txt_1);
		pinTxt2 =(EditText)contentView.findViewById(R.id.pin_txt_2);
		pinTxt3 =(EditText)contentView.findViewById(R.id.pin_txt_3);
		pinTxt4 =(EditText)contentView.findViewById(R.id.pin_txt_4);
		pinTxt5 =(EditText)contentView.findViewById(R.id.pin_txt_5);
		pinTxt6 =(EditText)contentView.findViewById(R.id.pin_txt_6);
		pinTxt1.addTextChangedListener(this);
		pinTxt1.setOnKeyListener(this);
		pinTxt2.addTextChangedListener(this);
		pinTxt2.setOnKeyListener(this);
		pinTxt3.addTextChangedListener(this);
		pinTxt3.setOnKeyListener(this);
		pinTxt4.addTextChangedListener(this);
		pinTxt4.setOnKeyListener(this);
		pinTxt5.addTextChangedListener(this);
		pinTxt5.setOnKeyListener(this);
		pinTxt6.addTextChangedListener(this);
		pinTxt6.setOnKeyListener(this);
		
		TextView descriptionTv =(TextView)contentView.findViewById(R.id.pop_win_description);
		descriptionTv.setText(description);
		
		// The dialog is shown here; there is no separate show method.
		mDialog =new AlertDialog.Builder(context).setView(contentView).create();
		mDialog.show();
		pinTxt1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Keeps the soft keyboard open whenever the first field gains focus, which
					// also happens after each delete reset.
					mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		if(pinTxt1.getText().length()==0){
			pinTxt1.requestFocus();
		}else if(pinTxt2.getText().length()==0){
			pinTxt2.requestFocus();
		}else if(pinTxt3.getText().length()==0){
			pinTxt3.requestFocus();
		}else if(pinTxt4.getText().length()==0){
			pinTxt4.requestFocus();
		}else if(pinTxt5.getText().length()==0){
			pinTxt5.requestFocus();
		}else if(pinTxt6.getText().length()==0){
			pinTxt6.requestFocus();
		}else{
			// Joined in field order 1 to 6, each field contributing its whole text.
			StringBuffer pwd=new StringBuffer();
			pwd.append(pinTxt1.getText().toString()).append(pinTxt2.getText().toString());
			pwd.append(pinTxt3.getText().toString()).append(pinTxt4.getText().toString());
			pwd.append(pinTxt5.getText().toString()).append(pinTxt6.getText().toString());
			mDelegate.finishInput(pwd.toString(),tag);
			// The dialog closes only after the delegate's finishInput returns.
			mDialog.dismiss();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Any delete key event clears all six fields, not just one. Each setText re-enters
		// afterTextChanged, which ends by focusing the first field.
		if(keyCode ==KeyEvent.KEYCODE_DEL){
			pinTxt1.setText("");
			pinTxt2.setText("");
			pinTxt3.setText("");
			pinTxt4.setText("");
			pinTxt5.setText("");
			pinTxt6.setText("");
		}
		// Returning false lets the field still handle the key itself.
		return false;
	}

	public static interface PasswordPinDelegate{
		public void finishInput(String value,String tag);
	}
}
