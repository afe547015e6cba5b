/*
 * Shows one stored chart and lets the user drag and pinch-zoom its image. onViewCreated reads the
 * chart id and type from the arguments Bundle, loads the record from the chart database, binds the
 * views, then calls setupChart and generateShareImage. setupChart loads the image on a worker
 * thread, fills the header and text lines, and wires the touch and scale handlers.
 * generateShareImage fills a second, off-screen layout on its own Looper thread, renders it to a
 * bitmap and writes it as a PNG. Drag position, the moved flag, scale factor, id and type are
 * written back into the arguments so a recreated view restores them.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;
import app.model.ChartSummary;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import org.json.JSONObject;

public class ChartFragment extends Fragment
{
    private View rootView;
    /**
     * Inflated in onCreateView but never attached to the window; generateShareImage measures, lays
     * out and draws it by hand.
     */
    private View shareLayout;
    private Context activity;
    /**
     * Last URI shown by showImage; setupChart puts it back into the view when the chart has no
     * graph id.
     */
    private Uri imageUri;
    private ImageView chartImage;

    /**
     * Set only when getActivity() is non-null in onViewCreated; the share thread and
     * setCompositeHeaderText read it.
     */
    private ChartsDBHelper chartDatabase;
    /**
     * Chart record for chartId, loaded in onViewCreated; every text helper without a parameter
     * reads this field.
     */
    private ChartStructure chart;

    private TextView dateView;
    private TextView locationView;
    private TextView coordinatesView;
    private TextView timeView;
    private TextView headerView;

    /**
     * Type from the arguments, defaulting to "natal". It chooses the header and the share layout
     * branch, while the text helpers test chart.chartType from the record instead.
     */
    private String chartType;
    private String chartId;

    /**
     * Built by the first global layout callback in setupChart; the drag checks and onScaleEnd read
     * it.
     */
    private Rect imageBounds;
    /**
     * Layout position of the image at first layout; restored when a zoom ends at or below 1x or
     * leaves the image off screen.
     */
    private float originalX;
    private float originalY;

    final private String TAG = "ChartFragment";  // for logging and lint

    // Touch and drag state for the chart image
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Last touch point in the image view's own coordinates. Because those coordinates move with
     * the view, a successful drag leaves it unchanged, and it acts as the grab point.
     */
    private float lastX;
    private float lastY;
    /**
     * Accumulated view position that drag deltas are added to; seeded from getX/getY on
     * ACTION_DOWN.
     */
    private float imageX;
    private float imageY;
    /**
     * Current zoom, shared by ScaleListener, applied with setScaleX/Y in setupChart and saved in
     * onPause.
     */
    private float scaleFactor = 1f;

    /**
     * Runs on a new thread with its own Looper. A Runnable posted after 100 ms fills the share
     * layout's text for the chart type, draws the layout into a 642 by 1080 bitmap, writes it as
     * SharedChart.png, then quits the Looper so the thread ends. The method returns as soon as the
     * thread starts.
     */
    private void generateShareImage()
    {
        Thread thr = new Thread() {
            @Override
            public void run() {
                try {
                    // new Handler() with no argument binds to the calling thread's Looper and
                    // throws if there is none, so prepare must come first.
                    Looper.prepare();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            TextView ctvTitle = shareLayout.findViewById(R.id.ctvTitle);
                            TextView ctv2ndLine = shareLayout.findViewById(R.id.ctv2ndLine);
                            ImageView chartImage = shareLayout.findViewById(R.id.shareChartImage);
                            TextView ctv3rdLine = shareLayout.findViewById(R.id.ctv3rdLine);
                            TextView ctv4thLine = shareLayout.findViewById(R.id.ctv4thLine);
                            TextView ctv5thLine = shareLayout.findViewById(R.id.ctv5thLine);
                            TextView ctvSpecialHeaders = shareLayout.findViewById(R.id.ctvSpecialHeaders);

                            SharedData app = SharedData.getInstance();
                            RelativeLayout graphicLayout = shareLayout.findViewById(R.id.graphic_layout);
                            // GONE removes the graphic block from measurement, so it takes no
                            // space in the rendered image.
                            graphicLayout.setVisibility(View.GONE);

                            Uri uri = null;
                            // Same file naming as loadImage: the graph id inside the internal
                            // files directory. If the file is absent, the share image view keeps
                            // its layout default.
                            File imageFile = new File(activity.getFilesDir().getPath() + "/" + chart.chartGraphId);
                            if (imageFile.exists())
                                uri = Uri.fromFile(imageFile);
                            if(uri != null)
                                chartImage.setImageURI(uri);
                            // Looked up for every type, but only the derived types (solar arc,
                            // transits, progression, solar return) need it.
                            ChartStructure natalChart = chartDatabase.getGeneralChart(chart.natalChartId1);
                            switch (chartType)
                            {
                                case "solar arc":
                                case "horoscopeTransitChartType":
                                case "transit":
                                case "progression":
                                    // Without the natal chart, quitting the Looper ends the
                                    // thread, and the return skips drawing, so no PNG is written
                                    // for this chart.
                                    if(natalChart == null)
                                    {
                                        Objects.requireNonNull(Looper.myLooper()).quit();
                                        return;
                                    }
                                    // Notes count as empty when null, "" or the literal text
                                    // "null"; then the title falls back to the transit date.
                                    if(chart.notes != null && !chart.notes.equals("") && !chart.notes.equals("null"))
                                        ctvTitle.setText(chart.notes);
                                    else
                                        ctvTitle.setText(AppUtils.formatLongDate(chart.transitYear, chart.transitMonth, chart.transitDay));
                                    // Tests chart.chartType from the record, not the chartType
                                    // field that selected this case.
                                    if(chart.chartType.equals("transit")|| chart.chartType.equals("horoscopeTransitChartType"))
                                        ctv2ndLine.setText((requireActivity().getResources().getString(R.string.transits_with)));
                                    else if(chart.chartType.equals("progression"))
                                        ctv2ndLine.setText(getString(R.string.progressed));
                                    else
                                        ctv2ndLine.setText(getString(R.string.solar_arc));
                                    ctv3rdLine.setText(natalChart.firstName);
                                    ctv4thLine.setText(requireActivity().getResources().getString(R.string.chart_for_above_chart_point));
                                    // Location comes from the natal chart. getLocationText then
                                    // reads that record's JSON, because its "current" test looks
                                    // at the derived chart held in the field.
                                    ctv5thLine.setText(getLocationText(natalChart));
                                    ctvSpecialHeaders.setText(getTimeText());
                                    break;
                                case "composite":
                                    ctv2ndLine.setText(requireActivity().getResources().getString(R.string.composite_chart_title));
                                    ChartSummary fristPerson = chartDatabase.getChartSummary(chart.natalChartId1);
                                    ChartSummary secondPerson = chartDatabase.getChartSummary(chart.natalChartId2);
                                    ctvTitle.setText(fristPerson.firstName + activity.getResources().getString(R.string.composite_chart_subtitle) + secondPerson.firstName);
                                    try
                                    {
                                        // The house calculation name from the chart JSON, followed
                                        // by a fixed suffix string. On failure the error is logged
                                        // and the fifth line keeps its layout text.
                                        JSONObject rawJsonObject = new JSONObject(chart.json);
                                        String houseCalculationType = rawJsonObject.getString("house_calcs");
                                        houseCalculationType = houseCalculationType + requireActivity().getResources().getString(R.string.house_answer);
                                        ctv5thLine.setText(houseCalculationType);
                                    }
                                    catch(Exception e)
                                    {
                                        AppUtils.logError(activity,
                                                TAG, "Error reading house_calcs from JSON:",
                                                AppUtils.stackTraceToString(e), null);
                                    }

                                    // Hidden before measure() runs, so these lines take no space
                                    // in the bitmap.
                                    ctv4thLine.setVisibility(View.GONE);
                                    ctv3rdLine.setVisibility(View.GONE);
                                    ctvSpecialHeaders.setVisibility(View.GONE);
                                    break;
                                case "solar return":
                                    if(natalChart == null)
                                    {
                                        Objects.requireNonNull(Looper.myLooper()).quit();
                                        return;
                                    }
                                    ctvTitle.setText(natalChart.firstName + " " + natalChart.lastName);
                                    ctv2ndLine.setText(requireActivity().getResources().getString(R.string.solar_return) + " " + chart.transitYear);
                                    ctv3rdLine.setText(getChartDateText());
                                    ctv4thLine.setText(getTimeText());
                                    ctv5thLine.setText(getLocationText(chart));
                                    ctvSpecialHeaders.setText(getCoordinatesText(chart));
                                    break;
                                case "natal":
                                    ctvTitle.setText(chart.firstName + " " + chart.lastName);
                                    ctv2ndLine.setText(requireActivity().getResources().getString(R.string.general_natal_chart));
                                    ctv3rdLine.setText(getChartDateText());
                                    ctv4thLine.setText(getTimeText());
                                    ctv5thLine.setText(getLocationText(chart));
                                    ctvSpecialHeaders.setText(getCoordinatesText(chart));
                                    break;
                                case "current":
                                    try
                                    {
                                        // The date for a current chart comes from the moon JSON,
                                        // not the chart JSON, and is reformatted by AppUtils.
                                        JSONObject moonJson = new JSONObject(chart.moonJson);
                                        String dateString = AppUtils.reformatCloudDate(activity, moonJson.getString("date"), true);

                                        ctv3rdLine.setText(dateString);
                                        StringBuilder sb = new StringBuilder();
                                        // With no stored city, the text is a GPS string built from
                                        // the persisted latitude and longitude. Otherwise it is
                                        // the city plus the state, or the country with "%26"
                                        // turned back into "&" when the state is null or empty.
                                        if(chart.currentCity == null)
                                        {
                                            sb.append(AppUtils.formatGpsString(activity,null,
                                                    app.persistence.currentLatitude,
                                                    app.persistence.currentLongitude));
                                        }
                                        else
                                        {
                                            sb.append(chart.currentCity);
                                            if (chart.currentState != null && !chart.currentState.equals(""))
                                                sb.append(", ").append(chart.currentState);
                                            else
                                                sb.append(", ").append(chart.currentCountry.replace("%26", "&"));
                                        }
                                        // A GPS marker string is appended whenever GPS use is on,
                                        // with either kind of location text.
                                        if(app.persistence.useGPS)
                                            sb.append(requireActivity().getResources().getString(R.string.gps_signifier));
                                        ctv5thLine.setText(sb.toString());

                                        ctv2ndLine.setVisibility(View.GONE);
                                        ctvTitle.setText(requireActivity().getResources().getString(R.string.general_current));
                                        ctv4thLine.setText(getTimeText());
                                        ctvSpecialHeaders.setText(getCoordinatesText(chart));
                                    }
                                    catch(Exception ex)
                                    {
                                        AppUtils.logError(requireContext(),TAG,
                                                "Exception:building Current headers",
                                                AppUtils.stackTraceToString(ex), null);
                                    }
                                    break;
                                // Unknown types draw the share layout with its default texts.
                                default:
                                    break;
                            }

                            // The EXACTLY specs force the detached layout to exactly 642 by 1080
                            // whatever its own layout params say. Without measure and layout it
                            // would have zero size and draw nothing into the bitmap.
                            Bitmap bmp = Bitmap.createBitmap(642, 1080, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            int measureWidth = View.MeasureSpec.makeMeasureSpec(642, View.MeasureSpec.EXACTLY);
                            int measuredHeight = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
                            shareLayout.measure(measureWidth, measuredHeight);
                            int w = shareLayout.getMeasuredWidth();
                            int h = shareLayout.getMeasuredHeight();
                            shareLayout.layout(0, 0, w, h);
                            shareLayout.draw(canvas);
                            //save canvas bitmap to file
                            File share;
                            try
                            {
                                // Deletes every entry listed in the external files directory, not
                                // only an earlier share image. File.delete returns false and
                                // leaves non-empty subdirectories in place.
                                File dir = new File(requireActivity().getExternalFilesDir(null)+"/");
                                if(dir.isDirectory())
                                {
                                    String[] children = dir.list();
                                    if(children != null)
                                        for (String child : children) {
                                            new File(dir, child).delete();
                                        }
                                }
                                // Fixed file name, so each call replaces the previous share image.
                                share = new File(requireActivity().getExternalFilesDir(null)+"/SharedChart.png");
                                FileOutputStream fOut = new FileOutputStream(share);
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                                // Removes any pending copy of this Runnable, then quits the Looper
                                // so Looper.loop() returns and the thread can finish.
                                handler.removeCallbacks(this);
                                Objects.requireNonNull(Looper.myLooper()).quit();
                            } catch (Exception e)
                            {
                                AppUtils.logError(SharedData.getInstance().persistence.context,
                                                TAG, "Exception building share .png",
                                                AppUtils.stackTraceToString(e), null);
                            }
                        }
                    }, 100);
                    // Blocks this thread and runs the posted Runnable. The loop and the thread end
                    // only when the Runnable calls quit(): after the file is written, or when the
                    // natal chart is missing.
                    Looper.loop();
                } catch (Exception e)
                {
                    AppUtils.logError(SharedData.getInstance().persistence.context,
                            TAG, "Exception preparing Looper for building share .png",
                            AppUtils.stackTraceToString(e), null);
                }
            }
        };
        // The caller is not blocked; the share file appears at least 100 ms later.
        thr.start();
    } // end of generateshareImage()

    /**
     * Runs on the UI thread, posted from loadImage. It also records the URI for reuse by
     * setupChart.
     */
    private void showImage(Uri URI){
        chartImage.setImageURI(URI);
        imageUri = URI;
    }

    /**This method loads the image from the file system and displays it on the main thread.
     * It is called from a separate thread.
     * @param chartGraphId name of the image file to be loaded
     */
    private void loadImage(String chartGraphId){
        // Looks for the file under the internal files directory. If it is absent, nothing is
        // posted and the view keeps its current image. The cast needs the host activity to be
        // MainActivity, or it throws ClassCastException on this worker thread.
        Uri uri = null;
        File imageFile = new File(activity.getFilesDir().getPath() + "/" + chartGraphId);
        if (imageFile.exists())
            uri = Uri.fromFile(imageFile);
        if(uri != null){
            Uri URI = uri;
            ((MainActivity)activity).runOnUiThread(()-> showImage(URI));
        }
    }

    /**
     * This method starts reading the chart image from the file system. Reading this on the main thread causes unpleasant delays
     * The reading is done in a separate thread and thread is started from here
     * @param chartGraphId name of the image file to be read
     */
    private void loadImageAsync(String chartGraphId)
    {
        // Starts a new unmanaged thread on each call, so the image may arrive after the text has
        // been set.
        new Thread(() -> loadImage(chartGraphId)).start();
    }

    /**
     * This method handles all touch events that happen on the chart image: dragging with one finger,
     * while zooming is left to the scale detector.
     * @param detector to know whether a zoom gesture is being performed
     * @param view the image view
     * @param e the motion event
     * @return true to indicate that event was handled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onImageTouch(ScaleGestureDetector detector, View view, MotionEvent e)
    {
        // ACTION_UP returns before the detector is fed, so the scale detector never sees the final
        // lift; only the active pointer is cleared.
        if(e.getActionMasked() == MotionEvent.ACTION_UP)
        {
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            return true;
        }

        // Feeding the detector first means isInProgress() already reflects this event when
        // ACTION_MOVE checks it.
        detector.onTouchEvent(e);

        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                final int pointerIndex;
                pointerIndex = e.getActionIndex();
                // Remember where we started (for dragging)
                final float x = e.getX(pointerIndex);
                final float y = e.getY(pointerIndex);

                lastX = x;
                lastY = y;
                // Takes a snapshot of the view's current position; later moves add their deltas to
                // these values rather than reading getX/getY again.
                imageX = chartImage.getX();
                imageY = chartImage.getY();

                // Save the ID of this pointer (in case of multiple finger-touches)
                activePointerId = e.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Find the index of the active pointer and fetch its position
                // Calculate the distance moved
                // Move the image
                // Remember this touch position for the next move event

                final int pointerIndex;
                final float x, y;

                // After ACTION_UP or ACTION_CANCEL, moves are ignored until a new ACTION_DOWN sets
                // a pointer.
                if (activePointerId == MotionEvent.INVALID_POINTER_ID)
                {
                    return true;
                }
                pointerIndex = e.findPointerIndex(activePointerId);

                x = e.getX(pointerIndex);
                y = e.getY(pointerIndex);

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                if (!detector.isInProgress())
                {
                    // Measured in view-local coordinates. At scale 1, grab at local x 100 and move
                    // the finger 10 px right: x is 110, dx is 10 and the view shifts 10. The next
                    // event at the same screen spot reads local 100 again, so dx is 0.
                    final float dx = x - lastX;
                    final float dy = y - lastY;
                    boolean in_right = false;
                    boolean in_bottom = false;
                    // The edges the view would have after the move, compared against imageBounds
                    // below.
                    int right = (int) (chartImage.getX() + chartImage.getWidth() + dx);
                    int left = (int) (chartImage.getX() + dx);
                    int top = (int) (chartImage.getY() + dy);
                    int bottom = (int) (chartImage.getY() + chartImage.getHeight() + dy);

                    // Moving right is allowed only while the new left edge stays at or before
                    // imageBounds.right, and moving left only while the new right edge stays at or
                    // after imageBounds.left. With bounds Rect(400, 600, 680, 1740), x 300 and dx
                    // +20, left is 320, which is at most 680, so the move is allowed.
                    if(dx > 0)      // chart moving right
                    {
                        if(left <= imageBounds.right)
                            in_right = true;
                    }
                    else if(dx < 0) // chart moving left
                    {
                        if(right>= imageBounds.left)
                            in_right = true;
                    }
                    else
                        in_right = true;

                    // The vertical test runs only when the horizontal one passed, so both axes
                    // must pass for any movement.
                    if(in_right)
                    {
                        if(dy > 0) // chart moving down
                        {
                            if(top <= imageBounds.bottom)
                                in_bottom = true;
                        }
                        else if(dy < 0) // chart moving up
                        {
                            if(bottom >= imageBounds.top)
                                in_bottom = true;
                        }
                        else
                            in_bottom = true;
                    }

                    // Each accepted move is also stored in the arguments; setupChart reads these
                    // values to restore the position when the view is recreated.
                    if( in_right && in_bottom)
                    {
                        imageX += dx;
                        imageY += dy;
                        chartImage.setX(imageX);
                        chartImage.setY(imageY);
                        getArguments().putBoolean("ImageMoved",true);
                        getArguments().putFloat("ImageX",imageX);
                        getArguments().putFloat("ImageY",imageY);
                    }
                    else
                    {
                        // A rejected move rebases the grab point here, so the next delta counts
                        // only new finger travel and not the refused distance.
                        lastX = x;
                        lastY = y;
                    }
                }
                else
                {
                    // We do not reposition while a scale gesture is going on
                    lastX = x;
                    lastY = y;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the active finger lifts, or none is tracked, tracking moves to another
                // finger: index 1 if index 0 lifted, otherwise index 0. With two fingers down,
                // lifting index 0 hands over to index 1.
                final int pointerIndex = e.getActionIndex();
                final int pointerId = e.getPointerId(pointerIndex);


                if (pointerId == activePointerId || activePointerId == MotionEvent.INVALID_POINTER_ID)
                {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                    lastX = e.getX(newPointerIndex);
                    lastY = e.getY(newPointerIndex);
                    activePointerId = e.getPointerId(newPointerIndex);
                }

                break;
            }
        }
        // Always consuming the event keeps the view receiving the rest of the gesture stream.
        return true;
    }

    public ChartFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Both layouts use the container for layout params without attaching; only rootView is
        // returned and shown on screen.
        rootView = inflater.inflate(R.layout.fragment_chart3, container, false);
        shareLayout = inflater.inflate(R.layout.sharegraphics, container, false);

        return rootView;
    } //end onCreateView()

    /**
     * Fragment arguments are kept across recreation, so storing id, type and scale here lets
     * onViewCreated restore them. Any failure is ignored.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            if(getArguments() != null)
            {
                getArguments().putString("chartId", chartId);
                getArguments().putString("chartType", chartType);
                getArguments().putFloat("ScaleFactor", scaleFactor);
            }
        }
        catch(Exception ignored)
        {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() is null when detached; chartDatabase is then left unset.
        activity = getActivity();
        if(activity != null)
            chartDatabase = ChartsDBHelper.getInstance(activity);

        Bundle args = getArguments();
        if(args != null)
        {
            // Defaults when keys are missing: type "natal", scale 1.
            chartType = args.getString("chartType", "natal");
            chartId = args.getString("chartId");
            scaleFactor = args.getFloat("ScaleFactor", 1);
        }
        else
        {
            // With no arguments the fragment tries to pop itself off the back stack. Execution
            // still continues with chartId null, and any exception from popping is ignored.
            try{
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {
            }
        }

        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        chart = db.getGeneralChart(chartId);
        // An unknown id returns before any views are bound, so no image, text or share image is
        // produced.
        if(chart == null)
            return;
        // A record without JSON only raises a toast; the text helpers then log their parse errors
        // and return partial or empty strings.
        if (chart.json == null){
            String msg = activity.getResources().getString(R.string.chart_info_lost);
            AppUtils.showToast(msg);
        }

        chartImage = view.findViewById(R.id.chartImage);
        dateView = view.findViewById(R.id.dateView);
        timeView = view.findViewById(R.id.timeView);
        locationView = view.findViewById(R.id.locationView);
        coordinatesView = view.findViewById(R.id.coordinatesView);
        headerView = view.findViewById(R.id.headerView);


        // Order matters: views must be bound before setupChart uses them, and the share image is
        // built last from the already loaded chart.
        setupChart();

        generateShareImage();
    } //end on onViewCreated

    @SuppressLint("ClickableViewAccessibility")
    private void setupChart()
    {

        // First, set the chart image from chartGraphId
        try
        {
            if (chartImage != null)
            {
                // Without a chart graph id, keep the image that is already in the view
                if(chart.chartGraphId == null || chart.chartGraphId.equals("null"))
                    chartImage.setImageURI(imageUri);
                else {
                    // Reading the file on the main thread is avoided; the view is shown before the
                    // image arrives.
                    loadImageAsync(chart.chartGraphId);
                }

                chartImage.setVisibility(View.VISIBLE);
                // Raises the image above the text views so drags and zooms draw over them.
                chartImage.bringToFront();

                // Fires after layout, when display size and view position are final, and removes
                // itself so later relayouts (zoom calls requestLayout) do not reset originalX/Y.
                ViewTreeObserver vto = chartImage.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        //recompute the image limits here
                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                        // Display size shrunk by 400 px on each side and 600 px top and bottom. On
                        // a 1080 by 2340 display this gives Rect(400, 600, 680, 1740).
                        imageBounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
                        originalX = chartImage.getLeft();
                        originalY = chartImage.getTop();

                        // adjust a bit because of layout values
                        imageBounds.left += 400;
                        imageBounds.right -= 400;
                        imageBounds.top += 600;
                        imageBounds.bottom -= 600;

                        chartImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } //end of onGlobalLayout class
                });//end of onGlobalLayout
                // Applied before ScaleListener is built below, so its initialScale captures this
                // restored value.
                chartImage.setScaleX(scaleFactor);
                chartImage.setScaleY(scaleFactor);

                // Restores a drag position saved by onImageTouch; onScaleEnd clears the flag when
                // zoom returns to 1x or less.
                if(getArguments() != null)
                {
                    if (getArguments().getBoolean("ImageMoved"))
                    {
                        chartImage.setX(getArguments().getFloat("ImageX"));
                        chartImage.setY(getArguments().getFloat("ImageY"));
                    }
                }

            }
        }//end of try clause for showing the image
        catch (Exception ex)
        {
            AppUtils.logError(activity,
                                TAG, "Exception setting chart image",
                                AppUtils.stackTraceToString(ex), null);
        }

        // Then show the text
        setHeaderText();    // Composite chart has its own header
        // setHeaderText runs for every type. A composite chart then replaces the date and location
        // lines and hides time and coordinates, while other types fill all four lines.
        if(chartType.equals("composite"))
            setCompositeHeaderText();
        else
        {
            dateView.setText(getChartDate());
            timeView.setText(getTimeText());
            locationView.setText(getLocationText(chart));
            coordinatesView.setText(getCoordinatesText(chart));
        }

        // Finally, set the zoom/scale and touch behavior
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(activity,
                new ScaleListener(chartImage));
        chartImage.setOnTouchListener((view, e) -> onImageTouch(scaleGestureDetector, view, e));
    }//end of setupChart()

    /**
     * a simplified newInstance without parameters
     * @return default instance
     */
    public static ChartFragment newInstance()
    {
        // The id is an empty string and no type is set, so onViewCreated uses "natal". If no
        // record matches "", it returns early.
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putString("chartId","");

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Pinch zoom that resizes the image through its layout params, not through setScaleX. The
     * scale stays between 1 and 4 and is shared with the fragment through scaleFactor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        final ImageView imageView;
        final float initialScale;
        final int baseWidth;
        final int baseHeight;
        float currentScale;

        ScaleListener(ImageView imageView)
        {
            this.imageView = imageView;
            // Scale at construction, the restored scaleFactor; new sizes are divided by it.
            initialScale = imageView.getScaleX();
            // Layout param size at construction, used as the base for every resize.
            baseWidth = imageView.getLayoutParams().width;
            baseHeight = imageView.getLayoutParams().height;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
        {
            super.onScale(scaleGestureDetector);
            float newScale;

            // Additive step, not multiplicative: current 1.5 with a detector factor of 1.2 gives
            // 1.7. Returning true lets the detector measure the next factor from this event.
            newScale = currentScale + (scaleGestureDetector.getScaleFactor() - 1);
            // At the cap, currentScale is clamped but the view is not resized this step. From 3.9,
            // a factor of 1.2 gives 4.1, so currentScale becomes 4 and the view keeps its last
            // applied size.
            if (newScale > 4.0f)
            { //cap the zoom in at 4
                currentScale = 4.0f;
                return true;
            }

            if (newScale < 1.0f)
            { //cap zooming out at 1
                currentScale = 1.0f;
                return true;
            }
            currentScale = newScale;

            if (currentScale != scaleFactor)
            {
                // The size is relative to the construction scale. With initialScale 2, base width
                // 500 and currentScale 3, the width becomes 750.
                imageView.getLayoutParams().width = (int) (baseWidth * currentScale / initialScale);
                imageView.getLayoutParams().height = (int) (baseHeight * currentScale / initialScale);
                imageView.requestLayout();
                imageView.invalidate();
                // Updating the shared value lets onScaleBegin resume from it and onPause save it.
                scaleFactor = currentScale;
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector scaleGestureDetector)
        {
            super.onScaleBegin(scaleGestureDetector);
            // Each gesture starts from the last applied scale, so consecutive pinches continue
            // from each other.
            currentScale = scaleFactor;
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector scaleGestureDetector)
        {
            super.onScaleEnd(scaleGestureDetector);
            // Zooming back to 1x or less restores the layout position and clears the saved drag,
            // so a recreated view does not move the image.
            if (currentScale <= 1.0f)
            {
                imageView.setX(originalX);
                imageView.setY(originalY);
                imageX = originalX;
                imageY = originalY;
                getArguments().putBoolean("ImageMoved", false);
                getArguments().putFloat("ImageX", imageX);
                getArguments().putFloat("ImageY", imageY);
            }
            else
            {
                // check the image location
                Rect rect = new Rect(imageBounds);
                // getLocalVisibleRect overwrites rect with the visible part, so only its result
                // matters. It is false when the view is fully clipped, and then the original
                // position is restored.
                if (!imageView.getLocalVisibleRect(rect))
                {
                    // restore the original position
                    imageView.setX(originalX);
                    imageView.setY(originalY);
                }
            }

            // Simulate a finger lift so the enclosing view releases the touch.
            MotionEvent upEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_UP,
                    0, 0, 0);
            // The event has coordinates (0, 0) and is sent to the root view rather than the image.
            rootView.dispatchTouchEvent(upEvent);
        } // end onScaleEnd()
    } // end scaleListener class

    /**
     * Uses the argument chartType. Types without a case, "current" among them, hide the header.
     */
    private void setHeaderText()
    {
        headerView.setVisibility(View.VISIBLE);

        switch (chartType)
        {
            case "natal":
                headerView.setText(activity.getResources().getString(R.string.general_natal_chart));
                break;
            case "transit":
            case "horoscopeTransitChartType":
                headerView.setText(activity.getResources().getString(R.string.transits));
                break;
            case "progression":
                headerView.setText(activity.getResources().getString(R.string.progressed));
                break;
            case "solar arc":
                headerView.setText(activity.getResources().getString(R.string.solar_arc));
                break;
            case "solar return":
                headerView.setText(requireActivity().getResources().getString(R.string.return_chart_title));
                break;
            case "composite":
                headerView.setText(activity.getResources().getString(R.string.composite_chart_title));
                break;
            default:
                headerView.setVisibility(View.GONE);
        } // end switch
    } // end function

    /**
     * Reuses the on-screen lines: the date line shows both first names joined by the subtitle
     * string, and the location line shows the house calculation type. Time and coordinates are
     * hidden.
     */
    private void setCompositeHeaderText()
    {
        coordinatesView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);

        ChartSummary fristPerson = chartDatabase.getChartSummary(chart.natalChartId1);
        ChartSummary secondPerson = chartDatabase.getChartSummary(chart.natalChartId2);


        String s1 = fristPerson.firstName + activity.getResources().getString(R.string.composite_chart_subtitle) + secondPerson.firstName;
        dateView.setText(s1);

        try
        {
            JSONObject rawJsonObject = new JSONObject(chart.json);
            String houseCalculationType = rawJsonObject.getString("house_calcs");
            houseCalculationType = houseCalculationType + requireActivity().getResources().getString(R.string.house_answer);
            locationView.setText(houseCalculationType);

        }
        catch(Exception e)
        {
            AppUtils.logError(activity,
                    TAG, "Error reading house_calcs from JSON:",
                    AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * The first key present wins, tried in the order date, curr_chart_date, cur_date, target_date.
     * If none is present or the JSON fails to parse, the fallback "0000-00-00" is still formatted.
     */
    private String getChartDate()
    {
        StringBuilder sb = new StringBuilder();
        String datestring="0000-00-00";
        try
        {
            // First check current chart json
            JSONObject json = new JSONObject(chart.json);

            if(json.has("date"))
                datestring = json.getString("date");
            else if(json.has("curr_chart_date"))
                datestring = json.getString("curr_chart_date");
            else if(json.has("cur_date"))
                datestring = json.getString("cur_date");
            else  if(json.has("target_date"))
                datestring = json.getString("target_date");
        }
        catch(Exception ex)
        {
            // Logging is wrapped again: only if the first log call throws does the method give up
            // and return an empty string.
            try
            {
                AppUtils.logError(activity,
                        TAG, "Error formatting date from json",
                        chart.json + " error:"+ AppUtils.stackTraceToString(ex), null);
            }
            catch(Exception logEx)
            {
                AppUtils.logError(activity,
                        TAG,
                        "Exception in setDate()",
                        AppUtils.stackTraceToString(logEx), null);
                return sb.toString();
            }
        }

        try
        {
            // Expects year-month-day. For "1990-07-15" the month is passed as 6, zero-based. A
            // value such as "1990-07-15T10:00" fails parseInt on the third token and yields an
            // empty string.
            String[] tokens = datestring.split("-");
            sb.append(AppUtils.formatMediumDate(Integer.parseInt(tokens[0]),
                    Integer.parseInt(tokens[1])-1,
                    Integer.parseInt(tokens[2])));

        }
        catch(Exception ex)
        {

            AppUtils.logError(activity,
                    TAG,
                    "Exception in setDate()",
                    AppUtils.stackTraceToString(ex), null);
        }

        return sb.toString();
    } // end of function

    /**
     * Natal and current charts read the "location" object; every other type reads "current".
     * Failure to find either object logs and returns "".
     */
    private String getCoordinatesText(ChartStructure chart)
    {
        JSONObject current;
        StringBuilder sb = new StringBuilder();

        try
        {
            JSONObject rawJsonObject = new JSONObject(chart.json);

            if (chart.chartType.equals("natal")  // use location on these, not current
                || chart.chartType.equals("current") )
            {
                current = rawJsonObject.getJSONObject("location");
            }
            else
                current = rawJsonObject.getJSONObject("current");
        }
        catch(Exception ex)
        {
            AppUtils.logError(activity, TAG, "Exception in setLocationString()", AppUtils.stackTraceToString(ex), null);
            return sb.toString();
        }

        try
        {
            // Parts are appended one by one, so a missing longitude still returns the partial text
            // " (lat, ". The result begins with a space.
            sb.append(" (");
            // drop the encoded minus signs
            sb.append(current.getString("latitude").replace("%2D", ""));
            sb.append(", ");
            sb.append(current.getString("longitude").replace("%2D", ""));
            sb.append(")");
        }
        catch (Exception ignored)
        {
        }

        return sb.toString();
    }

    /**
     * Returns "city, state" or, with no state, "city, country". On any exception the error is
     * logged and whatever was appended so far is returned.
     */
    private String getLocationText(ChartStructure chart)
    {
        StringBuilder sb = new StringBuilder();
        JSONObject current;

        try
        {
            // The "current" check uses the field, while the JSON path uses the parameter: the
            // field, or the natal chart of a derived chart for its share image.
            if(this.chart.chartType.equals("current"))
            {
                // A current chart with no stored city yields an empty string; unlike the share
                // image, no GPS fallback is used here.
                if(this.chart.currentCity != null)
                {
                    sb.append(this.chart.currentCity);
                    sb.append(", ");
                    if (this.chart.currentState != null && !this.chart.currentState.equals(""))
                        sb.append(this.chart.currentState);
                    else
                        sb.append(this.chart.currentCountry.replace("%26", "&"));
                }
                else
                    sb.append("");
            }
            else
            {
                JSONObject rawJsonObject = new JSONObject(chart.json);
                if (chart.chartType.equals("natal"))
                    current = rawJsonObject.getJSONObject("location");
                else
                    current = rawJsonObject.getJSONObject("current");

                sb.append(current.getString("city"));
                sb.append(", ");
                // optString returns "" for a missing key, which falls through to the country.
                String state = current.optString("state");
                if (!state.equals(""))
                    sb.append(state);
                else
                    sb.append(current.getString("country"));
            }
        }
        catch(Exception ex)
        {
            AppUtils.logError(activity, TAG, "Exception in setLocationString()", AppUtils.stackTraceToString(ex), null);
        }
        return sb.toString();
    }

    /**
     * Same lookup, fallback and parsing as getChartDate, but formatted with the long date style;
     * used for the share image lines.
     */
    private String getChartDateText()
    {
        StringBuilder sb = new StringBuilder();
        String datestring="0000-00-00";
        try
        {
            // First check current chart json
            JSONObject json = new JSONObject(chart.json);

            if(json.has("date"))
                datestring = json.getString("date");
            else if(json.has("curr_chart_date"))
                datestring = json.getString("curr_chart_date");
            else if(json.has("cur_date"))
                datestring = json.getString("cur_date");
            else  if(json.has("target_date"))
                datestring = json.getString("target_date");
        }
        catch(Exception ex)
        {
            try
            {
                AppUtils.logError(activity,
                        TAG, "Error formatting date from json",
                        chart.json + " error:"+ AppUtils.stackTraceToString(ex), null);
            }
            catch(Exception logEx)
            {
                AppUtils.logError(activity,
                        TAG,
                        "Exception in setDate()",
                        AppUtils.stackTraceToString(logEx), null);
                return sb.toString();
            }
        }

        try
        {
            String[] tokens = datestring.split("-");
            sb.append(AppUtils.formatLongDate(Integer.parseInt(tokens[0]),
                    Integer.parseInt(tokens[1])-1,
                    Integer.parseInt(tokens[2])));

        }
        catch(Exception ex)
        {

            AppUtils.logError(activity,
                    TAG,
                    "Exception in setDate()",
                    AppUtils.stackTraceToString(ex), null);
        }

        return sb.toString();

    }

    private String getTimeText()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            // A current chart shows the time at the moment of the call, not a stored time.
            if(chart.chartType.equals("current"))
                sb.append(AppUtils.formatCurrentTime());
            else
            {
                // The sunrise flag replaces the stored time with a fixed sunrise string; otherwise
                // AppUtils formats the time from the chart JSON. Errors are logged and give "".
                if (chart.sunRise)
                    sb.append(activity.getResources().getString(R.string.sunrise_text));
                else
                    sb.append(AppUtils.formatTimeFromJson(activity, chart.json, "chartDetailsDisplay"));
            }
        }
        catch(Exception ex)
        {
            AppUtils.logError(activity,
                    TAG,
                    "Exception in setTime()",
                    AppUtils.stackTraceToString(ex),null);
        }
        return sb.toString();
    }


} //end of ChartFragment class
