/*
 * Keeps one process-wide registrar that obtains a push registration ID from Google Cloud Messaging
 * on a background executor. It caches the ID in the app's SharedPreferences together with the app
 * version code, and reports results to registered listeners. When a freshly obtained ID differs
 * from the stored one, it marks a change as pending and queues, for each connected MpnClient, a
 * task that asks the server to switch to the new ID. All fields are guarded by the instance's
 * monitor; background tasks take that lock only around state updates and listener callbacks.
 */
package com.soldanor.ls_client;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

class MpnGCMRegistrar implements MpnRegistrar {
  /**
   * Created lazily in getInstance; the synchronized static method makes concurrent first calls
   * share a single instance.
   */
  private static MpnGCMRegistrar __registrar;
  
  public static synchronized MpnGCMRegistrar getInstance() {
    if (__registrar == null) {
      __registrar = new MpnGCMRegistrar();
    }
    return __registrar;
  }
  
  private static Logger mpnLogger = Logger.getLogger("com.soldanor.ls_client.mpn");
  
  /**
   * Preference keys, stored in a preferences file named after the app's package.
   */
  private static final String PREFS_APP_VERSION = "LS_app_version";
  private static final String PREFS_REG_ID = "LS_registration_id";
  
  private final ExecutorService _executor;
  private String _registrationId;
  private String _previousRegistrationId;
  private String _packageName;
  /**
   * Set when registration yields a changed ID; cleared by a successful change, by a
   * PushUserException during the change, or by a later registration that finds no change.
   */
  private boolean _pendingRegistrationIdChange;
  /**
   * Both sets are iterated while holding the instance lock, and add/remove are synchronized, so
   * they cannot change during a listener or client loop; adding the same object twice has no
   * effect.
   */
  private final Set<MpnRegistrationListener> _listeners;
  private final Set<MpnClient> _connectedClients;
  
