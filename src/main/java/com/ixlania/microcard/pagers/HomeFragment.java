/*
 * Shows the signed-in user's name, photo and visit_dimensions_code image, read from the
 * "prefs_user_info" shared preferences. Both images load through Universal Image Loader. The
 * fragment registers on the default EventBus in onActivityCreated and unregisters in
 * onDestroyView. While registered, its onEvent methods update the photo and name in place, and
 * they reload the images when the network becomes available.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;
import com.ixlania.microcard.profile.ProfileActivity;
import com.ixlania.microcard.service.NetService;

import de.greenrobot.event.EventBus;

public class HomeFragment extends Fragment
{
	private View mView;
	/**
	 * Public, unlike the other views; events below replace its bitmap directly.
	 */
	public ImageView iv_photo;
	private TextView tv_person_name;
	private ImageView iv_visit_dimensions_code;
	private DisplayImageOptions options_photo;
	private DisplayImageOptions options_visit_dimensions_code;
	/**
	 * Image URIs cached from preferences; visit_dimensions_code is read only in initView, while
	 * photo is read again on each network event.
	 */
	private String photo;
	private String visit_dimensions_code;
	private EventBus bus = EventBus.getDefault();//bus 事件总线
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration happens before findView, so an event that arrives in between would find the
		// view fields still null.
		bus.register(this);
		findView();
		initView();
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onActivityCreated, so a destroyed view no longer
		// receives events and the bus releases the fragment.
		bus.unregister(this);
	}

	public void findView()
	{
		iv_photo = (ImageView) mView.findViewById(R.id.fragment_home_photo);
		tv_person_name = (TextView) mView.findViewById(R.id.fragment_home_person_name);
		iv_visit_dimensions_code = (ImageView) mView.findViewById(R.id.fragment_home_visit_dimensions_code);
	}
	public void initView()
	{
		// A missing key gives null, and TextView shows null as empty text.
		String person_name = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("person_name", null);
		tv_person_name.setText(person_name);
		
		photo = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("photo", null);			
		visit_dimensions_code = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("visit_dimensions_code", null);
				// With a null or empty URI, the loader shows the showImageForEmptyUri drawable
				// instead of trying a download. Results are cached in memory and on disk, so later
				// displays of the same URI skip the network.
				options_photo = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_on_fail_photo) // 设置图片在下载期间显示的图片
						.showImageForEmptyUri(R.drawable.ic_on_fail_photo)// 设置图片Uri为空或是错误的时候显示的图片
						.showImageOnFail(R.drawable.ic_on_fail_photo) // 设置图片加载或解码过程中发生错误显示的图片
						.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
						.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
						.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
						.build(); // 创建配置过得DisplayImageOption对象
				options_visit_dimensions_code = new DisplayImageOptions.Builder()
		        .showImageOnLoading(R.drawable.ic_on_loading) // 设置图片在下载期间显示的图片
		        .showImageForEmptyUri(R.drawable.ic_on_fail_qrcode)// 设置图片Uri为空或是错误的时候显示的图片
		        .showImageOnFail(R.drawable.ic_on_fail_qrcode) // 设置图片加载或解码过程中发生错误显示的图片
		        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		        .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		        .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		        .build(); // 创建配置过得DisplayImageOption对象
				// displayImage loads asynchronously and shows the loading drawable until the image
				// arrives.
				ImageLoader.getInstance().displayImage(photo,iv_photo,options_photo);
				ImageLoader.getInstance().displayImage(visit_dimensions_code,iv_visit_dimensions_code,options_visit_dimensions_code);
	}
	
	/**
	 * EventBus of this generation delivers events to public methods named onEvent, matched by
	 * parameter type; each of the three overloads receives one event class.
	 */
	public void onEvent(SettingFragment.ChangePhotoEvent event){
		Log.i("ChangePhotoEvent","HomeFragment receive ChangePhotoEvent");
		// Sets the bitmap straight from the event, without going through the loader or
		// preferences.
		iv_photo.setImageBitmap(event.getBitmap());
	}
	
	public void onEvent(ProfileActivity.ChangePersonNameEvent event){
		Log.i("ChangePersonNameEvent","HomeFragment receive ChangePersonNameEvent");
		tv_person_name.setText(event.getPersonName());
	}

	public void onEvent(NetService.NetValidEvent event) {
		Log.i("HomeFragment", "网络可用");
		// Re-reads only the photo URI, since it may have changed since initView; the other image
		// retries with the URI cached earlier.
		photo = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("photo", null);			
		ImageLoader.getInstance().displayImage(photo,iv_photo,options_photo);
		ImageLoader.getInstance().displayImage(visit_dimensions_code,iv_visit_dimensions_code,options_visit_dimensions_code);
	}
}
