/*
 * Shows task markers on a Mapbox map and keeps one of them selectable. Callers hand in marker data
 * by id through addMarker. The data is kept in a map, so markers can be drawn once the map is
 * ready, removed by hideMarkers and redrawn by showMarkers. Each drawn marker widens a bounds
 * builder and raises a counter, which setCenter uses either to zoom on a single marker or to fit
 * all of them. Marker and info-window listeners set up in onMapReady track the selected id, move
 * the camera and report selection and hiding through the OnSelectMarker and OnHideMarker
 * callbacks.
 */
package by.pelroria.dark123us.tasktracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.vdutils.VdLog;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Фрагмент для показа карт Mapbox
 */

public class FragmentMapMapbox extends Fragment implements Maps< FragmentMapMapbox>{
    private VdLog log=App.getLog();
    private MapView mapView;

    /**
     * Collects the positions of drawn markers for fitting the camera. It is replaced with a new
     * builder whenever the drawn set is cleared, so removed markers no longer widen the bounds.
     */
    private LatLngBounds.Builder latLngBoundsBuilder=new LatLngBounds.Builder();

    /**
     * Null until onMapReady runs. Methods that draw markers or move the camera return early while
     * it is null.
     */
    private MapboxMap myMapboxMap;

    private OnReady onReady;
    private OnSelectMarker onSelectMarker;
    private OnHideMarker onHideMarker;

    /**
     * Loaded once per view in initMarker and picked by task status in getIcon.
     */
    private Icon blueIcon,greenIcon,yellowIcon,redIcon;

    /**
     * Number of markers now drawn on the map. setCenter uses it to choose between zooming on one
     * marker and fitting the bounds, and hideInfoWithoutCallback does nothing while it is zero.
     */
    private int countShowMarker=0;
    /**
     * Marker data keyed by task id. It stays here even when nothing is drawn, so showMarkers can
     * redraw it, and a second add with the same id replaces the entry.
     */
    private Map<Long,MarkerData> markerData=new HashMap<>();
    /**
     * Id of the selected marker, where 0 means none. findRowMarker also returns 0 for a marker it
     * can't match, so a click on such a marker clears the selection.
     */
    private long idSelectMarker=0;
    private Marker lastMarker;//последний добавленный маркер, для центрирования при одном маркере

    /**
     * Holds what is needed to redraw one marker. The marker field is null while the entry is not
     * on the map.
     */
    private class MarkerData{
        private long id;
        private float lat,lng;
        private int status;
        private String title,snippet;
        private Marker marker;
        MarkerData(long id,float lat,float lng,int status,String title,String snippet){
            this.id=id;
            this.lat=lat;
            this.lng=lng;
            this.status=status;
            this.title=title;
            this.snippet=snippet;
        }

        public long getId() {
            return id;
        }

        public MarkerData setId(long id) {
            this.id = id;
            return this;
        }

        public float getLat() {
            return lat;
        }

        public MarkerData setLat(float lat) {
            this.lat = lat;
            return this;
        }

        public float getLng() {
            return lng;
        }

        public MarkerData setLng(float lng) {
            this.lng = lng;
            return this;
        }

        public int getStatus() {
            return status;
        }

        public MarkerData setStatus(int status) {
            this.status = status;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public MarkerData setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getSnippet() {
            return snippet;
        }

        public MarkerData setSnippet(String snippet) {
            this.snippet = snippet;
            return this;
        }

        public Marker getMarker() {
            return marker;
        }

        public MarkerData setMarker(Marker marker) {
            this.marker = marker;
            return this;
        }
    }//class

    /**
     * Listeners are only stored here and read later, but onReady has to be set before the map
     * finishes loading, or it is never called.
     */
    @Override
    public FragmentMapMapbox setOnReady(OnReady onReady) {
        this.onReady=onReady; return this;
    }
    @Override
    public FragmentMapMapbox setOnSelectMarker(OnSelectMarker onSelectMarker) {
        this.onSelectMarker=onSelectMarker; return this;
    }
    @Override
    public FragmentMapMapbox setOnHideMarker(OnHideMarker onHideMarker) {
        this.onHideMarker=onHideMarker; return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The Mapbox instance has to be set up before the layout holding the MapView is inflated.
        Mapbox.getInstance(getActivity().getApplicationContext(),
                "YOUR_MAPBOX_ACCESS_TOKEN");
        View view=inflater.inflate(R.layout.fragment_mapbox, container, false);
        mapView=view.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before the other lifecycle calls forwarded
        // further down.
        mapView.onCreate(savedInstanceState);

        latLngBoundsBuilder =new LatLngBounds.Builder();

        log.d(" ******** FragmentMapMapbox onCreateView ******** ");

        // Icons are loaded before initMap, so they exist when onMapReady draws markers through
        // getIcon.
        initMarker();
        initMap();

        return view;
    }

