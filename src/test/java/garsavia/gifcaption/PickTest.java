/*
 * Exercises the two ways a GIF enters the app: picking a file through the chooser, and
 * long-pressing tap_to_add to paste a link from the clipboard. Links are served by a JDK
 * HttpServer on the loopback address. assertShown checks the screen after a good load against the
 * three-frame, 80-pixel-wide GIF from makeGif.
 */
package garsavia.gifcaption;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PickTest extends AppTestBase {

    @Test
    public void pickedGifIsShownAndNonGifRefused() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // The text file is copied into the cache and rejected by its header, so the open error
        // toast appears and tap_to_add stays visible.
        pick(text);
        assertEquals(activity.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.tap_to_add).getVisibility());

        File gif = makeGif();
        pick(gif);
        assertShown(gif);
    }

    @Test
    public void pasteLoadsLinkFromClipboard() throws Exception {
        view(R.id.tap_to_add).performLongClick();
        // An empty clipboard gives a toast without any download.
        assertEquals("Nothing to paste.", ShadowToast.getTextOfLatestToast());

        File gif = makeGif();
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // Port 0 lets the system choose a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/funny.gif", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // No context serves /missing.gif, so the server answers 404 and the download fails;
            // waitFor is needed because the download runs on a background thread.
            paste(base + "/missing.gif");
            waitFor(() -> activity.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));

            paste(base + "/funny.gif");
            waitFor(() -> view(R.id.image_view_layout).getVisibility() == View.VISIBLE);
            // startImagePath is the cache copy, whose size equals the served bytes.
            assertShown(new File(activity.startImagePath));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void resetReturnsToTapToAdd() throws Exception {
        pick(makeGif());
        view(R.id.button_restart).performClick();
        assertEquals(View.VISIBLE, view(R.id.tap_to_add).getVisibility());
        assertEquals(View.GONE, view(R.id.image_view_layout).getVisibility());
    }

    private void paste(String link) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        view(R.id.tap_to_add).performLongClick();
    }

    private void assertShown(File gif) {
        assertEquals(View.GONE, view(R.id.tap_to_add).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.image_view_layout).getVisibility());
        // Width 80 and a progress maximum of 3 match makeGif's three 80x60 frames.
        assertEquals(80, ((ImageView) view(R.id.image_view_pick)).getDrawable().getIntrinsicWidth());
        assertEquals("Size: " + gif.length() / 1024 + " kb", ((TextView) view(R.id.text_gif_size)).getText().toString());
        assertEquals(3, ((ProgressBar) view(R.id.gif_progress)).getMax());
    }
}
