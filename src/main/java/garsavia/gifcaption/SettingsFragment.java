/*
 * Settings screen for export options. Three seek bars (animation speed, color count exponent,
 * image quality) and a spinner for the optimize-size policy all edit one shared Settings object.
 * Each change refreshes the labels where relevant and serializes the whole object to the
 * app-private file "settings.ini" through the attached MainActivity. LoadSettings must have filled
 * settings before onCreateView, which reads it to position every control. onAttach stores the host
 * activity and reports section 3.
 */
package garsavia.gifcaption;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment{

    /**
     * Null until LoadSettings; all listeners mutate this one instance.
     */
    Settings settings = null;
    MainActivity mMainActivity = null;
    SeekBar seekbar_target_color_count = null;
    SeekBar seekbar_target_image_quality = null;
    TextView text_target_color_count = null;
    TextView text_target_image_quality = null;
    SeekBar seekbar_target_animation_speed = null;
    TextView text_target_animation_speed = null;
    Spinner spinner_optimize_size = null;

    /**
     * Deserializes the saved object. On any exception, such as a missing or unreadable file, it
     * builds defaults instead.
     */
    public void LoadSettings(Context context) {
        try (FileInputStream fis = context.openFileInput("settings.ini");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            settings = (Settings) is.readObject();

            Log.d("GIF/SettingsRead", "target_color_count " + settings.getColorCount());
            Log.d("GIF/SettingsRead", "target_image_quality " + settings.target_image_quality);
            Log.d("GIF/SettingsRead", "target_image_quality " + settings.target_animation_speed);

        } catch (Exception e) {
            Log.e("GIF", "Cannot read settings file: " + e.toString());
            // These assignments repeat the Settings field initializers, so the fallback equals a
            // freshly constructed Settings.
            settings = new Settings();
            settings.target_color_count =0;
            settings.target_image_quality = 50;
            settings.target_animation_speed = 99;
            settings.optimize_size = Settings.OPTIMIZE_SIZE.ASK;
        }

    }

    /**
     * Rewrites the whole file on each change and needs mMainActivity from onAttach. Failures are
     * only logged, so memory and disk can diverge.
     */
    public void SaveSettings() {
        try {
            FileOutputStream fos = mMainActivity.openFileOutput("settings.ini", mMainActivity.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(settings);
            os.close();
            fos.close();

            Log.d("GIF/SettingsWrite", "target_color_count " + settings.target_color_count);
            Log.d("GIF/SettingsWrite", "target_image_quality " + settings.target_image_quality);
            Log.d("GIF/SettingsWrite", "target_image_quality " + settings.target_animation_speed);
        } catch (Exception e) {
            Log.e("GIF", "Cannot write settings file: " + e.toString());
        }

    }

    public void setSpinnerItems() {


        // The list order is the contract shared with the switch below and with onItemSelected:
        // position 0 is ASK, 1 is ALWAYS, 2 is NEVER.
        List<String> categories = new ArrayList<>();
        categories.add("Always ask");
        categories.add("Always optimize");
        categories.add("Never optimize");


        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, categories);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_list);
        spinner_optimize_size.setAdapter(dataAdapter);

        int spinnerposition=0;
        // Translates the stored enum into the spinner position using the same 0/1/2 mapping the
        // listener reverses.
        switch(settings.optimize_size){
            case ASK:
                spinnerposition=0;
                break;
            case ALWAYS:
                spinnerposition=1;
                break;
            case NEVER:
                spinnerposition=2;
                break;

        }

        spinner_optimize_size.setSelection(spinnerposition);
    }

    public void updateTextViews() {

        // Shows the derived count, not the slider position; progress 2 displays 128.
        text_target_color_count.setText("GIF color count: " + settings.getColorCount());
        text_target_image_quality.setText("GIF quality: " + settings.target_image_quality + "%");
        // Shows the stored value plus one as fps, so 0..99 reads as 1..100 fps. This is the same
        // +1 offset that getTarget_animation_speed divides 100 by.
        text_target_animation_speed.setText("Animation speed: " + (settings.target_animation_speed + 1) + " fps");

    }

    public void setupAds(View rootView){

        AdView mAdViewTop = (AdView) rootView.findViewById(R.id.ad_view_top);
        AdRequest adRequest = new AdRequest.Builder().addKeyword("social").addKeyword("media").build();
        mAdViewTop.loadAd(adRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        seekbar_target_color_count = (SeekBar) rootView.findViewById(R.id.seekbar_target_color_count);
        seekbar_target_image_quality = (SeekBar) rootView.findViewById(R.id.seekbar_target_image_quality);
        seekbar_target_animation_speed = (SeekBar) rootView.findViewById(R.id.seekbar_target_animation_speed);
        text_target_color_count = (TextView) rootView.findViewById(R.id.text_target_color_count);
        text_target_image_quality = (TextView) rootView.findViewById(R.id.text_target_image_quality);
        text_target_animation_speed = (TextView) rootView.findViewById(R.id.text_target_animation_speed);
        spinner_optimize_size = (Spinner) rootView.findViewById(R.id.spinner_optimize_size);

        // A maximum of 99 keeps target_animation_speed + 1 in 1..100, so the divisor in Settings
        // is never zero.
        seekbar_target_animation_speed.setMax(99);
        seekbar_target_animation_speed.setProgress(settings.target_animation_speed);
        seekbar_target_animation_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                settings.target_animation_speed = progress;
                updateTextViews();
                SaveSettings();
            }
        });
        // Positions 0..3 are exponents that getColorCount maps to 32, 64, 128 or 256 colors.
        seekbar_target_color_count.setMax(3);
        seekbar_target_color_count.setProgress(settings.target_color_count);
        seekbar_target_color_count.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                settings.target_color_count = progress;
                updateTextViews();
                SaveSettings();
            }
        });

        // Quality is stored directly as a percentage from 0 to 100.
        seekbar_target_image_quality.setMax(100);
        seekbar_target_image_quality.setProgress(settings.target_image_quality);
        seekbar_target_image_quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {


                settings.target_image_quality = progress;
                updateTextViews();
                SaveSettings();

            }
        });

        spinner_optimize_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // ASK is both the initial value and the default branch, so any unexpected position
                // falls back to asking.
                Settings.OPTIMIZE_SIZE optimizeSize= Settings.OPTIMIZE_SIZE.ASK;

                switch(position){
                    case 0:
                        optimizeSize= Settings.OPTIMIZE_SIZE.ASK;
                        break;
                    case 1:
                        optimizeSize= Settings.OPTIMIZE_SIZE.ALWAYS;
                        break;
                    case 2:
                        optimizeSize= Settings.OPTIMIZE_SIZE.NEVER;
                        break;
                    default:
                        optimizeSize= Settings.OPTIMIZE_SIZE.ASK;
                        break;

                }


                settings.optimize_size = optimizeSize;
               // No label depends on the policy, so only a save is needed here.
               SaveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Runs after all listeners are registered; setSpinnerItems then applies the stored
        // selection and updateTextViews fills the initial labels.
        setupAds(rootView);
        setSpinnerItems();
        updateTextViews();

        return rootView;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; SaveSettings relies on this reference.
        mMainActivity = ((MainActivity) activity);
        mMainActivity.onSectionAttached(3);
    }
}
