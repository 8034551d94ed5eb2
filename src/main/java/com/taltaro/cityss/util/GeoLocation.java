/*
 * Keeps one shared location source that delivers position fixes from either the fused location
 * provider or the platform LocationManager, depending on the Provider chosen in initialize.
 * Callers must call initialize first, because it creates the client or manager and the callback
 * that connectOnStart and getLocation rely on. connectOnStart then registers for updates, and
 * disconnectOnStop removes them. Every fix, whether from the fused callback, the last-known lookup
 * or the platform listener, goes to the public listener. In fused mode the fix is cached in
 * lastLocation; in hardware mode it is held by the PlatformLocationListener.
 */
package com.taltaro.cityss.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.dialogos.LocationDisabledDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class GeoLocation
{
	/**
	 * Selects the backend in initialize: ServiciosGoogle uses the fused client, and Hardware uses
	 * LocationManager.
	 */
	public enum Provider
	{
		ServiciosGoogle,
		Hardware
	}

	/**
	 * Maps to a fused request priority or to a LocationManager provider name in startLocation.
	 */
	public enum Accuracy
	{
		Alto,
		Medio,
		Bajo
	}

	/**
	 * Receives every fix from whichever backend is active, including the one-off last-known
	 * location.
	 */
	public interface LocationReceiver
	{
		void onLocation(Location location);
	}

	/**
	 * Created lazily on the first getInstance call and shared by every caller afterwards.
	 */
	private static GeoLocation instance;
	private FusedLocationProviderClient fusedClient;
	private LocationManager locationManager;

	/**
	 * Exists only after initialize with Provider.Hardware, and keeps the most recent platform fix.
	 */
	private PlatformLocationListener platformListener;
    /**
     * Written only on the fused path, by the update callback and by the last-known lookup.
     */
    private Location lastLocation = null;
	private Provider provider;
	/**
	 * Passed only to LocationManager as the minimum movement between updates; the fused request
	 * ignores it.
	 */
	private long minDistance;
	private long intervalSeconds;
	private Accuracy accuracy;
	private LocationCallback locationCallback;
	public LocationReceiver listener;
	private boolean permissionRequested = false;
	/**
	 * Request code sent with the permission prompt; the grant result comes back to the activity,
	 * not to this class.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 100;

	public static GeoLocation getInstance()
	{
		if (instance == null)
		{
			instance = new GeoLocation();
		}
		return instance;
	}

	/**
	 * Removes registrations from both backends when they exist, so a backend that is not in use is
	 * simply skipped.
	 */
	private void stopUpdates()
	{
		if (fusedClient != null && locationCallback != null)
		{
			fusedClient.removeLocationUpdates(locationCallback);
		}
		if (locationManager != null && platformListener != null)
		{
			locationManager.removeUpdates(platformListener);
		}
	}

	/**
	 * On the fused path the lookup is asynchronous: a null result is ignored and the cached
	 * lastLocation stays as it was. On the platform path the listener's stored fix is passed on at
	 * once, and it may still be null.
	 */
	private void getLastLocation(Activity activity)
	{
		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "GetLastLocation");
		}

		if (provider == Provider.ServiciosGoogle)
		{
			// Check if permissions exist
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED)
			{
				return;
			}
			// Binding the success listener to the activity means the platform drops it if the
			// activity stops before the result arrives.
			fusedClient.getLastLocation()
				.addOnSuccessListener(activity, new OnSuccessListener<Location>()
				{
					@Override
					public void onSuccess(Location location)
					{
						if (location != null)
						{
							if (Flags.verbose)
							{
								Log.d("GLOBAL_UtilGeoLocation",
									"getLastLocation result " + location.getLatitude() + " " + location.getLongitude());
							}

							lastLocation = location;

							if (listener != null)
							{
								listener.onLocation(location);
							}
						}
					}
				});
		}
		else
		{
			lastLocation = platformListener.getLocation();

			if (listener != null)
			{
				listener.onLocation(platformListener.getLocation());
			}
		}
	}

	/**
	 * Arrancar la localizacion
	 *
	 * @param activity instance of the activity
	 */
	private void startLocation(Activity activity)
	{
		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "StartLocation");
		}

		// Clears any earlier registration so that a new start does not leave an old request active
		// alongside the new one.
		stopUpdates();

		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "StartLocation " + provider);
		}

		if (provider == Provider.ServiciosGoogle)
		{
			// Check if permissions exist
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			{
				return;
			}

			LocationRequest request = LocationRequest.create();
			// Alto maps to high accuracy and Bajo to low power; Medio falls to the default,
			// balanced power.
			switch (accuracy)
			{
				case Alto:
					request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					break;
				case Bajo:
					request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
					break;
				default:
					request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					break;
			}
			// The interval is given in seconds and the API takes milliseconds, so 30 becomes
			// 30000.
			request.setInterval(intervalSeconds * 1000);

			fusedClient.requestLocationUpdates(request, locationCallback, null);

			// Asks for the cached position right away, so the listener can receive a fix before
			// the first periodic update.
			getLastLocation(activity);
		}
		else
		{
			// Check if permissions exist
			if (!hasLocationPermission(activity))
			{
				return;
			}

			String providerName = LocationManager.NETWORK_PROVIDER;
			// Alto uses GPS, Medio the network provider, and Bajo the passive provider, which only
			// receives fixes that other requests produce.
			switch (accuracy)
			{
				case Alto:
					providerName = LocationManager.GPS_PROVIDER;
					break;
				case Medio:
					providerName = LocationManager.NETWORK_PROVIDER;
					break;
				case Bajo:
					providerName = LocationManager.PASSIVE_PROVIDER;
					break;
			}

			//noinspection MissingPermission
			locationManager.requestLocationUpdates(providerName, intervalSeconds * 1000, minDistance, platformListener);
		}
	}

	/**
	 * Devuelve la ultima ubicacion conocida
	 *
	 * @return la ultima ubicacion
	 */
	public Location getLocation()
	{
		// Returns null until a first fix has arrived on either path.
		if (provider == Provider.ServiciosGoogle)
		{
			return lastLocation;
		}
		else
		{
			return platformListener.getLocation();
		}
	}

	/**
	 * Arranca el GPS cuando la actividad pasa a primer plano
	 *
	 * @param activity instance of the activity
	 */
	public void connectOnStart(Activity activity)
	{
		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "ConnectOnStart");
		}

		startLocation(activity);
	}

	/**
	 * Inicializacion
	 *
	 * @param context         instance of the context
	 * @param provider        localization provider for capturing the position: google services or GPS-LocationManager
	 * @param minDistance     minimum distance between updates of the LocationManager
	 * @param intervalSeconds update interval in seconds
	 * @param accuracy        requested accuracy
	 */
	public void initialize(Context context, Provider provider, long minDistance, long intervalSeconds, Accuracy accuracy)
	{
		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "InicializarLocalizacion " + provider);
		}

		this.provider = provider;
		this.minDistance = minDistance;
		this.intervalSeconds = intervalSeconds;
		this.accuracy = accuracy;

		stopUpdates();

		// Only the chosen backend's objects are built, so the other backend's fields stay as they
		// were.
		if (this.provider == Provider.ServiciosGoogle)
		{
			fusedClient = LocationServices.getFusedLocationProviderClient(context);

			locationCallback = new LocationCallback()
			{
				@Override
				public void onLocationAvailability(LocationAvailability availability)
				{
					if (Flags.verbose)
					{
						Log.d("GLOBAL_UtilGeoLocation", "isLocationAvailable " + availability.isLocationAvailable());
					}
				}

				@Override
				public void onLocationResult(LocationResult locationResult)
				{
					if (Flags.verbose)
					{
						Log.d("GLOBAL_UtilGeoLocation", "onLocationResult ");
					}

					if (locationResult == null)
					{
						if (Flags.verbose)
						{
							Log.d("GLOBAL_UtilGeoLocation", "capturando posicion null ");
						}
						return;
					}

					// Locations are handled in list order, so lastLocation ends as the last entry
					// while the listener is called once for each one.
					for (Location location : locationResult.getLocations())
					{
						lastLocation = location;

						if (Flags.verbose)
						{
							Log.d("GLOBAL_UtilGeoLocation",
								"capturando posicion result " + location.getLatitude() + " " + location.getLongitude());
						}

						if (listener != null)
						{
							listener.onLocation(location);
						}
					}
				}
			};
		}
		else
		{
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			platformListener = new PlatformLocationListener();
		}
	}

	/**
	 * Desactiva la localizacion
	 *
	 * @param caller quien invoca
	 */
	@SuppressWarnings("SameParameterValue")
	public void disconnectOnStop(String caller)
	{
		if (Flags.verbose)
		{
			Log.d("GLOBAL_UtilGeoLocation", "DisconnectOnStop " + caller);
		}

		if (this.provider == Provider.ServiciosGoogle)
		{
			if (fusedClient != null && locationCallback != null)
			{
				fusedClient.removeLocationUpdates(locationCallback);
			}
		}
		else
		{
			if (locationManager != null && platformListener != null)
			{
				//noinspection MissingPermission
				locationManager.removeUpdates(platformListener);
			}
		}
	}

	public boolean hasLocationPermission(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns false when device location is off and, if requested and dialogs are not blocked,
	 * shows the disabled-location dialog.
	 */
	public boolean checkLocationEnabled(Context context, boolean dialog)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// From API 28 the manager reports the setting directly; older versions read the secure
		// LOCATION_MODE, where 0 means off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			if (lm != null && !lm.isLocationEnabled())
			{
				if (dialog && !MyApplication.state.isDialogBlocked())
				{
					LocationDisabledDialog locationDisabledDialog = new LocationDisabledDialog();
					locationDisabledDialog.mostrarDialogoUbicacion(context);
				}
				return false;
			}
		}
		else
		{
			int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);

			if (locationMode == 0)
			{
				if (dialog && !MyApplication.state.isDialogBlocked())
				{
					LocationDisabledDialog locationDisabledDialog = new LocationDisabledDialog();
					locationDisabledDialog.mostrarDialogoUbicacion(context);
				}

				return false;
			}
		}
		return true;
	}

	public void openLocationSettings(Context context)
	{
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Prompts at most once for each instance, because permissionRequested is never reset here. It
	 * returns true only when a prompt was actually shown, and false when permission is already
	 * granted or was already asked for.
	 */
	public boolean requestPermission(Activity activity)
	{
		if (hasLocationPermission(activity))
		{
			return false;
		}
		if (!permissionRequested)
		{
			ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				REQUEST_LOCATION_PERMISSION);
			permissionRequested = true;
			return true;
		}
		return false;
	}

	/**
	 * Holds the latest platform fix and forwards it to the outer listener; the status and provider
	 * callbacks only log.
	 */
	private class PlatformLocationListener implements LocationListener
	{
		private Location location;

		Location getLocation()
		{
			return location;
		}

		@Override
		public void onLocationChanged(@NonNull Location location)
		{
			if (Flags.verbose)
			{
				Log.d("GLOBAL_UtilGeoLocation",
					"MyLocationListener onLocationChanged " + location.getLatitude() + " " + location.getLongitude());
			}
			this.location = location;
			if (listener != null)
			{
				listener.onLocation(this.location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (Flags.verbose)
			{
				Log.d("GLOBAL_UtilGeoLocation", "MyLocationListener onStatusChanged " + status);
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if (Flags.verbose)
			{
				Log.d("GLOBAL_UtilGeoLocation", "MyLocationListener onProviderEnabled " + provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			if (Flags.verbose)
			{
				Log.d("GLOBAL_UtilGeoLocation", "MyLocationListener onProviderDisabled " + provider);
			}
		}
	}
}
