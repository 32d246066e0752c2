/*
 * Inflates the log page and binds it to a LogViewModel scoped to this fragment, through which the
 * layout lists the shared log items.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cz.calsatix.mbwblueqiconnector.databinding.FragmentLogBinding;

public class LogFragment extends Fragment {
    public static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FragmentLogBinding binding = FragmentLogBinding.inflate(inflater);
        // ViewModelProvider hands back the same LogViewModel for this fragment when its view is
        // recreated, rather than building a new one.
        final LogViewModel viewModel = new ViewModelProvider(this).get(LogViewModel.class);
        binding.setViewmodel(viewModel);
        return binding.getRoot();
    }
}
