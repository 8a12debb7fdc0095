/*
 * Binds a list of NewsEntry items to list rows. A row view is reused when Android passes one in,
 * and its child views are looked up once and cached in a tag holder. Title, reformatted date,
 * author, category and thumbnail are then filled in. Count and items come straight from the list
 * given to the constructor, not from ArrayAdapter's own storage, so changes to that list show once
 * notifyDataSetChanged is called.
 */
package com.peltatia.ctm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class NewsEntryAdapter extends ArrayAdapter<NewsEntry> {

	private final int newsItemLayoutResource;
	private List<NewsEntry> entries ;
	ImageLoader imageLoader ;
	
	public NewsEntryAdapter(Context context, int newsItemLayoutResource, List<NewsEntry> entries) {
		// Resource 0 and no items go to the superclass because getCount and getItem are overridden
		// to read entries instead.
		super(context, 0);
		this.newsItemLayoutResource = newsItemLayoutResource;
		this.entries = entries;
		imageLoader=new ImageLoader(this.getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final View view = getWorkingView(convertView);
		final ViewHolder viewHolder = getViewHolder(view);
		final NewsEntry entry = getItem(position);
		
		String workingDate;
		
		viewHolder.titleView.setText(entry.getTitle());
		
        //Incoming date format yyyy-MM-dd HH:mm:ss
		//Getting date string in correct format
		// Expected format is of form Aug 23, 2015
		SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMM dd, yyyy");
        
		// The raw date is kept as the fallback, so text that fails to parse, such as "Pull To
		// Refresh" on a placeholder row, is shown as it is; "2015-08-23 14:05:00" becomes "Aug 23,
		// 2015".
		workingDate = entry.getDate();
        Date convertedDate = null;
		try {
			convertedDate = dateFormatIn.parse(entry.getDate());
			workingDate = dateFormatOut.format(convertedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		viewHolder.cellDateView.setText(workingDate);	
		viewHolder.cellAuthorView.setText(entry.getAuthor());
		viewHolder.cellCategoryView.setText(entry.getCategory());
		String thumbURL = entry.getThumbURL();
		
		// An empty URL means the post had no attachment, and the row gets the default icon so that
		// a recycled row does not keep the previous item's image.
		if (thumbURL.length()>0)
		{
			imageLoader.DisplayImage(thumbURL, viewHolder.imageView);
		}
		
		else
		{
			viewHolder.imageView.setImageResource(R.drawable.ic_ctm);
		}

		return view;
	}

	private View getWorkingView(View convertView) {
		// The workingView is basically just the convertView re-used if possible
		// or inflated new if not possible
		View workingView;
		if (null == convertView) {
			final Context context = getContext();
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			workingView = inflater.inflate(newsItemLayoutResource, null);
		} else {
			workingView = convertView;
		}
		return workingView;
	}

	private ViewHolder getViewHolder(View workingView) {
		// The viewHolder allows us to avoid re-looking up view references
		// Since views are recycled, these references will never change
		final Object tag = workingView.getTag();
		ViewHolder viewHolder;
		// A fresh holder is built for newly inflated views, while recycled views already carry one
		// in their tag.
		if (null == tag || !(tag instanceof ViewHolder)) {
			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) workingView.findViewById(R.id.cell_title);
			viewHolder.cellDateView = (TextView) workingView.findViewById(R.id.cell_date);
			viewHolder.cellAuthorView = (TextView) workingView.findViewById(R.id.cell_author);
			viewHolder.cellCategoryView = (TextView) workingView.findViewById(R.id.cell_category);
			viewHolder.imageView = (ImageView) workingView.findViewById(R.id.thumbnail);
			workingView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) tag;
		}
		return viewHolder;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public NewsEntry getItem(int position) {
		return entries.get(position);
	}

	/**
	 * Caches the five child views of one row so findViewById runs once per inflated view.
	 */
	private static class ViewHolder {
		public TextView titleView;
		public TextView cellDateView;
		public TextView cellAuthorView;
		public TextView cellCategoryView;		
		public ImageView imageView;
	}
}
