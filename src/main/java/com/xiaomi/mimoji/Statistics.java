/*
 * Wrappers over MiStatInterface: initStatistics configures the SDK from Consts, and each recording
 * method sends nothing while ActivityManager reports a monkey test run or while AppModel is not
 * initialised. reportShareClick turns a share type into an event key and sends it through
 * reportClickEvent, so the same gates apply to it.
 */
package com.xiaomi.mimoji;

import android.app.Activity;
import android.app.ActivityManager;

import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class Statistics {

    public static void initStatistics(){
        MiStatInterface.initialize(MiApplication.getInstance(), Consts.MI_APP_ID, Consts.MI_APP_KEY, Consts.MI_STATIC_CHANNEL);
        MiStatInterface.setUploadPolicy(0, 0L);
    }

    public static void reportClickEvent(String key){
        if(!ActivityManager.isUserAMonkey() && AppModel.instance().isInited()){
            MiStatInterface.recordCountEventAnonymous(Consts.MI_STATIC_CHANNEL, key);
        }

    }

    public static void recordMainPageStart(Activity activity){
        if(!ActivityManager.isUserAMonkey() && AppModel.instance().isInited()){
            MiStatInterface.recordPageStart(activity, "main_page");
        }
    }

    public static void recordPageEnd(){
        if(!ActivityManager.isUserAMonkey() && AppModel.instance().isInited()){
            MiStatInterface.recordPageEnd();
        }
    }

    //分享类别：0-微信,1-QQ，2-微博，3-米聊
    public static void reportShareClick(int type){
        // A type outside 0 to 3 leaves key null and nothing is sent; e.g. type 5 matches no case.
        // A matched type gets the current voice category appended to its prefix.
        String key = null;
        switch (type){
            case 0:
                key = "ShareClick_wechat_";
                break;
            case 1:
                key = "ShareClick_QQ_";
                break;
            case 2:
                key = "ShareClick_weibo_";
                break;
            case 3:
                key = "ShareClick_michat_";
                break;
        }

        if(key!=null){
            key += AppModel.instance().getCurrentVoiceCategory();
            reportClickEvent(key);
        }
    }
}
