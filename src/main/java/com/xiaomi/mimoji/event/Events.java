/*
 * Types whose instances signal state changes such as surface changes, saves, audio and video
 * conversion, playback end, model changes and SDK init results. Most carry no data; MixFinished
 * carries the mixed file path and FaceChanged whether a face is present.
 */
package com.xiaomi.mimoji.event;

public class Events{


	public static class SurfaceChange {

    }

	//画面渲染到的第一帧通知
	public static class FirstFrame {

	}

	//保存完成
	public static class SaveFinished {

	}

	public static class SaveFailed {

	}

	public static class MixFinished {

		public MixFinished(String path){
			this.mixPath = path;
		}
		public String mixPath;

	}
	

	public static class ConvertWavFinished{

	}

	public static class SaveMp4Finished {

	}

	public static class ConvertMp3Finished {

	}


	//视频播放完成
	public static class VideoPlayCompleted {

	}

	//模型类型变化
	public static class ModelChanged {

    }
    
    
    
    //人脸状态改变
    public static class FaceChanged {
        public FaceChanged(boolean face) {
            this.hasFace = face;
        }
        public boolean hasFace;
    }

	public static class InitFinished {

	}

	public static class NotInited {

	}

	public static class InitSdkFailed {
		String error;
	}

}
