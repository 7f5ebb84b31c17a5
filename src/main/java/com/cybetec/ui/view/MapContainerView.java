/*
 * Shows a Google map for a map node, with one marker per article whose data carries a position,
 * and keeps marker highlighting in step with the article selection of the surrounding page
 * container. The map is created and resumed at construction. Once it is ready, markers are added
 * and wrapped in MapObject, which links each marker to its article and that article's select
 * command. Marker clicks, dynamic-focus changes and the container's lifecycle calls all pass
 * through this view, and the camera follows the user's location until a marker is selected.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;

import com.cybetec.PermissionsChecker;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.ui.UINodeMap;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.UIContainerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapContainerView extends FrameLayout implements OnMapReadyCallback, UIContainerView.ILifeCycle, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationChangeListener, UIContainerView.DynamicFocusListener
{

    private static final int DEFAULT_ZOOM = 11;
    private MapView mMapView;
    private UINodeMap mNode;
    private List<MapObject> mMapObjects = new ArrayList<>();
    private SimplePageContainer mParent;

    /**
     * Pairs a marker with its article; only articles that have a select command can be selected or
     * can drive selection.
     */
    class MapObject implements UIContainerView.DynamicFocusListener
    {
        Marker marker;
        Article article;
        Article commandArticle;

        MapObject(Marker marker, Article article)
        {
            this.marker = marker;
            this.article = article;
            commandArticle = article.findCommandArticle(Command.SELECT_ARTICLE);
            setSelected(commandArticle != null && mParent.getMagContainer().isArticleSelected(article.id));
        }

        void setSelected(boolean selected)
        {
            if (selected)
            {
                // Selected markers get a hue 30 degrees past red; unselected ones are azure.
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED + 30));
                mMapView.getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), DEFAULT_ZOOM));
                        // Removing the location listener stops the camera from jumping back to the
                        // user after it has moved to the selected marker.
                        googleMap.setOnMyLocationChangeListener(null);
                    }
                });
            } else
            {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            }

        }

        void onClick()
        {
            if (commandArticle != null)
                mParent.getMagContainer().selectArticle(article.id);
        }

        @Override
        public void onDynamicFocusChanged(int id)
        {
            if (commandArticle != null && commandArticle.inDynamicFocus != null && commandArticle.inDynamicFocus.id == id)
            {
                setSelected(commandArticle.inDynamicFocus.inFocus(mParent));
            }
        }
    }

    public MapContainerView(Context context, UINodeMap node, SimplePageContainer parent)
    {
        super(context);
        mNode = node;
        mParent = parent;
        mMapView = new MapView(context);
        // MapView needs its lifecycle forwarded. It is created with no saved state and resumed at
        // once, so the map shows without waiting for a lifecycle call.
        mMapView.onCreate(null);
        mMapView.getMapAsync(this);
        addView(mMapView);

        mMapView.onResume();
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // The my-location layer is turned on only when location permission has been granted.
        if (PermissionsChecker.checkLocationPermission(getContext()))
        {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.setOnMyLocationChangeListener(this);
        for (BasePanel item : mNode.items)
        {
            try
            {
                // Each item is cast, parsed and placed inside its own try, so an item that is not
                // an Article or has a missing or malformed position is skipped without stopping
                // the others.
                Article article = (Article) item;

                //tag 30 holds the "latitude;longitude" pair
                String value = item.page.model.getData(article.id).getTagValue(30);
                String[] data1 = value.split(";");
                double latitude = Double.valueOf(data1[0]);
                double longitude = Double.valueOf(data1[1]);
                Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                mMapObjects.add(new MapObject(marker, article));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        map.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Selects the clicked marker, matched by id, and asks the page container to select its
        // article, clearing every other marker.
        for (MapObject mapObject : mMapObjects)
        {
            if (marker.getId().equals(mapObject.marker.getId()))
            {
                mapObject.setSelected(true);
                mapObject.onClick();
            } else
            {
                mapObject.setSelected(false);
            }
        }
        // Returning true marks the click as handled, so the map does not apply its default marker
        // behavior.
        return true;
    }

    @Override
    public void onPause()
    {
        mMapView.onPause();
    }

    @Override
    public void onResume()
    {
        mMapView.onResume();
    }

    @Override
    public void onDelete()
    {
        mMapView.onDestroy();
    }

    @Override
    public void onDynamicFocusChanged(int focusID)
    {
        for(MapObject mapObject : mMapObjects)
        {
            // Each object reacts only if its command article's dynamic focus has this id.
            mapObject.onDynamicFocusChanged(focusID);
        }
    }

    @Override
    public void onMyLocationChange(Location location)
    {
        if (location != null)
        {
            final LatLng myPosition=new LatLng(location.getLatitude(), location.getLongitude());
            mMapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // Re-centers at the default zoom on every location update while this listener
                    // is installed.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, DEFAULT_ZOOM));
                }
            });
        }
    }
}
