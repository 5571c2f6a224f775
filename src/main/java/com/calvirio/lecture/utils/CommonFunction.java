package com.calvirio.lecture.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.globals.RBGlobal;

import java.util.List;

public class CommonFunction
{


    /*
     * ------------------- Common functions ------------------------
     */

    /**
     * Find the parent of a fragment, either in the fragment hierarchy or in the hosting activity
     *
     * @param <T>
     * @param fragment
     * @param parentType
     * @return null if no parent is found in the hierarchy or an instance of the searched parent
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment fragment, Class<T> parentType)
    {
        // The parent fragment wins when it matches. isInstance is false for null, so a top-level
        // fragment falls back to its activity.
        Object parent = fragment.getParentFragment();
        if (!parentType.isInstance(parent))
        {
            // Try to fetch from hosting activity
            if (parentType.isInstance(fragment.getActivity()))
            {
                parent = fragment.getActivity();
            } else
            {
                parent = null;
            }
        }
        return (T) parent;
    }

    /**
     * Find a parent of a specific Activity
     * @param activity The activity to search from
     * @param activityToFind The parent activity class to find
     * @return The Activity found
     *
     */
    public static <T> T FindActivity(Activity activity, Class<T> activityToFind)
    {
        Activity tmpActivity = activity;
        while (tmpActivity != null)
        {
            // This is an exact class match, so a subclass of activityToFind is not returned. The
            // walk climbs getParent() until it runs out.
            if (tmpActivity.getClass() == activityToFind)
            {
                break;
            }

            tmpActivity = tmpActivity.getParent();
        }

        return (tmpActivity!=null)?activityToFind.cast(tmpActivity):null;
    }

    /**
     * Check if a network connection is available
     * @param context
     * @return
     */
    public static boolean IsNetworkAvailable(Context context)
    {
        boolean isConnected = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check device network mode
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // An active connected network is required first; then the wifi and mobile states decide.
        // If neither type exists, the answer is false even with an active network.
        if (netInfo != null && netInfo.isConnected())
        {
            // Test for WiFi or Mobile data capability
            if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
                isConnected = false;
            }
            else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)==null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED)
            {
                isConnected = true;
            }
            else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)==null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.CONNECTED)
            {
                isConnected = true;
            }
            else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)==null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null
                    && (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.DISCONNECTED
                    || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.UNKNOWN))
            {
                isConnected = false;
            }
            else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)==null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null
                    && (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.DISCONNECTED
                    || conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.UNKNOWN))
            {
                isConnected = false;
            }
            else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null
                    && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
            {
                if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.CONNECTED
                        || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED)
                {
                    isConnected = true;
                }
                else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.DISCONNECTED
                        || conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.UNKNOWN
                        || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.DISCONNECTED
                        || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.UNKNOWN)
                {
                    isConnected = false;
                }
            }
        }

        return isConnected;
    }

    /**
     * Convert a value of DP to pixel
     * @param value
     * @return
     */
    public static float dpToPixel(float value)
    {
        // For example, 10 dp at density 2.0 gives 20 px. ressource must be assigned before the
        // first call.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,ressource.getDisplayMetrics()));
    }

    /**
     * Apply the global font to every untagged TextView and Button of a ViewGroup
     * and of its child ViewGroups
     *
     * @param group
     */

    public static void setFont(ViewGroup group){
        if(group != null){

            int count = group.getChildCount();
            View v;
            for(int i = 0; i < count; i++){
                v = group.getChildAt(i);
                // Button extends TextView, so both take the font. Other ViewGroups are searched
                // recursively.
                if(v instanceof TextView || v instanceof Button){
                    try {
                        // Only views with no tag get the font. A tag that is not an Integer throws
                        // ClassCastException, which is caught, so that view also keeps its font.
                        if ((Integer) v.getTag() == null) {
                            ((TextView) v).setTypeface(RBGlobal.font);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(v instanceof ViewGroup)
                    setFont((ViewGroup)v);
            }
        }
    }

    public static Resources ressource;

    /**
     * Create String for Google analytics event action (book detail)
     */
    public static String createAuthorsTitleStringForAnalytics(List<Contributor> listContributors, String stringTitle, String separator) {
        String stringAuthor ="";
        if (listContributors != null && listContributors.size()>0){
            for (int i =0; i<listContributors.size();i++){
                if (listContributors.get(i).getFirstName() != null && listContributors.get(i).getLastName() != null){
                    // First and last names are joined with no space. For example, ("Ann","Lee")
                    // and ("Bo",null) with title "T" and separator " | " give "AnnLee, Bo | T". A
                    // contributor with neither name adds nothing.
                    stringAuthor +=  listContributors.get(i).getFirstName() + listContributors.get(i).getLastName() +", ";
                }else if (listContributors.get(i).getFirstName() != null && listContributors.get(i).getLastName() == null){
                    stringAuthor +=  listContributors.get(i).getFirstName() +", ";
                }else if (listContributors.get(i).getFirstName() == null && listContributors.get(i).getLastName() != null){
                    stringAuthor +=  listContributors.get(i).getLastName() +", ";
                }
            }
            // Drops the trailing ", " left after the last added name.
            if (stringAuthor.length() >= 2) {
                stringAuthor = stringAuthor.substring(0,stringAuthor.length()-2);
            }
        }
        return stringAuthor + separator + stringTitle;
    }

    /*
     * ------------------- Common variables and constantes ------------------------
     */

    public enum ResquestType
    {
        DOWNLOAD,
        AUTO_SYNC,
        MANUAL_SYNC,
        ALL
    }

}
