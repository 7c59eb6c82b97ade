/*
 * Shows a fault alert chosen by the "msg" intent extra, docked at the bottom of the screen at full
 * display width. onCreate sizes the window, binds the views, then fills the title, icon and
 * message for one of four known codes; any other code keeps what the layout shows. Closing works
 * only through the button, which finishes the activity and clears the shared error state in
 * AppState.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixridex.powerdrive2.model.CenterTextView;

import core.AppState;

public class ActivityError extends Activity 
{
	private AppState appState;
	private RelativeLayout rootLayout;
	private TextView titleView;
	private ImageView iconView;
	private CenterTextView messageView;
	private Button closeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		
		//设置dialog显示的位置
	    Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
	    // The edited gravity and width take effect only once they are passed back through
	    // setAttributes below.
	    android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
	    p.gravity = Gravity.BOTTOM;  
	    p.width = d.getWidth();    //宽度设置为屏幕
	    getWindow().setAttributes(p);
		
		appState = AppState.getInstance();
		rootLayout = findViewById(R.id.error_layout);
		titleView = findViewById(R.id.error_title);
		iconView =  findViewById(R.id.error_icon);
		messageView = findViewById(R.id.error_message);
		closeButton = findViewById(R.id.error_button);
		
		Intent it = getIntent();
		//强制用户必须点确定按钮才能退出
		setFinishOnTouchOutside(false);
		
		// A null or empty extra skips everything below, including the button listener, so the
		// close button then does nothing.
		String receiveMsg = it.getStringExtra("msg");		
		if(receiveMsg!=null && !receiveMsg.equals(""))
		{
			if(receiveMsg.equals("lowVoltage"))
			{
				titleView.setText("Low Voltage");
				iconView.setImageResource(R.drawable.low_voltage);
				messageView.setText("Please start the engine or charge your car battery immediately.");
			}
			
			else if(receiveMsg.equals("overVoltage"))
			{
				titleView.setText("Over Voltage");
				iconView.setImageResource(R.drawable.over_voltage);
				messageView.setText("Please be sure the DC source is 12V battery or check the function of alternator.");
			}
			
			else if(receiveMsg.equals("overLoad"))
			{
				titleView.setText("OverLoad");
				iconView.setImageResource(R.drawable.overload);
				messageView.setText("Please remove all the AC appliances and be sure the output power does not exceed the rated power.");
			}
			
			else if(receiveMsg.equals("overTemperature"))
			{
				titleView.setText("Over Temperature");
				iconView.setImageResource(R.drawable.over_temperature);
				messageView.setText("Please leave the inverter off for 30 minutes and be sure it is well ventilated.");
			}
			
			closeButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) 
				{
					// finish() only schedules teardown, so the errorState reset on the next line
					// still runs.
					ActivityError.this.finish();
					//已点过确定按钮
					appState.errorState = 0x00;
				}
			});
		}
	}
}
