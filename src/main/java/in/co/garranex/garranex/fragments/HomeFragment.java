package in.co.garranex.garranex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.co.garranex.garranex.R;

/**
 * This is a {@link Fragment} class which creates the home screen,
 * the first one that HomeActivity shows
 *
 */

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would fail.
        return inflater.inflate(R.layout.home_fragment_layout, container, false);
    }
}
