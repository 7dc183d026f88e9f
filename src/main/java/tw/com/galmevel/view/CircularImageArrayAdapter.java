/*
 * An adapter over an array of bitmaps with a parallel array of string tags. In looping mode it
 * reports Integer.MAX_VALUE items, and every position is folded back into the arrays by modulo, so
 * the list seems to repeat without end. Each row is a fixed-size image whose background marks
 * whether its tag matches the selected tag.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CircularImageArrayAdapter extends ArrayAdapter
{
	public static final int	HALF_MAX_VALUE		= Integer.MAX_VALUE / 2;
	public Bitmap				bitmaps[];
	public LayoutInflater		inflater;
	public String				selectedTag;
	public String				tags[];
	public int					itemSizePx;
	public boolean				looping;
	public int					layoutResource;					// layout resource

	public CircularImageArrayAdapter(Context context, int layout, Bitmap[] bitmap, String tags[], boolean looping)
	{
		super(context, layout, bitmap);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResource = layout;
		bitmaps = bitmap;
		this.tags = tags;
		this.looping = looping;
		// Each ImageView is square: this value is both its width and its height.
		itemSizePx = Utility.GetDP(context, 90);
	}
	
	@Override
	public int getCount()
	{
		// With 3 bitmaps, position 7 maps to bitmaps[7 % 3], which is bitmaps[1].
		if (looping == true)
			return (Integer.MAX_VALUE);
		else
			return (bitmaps.length);
	}
	
	@Override
	public Bitmap getItem(int position)
	{
		return (bitmaps[position % bitmaps.length]);
	}
	
	public String getTag(int position)
	{
		// The modulo uses bitmaps.length, so tags needs at least as many entries as bitmaps.
		return (tags[position % bitmaps.length]);
	}
	
	/**
	 * A new view is inflated on every call, and convertView is never reused.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		// fixed size of each ImageView
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSizePx, itemSizePx);
		
		// initialize an view
		View viewItem = inflater.inflate(layoutResource, null);
		
		// get imageView
		ImageView imageView = viewItem.findViewById(R.id.image_item);
		
		// set the calculated bitmap
		imageView.setImageBitmap(getItem(position));
		
		// set the tag
		imageView.setTag(getTag(position));

		// set scale type
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// adjust view bounds
		imageView.setAdjustViewBounds(true);

		// set calculated params
		imageView.setLayoutParams(layoutParams);
		
		// While selectedTag is null, equalsIgnoreCase returns false, so every item gets the
		// unselected background.
		if (getTag(position).equalsIgnoreCase(selectedTag) == true)
		{
			imageView.setBackgroundResource(R.drawable.icon_play_01);
		}
		else
		{
			imageView.setBackgroundResource(R.drawable.icon_play_01l);
		}

		return (viewItem);
	}
	
	/**
	 * Only stores the tag. A row shows the matching background once getView builds it again.
	 */
	public void setSelectedTag(String tag)
	{
		selectedTag = tag;
	}
}