    @Override
    public void addMarker(long id, float lat, float lng, int status, String title, String snippet){
        MarkerData markerData=new MarkerData(id,lat,lng,status,title,snippet);
        MarkerData old=this.markerData.put(id,markerData);
        // The replaced entry's marker leaves the map, so the id is drawn and counted once.
        if(old!=null && old.getMarker()!=null){
            old.getMarker().remove();
            countShowMarker--;
        }
        // If the map is not ready yet, the entry stays stored and onMapReady draws it later
        // through showMarkers.
        addMarker(markerData);
    }
    @Override
    public void clearMarkers(){
        // Drawn markers are removed first, because once the map is cleared their Marker references
        // are gone.
        hideMarkers();
        markerData.clear();
    }
    @Override
    public void showMarkers(){
        // Clears the map, counter and bounds first, so each stored entry is drawn once and the
        // bounds hold only the current markers.
        hideMarkers();
        for(MarkerData markerData:markerData.values()){
            addMarker(markerData);
        }
    }

    private void addMarker(MarkerData markerData){
        // An entry with a latitude or longitude of exactly 0 is stored but never drawn, and
        // nothing is drawn before the map is ready.
        if(markerData.getLat()==0 || markerData.getLng()==0
                || myMapboxMap==null)
            return;
        LatLng latLng=new LatLng(markerData.getLat(),markerData.getLng());
        Marker marker=myMapboxMap.addMarker(new MarkerOptions()
                .position(latLng)
                .snippet(markerData.getSnippet())
                .title(markerData.getTitle())
                .icon(getIcon(markerData.getStatus()))
        );
        // Each drawn marker widens the bounds, is counted once and becomes lastMarker, so with a
        // single marker lastMarker is that marker.
        latLngBoundsBuilder.include(latLng);
        markerData.setMarker(marker);
        countShowMarker++;
        lastMarker=marker;
    }
    @Override
    public void hideMarkers(){
        // The counter, last marker and bounds are reset along with removing the markers, so
        // setCenter sees an empty map. The stored data stays for showMarkers.
        countShowMarker=0;
        lastMarker=null;
        latLngBoundsBuilder =new LatLngBounds.Builder();
        for(MarkerData markerData:markerData.values()){
            if(markerData.getMarker()!=null){
                markerData.getMarker().remove();
                log.d("remove marker");
            }
            markerData.setMarker(null);
        }
    }
    @Override
    public void hideInfo(){
        // Does nothing when no marker is selected. Unlike a click on the info window, it never
        // calls onHide.
        if(idSelectMarker==0)
            return;
        if(markerData.get(idSelectMarker)==null){
            log.e("not found "+idSelectMarker); return;
        }
        Marker marker=markerData.get(idSelectMarker).getMarker();
        if(marker!=null){
            hideInfoWithoutCallback(marker);
        }
    }
    @Override
    public void setCenter() {
        // Drops the selection. Example: one drawn marker gives a zoom-15 view on it, three give a
        // view fitting their bounds with 200 pixels of padding, and none leaves the camera where
        // it is.
        idSelectMarker=0;
        if(myMapboxMap==null)
            return;

        if(countShowMarker==1){
            if(lastMarker==null)
                return;
            LatLng latLng=lastMarker.getPosition();

            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latLng.getLatitude(), latLng.getLongitude()))
                    .zoom(15)
                    .build();

            myMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

        }else if(countShowMarker>1){
            // Built only when the builder holds two or more points.
            LatLngBounds latLngBounds= latLngBoundsBuilder.build();
            myMapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
        }
    }
    @Override
    public void setCenter(long idSelectMarker){
        // The id is kept even while the map is not ready, so onMapReady can centre on it once
        // loading ends.
        this.idSelectMarker=idSelectMarker;
        log.d("selectMarker "+idSelectMarker);
        if(myMapboxMap==null)
            return;
        if(this.idSelectMarker==0)
            return;
        if(markerData.get(idSelectMarker)==null){
            log.e("not found "+this.idSelectMarker); return;
        }
        Marker marker= markerData.get(idSelectMarker).getMarker();
        // An entry that is stored but not drawn, such as one with a zero coordinate, can't be
        // centred.
        if(marker==null)
            return;
        LatLng latLng=marker.getPosition();
        // Opens the marker's info window before the camera moves to it.
        myMapboxMap.selectMarker(marker);
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(latLng.getLatitude(), latLng.getLongitude()))
                .zoom(15)
                .build();

        myMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

    }//setCenter

    void initMap(){
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap) {
                // From here on, drawing and camera calls work. The listeners below share
                // idSelectMarker with the public methods.
                myMapboxMap=mapboxMap;
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11");
                myMapboxMap.setOnInfoWindowClickListener(marker -> {
                    long rowIndex = findRowMarker(marker);
                    log.d(String.format("--- onInfoWindowClick %d %d", rowIndex, idSelectMarker));
                    // Clicking the info window hides it, clears the selection, fits the camera to
                    // all markers and calls onHide.
                    hideInfo(marker);
                    return false;
                });//onInfoWindowClick
                myMapboxMap.setOnInfoWindowCloseListener(marker -> {
                    long rowIndex = findRowMarker(marker);
                    log.d(String.format("--- onInfoWindowClose %d %d", rowIndex, idSelectMarker));
                    // Only closing the selected marker's window counts. Closing any other window
                    // leaves the selection alone.
                    if (idSelectMarker > 0 && rowIndex==idSelectMarker){
                        hideInfo(marker);
                    }
                });//onInfoWindowClose
                myMapboxMap.setOnMarkerClickListener(marker -> {
                    long rowIndex = findRowMarker(marker);
                    log.d(String.format("--- onMarkerClick %d %d", rowIndex, idSelectMarker));
                    // A second click on the selected marker acts as a toggle and hides it. A click
                    // on any other marker selects that marker.
                    if(idSelectMarker>0 && rowIndex==idSelectMarker) {
                        hideInfo(marker);
                    }
                    else {
                        idSelectMarker=rowIndex;
                        if (marker.getInfoWindow() != null && marker.getInfoWindow().getView()!=null)
                            log.d("ishown "+marker.getInfoWindow().getView().isShown());

                        // The selection callback fires before the camera moves.
                        if(onSelectMarker!=null) onSelectMarker.onSelect(idSelectMarker);
                        setCenter(rowIndex);
                        updateInfoWindow();
                        // If selectMarker inside setCenter has not shown the window, it is shown
                        // here.
                        if (marker.getInfoWindow() != null && marker.getInfoWindow().getView()!=null) {
                            if (!marker.getInfoWindow().getView().isShown()) {
                                log.d("ishown "+marker.getInfoWindow().getView().isShown());
                                marker.showInfoWindow(myMapboxMap, mapView);
                            }
                        }

                    }
                    // Returning true marks the click as handled, so the map's default marker-click
                    // handling does not run.
                    return true;
                });//onMarkerClick
                myMapboxMap.addOnCameraMoveListener(()->{
                    updateInfoWindow();
                });//onCameraMoveListener
                // Markers added before the map was ready are drawn now. The camera then goes to a
                // marker selected earlier, or else to all markers.
                showMarkers();
                if(idSelectMarker>0)
                    setCenter(idSelectMarker);
                else
                    setCenter();
                // onReady fires only after the markers are drawn and the camera is set.
                if(onReady!=null)
                    onReady.onReady();
            }//onMapReady
        });
    }//initMap

    private void hideInfo(Marker marker){
        // onHide is called only when something was hidden, which needs at least one drawn marker.
        if(hideInfoWithoutCallback(marker))
            if(onHideMarker!=null) onHideMarker.onHide();
    }
    private boolean hideInfoWithoutCallback(Marker marker){
        if(countShowMarker==0)
            return false;
        // Clears the selection so that setCenter fits all markers instead of returning to the
        // hidden one.
        idSelectMarker=0;
        marker.hideInfoWindow();
        setCenter();
        return true;
    }

    private void initMarker(){
        IconFactory iconFactory=IconFactory.getInstance(getActivity());
        blueIcon=iconFactory.fromResource(R.drawable.blue_marker2);
        greenIcon=iconFactory.fromResource(R.drawable.green_marker2);
        yellowIcon=iconFactory.fromResource(R.drawable.yellow_marker2);
        redIcon=iconFactory.fromResource(R.drawable.red_marker2);
    }

    /**
     * Linear search through the stored entries, comparing each entry's drawn marker with the given
     * one. Returns 0 when the marker belongs to no entry.
     */
    long findRowMarker(Marker marker){
        for(Map.Entry<Long,MarkerData> entry:markerData.entrySet()){
            if(marker.equals(entry.getValue().getMarker()))
                return entry.getKey();
        }
        return 0;
    }

    /**
     * Refreshes the selected marker's info window. It runs on every camera move and after a new
     * selection, and does nothing without a selection or a drawn marker.
     */
    void updateInfoWindow(){
        if(idSelectMarker>0 ){
            MarkerData data = markerData.get(idSelectMarker);
            if(data==null)
                return;
            Marker marker = data.getMarker();
            if(marker!=null && marker.getInfoWindow()!=null)
                marker.getInfoWindow().update();
        }
    }

    private Icon getIcon(int status){
        // Any status outside the four cases falls back to the blue icon, the same icon as
        // STATUS_BEGIN.
        Icon icon=blueIcon;
        switch (status){
            case DataModel.STATUS_PLAN:
                icon=redIcon;
                break;
            case DataModel.STATUS_GO:
                icon=yellowIcon;
                break;
            case DataModel.STATUS_BEGIN:
                icon=blueIcon;
                break;
            case DataModel.STATUS_END:
                icon=greenIcon;
                break;
        }
        return icon;
    }

    /**
     * Each lifecycle event is passed on to the MapView, which the Mapbox SDK needs in order to
     * load, pause and free the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
