/*
 * Runs an ImageMagick convert off the UI thread that re-optimizes GIF layers with OptimizePlus and
 * reduces the palette, reading inputFile and writing outputFile. The caller passes the target
 * color count as the first execute argument. onPreExecute takes a partial wake lock and shows the
 * supplied dialog. doInBackground returns null on success or the exception message on failure.
 * onPostExecute then releases the lock, dismisses the dialog and sets mOptimizeOK, showing a toast
 * on error.
 */
package garsavia.gifcaption;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import magick.MagickImage;

public class OptimizeTask extends AsyncTask<Integer, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private String outputFile = null;
    private String inputFile = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Public result flag for callers. It stays false until onPostExecute receives a null error, so
     * it only means something after the task has finished.
     */
    public boolean mOptimizeOK=false;


    public OptimizeTask(Context context, String inputFile, String outputFile, ProgressDialog progressDialog) {
        this.context = context;
        this.outputFile = outputFile;
        this.inputFile = inputFile;
        this.mProgressDialog = progressDialog;
        mOptimizeOK=false;
    }

    @Override
    protected String doInBackground(Integer... colorCount) {

        MagickImage image;
        image = new MagickImage();

        String err = null;

        // Optimize output gif
        try {

            // Only colorCount[0] is used. For example, 64 produces "-colors 64", and the result is
            // written to outputFile rather than in place.
            String[] convertArgs = {"convert", inputFile, "-layers", "OptimizePlus", "-colors", Integer.toString(colorCount[0]), outputFile};
            image.convert(convertArgs);

            // The size is reported in whole kilobytes by integer division; a 1500-byte file logs
            // as 1 KB.
            Log.d("GIF", "Post-optimization: "+ new File(outputFile).length()/1024+" KB");
            Log.d("GIF", "Done optimization");
        } catch (Exception e1) {
            err = e1.getMessage();
            Log.e("GIF", "ImageMagick Exception: " + e1.getMessage());
            Log.e("GIF", "Fatal Error");

        }

        // A null return is the success signal that onPostExecute tests.
        return err;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during optimization
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // The lock is held from here until onPostExecute releases it, keeping the CPU running for
        // the whole conversion.
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Any progress update only switches the dialog to indeterminate mode; the progress values
        // are not shown.
        mProgressDialog.setIndeterminate(true);

    }

    @Override
    protected void onPostExecute(String err) {
        // Releases the wake lock acquired in onPreExecute; this runs on the UI thread after
        // doInBackground returns.
        mWakeLock.release();
        mProgressDialog.dismiss();


        if(err!=null){

            mOptimizeOK=false;
            Toast.makeText(context, "Optimization error: " + err, Toast.LENGTH_LONG).show();
        }else{

            mOptimizeOK=true;
        }
    }


}
