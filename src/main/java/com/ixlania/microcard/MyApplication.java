/*
 * Initializes the ImageLoader singleton once, with its default configuration, when the application
 * process starts and before any activity is created.
 */
package com.ixlania.microcard;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //每个界面都通过ImageLoader显示图片，须先初始化
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
