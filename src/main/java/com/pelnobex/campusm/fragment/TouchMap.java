/*
 * Displays a campus map decoded off the main thread at roughly screen size, then overlays
 * clickable markers placed at fractional positions on the bitmap. MapLoader reads the display size
 * and resources in onPreExecute, decodes in doInBackground, and calls setupMap only if the
 * fragment is still added. setupMap shows the bitmap, attaches a touch listener to the touch layer
 * and draws the markers. constrainBounds keeps the matrix-transformed image against the edges of
 * viewBounds, or centred where it is smaller, and redraws the markers at the new offset and scale.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.LinkedList;

public class TouchMap extends Fragment
{
    /**
     * Decoded map, set in doInBackground and read by setupMap and constrainBounds.
     */
    Bitmap mapBitmap;
    /**
     * Transform whose translation and horizontal scale constrainBounds reads and then shifts.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int pointerId = 0;

    PointF lastMidPoint = new PointF();
    PointF midPoint = new PointF();
    float zoom = 1;

    /**
     * Screen-sized rectangle set in MapLoader.onPreExecute; constrainBounds fits the image against
     * it.
     */
    RectF viewBounds = new RectF();

    /**
     * Unscaled bitmap size after setupMap, then the scaled size after each constrainBounds.
     */
    float bitmapHeight = 0;
    float bitmapWidth = 0;

    /**
     * Marker positions as fractions of the bitmap's width and height; {0.5, 0.5} is the centre.
     */
    LinkedList<float[]> anchorPoints = new LinkedList<float[]>();
    /**
     * Markers currently added to the root layout, kept so drawMarkers can remove them before
     * redrawing.
     */
    LinkedList<View> markerViews = new LinkedList<View>();

    ImageView mapImageView;
    private FrameLayout touchLayer;
    private View rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root must be a RelativeLayout, because drawMarkers casts it to add and remove
        // markers.
        rootLayout = inflater.inflate(R.layout.fragment_touch_map, null);
        mapImageView = (ImageView) rootLayout.findViewById(R.id.ivMap);

        // Decoding starts here; the loading spinner stays until setupMap hides it.
        new MapLoader().execute();

        // report page hit
        ((cmApp)getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_MAP, "Full Map");

        return rootLayout;
    }

    private class MapLoader extends AsyncTask<Void, Void, Void>
    {
        int viewWidth = 0;
        int viewHeight = 0;
        Resources resources;

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Taken while the screen is attached, as the decode may end after it is left or rotated.
            resources = getResources();
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            viewWidth = size.x;
            viewHeight = size.y;

            // set viewbounds while we have the values now
            viewBounds.set(0, 0, viewWidth, viewHeight);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Both requested dimensions use the longer screen side, so the same request is made in
            // either orientation.
            mapBitmap = decodeSampledBitmapFromResource(resources, R.drawable.legit_map, Math.max(viewWidth, viewHeight), Math.max(viewWidth, viewHeight));

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            super.onPostExecute(params);

            // A screen left (or rotated away) while the map decoded has no activity to show it in.
            if (isAdded())
            {
                setupMap(TouchMap.this);
            }
        }

    }

    /**
     * Runs on the main thread after decoding: shows the bitmap, records its unscaled size,
     * attaches MapTouchListener, hides the spinner, adds three fixed anchors, and draws markers
     * with zero offset over the full bitmap size.
     */
    static void setupMap(TouchMap touchMapInstance)
    {
        touchMapInstance.mapImageView.setImageBitmap(touchMapInstance.mapBitmap);
        touchMapInstance.bitmapHeight = touchMapInstance.mapBitmap.getHeight();
        touchMapInstance.bitmapWidth = touchMapInstance.mapBitmap.getWidth();

        touchMapInstance.touchLayer = (FrameLayout) touchMapInstance.rootLayout.findViewById(R.id.flTouch);
        touchMapInstance.touchLayer.setOnTouchListener(new MapTouchListener(touchMapInstance));

        ((ProgressBar)touchMapInstance.rootLayout.findViewById(R.id.pbLoading)).setVisibility(View.GONE);

        touchMapInstance.anchorPoints.add(new float[]{ 0.5f, 0.5f });
        touchMapInstance.anchorPoints.add(new float[]{ 0.25f, 0.25f });
        touchMapInstance.anchorPoints.add(new float[]{ 0.75f, 0.75f });

        touchMapInstance.drawMarkers(0, 0, touchMapInstance.mapBitmap.getWidth(), touchMapInstance.mapBitmap.getHeight());
    }

    /**
     * Removes the previous markers, then adds one ImageView per anchor at the translation plus the
     * anchor's fraction of the given size. Example: anchor {0.25, 0.25} on a 2000x1500 image with
     * offset (-100, 50) lands at (400, 425). setX and setY place the marker's top-left corner
     * there, and a tap shows the anchor's fractions in a toast.
     */
    @SuppressLint("NewApi")
    final void drawMarkers(float translateX, float translateY, int widthPx, int heightPx)
    {
        for(View oldMarker : markerViews)
        {
            ((RelativeLayout)rootLayout).removeViewInLayout(oldMarker);
        }
        markerViews.clear();

        for(int i = 0; i < anchorPoints.size(); i++)
        {
            final float[] anchor = anchorPoints.get(i);
            float left = widthPx * anchor[0];
            float bottom = heightPx * anchor[1];

            ImageView marker = new ImageView(getActivity());
            marker.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon));

            marker.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(getActivity(), TextAndDataHelpers.newBuilderOf("X: ").append(anchor[0]).append(", Y: ").append(anchor[1]).toString(), Toast.LENGTH_SHORT).show();
                }
            });

            marker.setX(left + translateX);
            marker.setY(bottom + translateY);

            markerViews.add(marker); //keep a ref to remove later
            ((RelativeLayout)rootLayout).addView(marker); //added to the root layout
        }
    }

    /**
     * Distance between the first two pointers, so the event must carry at least two. Example: (0,
     * 0) and (3, 4) give 5.
     */
    static float spacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into the given point instead of allocating one.
     * Example: (100, 200) and (300, 400) give (200, 300).
     */
    static void midPoint(PointF point,MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Reads the translation and scale from imageMatrix and recomputes the scaled bitmap size. It
     * then shifts the image so that no gap shows at a view edge where the image is larger than the
     * view, or centres it on any axis where it is smaller, and redraws the markers at the new
     * offset and size.
     */
    static void constrainBounds(TouchMap touchMapInstance)
    {
        float[] values = new float[9];
        touchMapInstance.imageMatrix.getValues(values);
        float y = values[Matrix.MTRANS_Y];
        float x = values[Matrix.MTRANS_X];
        float scale = values[Matrix.MSCALE_X]; //horizontal scale, used for both axes

        touchMapInstance.bitmapHeight = touchMapInstance.mapBitmap.getHeight() * scale;
        touchMapInstance.bitmapWidth = touchMapInstance.mapBitmap.getWidth() * scale;

        RectF matrixBounds = new RectF(x, y, (x + touchMapInstance.bitmapWidth), (y + touchMapInstance.bitmapHeight));

        // Each diff is how far a view edge lies past the matching image edge; the smaller shift
        // closes a gap without opening one on the other side. Example: a 1080-wide view and a
        // 2000-wide image at x = -1000 give diffs 1000 and 80, so deltaX = 80 and the right edges
        // meet at x = -920.
        float minHeightDiff = Math.min(touchMapInstance.viewBounds.bottom - matrixBounds.bottom, touchMapInstance.viewBounds.top - matrixBounds.top);
        float maxHeightDiff = Math.max(touchMapInstance.viewBounds.bottom - matrixBounds.bottom, touchMapInstance.viewBounds.top - matrixBounds.top);
        float minWidthDiff = Math.min(touchMapInstance.viewBounds.left - matrixBounds.left, touchMapInstance.viewBounds.right - matrixBounds.right);
        float maxWidthDiff = Math.max(touchMapInstance.viewBounds.left - matrixBounds.left, touchMapInstance.viewBounds.right - matrixBounds.right);


        float deltaY = minHeightDiff > 0 ? minHeightDiff : 0;

        if(maxHeightDiff < 0) //image lies below the view on both edges, move it up
        {
            deltaY += (maxHeightDiff);
        }

        float deltaX = minWidthDiff > 0 ? minWidthDiff : 0; //positive = image lies left of the view on both edges

        if(maxWidthDiff < 0) //image lies right of the view on both edges, move it left
        {
            deltaX += (maxWidthDiff);
        }

        //center the image on an axis where it is smaller than the view

        if(touchMapInstance.bitmapWidth < touchMapInstance.viewBounds.width())
        {
            // Centring replaces any edge shift on that axis. Example: an 800-wide image at x = 50
            // in a 1080-wide view gets deltaX = -50 + 140 = 90, ending at x = 140.
            deltaX = -x + ((touchMapInstance.viewBounds.width() - touchMapInstance.bitmapWidth) / 2);
        }
        if(touchMapInstance.bitmapHeight < touchMapInstance.viewBounds.height())
        {
            deltaY = -y +((touchMapInstance.viewBounds.height() - touchMapInstance.bitmapHeight) / 2);
        }

        touchMapInstance.imageMatrix.postTranslate(deltaX, deltaY);
        float[] newValues = new float[9];
        touchMapInstance.imageMatrix.getValues(newValues);
        // Markers are redrawn from the matrix after the shift, with the scaled size truncated to
        // whole pixels.
        touchMapInstance.drawMarkers(newValues[Matrix.MTRANS_X], newValues[Matrix.MTRANS_Y], (int)touchMapInstance.bitmapWidth, (int)touchMapInstance.bitmapHeight);

    }

    /**
     * Returns 1 when the image fits the request; otherwise returns the smaller of the rounded
     * height and width ratios, which need not be a power of two. Example: a 4000x3000 image with
     * 1920x1920 requested gives ratios 2 (about 2.08) and 2 (about 1.56), so 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight without allocating pixels; the second
        // pass decodes the image using the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
