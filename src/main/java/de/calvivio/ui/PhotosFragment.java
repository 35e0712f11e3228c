/*
 * Pages through a set of photos given as URLs, starting at a chosen index. The adapter creates one
 * ImageView per photo up front, and the header's button asks host to hide the photos.
 */
package de.calvivio.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.calvivio.R;

public class PhotosFragment extends HeaderFragment{

	private ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = View.inflate(getActivity(), R.layout.fragment_photos, null);
		pager = (ViewPager) root.findViewById(R.id.photos);
		return root;
	}

	public void showPhotos(String[] photos, int num){
		// Each call replaces the adapter with new views. num is a zero-based page index, so 0
		// opens on the first photo.
		pager.setAdapter(new PhotoAdapter(photos));
		pager.setCurrentItem(num);
	}

	@Override
	protected View createHeader() {
		View header = View.inflate(getActivity(), R.layout.photos_header, null);

		header.findViewById(R.id.hide_photos).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				host.hidePhotos();
			}
		});

		return header;
	}

	private class PhotoAdapter extends PagerAdapter{
		private ImageView[] photos;

		PhotoAdapter(String[] photoUrls){
			int count = photoUrls.length;
			// Every view is built when the adapter is created. Each one shows default_image until
			// ImageLoader puts the downloaded photo in its place.
			photos = new ImageView[count];
			for(int i = 0; i < count; i++){
				photos[i] = new ImageView(getActivity());
				photos[i].setImageResource(R.drawable.default_image);
				String url = photoUrls[i];
				ImageLoader.getInstance().displayImage(url, photos[i]);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = photos[position];
			// The parent check stops a view from being added twice when the pager asks again for a
			// page it already holds. This can happen because destroyItem leaves views in place.
			if(view.getParent() == null){
				pager.addView(view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
		}

		@Override
		public int getCount() {
			return photos.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the view itself as the key, so a page matches only its own
			// view.
			return obj.equals(view);
		}

	}

}
