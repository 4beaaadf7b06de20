/*
 * Keeps the user's card session in step with connectivity. On start and on each connectivity
 * broadcast it checks the network and, once prefs_all_info_ready/is_ready is set, posts the saved
 * credentials, stores the returned card fields in preferences, then fetches the saved-card list.
 * Results reach the rest of the app only as EventBus posts of its inner event classes. The
 * netIsValid flag is shared by the start path, the broadcast receiver and the login path, and it
 * stops an already-online service from logging in again. The list request reads the session_id
 * that the login handler commits just before it, so login must finish first.
 */
package com.ixlania.microcard.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.util.NetworkUtil;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 网络服务，用于检查联网情况，并自动登陆网站
 *
 */
public class NetService extends Service {

    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy; its callback
     * drives doAccessNet, notifyNetInvalid and doCheckVersion.
     */
    private NetStatusBroadcastReceive receiver = new NetStatusBroadcastReceive();
    /**
     * Becomes true once the service sees a connected network. doAccessNet only logs in when this
     * flag is false, so a second connected broadcast while already online does nothing.
     * notifyNetInvalid resets it to false so the next connection logs in again.
     */
    private boolean netIsValid = false;
    /**
     * Set after the first CheckVersionEvent, so the version check is posted at most once per
     * service instance, even across several Wi-Fi reconnects.
     */
    private boolean checkVersion = false;
    private EventBus bus = EventBus.getDefault();
    /**
     * Credentials loaded by doLogin and sent by doLoginHttpPost; doHttpResult writes these same
     * values back to prefs_login after a successful parse.
     */
    private String username;
    private String password;

