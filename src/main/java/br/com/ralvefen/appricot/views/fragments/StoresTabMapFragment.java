/*
 * Shows the brand's stores as markers on a Google map and opens a store's screen when its info
 * window is tapped. onCreateView creates the MapView and, when a map is available, requests the
 * stores. The reply adds one marker per store with its address and, when the user's position is
 * known, its distance. It then moves the camera to fit the user and the nearest store. The
 * lifecycle overrides forward each event to the MapView.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.StoreActivity;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoresTabMapFragment extends Fragment {
    private GoogleMap googleMap;
    private String mContent;
    MapView mMapView;
    private List<String[]>         mStores   = new ArrayList<>();
    private List<MarkerOptions>    mMarkers  = new ArrayList<>();
    /**
     * Maps each added marker to its store id as a string; the reply fills it and the info-window
     * listener reads it.
     */
    private HashMap<Marker, String> markersMap;

    /**
     * Stores the content repeated 20 times with single spaces between copies; the loop leaves one
     * trailing space, which deleteCharAt removes. For "ab" the result is twenty copies of "ab"
     * joined by 19 spaces.
     */
    public static StoresTabMapFragment newInstance(String content) {
        StoresTabMapFragment fragment = new StoresTabMapFragment();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            builder.append(content).append(" ");
        }
        builder.deleteCharAt(builder.length() - 1);
        fragment.mContent = builder.toString();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.appricot_fragment_stores_map, container, false);
        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its host's lifecycle events forwarded, starting with onCreate. Calling
        // onResume here resumes the map right away instead of waiting for the fragment's own
        // onResume.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();
        try {
            // The Maps API must be initialised before BitmapDescriptorFactory is used for the
            // marker icons; a failure is only printed.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listener setup and the store markers wait for a map.
        googleMap  = mMapView.getMap();
        if (googleMap!=null){
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Looks up the id stored for the tapped marker and passes it to StoreActivity
                    // under "storeId", started from the activity with request code 0.
                    String storeId    = markersMap.get(marker);
                    Intent myIntent   = new Intent(StoresTabMapFragment.this.getActivity(), StoreActivity.class);
                    myIntent.putExtra("storeId", storeId);
                    StoresTabMapFragment.this.getActivity().startActivityForResult(myIntent, 0);
                }
            });

            // Created before the request is sent, so the reply always has a map to fill.
            markersMap = new HashMap<>();
            StoreWebService storeWebService = new StoreWebService();
            storeWebService.getBrandStores(new WebServiceArrayCallback<Store>()
            {
                @Override
                public void onComplete(List<Store> objects, Exception error)
                {
                    // The screen may have been left before the stores arrived.
                    if (StoresTabMapFragment.this.getActivity() == null) return;
                    GPSTracker gpsTracker = new GPSTracker(StoresTabMapFragment.this.getActivity().getApplicationContext());
                    // Starts at Float.MAX_VALUE so the first store with a known distance always
                    // becomes the nearest one.
                    float shortestDistance = Float.MAX_VALUE;
                    LatLng nearestStorePosition = null;
                    for (Store store : objects) {
                        try{
                            String title     = store.getTitle();
                            Location storeLocation = new Location("storeLocation");
                            storeLocation.setLatitude(store.getLatitude());
                            storeLocation.setLongitude(store.getLongitude());
                            float distance = 0;
                            String storeDistance = "";
                            // Without a location the distance text stays empty and no nearest
                            // store is recorded.
                            if(gpsTracker.canGetLocation()){
                                distance = gpsTracker.getDistanceTo(storeLocation);

                                if (distance < shortestDistance){
                                    shortestDistance = distance;
                                    nearestStorePosition = new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude());
                                }
                                // Distances above 1000 metres are shown in kilometres: 2500
                                // becomes "2.50 Km" and 850 stays "850.00 m". String.format uses
                                // the default locale, so the decimal mark may be a comma.
                                String distanceFormat = "%.2f m";
                                if (distance > 1000){
                                    distanceFormat = "%.2f Km";
                                    distance = distance / 1000;
                                }
                                storeDistance = String.format(distanceFormat, distance);
                            }
                            // The snippet's second line is empty when no distance is known.
                            String snippet = store.getAddress() + System.getProperty("line.separator") + storeDistance;
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.title(title);
                            markerOptions.snippet(snippet);
                            markerOptions.position(new LatLng(store.getLatitude(), store.getLongitude()));
                            // Uses the default pin tinted with a hue angle of 330 degrees.
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(330.0f));

                            Marker m = googleMap.addMarker(markerOptions);
                            markersMap.put(m, Integer.toString(store.getId()));
                        }catch(java.lang.NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                    LatLngBounds.Builder locationBuilder = new LatLngBounds.Builder();
                    // The bounds always hold the tracker's position and, when one was found, the
                    // nearest store, so the camera frames both. With no nearest store the bounds
                    // are the user's point alone.
                    locationBuilder.include(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
                    if (nearestStorePosition != null){
                        locationBuilder.include(nearestStorePosition);
                    }

                    LatLngBounds bounds = locationBuilder.build();
                    // The tracker is stopped only after its position has been read into the
                    // bounds.
                    gpsTracker.stopTracking();
                    // Pixels of space kept between the bounds and the map's edges when the camera
                    // moves.
                    int padding = 150; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    googleMap.moveCamera(cu);
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle event is passed on to the MapView, which relies on them to run and
        // release its map.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
