/*
 * Shows the stored graphic of one chart alongside the names of two other charts, and lets the user
 * drag and pinch-zoom that graphic. onViewCreated reads three chart ids from the arguments, loads
 * the charts through ChartsDBHelper and starts an InterpretationLoader thread when the first chart
 * has JSON. It then finds the views and calls setupImageTouch. setupImageTouch loads the image
 * file off the UI thread, records the view's origin and a movement rectangle after the first
 * layout, and attaches a touch listener that feeds a ScaleGestureDetector and performs dragging.
 * The scale listener and the drag code share scaleFactor, bounds, the origin and the offset
 * fields. Position and zoom are written back into the arguments bundle, so a view rebuilt by this
 * fragment instance restores them.
 */
package app.aspects2;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.model.ChartStructure;

import com.calranex.timepassages.R;

import java.io.File;

public class ChartImageFragment extends Fragment {
    private Context context;
    private Uri imageUri;
    private ImageView imageView;
    private String chartId;
    private ChartStructure firstChart;
    private ChartStructure secondChart;
    private ChartStructure thirdChart;
    private TextView nameView;
    private TextView subtitleView;

    /**
     * Pointer whose movement drives the drag. INVALID_POINTER_ID means no drag is active, and
     * ACTION_MOVE events are then ignored until the next ACTION_DOWN.
     */
    private int activePointerId= MotionEvent.INVALID_POINTER_ID;
    /**
     * Running position of the view during a drag, built by adding each step's delta. On an
     * accepted step it is written both to the view and to the arguments.
     */
    private float imageOffsetX;
    private float imageOffsetY;
    /**
     * Touch point that each move's delta is measured from. Event coordinates are relative to the
     * image view itself, and the view shifts by each accepted delta, so after an accepted step
     * this point already matches the finger and is not reset.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Zoom multiplier, where 1.0 is the laid-out size. It is restored from the "ScaleFactor"
     * argument, saved in onPause, and kept between 1 and 4 by the scale listener.
     */
    private float scaleFactor = 1.0f;
    /**
     * Screen rectangle, in pixels, inset 400 px from the left and right edges and 600 px from the
     * top and bottom. It is set on the first layout, and a drag step is accepted only while the
     * image still reaches into it.
     */
    private Rect bounds;
    /**
     * View's left and top after its first layout. The image returns to this point when zoom falls
     * back to 1 or the view is no longer visible.
     */
    private float originX;
    private float originY;

    /**
     * Runs on the UI thread, because loadImageFile posts it there. It also remembers the URI in
     * imageUri, which setupImageTouch uses when the chart has no graphic id.
     */
    private void showImage(Uri uri) {
        imageView.setImageURI(uri);
        this.imageUri=uri;
    }

    /**
     * Runs on the worker thread that loadImageInBackground starts. It resolves fileName inside the
     * app's internal files directory, and shows nothing if that file does not exist.
     */
    private void loadImageFile(String fileName) {
        File file;
        Uri uri=null;

        // Get a File object for the local storage of files
        String path = context.getFilesDir().getPath() + "/" + fileName;
        file = new File(path);
        if (file.exists())
            uri = Uri.fromFile(file);

        if (uri!=null) {
            // The lambda can only capture an effectively final variable, and uri is reassigned
            // above, so a final copy is taken. Posting to the view moves setImageURI onto the UI
            // thread.
            Uri finalUri = uri;
            imageView.post(() -> showImage(finalUri));
        }
    }

    /**
     * Keeps the file existence check and URI creation off the UI thread.
     */
    private void loadImageInBackground(String fileName) {
        Runnable runnable = () -> loadImageFile(fileName);
        new Thread(runnable).start();
    }

    /**
     * Keys written here are the ones onViewCreated reads back. scaleFactor is unboxed by putFloat,
     * so a null Float throws NullPointerException.
     */
    public static ChartImageFragment newInstance(String chartId, String natalId1, String natalId2, Float scaleFactor) {
        ChartImageFragment fragment = new ChartImageFragment();
        Bundle bundle=new Bundle();
        bundle.putFloat("ScaleFactor", scaleFactor);
        bundle.putString("chartId", chartId);
        bundle.putString("natalChartId1", natalId1);
        bundle.putString("natalChartId2", natalId2);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Zooms by changing the view's layout width and height, not its scale properties. Each zoom is
     * startWidth/startHeight times currentScale, using the layout size taken when the listener is
     * built. That size is taken before setupImageTouch applies a saved zoom.
     */
    private class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final ImageView imageView;
        final float startScale;
        final int startWidth;
        final int startHeight;
        float currentScale;

        ImageScaleListener(ImageView imageView) {
            this.imageView=imageView;
            startScale=imageView.getScaleX();
            startWidth=imageView.getLayoutParams().width;
            startHeight=imageView.getLayoutParams().height;
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            super.onScale(detector);

            // The detector's factor is the ratio since the previous scale event, and it is applied
            // additively. For example, currentScale 2.0 with a factor of 1.1 gives 2.1, so the
            // width becomes startWidth*2.1. A sum above 4 or below 1 pins currentScale to that
            // limit and returns before resizing.
            float scale = detector.getScaleFactor() - 1f;
            float size = currentScale+scale;
            if (size>4f) { currentScale=4f; return true; }
            if (size<1f) { currentScale=1f; return true; }
            currentScale=currentScale+scale;

            // Layout is only touched when the value changed. Publishing the value to scaleFactor
            // lets onPause save it and the next gesture continue from it.
            if (currentScale!=scaleFactor) {
                imageView.getLayoutParams().width=(int) (startWidth*currentScale);
                imageView.getLayoutParams().height=(int) (startHeight*currentScale);
                imageView.requestLayout();
                imageView.invalidate();
                scaleFactor=currentScale;
            }
            return true;
        }

        // when a scale operation starts
        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            super.onScaleBegin(detector);
            // Seeds the gesture from the shared zoom, so a new pinch continues from the last or
            // restored scale rather than from 1.
            currentScale=scaleFactor;
            return true;
        }

