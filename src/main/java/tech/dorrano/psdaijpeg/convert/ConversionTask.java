/*
 * Queues one conversion request as a Runnable and runs it once a ConvertService instance is
 * reachable. It runs at once when already connected, or later from onServiceConnected. Only the
 * latest request is kept, so a second convert before connection replaces the pending one. unbind
 * releases the connection and forgets the service, so the next convert binds again.
 */
package tech.dorrano.psdaijpeg.convert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import tech.dorrano.psdaijpeg.PsdAiJpeg;

/**
 * Starts and binds ConvertService and hands it a batch once connected. The service is started
 * as well as bound so that ConversionReceiver can stop it when the batch completes.
 */
public final class ConversionTask implements ServiceConnection {
    private final Context context;
    private ConvertService service;
    private boolean bound = false;
    private Runnable pending;

    public ConversionTask(Context context) {
        this.context = context;
    }

    public void convert(final ArrayList<String> files, final String format, final int compression, final Double resize) {
        // Creates the output folder ahead of the batch; when it already exists, mkdirs returns
        // false and nothing else happens.
        new File(((PsdAiJpeg) context.getApplicationContext()).outputFolder).mkdirs();
        pending = new Runnable() {
            @Override
            public void run() {
                service.startConversion(files, format, compression, resize);
            }
        };
        Intent intent = new Intent(context, ConvertService.class);
        context.startService(intent);
        if (service != null) {
            runPending();
        } else if (!bound) {
            // The bound flag prevents a second bind while one is still connecting. It records the
            // return value of bindService, so a failed bind leaves it false and the next convert
            // tries again.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void runPending() {
        // The field is cleared before the task runs, so a convert triggered from inside the task
        // cannot run the same request twice.
        Runnable task = pending;
        pending = null;
        if (task != null) {
            task.run();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ConvertService.LocalBinder) binder).getService();
        runPending();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void unbind() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }
}
