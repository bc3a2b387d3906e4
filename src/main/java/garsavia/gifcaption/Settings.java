/*
 * Serializable export options persisted by SettingsFragment; it stores raw slider positions and
 * derives a color count and a speed-based value from them.
 */
package garsavia.gifcaption;

import java.io.Serializable;

class Settings implements Serializable{

    enum OPTIMIZE_SIZE { ASK, ALWAYS, NEVER};

    int target_color_count=0;
    int target_image_quality=50;
    int target_animation_speed=99;
    OPTIMIZE_SIZE optimize_size = OPTIMIZE_SIZE.ASK;

    public int getColorCount(){

        // The color count is 2 raised to (position + 5): position 0 gives 32 and position 3 gives
        // 256.
        return (int) Math.pow(2, (target_color_count + 5));
    }

    public int getTarget_animation_speed(){

        // Uses integer division: 99 gives 100/100 = 1, 0 gives 100, and 2 gives 100/3 = 33.
        return 100/(target_animation_speed +1);
    }




    public Settings() {
        super();
    }

}
