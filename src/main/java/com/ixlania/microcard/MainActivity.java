/*
 * Hosts the app's three-tab pager and switches its pages between a logged-out set and a logged-in
 * set. onCreate picks the set from the isAllInfoReady intent extra, wires the pager and tab
 * indicator, registers for EventBus events and starts NetService. A login-success event swaps the
 * pages in place and then posts NetServiceInitListEvent, while a logout or input-error event
 * relaunches this activity with isAllInfoReady false. The fragmentList field is shared with the
 * inner adapter, which reads pages from it by position, so every swap must leave exactly three
 * entries to match the three tab titles.
 */
package com.ixlania.microcard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixlania.microcard.pagers.HomeFragment;
import com.ixlania.microcard.pagers.LoginFragment;
import com.ixlania.microcard.pagers.NetCardListFragment;
import com.ixlania.microcard.pagers.SettingFragment;
import com.ixlania.microcard.service.NetService;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press always shows it.
     */
    private long lastPressTime = 0;
    private FragmentPagerAdapter adapter;
    private ViewPager pager;
    /**
     * The number of titles sets the page count, so fragmentList must hold the same number of
     * fragments.
     */
    private static final String[] CONTENT = new String[]{ "设置", "首页","名片夹" };
    private ArrayList<Fragment> fragmentList;
    private String free_account,free_password;
    private EventBus bus = EventBus.getDefault();
    public View anchorView;
    //重新打开MainActivity时，NetService交给新的MainActivity
    private boolean keepNetService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //获取intent中传值得free_account和free_password
        Intent intent = getIntent();
        free_account = intent.getStringExtra("free_account");
        free_password = intent.getStringExtra("free_password");
        Log.i("FREE_ACCOUNT：","free_account："+free_account);

        //use Default Title
        setTitle(R.string.app_name);
        //can use Logo
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        //get Intent:is InitNetViewFragment or InitLocalViewFragment
        boolean isReady = getIntent().getBooleanExtra("isAllInfoReady", false);
        // Without the extra the default false applies, so a plain launch shows the login pages.
        if(isReady){
            initNetViewPagerFragment();
        }else{
            initLocalViewPagerFragment();
        }
        anchorView = findViewById(R.id.activity_main_anchorview);

        //set adapter
        adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.activity_main_viewpager);
        // A limit of 3 with only three pages keeps every page alive while swiping, so none is
        // destroyed and rebuilt.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.activity_main_indicator);
        indicator.setViewPager(pager);
        // Opens on the middle page, which is HomeFragment after login or the second LoginFragment
        // before it.
        pager.setCurrentItem(1);

        //register EventBus
        bus.register(this);

        //start our Service
        Intent myintent = new Intent(MainActivity.this,NetService.class);
        startService(myintent);
    }

    public void initNetViewPagerFragment(){
        Log.i("MAINACTIVITY","init[Net]ViewPagerFragment");
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new SettingFragment());
        fragmentList.add(new HomeFragment());
        fragmentList.add(new NetCardListFragment());
    }

    public void initLocalViewPagerFragment(){
        Log.i("MainActivity","init[Local]ViewPagerFragment");
        // All three login pages share this one Bundle, so every tab shows a login form carrying
        // free_account and free_password; both are null when the launching intent lacks them.
        Bundle bundle1 = new Bundle();
        bundle1.putString("free_account",free_account);
        bundle1.putString("free_password", free_password);
        LoginFragment mLocalLoginFragment1 = new LoginFragment();
        mLocalLoginFragment1.setArguments(bundle1);
        LoginFragment mLocalLoginFragment2 = new LoginFragment();
        mLocalLoginFragment2.setArguments(bundle1);
        LoginFragment mLocalLoginFragment3 = new LoginFragment();
        mLocalLoginFragment3.setArguments(bundle1);
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(mLocalLoginFragment1);
        fragmentList.add(mLocalLoginFragment2);
        fragmentList.add(mLocalLoginFragment3);
    }


    /**
     * EventBus calls this because it is named onEvent and takes the posted type; it only arrives
     * while registered, between onCreate and onDestroy.
     */
    public void onEvent(LoginFragment.LoginSuccessEvent event){
        Log.i("LoginSuccessEvent", "MainActivity receive loginSuccess event");
        notifyAdapterLoginSuccess();
    }

    public void notifyAdapterLoginSuccess(){
        //remove default
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // FragmentPagerAdapter reuses a fragment it finds in the manager under its page tag
        // instead of calling getItem, so the old pages must be removed first for the new ones to
        // be created.
        for(Fragment fragment:fragmentList){
            transaction.remove(fragment);
        }
        transaction.commit();
        // Runs the removal now rather than later, so it is finished before notifyDataSetChanged
        // makes the adapter look the pages up again.
        manager.executePendingTransactions();
        fragmentList.clear();
        fragmentList.add(new SettingFragment());
        fragmentList.add(new HomeFragment());
        fragmentList.add(new NetCardListFragment());
        // Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild all
        // three pages from the refilled list.
        adapter.notifyDataSetChanged();
        bus.post(new NetServiceInitListEvent());
    }

    //用于通知NetService来初始化adatper
    public class NetServiceInitListEvent {}

    public void onEvent(SettingFragment.LogoutEvent event){
        Log.i("LogoutEvent","MainActivity receive logout event");
        notifyAdapterLogout();
    }
    public void notifyAdapterLogout(){
        //login out,should init intent to re-init Activity
        Intent intent = new Intent(MainActivity.this,MainActivity.class);
        // A fresh instance with isAllInfoReady false shows the login pages; keepNetService is set
        // before finish so this instance's onDestroy leaves the service running for the new one.
        intent.putExtra("isAllInfoReady",false);
        startActivity(intent);
        keepNetService = true;
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //stop netService
        if(!keepNetService) {
            Intent intent=new Intent(MainActivity.this,NetService.class);
            stopService(intent);
        }

        //unregister EventBus
        bus.unregister(this);
    }

    //NetService通告通信用户名或密码错误
    public void onEvent(NetService.InputErrorEvent event){
        // Clears the saved password in prefs_login before relaunching onto the login pages.
        SharedPreferences pref = getSharedPreferences("prefs_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userPass",null);
        editor.commit();
        notifyAdapterLogout();
        Toast.makeText(MainActivity.this,"账号或密码错误，请重新输入",Toast.LENGTH_SHORT).show();
    }

    //NetService返回通信连接失败
    public void onEvent(NetService.NetInvalidEvent event){
        Toast.makeText(MainActivity.this,"当前网络不可用，请检查",Toast.LENGTH_SHORT).show();
    }

    /** 重写onKeyDown */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // KEYCODE_BACK为返回键的代号
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // 判断事件间隔时间，如果大于2秒实现完成双击功能。否则关闭程序
            if(System.currentTimeMillis()-lastPressTime>2000){
                // Example: a press at 10000 ms with lastPressTime 0 gives 10000 > 2000, so the
                // toast shows and 10000 is stored; a press at 11500 gives 1500, so the activity
                // finishes.
                Toast.makeText(MainActivity.this,"再按一次返回键退出程序",Toast.LENGTH_SHORT).show();
                lastPressTime=System.currentTimeMillis();
            }else{
                finish();
            }
            // Returning true consumes the back key, so the default handling that would close the
            // activity at once never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //限定了viewpager Adapter的适配
    class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Indexes the shared fragmentList, so it must be filled before setAdapter and hold an
            // entry for each position up to getCount.
            return fragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager every page is gone on each notifyDataSetChanged, so it
            // destroys and re-creates them all.
            return POSITION_NONE;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // For position 1 this gives CONTENT[1 % 3], the "首页" tab.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            // The count comes from the titles, not from fragmentList, which is why both must stay
            // the same length.
            return CONTENT.length;
        }
    }

}
