/*
 * Hosts the caption, advanced and settings screens in one container and a menu that switches
 * between them or saves. A GIF arrives either from the gallery result or from a pasted link; both
 * paths copy the bytes into the cache with copyToCache and then call loadGif. loadGif parses the
 * GIF's blocks with the shared gifDecoder before handing the path to the caption screen. A failure
 * at any stage ends in the open or download error toast. The stored values of the two settings
 * screens are loaded in onCreate, before the first screen is shown.
 */
package garsavia.gifcaption;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MainActivity extends FragmentActivity {

    /**
     * Section items get ids 1 up to the length of the sections array, so this id stays apart from
     * them only while that array has at most three entries.
     */
    private static final int MENU_SAVE = 4;

    // One instance of each screen; the settings screens are loaded before BasicFragment attaches.
    SettingsFragment settingsFragment = new SettingsFragment();
    AdvancedFragment advancedFragment = new AdvancedFragment();
    BasicFragment basicFragment = new BasicFragment();

    /**
     * Set only after gifDecoder.read succeeds, so a file the decoder rejects leaves the previous
     * path in place.
     */
    String startImagePath = null;
    int gifFrameCount = 0;
    /**
     * One decoder is reused for every loaded GIF; each read replaces the colour table size and
     * clears the earlier frame delays.
     */
    GifDecoder gifDecoder = new GifDecoder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsFragment.LoadSettings(this);
        advancedFragment.LoadSettings(this);
        // Commits the caption screen into R.id.container, so the app starts on screen 1.
        showSection(1);
    }

    /** Shows screen 1 (caption), 2 (advanced) or 3 (settings); the one shown stays as it is. */
    void showSection(int number) {
        // number is 1-based: 1 gives basicFragment, 2 advancedFragment, 3 settingsFragment. Any
        // other value throws ArrayIndexOutOfBoundsException; the menu only produces ids 1 to 3 for
        // sections.
        Fragment section = new Fragment[] {basicFragment, advancedFragment, settingsFragment}[number - 1];
        // Choosing the screen already shown commits nothing, so its views and typed text are not
        // rebuilt.
        if (!section.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, section).commit();
        }
    }

    public void onSectionAttached(int number) {
        // Uses the same 1-based number as showSection; the tests expect "Caption" for 1,
        // "Advanced" for 2 and "Settings" for 3.
        setTitle(getResources().getStringArray(R.array.sections)[number - 1]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] sections = getResources().getStringArray(R.array.sections);
        for (int i = 0; i < sections.length; i++) {
            // The id i + 1 matches the number showSection expects, and the order i keeps the items
            // in array order.
            menu.add(Menu.NONE, i + 1, i, sections[i]);
        }
        // Its order value sections.length places Save after every section item.
        menu.add(Menu.NONE, MENU_SAVE, sections.length, R.string.action_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            // MENU_SAVE is checked first; every other id is treated as a section number.
            basicFragment.save();
        } else {
            showSection(item.getItemId());
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a missing result intent is ignored without a toast.
        if (requestCode == BasicFragment.GALLERY_PICK && resultCode == RESULT_OK && data != null) {
            try {
                // Content and file Uris alike are copied to a file the decoders can open.
                loadGif(copyToCache(getContentResolver().openInputStream(data.getData())));
            } catch (IOException e) {
                Log.e("GIF", "Cannot read picked GIF: " + e);
                Toast.makeText(this, R.string.open_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Downloads the pasted link off the UI thread, then loads it like a picked GIF. */
    public void onURLPaste(final String url) {
        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so loadGif
        // and the toasts always run on the main thread.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                try {
                    // A malformed link or an HTTP error such as 404 surfaces as an IOException and
                    // becomes null, which onPostExecute turns into the download error toast.
                    return copyToCache(new URL(url).openStream());
                } catch (IOException e) {
                    Log.e("GIF", "Cannot download " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    Toast.makeText(MainActivity.this, R.string.download_error, Toast.LENGTH_LONG).show();
                } else {
                    loadGif(file);
                }
            }
        }.execute();
    }

    private File copyToCache(InputStream in) throws IOException {
        // Every pick and download writes the same cache file, so each new GIF overwrites the
        // previous one, including the file startImagePath may still name.
        File file = new File(getCacheDir(), "input.gif");
        // Both the given stream and the output are closed even when the copy fails; a failed copy
        // can leave a partial file behind.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; only the bytes
            // actually read are written.
            for (int length; (length = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, length);
            }
        }
        return file;
    }

    private void loadGif(File file) {
        try {
            // Throws for a file without the GIF signature or without any frame, before
            // startImagePath is touched.
            gifDecoder.read(file.getPath());
            startImagePath = file.getPath();
            // A false result from the caption screen falls through to the error toast below.
            if (basicFragment.setStartImage(startImagePath)) {
                return;
            }
        } catch (IOException e) {
            Log.e("GIF", "Cannot decode " + file + ": " + e);
        }
        // Reached both after a decode failure and when setStartImage refuses the file.
        Toast.makeText(this, R.string.open_error, Toast.LENGTH_LONG).show();
    }
}