    public NetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        //注册广播，监听网络状态广播
        Log.i("NetService", "onCreat()");
        // Registration is required for onEvent(NetServiceInitListEvent) to be delivered; onDestroy
        // undoes it.
        bus.register(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NetService", "onStartCommand");

        //检查用户是否已登陆
        SharedPreferences gotAllInfo = getSharedPreferences("prefs_all_info_ready", Context.MODE_PRIVATE);
        // is_ready is only set by doHttpResult after a successful login, so a fresh install skips
        // auto-login here.
        boolean status = gotAllInfo.getBoolean("is_ready", false);
        if(status) {
            doLogin();
        }
        //检查当前网络情况
        if(NetworkUtil.isConnect(this)) {
            netIsValid = true;
        } else {
            netIsValid = false;
            bus.post(new NetInvalidEvent());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 向服务器提交用户与密码，登陆系统，尝试获取用户名片信息
     */
    public void doLogin() {
        // Either value is null if prefs_login lacks the key.
        username = getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("userName", null);
        password = getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("userPass", null);
        // Connectivity is checked again here because doLogin is also reached from doAccessNet
        // after a broadcast, not only from onStartCommand.
        if(NetworkUtil.isConnect(this)) {
            netIsValid = true;
            doLoginHttpPost();
        }else {
            netIsValid = false;
            bus.post(new NetInvalidEvent());
        }
    }

    /**
     * 实现登陆的POST方法，并解析返回的名片信息
     */
    public void doLoginHttpPost() {
        Log.i("NetService "+"doLoginHttpPost", "doLoginHttpPost");
        // A new client is made per call; the handler captures it so the loginFail branch can
        // cancel on the same client.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(20, 1);
        RequestParams params = new RequestParams();
        params.put("userName", username);
        params.put("userPass", password);
        // The request is asynchronous, so doLoginHttpPost returns before any callback runs.
        // Callers cannot rely on login state having changed when it returns.
        client.post("https://www.cardhost.example/app.entrance.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                //返回内容含session_id，不写入日志
                Log.i("NetService result", "length = " + responseBody.length);
                String result = new String(responseBody);
                // The server signals bad credentials with the exact body loginFail. Any other
                // body, including a non-JSON page, goes to doHttpResult, where the JSON parse
                // throws into its catch.
                if(result.equals("loginFail")) {
                    EventBus bus = EventBus.getDefault();
                    bus.post(new InputErrorEvent());
                    client.cancelRequests(NetService.this, true);
                } else {
                    doHttpResult(result);
                }
            }

            // A transport or HTTP error posts no event, so subscribers keep whatever state they
            // last saw.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /*
        解析返回的名片信息
     */
    public void doHttpResult(String result) {
        Log.i("NetService login result = ", "length = " + result.length());
        try{
            // Every getString and getJSONObject call runs before the first commit. A missing key
            // therefore throws JSONException into the catch below, and no preference file is
            // changed.
            JSONObject jsonParser = new JSONObject(result);
            String session_id = jsonParser.getString("session_id");
            JSONObject userInfo = jsonParser.getJSONObject("userInfo");
            String user_id, user_name, visit_dimensions_code, enterprise_id, enterprise_name, person_name,
                    job, visit_url, wechat, phone, email, business, photo;
            user_id = userInfo.getString("user_id");
            user_name = userInfo.getString("user_name");
            visit_dimensions_code = userInfo.getString("visit_dimensions_code");
            enterprise_id = userInfo.getString("enterprise_id");
            enterprise_name = userInfo.getString("enterprise_name");
            // org.json's getString returns the text null for a JSON null, so the optional contact
            // fields are blanked. job, visit_url, photo and the id fields are stored unchanged,
            // including the text null.
            if(enterprise_name.equals("null"))
                enterprise_name = "";
            person_name = userInfo.getString("person_name");
            if(person_name.equals("null"))
                person_name = "";
            job = userInfo.getString("job");
            visit_url = userInfo.getString("visit_url");
            wechat = userInfo.getString("wechat");
            if(wechat.equals("null"))
                wechat = "";
            phone = userInfo.getString("phone");
            if(phone.equals("null"))
                phone = "";
            email = userInfo.getString("email");
            if(email.equals("null"))
                email = "";
            business = userInfo.getString("business");
            if(business.equals("null"))
                business = "";
            photo = userInfo.getString("photo");

            //写入SharedPreference
            SharedPreferences prefs = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("session_id", session_id);
            editor.putString("user_id", user_id);
            editor.putString("user_name", user_name);
            // visit_dimensions_code and photo arrive as paths and are stored as absolute addresses
            // by prefixing the site host. For example, a photo value of /img/a.png is stored as
            // the host followed by /img/a.png.
            editor.putString("visit_dimensions_code", "http://www.cardhost.example"+visit_dimensions_code);
            editor.putString("enterprise_id", enterprise_id);
            editor.putString("enterprise_name", enterprise_name);
            editor.putString("person_name", person_name);
            editor.putString("job", job);
            editor.putString("visit_url", visit_url);
            editor.putString("wechat", wechat);
            editor.putString("phone", phone);
            editor.putString("email", email);
            editor.putString("business", business);
            editor.putString("photo", "http://www.cardhost.example"+photo);
            // commit writes synchronously, so session_id is already saved when doListHttpPost
            // reads it back below.
            editor.commit();

            //写入用户名和密码
            SharedPreferences up_prefs = getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
            SharedPreferences.Editor up_editor = up_prefs.edit();
            up_editor.putString("userName", username);
            up_editor.putString("userPass", password);
            up_editor.commit();

            //写入数据标志位true，表示已保存名片数据
            SharedPreferences all_ready = getSharedPreferences("prefs_all_info_ready", Context.MODE_PRIVATE);
            SharedPreferences.Editor ready_editor = all_ready.edit();
            // From now on onStartCommand and doAccessNet auto-login with the saved credentials.
            // The list request that follows is asynchronous, so NetValidEvent is posted before the
            // list arrives; the list's arrival is signalled separately by NotifyUpdateListEvent.
            ready_editor.putBoolean("is_ready", true);
            ready_editor.commit();

            //获取保存的名片列表
            doListHttpPost();

            //登陆成功后，发出通知事件
            bus.post(new NetValidEvent());
        } catch (Exception e) {
            // Parse errors are only printed. No event is posted, so a listener waiting for
            // NetValidEvent or InputErrorEvent receives nothing.
            e.printStackTrace();
        }
    }

    /**
     * 获取保存的名片列表
     */
    public void doListHttpPost() {
        // session_id is null until a login has succeeded; the request is still sent with it.
        String session_id = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
        Log.i("NetService "+"doListHttpPost", "has session_id = "+(session_id != null));
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(20, 1);
        RequestParams params = new RequestParams();
        params.put("sid", session_id);
        client.post("https://www.cardhost.example/app.entrance.php/User/getKeep", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Log.i("NetService "+"doListHttpPost", "result = "+result);
                // Only the exact body fail counts as an error. Anything else is stored verbatim as
                // the list JSON without being parsed here.
                if(!result.equals("fail")) {
                    //进行数据保存操作
                    SharedPreferences prefs = getSharedPreferences("prefs_list_json", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("list_json", result);
                    editor.commit();

                    // Read back only for the log line below; nothing else in this method uses the
                    // value.
                    String json = getSharedPreferences("prefs_list_json", Context.MODE_PRIVATE)
                            .getString("list_json", null);
                    Log.i("NetService "+"doListHttpPost", "json = "+json);

                    //通知更新名片列表
                    bus.post(new NotifyUpdateListEvent());
                }
            }

            // Failures are silent: no event is posted, and the previous list_json stays in place.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        bus.unregister(this);
    }

    //监听到此事件时，运行一次doListHttpPost()
    public void onEvent(MainActivity.NetServiceInitListEvent event) {
        // greenrobot EventBus calls onEvent methods by parameter type, on the posting thread by
        // default. This lets another component ask for a list refresh using the stored session_id.
        doListHttpPost();
    }

    /**
     * 检查版本
     */
    public void doCheckVersion() {
        // Only the receiver's Wi-Fi branch calls this, so the version check is triggered on Wi-Fi
        // only.
        if(NetworkUtil.isConnect(this) && (!checkVersion)) {
            bus.post(new CheckVersionEvent());
            checkVersion = true;
        }
    }

    /**
     * 接入网络时调用
     */
    public void doAccessNet() {
        // Example: an online onStartCommand sets netIsValid to true, then a connectivity broadcast
        // arrives while still connected. The condition is false and no second login happens. After
        // a disconnect clears the flag, the next connection logs in again.
        if(NetworkUtil.isConnect(this) && (!netIsValid)) {
            netIsValid = true;
            //用户已登陆时才自动登陆
            if(getSharedPreferences("prefs_all_info_ready", Context.MODE_PRIVATE).getBoolean("is_ready", false)) {
                doLogin();
            }
        }
    }

    /**
     * 网络断开时调用
     */
    public void notifyNetInvalid() {
        Log.i("NetService", "网络断开");
        // The connection is checked again with NetworkUtil, so the flag is only cleared, and
        // NetInvalidEvent only posted, when that check also reports no connection.
        if(!NetworkUtil.isConnect(this)) {
            netIsValid = false;
            bus.post(new NetInvalidEvent());
        }
    }

    /**
     * 需要检查版本时，发出此事件
     *
     */
    public class CheckVersionEvent{}

    /**
     * 用户登陆信息不正确时，发出此事件
     *
     */
    public class InputErrorEvent{}

    /**
     * 名片列表已更新时，发出此事件
     *
     */
    public class NotifyUpdateListEvent{};

    /**
     * 网络连接信息和登陆信息完整时，发出此事件
     *
     */
    public class NetValidEvent{};

    /**
     * 网络连接无效时，发出此事件
     *
     */
    public class NetInvalidEvent{}

    /**
     * 网络监听广播
     *
     */
    class NetStatusBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NetStatusBroadcastReceive", "NetStatusBroadcastReceive receive net change");
            NetworkInfo.State state = null;
            boolean ret = false;

            //检查wifi网络情况
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo can return null for a network type the device lacks, hence the null
            // guard before reading the state.
            state = info != null ? info.getState() : null;
            // Putting the constant first lets a null state compare without throwing. Only
            // CONNECTED counts, so CONNECTING is treated as offline.
            if(NetworkInfo.State.CONNECTED == state) {
                ret = true;
                doCheckVersion();
            }
            //检查移动网络（GPRS 或 3G）情况，无此网络的设备返回null
            info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            state = info != null ? info.getState() : null;
            if(NetworkInfo.State.CONNECTED == state) {
                ret = true;
            }
            // Either network being connected counts as online. For example, Wi-Fi DISCONNECTED
            // with mobile CONNECTED calls doAccessNet but skips the version check.
            if(ret) {
                doAccessNet();
            }else {
                notifyNetInvalid();
            }
        }
    }
}
