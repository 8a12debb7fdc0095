/*
 * Shows four contact buttons, each opening a mail composer addressed to a different mailbox with
 * the subject "CTM Android App". The fragment itself is the single click listener, and it
 * identifies the pressed button by comparing the clicked view with the stored button fields.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ContactUs extends Fragment implements View.OnClickListener {
	private Button johnButton;
	private Button bookingButton;
	private Button techButton;
	private Button infoButton;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        
		View v = inflater.inflate(R.layout.contact_us, container, false);
		
		johnButton = (Button) v.findViewById(R.id.johnLink);
		bookingButton = (Button) v.findViewById(R.id.bookingLink);
		techButton = (Button) v.findViewById(R.id.techLink);
		infoButton = (Button) v.findViewById(R.id.infoLink);
		
		johnButton.setOnClickListener(this);
		bookingButton.setOnClickListener(this);
		techButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		
		return v;
	}

	/**
	 * The checks are separate ifs, but a view equals at most one button, so at most one intent
	 * starts per click.
	 */
	@Override
	public void onClick(View v) {
		if(v == johnButton) {
			// A mailto URI with ACTION_VIEW opens an installed mail app. If none can handle it,
			// startActivity throws ActivityNotFoundException.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("mailto:host@radioshow.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "CTM Android App");
			startActivity(i);
		}
		if(v == bookingButton) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("mailto:booking@radioshow.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "CTM Android App");
			startActivity(i);
		}
		if(v == techButton) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("mailto:techsupport@radioshow.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "CTM Android App");
			startActivity(i);
		}
		if(v == infoButton) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("mailto:info@radioshow.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "CTM Android App");
			startActivity(i);
		}
	}
}
