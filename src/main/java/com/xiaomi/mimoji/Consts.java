/*
 * Holds app-wide constants: two boolean switches, the statistics SDK ID, key and channel, package
 * and activity class names plus MIME types used to build gallery and share intents, splash time
 * bounds, and resource names. The credential and timing fields are final, but the intent and
 * resource-name Strings are not, so any code can reassign them at runtime.
 */
package com.xiaomi.mimoji;

public class Consts{

	public static final boolean SHOW_CAMERA = true;
	public static final boolean isCheckSupportPhone = true;


	//*********************************************
	//********************mgoji相关******************
	//************************************************
	public static final String	MI_APP_ID 	= "YOUR_MI_APP_ID";
	/**
	 * Together with MI_STATIC_CHANNEL these are exactly what Statistics.initStatistics passes to
	 * MiStatInterface.initialize, and the channel is also the group every anonymous count event is
	 * recorded under.
	 */
	public static final String	MI_APP_KEY 	= "YOUR_MI_APP_KEY";
	public static final String	MI_STATIC_CHANNEL = "default";



	//************************************
	//*************写死的 intent 相关********
	//************************************
	public static String GALLERY_PACKAGE ="com.miui.gallery";
	public static String GALLERY_ACTION = "com.android.camera.action.REVIEW";

	/**
	 * Share targets come in pairs, a *_P_N package name and a *_C_N activity class name;
	 * FRIEND_CIRCLE_C_N has no pair of its own and goes with WECHAT_P_N.
	 */
	public static String WECHAT_P_N =  "com.tencent.mm";
	public static String WECHAT_C_N =  "com.tencent.mm.ui.tools.ShareImgUI";
	public static String FRIEND_CIRCLE_C_N =  "com.tencent.mm.ui.tools.ShareToTimeLineUI";

	public static String MICROBLOG_P_N =  "com.sina.weibo";
	public static String MICROBLOG_C_N =  "com.sina.weibo.composerinde.ComposerDispatchActivity";

	public static String MILIAO_P_N =  "com.xiaomi.channel";
	public static String MILIAO_C_N =  "com.xiaomi.channel.share.ui.SystemShareActivity";

	public static String QQ_P_N =  "com.tencent.mobileqq";
	public static String QQ_C_N =  "com.tencent.mobileqq.activity.JumpActivity";

	public static String IMAGE_TYPE_SHARE = "image/*";
	public static String VIDEO_TYPE_SHARE = "video/*";



	//************************************
	//*************一些常量********
	//************************************
	public static final long SHOW_MIN_SPLASH_TIME = 3 * 1000;
	/**
	 * The maximum is 5 * 1000 = 5000 against the 3 * 1000 = 3000 minimum declared just above it.
	 */
	public static final long SHOW_MAX_SPLASH_TIME = 5 * 1000;
	public static String	FOX_RES_NAME = "fox_obj";

	public static String POOP_RES_NAME = "fox";
	public static String MITU_RES_NAME = "mitu";
	public static String XIONGMAO_RES_NAME = "xiongmao";// 3D panda



}
