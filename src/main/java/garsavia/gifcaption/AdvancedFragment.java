/*
 * Settings screen for caption options: a seek bar sets the text size, and two spinners pick
 * positions in VisualEffects.effects and TextEffects.effects. All controls read and write one
 * shared Advanced object. LoadSettings must have filled that object before onCreateView runs,
 * because view setup reads it to position the controls. Every change writes the new value into the
 * object, refreshes the size label and serializes the whole object to the app-private file
 * "advanced.ini" through the attached MainActivity. onAttach stores that activity and reports
 * section 2 to it.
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

public class AdvancedFragment extends Fragment {


    MainActivity mMainActivity = null;
    SeekBar seekbar_text_size = null;
    TextView text_text_size = null;
    Spinner spinner_apply_effect = null;
    TextView text_effect = null;
    Spinner spinner_text_effect = null;

    /**
     * Null until LoadSettings runs; afterwards every listener mutates this single instance and
     * SaveSettings writes it whole.
     */
    Advanced advanced = null;


    /**
     * Restores the object with Java deserialization. Any exception, such as a missing file, an
     * incompatible class or a corrupt stream, falls back to a fresh Advanced with its defaults
     * (size 10, visual 0, text 1). It takes a Context argument rather than using mMainActivity, so
     * it does not depend on onAttach having run.
     */
    public void LoadSettings(Context context) {
        try (FileInputStream fis = context.openFileInput("advanced.ini");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            advanced = (Advanced) is.readObject();

            Log.d("GIF/SettingsRead", "text_size " + advanced.text_size);

        } catch (Exception e) {
            Log.e("GIF", "Cannot read advanced settings file: " + e.toString());
            advanced = new Advanced();
        }

    }

    /**
     * Overwrites the whole file on each call and depends on mMainActivity set in onAttach. On
     * failure it only logs, so the in-memory values stay changed but are not persisted.
     */
    public void SaveSettings() {
        try {
            FileOutputStream fos = mMainActivity.openFileOutput("advanced.ini", mMainActivity.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(advanced);
            os.close();
            fos.close();

            Log.d("GIF/SettingsWrite", "text_size " + advanced.text_size);
        } catch (Exception e) {
            Log.e("GIF", "Cannot write advanced settings file: " + e.toString());
        }

    }

    public void UpdateTextViews() {

        text_text_size.setText("Text size: " + advanced.text_size);
        // The preview size is offset by 14, so the seek bar range 0..20 shows as 14..34. For
        // example, the default text_size 10 displays at 24.
        text_text_size.setTextSize(advanced.text_size + 14);

    }


    public void setSpinnerItems() {

        ArrayAdapter<String> dataAdapter;
        // The adapter is built from the shared static array, so a spinner position is an index
        // into VisualEffects.effects, and that index is what gets stored.
        dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, VisualEffects.effects);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_list);
        spinner_apply_effect.setAdapter(dataAdapter);
        spinner_apply_effect.setSelection(advanced.visual_effect);


        ArrayAdapter<String> text_effects_dataAdapter;
        text_effects_dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, TextEffects.effects);
        text_effects_dataAdapter.setDropDownViewResource(R.layout.spinner_item_list);
        spinner_text_effect.setAdapter(text_effects_dataAdapter);
        spinner_text_effect.setSelection(advanced.text_effect);


    }


    public void setupAds(View rootView){

        AdView mAdViewTop = (AdView) rootView.findViewById(R.id.ad_view_top);
        AdRequest adRequest = new AdRequest.Builder().addKeyword("video").addKeyword("multimedia").build();
        mAdViewTop.loadAd(adRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.advanced_fragment, container, false);

        seekbar_text_size = (SeekBar) rootView.findViewById(R.id.seekbar_text_size);
        text_text_size = (TextView) rootView.findViewById(R.id.text_text_size);
        text_effect = (TextView) rootView.findViewById(R.id.text_effect);
        spinner_apply_effect = (Spinner) rootView.findViewById(R.id.spinner_apply_effect);
        spinner_text_effect = (Spinner) rootView.findViewById(R.id.spinner_text_effct);

        setupAds(rootView);

        setSpinnerItems();

        // The selected position is stored as-is in visual_effect; no name is saved, so the index
        // only stays meaningful while the array order is unchanged.
        spinner_apply_effect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                advanced.visual_effect = position;
                UpdateTextViews();
                SaveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_text_effect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Likewise, text_effect stores the raw position in TextEffects.effects.
                advanced.text_effect = position;
                UpdateTextViews();
                SaveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The range is set before the progress so a stored value is shown within 0..20. The
        // listener is attached after setProgress, so restoring the value does not trigger a save.
        seekbar_text_size.setMax(20);
        seekbar_text_size.setProgress(advanced.text_size);
        seekbar_text_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // fromUser is ignored, and each intermediate step of a drag rewrites the settings
                // file.
                advanced.text_size = progress;
                UpdateTextViews();
                SaveSettings();
            }
        });


        // Shows the initial label for the loaded size, since no listener has fired yet.
        UpdateTextViews();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mMainActivity = ((MainActivity) activity);
        mMainActivity.onSectionAttached(2);
    }
}
