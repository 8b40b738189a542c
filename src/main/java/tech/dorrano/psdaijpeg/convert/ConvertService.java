/*
 * Runs a batch of image conversions on a fixed thread pool and reports progress through one
 * notification and app broadcasts. A bound client gets the service through LocalBinder and calls
 * startConversion, which clears the result lists, counts the batch, posts the first notification
 * and submits one ConvertTask per path. Each task reads its file with ImageMagick, optionally
 * scales it, writes it either through ImageMagick or through Bitmap compression, and records the
 * outcome. It then raises the finished count and calls reportProgress. When the finished count
 * reaches the total, reportProgress posts a final notification, broadcasts TASK_COMPLETE with
 * counts and failure lists, logs analytics and zeroes the three counters for the next batch.
 */
package tech.dorrano.psdaijpeg.convert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.util.MagickBitmap;

import tech.dorrano.psdaijpeg.MainActivity;
import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.util.AppUtils;

public class ConvertService extends Service {
    PsdAiJpeg app;
    /**
     * Percentage taken off image quality for Bitmap output: the quality passed to compress is 100
     * minus this value.
     */
    public int compression;
    /**
     * The three counters are guarded by the service's own monitor through the synchronized
     * accessors below, not by progressLock.
     */
    private int totalCount = 0;
    private int finishedCount = 0;
    /**
     * Held while a task raises the finished count and reports, so the completion check in
     * reportProgress runs once per finish, in order.
     */
    private Object progressLock = new Object();
    /**
     * Guards the result lists that several pool threads append to.
     */
    private Object resultLock = new Object();
    private int successCount = 0;
    private String format;
    private ExecutorService executor;
    private int threadCount;
    private ArrayList<String> files = new ArrayList<>();
    private Notification notification;
    NotificationManager notificationManager;
    private ArrayList<String> failedUploads = new ArrayList<>();
    private ArrayList<String> failedDownloads = new ArrayList<>();
    private ArrayList<String> failedConverts = new ArrayList<>();
    private ArrayList<String> convertedList = new ArrayList<>();
    private LocalBinder binder = new LocalBinder();
    String channelId = "default_channel_id";
    String channelName;
    /**
     * Copies of the counts taken just before the counters are reset at the end of a batch.
     */
    int finishedSnapshot = 1;
    int successSnapshot = 0;
    /**
     * Rebuilt at batch end from the deduplicated failed inputs, one file name per line.
     */
    StringBuilder failedNames = new StringBuilder();
    /**
     * Set only when every finished task succeeded and at least one did.
     */
    boolean finished = false;
    /**
     * Scale as a percentage of the original size; 100 keeps the size unchanged.
     */
    private Double resize;
    boolean rewarded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (PsdAiJpeg) getApplication();
        // The pool gets at most four threads, for example 8 cores give 4 and 2 cores give 2.
        threadCount = Runtime.getRuntime().availableProcessors();
        if(threadCount >= 4){
            threadCount = 4;
        }
        executor = Executors.newFixedThreadPool(threadCount);
        channelName = getString(R.string.converting);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work arrives through startConversion on the bound instance, so the system is not asked
        // to recreate the service after it is killed.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones; with the field nulled,
        // startConversion's null check skips submitting.
        if(executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdown();
                executor = null;
            }
        }
        super.onDestroy();
    }

    public final class LocalBinder extends Binder {
        public ConvertService getService() {
            return ConvertService.this;
        }
    }

    public final void startConversion(ArrayList<String> files, String format, int compression, Double resize)
    {
        // Set before any task is submitted: the tasks report through it at once.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        failedConverts.clear();
        failedDownloads.clear();
        failedUploads.clear();
        convertedList.clear();
        this.resize = resize;
        this.compression = compression;
        // The reward state is captured per batch; the completion block clears app.rewarded after a
        // fully successful batch.
        rewarded = app.rewarded;
        finished = false;
        this.format = format;
        this.files.clear();
        if(files!= null && files.size() > 0) {
            this.files.addAll(files);
        }

        // The whole batch is counted, and its first notification posted, before any task runs,
        // so no task reports the end early and no task's report is replaced by this one.
        for(String file: this.files)
        {
            // With an empty list the total stays 0, no task runs and reportProgress is never
            // reached, so the 0/0 notification stays posted.
            incrementTotalCount();
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.enableLights(true);
            chan.setLightColor(Color.RED);
            chan.enableVibration(true);
            chan.setVibrationPattern(new long[]{100});
            notificationManager.createNotificationChannel(chan);
        }
        updateNotification("");
        // Every progress and final notification uses id 101, so each one replaces the previous
        // one.
        notificationManager.notify(101,notification);

        if(executor != null)
        {
            for(String file: this.files)
            {
                // Each task gets its own copies of the settings, but all tasks share the counters
                // and result lists.
                executor.submit(new ConvertTask(file, format, compression, resize));
            }
            Bundle bundle = new Bundle();
            bundle.putInt("files", this.files.size());
            bundle.putString("formats", format);
            for (final String file: this.files
                 ) {
                // The same key is rewritten on each pass, so the bundle keeps only the last file's
                // pairing, for example "ai > jpeg" after "a.psd" and "b.ai".
                bundle.putString("pairing", AppUtils.getExtension(file).toLowerCase() + " > " + format);
            }
            bundle.putInt("to_create", getTotalCount());
            bundle.putInt("resize", resize.intValue());
            bundle.putInt("compression", compression);
            app.analytics.logEvent("Convert_submitted", bundle);
        }

    }

    /**
     * Only builds the notification into the field; callers post it with id 101. The title reads,
     * for example, "Converted  2/5" from the current success and total counts.
     */
    private void updateNotification(String desc) {
        String title = getString(R.string.converted) + "  " + getSuccessCount() + "/" + getTotalCount();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_action_convert)
                        .setContentTitle(getString(R.string.app_name));
        mBuilder.setChannelId(channelId);

        mBuilder.setVibrate(new long[]{100});

        // use a high priority for your notification
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        notification = mBuilder
                .setAutoCancel(false)
                .setContentText(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(title + '\n' + desc))
                .build();

    }

    /**
     * These accessors lock the service instance; reportProgress calls them while it also holds
     * progressLock.
     */
    private synchronized int getSuccessCount() {
        return successCount;
    }

    private synchronized void resetSuccessCount() {
        successCount = 0;
    }

    private synchronized void incrementSuccessCount() {
        successCount++;
    }

    private synchronized int getFinishedCount() {
        return finishedCount;
    }

    private synchronized void resetFinishedCount() {
        finishedCount = 0;
    }

    private synchronized void incrementFinishedCount() {
        finishedCount++;
    }

    private synchronized int getTotalCount()
    {
        return totalCount;
    }

    private synchronized void resetTotalCount()
    {
        totalCount = 0;
    }

    private synchronized void incrementTotalCount()
    {
        totalCount++;
    }

    /**
     * Rounds to the nearest pixel: 50 percent of 1000 gives 500, and 50 percent of 333 gives
     * 166.5, which rounds to 167.
     */
    private static int percentOf(int value, double percent) {
        return (int) Math.round((percent / 100) * value);
    }

    /**
     * Asks the media scanner to index a written output so that other apps can see it; the callback
     * only logs the path and URI.
     */
    private void scanFile(String path) {

        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * One conversion of one input path, run on the pool; its settings are fixed when it is
     * submitted.
     */
    final class ConvertTask implements Runnable  {
        private String path;
        private String format;
        private int compression;
        private Double resize;

        public ConvertTask(String path, String format, int compression, double resize) {
            this.path = path;
            this.format = format;
            this.compression = compression;
            this.resize = resize;
        }

        @Override

        public final void run() {
            FirebasePerformance.getInstance();
            Trace myTrace = FirebasePerformance.a("offline_conversion");
            myTrace.start();
            MagickImage image = null;
            FileOutputStream fos = null;
            try {
                // If reading fails, image stays null, so its first use below throws and the catch
                // records the input as a failed conversion.
                image = new MagickImage(new ImageInfo(path));
                AppUtils.logStringEvent("Converting", "Read_Success", AppUtils.getExtension(path), app);
            } catch (MagickException e) {
                Log.e("Error: ", e.getMessage());
                AppUtils.logStringEvent("Converting", "Read_Failed", AppUtils.getExtension(path), app);
            }
            String result;
            String status = "\n" + getString(R.string.offline_converting) + " " + AppUtils.getFileName(path) + " >> " + format;
            // The output is the input's base name with the chosen format in app.outputFolder, for
            // example "a.psd" to jpeg gives "a.jpeg". Inputs that share a base name map to the
            // same output path.
            String outputPath = app.outputFolder + "/" + AppUtils.getBaseName(path) + "." + format;
            // Posts an "in progress" line for this file without touching the finished count, so
            // this report never completes the batch.
            reportProgress(status);
            try {
                // Scaling is skipped only when the percentage is exactly 100.
                if (resize != 100) {

                    int newWidth = percentOf(image.getWidth(), resize);
                    int newHeight = percentOf(image.getHeight(), resize);

                    image = image.scaleImage(newWidth, newHeight);

                }
                // psd and ai output is written by ImageMagick itself, and writeImage's boolean
                // result decides success.
                if (format.equals("psd") || format.equals("ai")) {
                    image.setFileName(outputPath);
                    if (image.writeImage(new ImageInfo(outputPath))) {
                        scanFile(outputPath);
                        synchronized (resultLock) {
                            result = getString(R.string.converted) + " " + AppUtils.getFileName(path) + " >> " + format;
                            convertedList.add(outputPath);
                        }

                        incrementSuccessCount();
                    } else {
                        synchronized (resultLock) {
                            failedConverts.add(path);
                        }
                        result = getString(R.string.failedtoconvert) + " " + AppUtils.getFileName(path) + " >> " + format;
                    }

                } else {
                    // Any format other than jpeg, png or webp falls back to JPEG data written
                    // under the chosen extension.
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                    if (format.equals("jpeg")) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                    } else if (format.equals("png")) {
                        compressFormat = Bitmap.CompressFormat.PNG;
                    } else if (format.equals("webp")) {
                        compressFormat = Bitmap.CompressFormat.WEBP;
                    }

                    fos = new FileOutputStream(outputPath);

                    // For example compression 20 gives quality 80. PNG ignores the quality value
                    // because it is lossless. The stream is closed on both branches before the
                    // outcome is recorded.
                    if (MagickBitmap.ToBitmap(image).compress(compressFormat, 100 - compression, fos)) {
                        fos.close();
                        scanFile(outputPath);
                        synchronized (resultLock) {
                            result = getString(R.string.converted) + " " + AppUtils.getFileName(path) + " >> " + format;
                            convertedList.add(outputPath);
                        }
                        incrementSuccessCount();
                        AppUtils.logStringEvent("Converting", "Offline_Convert", AppUtils.getExtension(path), app);
                    } else {
                        fos.close();
                        synchronized (resultLock) {
                            failedConverts.add(path);
                        }
                        result = getString(R.string.failedtoconvert) + " " + AppUtils.getFileName(path) + " >> " + format;
                    }
                }
            } catch (Throwable e) {
                Log.e("Error: ", e.getMessage());
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                synchronized (resultLock) {
                    failedConverts.add(path);
                }
                result = getString(R.string.failedtoconvert) + " " + AppUtils.getFileName(path) + " >> " + format;
            }
            // The increment and the report share one lock hold. Otherwise, two last tasks could
            // both increment first, and then both would see finished equal to total and run the
            // completion block twice.
            synchronized (progressLock) {
                incrementFinishedCount();
                reportProgress(result);
            }
            myTrace.stop();
        }
    }

    /**
     * Called from pool threads. progressLock is reentrant, so tasks that already hold it enter
     * again. The UPDATE_UI broadcast carries the message with the success and total counts.
     */
    private void reportProgress(String progress)
    {
        synchronized (progressLock) {
            updateNotification(progress);
            notificationManager.notify(101,notification);
            Intent localIntent = new Intent("tech.dorrano.psdaijpeg.UPDATE_UI");
            localIntent.putExtra("progress", progress);
            localIntent.putExtra("count", getSuccessCount());
            localIntent.putExtra("tcount", getTotalCount());
            sendBroadcast(localIntent);

            // Entered once per batch, after the report of the task that brings the finished count
            // up to the total.
            if (getFinishedCount() == getTotalCount()) {

                Intent goBackIntent = new Intent(ConvertService.this, MainActivity.class);
                goBackIntent.putExtra("notificationTapped", true);

                successSnapshot = getSuccessCount();
                finishedSnapshot = getFinishedCount();

                goBackIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                goBackIntent.setAction(Intent.ACTION_MAIN);
                goBackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                PendingIntent backIntent = PendingIntent.getActivity(getApplicationContext(), 0, goBackIntent, 0);

                ArrayList<String> failedInputs = new ArrayList<>();

                // The failure summary is built only when some input did not succeed. Duplicate
                // paths are removed first, and only file names are listed.
                if (getSuccessCount() != getTotalCount()) {
                    failedNames = new StringBuilder();

                    failedInputs.addAll(uniqueItems(failedConverts));
                    failedInputs.addAll(uniqueItems(failedDownloads));
                    failedInputs.addAll(uniqueItems(failedUploads));
                    String filename;
                    for (String failedInput : failedInputs
                    ) {
                        File file = new File(failedInput);
                        filename = file.getName();
                        failedNames.append(filename + '\n');
                    }
                }

                // Shows a check icon when no failures were collected and a problem icon otherwise.
                int icon = failedInputs.isEmpty() ? R.drawable.ic_action_check : R.drawable.ic_action_problem;

                stopForeground(true);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setSmallIcon(icon)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.no_of_files) + " " + getSuccessCount() + "/" + getTotalCount());
                mBuilder.setContentIntent(backIntent);
                mBuilder.setChannelId(channelId);
                // use a high priority for your notification
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                // With at least one success, the text shows the count and the output folder, plus
                // the premium_expired message when all inputs succeeded on a rewarded batch. For
                // example 3/3 with a reward adds it, while 2/3 does not. With zero successes, the
                // text lists the failed names.
                int created = getSuccessCount();
                int total = getTotalCount();
                Notification mNotification =
                mBuilder.setStyle(
                        new NotificationCompat.BigTextStyle()
                                        .bigText(created > 0 ?
                                                getString(R.string.no_of_files) + " " + getSuccessCount() + "/" + getTotalCount() + "\n" +
                                                        getString(R.string.finished_message) + " " + app.outputFolder +
                                                        AppUtils.prependNewlinesIf(created == total && isRewarded(),
                                                                getString(R.string.premium_expired))
                                                : getString(R.string.no_of_files) + " " + getSuccessCount() + "/" + getTotalCount() + "\n" +
                                                getString(R.string.failedtoconvert) + ": " + failedNames.toString()))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{100, 100})
                        .build();


                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(101, mNotification);

                Intent completeIntent = new Intent("tech.dorrano.psdaijpeg.TASK_COMPLETE");
                completeIntent.putExtra("count", getSuccessCount());
                completeIntent.putExtra("tcount", getTotalCount());
                // Failure lists and the batch settings are attached only when some input failed or
                // nothing succeeded, so the receiver can offer a retry with the same settings.
                if (getSuccessCount() != getTotalCount() || getSuccessCount() <= 0) {
                    completeIntent.putStringArrayListExtra("failedUploads", uniqueItems(failedUploads));
                    completeIntent.putStringArrayListExtra("failedConverts", uniqueItems(failedConverts));
                    completeIntent.putStringArrayListExtra("failedDownloads", uniqueItems(failedDownloads));
                    completeIntent.putExtra("selectedFormat", format);
                    completeIntent.putExtra("compression", compression);
                    completeIntent.putExtra("resize", resize);
                }
                completeIntent.putStringArrayListExtra("convertedList", convertedList);
                completeIntent.putExtra("wasRewarded", rewarded);
                sendBroadcast(completeIntent);

                Bundle bundle = new Bundle();
                bundle.putInt("to_create", getTotalCount());
                bundle.putInt("created", getSuccessCount());
                bundle.putInt("failed_upload", failedUploads.size());
                bundle.putInt("failed_converts", failedConverts.size());
                bundle.putInt("failed_downloads", failedDownloads.size());
                app.analytics.logEvent("Convert_result", bundle);
                // Adds this batch's successes to the application's running total.
                app.convertedCount = app.convertedCount + getSuccessCount();

                // The failed inputs replace MainActivity's selection, and lastFormat receives
                // the format string.
                if (!failedInputs.isEmpty()) {
                    // This lets the main screen retry only the failed files with the same format.
                    MainActivity.lastFormat = format;
                    MainActivity.selectedFiles.clear();
                    MainActivity.selectedFiles.addAll(failedInputs);
                    Log.i("Result", "Some Failed");
                }
                // A batch counts as finished only when every finished task succeeded and at least
                // one did; only then is the reward state cleared.
                if (getSuccessCount() == getFinishedCount() && getSuccessCount() > 0) {
                    this.finished = true;
                    app.rewarded = false;
                }
                // Zeroes the counters so the next startConversion counts from scratch. The result
                // lists are cleared by startConversion instead, not here.
                resetTotalCount();
                resetSuccessCount();
                resetFinishedCount();
                failedInputs.clear();
            }
        }
    }

    /**
     * Removes duplicates through a HashSet, so order is not kept; for example ["a", "b", "a"]
     * gives "a" and "b" in any order.
     */
    private static ArrayList<String> uniqueItems(ArrayList<String> failedList)
    {
        ArrayList<String> newSet = new ArrayList<>();
        Set<String> tmpSet = new HashSet<String>();
        tmpSet.addAll(failedList);
        newSet.addAll(tmpSet);
        return newSet;
    }

    /**
     * Reads the reward flag captured at batch start under the service's monitor.
     */
    private synchronized boolean isRewarded() {return this.rewarded;}


}
