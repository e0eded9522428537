/*
 * Exposes methods that page scripts in MainActivity's web view can call. Most read or write the
 * private "userstorage" preferences, the store MainActivity reads for the saved login, the web
 * cache marker and the page position. Multi-value entries are kept as "@"-separated strings.
 * openshopcart posts message 51 to the activity's Handler instead of starting anything itself,
 * while loadurl and the exit dialog use the context directly.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bravetor.kiden.config.NetUrlConfig;

import java.util.Arrays;

public class MainWebAppInterface {
    private Context mContext;
    private Handler _handler;
    private Intent intent;

    /** Instantiate the interface and set the context */
    MainWebAppInterface(Context c,Handler _handler,Intent intent) {
        // The context must be an Activity for exit, which casts it in order to finish it;
        // MainActivity passes itself.
        this.mContext = c;
        this._handler = _handler;
        this.intent = intent;
    }

    /**
     * Returns the saved user name, or "" when none is stored.
     */
    @JavascriptInterface
    public String getcurrentuser(){
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);

        return tpref.getString("user", "");
    }

    /**
     * Posts message 51 so MainActivity's handler opens the cart on the handler's thread; the page
     * gets nothing back.
     */
    @JavascriptInterface
    public void openshopcart(){
        Message msg = new Message();
        msg.what = 51;
        _handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String getserverurl() {
        return NetUrlConfig.ServerUrl;
    }

    //密码（pwd）不经此接口交给页面脚本
    @JavascriptInterface
    public String getCookie(String name){
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);
        // Any other key is readable, including "user"; a missing key gives "".
        return "pwd".equals(name) ? "" : tpref.getString(name, "");
    }

    /**
     * Counts "@"-separated entries: "" gives "0", "a" gives "1", "a@b@c" gives "3". String.split
     * drops trailing empty parts, so "a@b@" gives "2".
     */
    @JavascriptInterface
    public String getCookieCount(String name) {
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);
        String resultGet = tpref.getString(name, "");
        String count = "0";
        if (resultGet.length()>0){
            if (resultGet.contains("@")) {
                String[] cookieary = resultGet.split("\\@");
                count = String.valueOf(cookieary.length);
            }
            else{
                count = "1";
            }
        }
        return count ;
    }

    /**
     * Adds the value to the "@"-separated list under name unless it is already one of its entries;
     * a missing or empty entry is simply set. Example: stored "a@b", adding "c" stores "a@b@c",
     * and adding "b" writes "a@b" back. Always returns "success".
     */
    @JavascriptInterface
    public String addCookie(String name,String result) {
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferences;
        String resultGet = tpref.getString(name, "");
        if (resultGet.length()>0) {
            if (Arrays.asList(resultGet.split("@")).contains(result)) {
                result = resultGet; //已经有的就不添
            }
            else {
                resultGet = resultGet + "@" + result; //咱是用@来间隔的
                result = resultGet;
            }
        }
        preferences = tpref.edit();
        preferences.putString(name, result);
        preferences.commit();
        return "success";
    }

    /**
     * Replaces the value under name with a removal commit followed by a write commit; any
     * exception is shown as a long toast, and "success" is still returned.
     */
    @JavascriptInterface
    public String ChangeCookie(String name,String result){
        try {
            SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor preferences;
            preferences = tpref.edit();
            preferences.remove(name);
            preferences.commit(); //直接移除原来有的
            preferences = tpref.edit();
            preferences.putString(name, result);
            preferences.commit();
        }
        catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();

        }
        return "success";
    }

    /**
     * Stores the login that MainActivity reads at start and injects into automaticLogin after a
     * server page loads.
     */
    @JavascriptInterface
    public String adduser(String user,String pwd){
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferences;

        preferences = tpref.edit();
        preferences.putString("user", user);
        preferences.putString("pwd", pwd);
        preferences.commit();
        return "success";
    }

    /**
     * On OK, clears the whole "userstorage" file, not only the login, then finishes the activity;
     * cancel does nothing.
     */
    @JavascriptInterface
    public void exit(String tip){
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                .setTitle("系统提示")
                .setMessage("确定注销并退出当前系统吗？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences tpref = mContext
                                        .getSharedPreferences("userstorage",
                                                Activity.MODE_PRIVATE);
                                tpref.edit().clear().commit();
                                ((Activity) mContext).finish();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    /**
     * Opens the given address in a new ProductActivity, not for a result.
     */
    @JavascriptInterface
    public void loadurl(String url){
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setClass(mContext, ProductActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Clears every key in "userstorage", like exit, but without a dialog and without finishing the
     * activity.
     */
    @JavascriptInterface
    public void removeuser(){
        SharedPreferences tpref = mContext.getSharedPreferences("userstorage",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferences;

        preferences = tpref.edit();
        preferences.clear();
        preferences.commit();
    }

    @JavascriptInterface
    public int getapp(){
        return 1;
    }
}
