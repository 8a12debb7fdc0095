/*
 * Shows whether the device's Bluetooth adapter is on, with its name and address, and gives one
 * button that either turns the adapter off directly or asks the system to turn it on. The status
 * text is set once when the view is built. After that, a receiver for adapter state changes keeps
 * it current, relabels the button and shows a toast. The receiver is registered when the view is
 * created and unregistered when it is destroyed, so each view lifetime holds one registration.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class CTMBlueTooth extends Fragment {
	
	private BluetoothAdapter btAdapter;
	private Button turnOnButton;
	private TextView statusText;
	private BroadcastReceiver myReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.bluetooth_control, container, false);
		Log.v("CTM", "BlueTooth Control  Initiated");
		turnOnButton = (Button)root.findViewById(R.id.bt_on_button);
		statusText = (TextView)root.findViewById(R.id.bt_statusText);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// A device without Bluetooth is reported as not enabled
		if (btAdapter == null || !btAdapter.isEnabled()) {
            statusText.setText("BlueTooth Not Enabled!!!!");
        }
		else
		{
			String address = btAdapter.getAddress();
		    String name = btAdapter.getName();
		    String statusString = "BlueTooth is on" + " [" + name + " : " + address +  "]";  
		    statusText.setText(statusString);
		}
		
		// Define a BroadcastReceiver
		myReceiver = new BroadcastReceiver() {
		    @Override
		       public void onReceive(Context context, Intent intent) {
		     
		       // A missing state extra gives -1, which matches no case; that and any other
		       // unlisted state leave the message empty, and the toast below is still shown.
		       int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);     
		       String message = "";
		       switch (btState) {
		       case BluetoothAdapter.STATE_OFF:
		        message = "Bluetooth is off";
		        turnOnButton.setText("Turn ON");
		        statusText.setText("Bluetooth is not enabled");
		        break;
		       case BluetoothAdapter.STATE_TURNING_OFF:
		        message = "Bluetooth turning off";
		        break;
		       case BluetoothAdapter.STATE_ON:
		        message = "Bluetooth is on";
		        
		        // Rebuilds the same status text as onCreateView, now that the adapter reports it
		        // is on.
		        if (btAdapter != null) 
		        {
		            if (btAdapter.isEnabled()) 
		            {
		            	String address = btAdapter.getAddress();
					    String name = btAdapter.getName();
					    String statusString = "BlueTooth is on" + " [" + name + " : " + address +  "]";  
					    statusText.setText(statusString);
		            } 
		        }
		      
		        turnOnButton.setText("Turn OFF");
		        break;
		       case BluetoothAdapter.STATE_TURNING_ON:
		        message = "Bluetooth turning on";
		        break;
		       }
		        
		       Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		      }
		 };
		 
		 //Register the BroadcastReceiver
		 IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		 getActivity().registerReceiver(myReceiver, filter); 
		    
		 //Set click handler for the button
		    
		 turnOnButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		   // A click turns the adapter off directly when it is on; otherwise it starts the
		   // system's enable request, whose result is not handled here and only shows up through
		   // the state-change receiver.
		   if (btAdapter != null && btAdapter.isEnabled()) 
		   {
		       btAdapter.disable();
		   } else {
		       Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		       startActivityForResult(turnOn, 0); 
		   }      
		  }
		 });

		return root;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so the receiver holding this view's widgets
		// does not outlive them.
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroyView();
	}
}
