/*
 * Builds a fixed catalogue of avatar model settings, each naming the files for one model in a
 * per-model folder under external storage. A lazily created, double-checked singleton fills the
 * list once, and the order of filling fixes each model's index. Callers read the list by count and
 * index, and initSdk uses getDir, getTempDir, isFolderExisted and removeParentFolder to copy each
 * model's assets into place. ModelSetting's constructor fills defaults from that folder, and each
 * create method then overrides textures, eyes, size, offset or mesh for its model.
 */
package com.xiaomi.mimoji.model;

import android.os.Environment;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ModelConfig {

    private ArrayList<ModelSetting> settings;
    /**
     * Volatile so that the fully built config published by instance() is seen by other threads
     * without locking.
     */
    private static volatile ModelConfig gInstance;
    /**
     * Root of every model folder: the external storage root plus a fixed folder name, ending in a
     * separator so getDir can append to it directly.
     */
    public static String gBaseDir = Environment.getExternalStorageDirectory() + File.separator + "mimoji" + File.separator;

    /**
     * Shared by giraffe, songshu, yang and poop for both scale and Y offset, and by robot for
     * scale only.
     */
    private float shangTangScale = 1.5f;
    private float shangTangYOffset = -0.05f;

    public static ModelConfig instance() {
        if (gInstance == null) {
            synchronized (ModelConfig.class) {
                if (gInstance == null) {
                    // Built and filled in a local variable and assigned only afterwards, so no
                    // thread sees a config whose list is still empty or half filled.
                    ModelConfig config = new ModelConfig();
                    config.init();
                    gInstance = config;
                }
            }
        }
        return gInstance;
    }

    /**
     * Call order here is index order: mitu is index 0, which initSdk selects, and poop is index 11
     * of the 12 entries. Reordering changes which model each index means, and every entry is
     * created with lighting off.
     */
    private void init() {
        settings = new ArrayList<ModelSetting>();

        createMituSetting(R.drawable.icon_model_mitu, false);

        createPigSetting(R.drawable.icon_model_zhu, false);

        createFoxSetting(R.drawable.icon_model_huli, false);

        createXiongMaoSetting(R.drawable.icon_model_xiongmao, false);

        createMonkeySetting(R.drawable.icon_model_houzi, false);

        createDinosaurSetting(R.drawable.icon_model_konglong, false);

        createFishSetting(R.drawable.icon_model_fish, false);

        createGiraffeSetting(R.drawable.icon_model_lu, false);

        createRobotSetting(R.drawable.icon_model_robot, false);

        createSongshuSetting(R.drawable.icon_model_mao, false);

        createYangSetting(R.drawable.icon_model_yang, false);

        createPoopSetting(R.drawable.icon_model_poop, false);
    }

    public int getModelCount() {
        return  settings.size();
    }

    public ModelSetting getSettingAtIndex(int index) {
        // Out-of-range indexes, negatives included, return null instead of throwing;
        // setCurrentModel tests for that null.
        if (index >= 0 && index < settings.size()) {
            return settings.get(index);
        }
        return null;
    }

    private void createMituSetting(int  icon, boolean openLighting) {
        // With lighting off, the default texture.jpg and 00.mtl are replaced by no-light files;
        // with lighting on, the constructor defaults would stay.
        ModelSetting setting = new ModelSetting("mitu", 3, openLighting);
        setting.iconResId = icon;
        if (!openLighting) {
            String [] texturePaths = new String[1];
            texturePaths[0] = setting.getDir() + "texture_nolight.jpg";
            setting.textureImgs = texturePaths;

            setting.mtlFilePath = setting.getDir() + "00_nolight.mtl";
        }
        addModelSetting(setting);
    }

    private void createXiongMaoSetting(int  icon, boolean openLighting) {
        // Only the size differs from the defaults: 1.45 instead of 1.4.
        ModelSetting setting = new ModelSetting("xiongmao", 3, openLighting);
        setting.iconResId = icon;
        setting.modelSize = 1.45f;
        addModelSetting(setting);
    }

    private void createPigSetting(int  icon, boolean openLighting) {
        // Keeps every constructor default: 00.obj, model.bs, texture.jpg, 00.mtl, size 1.4 and
        // offset (0, -0.08, 0).
        ModelSetting setting = new ModelSetting("pig", 3, openLighting);
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createMonkeySetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("monkey", 3, openLighting);
        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "texture.jpg";
        texturePaths[1] = setting.getDir() + "eye.jpg";
        setting.textureImgs = texturePaths;
        String [] lefteyepath = new String[1];
        String [] righteyepath  = new String[1];
        lefteyepath[0] =  setting.getDir() + "left_eye.fbx";
        righteyepath[0] = setting.getDir() + "right_eye.fbx";
        // Two eye meshes, left then right by file name; the one-element arrays serve only to build
        // this pair.
        setting.eyeFbxFilePath = new String[]{lefteyepath[0], righteyepath[0]};
        // Six floats read as two x, y, z triples that differ only in the sign of x.
        setting.eyePosition = new float[]{-0.0292415f, 0.0256065f, 0.0122985f, 0.029241f, 0.0256065f, 0.0122985f};

        // Lowers the model by 0.06 instead of the default 0.08 and enlarges it to 1.7.
        setting.modelTranslate = new float[]{0.0f, -0.06f, 0.0f};
        setting.modelSize = 1.7f;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createFoxSetting(int  icon, boolean openLighting) {
        // Like pig, this uses only constructor defaults.
        ModelSetting setting = new ModelSetting("fox", 3, openLighting);
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void addModelSetting(ModelSetting setting) {
        settings.add(setting);
    }

    private void createDinosaurSetting(int  icon, boolean openLighting) {
        // From here on the settings use version 1, so their folders are <name>/1/ under gBaseDir,
        // while the first five models use version 3.
        ModelSetting setting = new ModelSetting("dinosaur", 1, openLighting);
        String[] texturePaths = new String[2];
        // Replaces the single default texture with a two-file array of _diff and _spe images, as
        // the later models do too.
        texturePaths[0] = setting.getDir() + "dinosaur_diff.jpg";
        texturePaths[1] = setting.getDir() + "dinosaur_spe.jpg";
        setting.textureImgs = texturePaths;

        String [] eyepath = new String[1];
        eyepath[0] =  setting.getDir() + "eye_left.fbx";
        setting.eyeFbxFilePath =  new String[]{eyepath[0]};
        setting.eyePosition = new float[]{-0.056f, 0.072f, 0.009f, 0.056f, 0.072f, 0.009f};

        setting.modelTranslate = new float[]{0.0f, -0.04f, 0.0f};
        setting.modelSize = 1.4f;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createFishSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("fish", 1, openLighting);

        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "fish_diff.jpg";
        texturePaths[1] = setting.getDir() + "fish_spe.jpg";
        setting.textureImgs = texturePaths;

        String [] eyepath = new String[1];
        eyepath[0] =  setting.getDir() + "fish_eye_left.fbx";
        setting.eyeFbxFilePath =  new String[]{eyepath[0]};
        setting.eyePosition = new float[]{-0.045f, 0.091f, 0.068f, 0.045f, 0.091f, 0.068f};

        setting.modelTranslate = new float[]{0.0f, -0.06f, 0.0f};
        setting.modelSize = 1.45f;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createGiraffeSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("giraffe", 1, openLighting);

        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "giraffe_diff.jpg";
        texturePaths[1] = setting.getDir() + "giraffe_spe.jpg";
        setting.textureImgs = texturePaths;

        String [] eyepath = new String[1];
        eyepath[0] =  setting.getDir() + "giraffe_lefteye.fbx";
        setting.eyeFbxFilePath =  new String[]{eyepath[0]};
        setting.eyePosition = new float[]{-0.049f, 0.091f, -0.021f, 0.049f, 0.091f, -0.021f};

        // Uses the shared fields, so changing shangTangYOffset or shangTangScale moves this model
        // together with songshu, yang and poop.
        setting.modelTranslate = new float[]{0.0f, shangTangYOffset, 0.0f};
         setting.modelSize = shangTangScale;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createRobotSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("robot", 1, openLighting);

        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "robot2_diff.jpg";
        texturePaths[1] = setting.getDir() + "robot2_eye.jpg";
        setting.textureImgs = texturePaths;

        String [] eyepath = new String[1];
        eyepath[0] =  setting.getDir() + "eye_left.fbx";
        setting.eyeFbxFilePath =  new String[]{eyepath[0]};
        setting.eyePosition = new float[]{-0.047f, 0.070f, 0.027f, 0.047f, 0.070f, 0.027f};

        setting.modelTranslate = new float[]{0.0f, -0.06f, 0.0f};
         // Takes the shared scale but keeps its own -0.06 offset.
         setting.modelSize = shangTangScale;
        setting.iconResId = icon;

        // Replaces the default 00.obj mesh with an FBX file; poop does the same.
        setting.fbxFilePath = setting.getDir() + "robot.FBX";

        addModelSetting(setting);
    }

    private void createSongshuSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("songshu", 1, openLighting);

        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "songshu_diff.jpg";
        texturePaths[1] = setting.getDir() + "songshu_spe.jpg";
        setting.textureImgs = texturePaths;

        String [] lefteyepath = new String[1];
        String [] righteyepath  = new String[1];
        lefteyepath[0] =  setting.getDir() + "songshu_eyeleft.fbx";
        righteyepath[0] = setting.getDir() + "songshu_eyeright.fbx";
        setting.eyeFbxFilePath =  new String[]{lefteyepath[0], righteyepath[0]};
        setting.eyePosition = new float[]{-0.050f, 0.050f, -0.007f, 0.050f, 0.050f, -0.007f};

        setting.modelTranslate = new float[]{0.0f, shangTangYOffset, 0.0f};
         setting.modelSize = shangTangScale;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createYangSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("yang", 1, openLighting);

        String[] texturePaths = new String[2];
        texturePaths[0] = setting.getDir() + "yang.diff.jpg";
        texturePaths[1] = setting.getDir() + "yang.spe.jpg";
        setting.textureImgs = texturePaths;

        String [] lefteyepath = new String[1];
        String [] righteyepath  = new String[1];
        lefteyepath[0] =  setting.getDir() + "yang_eyeleft.fbx";
        righteyepath[0] = setting.getDir() + "yang_eyeright.fbx";
        setting.eyeFbxFilePath =  new String[]{lefteyepath[0], righteyepath[0]};
        setting.eyePosition = new float[]{-0.048f, 0.029f, 0.005f, 0.048f, 0.029f, 0.005f};

        setting.modelTranslate = new float[]{0.0f, shangTangYOffset, 0.0f};
         setting.modelSize = shangTangScale;
        setting.iconResId = icon;
        addModelSetting(setting);
    }

    private void createPoopSetting(int  icon, boolean openLighting) {
        ModelSetting setting = new ModelSetting("poop", 1, openLighting);

        String[] texturePaths = new String[1];
        texturePaths[0] = setting.getDir() + "poop_01_d.jpg";
        setting.textureImgs = texturePaths;

        // No eye meshes or eye positions are set, so both stay null as the constructor and field
        // defaults leave them.
        setting.modelTranslate = new float[]{0.0f, shangTangYOffset, 0.0f};
        setting.modelSize = shangTangScale;
        setting.iconResId = icon;

        setting.fbxFilePath = setting.getDir() + "poop.FBX";

        addModelSetting(setting);
    }

    /**
     * Plain mutable holder whose public fields ModelConfig sets directly after construction, with
     * no validation.
     */
    public static class ModelSetting {
        /**
         * name and version are assigned before any getDir call because every default path is built
         * from them; for example, name pig and version 3 give gBaseDir + pig/3/model.bs.
         */
        ModelSetting(String name, int version, boolean lighting) {
            this.name = name;
            this.version = version;
            bsFilePath =  getDir() + "model.bs";
            fbxFilePath = getDir() + "00.obj";
            eyeFbxFilePath = null;
            eyeMoveMode = 0;
            textureImgs = new String[1];
            textureImgs[0] = getDir() + "texture.jpg";
            modelSize = 1.4f;
            mtlFilePath = getDir() + "00.mtl";
            // eyeMoveMode, blendType and blendStep keep these defaults for every model built in
            // ModelConfig.
            blendType = -1;
            blendStep = 0.0f;
            openLighting = lighting;
            modelTranslate = new float[]{0.0f, -0.08f, 0.0f};
        }

        public String name;
        public String[] changeSkinLists;
        public int version;
        public String bsFilePath;
        public String fbxFilePath;
        public String[] eyeFbxFilePath;
        public String[] textureImgs;
        public float[] eyePosition;
        public float modelSize;
        public String mtlFilePath;
        public int eyeMoveMode;
        public int blendType;
        public float blendStep;
        public boolean openLighting;
        public int iconResId;
        public float[] modelTranslate;

        public String getDir() {
            // Versioned folder, for example gBaseDir + fish/1/ for fish at version 1; every path
            // field built here points inside it.
            return gBaseDir + name + File.separator + version + File.separator;
        }

        public String getTempDir() {
            // Staging folder beside it, for example gBaseDir + fish/temp_1/, which initSdk fills
            // first and renames to getDir() once the copy succeeds.
            return gBaseDir + name + File.separator + "temp_" + version + File.separator;
        }

        /**
         * Checks only that the versioned folder exists, not that its files are complete.
         */
        public boolean isFolderExisted() {
            File folder = new File(getDir());
            return folder.exists();
        }

        public void removeParentFolder() {
            // Deletes the whole <name> folder, including any temp_ folder and any other version's
            // folder left from before.
            File folder =  new File(gBaseDir + name); //父文件夹
            FileUtils.deleteDirWithFile(folder);
        }
    }

}
