/*
 * Builds a lock-screen control panel with two parts. The first is five text buttons with icons
 * above them, chained left to right. The second is a brightness seek bar flanked by low and high
 * icons. Switch state lives outside the panel: a receiver registered in the constructor updates
 * cached on/off flags and icons from status broadcasts, and half a second later a code-0 request
 * asks for the current states. Taps send codes 1 to 5 and change the icon at once, while the flags
 * change only when a status broadcast arrives. release unregisters the receiver and recycles the
 * bitmaps, leaving the panel unusable.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.switcher.actions.SwitchActions;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.util.StyledTextView;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

/**
 * Row of five toggle buttons above a brightness bar. Button states come in as broadcasts for
 * SwitchActions.ACTIONS, and taps go out as "com.evrotia.goscreenlock.theme.venus.switch"
 * broadcasts carrying a "switch_state" code.
 */
public final class SwitchPanel extends RelativeLayout implements View.OnClickListener, FrameListener {

    private StyledTextView wifiButton;
    private StyledTextView dataButton;
    private StyledTextView ringButton;
    private StyledTextView lampButton;
    private StyledTextView bluetoothButton = null;
    private BitmapDrawable wifiIcon;
    private BitmapDrawable gprsIcon;
    private BitmapDrawable silentIcon;
    private BitmapDrawable ringIcon;
    private BitmapDrawable lampOnIcon;
    private BitmapDrawable lampOffIcon;
    private BitmapDrawable bluetoothIcon = null;

    /**
     * These hold the last states reported by broadcasts. onClick reads them to choose which look
     * to show but never writes them.
     */
    private boolean wifiOn;
    private boolean gprsOn;
    private boolean ringOn;
    private boolean lampOn;
    private boolean bluetoothOn;
    private ImageView brightLowView;
    private ImageView brightHighView = null;

    private BroadcastReceiver receiver = null;
    private SeekBar brightnessBar= null;
    /**
     * When null, brightness is neither read nor written. Live seek bar changes reach only this
     * activity's window.
     */
    private Activity activity = null;
    /**
     * The last nonzero progress from the seek bar, written to the system setting when a drag ends.
     */
    private int brightness = 0;

