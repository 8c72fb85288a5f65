/*
 * Records a voice clip through a pause/resume recorder, then renders changed-voice versions with
 * VoicerUtil, plays them back and converts the result to AAC. init must run before any other call,
 * since it creates the recorder, the shared MediaPlayer and the cached thread pool. recordPath,
 * set by startRecord, is the base for every derived file name. duration counts milliseconds while
 * recording and is turned into seconds by stopRecord before VoicerUtil uses it. Preview rendering
 * and playback run on the pool, while saveToMp3 runs its render-then-convert chain on the AppModel
 * work thread and reports through EventBus.
 */
package com.xiaomi.mimoji.model.record;

import android.content.Context;
import android.media.MediaPlayer;

import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.convert.AudioConverter;
import com.xiaomi.mimoji.model.convert.AudioFormat;
import com.xiaomi.mimoji.utils.CommonUtils;
import com.xiaomi.mimoji.utils.FileUtils;
import com.xiaomi.mimoji.utils.UiUtils;
import com.xinmang.voicechanger.VoicerUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class RecordManager {
    private Context context;
    private boolean permissionGranted = false;
    private PauseResumeAudioRecorder recorder;
    /**
     * Start time in ms of the current recorded segment, reset by startRecord and resumeRecord.
     */
    private long starttime;
    private String recordPath;
    /**
     * Milliseconds summed across segments while recording; after stopRecord it holds seconds, the
     * unit passed to VoicerUtil.
     */
    private int duration;
    private MediaPlayer player;
    /**
     * Holds a mode value taken from modes, not an index; 0 means the unchanged recording.
     */
    private int changemode;
    /**
     * Index 0 is the plain voice; setChangeIndex maps indexes 1 to 3 onto the mode values 1, 2 and
     * 4.
     */
    private int[] modes = {0,1,2,4};

    private ExecutorService executor;

    public RecordManager(Context context){
        this.context = context;
    }

    public void init(){
        recorder = new PauseResumeAudioRecorder();
        player = new MediaPlayer();
        executor = Executors.newCachedThreadPool();
    }

    public String getChangePath(){
        // Needs recordPath to contain ".wav"; for /dir/voice.wav this gives /dir/voice_chg.wav.
        int index = recordPath.lastIndexOf(".wav");
        String changepath = recordPath.substring(0,index) + "_chg" + ".wav" ;
        return changepath;
    }
    public String getTempChangePath(int mode){
        int index = recordPath.lastIndexOf(".wav");
        // With mode 2 and /dir/voice.wav this gives /dir/voice_chg_temp_2.wav.
        String tempChangePath = recordPath.substring(0,index) + "_chg_temp_"+mode + ".wav" ;
        return tempChangePath;
    }
    public void clearTempChangeFile(){
        // Scans the whole directory of the recording, so temp files of earlier recordings there
        // are deleted too, along with unfinished _save files, whose names also contain the marker.
        String basepath = recordPath.substring(0 ,recordPath.lastIndexOf("/"));
        File filebase = new File(basepath);
        File[] files = filebase.listFiles();
        for(int i = 0;i<files.length;i++){
            File file = files[i];
            if(file.getPath().contains("_chg_temp_")){
                file.delete();
            }
        }
    }

    public void setChangeIndex(int modeIndex){
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        changemode = modes[modeIndex];
    }

    public void startRecord(){
        recordPath = FileUtils.getVoicePath();
        recorder.setAudioFile(recordPath);
        recorder.startRecording();
        starttime = System.currentTimeMillis();
        // Resetting here keeps the previous recording's seconds from being added to the new
        // milliseconds.
        duration = 0;
    }

    public void stopRecord(){
        recorder.stopRecording();
        // Adds the last segment, for example 1200 ms before a pause plus 900 ms after resume gives
        // 2100 ms, then 3 s below. A stop while paused adds nothing, as pauseRecord added it.
        if (!recorder.isPaused()) {
            duration  += (System.currentTimeMillis() - starttime);
        }
        // milliseconds to seconds, rounding up anything past 0.1 s
        duration = (duration+900)/1000;
    }

    public void pauseRecord(){
        recorder.pauseRecording();
        // Adds the segment that just ended to the total, which is why a later stop while paused
        // adds nothing more.
        duration += (System.currentTimeMillis()-starttime);
    }

    public void resumeRecord(){
        recorder.resumeRecording();
        starttime = System.currentTimeMillis();
    }

    public int getDuration(){
        return duration;
    }

    /**
     * Renders the changed-voice temp files in the background.
     */
    public void saveTempVoice(){
        // Must run after stopRecord, because duration has to be in seconds by the time VoicerUtil
        // receives it.
        executor.execute(new Runnable(){
            @Override
            public void run() {
                clearTempChangeFile();
                // Every changed mode of modes (1, 2 and 4) is rendered here.
                for(int i = 1;i<modes.length;i++){
                    int mode = modes[i];
                    String tempChangePath = getTempChangePath(mode);
                    String tempChangePathSave = tempChangePath+"_save" ;
                    if(!FileUtils.isExist(tempChangePath)) {
                        long time1 = System.currentTimeMillis();
                        // Rendering to the _save name and renaming afterwards makes the temp path
                        // appear only once the file is complete, which is the condition playVoice
                        // polls for.
                        VoicerUtil.save(recordPath, mode, tempChangePathSave, duration);
                        FileUtils.renameFile(tempChangePathSave,tempChangePath);
                        long time2 = System.currentTimeMillis();
                        UiUtils.Log("time:" + (time2-time1));
                    }
                }
            }
        });
    }

    /**
     * Plays the recording, or its changed-voice version once that file exists.
     */
    public void playVoice(){
        executor.execute(new Runnable(){
            @Override
            public void run() {
                if(changemode == 0){
                    playVoiceWithMedia(recordPath);
                }else {
                    // wait up to one second for the temp file to be rendered
                    String tempChangePath = getTempChangePath(changemode);
                    if(!FileUtils.isExist(tempChangePath)){
                        // Ten polls of 100 ms each; if the file is still missing after that,
                        // nothing is played. Modes render in the order 1, 2, 4, so mode 4 is ready
                        // last.
                        for(int i= 0; i<10; i++){
                            CommonUtils.sleep(100);
                            if(FileUtils.isExist(tempChangePath)){
                                playVoiceWithMedia(tempChangePath);
                                break;
                            }
                        }
                    }else {
                        playVoiceWithMedia(tempChangePath);
                    }
                }
            }
        });
    }

    public void playVoiceWithMedia(String path){
        try {
            // The cached pool may run several playback tasks at once; locking keeps their reset,
            // prepare and start calls from interleaving on the one shared player.
            synchronized(player) {
                // Returns the reused player to its idle state so that a new data source can be
                // set.
                player.reset();
                player.setDataSource(path);
                player.prepare();
                player.start();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            }
        }  catch (IOException e) {
            // Failures are only printed; callers get no signal that playback did not start.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playVoiceFirst(){
        executor.execute(new Runnable(){
            @Override
            public void run() {
                playVoiceWithMedia(recordPath);
            }
        });
    }



    public void pausePlay(){
        executor.execute(new Runnable(){
            @Override
            public void run() {
                player.pause();
            }
        });
    }

    private void saveToWav(){
        // Renders the chosen mode synchronously to the _chg path; mode 0 writes nothing, because
        // the original file is used as it is.
        if(changemode != 0){
            VoicerUtil.save(recordPath,changemode,getChangePath(),duration);
        }
    }

    private void convertAudio() {
        String savePath;
        // Picks the file that saveToWav wrote, or the original recording when the mode is 0.
        if (changemode == 0) {
            savePath = this.recordPath;
        } else {
            savePath = getChangePath();
        }
        File wavFile = new File(savePath);
        AudioConverter.IConvertCallback callback = new AudioConverter.IConvertCallback(){
            @Override
            public void onSuccess(String mp3Path) {
                AppModel.instance().setCurrentMp3Path(mp3Path);
                // Mixing is scheduled 100 ms later on the work thread; a failure posts SaveFailed.
                EventBus.getDefault().post(new Events.ConvertMp3Finished());
                AppModel.instance().getWorkThread().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppModel.instance().mixEmoji();
                    }
                }, 100);
            }

            @Override
            public void onFailure(Exception error){
                EventBus.getDefault().post(new Events.SaveFailed());
            }
        };
        // The chosen file is converted to AAC, and the result is reported through the callback
        // above.
        AudioConverter.with(context)
                .setFile(wavFile)
                .setFormat(AudioFormat.AAC)
                .setCallback(callback)
                .convert();
    }

    public void saveToMp3(){
        AppModel.instance().getWorkThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The order matters: convertAudio reads the _chg file that saveToWav writes, and
                // both run in the one work-thread task.
                saveToWav();
                convertAudio();
            }
        });
    }


}
