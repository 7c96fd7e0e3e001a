/*
 * Shows a screen with an optional back toolbar above an embedded menu fragment. onCreateView tints
 * the back icon black and hides the toolbar unless the build is in development mode or the current
 * channel is of type Multiple. onViewCreated relies on that visibility and on the listener
 * captured in onAttach to wire clicks. It then puts the viewer's configured menu fragment, or
 * ProjectFolderSummaryFragment, into the child container. backListener is cleared on detach, so
 * later clicks do nothing.
 */
package com.dratazo.sdk.core.ui.activity.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gospelurbain.radio.R;
import viewer.core.ViewerImpl;
import app.stub.StubProvider;
import projectfolder.summary.ProjectFolderSummaryFragment;
import app.util.AppContext;
import app.util.AppUtils;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

public class PSCProjectFolderMenuFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach, and only when the host context implements
     * OnBackClickListener.
     */
    public OnBackClickListener backListener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBackClickListener) {
            backListener = (OnBackClickListener)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.psc_project_folder_menu_fragment, container, false);
        Drawable icon = AppUtils.loadDrawable(R.drawable.psc_icon_back24dp);
        RelativeLayout toolbar = rootView.findViewById(R.id.psc_project_folder_menu_toolbar);
        AppCompatTextView backTitle = rootView.findViewById(R.id.psc_project_folder_menu_back_title);
        int color = ContextCompat.getColor(getContext(), R.color.black);

        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();

        DrawableCompat.setTint(icon, color);

        // With no current channel, the toolbar shows only in development mode.
        boolean showBack = AppContext.isDevelopment() || (channel != null && channel.getType() == PSCChannel.PSCChannelType.Multiple);
        if (!showBack) {
            toolbar.setVisibility(View.GONE);
        }
        backTitle.setTextColor(color);

        backTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        backListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RelativeLayout toolbar = view.findViewById(R.id.psc_project_folder_menu_toolbar);
        // Assumes the viewer instance is a ViewerImpl; any other type throws ClassCastException.
        Class menuClass = ((ViewerImpl) PSCViewer.getInstance()).menuFragmentClass;

        // Reads the visibility set in onCreateView, which the fragment lifecycle runs first, so a
        // hidden toolbar gets no listener.
        if (toolbar.getVisibility() != View.GONE) {
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (backListener != null) {
                        backListener.onBackClicked();
                    }
                }
            });
        }

        Fragment menuFragment = null;
        // menuClass must be a Fragment with a public no-argument constructor. If instantiation
        // fails, ProjectFolderSummaryFragment is used, unless StubProvider.getStub() returns null.
        if (menuClass != null) {
            try {
                menuFragment = (Fragment)menuClass.newInstance();
            } catch (Exception e) {
                if (StubProvider.getStub() == null) {
                    throw new NullPointerException();
                }
            }
        }
        if (menuFragment == null) {
            menuFragment = new ProjectFolderSummaryFragment();
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int rid = R.id.psc_project_folder_menu_fragment_container;

        // replace swaps out any fragment already in the container, so a recreated view does not
        // stack menus. commit runs the transaction asynchronously.
        ft.replace(rid, menuFragment, "psc_m_f_tag");
        ft.commit();
    }

    // Implemented by the host context to receive back clicks
    public interface OnBackClickListener {
        /**
         * Called on each click of a visible toolbar while the fragment is attached.
         */
        void onBackClicked();
    }
}