        // when a scale operation ends
        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            // if image is back at its original size - move it back to its origin
            if (currentScale<=1.0f)  {
                imageView.setX(originX);
                imageView.setY(originY);
                imageOffsetX = originX;
                imageOffsetY = originY;
                ChartImageFragment.this.getArguments().putBoolean("ImageMoved", false);
                ChartImageFragment.this.getArguments().putFloat("ImageX", imageOffsetX);
                ChartImageFragment.this.getArguments().putFloat("ImageY", imageOffsetY);
            } else {
                // make sure image is still visible
                Rect rect = new Rect(bounds);
                if (!imageView.getLocalVisibleRect(rect)) {
                    imageView.setX(originX);
                    imageView.setY(originY);
                }
            }

            // send an up event to the fragment's view to end the gesture
            MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), 100L + SystemClock.uptimeMillis(),
                   MotionEvent.ACTION_UP, 0f, 0f, 0);
            ChartImageFragment.this.requireView().dispatchTouchEvent(ev);
        }

    }

    /**
     * Requires the three charts and the three views set by onViewCreated, which returns before
     * calling this if any chart is missing. The second chart's first name becomes the title and
     * the third's becomes the subtitle. A graphic id that is null or the literal text "null" falls
     * back to the imageUri field; any other id is loaded as a file name.
     */
    private void setupImageTouch() {
        nameView.setText(secondChart.firstName);
        subtitleView.setText(thirdChart.firstName);
        if (firstChart.chartGraphId==null || firstChart.chartGraphId.equals("null")) {
            imageView.setImageURI(imageUri);
        } else {
            loadImageInBackground(firstChart.chartGraphId);
        }
        imageView.bringToFront();
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        // getLeft and getTop are only meaningful after layout, so the origin and bounds are taken
        // on the first layout pass. The listener then removes itself, so later layouts, such as
        // those requested by zooming, do not move the origin. Example: a 1080x2340 screen gives
        // bounds (400,600)-(680,1740).
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // get the bounds for moving of the image within the screen
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                originX = imageView.getLeft();
                originY = imageView.getTop();
                bounds.left = bounds.left + 400;
                bounds.right = bounds.right - 400;
                bounds.top = bounds.top + 600;
                bounds.bottom = bounds.bottom - 600;
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // restore the saved location of the image

        if (getArguments().getBoolean("ImageMoved")) {
            imageView.setX(getArguments().getFloat("ImageX"));
            imageView.setY(getArguments().getFloat("ImageY"));
        }

        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, new ImageScaleListener(imageView));
        // restore the saved scale by resizing from the size the listener started with
        if (scaleFactor != 1.0f) {
            imageView.getLayoutParams().width = (int) (imageView.getLayoutParams().width * scaleFactor);
            imageView.getLayoutParams().height = (int) (imageView.getLayoutParams().height * scaleFactor);
            imageView.requestLayout();
        }
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_UP returns before the scale detector sees the event, and only clears the
                // drag pointer.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    activePointerId=MotionEvent.INVALID_POINTER_ID;
                    return true;
                }

                // Every other event reaches the detector first, so isInProgress below reflects
                // this event.
                scaleDetector.onTouchEvent(event);

                // before or after a scale event
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        final int pointerIdx = event.getActionIndex();
                        final float x = event.getX(pointerIdx);
                        final float y = event.getY(pointerIdx);
                        touchStartX=x;
                        touchStartY=y;

                        imageOffsetX = imageView.getX();
                        imageOffsetY = imageView.getY();

                        // The first pointer becomes the drag pointer, and the view's current
                        // position becomes the base that deltas are added to.
                        activePointerId =event.getPointerId(0);
                        break;
                    }


                    case MotionEvent.ACTION_MOVE: {

                        // Find the index of the active pointer and fetch its position
                        if (activePointerId ==MotionEvent.INVALID_POINTER_ID) { return true; }
                        final int pointerIdx = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIdx);
                        final float y = event.getY(pointerIdx);

                        // check if currently scaling before moving
                        if (!scaleDetector.isInProgress()) {
                            // Example: with a start of (100,100) and a current point of (130,90),
                            // xDelta is 30 and yDelta is -10.
                            float xDelta = x - touchStartX;
                            float yDelta = y - touchStartY;

                            imageOffsetX += xDelta;
                            imageOffsetY += yDelta;

                            int rightX = (int) (imageView.getX() + imageView.getWidth() + xDelta);
                            int leftX = (int) (imageView.getX() + xDelta);
                            int topY = (int) (imageView.getY() + yDelta);
                            int bottomY = (int) (imageView.getY() + imageView.getHeight() + yDelta);

                            boolean testX, testY;
                            testX = false;
                            // A leftward step is allowed only if the image's right edge stays at
                            // or right of bounds.left, and a rightward step only if its left edge
                            // stays at or left of bounds.right. A zero delta passes. Example:
                            // bounds.left 400, x -500 and width 900 give a right edge of 400; a
                            // delta of -10 gives 390, which is rejected.
                            if (xDelta < 0) {
                                testX = rightX>=bounds.left;
                            } else if (xDelta > 0) {
                                testX = leftX<=bounds.right;
                            } else {
                                testX = xDelta == 0;
                            }

                            testY = false;
                            // The vertical test runs only when the horizontal one passed, using
                            // the same rule with the top and bottom edges, so both must hold for a
                            // step.
                            if (testX) {
                                if (yDelta < 0) {
                                    testY = bottomY>=bounds.top;
                                } else if (yDelta > 0) {
                                    testY = topY<=bounds.bottom;
                                } else {
                                    testY = yDelta == 0;
                                }
                            }

                            // Storing "ImageMoved" with the position lets setupImageTouch restore
                            // it when the view is rebuilt.
                            if (testX && testY) {
                                imageView.setX(imageOffsetX);
                                imageView.setY(imageOffsetY);
                                ChartImageFragment.this.getArguments().putBoolean("ImageMoved", true);
                                ChartImageFragment.this.getArguments().putFloat("ImageX", imageOffsetX);
                                ChartImageFragment.this.getArguments().putFloat("ImageY", imageOffsetY);
                            } else {
                                // A rejected step moves the base point to the finger, so the next
                                // delta counts only new movement.
                                touchStartX = x;
                                touchStartY = y;
                            }
                        } else {
                            // if scaling move drag origin to current point
                            touchStartX = x;
                            touchStartY = y;
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        activePointerId =MotionEvent.INVALID_POINTER_ID;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIdx = event.getActionIndex();
                        final int pointerId = event.getPointerId(pointerIdx);

                        // When the drag pointer lifts, or no pointer is active, for example after
                        // the synthetic ACTION_UP from onScaleEnd, dragging passes to the other
                        // pointer. Its index is 1 if pointer 0 lifted, and 0 otherwise.
                        if (pointerId == activePointerId || activePointerId == MotionEvent.INVALID_POINTER_ID) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIdx = pointerIdx == 0?1:0;
                            touchStartX = event.getX(newPointerIdx);
                            touchStartY = event.getY(newPointerIdx);
                            activePointerId =event.getPointerId(newPointerIdx);
                        }
                        break;
                    }
                }

                // Every event is consumed, so the view's own click handling never runs.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chart_image, container, false);
    }

    /**
     * The saved "ScaleFactor" is read back, with a default of 1.0, when onViewCreated runs again
     * for this instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.getArguments()!=null) {
            this.getArguments().putString("chartId", chartId);
            this.getArguments().putFloat("ScaleFactor", scaleFactor);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        // Without arguments the fragment removes itself from the activity's back stack, ignoring
        // any exception that removal throws.
        if (getArguments() == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {
            }

        } else {
            scaleFactor = getArguments().getFloat("ScaleFactor", 1.0f);
            chartId = getArguments().getString("chartId");
            String natalChartId1 = getArguments().getString("natalChartId1");
            String natalChartId2 = getArguments().getString("natalChartId2");

            ChartsDBHelper dbHelper = ChartsDBHelper.getInstance(context);
            firstChart = dbHelper.getGeneralChart(chartId);
            secondChart = dbHelper.getGeneralChart(natalChartId1);
            thirdChart = dbHelper.getGeneralChart(natalChartId2);
            // If any chart is missing, no views are bound and no touch handling is installed.
            if (firstChart==null || secondChart==null || thirdChart==null) { return; }

            // Missing chart JSON only shows a message; the image and touch handling are still set
            // up.
            if (firstChart.json==null) {
                AppUtils.showToast(context.getResources().getString(R.string.strs_516));
            } else {
                InterpretationLoader loader = new InterpretationLoader(context, firstChart.chartType, firstChart);
                Thread thread = new Thread(loader);
                thread.start();
            }

            // The title and subtitle views are looked up inside the names layout, not the whole
            // fragment view.
            ConstraintLayout nameLayout = view.findViewById(R.id.chartNamesLayout);
            imageView = view.findViewById(R.id.imageViewChart);
            nameView = nameLayout.findViewById(R.id.chartName);
            subtitleView = nameLayout.findViewById(R.id.textViewSubTitle);

            setupImageTouch();
        }
    }

}
