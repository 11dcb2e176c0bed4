package com.estimote.coresdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service's side of the Messenger protocol. A bound client sends MSG_REGISTER_CLIENT with its
 * reply Messenger in replyTo; observers then report to every registered client through this class.
 */
public class BeaconServiceMessenger {

  /** Client to service: register msg.replyTo for the callbacks. */
  public static final int MSG_REGISTER_CLIENT = 1;

  /** Service to client: the data Bundle holds the telemetry under EXTRA_TELEMETRY. */
  public static final int MSG_TELEMETRY = 2;

  public static final String EXTRA_TELEMETRY = "telemetry";

  // Written on the main thread, read on the scanning thread.
  private final List<Messenger> clients = new CopyOnWriteArrayList<>();

  private final Messenger incoming = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message msg) {
      if (msg.what == MSG_REGISTER_CLIENT && msg.replyTo != null) {
        clients.add(msg.replyTo);
      }
    }
  });

  IBinder getBinder() {
    return incoming.getBinder();
  }

  public void invokeTelemetryCallbacks(List<EstimoteTelemetry> telemetries) {
    Bundle data = new Bundle();
    data.putParcelableArrayList(EXTRA_TELEMETRY, new ArrayList<>(telemetries));
    send(MSG_TELEMETRY, data);
  }

  private void send(int what, Bundle data) {
    for (Messenger client : clients) {
      Message message = Message.obtain(null, what);
      message.setData(data);
      try {
        client.send(message);
      } catch (RemoteException e) {
        // The client's process is gone.
        clients.remove(client);
      }
    }
  }
}
