package tech.dorrano.psdaijpeg.convert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops ConvertService whenever any broadcast arrives; the incoming intent's action and extras are
 * ignored.
 */
public class ConversionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Build explicit intent using service class as parameter
    Class<ConvertService> serviceClass = ConvertService.class;
    intent = new Intent(context,serviceClass);
    // Stop service by sending build intent
    context.stopService(intent);

  }
}
