/*
 * Shows a four-page comparison screen for two natal charts and their combined chart. A strip of
 * four tab labels drives a ViewPager2 that cannot be swiped, and whose pages come from
 * ComparisonPagerAdapter, while an animated indicator and label alpha follow currentTab.
 * onCreateView reads the arguments Bundle, loads the three charts, starts an interpretation loader
 * thread and wires the tabs and action icons; onPause writes the tab and ids back into that same
 * Bundle so the tab comes back when the fragment is recreated. Sharing lays out a separate
 * share_image view at 642x1080, draws it into a PNG in the external files directory, and offers it
 * with HTML text through a share chooser. closeFragment first lets the planets or aspects page
 * handle back, and only then pops this fragment.
 */
package app.aspects2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.aspects.IconPickerDialog;
import app.aspects.InfoSheetFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.model.ChartStructure;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComparisonGraphFragment extends Fragment  {

    /**
     * Tag passed with every error this fragment sends to AppUtils.logError.
     */
    private final String logTag ="ComparisonGraphPlanetAspects";

    private ChartsDBHelper chartRepository;
    /**
     * The combined comparison chart whose json feeds the compatibility meter; set in onCreateView
     * only when arguments exist.
     */
    private ChartStructure chart;
    /**
     * The two people's charts, whose first names label the screen and the share image.
     */
    private ChartStructure natalChart1, natalChart2;
    /**
     * Tab labels; their indices in selectTab are 0 chart, 1 planets, 2 aspects and 3
     * compatibility, matching the pager positions.
     */
    private TextView compatibilityTab, planetsTab,aspectsTab, chartTab;
    private View indicator;

    private ViewPager2 viewPager;
    private ComparisonPagerAdapter pagerAdapter;
    /**
     * Read from the arguments in onCreateView and written back in onPause, so they survive
     * recreation.
     */
    private String chartId,callerId, barText;

    private Context context;
    /**
     * Holds the inflated share_image layout, not the on-screen layout; it is never attached to a
     * window and is only drawn to a bitmap.
     */
    private View rootView;
    /**
     * Index 0..3 of the selected tab, set by selectTab and saved as "type" in onPause.
     */
    private int currentTab=0;
    /**
     * The host activity, cast in onAttach; told "individualChart" when the view is created.
     */
    private ResultListener listener;

    public ComparisonGraphFragment() {
        // Required empty public constructor
    }

    private void onChartTabClicked(View v){
        selectTab(0);
    }

    /**
     * A tap on the planets tab while it is already selected acts as back inside that page, which
     * pops one of its children; otherwise the tab switches.
     */
    private void onPlanetsTabClicked(View v){
        if(currentTab==1) {
            ComparePlanetsMainFragment planets = pagerAdapter.getPlanetsFragment();
            if(planets!=null) {
                planets.popChildIfNeeded();
            }
        }
        else {
            selectTab(1);
        }
    }

    /**
     * Same rule as the planets tab: a repeat tap goes to the aspects page's own back handling
     * instead of reselecting.
     */
    private void onAspectsTabClicked(View v){
        if(currentTab==2){
            CompareAspectsMainFragment aspects= pagerAdapter.getAspectsFragment();
            if(aspects!=null) {
                aspects.handleBackPress();
            }
        }
        else {
            selectTab(2);
        }
    }

    /**
     * Reapplies the stored tab, and any value other than 1, 2 or 3 falls back to the chart tab.
     * selectTab sizes the indicator from getWidth(), which is zero until a view has been laid out,
     * so the delayed call in onCreateView runs this again.
     */
    private void restoreTab(){
        if(currentTab==1)
            selectTab(1);
        else if(currentTab==2)
            selectTab(2);
        else if(currentTab==3)
            selectTab(3);
        else
            selectTab(0);
    }

    /**
     * Returns at once when the fragment is no longer attached to an activity.
     */
    private void onCloseClicked(View v){
        if(getActivity()==null)
            return;

        closeFragment();
    }

    private void onChooserClicked(View v){
        showChooserPopup();
    }

    private void onPopupClicked(View v){
        showInfoPopup();
    }

    private void onShareClicked(View v){
        shareChart();
    }

    /**
     * Builds a Bundle with an empty chartId and type 0 (the chart tab). It sets no natalChartId1,
     * natalChartId2 or callerId, so getString returns null for those keys in onCreateView and in
     * the adapter.
     */
    public static ComparisonGraphFragment newInstance() {
        ComparisonGraphFragment fragment = new ComparisonGraphFragment();
        Bundle args = new Bundle();
        args.putString("chartId", "");
        args.putInt("type", 0);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts the image render and then builds a content URI for SharedChart.png, the same path
     * renderShareImage writes. Because the render is posted, it runs after this method returns.
     * The subject, HTML body and image stream go into one chooser intent.
     */
    private void shareChart() {
        if (getActivity() == null)
            return;

        renderShareImageLater(currentTab);
        File imagePath = new File(getActivity().getExternalFilesDir(null) + "/SharedChart.png");
        try {
            // FileProvider accepts only an authority and a path that match a provider declared by
            // the app; a mismatch throws, and the catch below handles it.
            Uri uri = FileProvider.getUriForFile(context, "com.calranex.fileprovider", imagePath);
            ShareCompat.IntentBuilder intent = new ShareCompat.IntentBuilder(context)
                    .setType("image/png")
                    .setSubject(requireActivity().getResources().getString(R.string.CheckOut))
                    .setText(Html.fromHtml(buildShareHtml(), Html.FROM_HTML_MODE_LEGACY))
                    .addStream(uri)
                    .setChooserTitle(context.getResources().getString(R.string.shareText));

            intent.startChooser();
        } catch (Exception e) {
            // Any failure is logged and no chooser is shown.
            AppUtils.logError(context, logTag,"Exception Sharing",AppUtils.stackTraceToString(e),null);
        }
    }

    /**
     * The sheet's title and description depend on the tab. Tab 0 gets the analysis texts, and
     * every other tab, including compatibility, gets the chart texts, passed under the keys
     * "Title" and "description".
     */
    private void showChooserPopup() {
        InfoSheetFragment sheet = new InfoSheetFragment();
        Bundle args = new Bundle();

        if(currentTab ==0) {
            args.putString("Title", context.getResources().getString(R.string.AnalysisTab));
            args.putString("description", context.getResources().getString(R.string.AnalysisDescription));
        } else {
            args.putString("Title", context.getResources().getString(R.string.ChartTab));
            args.putString("description", context.getResources().getString(R.string.ChartDescription));
        }

        sheet.setArguments(args);
        sheet.setCancelable(true);
        sheet.show(Objects.requireNonNull(requireActivity()).getSupportFragmentManager(), "chooser_popup");
    }

    /**
     * Shows the icon picker dialog as a cancelable dialog under the tag "popup".
     */
    private void showInfoPopup() {
        IconPickerDialog dialog = new IconPickerDialog();
        dialog.setCancelable(true);
        dialog.show(Objects.requireNonNull(requireActivity()).getSupportFragmentManager(), "popup");
    }

    /**
     * Each branch does the same steps for one tab. It sets currentTab, sizes the indicator to the
     * tab's content width, animates the indicator's x to the tab's x over 100 ms, sets that tab to
     * full alpha and the others to 0.40, and smooth-scrolls the pager. Any other index changes
     * nothing. The pager's page-change callback calls back here with the same index, and
     * setCurrentItem to the page already targeted ends that loop.
     */
    private void selectTab(int tab) {
        if (tab == 3) {
            currentTab = 3;
            // Resize indicator to match compatibility tab width
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            // Content width is the view width minus its start and end padding; for example a 180
            // px tab with 16 px padding on each side gives a 148 px indicator.
            int textWidth = compatibilityTab.getWidth() - compatibilityTab.getPaddingStart() - compatibilityTab.getPaddingEnd();
            params.width = textWidth;
            indicator.setLayoutParams(params);

            // Move indicator to compatibility tab position
            float start = compatibilityTab.getX();
            indicator.animate().x(start).setDuration(100);

            aspectsTab.setAlpha(0.40f);
            planetsTab.setAlpha(0.40f);
            chartTab.setAlpha(0.40f);
            compatibilityTab.setAlpha(1f);

            viewPager.setCurrentItem(3, true);
        } else if (tab == 0) {
            currentTab = 0;
            // Resize indicator to match chart tab width
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            int textWidth = chartTab.getWidth() - chartTab.getPaddingStart() - chartTab.getPaddingEnd();
            params.width = textWidth;
            indicator.setLayoutParams(params);

            // Move indicator to chart tab position
            float start = chartTab.getX();
            indicator.animate().x(start).setDuration(100);

            compatibilityTab.setAlpha(0.40f);
            chartTab.setAlpha(1f);
            planetsTab.setAlpha(0.40f);
            aspectsTab.setAlpha(0.40f);

            viewPager.setCurrentItem(0, true);
        } else if (tab == 1) {
            currentTab = 1;
            // Resize indicator to match planets tab width
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            int textWidth = planetsTab.getWidth() - planetsTab.getPaddingStart() - planetsTab.getPaddingEnd();
            params.width = textWidth;
            indicator.setLayoutParams(params);

            // Move indicator to All Planets tab position
            float start = planetsTab.getX();
            indicator.animate().x(start).setDuration(100);

            compatibilityTab.setAlpha(0.40f);
            chartTab.setAlpha(0.40f);
            planetsTab.setAlpha(1f);
            aspectsTab.setAlpha(0.40f);

            viewPager.setCurrentItem(1, true);
        } else if (tab == 2) {
            currentTab = 2;
            // Resize indicator to match aspects tab width
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            int textWidth = aspectsTab.getWidth() - aspectsTab.getPaddingStart() - aspectsTab.getPaddingEnd();
            params.width = textWidth;
            indicator.setLayoutParams(params);

            // Move indicator to Aspects tab position
            float start = aspectsTab.getX();
            indicator.animate().x(start).setDuration(100);

            compatibilityTab.setAlpha(0.40f);
            chartTab.setAlpha(0.40f);
            planetsTab.setAlpha(0.40f);
            aspectsTab.setAlpha(1f);

            viewPager.setCurrentItem(2, true);
        }
    }


    /**
     * The text starts with the default natal chart's first name, or a generic caller string when
     * no default chart exists, followed by fixed resource texts. Each anchor takes its href from a
     * string resource while its visible text is a literal. shareChart turns this into styled text
     * with Html.fromHtml.
     */
    private String buildShareHtml(){
        ChartStructure cs = chartRepository.getDefaultNatalChart();

        return "<html><body><p>" +
                ((cs!=null)?(cs.firstName):(context.getResources().getString(R.string.caller))) + context.getResources().getString(R.string.shareText2) +
               "<br /><br />" +
                context.getResources().getString(R.string.shareText1) +
                "<br /><br />" +
                context.getResources().getString(R.string.Share_Else1) +
                "<a href=\"" +context.getResources().getString(R.string.facebook) +"\">" + "\nhttp://play.google.com/store/apps/details?id=APP_PACKAGE_ID" + "</a>" +
                "<br /><br />" +
                context.getResources().getString(R.string.Share_iOS) +
                "<a href=\"" +context.getResources().getString(R.string.astroshare) +"\">" + "https://apps.apple.com/us/app/APP_NAME/idAPP_STORE_ID" + "</a>" +
                "<br /><br />" +
                context.getResources().getString(R.string.Share_Else2) +
                "<a href=\"" +context.getResources().getString(R.string.share) +"\">" + "https://www.vendor.example" + "</a>" +
                "<br />" +
                "</p></body></html>";
    }

    /**
     * Fills the share view's meter from chart.json, whose "Compatibility Meter" array holds [name,
     * score] pairs. Each score is clamped to 0..10, rounded for the progress bar and shown with
     * one decimal plus "/10". For example, 7.46 gives bar 7 and "7.5/10", 12.3 gives 10 and
     * "10.0/10", and -1 gives 0 and "0.0/10". Names not in the switch are ignored, and the decimal
     * separator follows the default locale.
     */
    private void updateCompatibilityMeter(){

        RelativeLayout meter= rootView.findViewById(R.id.compatibility);
        LinearLayoutCompat meterLayout = meter.findViewById(R.id.CompatibilityLayout);
        ProgressBar overAllBar = meter.findViewById(R.id.progressBar1);
        ProgressBar longTermBar = meter.findViewById(R.id.LongTermProgress);
        ProgressBar careerBar =meter.findViewById(R.id.CareerProgress);
        ProgressBar familyBar = meter.findViewById(R.id.FamilyProgress);
        ProgressBar communicationBar = meter.findViewById(R.id.CommunicationProgress);
        ProgressBar moneyBar = meter.findViewById(R.id.MoneyProgress);
        ProgressBar loveBar =meter.findViewById(R.id.LoveProgress);

        TextView overAllValue =meter.findViewById(R.id.OverAllValue);
        TextView longTermValue = meter.findViewById(R.id.LongTermVal);
        TextView careerValue =meter.findViewById(R.id.CareerVal);
        TextView familyValue = meter.findViewById(R.id.FamilyVal);
        TextView communicationValue = meter.findViewById(R.id.CommunicationVal);
        TextView moneyValue = meter.findViewById(R.id.MoneyVal);
        TextView loveValue =meter.findViewById(R.id.LoveVal);

        // Declared outside the loop, so their values carry over from one element to the next.
        JSONArray element = null;
        String key="";
        String strVal="0";
        boolean romanticAttractionPresent =false;
        int iVal=0;
        double dVal=0.0f;

        try{
            JSONObject json = new JSONObject(chart.json);
            JSONArray jsonArray = new JSONArray(json.getJSONArray("Compatibility Meter").toString());
            for(int i=0;i< jsonArray.length();i++) {
                try {
                    element = new JSONArray(jsonArray.getJSONArray(i).toString());
                    key = element.getString(0);
                    dVal = element.getDouble(1);

                    // Math.round rounds half up and returns a long, so 6.5 becomes 7 before the
                    // int cast.
                    iVal = (int) Math.round(dVal);
                    if(iVal<0)
                        iVal=0;
                    if(iVal>10)
                        iVal=10;

                    if(dVal<0.0)
                        dVal=0.0;
                    if(dVal>10)
                        dVal=10.0;
                    strVal=String.format(Locale.getDefault(),"%.1f", dVal)+"/10";
                } catch (Exception e) {
                    // A failed element is logged; the values read so far are still applied below
                    if(element==null)
                        AppUtils.logError(context, logTag,"null compatibility element encountered",AppUtils.stackTraceToString(e),null);
                    else
                        AppUtils.logError(context, logTag,"Exception parsing compatibility element:"+element,AppUtils.stackTraceToString(e),null);
                }

                // An element without a key is logged and skipped.
                if (key == null) {
                    AppUtils.logError(context, logTag,"Null Key: building compatibility meter",element.toString(),null);
                    continue;
                }

                switch (key) {
                    case "Overall Score":
                        overAllValue.setText(strVal);
                        overAllBar.setProgress(iVal);
                        break;
                    case "Long Term":
                        longTermBar.setProgress(iVal);
                        longTermValue.setText(strVal);
                        break;
                    case "Career Support":
                        careerBar.setProgress(iVal);
                        careerValue.setText(strVal);
                        break;
                    case "Home & Family":
                        familyBar.setProgress(iVal);
                        familyValue.setText(strVal);
                        break;
                    case "Communication":
                        communicationBar.setProgress(iVal);
                        communicationValue.setText(strVal);
                        break;
                    case "Money":
                        moneyBar.setProgress(iVal);
                        moneyValue.setText(strVal);
                        break;
                    case "Romantic Attraction":
                        loveBar.setProgress(iVal);
                        loveValue.setText(strVal);
                        romanticAttractionPresent = true;
                        break;
                }
            }

            // The category layout is hidden when no "Romantic Attraction" entry was found, and
            // also when chart.notes is "harmony_context".
            if(!romanticAttractionPresent){
                meterLayout.setVisibility(View.GONE);
            }
            if(chart.notes!=null && chart.notes.equals("harmony_context")){
                meterLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            AppUtils.logError(context, logTag,"Exception building compatibility meter",AppUtils.stackTraceToString(e),null);
        }
    }

    private void renderShareImageLater(int type) {
        // The Handler is bound to the calling thread's looper, which is the main thread when
        // reached from the share click, so the render waits for a later message turn.
        new Handler().post(() -> renderShareImage(type));
    }

    /**
     * Type 3 shows the meter and the title; any other type shows the chart image, names and
     * footer. The view is then measured and laid out at exactly 642x1080, drawn into an ARGB_8888
     * bitmap, and saved as SharedChart.png after the output directory is emptied.
     */
    private void renderShareImage(int type){

        TextView title = rootView.findViewById(R.id.title);
        TextView subTitle = rootView.findViewById(R.id.subTitle);
        ImageView img = rootView.findViewById(R.id.chartImage);
        TextView name1 =rootView.findViewById(R.id.titleName1);
        TextView name2 = rootView.findViewById(R.id.titleName2);
        TextView name3 = rootView.findViewById(R.id.titleName3);
        TextView footer = rootView.findViewById(R.id.footer);
        RelativeLayout meter = rootView.findViewById(R.id.compatibility);

        if(type==3){
            //show Compatibility meter
            meter.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            subTitle.setVisibility(View.GONE);
            name1.setVisibility(View.GONE);
            name2.setVisibility(View.GONE);
            name3.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);

            String person1 = natalChart1.firstName;
            String person2 = natalChart2.firstName;
            title.setText(person1 + context.getResources().getString(R.string.and) + person2);
            updateCompatibilityMeter();
        } else
        {//show chart
            meter.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            subTitle.setVisibility(View.VISIBLE);
            name1.setVisibility(View.VISIBLE);
            name2.setVisibility(View.VISIBLE);
            name3.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);

            // The graph image is looked up by chart.chartGraphId in internal storage; when the
            // file is missing, the ImageView keeps whatever it showed before.
            File graphFile =new File(context.getFilesDir().getPath() + "/" + chart.chartGraphId);
            Uri imageUri = null;
            if(graphFile.exists()){
                imageUri=Uri.fromFile(graphFile);
            }

            if (imageUri != null) {
                img.setImageURI(imageUri);
            }

            subTitle.setText(requireActivity().getResources().getString(R.string.Version5_Beta1_Chart));

            String person1 = natalChart1.firstName;
            String person2 = natalChart2.firstName;
            title.setText(person1 + context.getResources().getString(R.string.and) + person2);

            name1.setText(person1);
            name2.setText(requireActivity().getResources().getString(R.string.Compatibility_Calculation));
            name3.setText(person2);

            footer.setText(requireActivity().getResources().getString(R.string.TimePassagesURL));

        }

        // Create New Bitmap of Required Width and Height
        Bitmap chartBitmap = Bitmap.createBitmap(642, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(chartBitmap);

        // Lay out the share view at the bitmap size and draw it onto the canvas
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(642,
                View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(1080,
                View.MeasureSpec.EXACTLY);

        // rootView has no window and no parent, so measure and layout must be run by hand before
        // draw. EXACTLY specs force 642x1080 whatever the layout's own sizes are.
        rootView.measure(measureSpecWidth, measureSpecHeight);
        int measuredWidth = rootView.getMeasuredWidth();
        int measuredHeight = rootView.getMeasuredHeight();

        rootView.layout(0, 0, measuredWidth, measuredHeight);
        rootView.draw(canvas);
        try{
            // Every top-level entry of the external files directory is deleted before writing.
            // File.delete does not remove a directory that still has contents.
            File outDir = new File(requireActivity().getExternalFilesDir(null) + "/");
            if (outDir.isDirectory()) {
                String[] children = outDir.list();
                if (children != null) {
                    for (String child : children) {
                        new File(outDir, child).delete();
                    }
                }
            }

            File outFile = new File(requireActivity().getExternalFilesDir(null) + "/SharedChart.png");
            FileOutputStream out = new FileOutputStream(outFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }
        catch (Exception e){
            // The error is logged through the context held by SharedData rather than this
            // fragment's context.
            AppUtils.logError(SharedData.getInstance().persistence.context, logTag, "Exception building share .png", AppUtils.stackTraceToString(e), null);
        }
    }

    private void onCompatibilityTabClicked(View v){
        selectTab(3);
    }

    /**
     * On the planets or aspects tab, the page gets the back event first, and a true result means
     * it handled it, so nothing more happens. Otherwise the activity's main_frame is made visible
     * again and the back stack is popped, with any exception from the pop ignored.
     */
    public void closeFragment(){
        if(getActivity() == null)
            return;

        if(currentTab==1){
            ComparePlanetsMainFragment planets= pagerAdapter.getPlanetsFragment();
            if(planets!=null) {
                if(planets.popChildIfNeeded()) {
                    return;
                }
            }
        }
        else if(currentTab==2){
            CompareAspectsMainFragment aspects= pagerAdapter.getAspectsFragment();
            if(aspects!=null) {
                if(aspects.handleBackPress()) {
                    return;
                }
            }
        }

        final RelativeLayout fl = ( getActivity().findViewById(R.id.main_frame));
        fl.setVisibility(View.VISIBLE);
        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        catch (Exception ignored){}
    }

    /**
     * The host activity must implement ResultListener; otherwise attaching throws a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    /**
     * Inflates the on-screen layout and, separately, the share_image layout used only for
     * rendering. When there are no arguments, the fragment pops itself, but the action icons and
     * title bar margin below are still set up on the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cm_graph_planet_aspects, container, false);
        rootView = inflater.inflate(R.layout.share_image, container, false);
        context =getActivity();

        if(context!=null)
            chartRepository = ChartsDBHelper.getInstance(context);


        //region ViewPager2 Initialization Code
        if (getArguments() == null) {
            try {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
            catch (Exception ignored){}
        } else {
            // The adapter keeps this same Bundle, so values written by onPause are what
            // createFragment reads when pages are recreated.
            pagerAdapter = new ComparisonPagerAdapter(this, getArguments());
            viewPager = v.findViewById(R.id.viewPager2);
            viewPager.setAdapter(pagerAdapter);
            //region disable swipe navigation
            viewPager.setUserInputEnabled(false);
            //endregion
            //endregion


            callerId =getArguments().getString("callerId");
            barText =getArguments().getString("barText");

            chartId = getArguments().getString("chartId");
            // Tells the host that an individual-chart screen opened for callerId.
            listener.onResult("individualChart",callerId);
            String chartId1 = getArguments().getString("natalChartId1");
            String chartId2 = getArguments().getString("natalChartId2");
            // The initial tab; after a pause it holds the tab that was last selected.
            currentTab =getArguments().getInt("type");


            // Colors the status bar and lets content draw under it; the title bar's top margin
            // below is set to the status bar height to make room.
            requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.purpleActionBar));
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // This local shadows the field of the same name set just above.
            ChartsDBHelper chartRepository = ChartsDBHelper.getInstance(context);
            chart = chartRepository.getGeneralChart(chartId);
            natalChart1 = chartRepository.getGeneralChart(chartId1);
            natalChart2 = chartRepository.getGeneralChart(chartId2);

            // The names, tabs and page callback are wired only when all three charts load;
            // otherwise the tab fields stay null.
            if(chart!=null && natalChart1 !=null && natalChart2 !=null) {

                // Without json there is nothing to interpret, so only a retry toast is shown,
                // though the tab UI is still built.
                if(chart.json ==null) {
                    AppUtils.showToast(context.getResources().getString(R.string.Try_again));
                }
                else{
                    // The loader runs on its own background thread, and nothing here waits for it.
                    InterpretationLoader interpretationLoader = new InterpretationLoader(context, chart.chartType, chart);
                    Thread loader = new Thread(interpretationLoader);
                    loader.start();
                }

                TextView person1 = v.findViewById(R.id.person1);
                TextView person2 = v.findViewById(R.id.person2);

                String text = natalChart1.firstName.trim();
                person1.setText(text);
                text = natalChart2.firstName.trim();
                person2.setText(text);

                compatibilityTab = v.findViewById(R.id.compatibilityTab);
                chartTab = v.findViewById(R.id.chart);
                planetsTab = v.findViewById(R.id.planets);
                aspectsTab = v.findViewById(R.id.aspects);
                indicator = v.findViewById(R.id.indicator);

                compatibilityTab.setOnClickListener(this::onCompatibilityTabClicked);
                chartTab.setOnClickListener(this::onChartTabClicked);
                planetsTab.setOnClickListener(this::onPlanetsTabClicked);
                aspectsTab.setOnClickListener(this::onAspectsTabClicked);

                // Maps pager positions 0-2 to the same tab and any other position to 3, so the
                // strip follows every page change.
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        if (position == 0) {
                            selectTab(0);
                        } else if (position == 1) {
                            selectTab(1);
                        } else if (position == 2) {
                            selectTab(2);
                        } else {
                            selectTab(3);
                        }
                    }
                });

                // Set initial tab based on restored instance state
                if (currentTab == 1) {
                    viewPager.setCurrentItem(1, false);
                } else if (currentTab == 2) {
                    viewPager.setCurrentItem(2, false);
                } else if (currentTab == 3) {
                    viewPager.setCurrentItem(3, false);
                } else {
                    viewPager.setCurrentItem(0, false);
                }

                // Reapply the tab selection after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> restoreTab(), 100);
            }
        }


        View close = v.findViewById(R.id.closeImageView2);
        View chooser = v.findViewById(R.id.chooseMenu);
        View popup = v.findViewById(R.id.popupMenu);
        View share = v.findViewById(R.id.shareIcon);

        close.setOnClickListener(this::onCloseClicked);
        chooser.setOnClickListener(this::onChooserClicked);
        popup.setOnClickListener(this::onPopupClicked);
        share.setOnClickListener(this::onShareClicked);

        View barLayout =v.findViewById(R.id.title_bar_layout);
        LinearLayout.LayoutParams barParams= (LinearLayout.LayoutParams) barLayout.getLayoutParams();
        // Moves the title bar below the status bar, since the window is laid out fullscreen.
        barParams.topMargin = AppUtils.getStatusBarHeight(getActivity());

        return v;
    }

    /**
     * Writes the state into the arguments Bundle, which the fragment manager keeps with the
     * fragment, so the next onCreateView reads the last tab back as "type". The two natal chart
     * ids are left as they were.
     */
    @Override
    public void onPause() {
        super.onPause();
        Bundle args = getArguments();
        if(args != null) {
            args.putString("callerId", callerId);
            args.putString("chartId", chartId);
            args.putString("barText", barText);
            args.putInt("type", currentTab);
        }
    }
}