    /**
     * Loads the icons, builds the five buttons, reads the current system brightness, and adds the
     * bar and its two icons, all in code except the inflated seek bar.
     */
    public SwitchPanel(Context context, Activity currentActivity) {
        super(context);
        registerStatusReceiver(getContext());
        activity = currentActivity;
        // Each bitmap is wrapped in a BitmapDrawable so setAlpha and setCompoundDrawables can work
        // on it. The same drawable objects are held by the buttons and recycled in release.
        wifiIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.switch_wifi));
        gprsIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.switch_gprs));
        silentIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.switch_silent));
        ringIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.switch_ring));
        lampOnIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.light_on));
        lampOffIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.light_off));
        bluetoothIcon = new BitmapDrawable(getResources(), BitmapUtil.loadBitmap(getContext(),
                R.drawable.switch_bluetooth));
        // setCompoundDrawables draws each drawable at its own bounds, so without these calls the
        // icons would be zero-sized. Each icon is dpToPx(40) square.
        wifiIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        gprsIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        silentIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        ringIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        lampOnIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        lampOffIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));
        bluetoothIcon.setBounds(0, 0, DimensionUtil.dpToPx(40), DimensionUtil.dpToPx(40));

        // Ids 201 to 205 chain the buttons through RIGHT_OF rules, each placed right of the one
        // before. They must stay distinct from 302 and 1301 used below.
        wifiButton = new StyledTextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wifiButton.setLayoutParams(layoutParams);
        wifiButton.setText("Wi-Fi");
        wifiButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        // The icon goes in the top slot, so the 9 dip label sits under it.
        wifiButton.setCompoundDrawables(null, wifiIcon, null, null);
        wifiButton.setOnClickListener(this);
        wifiButton.setId(201);
        addView(wifiButton);

        dataButton = new StyledTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 201);
        // An 80 dp gap separates the buttons; the gap before Bluetooth is 60 dp.
        layoutParams.leftMargin = DimensionUtil.dpToPx(80);
        dataButton.setLayoutParams(layoutParams);
        dataButton.setText("Data");
        dataButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        dataButton.setCompoundDrawables(null, gprsIcon, null, null);
        dataButton.setOnClickListener(this);
        dataButton.setId(202);
        addView(dataButton);
        
        ringButton = new StyledTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 202);
        layoutParams.leftMargin = DimensionUtil.dpToPx(80);
        ringButton.setLayoutParams(layoutParams);
        ringButton.setText("Ring");
        ringButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        ringButton.setCompoundDrawables(null, ringIcon, null, null);
        ringButton.setOnClickListener(this);
        ringButton.setId(203);
        addView(ringButton);
        
        lampButton = new StyledTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 203);
        layoutParams.leftMargin = DimensionUtil.dpToPx(80);
        lampButton.setLayoutParams(layoutParams);
        lampButton.setText("Lamp");
        lampButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        
        // Lamp starts in the off look, and ring starts in the ring look, until the first status
        // broadcast says otherwise. Wi-Fi, data and Bluetooth start at full alpha.
        lampButton.setCompoundDrawables(null, lampOffIcon, null, null);
        
        
        lampButton.setOnClickListener(this);
        lampButton.setId(204);
        addView(lampButton);
        
        bluetoothButton = new StyledTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 204);
        layoutParams.leftMargin = DimensionUtil.dpToPx(60);
        bluetoothButton.setLayoutParams(layoutParams);
        bluetoothButton.setText("Bluetooth");
        bluetoothButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        bluetoothButton.setCompoundDrawables(null, bluetoothIcon, null, null);
        bluetoothButton.setOnClickListener(this);
        bluetoothButton.setId(205);
        addView(bluetoothButton);
        
        // Stays 0 if there is no activity or the setting can't be read. In that case the exception
        // is printed and the bar starts empty.
        int brightnessValue = 0;
        if (activity != null) {
            ContentResolver resolver = activity.getContentResolver();
            try {
                brightnessValue = Settings.System.getInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the RelativeLayout params set below are the ones used.
        brightnessBar = (SeekBar)inflater.inflate(R.layout.seekbar, null);
        layoutParams = new RelativeLayout.LayoutParams(
        		DimensionUtil.dpToPx(540), DimensionUtil.dpToPxY(22));
        layoutParams.topMargin = DimensionUtil.dpToPxY(205);
        brightnessBar.setLayoutParams(layoutParams);
        
        brightnessBar.setThumb(getResources().getDrawable(R.drawable.thumb));
        // System brightness runs from 0 to 255, so progress maps straight onto the setting.
        brightnessBar.setMax(255);
        // This is set before the listener is attached, so the initial progress does not change the
        // window brightness.
        brightnessBar.setProgress(brightnessValue);
        brightness = brightnessValue;
        // Id 1301 anchors the ALIGN_LEFT and ALIGN_RIGHT rules of the brightness icons.
        brightnessBar.setId(1301);
        addView(brightnessBar);
        
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         
            // Persists brightness to the system setting only when the finger lifts, not on every
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	if (activity != null) {
            		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                }
            }
              
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
              
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Progress 0 is ignored, so the window is never set to zero brightness, and a drag
            	// to the far left saves the previous value. For example, progress 128 gives
            	// screenBrightness of about 0.502.
            	if (activity != null && progress > 0) {
            		brightness = progress;
            		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            		params.screenBrightness = progress / 255f;
            		activity.getWindow().setAttributes(params);
                }
            }
        });
        
        brightLowView = new ImageView(context);
        layoutParams = new RelativeLayout.LayoutParams(DimensionUtil.dpToPx(50),
        		DimensionUtil.dpToPx(50));
        // Both icons sit 140 dp-Y from the top, above the bar at 205. The low icon aligns with the
        // bar's left edge; the high icon aligns with its right edge and takes its top from the low
        // icon.
        layoutParams.topMargin = DimensionUtil.dpToPxY(140);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1301);
        brightLowView.setLayoutParams(layoutParams);
        brightLowView.setBackgroundResource(R.drawable.bright_low);
        brightLowView.setId(302);
        addView(brightLowView);
        
        brightHighView = new ImageView(context);
        layoutParams = new RelativeLayout.LayoutParams(DimensionUtil.dpToPx(50),
        		DimensionUtil.dpToPx(50));
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 302);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1301);
        brightHighView.setLayoutParams(layoutParams);
        brightHighView.setBackgroundResource(R.drawable.bright_high);
        addView(brightHighView);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Touches below dpToPxY(120) on the panel are handed to the seek bar, so the whole lower
    	// band drives it. Touches above are not consumed.
    	if (event.getY() > DimensionUtil.dpToPxY(120)) {
    		// The event is passed unchanged, in panel coordinates. Once a down here is consumed,
    		// later moves above the line return false and are not forwarded, so the bar stops
    		// following.
    		return brightnessBar.onTouchEvent(event);
    	}
    	return false;
	}

    /**
     * Listens for every action in SwitchActions.ACTIONS; the action names tested below take effect
     * only if they are among those.
     */
    private void registerStatusReceiver(Context context) {
        int length = SwitchActions.ACTIONS.length;
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < length; i++) {
            filter.addAction(SwitchActions.ACTIONS[i]);
        }
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing STATUS reads as 0, which means off for Wi-Fi, data, lamp and Bluetooth
                // but ring for the ringer. With no extras at all, nothing changes, and any
                // exception in this block is dropped.
                Bundle bundle = intent.getExtras();
                int status = 0;
                try {
                    if (bundle != null) {
                        status = bundle.getInt("STATUS");
                        if (intent.getAction().equals("venus_switch_wifi_change")) {
                            if (1 == status) {
                                wifiIcon.setAlpha(255);
                                wifiOn = true;
                            } else {
                                // Off is shown as 30% alpha, (int) 76.5 = 76, rather than a
                                // separate image.
                                wifiIcon.setAlpha((int) (255 * 0.3));
                                wifiOn = false;
                            }
                        } else if (intent.getAction().equals("venus_switch_gprs_change")) {
                            if (1 == status) {
                                gprsIcon.setAlpha(255);
                                gprsOn = true;
                            } else {
                                gprsIcon.setAlpha((int) (255 * 0.3));
                                gprsOn = false;
                            }
                        } else if (intent.getAction().equals("venus_switch_ringer_change")) {
                            // The ringer code is inverted: 0 means the ringer is on, and any other
                            // value means silent.
                            if (status == 0) {
                                ringButton.setCompoundDrawables(null, ringIcon, null, null);
                                // For the ringer the label also follows the state, switching
                                // between Ring and Silent.
                                ringButton.setText("Ring");
                                ringOn = true;
                            } else {
                                ringButton.setCompoundDrawables(null, silentIcon, null, null);
                                ringButton.setText("Silent");
                                ringOn = false;
                            }
                        } else if (intent.getAction().equals("venus_flash_light_change")) {
                            if (1 == status) {
                                // The lamp swaps images rather than alpha, and its label stays
                                // Lamp.
                                lampButton.setCompoundDrawables(null, lampOnIcon, null, null);
                                lampOn = true;
                            } else {
                                lampButton.setCompoundDrawables(null, lampOffIcon, null, null);
                                lampOn = false;
                            }
                        } else if (intent.getAction().equals("venus_switch_blue_tooth_change")) {
                            if (1 == status) {
                            	bluetoothIcon.setAlpha(255);
                            	bluetoothOn = true;
                            } else {
                            	bluetoothIcon.setAlpha((int) (255 * 0.3));
                            	bluetoothOn = false;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

        };
        // Registered on the view's own context, the same object that release unregisters from
        // through getContext().
        context.registerReceiver(receiver, filter);
        // Delayed by 500 ms through this view's message queue; a failure while sending is ignored.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                	// ask for the current state of every switch
                	sendSwitchBroadcast(0);
                } catch (Exception e) {

                }
            }
        }, 500);
    }

    /**
     * Wraps the code as switch_state. 0 is the status request, and 1 to 5 are sent by taps on
     * Wi-Fi, data, ring, lamp and Bluetooth in that order.
     */
    private void sendSwitchBroadcast(int switchState) {
        Intent intent = new Intent("com.evrotia.goscreenlock.theme.venus.switch");
        Bundle bundle = new Bundle();
        bundle.putInt("switch_state", switchState);
        intent.putExtras(bundle);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Each tap sends the button's code and at once shows the opposite of the cached state. The
        // flag is left for the status broadcast to update, so two taps before that arrives show
        // the same look.
        if (v == wifiButton) {
        	sendSwitchBroadcast(1);
            if (wifiOn) {
                wifiIcon.setAlpha((int) (255 * 0.3));
            } else {
                wifiIcon.setAlpha(255);
            }
        } else if (v == dataButton) {
        	sendSwitchBroadcast(2);
            if (gprsOn) {
                gprsIcon.setAlpha((int) (255 * 0.3));
            } else {
                gprsIcon.setAlpha(255);
            }
        } else if (v == ringButton) {
        	sendSwitchBroadcast(3);
            if (ringOn) {
                ringButton.setCompoundDrawables(null, silentIcon, null, null);
                ringButton.setText("Silent");
            } else {
                ringButton.setCompoundDrawables(null, ringIcon, null, null);
                ringButton.setText("Ring");
            }
        } else if (v == lampButton) {
        	sendSwitchBroadcast(4);
            if (lampOn) {
            	lampButton.setCompoundDrawables(null, lampOffIcon, null, null);
            } else {
            	lampButton.setCompoundDrawables(null, lampOnIcon, null, null);
            }
        } else if (v == bluetoothButton) {
        	sendSwitchBroadcast(5);
            if (bluetoothOn) {
            	bluetoothIcon.setAlpha((int) (255 * 0.3));
            } else {
            	bluetoothIcon.setAlpha(255);
            }
        }
    }

    /**
     * No per-frame work; present only because FrameListener requires it.
     */
    @Override
    public void onTick(int frame) {
    }

    @Override
    public void release() {
        // Unregistering throws if the receiver is no longer registered, and the fields below are
        // nulled, so release must run only once.
        getContext().unregisterReceiver(receiver);
        // Drawables are detached from the buttons before their bitmaps are recycled, so the
        // buttons never hold a recycled bitmap.
        wifiButton.setCompoundDrawables(null, null, null, null);
        dataButton.setCompoundDrawables(null, null, null, null);
        ringButton.setCompoundDrawables(null, null, null, null);
        lampButton.setCompoundDrawables(null, null, null, null);
        bluetoothButton.setCompoundDrawables(null, null, null, null);
        BitmapUtil.recycle(wifiIcon);
        BitmapUtil.recycle(gprsIcon);
        BitmapUtil.recycle(silentIcon);
        BitmapUtil.recycle(ringIcon);
        BitmapUtil.recycle(lampOnIcon);
        BitmapUtil.recycle(lampOffIcon);
        BitmapUtil.recycle(bluetoothIcon);
        receiver = null;
        // Only this reference is dropped; the seek bar and both brightness icons stay attached to
        // the panel.
        brightnessBar = null;
        activity = null;
        bluetoothButton = null;
        lampButton = null;
        ringButton = null;
        dataButton = null;
        wifiButton = null;
        bluetoothIcon = null;
        lampOnIcon = null;
        lampOffIcon = null;
        ringIcon = null;
        silentIcon = null;
        gprsIcon = null;
        wifiIcon = null;
    }

}
