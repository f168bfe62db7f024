package fr.welmevio.connectedpool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.welmevio.connectedpool.R;

/**
 * The diagnosis tab: shows the water-chemistry correction protocol of PreconizationOcedisFragment,
 * which it holds as a child fragment.
 */
public class ProtocolFragment extends WFBLFragment {

    private static ProtocolFragment instance;

    /**
     * One shared fragment for the diagnosis tab, created on first use.
     */
    public static ProtocolFragment getInstance() {
        if (instance == null) {
            instance = new ProtocolFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.protocol_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The protocol screen is added once per view; a restored child is kept as it is.
        if (getChildFragmentManager().findFragmentById(R.id.protocolContainer) == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.protocolContainer, PreconizationOcedisFragment.Companion.initInstance())
                    .commit();
        }
    }

    @Override
    public String getTitle() {
        return PreconizationOcedisFragment.Companion.initInstance().getTitle();
    }
}
