/*
 * Base for the app's fragments: it holds the host activity as an IActivityController from attach
 * to detach. Subclasses reach it through getParentController and must null-check the result, since
 * it is null before attach and after detach.
 */
package com.soltania.live.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.soltania.live.interfaces.IActivityController;

public class BaseFragment extends Fragment {

    private IActivityController controller;

    public IActivityController getParentController() {
        return controller;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            controller = (IActivityController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IActivityController");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        controller = null;
    }
}
