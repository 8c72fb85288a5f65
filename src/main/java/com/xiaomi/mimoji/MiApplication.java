/*
 * Application subclass whose onCreate publishes itself and its application context through static
 * fields, calls ModelConfig.instance(), and then initialises AppModel only if MiCTAManager reports
 * the agreement as accepted.
 */
package com.xiaomi.mimoji;

import android.app.Application;
import android.content.Context;

import com.xiaomi.mimoji.manager.MiCTAManager;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.ModelConfig;

public class MiApplication extends Application	 {

	private static MiApplication sInstance;
	public static boolean sRendering = true;

	public static Context gContext;


	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		gContext = getApplicationContext();
		ModelConfig.instance();
		initData();
	}

	public static Context getContext() {
		return gContext;
	}

	public void initData() {
		// Until this succeeds AppModel stays uninitialised, and the Statistics methods send
		// nothing.
		if(MiCTAManager.getInstance().isAccepted()){
			AppModel.instance().init(getApplicationContext());
		}

	}

	public static MiApplication getInstance() {
		return sInstance;
	}
}