  private MpnGCMRegistrar() {
    this._executor = ServerManager.createSingleThreadExecutor("Device Registration Thread");
    this._listeners = new HashSet<MpnRegistrationListener>();
    this._connectedClients = new HashSet<MpnClient>();
  }

@Override
public synchronized String getPreviousRegistrationId() {
	return _previousRegistrationId;
}

@Override
public synchronized String getRegistrationId() {
	return _registrationId;
}

@Override
public synchronized String getPackageName() {
	return _packageName;
}

@Override
public synchronized boolean isPendingRegistrationIdChange() {
	return _pendingRegistrationIdChange;
}
  
@Override
public synchronized void addListener(MpnRegistrationListener listener) {
  _listeners.add(listener);
}

@Override
public synchronized void removeListener(MpnRegistrationListener listener) {
 _listeners.remove(listener);
}

@Override
public synchronized void addConnectedClient(MpnClient client) {
 _connectedClients.add(client);
 // A newly connected client is at once queued for a change attempt, which returns early unless a
 // change is pending.
 changeRegistrationIdIfNeeded(client);
}

@Override
public synchronized void removeConnectedClient(MpnClient client) {
 _connectedClients.remove(client);
}
  
/**
 * Play Services availability is checked on the caller's thread and reported by exception;
 * everything else runs on the executor and is reported only through listeners.
 */
void register(final Context appContext, final String senderId) throws MpnRegistrationException {
  try {
    // If the Play Services library is not on the classpath, Class.forName throws, and this is
    // turned into an MpnRegistrationException before the class is used below.
    Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
  } catch (Exception e) {
    mpnLogger.finer("Exception while looking for Google Play Services: " + e.getMessage());
    throw new MpnRegistrationException("Couldn't check for availability of Google Play Services ");
  }
  int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
  if (resultCode != ConnectionResult.SUCCESS) {
    mpnLogger.finer("Google Play Services not avialable, result code: " + resultCode);
    throw new MpnRegistrationException("Google Play Services Not Available", resultCode);
  }
  _executor.execute(new Runnable() {
    public void run() {
      try {
        String packageName = appContext.getPackageName();
        int appVersion = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        boolean needsRegistration = false;
        // An empty string stands for "no stored ID".
        String registeredId = prefs.getString(PREFS_REG_ID, "");
        if (registeredId.length() > 0) {
          // The MIN_VALUE default makes any real version newer, so an ID stored without a version
          // forces re-registration. For example, appVersion 5 with stored 4 registers again;
          // stored 5 or 6 reuses the stored ID, since only a newer version triggers registration.
          int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
          if (appVersion > registeredVersion) {
            mpnLogger.finer("App version differs, new registration is needed");
            needsRegistration = true;
          }
        } else {
          mpnLogger.finer("No previous registration found");
          needsRegistration = true;
        }
        if (needsRegistration) {
          mpnLogger.finer("Registering on Google Cloud Messaging...");
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
          String registrationId = gcm.register(senderId);
          mpnLogger.finer("Registration ID obtained, storing...");
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(PREFS_REG_ID, registrationId);
          editor.putInt(PREFS_APP_VERSION, appVersion);
          // commit writes synchronously, so the preferences are saved before the new ID is
          // published to listeners.
          editor.commit();
          mpnLogger.finer("Registration ID stored");
          synchronized (MpnGCMRegistrar.this) {
            _packageName = packageName;
            _registrationId = registrationId;
            MpnRegistrationIdStatus status = MpnRegistrationIdStatus.FirstUse;
            // FirstUse when nothing was stored, NotChanged when GCM returns the stored ID, Changed
            // otherwise. For example, stored "a1" and new "b2" give Changed, with previous ID
            // "a1".
            if (registeredId.length() > 0) {
              if (registrationId.equals(registeredId)) {
                status = MpnRegistrationIdStatus.NotChanged;
              } else {
                status = MpnRegistrationIdStatus.Changed;
              }
            }
            if (status == MpnRegistrationIdStatus.Changed) {
              _previousRegistrationId = registeredId;
              _pendingRegistrationIdChange = true;
              for (MpnClient client: _connectedClients) {
                // Each task checks the pending flag first, so a task that runs after one client's
                // change has succeeded finds the flag cleared and returns.
                changeRegistrationIdIfNeeded(client);
              }
            } else {
              // A pending change from earlier is dropped here, because the current ID is either
              // new to the server or unchanged.
              _previousRegistrationId = null;
              _pendingRegistrationIdChange = false;
            }
            for (MpnRegistrationListener listener: _listeners) {
              listener.registrationSucceeded(registrationId, status);
            }
          }
        } else {
          // No network call on this path: the stored ID is reused and reported as NotChanged.
          synchronized (MpnGCMRegistrar.this) {
            _packageName = packageName;
            _registrationId = registeredId;
            _previousRegistrationId = null;
            _pendingRegistrationIdChange = false;
            for (MpnRegistrationListener listener: _listeners) {
              listener.registrationSucceeded(registeredId, MpnRegistrationIdStatus.NotChanged);
            }
          }
        }
      } catch (Exception e) {
        mpnLogger.log(Level.FINER, "Registration failed", e);
        synchronized (MpnGCMRegistrar.this) {
          for (MpnRegistrationListener listener: _listeners) {
            listener.registrationFailed(e);
          }
        }
      }
    }
  });
}
  
/**
 * The pending flag is checked under the lock, but the server call runs outside it, so the
 * registrar is not locked during the round trip.
 */
void changeRegistrationIdIfNeeded(final MpnClient client) {
	_executor.execute(new Runnable() {
	    public void run() {
	    	try {
	    		synchronized (MpnGCMRegistrar.this) {
	    			if (!_pendingRegistrationIdChange) {
	    				return;
	    			}
	    		}
	    		MpnRegistrationIdChangeInfo changeInfo = client.changeMpnRegistrationId();
	    		synchronized (MpnGCMRegistrar.this) {
	    			_previousRegistrationId = null;
	    			_pendingRegistrationIdChange = false;
	    			for (MpnRegistrationListener listener: _listeners) {
	    				listener.registrationIdChangeSucceeded(changeInfo);
	    			}
	    		}
	    	} catch (PushUserException pue) {
	    		// A user error clears the pending change, so it is not retried; any other
	    		// exception leaves it pending, so the next connected client added or the next
	    		// registration that detects a change queues another attempt.
	    		mpnLogger.log(Level.FINER, "Registration ID change failed", pue);
	    		synchronized (MpnGCMRegistrar.this) {
	    			_previousRegistrationId = null;
	    			_pendingRegistrationIdChange = false;
	    			for (MpnRegistrationListener listener: _listeners) {
	    				listener.registrationIdChangeFailed(pue);
	    			}
	    		}
	    	} catch (Exception e) {
	    		mpnLogger.log(Level.FINER, "Registration ID change failed", e);
	    		synchronized (MpnGCMRegistrar.this) {
	    			for (MpnRegistrationListener listener: _listeners) {
	    				listener.registrationIdChangeFailed(e);
	    			}
	    		}
	    	}
	    }
	  });
  }
}
