/*
 * Base screen that supplies a shared header with status text and icon, a content area that
 * subclasses fill, and static dialogs drawn on whichever activity last resumed. onResume records
 * the activity in currentActivity, refreshes the status and installs the AppState callback. onStop
 * clears that callback if this screen is still current and resets the error state. The
 * overrideStatus flag lets a subclass keep its own status text and stay put when disconnected.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.com.heaton.blelibrary.ble.Ble;

import core.AppState;
import util.DeviceUtils;

public class BaseActivity extends Activity
{
    public AppState appState;
    public ImageView iconView;

	/**
	 * Pads the target by the system bar insets on every side and returns the insets as received,
	 * without consuming them.
	 */
	private static WindowInsetsCompat applyInsetPadding(View target, WindowInsetsCompat windowInsets) {
		Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		target.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		return windowInsets;
	}

	/** 对指定 View 应用系统窗口 inset 作为内边距 */
	public void applySystemInsets(int viewId) {
		// Call this only after the layout holding viewId is set, because the view is looked up
		// immediately.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(viewId), (v, insets) -> applyInsetPadding(v, insets));
	}

	public ListView listView = null;
	public TextView titleView = null;
	/**
	 * When true, the status text ignores appState.statusMessage and a lost connection no longer
	 * sends the user home.
	 */
	public boolean overrideStatus;
	/**
	 * Set on each onResume and read by the static dialog methods, which build their dialogs on
	 * this activity.
	 */
	public static Activity currentActivity;
	
	static public void showMessage(String title,String msg,int flag)
	{
		Log.e("main1","444");
		// Passes no dismiss listener, no button label and no click listener, so the layout's own
		// button text is kept.
		showDialog(title, msg, flag, null, null,null);
	}

	static public void showDialog(String title, String msg, final int flag, 
			final DialogInterface.OnDismissListener listener, String dismissBtnTitle,
			final DialogInterface.OnClickListener clickListener)
	{
		// Before any activity has resumed, the call silently shows nothing.
		if (currentActivity == null) {
			return;
		}
		final Dialog d = new Dialog(currentActivity, R.style.dialog);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCancelable(false);
		d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Layout by flag: 1 prompt, 2 message, 3 and 4 notice, any other value default; flag 4
		// also left-aligns the message text.
		if (flag == 1) { 
			d.setContentView(R.layout.dialog_prompt);
		} else if (flag == 2) {
			d.setContentView(R.layout.dialog_message);
		} else if (flag == 3) {
			d.setContentView(R.layout.dialog_notice);
		} else if (flag == 4) {
			d.setContentView(R.layout.dialog_notice); 
			TextView msgL = d.findViewById(R.id.dialog_text);
			msgL.setGravity(Gravity.LEFT);
		} else {
			d.setContentView(R.layout.dialog_default);
		}

		// Flag 5 first falls into the default branch above and is replaced here by the notice
		// layout.
		if (flag == 5) {
			d.setContentView(R.layout.dialog_notice); 
		}

		TextView msgTv = d.findViewById(R.id.dialog_text);
		TextView titleTv = d.findViewById(R.id.dialog_title);
		TextView btn = d.findViewById(R.id.dialog_label);      
		if (flag == 1) {
			btn.setVisibility(View.VISIBLE);
		} else if (flag == 2) {
			btn.setVisibility(View.VISIBLE);
		} else { 
			btn.setVisibility(View.VISIBLE);
		}

		if (flag == 3) { 
			btn.setVisibility(View.VISIBLE);
			msgTv.setTextSize(15);
		} 

		// Flag 4 uses normal weight at 13sp, while flag 3 above uses 15sp.
		if (flag == 4) {
			btn.setVisibility(View.VISIBLE);
			msgTv.setTypeface(null, Typeface.NORMAL);
			msgTv.invalidate();
			msgTv.setTextSize(13.0f);
		}

		Button dismissBtn = d.findViewById(R.id.dialog_button); 	      
		if (title != null) {
			titleTv.setText(title);
		} else {
			titleTv.setText(null);
		}

		msgTv.setText(msg); 
		if (dismissBtnTitle != null) {
			dismissBtn.setText(dismissBtnTitle);
			Log.e("main1","没空");
		}

		d.show();

		// Because the dialog is not cancelable, the cancel path below runs only if cancel() is
		// called on it; both paths report d to the listener.
		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					listener.onDismiss(d);
				}
			}
		});    

		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onDismiss(d);
				}
			}
		});

		// A click dismisses first, which fires the dismiss listener, then calls clickListener with
		// which set to 0; flag 3 also finishes SetTurnOffActivity when an instance exists.
		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				if(clickListener !=null){
					clickListener.onClick(d, 0);
				}
				if(flag == 3){
					if(SetTurnOffActivity.instance !=null){
						SetTurnOffActivity.instance.finish();
					}
				}
			}
		});
		Log.e("main1","333");
	}

	private void refreshStatus() {
		// An app message wins unless overrideStatus is set; otherwise the text reads connected or
		// disconnected by whether AppState holds a connected device.
		if (!overrideStatus && appState.statusMessage != null) {
			setStatusText(appState.statusMessage);
		} else if (appState.connectedDevice != null) {
			setStatusTextRes(R.string.connected);
		} else {
			setStatusTextRes(R.string.disconnected);
		}		
	}

	public void setTitleText(int id) {
        TextView titleTv = findViewById(R.id.title_text);  
        titleTv.setVisibility(View.VISIBLE); 
		titleTv.setText(id);
	}

	public void inflateContent(int id) {
		// The inflated view is appended to content_layout from the base layout, so onCreate must
		// have run first.
		View view = View.inflate(this, id, null);
		RelativeLayout baseLayout = findViewById(R.id.content_layout);
		baseLayout.addView(view);
	}

	public void updateStatusIcon() {
        final ImageView statusIconIv = findViewById(R.id.status_icon);
		// Unlike refreshStatus, this also sets the icon and counts a connection the Ble library
		// reports even when AppState holds no device; while a status message is shown, the icon is
		// left unchanged.
		if (!overrideStatus && appState.statusMessage != null) {
			setStatusText(appState.statusMessage);
		} else if (appState.connectedDevice != null) {
			setStatusTextRes(R.string.connected);
			DeviceUtils.loadImage(this, statusIconIv, R.drawable.status_connected, null);

		} else if (Ble.getInstance().getConnectedDevices().size() > 0 ) {

			setStatusTextRes(R.string.connected);
			DeviceUtils.loadImage(this, statusIconIv, R.drawable.status_connected, null);
		}
		else {
			setStatusTextRes(R.string.disconnected);
			DeviceUtils.loadImage(this, statusIconIv, R.drawable.status_disconnected, null);
		}	
	}

	public void setStatusTextRes(int val) {
        TextView statusTv = findViewById(R.id.status_text);        
        statusTv.setText(val);
	}

	public void setStatusText(String val) {
        TextView statusTv = findViewById(R.id.status_text);        
		statusTv.setText(val);
	}

	public void showToastMessage(String msg) {      
		showMessage(null,msg,2);
	}

	public void onBack(View v) {
		// onBackPressed is empty in this class, so this does nothing unless a subclass overrides
		// it.
		onBackPressed();
		Log.d("PowerDrive", "onBack");
	}

	public void onClose(View v) {
		Log.d("PowerDrive", "onClose");
		Intent i = new Intent(this, HomeActivity.class);
		// CLEAR_TOP clears the activities above an existing HomeActivity in the task rather than
		// stacking a new one on top of them.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

		listView = findViewById(R.id.list_view);
		titleView = findViewById(R.id.header_text);
        appState = AppState.getInstance();

		iconView = findViewById(R.id.icon_view);
       Log.d("PowerDrive", "111");
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        currentActivity = this;
        // The status is refreshed before the callback is installed, so the header is current even
        // if no state change follows.
        refreshStatus();
        // Each resume replaces the single callback and onStop drops it, so only the foreground
        // activity reacts. A lost connection sends the user home unless overrideStatus is set.
        appState.setStateCallback(new AppState.StateCallback() {
            public void onStateChanged() {
              	if (currentActivity != null) {
               	    refreshStatus();
                	if ((appState.isConnected == false || appState.connectedDevice == null) && overrideStatus == false) {
                        onClose(null);
                    }
            	}
            }
        });     
	}

    @Override
    protected void onStop() {
        super.onStop();
        
        Log.d("PowerDrive", "BaseActivity onStop");
        appState.errorState = 0x00;
        // A screen that no other one has replaced yet drops its callback; onResume sets it again.
        if (currentActivity == this) appState.setStateCallback(null);
    }

    @Override
    public void onBackPressed() {
    }
}
