/*
 * Shows help about required permissions, with an allow button that asks the parent controller to
 * request them. On configuration changes it adjusts the button's bottom margin for the new
 * orientation.
 */
package com.soltania.live.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltania.live.R;
import com.soltania.live.databinding.FragmentPermissionHelpBinding;
import com.soltania.live.util.UiUtils;

public class PermissionHelpFragment extends BaseFragment {

    private FragmentPermissionHelpBinding binding;

    public PermissionHelpFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty arguments bundle, so getArguments returns a bundle rather than null.
     */
    public static PermissionHelpFragment newInstance() {
        PermissionHelpFragment fragment = new PermissionHelpFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

            // Portrait gives the allow button a 25 dp bottom margin and any other orientation 7
            // dp; the value goes through UiUtils.dipToPx and becomes the button's bottom margin.
            // This relies on onCreateView having set binding and on the button's layout params
            // being RelativeLayout params, since they are cast to that type.
            final int bottomMarginDp = newConfig.orientation == Configuration
                    .ORIENTATION_PORTRAIT ? 25 : 7;

            int bottomMarginPx = UiUtils.dipToPx(getActivity(), bottomMarginDp);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.allow
                    .getLayoutParams();
            layoutParams.bottomMargin = bottomMarginPx;
            binding.allow.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_help, container, false);
        binding = FragmentPermissionHelpBinding.bind(view);

        binding.allow.setOnClickListener(v -> {
            // The controller is null while detached, in which case the tap does nothing.
            if (getParentController() != null) {
                getParentController().onRequestPermissions();
            }
        });

        return view;
    }
}
