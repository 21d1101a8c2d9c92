/*
 * Hosts a RedirectLayout as a fragment's view so an ad click URL can be followed in a WebView. The
 * URL, the per-event tracker lists and the ad object travel through the argument bundle set by
 * newInstance and are read back in onCreateView, so they are still there if the system recreates
 * the fragment. The layout's onClose calls close, which removes the fragment. onDestroyView
 * releases the layout, and onDetach tells a registered DetachListener once the fragment has left
 * its activity.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.List;

/**
 * This fragment will contain the WebView with the landing page.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedirectFragment extends Fragment implements DetachNotifier
{

    /**
     * Set through setDetachListener; stays null if nobody registers, and onDetach then does
     * nothing.
     */
    private DetachListener listener;

    private static final String urlKey="URL";
    private static final String trackersKey="urlTrackers";
    private static final String adObjectKey="AdObject";


    /**
     * Use this factory rather than the constructor: the system rebuilds fragments through the
     * empty constructor and restores only the arguments bundle, so values kept in fields would be
     * lost.
     */
    public static RedirectFragment newInstance(String url,HashMap<String,List<String>> urlTrackers,BaseModel adObject){
        RedirectFragment f=new RedirectFragment();
        Bundle args=new Bundle();
        args.putString(urlKey,url);
        args.putSerializable(trackersKey,urlTrackers);
        args.putParcelable(adObjectKey,adObject);
        f.setArguments(args);
        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        BaseModel adObject=null;
        String url="";
        HashMap<String,List<String>> urlTrackers=null;
        // If getArguments returns null, the exception is swallowed and the layout is built with
        // url "" and null trackers and ad object.
        try {
            Bundle bundle=getArguments();
            url=bundle.getString(urlKey);
            urlTrackers = (HashMap<String, List<String>>) bundle.getSerializable(trackersKey);
            adObject=bundle.getParcelable(adObjectKey);
        }catch (Exception e){

        }

        // The anonymous subclass supplies the abstract onClose, linking the layout's finish back
        // to removing this fragment.
        View contentView=new RedirectLayout(inflater.getContext(),BaseController.getAdController(), url, urlTrackers, adObject) {
            @Override
            void onClose() {
                close();
            }
        };
        BelbelixLogger.logEvent(true,BelbelixLogger.Levels.DEBUG,"Funnel|RedirectFragment onCreateView",null,"url",url);
        return contentView;
    }

    /**
     * A plain commit throws once the activity has saved its state, so the removal is retried with
     * commitAllowingStateLoss; only if both fail is the error logged.
     */
    void close(){
        try {
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        }catch (Exception e){
            try {
                getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }catch (Exception ex){
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR,"Could not remove RedirectFragment",e);
            }
        }
    }
    /**
     * The layout is released here as well as in its own finish, so the WebView is torn down even
     * when the fragment is removed another way; release skips parts it has already freed.
     */
    @Override
    public void onDestroyView() {
        // The WebView and the orientation listener go with the view, however it is destroyed.
        if (getView() instanceof RedirectLayout) {
            ((RedirectLayout) getView()).release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Called after super.onDetach so the listener only hears once detaching is complete.
        if(listener!=null){
            listener.onDetached();
        }
    }

    @Override
    public void setDetachListener(DetachListener listener) {
        this.listener=listener;
    }
}
